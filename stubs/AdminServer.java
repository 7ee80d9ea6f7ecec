/*
 * Stand-in for the MobileAdmin admin server, which can't be had here: a small working server on the
 * app's base address (CommonAdmin.SERVER_URL). It answers the version check and the photo drive's
 * retention days from its settings, registers devices' FCM tokens and issues each a token, keeps
 * uploads that carry an issued token, and serves a plain admin page whose link opens the photo drive.
 */
package org.teltevik.mobileAdmin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.teltevik.mobileAdmin.CommonAdmin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AdminServer {

	/** The newest app version (versionCode) that the server offers; -Dserver.version sets it. */
	public volatile int version = Integer.getInteger("server.version", 1);
	/** How many days the photo drive keeps photos; -Dserver.retentionDays sets it. */
	public volatile int retentionDays = Integer.getInteger("server.retentionDays", 30);
	/** Where uploads are kept, one folder a type. */
	public final File storage;

	/** FCM token of each registered device -> the token issued to it. */
	private final Map<String, String> issued = new ConcurrentHashMap<>();
	private HttpServer server;

	public AdminServer(File storage) {
		this.storage = storage;
	}

	public void start() throws IOException {
		URI base = URI.create(CommonAdmin.SERVER_URL);
		server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
		server.createContext("/versionCheck", exchange -> send(exchange, 200, "text/plain", String.valueOf(version)));
		server.createContext("/wmcDriveDeleteData", exchange -> send(exchange, 200, "text/plain", String.valueOf(retentionDays)));
		server.createContext("/mobileDeviceAuthSet", exchange -> {
			String fcmToken = form(exchange).getOrDefault("fcm_token", "");
			if (fcmToken.isEmpty()) {
				send(exchange, 400, "application/json", "{\"result\":\"N\"}");
				return;
			}
			issued.computeIfAbsent(fcmToken, k -> UUID.randomUUID().toString());
			send(exchange, 200, "application/json", "{\"result\":\"Y\"}");
		});
		server.createContext("/mobileDeviceAuthVerify", exchange -> {
			String token = issued.get(form(exchange).getOrDefault("fcm_token", ""));
			if (token == null) send(exchange, 401, "application/json", "{\"result\":\"N\"}");
			else send(exchange, 200, "application/json", "{\"token\":\"" + token + "\"}");
		});
		server.createContext("/wmcDriveUpload", this::upload);
		server.createContext("/admin", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String menu = (query != null && query.startsWith("menu=")) ? query.substring(5) : "main";
			send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>MobileAdmin: " + menu + "</h1>"
					+ "<a href=\"#\" onclick=\"MobileAdmin.openDrive()\">Photo drive</a></body></html>");
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The token issued to a registered FCM token, or null. */
	public String tokenFor(String fcmToken) {
		return issued.get(fcmToken);
	}

	private void upload(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String prefix = "Basic ";
		String creds = (auth != null && auth.startsWith(prefix))
				? new String(Base64.getDecoder().decode(auth.substring(prefix.length())), StandardCharsets.UTF_8) : "";
		String user = "MobileAdmin:";
		if (!creds.startsWith(user) || !issued.containsValue(creds.substring(user.length()))) {
			send(exchange, 401, "text/plain", "unauthorized");
			return;
		}
		try {
			Map<String, List<FileItem>> parts = new FileUpload(new DiskFileItemFactory()).parseParameterMap(context(exchange));
			FileItem file = parts.containsKey("upload") ? parts.get("upload").get(0) : null;
			String type = parts.containsKey("type") ? parts.get("type").get(0).getString() : "";
			if (file == null || file.isFormField() || type.isEmpty()) {
				send(exchange, 400, "text/plain", "no file");
				return;
			}
			File dir = new File(storage, type);
			dir.mkdirs();
			file.write(new File(dir, new File(URLDecoder.decode(file.getName(), "UTF-8")).getName()));
			send(exchange, 200, "text/plain", "OK");
		} catch (Exception e) {
			send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
		}
	}

	private static RequestContext context(final HttpExchange exchange) {
		return new RequestContext() {
			public String getCharacterEncoding() { return "UTF-8"; }
			public String getContentType() { return exchange.getRequestHeaders().getFirst("Content-Type"); }
			public int getContentLength() { return -1; }
			public InputStream getInputStream() { return exchange.getRequestBody(); }
		};
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
