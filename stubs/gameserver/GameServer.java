package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's server, on this machine where the app's server_url points. It serves
 * version.xml announcing the version it is given, and checks logins against
 * stubs/gameserver/accounts.txt (name, duoduoId, MD5 of the password).
 * Run alone: GameServer VERSION [GAME_PATH]
 */
public class GameServer {
	public static final int PORT = 18080;
	private static final String ACCOUNTS = "stubs/gameserver/accounts.txt";

	private final HttpServer server;
	/** The sid cookie the last login request carried, or null. */
	public volatile String lastSid;

	public GameServer(final String version, final String gamePath) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/version.xml", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, "<version a=\"" + version + "\" c=\"" + gamePath + "\">Version " + version
						+ " is out.</version>");
			}
		});
		server.createContext("/server/user-login", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				login(exchange);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void login(HttpExchange exchange) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		lastSid = cookie != null && cookie.startsWith("sid=") ? cookie.substring(4) : null;
		JSONObject result = new JSONObject();
		try {
			JSONObject p = new JSONObject(formField(readBody(exchange), "p"));
			boolean byName = p.has("name");
			String user = findUser(p.getString(byName ? "name" : "duoduoId"), p.getString("pwd"), byName ? 0 : 1);
			if (user == null) {
				result.put("res", 0).put("msg", "用户名或密码错误");
			} else {
				result.put("res", 1).put("userName", user);
				exchange.getResponseHeaders().add("Set-Cookie", "sid=" + UUID.randomUUID() + "; Path=/");
			}
		} catch (JSONException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		answer(exchange, result.toString());
	}

	/** The account's name when the password MD5 matches the account with that name or id. */
	private String findUser(String id, String pwd, int column) throws IOException {
		for (String line : Files.readAllLines(Paths.get(ACCOUNTS), StandardCharsets.UTF_8)) {
			String[] account = line.split(" ");
			if (!line.startsWith("#") && account.length == 3 && account[column].equals(id) && account[2].equals(pwd)) {
				return account[0];
			}
		}
		return null;
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		return body.toString("UTF-8");
	}

	private static String formField(String form, String name) throws IOException {
		for (String pair : form.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return "";
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		new GameServer(args.length > 0 ? args[0] : "1.0", args.length > 1 ? args[1] : "game/");
		System.out.println("Game server on http://localhost:" + PORT + "/");
	}
}
