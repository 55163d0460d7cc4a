/*
 * Stand-in for the app's backend (http://api.backend.example, and http://app-db.example for
 * schedules), which can't be had here: a small HTTP server on the JDK's com.sun.net.httpserver that
 * answers every path DBHandler calls from a plain data file (see data.txt beside it), keeps push
 * registrations and schedules in memory and prints each one as it stores it.
 *   java stubs/backend/Backend.java stubs/backend/data.txt 8080
 * The app reaches it through the JVM's proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080.
 * Record attributes are named so that they sort in the order the app reads them by position.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Backend {
	// Fields after the kind: institute ID|name|admin key|limit|start date|version|force version|
	// customization; manager ID|name|key|institute; division ID|name|institute|manager;
	// student ID|name|key|division|institute.
	private final List<String[]> institutes = new ArrayList<>(), managers = new ArrayList<>(),
			divisions = new ArrayList<>(), students = new ArrayList<>();
	/** Push token to "student division institute". */
	public final Map<String, String> pushes = new ConcurrentHashMap<>();
	public final List<String> schedules = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer server;

	public Backend(List<String> data, int port) throws IOException {
		Map<String, List<String[]>> kinds = Map.of("institute", institutes, "manager", managers,
				"division", divisions, "student", students);
		for (String line : data) {
			String[] f = line.split("\\|");
			if (kinds.containsKey(f[0].trim()))
				kinds.get(f[0].trim()).add(Stream.of(f).map(String::trim).toArray(String[]::new));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new Backend(Files.readAllLines(Paths.get(args[0])), Integer.parseInt(args[1]));
		System.out.println("backend stand-in listening on 127.0.0.1:" + args[1]);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static String[] find(List<String[]> rows, int field, String value) {
		return rows.stream().filter(r -> r[field].equals(value)).findFirst().orElse(null);
	}

	private static String record(String name, String... attributes) {
		StringBuilder r = new StringBuilder("<" + name);
		for (int i = 0; i < attributes.length; i += 2)
			r.append(' ').append(attributes[i]).append("=\"").append(attributes[i + 1].replace("&", "&amp;")
					.replace("<", "&lt;").replace("\"", "&quot;")).append('"');
		return r.append("/>").toString();
	}

	private static String list(String root, Stream<String> records) {
		return "<" + root + ">" + records.collect(Collectors.joining()) + "</" + root + ">";
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String key = q.getOrDefault("key", "");
		String reply;
		switch (exchange.getRequestURI().getPath()) {
		case "/SelectInstituteInfoByKeyQ":
		case "/SelectInstituteInfoByKey":
			reply = list("institutes", institutes.stream().filter(i -> i[3].equals(key))
					.map(i -> record("institute", "a_id", i[1], "b_name", i[2], "c_limit", i[4], "d_version",
							i[6], "e_startdate", i[5], "f_forceversion", i[7], "g_customization", i[8])));
			break;
		case "/SelectInstituteInfoByManagerKeyQ":
		case "/SelectInstituteInfoByManagerKey":
			reply = list("institutes", managers.stream().filter(m -> m[3].equals(key)).map(m -> {
				String[] i = find(institutes, 1, m[4]);
				return record("institute", "a_id", i[1], "b_name", i[2], "c_limit", i[4], "d_version", i[6],
						"e_startdate", i[5], "f_forceversion", i[7], "g_managerid", m[1], "h_customization", i[8],
						"i_managername", m[2]);
			}));
			break;
		case "/SelectStudentInfoByKeyQ":
		case "/SelectStudentInfoByKey":
			reply = list("students", students.stream().filter(s -> s[3].equals(key)).map(s -> {
				String[] d = find(divisions, 1, s[4]), i = find(institutes, 1, s[5]);
				return record("student", "a_id", s[1], "b_name", s[2], "c_divisionid", s[4], "d_divisionname",
						d[2], "e_instituteid", s[5], "f_institutename", i[2], "g_version", i[6], "h_forceversion",
						i[7], "i_customization", i[8]);
			}));
			break;
		case "/SelectInstitutesInfoData": {
			// Only for the institute's admin key (level 1) or one of its manager keys (level 3); an
			// institute without students, or a refused key, gets an empty reply.
			String institute = q.get("institute");
			String[] i = find(institutes, 1, institute), m = find(managers, 3, key);
			boolean allowed = "1".equals(q.get("level")) ? i != null && i[3].equals(key)
					: "3".equals(q.get("level")) && m != null && m[4].equals(institute);
			Comparator<String[]> order = "true".equals(q.get("namesort")) ? Comparator.comparing(s -> s[2])
					: Comparator.comparing(s -> Integer.parseInt(s[1]));
			List<String> rows = students.stream().filter(s -> allowed && s[5].equals(institute)).sorted(order)
					.map(s -> record("student", "a_id", s[1], "b_name", s[2], "c_divisionid", s[4]))
					.collect(Collectors.toList());
			reply = rows.isEmpty() ? "" : list("students", rows.stream());
			break;
		}
		case "/SelectDivisionInfoByInstitute":
		case "/SelectDivisionInfoByManager": {
			int field = q.containsKey("manager") ? 4 : 3;
			String owner = q.getOrDefault("manager", q.get("institute"));
			reply = list("divisions", divisions.stream().filter(d -> d[field].equals(owner))
					.map(d -> record("division", "a_id", d[1], "b_name", d[2])));
			break;
		}
		case "/InsertPushItem":
			pushes.put(q.get("token"), q.get("student") + " " + q.get("division") + " " + q.get("institute"));
			System.out.println("push registered: " + q.get("token") + " for " + pushes.get(q.get("token")));
			reply = "ok";
			break;
		case "/SwitchPushKeys": {
			String entry = pushes.remove(q.get("old"));
			if (entry != null)
				pushes.put(q.get("new"), entry);
			System.out.println("push switched: " + q.get("old") + " to " + q.get("new"));
			reply = entry != null ? "ok" : "unknown token";
			break;
		}
		case "/AddSchedule": {
			String institute = q.get("institute");
			int stored = 0;
			for (String id : q.get("students").split("_")) {
				String[] s = find(students, 1, id);
				if (s == null || !s[5].equals(institute))
					continue;
				String schedule = "student " + id + ": " + q.get("title") + " / " + q.get("text") + " / "
						+ q.get("startday") + " " + q.get("starttime") + " to " + q.get("endday") + " "
						+ q.get("endtime");
				schedules.add(schedule);
				System.out.println("schedule stored: " + schedule);
				stored++;
			}
			reply = stored > 0 ? "ok " + stored : "no student of institute " + institute;
			break;
		}
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
