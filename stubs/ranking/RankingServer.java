package ranking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's online ranking server, which cannot be had: plain Java SE HTTP on
 * 127.0.0.1, answering the Nokia version's POSTs (talvovio.RaceCanvas sendRequest, login,
 * submitScore) as that client parses them. Bodies are "Key: value" lines; answers are
 * "key=value;" fields. Players come from the command line, scores from what it is sent.
 *
 *   java -cp target/rally.jar ranking.RankingServer PORT NAME1:PASS1 [NAME2:PASS2 ...]
 */
public class RankingServer implements HttpHandler {

	private final Map<String, String> passwords = new HashMap<String, String>();
	private final List<String> names = new ArrayList<String>();
	/** Session id -> the player who logged in with it. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final List<Integer> scores = new ArrayList<Integer>();

	public static void main(String[] args) throws IOException {
		RankingServer handler = new RankingServer();
		for (int i = 1; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			handler.names.add(args[i].substring(0, colon));
			handler.passwords.put(args[i].substring(0, colon), args[i].substring(colon + 1));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", handler);
		server.start();
		System.out.println("Ranking stand-in on 127.0.0.1:" + server.getAddress().getPort() + "/io/sc, players " + handler.names);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "ISO-8859-1"));
		for (String line; (line = in.readLine()) != null;) {
			int colon = line.indexOf(": ");
			if (colon > 0)
				fields.put(line.substring(0, colon), line.substring(colon + 2));
		}
		String path = exchange.getRequestURI().getRawPath();
		int at = path.indexOf(";jsessionid=");
		String answer;
		synchronized (this) {
			answer = answer(fields, at < 0 ? null : path.substring(at + 12));
		}
		System.out.println(fields + " -> " + answer);
		byte[] body = answer.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(Map<String, String> fields, String sid) {
		String opened = "";
		if ("NS".equals(fields.get("C"))) {
			if (sid == null || !sessions.containsKey(sid))
				return "PEC_ERC=NS;";
		} else {
			sid = "s" + (sessions.size() + 1);
			opened = "S=" + sid + ";";
		}
		String name = fields.get("U_u");
		if (name != null) {
			if (!passwords.containsKey(name) || !passwords.get(name).equals(fields.get("U_p")))
				return "PEC_ERR=Login failed;";
			sessions.put(sid, name);
			return opened + "u=" + (names.indexOf(name) + 1) + ";";
		}
		if (!"SCOREH".equals(fields.get("U_command")))
			return "PEC_ERR=Unknown command;";
		if (opened.length() > 0)
			return "message=User Not Registered;";
		int score = Integer.parseInt(fields.get("U_score").substring(2));
		scores.add(score);
		int rank = 1, best = score;
		for (int s : scores) {
			if (s > score)
				rank++;
			best = Math.max(best, s);
		}
		return "user_rank=" + rank + ";high_score=" + best + ";";
	}
}
