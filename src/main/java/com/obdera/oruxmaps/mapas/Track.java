/*
 * Models a recorded track as segments of points plus waypoints, works out its distance, speed,
 * altitude and time figures, and stores and loads it in the tracks, segments, points and waypoints
 * tables. analiza computes the figures per segment, and resetAnalisis sums them into the track
 * totals. Only the segment figures are stored, so reading a track with figures rebuilds its totals
 * from them. Writes that span several tables run in one transaction; removeTrackLogDB runs inside
 * the caller's when it is given a database.
 */
package com.obdera.oruxmaps.mapas;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.actividades.AppStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A track: its segments of points, its waypoints, and the figures of its analysis. Stored in the
 * app's database.
 */
public class Track {

	/** Below this speed (m/s) between two points the time counts as stopped. */
	static final double VELOCIDAD_PARADO = 0.5;

	/**
	 * -1 until the track is stored; guardaTrackLogDB and the loaders set it to the row id.
	 */
	public long id = -1;
	public String nombre;
	public String descripcion;
	public int tipo;
	public Date fechaInicio;
	public boolean selected;
	/** Path of the last file written from this track. */
	public String dirFile;
	public ArrayList<TrackSeg> segmentos = new ArrayList<TrackSeg>();
	public ArrayList<PuntoInteresMapa> wayPoints = new ArrayList<PuntoInteresMapa>();
	public HeartLogger.HeartBeatLog heartLog;

	public double distanceTot;
	public long timeElapseTot;
	public long timeNoMovTot;
	public double avgSpeedTot;
	public double avgSpeedMovTot;
	public double maxSpeedTot;
	/**
	 * Min and max start at the int extremes so the first altitude replaces them; a track with no
	 * points keeps these values.
	 */
	public double minAltTot = Integer.MAX_VALUE;
	public double maxAltTot = Integer.MIN_VALUE;
	public double upAltTot;
	public double downAltTot;
	public long timeUpTot;
	public long timeDownTot;

	public class TrackSeg {
		public long id = -1;
		public String name;
		public ArrayList<PuntoTrack> trackPoints = new ArrayList<PuntoTrack>();

		public double distance;
		public long timeStart;
		public long timeElapse;
		public long timeNoMov;
		public double avgSpeed;
		public double avgSpeedMov;
		public double maxSpeed;
		public double minAlt = Integer.MAX_VALUE;
		public double maxAlt = Integer.MIN_VALUE;
		public double upAlt;
		public double downAlt;
		public long timeUp;
		public long timeDown;

		/**
		 * Works out the segment's figures from its points.
		 */
		void analiza() {
			// All figures are cleared first so a second run does not add onto the first. An empty
			// segment then keeps zeros and the altitude extremes.
			distance = timeElapse = timeNoMov = timeUp = timeDown = 0;
			avgSpeed = avgSpeedMov = maxSpeed = upAlt = downAlt = 0;
			minAlt = Integer.MAX_VALUE;
			maxAlt = Integer.MIN_VALUE;
			timeStart = 0;
			if (trackPoints.size() == 0)
				return;
			float[] d = new float[1];
			PuntoTrack ant = null;
			for (PuntoTrack p : trackPoints) {
				minAlt = Math.min(minAlt, p.alt);
				maxAlt = Math.max(maxAlt, p.alt);
				if (ant != null) {
					Location.distanceBetween(ant.lat, ant.lon, p.lat, p.lon, d);
					distance += d[0];
					long dt = p.time - ant.time;
					// Pairs with equal or backward times add distance but count neither for speed
					// nor for stopped time.
					if (dt > 0) {
						// Metres over ms, times 1000, gives m/s. 10 m in 4000 ms is 2.5 m/s. 1 m
						// in 4000 ms is 0.25 m/s, below VELOCIDAD_PARADO, so those 4000 ms count
						// as stopped.
						double v = d[0] * 1000.0 / dt;
						maxSpeed = Math.max(maxSpeed, v);
						if (v < VELOCIDAD_PARADO)
							timeNoMov += dt;
					}
					// Equal altitudes add to neither climb nor descent, and climb and descent
					// times take only non-negative steps.
					if (p.alt > ant.alt) {
						upAlt += p.alt - ant.alt;
						timeUp += Math.max(dt, 0);
					} else if (p.alt < ant.alt) {
						downAlt += ant.alt - p.alt;
						timeDown += Math.max(dt, 0);
					}
				}
				ant = p;
			}
			timeStart = trackPoints.get(0).time;
			// ant is the last point here, as the list is not empty. Elapsed time is last minus
			// first, so a one-point segment gives 0 and both averages stay 0.
			timeElapse = ant.time - timeStart;
			if (timeElapse > 0)
				avgSpeed = distance * 1000.0 / timeElapse;
			// Moving speed divides by the time not stopped: 1000 m over 600000 ms with 200000 ms
			// stopped gives 1000*1000/400000 = 2.5 m/s.
			if (timeElapse - timeNoMov > 0)
				avgSpeedMov = distance * 1000.0 / (timeElapse - timeNoMov);
		}
	}

