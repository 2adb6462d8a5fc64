/*
 * Writes a stream to a path, creating any missing parent folders and replacing an existing file.
 * downloadFile does the same. Files.copy leaves the input stream open for the caller to close.
 */
package com.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {
	// 将流写入文件，缺少的上级目录一并创建
	public static void copyFile(InputStream in, String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	// 下载文件
	public static void downloadFile(InputStream in, String path) throws IOException {
		copyFile(in, path);
	}
}
