/*
 * Stand-in for the operator's back end and the Home TV server, which cannot be had here. It serves,
 * on 127.0.0.1:40666, the routes that the native stand-in (stubs/libIPtv.c) hands to kSettings as
 * http://iptv.example:40666/<n>/, the radio list of radio.example, the timeshift archive and the
 * stream requests of BsnetCommunicator; and, on 127.0.0.1:8181, a listing of the folder stubs/home.
 * Every answer is computed from the request and the data files in stubs/data.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

	public static final int PORT = 40666, HOME_PORT = 8181;
	/** Bytes a second of the timeshift archive. */
	static final long ARCHIVE_RATE = 188 * 1000;

	private static StandInServer running;
	private final File base;
	private final List<String[]> requestedRecordings = new ArrayList<String[]>();
	private final List<String> requests = new ArrayList<String>();
	private HttpServer server, home;

	StandInServer(File base) {
		this.base = base;
	}

	/** Starts the servers once for this JVM, on the data of the folder stubs. */
	public static synchronized StandInServer start() throws IOException {
		if (running == null) {
			running = new StandInServer(new File(System.getProperty("iptv.stubs", "stubs")));
			running.server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			running.server.createContext("/", running::serve);
			running.server.start();
			running.home = HttpServer.create(new InetSocketAddress("127.0.0.1", HOME_PORT), 0);
			running.home.createContext("/", running::serveHome);
			running.home.start();
		}
		return running;
	}

	/** The requests served so far, as "METHOD path?query". */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	private List<String[]> rows(String file) throws IOException {
		List<String[]> res = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(base, "data/" + file).toPath(), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#")) res.add(line.split("\t"));
		return res;
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> res = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			for (String p : q.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0) res.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return res;
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, body.getBytes(StandardCharsets.UTF_8));
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		synchronized (this) {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
		}
		try {
			Map<String, String> q = query(ex);
			if (path.equals("/stream")) stream(ex, q);
			else if (path.equals("/webstream2db.xml/dbfiles/radiolist.txt")) radios(ex);
			else if (path.equals("/timeshift")) timeshift(ex, q);
			else if (path.startsWith("/moved/")) {
				ex.getResponseHeaders().set("Location", "http://iptv.example:" + PORT + path.substring("/moved".length()));
				send(ex, 302, "Moved");
			}
			else if (path.matches("/hls/\\w+\\.m3u8")) playlist(ex, path.substring(5, path.length() - 5));
			else {
				String[] parts = path.split("/", 3);
				int route = parts.length > 1 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : -1;
				route(ex, route, parts.length > 2 ? parts[2] : "", q);
			}
		} catch (RuntimeException e) {
			send(ex, 400, "Bad request: " + e);
		}
	}

	private void route(HttpExchange ex, int route, String rest, Map<String, String> q) throws IOException {
		switch (route) {
		case 0:
		case 1:
			weather(ex, route, q.getOrDefault("loc", ""));
			break;
		case 2:
			if (!q.getOrDefault("clientid", "").matches("\\d{14}|")) {
				send(ex, 403, "Unknown client");
				break;
			}
			StringBuilder sb = new StringBuilder();
			for (String[] ch : channels(q.getOrDefault("loc", ""))) sb.append(String.join("\t", Arrays.copyOfRange(ch, 1, ch.length))).append('\n');
			send(ex, 200, sb.toString());
			break;
		case 3:
			send(ex, 200, new String(Files.readAllBytes(new File(base, "data/version.txt").toPath()), StandardCharsets.UTF_8).trim());
			break;
		case 4:
			send(ex, 200, Files.readAllBytes(new File(base, "data/IPtv.apk").toPath()));
			break;
		case 5:
			recordedChannels(ex);
			break;
		case 9:
			send(ex, 200, Files.readAllBytes(new File(base, "data/help.html").toPath()));
			break;
		case 10:
			nowNext(ex, q.getOrDefault("loc", ""));
			break;
		case 11:
			recordings(ex, q.get("tv"), q.get("date"));
			break;
		case 12:
			requestRecording(ex, q.get("tv"), q.get("date"), q.get("time"));
			break;
		case 13:
			guide(ex, q.get("chan"));
			break;
		case 14:
			File pic = new File(base, "data/pics/" + new File(rest).getName());
			// a plain byte stream, which URL.getContent() hands on as an InputStream
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			if (pic.isFile()) send(ex, 200, Files.readAllBytes(pic.toPath()));
			else send(ex, 404, "No such picture");
			break;
		default:
			send(ex, 404, "No such route");
		}
	}

	/** The channel rows of a location, with the location still in front. */
	private List<String[]> channels(String loc) throws IOException {
		Map<String, String[]> byNumber = new LinkedHashMap<String, String[]>();
		for (String[] ch : rows("channels.txt"))
			if (Arrays.asList(ch[0].split(",")).contains(loc)) byNumber.put(ch[1], ch);
		return new ArrayList<String[]>(byNumber.values());
	}

	private String[] channel(String number) throws IOException {
		for (String[] ch : rows("channels.txt")) if (ch[1].equals(number)) return ch;
		return null;
	}

	private void weather(HttpExchange ex, int day, String loc) throws IOException {
		for (String[] w : rows("weather.txt"))
			if (w[0].equals(loc)) {
				send(ex, 200, "http://weather.example/icons/" + w[1 + 2 * day] + "\n" + loc + "\ntemperature:" + w[2 + 2 * day] + "\n");
				return;
			}
		send(ex, 404, "No weather for " + loc);
	}

	private List<String[]> schedule(String number) throws IOException {
		List<String[]> res = new ArrayList<String[]>();
		for (String[] s : rows("schedule.txt")) if (s[0].equals(number)) res.add(s);
		return res;
	}

	private static int minutes(String hhmm) {
		String[] t = hhmm.split(":");
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}

	private void nowNext(HttpExchange ex, String loc) throws IOException {
		LocalTime now = LocalTime.now();
		int minute = now.getHour() * 60 + now.getMinute();
		StringBuilder sb = new StringBuilder();
		for (String[] ch : channels(loc)) {
			List<String[]> shows = schedule(ch[1]);
			if (shows.isEmpty()) continue;
			int i = shows.size() - 1;
			for (int j = 0; j < shows.size(); j++) if (minutes(shows.get(j)[1]) <= minute) i = j;
			String[] show = shows.get(i), next = shows.get((i + 1) % shows.size());
			sb.append(ch[1]).append('\t').append(show[1]).append(' ').append(show[2]).append('\t').append(next[1]).append(' ').append(next[2]).append('\n');
		}
		send(ex, 200, sb.toString());
	}

	private void guide(HttpExchange ex, String chan) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] s : schedule(chan)) sb.append(s[1]).append(' ').append(s[2]).append('\n');
		send(ex, 200, sb.toString());
	}

	private void recordedChannels(HttpExchange ex) throws IOException {
		Map<String, String> res = new LinkedHashMap<String, String>();
		List<String> numbers = new ArrayList<String>();
		for (String[] r : rows("recordings.txt")) numbers.add(r[0]);
		synchronized (this) {
			for (String[] r : requestedRecordings) numbers.add(r[0]);
		}
		for (String n : numbers) {
			String[] ch = channel(n);
			res.put(n, ch != null ? ch[2] : ""); // a channel no longer broadcast has no name
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : res.entrySet()) sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
		send(ex, 200, sb.toString());
	}

	/** time, host, path, length, name of each recording of channel tv on date (yyyy-MM-dd). */
	private void recordings(HttpExchange ex, String tv, String date) throws IOException {
		if (!tv.matches("\\d+")) {
			send(ex, 404, "No such channel " + tv);
			return;
		}
		String host = "iptv.example:" + PORT;
		StringBuilder sb = new StringBuilder();
		for (String[] r : rows("recordings.txt"))
			if (r[0].equals(tv) && LocalDate.now().minusDays(Integer.parseInt(r[1])).toString().equals(date))
				sb.append(r[2]).append('\t').append(host).append('\t').append(r[3]).append('\t').append(r[4]).append('\t').append(r[5]).append('\n');
		synchronized (this) {
			for (String[] r : requestedRecordings)
				if (r[0].equals(tv) && r[1].equals(date))
					sb.append(r[2]).append('\t').append(host).append('\t').append(r[3]).append('\t').append(r[4]).append('\t').append(r[5]).append('\n');
		}
		send(ex, 200, sb.toString());
	}

	/** Keeps a recording of the show of channel tv that starts at time (HH:MM:SS) on date. */
	private void requestRecording(HttpExchange ex, String tv, String date, String time) throws IOException {
		LocalDate.parse(date);
		String start = time.substring(0, 5);
		List<String[]> shows = schedule(tv);
		for (int i = 0; i < shows.size(); i++) {
			if (!shows.get(i)[1].equals(start)) continue;
			int end = i + 1 < shows.size() ? minutes(shows.get(i + 1)[1]) : 24 * 60;
			String[] rec = { tv, date, start, "/rec/" + tv + "/" + date + "/" + start.replace(":", "") + ".ts",
					"" + (end - minutes(start)), shows.get(i)[2] };
			synchronized (this) {
				requestedRecordings.add(rec);
			}
			send(ex, 200, "OK");
			return;
		}
		send(ex, 404, "No show of channel " + tv + " at " + time);
	}

	private void radios(HttpExchange ex) throws IOException {
		send(ex, 200, Files.readAllBytes(new File(base, "data/radios.txt").toPath()));
	}

	/** The archive from the start of the asked hour to the asked second: it grows with the time asked. */
	private void timeshift(HttpExchange ex, Map<String, String> q) throws IOException {
		long length = (Long.parseLong(q.get("min")) * 60 + Long.parseLong(q.get("sec"))) * ARCHIVE_RATE;
		if (channelWithTimeshift(q.get("chan")) == null) {
			send(ex, 404, "No archive");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "video/mp2t");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", "" + length);
			ex.sendResponseHeaders(200, -1);
			ex.close();
		} else {
			send(ex, 200, "archive of " + q.get("chan") + " from byte " + q.getOrDefault("start_byte", "0"));
		}
	}

	/** A live HLS playlist of the channel: the three segments of ten seconds before now, titled, sent as it is made (chunked). */
	private void playlist(HttpExchange ex, String chan) throws IOException {
		if (channelWithTimeshift(chan) == null) {
			send(ex, 404, "No such channel");
			return;
		}
		long sequence = System.currentTimeMillis() / 10000 - 3;
		StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
		for (long s = sequence; s < sequence + 3; s++)
			sb.append("#EXTINF:10.0,").append(chan).append(' ').append(s).append("\n/hls/").append(chan).append('/').append(s).append(".ts\n");
		ex.sendResponseHeaders(200, 0);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private String[] channelWithTimeshift(String id) throws IOException {
		for (String[] ch : rows("channels.txt")) if (ch.length > 12 && ch[12].equals(id)) return ch;
		return null;
	}

	/** number, url: the stream that BsnetCommunicator.prepareStream asks for. */
	private void stream(HttpExchange ex, Map<String, String> q) throws IOException {
		String[] ch = channel(q.get("ch"));
		if (ch == null) send(ex, 404, "No such channel");
		else send(ex, 200, "http://" + ch[3] + ":" + ch[4] + ch[5]);
	}

	/** A listing of stubs/home in the table rows that bsnetTvDialog reads, or a file of it. */
	private void serveHome(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		File root = new File(base, "home").getCanonicalFile(), f = new File(root, path).getCanonicalFile();
		if (!f.toPath().startsWith(root.toPath()) || !f.exists()) {
			send(ex, 404, "Not found");
			return;
		}
		if (f.isFile()) {
			send(ex, 200, Files.readAllBytes(f.toPath()));
			return;
		}
		String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		String dir = rel.isEmpty() ? "/" : "/" + rel + "/";
		StringBuilder sb = new StringBuilder("<HTML><BODY>\n<H1>Index of " + dir + "</H1>\n<TABLE>\n");
		if (!rel.isEmpty()) {
			String parent = dir.substring(0, dir.lastIndexOf('/', dir.length() - 2) + 1);
			sb.append("<TR><TD><A HREF=\"").append(parent).append("\">..</A></TD></TR>\n");
		}
		File[] entries = f.listFiles();
		Arrays.sort(entries);
		for (File e : entries) {
			if (e.isDirectory())
				sb.append("<TR><TD>dr-xr-xr-x <A HREF=\"").append(dir).append(e.getName()).append("/\">").append(e.getName()).append("</A></TD></TR>\n");
			else
				sb.append("<TR><TD>-r--r--r-- <A HREF=\"").append(dir).append(e.getName()).append("\">").append(e.getName()).append("</A></TD><TD>").append(e.length()).append("</TD></TR>\n");
		}
		send(ex, 200, sb.append("</TABLE>\n</BODY></HTML>\n").toString());
	}
}
