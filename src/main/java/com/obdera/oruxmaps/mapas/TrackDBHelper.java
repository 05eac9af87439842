/*
 * Opens one SQLite file of recorded tracks through a single shared helper. getDB builds that
 * helper for the current AppStatus and returns a writable connection. The platform runs onCreate
 * the first time the file is opened, so all five tables exist before any query. Rows link to their
 * parent through plain integer columns that hold the parent's _id: segments and waypoints point to
 * a track, points to a segment, and extensions to a waypoint.
 */
package com.obdera.oruxmaps.mapas;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdera.oruxmaps.actividades.AppStatus;

/**
 * The database of tracks, segments, track points, waypoints and their extensions, created on
 * first use. Segments keep their figures, so lists need no points.
 */
public class TrackDBHelper extends SQLiteOpenHelper {

	private static TrackDBHelper instance;
	private final AppStatus app;

	private TrackDBHelper(AppStatus app) {
		super(app, "tracks.db", null, 1);
		this.app = app;
	}

	/**
	 * Synchronized so that two threads cannot build two helpers. The helper is rebuilt when
	 * AppStatus.getInstance() is no longer the object it was built with, so the connection comes
	 * from the current application object.
	 */
	public static synchronized SQLiteDatabase getDB() {
		if (instance == null || instance.app != AppStatus.getInstance())
			instance = new TrackDBHelper(AppStatus.getInstance());
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, descripcion TEXT, tipo INTEGER, fecha INTEGER)");
		db.execSQL("CREATE TABLE segments (_id INTEGER PRIMARY KEY AUTOINCREMENT, track INTEGER, nombre TEXT, distance REAL, timeStart INTEGER,"
				+ " timeElapse INTEGER, timeNoMov INTEGER, avgSpeed REAL, avgSpeedMov REAL, maxSpeed REAL, minAlt REAL, maxAlt REAL,"
				+ " upAlt REAL, downAlt REAL, timeUp INTEGER, timeDown INTEGER)");
		db.execSQL("CREATE TABLE points (_id INTEGER PRIMARY KEY AUTOINCREMENT, segment INTEGER, lat REAL, lon REAL, alt REAL, time INTEGER)");
		// Points are read by segment, and this index lets those reads avoid scanning every
		// recorded point.
		db.execSQL("CREATE INDEX points_segment ON points (segment)");
		db.execSQL("CREATE TABLE waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, track INTEGER, nombre TEXT, descripcion TEXT, tipo INTEGER,"
				+ " lat REAL, lon REAL, alt REAL, time INTEGER)");
		db.execSQL("CREATE TABLE extensions (_id INTEGER PRIMARY KEY AUTOINCREMENT, wpt INTEGER, tipo TEXT, subtipo INTEGER, data TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
