/*
 * Builds a zip from every file that SubmitPackageAction.getallfile lists under dirPath, plus any
 * extra files. Files from the directory are named relative to dirPath's parent, so the directory's
 * own name comes first, with separators turned into forward slashes. For example, with dirPath
 * /p/src, /p/src/a/b.js is stored as src/a/b.js. Extra files go at the root under their bare
 * names.
 */
package com.utils;

import com.project.actions.SubmitPackageAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	/**
	 * 压缩dirPath目录和files到zipPath：目录下的文件以目录名开头（other/...），files放在根目录
	 */
	public static void createZip(String zipPath, String dirPath, String... files) throws IOException {
		File parent = new File(dirPath).getParentFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (File file : SubmitPackageAction.getallfile(dirPath)) {
				String name = parent.toPath().relativize(file.toPath()).toString();
				addEntry(zos, name.replace(File.separatorChar, '/'), file);
			}
			for (String path : files) {
				File file = new File(path);
				addEntry(zos, file.getName(), file);
			}
		}
	}

	private static void addEntry(ZipOutputStream zos, String name, File file) throws IOException {
		zos.putNextEntry(new ZipEntry(name));
		Files.copy(file.toPath(), zos);
		zos.closeEntry();
	}
}
