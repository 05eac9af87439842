/*
 * Sends account and sharing requests to the multitrack server, each on its own thread, and passes
 * the raw answer text back to the handler. Every public request method calls envia with the
 * operation name and alternating field names and values. A generation counter, guarded by this
 * object's lock, lets cancelaTodo silence requests already in flight: each thread records the
 * generation when it is sent and posts nothing once it has changed.
 */
package com.obdera.oruxmaps.integracion.multitrack;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.actividades.ActivityMultitrack;
import com.obdera.oruxmaps.everytrail.HTTPRequestHelper;
import com.obdera.oruxmaps.utilidades.PrefManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Client of the multitrack server (address: PrefManager.getMultitrackUrl()). Each request is a
 * form POST to address/operation, sent in the background; the server's answer (null when none
 * came) reaches the handler in a Message whose data holds it under "RESPONSE".
 */
public class ServidorMultitrack {
	private final Handler handler;
	/**
	 * Raised by cancelaTodo; read and compared only under the lock on this object.
	 */
	private int generacion;

	public ServidorMultitrack(Handler handler) {
		this.handler = handler;
	}

	public void registraUser(String user, String pass, String nick, String locale) {
		envia("register", "user", user, "pass", pass, "nick", nick, "locale", locale);
	}

	public void loginUser(String user, String pass, String nick, String locale) {
		envia("login", "user", user, "pass", pass, "nick", nick, "locale", locale);
	}

	public void borraUser(String user, String pass, String locale) {
		envia("delete", "user", user, "pass", pass, "locale", locale);
	}

	public void cambiaPass(String user, String pass, String newPass, String locale) {
		envia("changepass", "user", user, "pass", pass, "newpass", newPass, "locale", locale);
	}

	public void rememberUser(String user, String pass, String locale) {
		envia("remember", "user", user, "pass", pass, "locale", locale);
	}

	public void resendConfirm(String user, String pass, String locale) {
		envia("resendconfirm", "user", user, "pass", pass, "locale", locale);
	}

	public void shareUsers(String user, String pass, ArrayList<ActivityMultitrack.User> compartidos,
			ArrayList<ActivityMultitrack.User> deseados, String locale) {
		envia("share", "user", user, "pass", pass, "shared", lista(compartidos), "wanted", lista(deseados), "locale", locale);
	}

	/** Answers of the requests sent so far are dropped. */
	public synchronized void cancelaTodo() {
		// Raising the generation stops threads still waiting on the server, and removing the
		// messages drops answers already posted but not yet handled; both are needed to silence
		// every earlier request.
		generacion++;
		handler.removeCallbacksAndMessages(null);
	}

	/** One user a line: id|nick|enabled (1 or 0), as the server and the settings keep them. */
	public static String lista(ArrayList<ActivityMultitrack.User> users) {
		StringBuilder sb = new StringBuilder();
		for (ActivityMultitrack.User us : users)
			sb.append(us.id).append('|').append(us.nick).append('|').append(us.enable ? "1\n" : "0\n");
		return sb.toString();
	}

	/**
	 * params alternate name and value, so their count is even. The body for ("a", "x y", "b", "1")
	 * is a=x+y&b=1, with values URL-encoded as UTF-8 and names left as they are.
	 */
	private void envia(final String op, String... params) {
		final StringBuilder body = new StringBuilder();
		try {
			for (int i = 0; i < params.length; i += 2)
				body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		} catch (Exception e) {
		}
		// The address is read from the settings at each call, so a change applies from the next
		// request on.
		final String url = PrefManager.getMultitrackUrl() + "/" + op;
		final int gen;
		synchronized (this) {
			gen = generacion;
		}
		new Thread() {
			public void run() {
				String resp = null;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.setDoOutput(true);
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream os = con.getOutputStream();
					os.write(body.toString().getBytes("UTF-8"));
					os.close();
					// Any failure while connecting, writing or reading leaves resp null, and null
					// is what the handler then gets.
					resp = HTTPRequestHelper.inputStreamToString(con.getInputStream());
				} catch (Exception e) {
				}
				// The check and the send happen under the same lock that cancelaTodo takes, so
				// once cancelaTodo returns no answer of an older generation can still be posted.
				synchronized (ServidorMultitrack.this) {
					if (gen != generacion)
						return;
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("RESPONSE", resp);
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
}