	public TrackSeg anyadeSegmento() {
		TrackSeg seg = new TrackSeg();
		segmentos.add(seg);
		return seg;
	}

	public PuntoTrack primerPunto() {
		for (TrackSeg seg : segmentos)
			if (seg.trackPoints.size() > 0)
				return seg.trackPoints.get(0);
		return null;
	}

	public PuntoTrack ultimoPunto() {
		for (int i = segmentos.size() - 1; i >= 0; i--) {
			ArrayList<PuntoTrack> pts = segmentos.get(i).trackPoints;
			if (pts.size() > 0)
				return pts.get(pts.size() - 1);
		}
		return null;
	}

	public HeartLogger.HeartBeatLog getCurrentHeartLog() {
		return heartLog;
	}

	/**
	 * Works out the track's totals from its segments; with puntos, the segments' figures from
	 * their points first.
	 */
	public void resetAnalisis(boolean puntos) {
		distanceTot = timeElapseTot = timeNoMovTot = timeUpTot = timeDownTot = 0;
		maxSpeedTot = upAltTot = downAltTot = 0;
		minAltTot = Integer.MAX_VALUE;
		maxAltTot = Integer.MIN_VALUE;
		// Without puntos, each segment's stored or earlier figures are used as they are; this is
		// how loaded tracks get their totals without reading points.
		for (TrackSeg seg : segmentos) {
			if (puntos)
				seg.analiza();
			distanceTot += seg.distance;
			timeElapseTot += seg.timeElapse;
			timeNoMovTot += seg.timeNoMov;
			maxSpeedTot = Math.max(maxSpeedTot, seg.maxSpeed);
			minAltTot = Math.min(minAltTot, seg.minAlt);
			maxAltTot = Math.max(maxAltTot, seg.maxAlt);
			upAltTot += seg.upAlt;
			downAltTot += seg.downAlt;
			timeUpTot += seg.timeUp;
			timeDownTot += seg.timeDown;
		}
		// Times are summed per segment, so gaps between segments count in no average. Two segments
		// of 300000 ms each, with 3000 m in all, give 3000*1000/600000 = 5 m/s, whatever the pause
		// between them.
		avgSpeedTot = timeElapseTot > 0 ? distanceTot * 1000.0 / timeElapseTot : 0;
		avgSpeedMovTot = timeElapseTot - timeNoMovTot > 0 ? distanceTot * 1000.0 / (timeElapseTot - timeNoMovTot) : 0;
	}

	// ------------------------------ track types -------------------------------------

	/**
	 * Track type names (R.array.entries_tipos_track) to their ids (entries_val_tipos_track).
	 */
	public static HashMap<String, Integer> tiposTrack() {
		Resources r = AppStatus.getInstance().getResources();
		String[] nombres = r.getStringArray(R.array.entries_tipos_track);
		String[] ids = r.getStringArray(R.array.entries_val_tipos_track);
		HashMap<String, Integer> res = new HashMap<String, Integer>();
		// The two arrays are read in parallel by index, so they must be the same length and each
		// id must parse as an int; a repeated name keeps the last id.
		for (int i = 0; i < nombres.length; i++)
			res.put(nombres[i], Integer.valueOf(ids[i]));
		return res;
	}

	public static HashMap<Integer, String> tiposTrackInv() {
		HashMap<Integer, String> res = new HashMap<Integer, String>();
		// Built from tiposTrack, so names that collided there are already lost, and of two names
		// with one id the map keeps one.
		for (java.util.Map.Entry<String, Integer> e : tiposTrack().entrySet())
			res.put(e.getValue(), e.getKey());
		return res;
	}

	/**
	 * The position of a type in R.array.entries_tipos_track; 0 when unknown.
	 */
	public static int posicionTipo(int tipo) {
		String[] ids = AppStatus.getInstance().getResources().getStringArray(R.array.entries_val_tipos_track);
		for (int i = 0; i < ids.length; i++)
			if (Integer.parseInt(ids[i]) == tipo)
				return i;
		// 0 is also the position of the first type, so an unknown type reads as the first one.
		return 0;
	}

	// ------------------------------ database -------------------------------------

	private static String[] arg(long id) {
		return new String[] { String.valueOf(id) };
	}

	private ContentValues valores() {
		ContentValues cv = new ContentValues();
		cv.put("nombre", nombre);
		cv.put("descripcion", descripcion);
		cv.put("tipo", tipo);
		// Only these four columns are stored for a track. The totals are not stored; they come
		// back from the segments' figures.
		cv.put("fecha", fechaInicio == null ? null : fechaInicio.getTime());
		return cv;
	}

