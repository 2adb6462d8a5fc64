/*
 * Extracts every entry of a zip under destDir. Directory entries become folders. File entries are
 * written through FileUtil.copyFile, which also creates parent folders when a file comes before
 * its directory entry.
 */
package com.utils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipCompressing {
	/**
	 * 解压zip到destDir，创建目录，覆盖已有文件
	 */
	public static void unZipFiles(File zip, String destDir) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					FileUtil.copyFile(zipFile.getInputStream(entry), file.getPath());
				}
			}
		}
	}
}
