/*
 * Holds a waypoint in memory and moves it to and from the waypoints table, with its extensions in
 * the extensions table keyed by the waypoint's row id. Inserts set the object's id from the new
 * row before its extensions are written. Reads build fresh objects that callers keep or copy from.
 * Waypoint types come from a string-array resource loaded on first use; a type's id is its place
 * in the array plus one.
 */
package com.obdera.oruxmaps.mapas;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.actividades.AppStatus;

import java.util.ArrayList;
import java.util.Date;

/**
 * A waypoint, with its type, its extensions and the track it belongs to.
 */
public class PuntoInteresMapa {

	/**
	 * Shared by all waypoints; its list is filled on first use.
	 */
	public static TiposWpts tiposWpts = new TiposWpts();

	public Track track;
	public long id;
	public long idTrack;
	public double lon;
	public double lat;
	public float alt;
	public String nombre;
	public int tipo;
	public String descripcion;
	public Date time;
	public ArrayList<WaypointExtension> extensiones = new ArrayList<WaypointExtension>();

	public PuntoInteresMapa(Track track, long id, long idTrack, double lon, double lat, float alt, String nombre, int tipo, String descripcion, Date time) {
		this.track = track;
		this.id = id;
		this.idTrack = idTrack;
		this.lon = lon;
		this.lat = lat;
		this.alt = alt;
		this.nombre = nombre;
		this.tipo = tipo;
		this.descripcion = descripcion;
		this.time = time;
	}

	/**
	 * The waypoint types of R.array.entries_tipos_wpt; the first is type 1.
	 */
	public static class TiposWpts {
		private ArrayList<TipoWpt> tipos;

		/**
		 * Synchronized so that two threads arriving first build one list; every later call returns
		 * that same list.
		 */
		private synchronized ArrayList<TipoWpt> tipos() {
			if (tipos == null) {
				tipos = new ArrayList<TipoWpt>();
				String[] nombres = AppStatus.getInstance().getResources().getStringArray(R.array.entries_tipos_wpt);
				// Ids count from 1: with three names, the types are 1, 2 and 3.
				for (int i = 0; i < nombres.length; i++)
					tipos.add(new TipoWpt(i + 1, nombres[i]));
			}
			return tipos;
		}

		public TipoWpt getTipoWpt(String nombre) {
			for (TipoWpt t : tipos())
				if (t.nombre.equals(nombre))
					return t;
			return null;
		}

		public TipoWpt getTipoWpt(int id) {
			for (TipoWpt t : tipos())
				if (t.id == id)
					return t;
			return null;
		}

		public class TipoWpt {
			public Integer id;
			public String nombre;

			TipoWpt(int id, String nombre) {
				this.id = id;
				this.nombre = nombre;
			}
		}
	}

	// ------------------------------ database -------------------------------------

	static void insert(SQLiteDatabase db, PuntoInteresMapa p) {
		// The row id from the insert becomes p.id, and insertExtensiones needs it to link the
		// extension rows.
		p.id = db.insert("waypoints", null, p.valores());
		insertExtensiones(db, p);
	}

	private static void insertExtensiones(SQLiteDatabase db, PuntoInteresMapa p) {
		for (WaypointExtension e : p.extensiones) {
			ContentValues cv = new ContentValues();
			cv.put("wpt", p.id);
			cv.put("tipo", e.tipo.name());
			cv.put("subtipo", e.subtipo);
			cv.put("data", e.getData());
			db.insert("extensions", null, cv);
		}
	}

	/**
	 * Leaves out _id, so the same values serve inserts, where the database assigns it, and updates
	 * by id. A null time is stored as NULL, otherwise as ms.
	 */
	private ContentValues valores() {
		ContentValues cv = new ContentValues();
		cv.put("track", idTrack);
		cv.put("nombre", nombre);
		cv.put("descripcion", descripcion);
		cv.put("tipo", tipo);
		cv.put("lat", lat);
		cv.put("lon", lon);
		cv.put("alt", alt);
		cv.put("time", time == null ? null : time.getTime());
		return cv;
	}

