/*
 * Stand-in for the wielertoerist.be training site, which can't be reached from here. It is not the
 * site: it answers only the requests that Wielertoerist makes, keeps the trainings in memory per
 * rider pid and forgets them when it stops.
 *
 * Start: java stubs/WielertoeristSite.java 8080
 * Point a program at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080, so each request
 * arrives with the whole http://www.wielertoerist.be/... URL.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WielertoeristSite implements HttpHandler {

	private final HttpServer server;
	private final Set<String> sessions = new HashSet<>();
	// training id -> form fields, with the rider's pid under "pid"
	private final TreeMap<Integer, Map<String, String>> trainings = new TreeMap<>();
	// Ids follow the clock's seconds, so like the site's they keep rising across restarts and
	// don't meet the ids that a database kept from an earlier run.
	private int lastTid = (int) (System.currentTimeMillis() / 1000 - 1000000000);

	/** Listens on 127.0.0.1 at port, or at a free port when port is 0. */
	public WielertoeristSite(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		Map<String, String> query = form(uri.getRawQuery());
		if (path.equals("/website/index.php") && uri.getRawQuery() == null) {
			String id = UUID.randomUUID().toString().replace("-", "");
			sessions.add(id);
			exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; path=/");
			reply(exchange, 200, "");
			return;
		}
		String session = cookie(exchange.getRequestHeaders().getFirst("Cookie"), "PHPSESSID");
		if (!sessions.contains(session)) {
			reply(exchange, 403, "Not logged in");
			return;
		}
		if (path.equals("/website/trainingslogexportexcel.php")) {
			String referer = exchange.getRequestHeaders().getFirst("Referer");
			reply(exchange, 200, export(referer == null ? null : form(URI.create(referer).getRawQuery()).get("pid")));
			return;
		}
		String modus = query.get("modus");
		String pid = query.get("pid");
		Integer tid = query.containsKey("tid") ? Integer.valueOf(query.get("tid")) : null;
		if (!path.equals("/website/index.php") || modus == null) {
			reply(exchange, 404, "Not found");
		} else if ("inloggen".equals(query.get("pag")) && modus.equals("delete")) {
			sessions.remove(session);
			reply(exchange, 200, "Logged out");
		} else if (modus.equals("add")) {
			trainings.put(++lastTid, posted(exchange, pid));
			reply(exchange, 200, "Training " + lastTid + " added");
		} else if (modus.equals("view")) {
			reply(exchange, 200, dayView(pid, query.get("datum")));
		} else if (!ownTraining(tid, pid)) {
			reply(exchange, 404, "No such training");
		} else if (modus.equals("update")) {
			trainings.put(tid, posted(exchange, pid));
			reply(exchange, 200, "Training " + tid + " updated");
		} else if (modus.equals("delete")) {
			trainings.remove(tid);
			reply(exchange, 200, "Training " + tid + " deleted");
		} else {
			reply(exchange, 404, "Not found");
		}
	}

	/** The posted form fields of a training of pid. */
	private static Map<String, String> posted(HttpExchange exchange, String pid) throws IOException {
		Map<String, String> training = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		training.put("pid", pid);
		return training;
	}

	private boolean ownTraining(Integer tid, String pid) {
		return tid != null && trainings.containsKey(tid) && trainings.get(tid).get("pid").equals(pid);
	}

	/** The trainings of pid on date, one row each, the eighth cell linking to the training id. */
	private String dayView(String pid, String date) {
		StringBuilder html = new StringBuilder("<html><body><table><tr><td><p>Trainingen</td></tr>");
		for (Map.Entry<Integer, Map<String, String>> entry : trainings.entrySet()) {
			Map<String, String> t = entry.getValue();
			if (t.get("pid").equals(pid) && date(t).equals(date)) {
				html.append(row(date(t), escape(t.get("training")), time(t), number(t.get("train_afstand")),
						number(t.get("train_hartslag")), number(t.get("train_gevoel")), escape(t.get("train_commentaar")),
						"<a href=\"index.php?pag=leden_pagina&amp;spag=trainingslog&amp;modus=edit&amp;tid=" + entry.getKey()
								+ "\">edit</a>"));
			}
		}
		return html.append("</table></body></html>").toString();
	}

	/** The training log of pid as one table: a header row, then a row for each training. */
	private String export(String pid) {
		StringBuilder html = new StringBuilder("<html><body><table>").append(row("Datum", "Sport", "Training", "Tijd",
				"Afstand", "Gemiddelde", "Hartslag", "Hoogtemeters", "Gevoel", "Commentaar"));
		for (Map<String, String> t : trainings.values()) {
			if (t.get("pid").equals(pid)) {
				double distance = Double.parseDouble(number(t.get("train_afstand")));
				int seconds = Integer.parseInt(number(t.get("train_uur"))) * 3600
						+ Integer.parseInt(number(t.get("train_min"))) * 60 + Integer.parseInt(number(t.get("train_sec")));
				String speed = seconds == 0 ? "0" : String.format(Locale.ROOT, "%.2f", distance * 3600 / seconds);
				html.append(row(date(t), escape(t.get("sport")), escape(t.get("training")), time(t),
						number(t.get("train_afstand")), speed, number(t.get("train_hartslag")), number(t.get("hoogtemeters")),
						number(t.get("train_gevoel")), escape(t.get("train_commentaar"))));
			}
		}
		return html.append("</table></body></html>").toString();
	}

	/** A table row of the given cells, which are HTML already. */
	private static String row(String... cells) {
		return "<tr><td>" + String.join("</td><td>", cells) + "</td></tr>";
	}

	private static String date(Map<String, String> t) {
		return t.get("start_date[Y]") + "-" + twoDigits(t.get("start_date[F]")) + "-" + twoDigits(t.get("start_date[d]"));
	}

	private static String time(Map<String, String> t) {
		return twoDigits(t.get("train_uur")) + ":" + twoDigits(t.get("train_min")) + ":" + twoDigits(t.get("train_sec"));
	}

	private static String twoDigits(String value) {
		return String.format("%02d", Integer.parseInt(number(value)));
	}

	private static String number(String value) {
		return value == null || value.isEmpty() ? "0" : value;
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String cookie(String header, String name) {
		if (header != null) {
			for (String pair : header.split(";")) {
				String[] nameValue = pair.trim().split("=", 2);
				if (nameValue.length == 2 && nameValue[0].equals(name)) {
					return nameValue[1];
				}
			}
		}
		return null;
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				String[] nameValue = pair.split("=", 2);
				fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return fields;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		WielertoeristSite site = new WielertoeristSite(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("wielertoerist.be stand-in listening on 127.0.0.1:" + site.getPort());
	}
}
