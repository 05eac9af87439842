/*
 * Stands in for the multitrack (live position sharing) server: keeps accounts (e-mail, nick,
 * password, confirmation state) and each account's two lists (users it shares its position with,
 * users it follows), and answers the app's requests, form POSTs to /multitrack/OPERATION, with
 * the XML that MultitrackMessageHandler reads. Mails (confirmation links, password reminders)
 * are printed and kept in {@link #correos}; a confirmation link is GET /multitrack/confirm?user=&code=.
 * Data file, one line each: "account|email|nick|password|1 (confirmed) or 0",
 * "shared|owner email|friend email|friend nick|1 or 0", "wanted|..." likewise.
 */
package stubs;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MultitrackServer {

	public static class Cuenta {
		public String email, nick, pass;
		/** Code of the pending confirmation; null once confirmed. */
		public String codigo;
		/** {id, nick, "1" or "0"} each. */
		public List<String[]> compartidos = new ArrayList<>(), deseados = new ArrayList<>();
	}

	public final Map<String, Cuenta> cuentas = new HashMap<>();
	public final List<String> correos = new ArrayList<>();
	private HttpServer server;

	public static void main(String[] args) throws Exception {
		MultitrackServer s = new MultitrackServer();
		if (args.length > 1)
			s.carga(Files.readAllLines(Paths.get(args[1])));
		int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Multitrack server on http://127.0.0.1:" + port + "/multitrack");
		Thread.currentThread().join();
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/multitrack/", this::atiende);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void carga(List<String> lineas) {
		for (String l : lineas) {
			String[] c = l.split("\\|");
			if (c[0].equals("account")) {
				Cuenta cu = new Cuenta();
				cu.email = c[1];
				cu.nick = c[2];
				cu.pass = c[3];
				cu.codigo = c[4].equals("1") ? null : codigo();
				cuentas.put(cu.email, cu);
			} else if (c.length == 5 && cuentas.containsKey(c[1])) {
				Cuenta cu = cuentas.get(c[1]);
				(c[0].equals("shared") ? cu.compartidos : cu.deseados).add(new String[] { c[2], c[3], c[4] });
			}
		}
	}

	private void atiende(HttpExchange ex) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new HashMap<>();
		for (String kv : ((q == null ? "" : q) + "&" + body).split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		String path = ex.getRequestURI().getPath();
		byte[] out = responde(path.substring(path.lastIndexOf('/') + 1), p).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	synchronized String responde(String op, Map<String, String> p) {
		String user = p.get("user"), pass = p.get("pass");
		if (user == null)
			return error("no_such_request");
		Cuenta c = cuentas.get(user);
		if (op.equals("register")) {
			String nick = p.get("nick");
			if (nick == null || nick.isEmpty() || pass == null || pass.isEmpty())
				return error("no_such_request");
			for (Cuenta o : cuentas.values())
				if (o.email.equals(user) || o.nick.equals(nick))
					return error("user_already_exists");
			c = new Cuenta();
			c.email = user;
			c.nick = nick;
			c.pass = pass;
			c.codigo = codigo();
			cuentas.put(user, c);
			mandaConfirmacion(c);
			return ok();
		}
		if (op.equals("confirm")) {
			if (c == null || c.codigo == null || !c.codigo.equals(p.get("code")))
				return error("no_such_request");
			c.codigo = null;
			return ok();
		}
		if (c == null)
			return error("no_such_user");
		if (op.equals("remember")) {
			correo(user, "Your multitrack password: " + c.pass);
			return ok();
		}
		if (!c.pass.equals(pass))
			return error("wrong_password");
		switch (op) {
		case "delete":
			cuentas.remove(user);
			return ok();
		case "changepass":
			String nueva = p.get("newpass");
			if (nueva == null || nueva.isEmpty())
				return error("no_such_request");
			c.pass = nueva;
			return ok();
		case "resendconfirm":
			if (c.codigo == null)
				return error("no_such_request");
			mandaConfirmacion(c);
			return ok();
		case "login":
		case "share":
			if (c.codigo != null)
				return error("pending_confirmation");
			if (op.equals("share")) {
				c.compartidos = lista(p.get("shared"));
				c.deseados = lista(p.get("wanted"));
				return ok();
			}
			StringBuilder sb = new StringBuilder("<multitrack result=\"USERS\">");
			usuarios(sb, "shared", c.compartidos);
			usuarios(sb, "wanted", c.deseados);
			return sb.append("</multitrack>").toString();
		default:
			return error("no_such_request");
		}
	}

	private static List<String[]> lista(String s) {
		List<String[]> l = new ArrayList<>();
		for (String linea : (s == null ? "" : s).split("\n")) {
			String[] c = linea.split("\\|");
			if (c.length == 3)
				l.add(c);
		}
		return l;
	}

	private static void usuarios(StringBuilder sb, String lista, List<String[]> users) {
		for (String[] u : users)
			sb.append("<user list=\"").append(lista).append("\" id=\"").append(esc(u[0])).append("\" nick=\"")
					.append(esc(u[1])).append("\" enabled=\"").append(u[2]).append("\"/>");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private void mandaConfirmacion(Cuenta c) {
		correo(c.email, "Confirm your multitrack account: /multitrack/confirm?user=" + c.email + "&code=" + c.codigo);
	}

	private void correo(String a, String texto) {
		correos.add(a + ": " + texto);
		System.out.println("mail to " + a + ": " + texto);
	}

	private static String codigo() {
		return Integer.toString(100000 + new Random().nextInt(900000));
	}

	private static String ok() {
		return "<multitrack result=\"OK\"/>";
	}

	private static String error(String que) {
		return "<multitrack result=\"ERROR\" msg=\"multitracking_error_" + que + "\"/>";
	}
}
