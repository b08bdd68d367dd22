// Stand-in for the game's server behind Config.URL_NOTIFICATION, which can't be had here: on
// loopback it keeps the registration ID that each user's device posts to /api/Registration/AddRegID.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegistrationServer {
	private static final String PATH = "/api/Registration/AddRegID";
	private final Map<String, String> regIdByUser = new ConcurrentHashMap<>();
	private final HttpServer server;

	/** Starts listening on loopback at the port, or on any free one for 0. */
	public RegistrationServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::addRegId);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public Map<String, String> regIdByUser() {
		return regIdByUser;
	}

	public void stop() {
		server.stop(0);
	}

	private void addRegId(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
			}
		}
		String regId = form.get("RegID"), userId = form.get("UserID");
		int status = 400;
		if ("POST".equals(exchange.getRequestMethod()) && regId != null && userId != null) {
			regIdByUser.put(userId, regId);
			System.out.println("Registration server: UserID " + userId + " has RegID " + regId);
			status = 200;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
