// STAND-IN, not the real services: a small local replacement for the materials database
// service and the compound database service that jalvazo.matfinder's MaterialsAPI and PubChem
// talk to. It answers from the structure files in its data folder, read at each request:
// <id>.cif crystals (searched by ID or by the formula counted from their atom sites) and
// cid-<n>.xyz molecules (searched by CID or by the names before "|" in their comment line).
//   GET /materials?formula=NaCl | ?id=mp-22862  -> JSON list of IDs
//   GET /materials/{id}/cif                      -> CIF text
//   GET /compounds?name=water | ?cid=962         -> JSON list of CIDs
//   GET /compounds/{cid}/xyz                     -> XYZ text
// Run from the repository root: java stubs/materials/MatFinderStub.java [materialsPort] [compoundsPort] [dataDir]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatFinderStub {

	private static final Pattern FORMULA = Pattern.compile("([A-Z][a-z]?)([0-9]*)");

	public static void main(String[] args) throws IOException {
		int materialsPort = args.length > 0 ? Integer.parseInt(args[0]) : 8290;
		int compoundsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8291;
		File dir = new File(args.length > 2 ? args[2] : "stubs/materials/data");
		start(materialsPort, "/materials", dir, "", ".cif");
		start(compoundsPort, "/compounds", dir, "cid-", ".xyz");
		System.out.println("[MatFinderStub] materials on port " + materialsPort + ", compounds on port " + compoundsPort
				+ ", data " + dir.getAbsolutePath());
	}

	private static void start(int port, String context, File dir, String head, String ext) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(context, exchange -> {
			try {
				answer(exchange, dir, head, ext);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, e.toString());
			}
		});
		server.start();
	}

	private static void answer(HttpExchange exchange, File dir, String head, String ext) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (path.length == 4) {
			File file = new File(dir, head + path[2] + ext);
			boolean found = ("." + path[3]).equals(ext) && file.isFile();
			send(exchange, found ? 200 : 404, found ? Files.readString(file.toPath()) : "not found");
			return;
		}

		String query = exchange.getRequestURI().getRawQuery();
		String[] param = query == null ? new String[] { "", "" } : query.split("=", 2);
		String key = param[0];
		String value = param.length > 1 ? URLDecoder.decode(param[1], StandardCharsets.UTF_8).trim() : "";
		List<String> ids = new ArrayList<>();
		File[] files = dir.listFiles((d, name) -> name.startsWith(head) && name.endsWith(ext));
		for (File file : files == null ? new File[0] : files) {
			String id = file.getName().substring(head.length(), file.getName().length() - ext.length());
			List<String> lines = Files.readAllLines(file.toPath());
			boolean hit = switch (key) {
			case "id", "cid" -> id.equals(value);
			case "formula" -> value.matches("(" + FORMULA.pattern() + ")+") && composition(value).equals(composition(atomSites(lines)));
			case "name" -> lines.size() > 1 && Arrays.stream(lines.get(1).split("\\|")[0].split(","))
					.anyMatch(name -> name.trim().equalsIgnoreCase(value));
			default -> false;
			};
			if (hit) {
				ids.add("\"" + id + "\"");
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, 200, "[" + String.join(",", ids) + "]");
	}

	/**
	 * The formula of the atoms of a CIF's atom-site loop, e.g. "Na1Cl1".
	 */
	private static String atomSites(List<String> lines) {
		StringBuilder formula = new StringBuilder();
		List<String> heads = null;
		boolean inRows = false;
		for (String line : lines) {
			String text = line.trim();
			if (text.equals("loop_")) {
				heads = new ArrayList<>();
				inRows = false;
			} else if (text.startsWith("_")) {
				if (heads != null && !inRows) {
					heads.add(text.split("\\s+")[0]);
				} else {
					heads = null;
				}
			} else if (heads != null && !text.isEmpty() && !text.startsWith("#")) {
				inRows = true;
				int index = heads.indexOf("_atom_site_type_symbol");
				if (index >= 0) {
					formula.append(text.split("\\s+")[index].replaceAll("[^A-Za-z]", "")).append("1");
				}
			}
		}
		return formula.toString();
	}

	/**
	 * Element counts divided by their greatest common divisor, so "Na4Cl4" equals "ClNa".
	 */
	private static Map<String, Integer> composition(String formula) {
		Map<String, Integer> counts = new TreeMap<>();
		Matcher matcher = FORMULA.matcher(formula);
		while (matcher.find()) {
			counts.merge(matcher.group(1), matcher.group(2).isEmpty() ? 1 : Integer.parseInt(matcher.group(2)), Integer::sum);
		}
		int gcd = counts.values().stream().reduce(0, (a, b) -> BigInteger.valueOf(a).gcd(BigInteger.valueOf(b)).intValue());
		counts.replaceAll((element, count) -> count / Math.max(gcd, 1));
		return counts;
	}

	private static void send(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}
}
