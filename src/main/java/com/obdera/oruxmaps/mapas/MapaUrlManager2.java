package com.obdera.oruxmaps.mapas;

import java.util.ArrayList;

/**
 * Builds the online maps whose tiles come from a URL pattern (WMS servers).
 */
public class MapaUrlManager2 {

	public enum MAP_TYPE {
		MERCATORESFERICA
	}

	private static MapaUrlManager2 instance;

	public static synchronized MapaUrlManager2 getMapaUrlManager2() {
		if (instance == null)
			instance = new MapaUrlManager2();
		return instance;
	}

	/**
	 * A spherical-Mercator map; the url holds four %f for the tile's BBOX in degrees.
	 */
	public MapaRaiz mapaUrlBuilder(String nombre, int uid, String url, String website, int minz, int maxz, MAP_TYPE tipo) {
		return new MapaRaiz(nombre, uid, url, website, minz, maxz, 0, true);
	}

	/**
	 * A UTM map of the given zone and hemisphere; the url holds four %f for the tile's BBOX in metres.
	 */
	public MapaRaiz mapaUrlBuilder(String nombre, int uid, String url, String website, int minz, int maxz, int zona, boolean norte) {
		return new MapaRaiz(nombre, uid, url, website, minz, maxz, zona, norte);
	}

	/**
	 * A map served by a WMS server, as read from its capabilities and as stored.
	 */
	public static class Wms {
		public String name, url, format, srs, layers, website;
		public String style = "";
		public int uid, minz, maxz;
		public boolean cache, down;
		public Layer layer;

		public class Layer {
			public String nombre, titulo, srs, format;
			public ArrayList<Layer> layers;
		}

		/**
		 * A WGS84 or ETRS89 UTM code (EPSG:326zz, 327zz, 258zz) gives {"N" or "S", zone}; anything else null.
		 */
		public static Object[] getParamEpsg(String epsg) {
			if (epsg == null || !epsg.matches("EPSG:(326|327|258)\\d\\d"))
				return null;
			int zona = Integer.parseInt(epsg.substring(8));
			if (zona < 1 || zona > 60)
				return null;
			return new Object[] { epsg.startsWith("EPSG:327") ? "S" : "N", zona };
		}
	}
}
