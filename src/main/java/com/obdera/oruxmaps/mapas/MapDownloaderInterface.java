package com.obdera.oruxmaps.mapas;

import android.os.Handler;

/**
 * Fetches a map's tiles; each tile reaches the handler as message 0 with the Tile (null when it
 * could not be had).
 */
public interface MapDownloaderInterface {

	boolean openSource(String dir);

	void closeSource();

	void setCacheSize(int tiles);

	void setHandler(Handler handler);

	void resetCache();

	/**
	 * Fetches in the background the n tiles whose columns are xy[0] and rows xy[1].
	 */
	void getTile(MapaRaiz.CapaMapa capa, int[][] xy, int n);
}
