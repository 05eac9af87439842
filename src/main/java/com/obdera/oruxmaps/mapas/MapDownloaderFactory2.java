/*
 * Returns a downloader that fetches online tiles by filling the map's URL pattern with each tile's
 * bounding box, and keeps recent tiles in a small in-memory LRU cache. Each getTile call starts a
 * thread that looks each tile up in the cache, downloads it on a miss, and posts it, or null, to
 * the handler set by setHandler.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gives each map the downloader of its tiles.
 */
public class MapDownloaderFactory2 {

	/**
	 * The downloader of an online map whose url takes the tile's BBOX (the other arguments are for
	 * offline maps).
	 */
	public static MapDownloaderInterface getInstance(MapaRaiz mapa, Object fichero, Object extra) {
		return new DownloaderUrl(mapa);
	}

	private static class DownloaderUrl implements MapDownloaderInterface {
		private final MapaRaiz mapa;
		private Handler handler;
		private int cacheSize = 16;
		/**
		 * Access order (true) puts the least recently used entry first, and removeEldestEntry
		 * drops it once a put takes the size past cacheSize. With 16, the 17th distinct tile
		 * evicts the one untouched the longest.
		 */
		private final LinkedHashMap<String, Tile> cache = new LinkedHashMap<String, Tile>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<String, Tile> e) {
				return size() > cacheSize;
			}
		};

		DownloaderUrl(MapaRaiz mapa) {
			this.mapa = mapa;
		}

		/** Online tiles need only the maps folder to exist. */
		public boolean openSource(String dir) {
			File f = new File(dir);
			return f.isDirectory() || f.mkdirs();
		}

		public void closeSource() {
			resetCache();
		}

		public void setCacheSize(int tiles) {
			cacheSize = tiles;
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		public void resetCache() {
			synchronized (cache) {
				cache.clear();
			}
		}

		public void getTile(final MapaRaiz.CapaMapa capa, final int[][] xy, final int n) {
			new Thread() {
				public void run() {
					for (int i = 0; i < n; i++) {
						// The key joins zoom, column and row, such as 12/2048/1361, so the same
						// column and row at another zoom is another entry.
						String clave = capa.zoom + "/" + xy[0][i] + "/" + xy[1][i];
						Tile tile;
						synchronized (cache) {
							tile = cache.get(clave);
						}
						if (tile == null) {
							tile = descarga(capa.traductor.bbox(xy[0][i], xy[1][i]));
							// Failed downloads are not cached, so a later request tries the server
							// again.
							if (tile != null)
								synchronized (cache) {
									cache.put(clave, tile);
								}
						}
						if (handler != null)
							handler.obtainMessage(0, tile).sendToTarget();
					}
				}
			}.start();
		}

		private Tile descarga(double[] b) {
			try {
				// Locale.US keeps a decimal point in the four numbers whatever the device's
				// language; the pattern must take four floating-point values in the bbox's order.
				String url = String.format(Locale.US, mapa.url, b[0], b[1], b[2], b[3]);
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(12000);
				con.setReadTimeout(12000);
				InputStream in = con.getInputStream();
				try {
					Bitmap bm = BitmapFactory.decodeStream(in);
					return bm == null ? null : new Tile(bm);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				return null;
			}
		}
	}
}
