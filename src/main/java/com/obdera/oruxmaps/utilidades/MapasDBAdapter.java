/*
 * Keeps one shared connection to the maps database. open creates the file and the wms table when
 * they are missing, insertWms adds a row, and close releases the connection. open must come before
 * any insert.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.MapaUrlManager2.Wms;

/**
 * The database of the user's maps, in the maps folder.
 */
public class MapasDBAdapter {

	public static final String FICHERO = "mapas.db";
	private static MapasDBAdapter instance;
	/**
	 * Null before open is called and after close.
	 */
	private SQLiteDatabase db;

	public static synchronized MapasDBAdapter getMapasDBAdapter() {
		if (instance == null)
			instance = new MapasDBAdapter();
		return instance;
	}

	public synchronized void open() {
		// The file name is appended directly to directorioMapas, with no separator added.
		db = SQLiteDatabase.openOrCreateDatabase(AppStatus.getInstance().directorioMapas + FICHERO, null);
		// IF NOT EXISTS lets open run on every start without failing on a table that already
		// exists.
		db.execSQL("CREATE TABLE IF NOT EXISTS wms (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT,"
				+ " layers TEXT, style TEXT, srs TEXT, format TEXT, website TEXT, minz INTEGER, maxz INTEGER,"
				+ " cache INTEGER, down INTEGER)");
	}

	public synchronized void close() {
		if (db != null)
			db.close();
		db = null;
	}

	/**
	 * Stores a WMS map's definition; gives its id, -1 on failure.
	 */
	public synchronized long insertWms(Wms wms) {
		ContentValues v = new ContentValues();
		v.put("name", wms.name);
		v.put("url", wms.url);
		v.put("layers", wms.layers);
		v.put("style", wms.style);
		v.put("srs", wms.srs);
		v.put("format", wms.format);
		v.put("website", wms.website);
		v.put("minz", wms.minz);
		v.put("maxz", wms.maxz);
		// SQLite has no boolean type, so these flags are stored as 1 or 0.
		v.put("cache", wms.cache ? 1 : 0);
		v.put("down", wms.down ? 1 : 0);
		return db.insert("wms", null, v);
	}
}