	private static ContentValues valores(TrackSeg s) {
		ContentValues cv = new ContentValues();
		cv.put("nombre", s.name);
		cv.put("distance", s.distance);
		cv.put("timeStart", s.timeStart);
		cv.put("timeElapse", s.timeElapse);
		cv.put("timeNoMov", s.timeNoMov);
		cv.put("avgSpeed", s.avgSpeed);
		cv.put("avgSpeedMov", s.avgSpeedMov);
		cv.put("maxSpeed", s.maxSpeed);
		cv.put("minAlt", s.minAlt);
		cv.put("maxAlt", s.maxAlt);
		cv.put("upAlt", s.upAlt);
		cv.put("downAlt", s.downAlt);
		cv.put("timeUp", s.timeUp);
		cv.put("timeDown", s.timeDown);
		return cv;
	}

	/**
	 * Stores the track with its segments, points and waypoints, and answers its id (-1 on
	 * failure).
	 */
	public long guardaTrackLogDB() {
		// Recomputes every segment from its points so that the stored figures match them.
		resetAnalisis(true);
		SQLiteDatabase db = TrackDBHelper.getDB();
		db.beginTransaction();
		try {
			// The new row id is needed before the segments and waypoints are written, as their
			// rows point to it.
			id = db.insert("tracks", null, valores());
			for (TrackSeg seg : segmentos)
				insertaSegmento(db, seg);
			for (PuntoInteresMapa p : wayPoints) {
				p.idTrack = id;
				PuntoInteresMapa.insert(db, p);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			id = -1;
		} finally {
			db.endTransaction();
		}
		return id;
	}

	private void insertaSegmento(SQLiteDatabase db, TrackSeg seg) {
		ContentValues cv = valores(seg);
		cv.put("track", id);
		seg.id = db.insert("segments", null, cv);
		insertaPuntos(db, seg);
	}

	private static void insertaPuntos(SQLiteDatabase db, TrackSeg seg) {
		// One ContentValues serves all points; each put replaces the previous point's value under
		// the same key.
		ContentValues cv = new ContentValues();
		for (PuntoTrack p : seg.trackPoints) {
			cv.put("segment", seg.id);
			cv.put("lat", p.lat);
			cv.put("lon", p.lon);
			cv.put("alt", p.alt);
			cv.put("time", p.time);
			db.insert("points", null, cv);
		}
	}

	/**
	 * The stored tracks in stored order; figures loads the segments' figures, puntos their
	 * points, wpts the waypoints.
	 */
	public static ArrayList<Track> dameTrackLogsDB(boolean figures, boolean puntos, boolean wpts) {
		return lee(TrackDBHelper.getDB(), null, null, figures, puntos, wpts);
	}

	/**
	 * One stored track, or null when there is none with that id.
	 */
	public static Track cargaTrack(long id, boolean figures, boolean puntos, boolean wpts) {
		ArrayList<Track> res = lee(TrackDBHelper.getDB(), "_id=?", arg(id), figures, puntos, wpts);
		return res.size() > 0 ? res.get(0) : null;
	}

	private static ArrayList<Track> lee(SQLiteDatabase db, String where, String[] args, boolean figures, boolean puntos, boolean wpts) {
		ArrayList<Track> res = new ArrayList<Track>();
		// Nested queries: for each track, one on segments, and for each segment, one on points
		// when puntos is set. Rows come in _id order, that is, in order of insertion.
		Cursor c = db.query("tracks", new String[] { "_id", "nombre", "descripcion", "tipo", "fecha" }, where, args, null, null, "_id");
		while (c.moveToNext()) {
			Track t = new Track();
			t.id = c.getLong(0);
			t.nombre = c.getString(1);
			t.descripcion = c.getString(2);
			t.tipo = c.getInt(3);
			t.fechaInicio = c.isNull(4) ? null : new Date(c.getLong(4));
			Cursor cs = db.query("segments", null, "track=?", arg(t.id), null, null, "_id");
			while (cs.moveToNext()) {
				TrackSeg s = t.anyadeSegmento();
				s.id = cs.getLong(cs.getColumnIndexOrThrow("_id"));
				s.name = cs.getString(cs.getColumnIndexOrThrow("nombre"));
				if (figures) {
					s.distance = cs.getDouble(cs.getColumnIndexOrThrow("distance"));
					s.timeStart = cs.getLong(cs.getColumnIndexOrThrow("timeStart"));
					s.timeElapse = cs.getLong(cs.getColumnIndexOrThrow("timeElapse"));
					s.timeNoMov = cs.getLong(cs.getColumnIndexOrThrow("timeNoMov"));
					s.avgSpeed = cs.getDouble(cs.getColumnIndexOrThrow("avgSpeed"));
					s.avgSpeedMov = cs.getDouble(cs.getColumnIndexOrThrow("avgSpeedMov"));
					s.maxSpeed = cs.getDouble(cs.getColumnIndexOrThrow("maxSpeed"));
					s.minAlt = cs.getDouble(cs.getColumnIndexOrThrow("minAlt"));
					s.maxAlt = cs.getDouble(cs.getColumnIndexOrThrow("maxAlt"));
					s.upAlt = cs.getDouble(cs.getColumnIndexOrThrow("upAlt"));
					s.downAlt = cs.getDouble(cs.getColumnIndexOrThrow("downAlt"));
					s.timeUp = cs.getLong(cs.getColumnIndexOrThrow("timeUp"));
					s.timeDown = cs.getLong(cs.getColumnIndexOrThrow("timeDown"));
				}
				if (puntos) {
					Cursor cp = db.query("points", new String[] { "lon", "lat", "alt", "time" }, "segment=?", arg(s.id), null, null, "_id");
					while (cp.moveToNext())
						s.trackPoints.add(new PuntoTrack(cp.getDouble(0), cp.getDouble(1), cp.getFloat(2), cp.getLong(3)));
					cp.close();
				}
			}
			cs.close();
			// Totals are built only with figures. Without them the segments hold zeros and the
			// totals stay at their starting values.
			if (figures)
				t.resetAnalisis(false);
			if (wpts)
				t.wayPoints = PuntoInteresMapa.lee(db, t, "track=?", arg(t.id), true);
			res.add(t);
		}
		c.close();
		return res;
	}

	/**
	 * Stores the name, description and type.
	 */
	public void updateTrackLogSoloDB() {
		TrackDBHelper.getDB().update("tracks", valores(), "_id=?", arg(id));
	}

	/**
	 * Stores the altitudes of the points with the segments' new figures and, with wpts, the
	 * altitudes of the track's waypoints.
	 */
	public void updateTrackLogAltDB(boolean wpts) {
		SQLiteDatabase db = TrackDBHelper.getDB();
		db.beginTransaction();
		try {
			for (TrackSeg seg : segmentos) {
				// Segments are written with the figures they hold now, without recomputing them;
				// points are deleted and inserted again from the current list.
				db.update("segments", valores(seg), "_id=?", arg(seg.id));
				db.delete("points", "segment=?", arg(seg.id));
				insertaPuntos(db, seg);
			}
			if (wpts) {
				for (PuntoInteresMapa p : wayPoints) {
					ContentValues cv = new ContentValues();
					cv.put("alt", p.alt);
					db.update("waypoints", cv, "_id=?", arg(p.id));
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes the track with its segments and points; its waypoints go too with wptsToo, else
	 * they stay without a track. db may be null.
	 */
	public void removeTrackLogDB(SQLiteDatabase db, boolean wptsToo) {
		if (db == null)
			db = TrackDBHelper.getDB();
		// Points and extensions go first because their subqueries need the segment and waypoint
		// rows that the next deletes remove.
		db.execSQL("DELETE FROM points WHERE segment IN (SELECT _id FROM segments WHERE track=?)", arg(id));
		db.delete("segments", "track=?", arg(id));
		if (wptsToo) {
			db.execSQL("DELETE FROM extensions WHERE wpt IN (SELECT _id FROM waypoints WHERE track=?)", arg(id));
			db.delete("waypoints", "track=?", arg(id));
		} else {
			ContentValues cv = new ContentValues();
			// -1 is the same value as an unsaved track's id, so the kept waypoints belong to no
			// stored track.
			cv.put("track", -1);
			db.update("waypoints", cv, "track=?", arg(id));
		}
		db.delete("tracks", "_id=?", arg(id));
	}

	public static void removeAllTrackLogDB(ArrayList<Long> ids, boolean wptsToo) {
		SQLiteDatabase db = TrackDBHelper.getDB();
		db.beginTransaction();
		try {
			// A bare Track with only its id set is enough, since removeTrackLogDB reads nothing
			// else; all the deletes share one transaction.
			for (long id : ids) {
				Track t = new Track();
				t.id = id;
				t.removeTrackLogDB(db, wptsToo);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The first track takes the segments and waypoints of the others, which are removed.
	 */
	public static void mergeAllTrackLogDB(ArrayList<Long> ids) {
		SQLiteDatabase db = TrackDBHelper.getDB();
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			// The first id keeps its row; ids must hold at least one id, or get(0) throws.
			// Segments keep their own ids, so their points follow unchanged, and the merged totals
			// come from the moved segments' figures on the next read.
			cv.put("track", ids.get(0));
			for (long id : ids.subList(1, ids.size())) {
				db.update("segments", cv, "track=?", arg(id));
				db.update("waypoints", cv, "track=?", arg(id));
				db.delete("tracks", "_id=?", arg(id));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
