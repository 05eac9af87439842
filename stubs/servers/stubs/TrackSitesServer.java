/*
 * Stand-in for the four track-sharing sites that the upload screens post to (GPSies,
 * EveryTrail, MapMyTracks, Trainingstagebuch) and for EveryTrail's track search and download.
 * It knows the accounts it is given, refuses a wrong password, stores each GPX it receives as
 * store/SITE/USER/N.gpx, answers searches from the GPX files of a folder (author, first track
 * point's distance from the asked position, number asked) and serves those files.
 * Paths: /gpsies/upload.do, /trainingstagebuch/file/upload (form fields username/password or
 * user/pass, file "file"; 200 or 401), /mapmytracks/api/ (basic auth, request=upload_activity,
 * gpx_file; XML message), /everytrail/api/trip/add (username, password, gpx; XML status),
 * /everytrail/api/trips/search?lat=&lon=&limit=[&user=], /everytrail/gpx/NAME.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TrackSitesServer {

	private final HttpServer server;
	private final Map<String, String> cuentas;
	private final File tracks;
	private final File store;

	public TrackSitesServer(int port, Map<String, String> cuentas, File tracks, File store) throws IOException {
		this.cuentas = cuentas;
		this.tracks = tracks;
		this.store = store;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gpsies/upload.do", h -> sube(h, "gpsies", "username", "password", "file"));
		server.createContext("/trainingstagebuch/file/upload", h -> sube(h, "trainingstagebuch", "user", "pass", "file"));
		server.createContext("/everytrail/api/trip/add", h -> sube(h, "everytrail", "username", "password", "gpx"));
		server.createContext("/mapmytracks/api/", h -> sube(h, "mapmytracks", null, null, "gpx_file"));
		server.createContext("/everytrail/api/trips/search", this::busca);
		server.createContext("/everytrail/gpx/", this::descarga);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Args: port, accounts as user:pass,user:pass, folder of GPX files to search, folder to store uploads. */
	public static void main(String[] args) throws IOException {
		Map<String, String> cuentas = new HashMap<>();
		for (String c : args[1].split(","))
			cuentas.put(c.substring(0, c.indexOf(':')), c.substring(c.indexOf(':') + 1));
		TrackSitesServer s = new TrackSitesServer(Integer.parseInt(args[0]), cuentas, new File(args[2]), new File(args[3]));
		System.out.println("track sites on http://127.0.0.1:" + s.port() + "/");
	}

	private void sube(HttpExchange h, String sitio, String campoUser, String campoPass, String campoGpx) throws IOException {
		Map<String, byte[]> form = multipart(h);
		String user, pass;
		if (campoUser == null) {
			String auth = h.getRequestHeaders().getFirst("Authorization");
			String up = auth == null ? ":" : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
			user = up.substring(0, up.indexOf(':'));
			pass = up.substring(up.indexOf(':') + 1);
		} else {
			user = texto(form.get(campoUser));
			pass = texto(form.get(campoPass));
		}
		boolean ok = pass.equals(cuentas.get(user)) && form.get(campoGpx) != null
				&& (!sitio.equals("mapmytracks") || "upload_activity".equals(texto(form.get("request"))));
		File dir = new File(store, sitio + "/" + user);
		if (ok) {
			dir.mkdirs();
			Files.write(new File(dir, (dir.list().length + 1) + ".gpx").toPath(), form.get(campoGpx));
		}
		// The id returned for a successful upload is the number of files in this site and user's
		// folder after the write, so ids start again at 1 for each user and site: a user's second
		// GPSies-style upload gets 2 even if others have uploaded before, so ids here repeat
		// across accounts.
		int n = ok ? dir.list().length : 0;
		if (sitio.equals("everytrail"))
			responde(h, 200, ok ? "<etTripAddResponse status=\"success\"><tripId>" + n + "</tripId></etTripAddResponse>"
					: "<etTripAddResponse status=\"error\"><errors><error>wrong user or password</error></errors></etTripAddResponse>");
		else if (sitio.equals("mapmytracks"))
			responde(h, ok ? 200 : 401, ok ? "<message><type>success</type><id>" + n + "</id></message>" : "<message><type>error</type></message>");
		else
			responde(h, ok ? 200 : 401, ok ? "OK" : "wrong user or password");
	}

	private static String texto(byte[] b) {
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	/** The parts of a multipart/form-data body by field name. */
	private static Map<String, byte[]> multipart(HttpExchange h) throws IOException {
		Map<String, byte[]> res = new HashMap<>();
		String ct = h.getRequestHeaders().getFirst("Content-Type");
		String body = new String(h.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (ct == null || !ct.contains("boundary="))
			return res;
		for (String parte : body.split("--" + ct.substring(ct.indexOf("boundary=") + 9))) {
			int fin = parte.indexOf("\r\n\r\n");
			int posNombre = parte.indexOf("name=\"");
			if (fin < 0 || posNombre < 0 || posNombre > fin)
				continue;
			String valor = parte.substring(fin + 4, parte.length() - 2);
			res.put(parte.substring(posNombre + 6, parte.indexOf('"', posNombre + 6)), valor.getBytes(StandardCharsets.ISO_8859_1));
		}
		return res;
	}

	/**
	 * Search results come only from the GPX files in the tracks folder, not from the real site's
	 * catalogue. They are ranked by distance to each file's first trkpt only, a user filter keeps
	 * only exact author-name matches, and limit is applied after sorting.
	 */
	private void busca(HttpExchange h) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String p : h.getRequestURI().getRawQuery().split("&"))
			q.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));
		double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
		ArrayList<String[]> res = new ArrayList<>();
		ArrayList<Double> dist = new ArrayList<>();
		File[] fs = tracks.listFiles((d, n) -> n.toLowerCase().endsWith(".gpx"));
		for (File f : fs == null ? new File[0] : fs) {
			try {
				Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
				Element a = (Element) d.getElementsByTagName("author").item(0);
				Element md = (Element) d.getElementsByTagName("metadata").item(0);
				Element trk = (Element) d.getElementsByTagName("trk").item(0);
				Element p = (Element) d.getElementsByTagName("trkpt").item(0);
				String autor = a == null ? "" : nombre(a, a.getTextContent()).trim();
				if (p == null || (q.get("user") != null && !q.get("user").equals(autor)))
					continue;
				double plat = Double.parseDouble(p.getAttribute("lat")), plon = Double.parseDouble(p.getAttribute("lon"));
				double km = distancia(lat, lon, plat, plon);
				int i = 0;
				while (i < dist.size() && dist.get(i) <= km)
					i++;
				dist.add(i, km);
				res.add(i, new String[] { nombre(md, nombre(trk, f.getName())), autor, "" + plat, "" + plon, f.getName() });
			} catch (Exception e) {
				// not a readable GPX: left out
			}
		}
		StringBuilder sb = new StringBuilder("<etTripSearchResponse status=\"success\"><trips>");
		// Download links point back at this server, built from the request's Host header, so a
		// client follows them to the served folder rather than to the real site.
		String base = "http://" + h.getRequestHeaders().getFirst("Host") + "/everytrail/gpx/";
		for (int i = 0; i < Math.min(res.size(), Integer.parseInt(q.get("limit"))); i++) {
			String[] t = res.get(i);
			sb.append("<trip><name>" + xml(t[0]) + "</name><user>" + xml(t[1]) + "</user><lat>" + t[2] + "</lat><lon>" + t[3] + "</lon><gpx>"
					+ xml(base + URLEncoder.encode(t[4], "UTF-8").replace("+", "%20")) + "</gpx></trip>");
		}
		responde(h, 200, sb.append("</trips></etTripSearchResponse>").toString());
	}

	/** The text of the element's own name child, or def. */
	private static String nombre(Element e, String def) {
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeName().equals("name"))
				return n.getTextContent();
		return def;
	}

	private static double distancia(double lat1, double lon1, double lat2, double lon2) {
		double dlat = Math.toRadians(lat2 - lat1), dlon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dlat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dlon / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void descarga(HttpExchange h) throws IOException {
		String nombre = URLDecoder.decode(h.getRequestURI().getRawPath().substring("/everytrail/gpx/".length()), "UTF-8");
		File f = new File(tracks, nombre);
		if (!f.getName().equals(nombre) || !f.isFile()) {
			responde(h, 404, "not found");
			return;
		}
		byte[] b = Files.readAllBytes(f.toPath());
		h.sendResponseHeaders(200, b.length);
		h.getResponseBody().write(b);
		h.close();
	}

	private static void responde(HttpExchange h, int codigo, String texto) throws IOException {
		byte[] b = texto.getBytes(StandardCharsets.UTF_8);
		h.getResponseHeaders().set("Content-Type", texto.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
		h.sendResponseHeaders(codigo, b.length);
		OutputStream os = h.getResponseBody();
		os.write(b);
		os.close();
	}
}