	/**
	 * The waypoints whose where clause matches, with their extensions.
	 */
	static ArrayList<PuntoInteresMapa> lee(SQLiteDatabase db, Track track, String where, String[] args, boolean extensiones) {
		ArrayList<PuntoInteresMapa> res = new ArrayList<PuntoInteresMapa>();
		// Ordered by _id, that is, by insertion. The extensions of each waypoint need one more
		// query, run only when they are asked for.
		Cursor c = db.query("waypoints", new String[] { "_id", "track", "lon", "lat", "alt", "nombre", "tipo", "descripcion", "time" }, where, args, null, null, "_id");
		while (c.moveToNext()) {
			PuntoInteresMapa p = new PuntoInteresMapa(track, c.getLong(0), c.getLong(1), c.getDouble(2), c.getDouble(3), c.getFloat(4), c.getString(5), c.getInt(6),
					c.getString(7), c.isNull(8) ? null : new Date(c.getLong(8)));
			if (extensiones) {
				Cursor ce = db.query("extensions", new String[] { "tipo", "data", "subtipo" }, "wpt=?", new String[] { String.valueOf(p.id) }, null, null, "_id");
				while (ce.moveToNext())
					p.extensiones.add(new WaypointExtension(WaypointExtension.TIPO.valueOf(ce.getString(0)), ce.getString(1), ce.getInt(2)));
				ce.close();
			}
			res.add(p);
		}
		c.close();
		return res;
	}

	public static void addToDB(ArrayList<PuntoInteresMapa> pois) {
		SQLiteDatabase db = TrackDBHelper.getDB();
		db.beginTransaction();
		try {
			for (PuntoInteresMapa p : pois)
				insert(db, p);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * All stored waypoints, or those of one type when tipo is not -1.
	 */
	public static ArrayList<PuntoInteresMapa> puntosFromDB(int tipo, boolean extensiones) {
		if (tipo == -1)
			return lee(TrackDBHelper.getDB(), null, null, null, extensiones);
		return lee(TrackDBHelper.getDB(), null, "tipo=?", new String[] { String.valueOf(tipo) }, extensiones);
	}

	public static PuntoInteresMapa poiFromDB(long id) {
		ArrayList<PuntoInteresMapa> res = lee(TrackDBHelper.getDB(), null, "_id=?", new String[] { String.valueOf(id) }, true);
		// Reads with track null, so the loaded waypoint is linked to no Track object.
		return res.size() > 0 ? res.get(0) : null;
	}

	public void removeFromDB() {
		SQLiteDatabase db = TrackDBHelper.getDB();
		db.delete("extensions", "wpt=?", new String[] { String.valueOf(id) });
		db.delete("waypoints", "_id=?", new String[] { String.valueOf(id) });
	}

	public static void removeFromDB(ArrayList<PuntoInteresMapa> pois) {
		for (PuntoInteresMapa p : pois)
			p.removeFromDB();
	}

	/**
	 * Writes each waypoint's data and extensions over its stored row.
	 */
	public static void updateDB(ArrayList<PuntoInteresMapa> pois) {
		SQLiteDatabase db = TrackDBHelper.getDB();
		db.beginTransaction();
		try {
			for (PuntoInteresMapa p : pois) {
				db.update("waypoints", p.valores(), "_id=?", new String[] { String.valueOf(p.id) });
				// Extensions are replaced whole: the old rows go and the current list is written,
				// all inside one transaction, so a failure keeps the old state.
				db.delete("extensions", "wpt=?", new String[] { String.valueOf(p.id) });
				insertExtensiones(db, p);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reloads this waypoint from its stored row, when there is one.
	 */
	public void updateFromDB() {
		PuntoInteresMapa p = poiFromDB(id);
		// When the row is gone the object keeps its fields. The track field is left as it is in
		// both cases.
		if (p == null)
			return;
		idTrack = p.idTrack;
		lon = p.lon;
		lat = p.lat;
		alt = p.alt;
		nombre = p.nombre;
		tipo = p.tipo;
		descripcion = p.descripcion;
		time = p.time;
		extensiones = p.extensiones;
	}

	/**
	 * Links the waypoints to the tracks: a row belongs to one track, so each other track gets a
	 * copy.
	 */
	public static void addWptsTracksRedundante(ArrayList<PuntoInteresMapa> pois, ArrayList<Long> tracks) {
		ArrayList<PuntoInteresMapa> copias = new ArrayList<PuntoInteresMapa>();
		for (PuntoInteresMapa p : pois) {
			for (long t : tracks) {
				// A waypoint gets no copy for its own track: with idTrack 5 and tracks 5, 7 and 9,
				// it yields copies for 7 and 9.
				if (t == p.idTrack)
					continue;
				// Each copy starts with id 0 and no Track object, and addToDB replaces the id with
				// the new row's. The copy's extension list is new but holds the same extension
				// objects.
				PuntoInteresMapa copia = new PuntoInteresMapa(null, 0, t, p.lon, p.lat, p.alt, p.nombre, p.tipo, p.descripcion, p.time);
				copia.extensiones.addAll(p.extensiones);
				copias.add(copia);
			}
		}
		addToDB(copias);
	}
}
