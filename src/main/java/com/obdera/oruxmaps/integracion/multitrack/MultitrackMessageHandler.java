/*
 * Turns the text of a multitrack server answer into a MultitrackResponse by walking it once with
 * an XML pull parser. The multitrack element sets the kind and the message, and each user element
 * goes to the shared or the wanted list. Only when the kind is USERS are the two lists attached,
 * shared first, as the answer's data.
 */
package com.obdera.oruxmaps.integracion.multitrack;

import com.obdera.oruxmaps.actividades.ActivityMultitrack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Reads the multitrack server's XML answers:
 * <pre>
 * &lt;multitrack result="OK"/&gt;
 * &lt;multitrack result="ERROR" msg="multitracking_error_no_such_user"/&gt;
 * &lt;multitrack result="USERS"&gt;&lt;user list="shared|wanted" id="e-mail" nick="..." enabled="1|0"/&gt;...&lt;/multitrack&gt;
 * </pre>
 */
public class MultitrackMessageHandler {
	/**
	 * Made once and given new input on every call, so one handler serves one call at a time.
	 */
	private final XmlPullParser parser;

	public MultitrackMessageHandler() throws XmlPullParserException {
		parser = XmlPullParserFactory.newInstance().newPullParser();
	}

	/**
	 * Returns the answer, or null when the text holds no multitrack answer; throws when it is not
	 * XML or names an unknown result.
	 */
	public MultitrackResponse trataMensaje(String resp) throws XmlPullParserException, IOException {
		parser.setInput(new StringReader(resp));
		MultitrackResponse r = null;
		ArrayList<ActivityMultitrack.User> compartidos = new ArrayList<ActivityMultitrack.User>();
		ArrayList<ActivityMultitrack.User> deseados = new ArrayList<ActivityMultitrack.User>();
		// Only start tags matter. Users are gathered wherever they stand relative to the
		// multitrack element, and when there are several multitrack elements the last one read
		// wins.
		for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
			if (ev != XmlPullParser.START_TAG)
				continue;
			if (parser.getName().equals("multitrack")) {
				r = new MultitrackResponse();
				r.tipo = MultitrackResponse.TIPOS.valueOf(parser.getAttributeValue(null, "result"));
				r.msg = parser.getAttributeValue(null, "msg");
			} else if (parser.getName().equals("user")) {
				ActivityMultitrack.User us = new ActivityMultitrack.User();
				us.id = parser.getAttributeValue(null, "id");
				us.nick = parser.getAttributeValue(null, "nick");
				us.enable = "1".equals(parser.getAttributeValue(null, "enabled"));
				// Any list value other than shared, a missing one included, puts the user among
				// the wanted; enabled is true only for the exact text 1.
				if ("shared".equals(parser.getAttributeValue(null, "list"))) {
					us.t = ActivityMultitrack.TIPO.COMPARTIDOS;
					compartidos.add(us);
				} else {
					us.t = ActivityMultitrack.TIPO.DESEADOS;
					deseados.add(us);
				}
			}
		}
		if (r != null && r.tipo == MultitrackResponse.TIPOS.USERS) {
			ArrayList<Object> listas = new ArrayList<Object>();
			listas.add(compartidos);
			listas.add(deseados);
			r.data = listas;
		}
		return r;
	}
}
