/*
 * Stand-in for the metadata server, which cannot be had here. It does the real work of exactly the
 * calls that the plug-in makes: the token endpoint, the script packages, their uploaded zips, their
 * installation and the model.jar. It listens on 127.0.0.1 only; its state lives in memory and in
 * the data folder.
 *   java stubs/MetadataServer.java <port> <data folder> <username> <password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MetadataServer {
	static final String API = "/rest/metadata/v2.0/scripts/packages";
	static Path data;
	static String base, username, password;
	static Set<String> tokens = new HashSet<>();
	static Map<String, Map<String, Object>> packages = new LinkedHashMap<>();
	static String modelJarUrl = "";
	static int builds;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		data = Files.createDirectories(Paths.get(args[1]).toAbsolutePath());
		username = args[2];
		password = args[3];
		base = "http://127.0.0.1:" + port;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", MetadataServer::handle);
		server.start();
		System.out.println("metadata server stand-in on " + base);
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals("/oauth2/token")) {
				Map<String, String> form = params(new String(body, UTF_8));
				if ("password".equals(form.get("grant_type")) && username.equals(form.get("username"))
					&& password.equals(form.get("password"))) {
					String token = UUID.randomUUID().toString();
					tokens.add(token);
					send(ex, 200, "{\"access_token\":" + json(token) + "}");
				} else {
					send(ex, 400, "{\"error\":\"invalid_grant\"}");
				}
				return;
			}
			if (path.startsWith("/files/")) {
				Path file = data.resolve(path.substring(7)).normalize();
				if (file.getParent().equals(data) && Files.isRegularFile(file)) {
					ex.sendResponseHeaders(200, 0);
					ex.getResponseBody().write(Files.readAllBytes(file));
				} else {
					ex.sendResponseHeaders(404, -1);
				}
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
				reply(ex, "1020008", "please login", null);
				return;
			}
			String name = params(ex.getRequestURI().getRawQuery()).get("packageName");
			if (path.startsWith(API + "/installations")) {
				name = method.equals("POST") ? field(body, "packageName") : path.substring(path.lastIndexOf('/') + 1);
			} else if (path.equals(API) && method.equals("POST")) {
				name = field(body, "packageName");
			}
			Map<String, Object> pkg = packages.get(name);
			if (path.equals(API) && method.equals("POST")) {
				if (pkg != null) {
					reply(ex, "290022", "package already exists", null);
					return;
				}
				pkg = new LinkedHashMap<>();
				pkg.put("id", packages.size() + 1);
				pkg.put("packageName", name);
				pkg.put("name", field(body, "name"));
				pkg.put("content", field(body, "content"));
				pkg.put("uploadFile", null);
				pkg.put("installed", false);
				packages.put(name, pkg);
				reply(ex, "200", "success", pkg);
			} else if (path.equals(API + "/moudel/jar") && method.equals("POST")) {
				builds++;
				StringJoiner installed = new StringJoiner(",");
				packages.forEach((n, p) -> {
					if (Boolean.TRUE.equals(p.get("installed")))
						installed.add(n);
				});
				Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				manifest.getMainAttributes().putValue("Build-Number", String.valueOf(builds));
				manifest.getMainAttributes().putValue("Installed-Packages", installed.toString());
				String jar = "model-" + builds + ".jar";
				new JarOutputStream(Files.newOutputStream(data.resolve(jar)), manifest).close();
				modelJarUrl = base + "/files/" + jar;
				reply(ex, "200", "success", modelJarUrl);
			} else if (path.equals(API + "/moudel/jar/url")) {
				reply(ex, "200", "success", modelJarUrl);
			} else if (pkg == null) {
				reply(ex, "290021", "package not found", null);
			} else if (path.equals(API) && method.equals("GET")) {
				reply(ex, "200", "success", pkg);
			} else if (path.equals(API + "/files") && method.equals("POST")) {
				Files.write(data.resolve(name + ".zip"), filePart(ex, body));
				pkg.put("uploadFile", base + "/files/" + name + ".zip");
				reply(ex, "200", "success", Map.of("result", "success"));
			} else if (method.equals("POST")) {
				if (pkg.get("uploadFile") == null) {
					reply(ex, "290023", "nothing uploaded for this package", null);
					return;
				}
				pkg.put("installed", true);
				reply(ex, "200", "success", pkg);
			} else if (Boolean.TRUE.equals(pkg.get("installed"))) {
				pkg.put("installed", false);
				reply(ex, "200", "success", pkg);
			} else {
				reply(ex, "000000", "package not installed", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "{\"error\":" + json(String.valueOf(e)) + "}");
		} finally {
			ex.close();
		}
	}

	static void reply(HttpExchange ex, String code, String msg, Object records) throws IOException {
		send(ex, 200, "{\"code\":" + json(code) + ",\"msg\":" + json(msg) + ",\"data\":{\"records\":" + json(records) + "}}");
	}

	static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	static String json(Object value) {
		if (value instanceof String)
			return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		if (value instanceof Map) {
			StringJoiner object = new StringJoiner(",", "{", "}");
			((Map<?, ?>) value).forEach((k, v) -> object.add(json(k) + ":" + json(v)));
			return object.toString();
		}
		return String.valueOf(value);
	}

	// a=1&b=2, URL-decoded
	static Map<String, String> params(String s) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : s == null ? new String[0] : s.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		return map;
	}

	// a string field of a flat JSON object
	static String field(byte[] body, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(new String(body, UTF_8));
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	// the bytes of the multipart/form-data part named "file"
	static byte[] filePart(HttpExchange ex, byte[] body) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int start = part.indexOf("\r\n\r\n");
			if (start > 0 && part.substring(0, start).contains("name=\"file\""))
				return part.substring(start + 4, part.length() - 2).getBytes(ISO_8859_1);
		}
		throw new IOException("no file part");
	}
}
