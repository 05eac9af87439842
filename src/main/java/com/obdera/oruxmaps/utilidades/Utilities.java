package com.obdera.oruxmaps.utilidades;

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

	private static SimpleDateFormat fechaUTC() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}

	/**
	 * The text with every character that a file name can't hold replaced by '_'.
	 */
	public static String reemplazaCharNoValidos(String s) {
		return s == null ? "" : s.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", "_");
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String tipoWpt(PuntoInteresMapa p) {
		PuntoInteresMapa.TiposWpts.TipoWpt t = PuntoInteresMapa.tiposWpts.getTipoWpt(p.tipo);
		return t == null ? "" : t.nombre;
	}

	/**
	 * Writes the track as GPX into dir, named from the track, and sets its dirFile.
	 */
	public static boolean guardarTrackGPX(String dir, Track t) {
		SimpleDateFormat sdf = fechaUTC();
		File f = new File(dir, reemplazaCharNoValidos(t.nombre) + ".gpx");
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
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
				w.write("<type>" + xml(tipoWpt(p)) + "</type>");
				if (p.extensiones.size() > 0) {
					w.write("<extensions>");
					for (WaypointExtension e : p.extensiones)
						w.write("<ext:ext type=\"" + e.tipo.name() + "\" subtype=\"" + e.subtipo + "\">" + xml(e.getData()) + "</ext:ext>");
					w.write("</extensions>");
				}
				w.write("</wpt>\n");
			}
			if (t.segmentos.size() > 0) {
				w.write("<trk><name>" + xml(t.nombre) + "</name><type>" + xml(Track.tiposTrackInv().get(t.tipo)) + "</type>\n");
				for (Track.TrackSeg seg : t.segmentos) {
					w.write("<trkseg>\n");
					for (PuntoTrack p : seg.trackPoints)
						w.write("<trkpt lat=\"" + p.lat + "\" lon=\"" + p.lon + "\"><ele>" + p.alt + "</ele>" + (p.time > 0 ? "<time>" + sdf.format(new Date(p.time)) + "</time>" : "")
								+ "</trkpt>\n");
					w.write("</trkseg>\n");
				}
				w.write("</trk>\n");
			}
			w.write("</gpx>\n");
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
		File f = new File(dir, reemplazaCharNoValidos(t.nombre) + (kmz ? ".kmz" : ".kml"));
		try {
			OutputStream os = new FileOutputStream(f);
			if (kmz) {
				os = new ZipOutputStream(os);
				((ZipOutputStream) os).putNextEntry(new ZipEntry("doc.kml"));
			}
			Writer w = new OutputStreamWriter(os, "UTF-8");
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
				w.write("<ExtendedData><Data name=\"type\"><value>" + xml(tipoWpt(p)) + "</value></Data>");
				for (WaypointExtension e : p.extensiones)
					w.write("<Data name=\"" + e.tipo.name() + "\"><value>" + xml(e.getData()) + "</value></Data>");
				w.write("</ExtendedData><Point><coordinates>" + p.lon + "," + p.lat + "," + p.alt + "</coordinates></Point></Placemark>\n");
			}
			for (Track.TrackSeg seg : t.segmentos) {
				w.write("<Placemark>" + (seg.name != null ? "<name>" + xml(seg.name) + "</name>" : "") + "<gx:Track>\n");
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
}
