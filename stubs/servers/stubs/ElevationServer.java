/*
 * Stand-in for the elevation service (by default the MapQuest elevation API, "profile" with
 * outFormat=xml): GET /elevation/v1/profile?latLngCollection=lat,lon,lat,lon... answers one
 * <height> (metres, rounded) per point, bilinearly interpolated in an elevation grid file; a
 * request with a point outside the grid gets HTTP 400 with an error <info>.
 * Grid file: lines starting with '#' are comments; the first other line is
 * "southLat westLon step" (degrees); then one line of heights per grid row, from south to north,
 * each listing the heights west to east, separated by spaces.
 * Start: mvn -q -o test-compile exec:java -Dexec.mainClass=stubs.ElevationServer -Dexec.args="grid.txt [port]"
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public class ElevationServer {

	private final double lat0, lon0, paso;
	private final ArrayList<double[]> filas = new ArrayList<double[]>();
	private HttpServer server;

	public ElevationServer(File grid) throws Exception {
		double[] cab = null;
		for (String l : Files.readAllLines(grid.toPath())) {
			l = l.trim();
			if (l.isEmpty() || l.startsWith("#"))
				continue;
			String[] v = l.split("\\s+");
			double[] d = new double[v.length];
			for (int i = 0; i < v.length; i++)
				d[i] = Double.parseDouble(v[i]);
			if (cab == null)
				cab = d;
			else
				filas.add(d);
		}
		lat0 = cab[0];
		lon0 = cab[1];
		paso = cab[2];
	}

	/** The height at a point, or null outside the grid. */
	Double altura(double lat, double lon) {
		double y = (lat - lat0) / paso, x = (lon - lon0) / paso;
		int fy = (int) Math.floor(y + 1e-9), fx = (int) Math.floor(x + 1e-9);
		if (y < -1e-9 || x < -1e-9 || y > filas.size() - 1 + 1e-9 || x > filas.get(0).length - 1 + 1e-9)
			return null;
		int fy1 = Math.min(fy + 1, filas.size() - 1), fx1 = Math.min(fx + 1, filas.get(0).length - 1);
		double dy = Math.max(0, y - fy), dx = Math.max(0, x - fx);
		double[] s = filas.get(fy), n = filas.get(fy1);
		return (s[fx] * (1 - dx) + s[fx1] * dx) * (1 - dy) + (n[fx] * (1 - dx) + n[fx1] * dx) * dy;
	}

	public int start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/elevation/v1/profile", this::perfil);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void perfil(HttpExchange ex) throws java.io.IOException {
		String pts = "";
		String q = ex.getRequestURI().getRawQuery();
		for (String par : q == null ? new String[0] : q.split("&"))
			if (par.startsWith("latLngCollection="))
				pts = URLDecoder.decode(par.substring(17), StandardCharsets.UTF_8);
		String[] v = pts.split(",");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><info><statusCode>0</statusCode></info>");
		int code = 200;
		try {
			if (v.length < 2 || v.length % 2 != 0)
				throw new IllegalArgumentException("latLngCollection needs lat,lng pairs");
			for (int i = 0; i < v.length; i += 2) {
				Double h = altura(Double.parseDouble(v[i]), Double.parseDouble(v[i + 1]));
				if (h == null)
					throw new IllegalArgumentException("no elevation data at " + v[i] + "," + v[i + 1]);
				sb.append("<elevationProfile><height>").append(Math.round(h)).append("</height></elevationProfile>");
			}
			sb.append("</response>");
		} catch (IllegalArgumentException e) {
			code = 400;
			sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><info><statusCode>400</statusCode><messages><message>"
					+ e.getMessage() + "</message></messages></info></response>");
		}
		byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = new ElevationServer(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 8085);
		System.out.println("Elevation stand-in on http://127.0.0.1:" + port
				+ "/elevation/v1/profile?shapeFormat=raw&outFormat=xml&latLngCollection=%s");
	}
}
