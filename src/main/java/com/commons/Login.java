/*
 * Gets an OAuth2 access token with the password grant. It reads the server address and credentials
 * from a project's login.properties and posts them as a form to that server's /oauth2/token. The
 * no-argument form finds the project through SettingUtils, so a project must be selected. The
 * address it read is kept in a static field, which getHttpUrlTitle hands to later callers.
 */
package com.commons;

import com.utils.HttpClient;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import net.sf.json.JSONObject;

public class Login {
	// 最近一次登录读到的服务器地址
	private static String httpUrlTitle;

	// 当前选中工程的token
	public static String autoGetAccessToken() {
		return autoGetAccessToken(SettingUtils.getCurrentProjectPath());
	}

	/**
	 * 读取工程根目录下的login.properties（url、username、password），向服务器申请token。
	 * 文件或配置项缺失、登录被拒绝时返回null
	 */
	public static String autoGetAccessToken(String projectPath) {
		Properties login = new Properties();
		try (InputStream in = new FileInputStream(projectPath + "/login.properties")) {
			login.load(in);
			String url = login.getProperty("url");
			String username = login.getProperty("username");
			String password = login.getProperty("password");
			if (url == null || username == null || password == null)
				return null;
			// This is stored before the request is sent, so the address stays set even when the
			// login that follows fails.
			httpUrlTitle = url;
			String form = "grant_type=password&username=" + URLEncoder.encode(username, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8");
			// Sets the process-wide HTTPS defaults before the connection is opened, so they apply
			// to this request.
			HttpClient.initHttps();
			HttpURLConnection conn = (HttpURLConnection) new URL(url + "/oauth2/token").openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
			try (InputStream body = conn.getInputStream()) {
				JSONObject token = JSONObject.fromObject(new String(body.readAllBytes(), "UTF-8"));
				// Gives null when the reply has no access_token. An HTTP error status makes
				// getInputStream throw, and the catch turns that into null as well.
				return token.optString("access_token", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getHttpUrlTitle() {
		return httpUrlTitle;
	}
}
