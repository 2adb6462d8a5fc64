/*
 * Small helpers over HttpURLConnection. Every request goes through the package-private open, which
 * HttpFileUtil also uses. It sets the method, a 10 s connect timeout, a 120 s read timeout and
 * optional headers. The plain requests return the response stream of a request with no body, while
 * httpRequestJson first writes a UTF-8 JSON body. The caller owns the returned stream and closes
 * it. initHttps changes JVM-wide defaults, so it affects every HTTPS connection opened after it.
 */
package com.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.sf.json.JSONObject;

public class HttpClient {
	/**
	 * 信任服务器的证书，之后的https请求不再校验证书和主机名
	 */
	public static void initHttps() throws Exception {
		TrustManager[] trustAll = { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} };
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustAll, new SecureRandom());
		// These setters change the defaults for each HttpsURLConnection created later in the
		// process, not only the next one.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
	}

	public static InputStream httpRequest(String url) throws IOException {
		return httpRequest(url, null, "GET");
	}

	public static InputStream httpRequest(String url, Map<String, String> header) throws IOException {
		return httpRequest(url, header, "GET");
	}

	// 发送请求，返回响应内容
	public static InputStream httpRequest(String url, Map<String, String> header, String method)
		throws IOException {
		// getInputStream sends the request. For an HTTP error status it throws an IOException
		// instead of returning the error body.
		return open(url, header, method).getInputStream();
	}

	// POST json（UTF-8），返回响应内容
	public static InputStream httpRequestJson(String url, Map<String, String> header, JSONObject json)
		throws IOException {
		HttpURLConnection conn = open(url, header, "POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		return conn.getInputStream();
	}

	// 打开连接：方法、超时、请求头
	static HttpURLConnection open(String url, Map<String, String> header, String method)
		throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(120000);
		// A null map means no extra headers are sent.
		if (header != null) {
			for (Map.Entry<String, String> entry : header.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		return conn;
	}
}
