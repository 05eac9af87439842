/*
 * Saves a track as a GPX, KML or KMZ file, and builds HTML tables of figures for a track, its
 * segments and its splits. The writers build the XML by hand: every text value goes through xml()
 * for escaping, and every time goes through a UTC formatter from fechaUTC(). Each writer returns
 * false on any exception, and sets the track's dirFile to the absolute path only after the whole
 * file has been written and closed. The statistics methods take units, conversion factors and
 * strings from the AppStatus instance, so that instance must be set up before they are called.
 */
package com.obdera.oruxmaps.utilidades;

import android.text.format.DateFormat;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.WaypointExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utilities {

	/**
	 * Each call gets its own formatter fixed to UTC, so written times carry a literal Z and do not
	 * depend on the device's time zone.
	 */
	private static SimpleDateFormat fechaUTC() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}

	/**
	 * The text with every character that a file name can't hold replaced by '_'.
	 */
	public static String reemplazaCharNoValidos(String s) {
		// Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe,
		// newline, carriage return and tab each become '_', so "a/b:c" gives "a_b_c"; null gives
		// the empty string.
		return s == null ? "" : s.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", "_");
	}

	/**
	 * The ampersand is replaced first so that the ampersands of the entities added afterwards are
	 * not escaped again: "<a&b>" gives "&lt;a&amp;b&gt;". Apostrophes are left as they are, and
	 * null gives the empty string.
	 */
	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * A type id missing from the shared type table yields the empty string, so the writers then
	 * emit an empty type value.
	 */
	private static String tipoWpt(PuntoInteresMapa p) {
		PuntoInteresMapa.TiposWpts.TipoWpt t = PuntoInteresMapa.tiposWpts.getTipoWpt(p.tipo);
		return t == null ? "" : t.nombre;
	}

	/**
	 * Writes the track as GPX into dir, named from the track, and sets its dirFile.
	 */
	public static boolean guardarTrackGPX(String dir, Track t) {
		SimpleDateFormat sdf = fechaUTC();
		// The file name comes from the track name with invalid characters replaced, and a file of
		// the same name in dir is overwritten.
		File f = new File(dir, reemplazaCharNoValidos(t.nombre) + ".gpx");
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
			// The ext prefix is declared once on the root element so the ext:ext elements written
			// inside each waypoint resolve to that namespace.
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"TinyMob\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:ext=\""
					+ GpxReaderSAX.NS_EXT + "\">\n<metadata><name>" + xml(t.nombre) + "</name>");
			if (t.descripcion != null)
				w.write("<desc>" + xml(t.descripcion) + "</desc>");
			if (t.fechaInicio != null)
				w.write("<time>" + sdf.format(t.fechaInicio) + "</time>");
			w.write("</metadata>\n");
			for (PuntoInteresMapa p : t.wayPoints) {
				w.write("<wpt lat=\"" + p.lat + "\" lon=\"" + p.lon + "\"><ele>" + p.alt + "</ele>");
				if (p.time != null)
					w.write("<time>" + sdf.format(p.time) + "</time>");
				w.write("<name>" + xml(p.nombre) + "</name>");
				if (p.descripcion != null)
					w.write("<desc>" + xml(p.descripcion) + "</desc>");
				// The type element is written for every waypoint, and is empty when the type is
				// unknown.
				w.write("<type>" + xml(tipoWpt(p)) + "</type>");
				// The extensions wrapper is written only when the waypoint has at least one
				// extension.
				if (p.extensiones.size() > 0) {
					w.write("<extensions>");
					for (WaypointExtension e : p.extensiones)
						w.write("<ext:ext type=\"" + e.tipo.name() + "\" subtype=\"" + e.subtipo + "\">" + xml(e.getData()) + "</ext:ext>");
					w.write("</extensions>");
				}
				w.write("</wpt>\n");
			}
			// A track that has waypoints but no segments gets no trk element at all.
			if (t.segmentos.size() > 0) {
				w.write("<trk><name>" + xml(t.nombre) + "</name><type>" + xml(Track.tiposTrackInv().get(t.tipo)) + "</type>\n");
				for (Track.TrackSeg seg : t.segmentos) {
					w.write("<trkseg>\n");
					// A point whose time is zero or negative is written without a time element.
					for (PuntoTrack p : seg.trackPoints)
						w.write("<trkpt lat=\"" + p.lat + "\" lon=\"" + p.lon + "\"><ele>" + p.alt + "</ele>" + (p.time > 0 ? "<time>" + sdf.format(new Date(p.time)) + "</time>" : "")
								+ "</trkpt>\n");
					w.write("</trkseg>\n");
				}
				w.write("</trk>\n");
			}
			w.write("</gpx>\n");
			// Closing the writer flushes the buffered text into the file; dirFile is set only if
			// this close succeeds.
			w.close();
		} catch (Exception e) {
			return false;
		}
		t.dirFile = f.getAbsolutePath();
		return true;
	}

	/**
	 * Writes the track as KML into dir, named from the track, or with kmz as a KMZ (the KML
	 * zipped), and sets its dirFile.
	 */
	public static boolean guardarTrackKML(String dir, Track t, boolean kmz) {
		SimpleDateFormat sdf = fechaUTC();
		// The extension follows kmz, so a track name with kmz set gives name.kmz.
		File f = new File(dir, reemplazaCharNoValidos(t.nombre) + (kmz ? ".kmz" : ".kml"));
		try {
			OutputStream os = new FileOutputStream(f);
			// For KMZ the writer is layered over a zip stream with the single entry doc.kml, so
			// closing the writer also ends the entry and finishes the archive.
			if (kmz) {
				os = new ZipOutputStream(os);
				((ZipOutputStream) os).putNextEntry(new ZipEntry("doc.kml"));
			}
			Writer w = new OutputStreamWriter(os, "UTF-8");
			// The gx namespace is needed for the gx:Track elements written for each segment.
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n<Document><name>"
					+ xml(t.nombre) + "</name>");
			if (t.descripcion != null)
				w.write("<description>" + xml(t.descripcion) + "</description>");
			w.write("<ExtendedData><Data name=\"type\"><value>" + xml(Track.tiposTrackInv().get(t.tipo)) + "</value></Data></ExtendedData>\n");
			for (PuntoInteresMapa p : t.wayPoints) {
				w.write("<Placemark><name>" + xml(p.nombre) + "</name>");
				if (p.descripcion != null)
					w.write("<description>" + xml(p.descripcion) + "</description>");
				if (p.time != null)
					w.write("<TimeStamp><when>" + sdf.format(p.time) + "</when></TimeStamp>");
				// Each waypoint's ExtendedData holds the type first, then one Data element per
				// extension named by its type; unlike the GPX writer, the subtype is not written.
				w.write("<ExtendedData><Data name=\"type\"><value>" + xml(tipoWpt(p)) + "</value></Data>");
				for (WaypointExtension e : p.extensiones)
					w.write("<Data name=\"" + e.tipo.name() + "\"><value>" + xml(e.getData()) + "</value></Data>");
				// KML orders coordinates as longitude, latitude, altitude, the reverse of the lat
				// and lon attributes in GPX.
				w.write("</ExtendedData><Point><coordinates>" + p.lon + "," + p.lat + "," + p.alt + "</coordinates></Point></Placemark>\n");
			}
			// Each segment becomes its own Placemark, named only when the segment has a name.
			for (Track.TrackSeg seg : t.segmentos) {
				w.write("<Placemark>" + (seg.name != null ? "<name>" + xml(seg.name) + "</name>" : "") + "<gx:Track>\n");
				// gx:Track lists all the when elements first and all the coordinates after, in the
				// same point order, so the nth time belongs to the nth coordinate; a zero time is
				// written as the epoch instead of being skipped.
				for (PuntoTrack p : seg.trackPoints)
					w.write("<when>" + sdf.format(new Date(p.time)) + "</when>");
				w.write("\n");
				for (PuntoTrack p : seg.trackPoints)
					w.write("<gx:coord>" + p.lon + " " + p.lat + " " + p.alt + "</gx:coord>\n");
				w.write("</gx:Track></Placemark>\n");
			}
			w.write("</Document></kml>\n");
			w.close();
		} catch (Exception e) {
			return false;
		}
		t.dirFile = f.getAbsolutePath();
		return true;
	}

	// ------------------------------ statistics page -------------------------------------

	private static String hhmm(long ms) {
		// Hours are not wrapped at 24 and may take more than two digits: 5400000 ms gives "01:30"
		// and 90000000 ms gives "25:00".
		return StringUtilities.formatter00.format(ms / 3600000) + ":" + StringUtilities.formatter00.format((ms % 3600000) / 60000);
	}

	/**
	 * The track's figures with units, as an HTML table.
	 */
	public static String generaStats(Track t) {
		// A track with no start date or no last point gets 0 for that time, which prints as the
		// epoch.
		PuntoTrack fin = t.ultimoPunto();
		return generaStats(t.nombre, t.fechaInicio == null ? 0 : t.fechaInicio.getTime(), fin == null ? 0 : fin.time, t.distanceTot, t.timeElapseTot, t.timeNoMovTot, t.avgSpeedTot,
				t.avgSpeedMovTot, t.maxSpeedTot, t.minAltTot, t.maxAltTot, t.upAltTot, t.downAltTot, t.timeUpTot, t.timeDownTot);
	}

	/**
	 * The segment's figures with units, as an HTML table.
	 */
	public static String generaStats(Track.TrackSeg s) {
		// An unnamed segment takes the localized segment label, and its end time is its start plus
		// its elapsed time.
		String nombre = s.name != null ? s.name : AppStatus.getInstance().getString(R.string.segmento);
		return generaStats(nombre, s.timeStart, s.timeStart + s.timeElapse, s.distance, s.timeElapse, s.timeNoMov, s.avgSpeed, s.avgSpeedMov, s.maxSpeed, s.minAlt, s.maxAlt, s.upAlt,
				s.downAlt, s.timeUp, s.timeDown);
	}

	private static String generaStats(String nombre, long ini, long fin, double dist, long tiempo, long parado, double vMed, double vMedMov, double vMax, double altMin, double altMax,
			double up, double down, long tUp, long tDown) {
		AppStatus st = AppStatus.getInstance();
		// cap and val are parallel arrays of 16 entries each, one per table row, so a row added to
		// one must be added to the other at the same index.
		int[] cap = { R.string.nombre, R.string.hora_ini, R.string.hora_fin, R.string.distancia, R.string.velomed, R.string.avgspeedMov, R.string.v_max, R.string.time_mov,
				R.string.alt_min, R.string.alt_max, R.string.altup, R.string.altdown, R.string.velo_up, R.string.velo_down, R.string.tiempo_up, R.string.tiempo_down };
		// The distance row also shows the total time, and the moving time is the total minus the
		// stopped time. An extreme still at its Integer limit means no altitude was recorded and
		// shows "-". Climb rate is gain per hour: 300 m over 1800000 ms gives 300 * 3600000 /
		// 1800000 = 600 m/h when coefUnitsAlt is 1, and a zero climb time shows "-".
		String[] val = { xml(nombre), DateFormat.format("MM/dd/yyyy kk:mm", ini).toString(), DateFormat.format("MM/dd/yyyy kk:mm", fin).toString(),
				StringUtilities.df1.format(dist * st.coefUnitsDist) + st.unitsDist + " (" + hhmm(tiempo) + ")", StringUtilities.df1.format(st.veloConverter.convert(vMed)) + st.unitsVelo,
				StringUtilities.df1.format(st.veloConverter.convert(vMedMov)) + st.unitsVelo, StringUtilities.df1.format(st.veloConverter.convert(vMax)) + st.unitsVelo, hhmm(tiempo - parado),
				altMin < Integer.MAX_VALUE ? (int) (altMin * st.coefUnitsAlt) + st.unitsAlt : "-", altMax > Integer.MIN_VALUE ? (int) (altMax * st.coefUnitsAlt) + st.unitsAlt : "-",
				(int) (up * st.coefUnitsAlt) + st.unitsAlt, (int) (down * st.coefUnitsAlt) + st.unitsAlt,
				tUp > 0 ? StringUtilities.df1.format(up * st.coefUnitsAlt * 3600000.0 / tUp) + st.unitsAlt + "/h" : "-",
				tDown > 0 ? StringUtilities.df1.format(down * st.coefUnitsAlt * 3600000.0 / tDown) + st.unitsAlt + "/h" : "-", hhmm(tUp), hhmm(tDown) };
		// Only the name is escaped; the captions and the other values are appended to the HTML as
		// they are.
		StringBuilder sb = new StringBuilder("<table border=\"1\">\n");
		for (int i = 0; i < cap.length; i++)
			sb.append("<tr><td>").append(st.getString(cap[i])).append("</td><td>").append(val[i]).append("</td></tr>\n");
		return sb.append("</table><br />\n").toString();
	}

	/**
	 * The splits of each segment (every km, mile or nautical mile; every 10 or 100 of them on a
	 * long track), as HTML tables.
	 */
	public static String generaStatsPartials(Track t) {
		AppStatus st = AppStatus.getInstance();
		// The split length in metres follows the distance unit: " NM" gives 1852, a mile, foot or
		// yard unit gives 1609.344, and any other unit gives 1000. The label is then derived from
		// that length.
		double dist = st.unitsDist.equals(" NM") ? 1852 : st.unitsDist.matches(" (mi|ft|yd)") ? 1609.344 : 1000;
		String units = dist == 1852 ? " NM" : dist == 1000 ? " km" : " mi";
		// Longer tracks get coarser splits: over 1000000 m they are every 100 units, and over
		// 100000 m every 10, so a 250 km track in kilometres is split every 10 km.
		int coef = t.distanceTot > 1000000 ? 100 : t.distanceTot > 100000 ? 10 : 1;
		StringBuilder sb = new StringBuilder();
		for (Track.TrackSeg seg : t.segmentos) {
			sb.append("<table border=\"1\">\n<tr><th>" + st.getString(R.string.dist) + " (" + units.trim() + ")</th><th>" + st.getString(R.string.time_t) + " (mm:ss)</th><th>"
					+ st.getString(R.string.velo) + " (" + units.trim() + "/h)</th><th>" + st.getString(R.string.v_max) + " (" + st.unitsVelo.trim() + ")</th><th>"
					+ st.getString(R.string.altup) + " (" + st.unitsAlt.trim() + ")</th><th>" + st.getString(R.string.altdown) + " (" + st.unitsAlt.trim() + ")</th></tr>\n");
			// The running distance starts again at zero for each segment's table.
			double acc = 0;
			// Each v[0] is divided by the unit length and added to the running total, v[2] is read
			// as milliseconds, v[3] goes through the speed converter, and v[4] and v[5] are scaled
			// as altitudes. For example, v[0] = 1000 and v[2] = 300000 in kilometres give the row
			// 1, "05:00" and 1 / (300000 / 3600000) = 12. Minutes are not wrapped, so 75 minutes
			// shows "75:00".
			for (double[] v : Analyzator.analizaTramos(seg, coef * dist)) {
				acc += v[0];
				long ms = (long) v[2];
				sb.append("<tr><td>" + StringUtilities.df2.format(acc / dist) + "</td><td>" + StringUtilities.formatter00.format(ms / 60000) + ":"
						+ StringUtilities.formatter00.format((ms % 60000) / 1000) + "</td><td>" + StringUtilities.df2.format(v[0] / dist / (v[2] / 3600000.0)) + "</td><td>"
						+ StringUtilities.df2.format(st.veloConverter.convert(v[3])) + "</td><td>" + StringUtilities.df2.format(v[4] * st.coefUnitsAlt) + "</td><td>"
						+ StringUtilities.df2.format(v[5] * st.coefUnitsAlt) + "</td></tr>\n");
			}
			sb.append("</table><br />\n");
		}
		return sb.toString();
	}
}
