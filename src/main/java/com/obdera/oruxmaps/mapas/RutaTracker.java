package com.obdera.oruxmaps.mapas;

import com.obdera.oruxmaps.utilidades.GpxReaderSAX;
import com.obdera.oruxmaps.utilidades.KmlReaderDOM;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

/**
 * Reads track files, and holds the route being followed.
 */
public class RutaTracker {

	private static RutaTracker instance;
	private Track track;

	public static RutaTracker getRutaTracker() {
		if (instance == null)
			instance = new RutaTracker();
		return instance;
	}

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
	}

	/**
	 * Reads a .gpx, .kml or .kmz file (from is when given, else from path); null when it can't.
	 */
	public static Track leeRuta(String path, InputStream is, boolean reduce) {
		String p = path.toLowerCase();
		if (p.endsWith(".gpx"))
			return GpxReaderSAX.doRead(is == null ? path : null, is, reduce);
		if (p.endsWith(".kml"))
			return KmlReaderDOM.doRead(path, is, reduce);
		if (p.endsWith(".kmz")) {
			try {
				ZipInputStream zis = new ZipInputStream(is == null ? new FileInputStream(path) : is);
				try {
					while (zis.getNextEntry() != null) {
						Track t = leeRuta(path.substring(0, path.length() - 1) + "l", zis, reduce);
						if (t != null)
							return t;
					}
				} finally {
					zis.close();
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * The names of the track files in a folder, sorted.
	 */
	public static String[] dameRutasDirectorio(String dir) {
		ArrayList<String> res = new ArrayList<String>();
		String[] files = new File(dir).list();
		if (files != null)
			for (String f : files)
				if (f.toLowerCase().matches(".*\\.(gpx|kml|kmz)"))
					res.add(f);
		String[] r = res.toArray(new String[0]);
		Arrays.sort(r);
		return r;
	}
}
