/*
 * Stand-in for the support-chat server that KonotorClient and HttpHelper talk to (the real one
 * can't be had). Plain JDK HTTP server on 127.0.0.1, started in-process. Every call is a JSON POST
 * to /app/{app id}/user/{user alias}[/action]; it keeps what each known user sends:
 *   /messages     {message, picture, thumb, file (base64)} -> 201, the created message with its createdMillis
 *   /read_status  {channelId, conversationId, readUpto}     -> 200 {"success":true}
 *   /activity     {}                                         -> 200 {"success":true}
 *   (no action)   {user: {...}}                              -> 200 {"success":true}
 *   /version      {appVersionName, appVersionCode, sdkVersion} -> 200 {"success":true|false}
 * A user it does not know (see addUser) gets 404, and {"success":false} from /version.
 */
package com.demach.konotor.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SupportServer {

	/** A message as the server stored it, with its decoded picture, thumbnail and file. */
	public static class StoredMessage {
		public final JsonObject message;
		public final byte[] picture, thumb, file;

		StoredMessage(JsonObject message, byte[] picture, byte[] thumb, byte[] file) {
			this.message = message;
			this.picture = picture;
			this.thumb = thumb;
			this.file = file;
		}
	}

	/** What the server keeps for one user of one app. */
	public static class Account {
		public final List<StoredMessage> messages = new CopyOnWriteArrayList<>();
		public final Map<String, Long> readUpto = new ConcurrentHashMap<>();
		public final List<Long> activities = new CopyOnWriteArrayList<>();
		public final List<JsonObject> clientVersions = new CopyOnWriteArrayList<>();
		public volatile JsonObject user;
	}

	private final HttpServer server;
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();

	private SupportServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app/", this::handle);
	}

	public static SupportServer start() throws IOException {
		SupportServer supportServer = new SupportServer();
		supportServer.server.start();
		return supportServer;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Makes a user known, as the user's creation by the SDK would have. */
	public Account addUser(String appId, String alias) {
		return accounts.computeIfAbsent(appId + "/" + alias, key -> new Account());
	}

	/** The user's account, or null when the server does not know the user. */
	public Account account(String appId, String alias) {
		return accounts.get(appId + "/" + alias);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String[] parts = exchange.getRequestURI().getPath().split("/");
			if (!"POST".equals(exchange.getRequestMethod()) || parts.length < 5 || parts.length > 6
					|| !"user".equals(parts[3])) {
				answer(exchange, 404, error("no such call"));
				return;
			}
			String action = parts.length == 6 ? parts[5] : "";
			Account account = account(parts[2], parts[4]);
			JsonObject body = JsonParser.parseString(
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			if (account == null) {
				answer(exchange, action.equals("version") ? 200 : 404,
						action.equals("version") ? success(false) : error("unknown user"));
				return;
			}
			switch (action) {
			case "messages":
				if (!body.has("message")) {
					answer(exchange, 400, error("no message"));
					return;
				}
				JsonObject created = body.getAsJsonObject("message").deepCopy();
				created.addProperty("createdMillis", System.currentTimeMillis());
				account.messages.add(new StoredMessage(created, decode(body, "picture"), decode(body, "thumb"),
						decode(body, "file")));
				answer(exchange, 201, created);
				return;
			case "read_status":
				if (!body.has("channelId") || !body.has("readUpto")) {
					answer(exchange, 400, error("no channelId or readUpto"));
					return;
				}
				account.readUpto.put(body.get("channelId").getAsString(), body.get("readUpto").getAsLong());
				break;
			case "activity":
				account.activities.add(System.currentTimeMillis());
				break;
			case "":
				if (!body.has("user")) {
					answer(exchange, 400, error("no user"));
					return;
				}
				account.user = body.getAsJsonObject("user");
				break;
			case "version":
				account.clientVersions.add(body);
				break;
			default:
				answer(exchange, 404, error("no such call"));
				return;
			}
			answer(exchange, 200, success(true));
		} catch (RuntimeException e) {
			answer(exchange, 400, error(String.valueOf(e)));
		}
	}

	private static byte[] decode(JsonObject body, String name) {
		return body.has(name) && !body.get(name).isJsonNull() ? Base64.getDecoder().decode(body.get(name).getAsString()) : null;
	}

	private static JsonObject success(boolean success) {
		JsonObject object = new JsonObject();
		object.addProperty("success", success);
		return object;
	}

	private static JsonObject error(String message) {
		JsonObject object = success(false);
		object.addProperty("error", message);
		return object;
	}

	private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
