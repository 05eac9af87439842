package com.obdera.oruxmaps.utilidades;

import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;

import org.w3c.dom.NodeList;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Altitudes from an elevation service that answers XML over HTTP.
 */
public class AltitudeTool {

	/**
	 * An elevation service: the address pattern whose %s takes the points as "lat,lon,lat,lon...",
	 * the XML tag holding each height of the answer, in the points' order, and the points per
	 * request.
	 */
	public static class Servicio {
		final String patron;
		final String tag;
		final int num;

		public Servicio(String patron, String tag, int num) {
			this.patron = patron;
			this.tag = tag;
			this.num = num;
		}
	}

	/**
	 * Sets the altitudes of the track's points (puntos) and of its waypoints (wpts) to the
	 * service's heights. On any failure nothing is changed and it answers false.
	 */
	public static boolean corrigeAltitudes(Track track, boolean puntos, boolean wpts, Servicio serv) {
		ArrayList<PuntoTrack> pts = new ArrayList<PuntoTrack>();
		if (puntos)
			for (Track.TrackSeg seg : track.segmentos)
				pts.addAll(seg.trackPoints);
		ArrayList<PuntoInteresMapa> wps = wpts ? track.wayPoints : new ArrayList<PuntoInteresMapa>();
		int n = pts.size() + wps.size();
		float[] alts = new float[n];
		try {
			for (int i = 0; i < n; i += serv.num) {
				int fin = Math.min(n, i + serv.num);
				StringBuilder sb = new StringBuilder();
				for (int j = i; j < fin; j++) {
					if (j > i)
						sb.append(',');
					if (j < pts.size())
						sb.append(String.format(Locale.US, "%.6f,%.6f", pts.get(j).lat, pts.get(j).lon));
					else
						sb.append(String.format(Locale.US, "%.6f,%.6f", wps.get(j - pts.size()).lat, wps.get(j - pts.size()).lon));
				}
				HttpURLConnection con = (HttpURLConnection) new URL(serv.patron.replace("%s", sb)).openConnection();
				try {
					if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
						return false;
					NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream()).getElementsByTagName(serv.tag);
					if (nl.getLength() != fin - i)
						return false;
					for (int k = 0; k < nl.getLength(); k++)
						alts[i + k] = Float.parseFloat(nl.item(k).getTextContent().trim());
				} finally {
					con.disconnect();
				}
			}
		} catch (Exception e) {
			return false;
		}
		for (int j = 0; j < n; j++) {
			if (j < pts.size())
				pts.get(j).alt = alts[j];
			else
				wps.get(j - pts.size()).alt = alts[j];
		}
		return true;
	}
}
