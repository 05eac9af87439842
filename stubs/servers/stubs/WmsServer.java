/*
 * Stands in for a WMS 1.1.1 map server. It serves the layers it is given (name=SRS): GetCapabilities
 * lists the SRS codes on the root layer, in the order given, as real servers do for all their
 * layers, and the layers under it; GetMap serves every layer in each of those codes, drawing a PNG
 * of the asked size for the asked BBOX (the layer's colour, and a grid of lines at round
 * coordinates of the BBOX, so that each BBOX gives its own picture). A request it can't serve gets
 * a WMS ServiceException.
 * Run: WmsServer PORT NAME=SRS... (e.g. 8090 relief=EPSG:4326 ortho=EPSG:32630)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.imageio.ImageIO;

public class WmsServer {

	public final HttpServer http;
	private final Map<String, String> capas = new LinkedHashMap<>();
	/** The BBOX of the last GetMap served, as asked. */
	public volatile String ultimoBbox;

	public WmsServer(int port, String... capas) throws IOException {
		System.setProperty("java.awt.headless", "true");
		for (String c : capas)
			this.capas.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/wms", this::atiende);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		String[] capas = new String[args.length - 1];
		System.arraycopy(args, 1, capas, 0, capas.length);
		System.out.println("WMS on http://127.0.0.1:" + new WmsServer(Integer.parseInt(args[0]), capas).port() + "/wms");
	}

	/**
	 * Errors always come back as ServiceException XML with status 200, because the EXCEPTIONS
	 * parameter is never read; a WMS 1.1.1 server asked for application/vnd.ogc.se_inimage or
	 * se_blank gives the error as an image instead.
	 */
	private void atiende(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		for (String par : q == null ? new String[0] : q.split("&"))
			if (par.contains("="))
				p.put(par.substring(0, par.indexOf('=')).toLowerCase(), URLDecoder.decode(par.substring(par.indexOf('=') + 1), "UTF-8"));
		byte[] cuerpo;
		String tipo = "application/vnd.ogc.se_xml";
		try {
			if ("GetCapabilities".equalsIgnoreCase(p.get("request"))) {
				cuerpo = capabilities().getBytes(StandardCharsets.UTF_8);
				tipo = "application/vnd.ogc.wms_xml";
			} else if ("GetMap".equalsIgnoreCase(p.get("request"))) {
				cuerpo = mapa(p);
				tipo = "image/png";
			} else
				throw new IllegalArgumentException("OperationNotSupported");
		} catch (RuntimeException e) {
			String[] m = String.valueOf(e.getMessage()).split(":", 2);
			cuerpo = ("<?xml version=\"1.0\"?><ServiceExceptionReport version=\"1.1.1\"><ServiceException code=\"" + m[0] + "\">"
					+ (m.length > 1 ? m[1] : m[0]) + "</ServiceException></ServiceExceptionReport>").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(200, cuerpo.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(cuerpo);
		}
	}

	private String capabilities() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<WMT_MS_Capabilities version=\"1.1.1\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
				+ "<Service><Name>OGC:WMS</Name><Title>Stand-in WMS</Title></Service><Capability><Request>"
				+ "<GetCapabilities><Format>application/vnd.ogc.wms_xml</Format></GetCapabilities>"
				+ "<GetMap><Format>image/png</Format><DCPType><HTTP><Get><OnlineResource xlink:href=\"http://127.0.0.1:" + port()
				+ "/wms\"/></Get></HTTP></DCPType></GetMap></Request><Layer><Title>Layers</Title>");
		for (String srs : new LinkedHashSet<>(capas.values()))
			sb.append("<SRS>").append(srs).append("</SRS>");
		for (String c : capas.keySet())
			sb.append("<Layer><Name>").append(c).append("</Name><Title>").append(c).append("</Title></Layer>");
		return sb.append("</Layer></Capability></WMT_MS_Capabilities>").toString();
	}

	/**
	 * STYLES, TRANSPARENT and BGCOLOR are never read, so a request without STYLES is served,
	 * although WMS 1.1.1 requires it, and an asked transparency or background has no effect.
	 */
	private byte[] mapa(Map<String, String> p) {
		String srs = p.get("srs");
		String[] nombres = String.valueOf(p.get("layers")).split(",");
		for (String n : nombres)
			if (!capas.containsKey(n))
				throw new IllegalArgumentException("LayerNotDefined:No layer " + n);
		if (!capas.containsValue(srs))
			throw new IllegalArgumentException("InvalidSRS:No layer is in " + srs);
		if (!"image/png".equals(p.get("format")))
			throw new IllegalArgumentException("InvalidFormat:Only image/png");
		double[] b = new double[4];
		int w, h;
		try {
			String[] s = p.get("bbox").split(",");
			for (int i = 0; i < 4; i++)
				b[i] = Double.parseDouble(s[i]);
			w = Integer.parseInt(p.get("width"));
			h = Integer.parseInt(p.get("height"));
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("MissingOrInvalidParameter:BBOX, WIDTH and HEIGHT are needed");
		}
		if (b[0] >= b[2] || b[1] >= b[3] || w < 1 || h < 1 || w > 2048 || h > 2048)
			throw new IllegalArgumentException("InvalidParameterValue:Bad BBOX or size");
		ultimoBbox = p.get("bbox");
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// Only the first layer in LAYERS sets the colour, so several layers give one flat picture,
		// unlike WMS, which draws the listed layers over each other in order.
		g.setColor(new Color(nombres[0].hashCode() | 0x808080));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.DARK_GRAY);
		double paso = Math.pow(10, Math.floor(Math.log10(b[2] - b[0])));
		for (double x = Math.ceil(b[0] / paso) * paso; x <= b[2]; x += paso)
			g.drawLine((int) ((x - b[0]) / (b[2] - b[0]) * w), 0, (int) ((x - b[0]) / (b[2] - b[0]) * w), h);
		paso = Math.pow(10, Math.floor(Math.log10(b[3] - b[1])));
		for (double y = Math.ceil(b[1] / paso) * paso; y <= b[3]; y += paso)
			g.drawLine(0, (int) ((b[3] - y) / (b[3] - b[1]) * h), w, (int) ((b[3] - y) / (b[3] - b[1]) * h));
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException("NoApplicableCode:" + e.getMessage());
		}
		return out.toByteArray();
	}
}
