/*
 * Collects named files and headers in the order they are added. send then posts them all in one
 * multipart/form-data request opened through HttpClient.open and returns the whole response body.
 * Each file becomes its own part, labelled with its key and file name, and a closing boundary ends
 * the body.
 */
package com.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 以multipart/form-data上传文件
 */
public class HttpFileUtil {
	private String url;
	private Map<String, File> fileParameters = new LinkedHashMap<String, File>();
	private Map<String, String> headerParameters = new LinkedHashMap<String, String>();

	public HttpFileUtil(String url) {
		this.url = url;
	}

	/**
	 * A repeated name replaces the earlier file, because parameters are kept in a map.
	 */
	public void addFileParameter(String name, File file) {
		fileParameters.put(name, file);
	}

	public void addHeaderParameter(String name, String value) {
		headerParameters.put(name, value);
	}

	// POST所有文件，返回响应内容
	public byte[] send() throws IOException {
		String boundary = "----" + System.currentTimeMillis();
		HttpURLConnection conn = HttpClient.open(url, headerParameters, "POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = conn.getOutputStream()) {
			for (Map.Entry<String, File> entry : fileParameters.entrySet()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"; filename=\"" + entry.getValue().getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// File bytes are streamed straight into the request. The CRLF after them ends this
				// part's content before the next boundary line.
				Files.copy(entry.getValue().toPath(), out);
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		try (InputStream in = conn.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
