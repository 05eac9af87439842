/*
 * Parses a KML document with the DOM parser into a Track. The document's name, description and
 * type go to the track. Then every Placemark, at any depth, becomes a segment or a waypoint,
 * checked in the order gx:Track, LineString, Point. Afterwards an empty name is filled from the
 * file name, and reduce optionally thins each segment. Any exception while parsing makes the read
 * answer null.
 */
package com.obdera.oruxmaps.utilidades;

import android.location.Location;

import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.WaypointExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a KML file: placemarks with a point become waypoints, those with a gx:Track or a
 * LineString become segments.
 */
public class KmlReaderDOM {

	/** Points closer than this (m) to the last kept one are dropped by reduce. */
	private static final float DIST_MIN = 5;

	/**
	 * Reads from is when it is given and otherwise opens filename; filename is still used to name
	 * the track.
	 */
	public static Track doRead(String filename, InputStream is, boolean reduce) {
		Track r = new Track();
		try {
			// Only whole-second UTC times ending in Z can be parsed. A when with fractions of a
			// second or an offset throws, and the read answers null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// This is needed for getLocalName to return names such as Placemark or when, and for
			// the "*" lookups to match both plain KML and gx: elements.
			factory.setNamespaceAware(true);
			Element doc = factory.newDocumentBuilder().parse(is != null ? is : new FileInputStream(filename)).getDocumentElement();
			Element documento = hijo(doc, "Document");
			if (documento == null)
				documento = doc;
			r.nombre = texto(documento, "name");
			r.descripcion = texto(documento, "description");
			String tipo = dato(documento, "type");
			if (tipo != null && Track.tiposTrack().get(tipo) != null)
				r.tipo = Track.tiposTrack().get(tipo);
			NodeList pms = doc.getElementsByTagNameNS("*", "Placemark");
			for (int i = 0; i < pms.getLength(); i++) {
				Element pm = (Element) pms.item(i);
				NodeList gx = pm.getElementsByTagNameNS("*", "Track");
				NodeList line = pm.getElementsByTagNameNS("*", "LineString");
				Element point = hijo(pm, "Point");
				// A Placemark holding both a track and a point becomes only a segment.
				// getElementsByTagNameNS searches at every depth, while the Point must be a direct
				// child.
				if (gx.getLength() > 0) {
					Track.TrackSeg seg = r.anyadeSegmento();
					seg.name = texto(pm, "name");
					NodeList whens = ((Element) gx.item(0)).getElementsByTagNameNS("*", "when");
					NodeList coords = ((Element) gx.item(0)).getElementsByTagNameNS("*", "coord");
					for (int j = 0; j < coords.getLength(); j++) {
						String[] c = coords.item(j).getTextContent().trim().split("\\s+");
						// The when and coord elements are paired by position, so any coord past
						// the last when gets time 0.
						long time = j < whens.getLength() ? sdf.parse(whens.item(j).getTextContent().trim()).getTime() : 0;
						seg.trackPoints.add(new PuntoTrack(Double.parseDouble(c[0]), Double.parseDouble(c[1]), c.length > 2 ? Float.parseFloat(c[2]) : 0, time));
					}
				} else if (line.getLength() > 0) {
					Track.TrackSeg seg = r.anyadeSegmento();
					seg.name = texto(pm, "name");
					// Tuples are separated by whitespace, with commas inside each tuple, and these
					// points carry no time. A missing or empty coordinates element throws, and the
					// read answers null.
					for (String s : texto((Element) line.item(0), "coordinates").trim().split("\\s+")) {
						String[] c = s.split(",");
						seg.trackPoints.add(new PuntoTrack(Double.parseDouble(c[0]), Double.parseDouble(c[1]), c.length > 2 ? Float.parseFloat(c[2]) : 0, 0));
					}
				} else if (point != null) {
					String[] c = texto(point, "coordinates").trim().split(",");
					PuntoInteresMapa p = new PuntoInteresMapa(r, 0, 0, Double.parseDouble(c[0]), Double.parseDouble(c[1]), c.length > 2 ? Float.parseFloat(c[2]) : 0,
							texto(pm, "name"), 1, texto(pm, "description"), null);
					String when = texto(hijo(pm, "TimeStamp"), "when");
					if (when != null)
						p.time = sdf.parse(when.trim());
					// A missing type reaches the lookup as the text "null"; if nothing matches,
					// the type passed to the constructor stays.
					PuntoInteresMapa.TiposWpts.TipoWpt tw = PuntoInteresMapa.tiposWpts.getTipoWpt(String.valueOf(dato(pm, "type")));
					if (tw != null)
						p.tipo = tw.id;
					NodeList datos = pm.getElementsByTagNameNS("*", "Data");
					for (int j = 0; j < datos.getLength(); j++) {
						Element d = (Element) datos.item(j);
						// Only a Data element whose name is exactly TEXTO, IMAGEN, AUDIO or VIDEO
						// becomes an extension; any other Data, such as type, is skipped.
						for (WaypointExtension.TIPO t : WaypointExtension.TIPO.values())
							if (t.name().equals(d.getAttribute("name")))
								p.extensiones.add(new WaypointExtension(t, texto(d, "value"), 0));
					}
					r.wayPoints.add(p);
				}
			}
		} catch (Exception e) {
			return null;
		}
		if (r.nombre == null || r.nombre.length() == 0)
			r.nombre = filename == null ? "Track_" + System.currentTimeMillis() : new File(filename).getName().replaceAll("(?i)\\.km[lz]$", "");
		PuntoTrack pt = r.primerPunto();
		// A first point with time 0, as in LineString segments, leaves the start date unset.
		if (pt != null && pt.time > 0)
			r.fechaInicio = new java.util.Date(pt.time);
		return reduce ? reduce(r) : r;
	}

	/** The first child element with that local name. */
	private static Element hijo(Element e, String nombre) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && nombre.equals(n.getLocalName()))
				return (Element) n;
		return null;
	}

	private static String texto(Element e, String nombre) {
		Element h = e == null ? null : hijo(e, nombre);
		return h == null ? null : h.getTextContent();
	}

	/** The value of an ExtendedData Data element of the element itself. */
	private static String dato(Element e, String nombre) {
		// ExtendedData must be a direct child, but its Data elements may sit at any depth inside
		// it; the first one with a matching name wins.
		Element ext = hijo(e, "ExtendedData");
		if (ext == null)
			return null;
		NodeList datos = ext.getElementsByTagNameNS("*", "Data");
		for (int i = 0; i < datos.getLength(); i++)
			if (nombre.equals(((Element) datos.item(i)).getAttribute("name")))
				return texto((Element) datos.item(i), "value");
		return null;
	}

	/**
	 * Thins the track: drops each point that lies within a few metres of the last one kept.
	 */
	public static Track reduce(Track t) {
		float[] d = new float[1];
		for (Track.TrackSeg seg : t.segmentos) {
			ArrayList<PuntoTrack> res = new ArrayList<PuntoTrack>();
			for (PuntoTrack p : seg.trackPoints) {
				if (res.size() > 0) {
					PuntoTrack u = res.get(res.size() - 1);
					Location.distanceBetween(u.lat, u.lon, p.lat, p.lon, d);
					// Each point is compared with the last point kept, not the last one read. For
					// example, points at 0, 3, 6 and 9 m keep only 0 and 6. The first point of
					// each segment is always kept.
					if (d[0] < DIST_MIN)
						continue;
				}
				res.add(p);
			}
			seg.trackPoints = res;
		}
		return t;
	}
}
