// Replacement for the ROM service that the app reads: a small HTTP server on the JDK's HttpServer
// that computes every answer from its data file, service.txt beside this file.
// Start it from the project folder with: java stubs/romservice/RomService.java [port] [data file]
package romservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class RomService {
	public static final String DATA_FILE = "stubs/romservice/service.txt";

	static class Rom {
		String id, name, system, genre, region, downloads, filesize;
		int votes, score, shots;
	}

	private final Map<String, String[]> systems = new LinkedHashMap<>();
	private final Map<String, String> genres = new HashMap<>();
	private final List<Rom> roms = new ArrayList<>();
	private final List<String[]> emulators = new ArrayList<>();
	private final Map<String, String> ads = new LinkedHashMap<>();
	private final Set<String> voted = new HashSet<>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		RomService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : DATA_FILE);
		System.out.println("ROM service on http://127.0.0.1:" + service.getPort());
	}

	/**
	 * Reads the data file and serves it on 127.0.0.1; port 0 takes a free port.
	 */
	public static RomService start(int port, String dataFile) throws IOException {
		RomService service = new RomService();
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.split(";");
			if (f[0].equals("system")) {
				service.systems.put(f[1], new String[] { f[2], f[3] });
			} else if (f[0].equals("genre")) {
				service.genres.put(f[1], f[2]);
			} else if (f[0].equals("rom")) {
				Rom rom = new Rom();
				rom.id = f[1];
				rom.name = f[2];
				rom.system = f[3];
				rom.genre = f[4];
				rom.region = f[5];
				rom.votes = Integer.parseInt(f[6]);
				rom.score = Integer.parseInt(f[7]);
				rom.downloads = f[8];
				rom.filesize = f[9];
				rom.shots = Integer.parseInt(f[10]);
				service.roms.add(rom);
			} else if (f[0].equals("emulator")) {
				service.emulators.add(f);
			} else if (f[0].equals("ads")) {
				service.ads.put(f[1], f[2]);
			}
		}
		service.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		service.server.createContext("/", service::handle);
		service.server.start();
		return service;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			String path = exchange.getRequestURI().getPath();
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			String xml = answer(path, q, base);
			if (xml != null) {
				send(exchange, 200, path.endsWith("settings.php")
						? "application/json" : "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/roms/screenshots/")) {
				screenshot(exchange, path);
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized String answer(String path, Map<String, String> q, String base) {
		String system = q.getOrDefault("system", "");
		StringBuilder out = new StringBuilder();
		switch (path) {
		case "/roms/search.php": {
			List<Rom> hits = new ArrayList<>();
			for (Rom rom : roms)
				if (holdsEvery(rom.name, q.getOrDefault("q", "")) && (system.isEmpty() || rom.system.equals(system)))
					hits.add(rom);
			Map<String, Integer> counts = new HashMap<>();
			for (Rom rom : hits)
				counts.merge(rom.system, 1, Integer::sum);
			out.append("<roms>");
			for (Rom rom : hits)
				out.append(rom(rom, base, counts.get(rom.system), false));
			List<String> ordered = new ArrayList<>(counts.keySet());
			ordered.sort(Comparator.comparing((String s) -> -counts.get(s)).thenComparing(s -> s));
			out.append("<ordered_systems>");
			for (String s : ordered)
				out.append("<ordered_system><name rowcount=\"").append(counts.get(s)).append("\">")
						.append(esc(systems.get(s)[0])).append("</name><shortname>").append(s)
						.append("</shortname></ordered_system>");
			return out.append("</ordered_systems></roms>").toString();
		}
		case "/roms/letter.php": {
			String letter = q.getOrDefault("letter", "").toLowerCase();
			List<Rom> list = new ArrayList<>();
			for (Rom rom : roms) {
				char first = Character.toLowerCase(rom.name.charAt(0));
				if (rom.system.equals(system) && (letter.equals("0") ? !Character.isLetter(first)
						: letter.equals(String.valueOf(first))))
					list.add(rom);
			}
			list.sort(Comparator.comparing(r -> r.name.toLowerCase()));
			return roms(list, base);
		}
		case "/roms/genre.php": {
			List<Rom> list = new ArrayList<>();
			for (Rom rom : roms)
				if (rom.system.equals(system) && rom.genre.equals(q.get("genre")))
					list.add(rom);
			list.sort(Comparator.comparing(r -> r.name.toLowerCase()));
			return roms(list, base);
		}
		case "/roms/top_rated.php": {
			List<Rom> list = new ArrayList<>();
			for (Rom rom : roms)
				if (rom.system.equals(system) && rom.votes > 0)
					list.add(rom);
			list.sort(Comparator.comparing((Rom r) -> -(double) r.score / r.votes).thenComparing(r -> -r.votes));
			int num = Integer.parseInt(q.getOrDefault("num", "50"));
			return roms(list.subList(0, Math.min(num, list.size())), base);
		}
		case "/roms/genre_systems.php": {
			out.append("<systems>");
			for (String s : systems.keySet())
				if (roms.stream().filter(r -> r.system.equals(s)).count() >= 50)
					out.append("<system>").append(s).append("</system>");
			return out.append("</systems>").toString();
		}
		case "/api/offline/roms.php": {
			for (Rom rom : roms)
				if (rom.system.equals(system))
					out.append(out.length() > 0 ? "\n" : "").append(String.join(";?;", rom.id, rom.name,
							rom.system, rom.genre, rom.region));
			return out.toString();
		}
		case "/roms/rom.php": {
			Rom rom = find(q.get("id"));
			return "<roms>" + (rom == null ? "" : rom(rom, base, null, true)) + "</roms>";
		}
		case "/roms/recommended.php": {
			Rom rom = find(q.get("id"));
			List<Rom> list = new ArrayList<>();
			for (Rom other : roms)
				if (rom != null && other != rom && other.system.equals(rom.system)
						&& other.genre.equals(rom.genre) && list.size() < 4)
					list.add(other);
			return roms(list, base);
		}
		case "/roms/vote.php": {
			Rom rom = find(q.get("id"));
			String rating = q.getOrDefault("rating", "");
			String device = q.get("id") + "/" + q.get("aid");
			if (rom == null || !rating.matches("[1-5]"))
				return "<error>Bad rom or rating</error>";
			if (!voted.add(device))
				return "<error>This device already rated this rom</error>";
			rom.votes++;
			rom.score += Integer.parseInt(rating);
			return "<vote><votes>" + rom.votes + "</votes><score>" + rom.score + "</score></vote>";
		}
		case "/emulators/systems.php": {
			out.append("<emulators>");
			for (Map.Entry<String, String[]> s : systems.entrySet())
				if (emulators.stream().anyMatch(e -> e[3].equals(s.getKey())))
					out.append("<emulator><system>").append(esc(s.getValue()[0])).append("</system></emulator>");
			return out.append("</emulators>").toString();
		}
		case "/emulators/android.php": {
			out.append("<emulators>");
			for (String[] e : emulators)
				if (system.isEmpty() || e[3].equals(system))
					out.append("<emulator>").append(tag("id", e[1])).append(tag("name", e[2]))
							.append(tag("system", systems.get(e[3])[0])).append(tag("votes", e[4]))
							.append(tag("score", e[5])).append(tag("url", e[6])).append(tag("package", e[7]))
							.append(tag("cost", e[8])).append("</emulator>");
			return out.append("</emulators>").toString();
		}
		case "/api/ads/settings.php": {
			for (Map.Entry<String, String> ad : ads.entrySet())
				out.append(out.length() == 0 ? "{" : ",").append('"').append(ad.getKey()).append("\":").append(ad.getValue());
			return out.append("}").toString();
		}
		default:
			return null;
		}
	}

	/**
	 * A screenshot of a rom, /roms/screenshots/ID/N.png, as a solid colour of its own; 404 for a
	 * rom or number that has none.
	 */
	private void screenshot(HttpExchange exchange, String path) throws IOException {
		String[] parts = path.split("/");
		Rom rom = parts.length == 5 ? find(parts[3]) : null;
		int n = parts.length == 5 && parts[4].matches("[12]\\.png") ? parts[4].charAt(0) - '0' : 0;
		if (rom == null || n == 0 || n > rom.shots) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((Integer.parseInt(rom.id) * 0.13f + n * 0.5f) % 1, 0.6f, 0.8f);
		for (int x = 0; x < 160; x++)
			for (int y = 0; y < 120; y++)
				image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	private String roms(List<Rom> list, String base) {
		StringBuilder out = new StringBuilder("<roms>");
		for (Rom rom : list)
			out.append(rom(rom, base, null, false));
		return out.append("</roms>").toString();
	}

	private String rom(Rom rom, String base, Integer rowcount, boolean nintendo) {
		String shots = base + "/roms/screenshots/" + rom.id + "/";
		return "<rom>" + tag("id", rom.id) + tag("name", rom.name) + tag("filename", rom.name + ".zip")
				+ tag("filesize", rom.filesize) + tag("system", rom.system)
				+ "<system_name" + (rowcount == null ? "" : " rowcount=\"" + rowcount + "\"") + ">"
				+ esc(systems.get(rom.system)[0]) + "</system_name>"
				+ tag("votes", "" + rom.votes) + tag("score", "" + rom.score) + tag("downloads", rom.downloads)
				+ tag("genre", rom.genre) + tag("genre_name", genres.getOrDefault(rom.genre, "0"))
				+ tag("screenshot1", shots + "1.png") + tag("screenshot2", shots + "2.png")
				+ tag("region", rom.region)
				+ (nintendo ? tag("nintendo", systems.get(rom.system)[1]) : "") + "</rom>";
	}

	private Rom find(String id) {
		for (Rom rom : roms)
			if (rom.id.equals(id))
				return rom;
		return null;
	}

	private static boolean holdsEvery(String name, String words) {
		for (String word : words.toLowerCase().trim().split("\\s+"))
			if (!name.toLowerCase().contains(word))
				return false;
		return true;
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	private static String esc(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
