package com.obdera.oruxmaps.mapas;

import com.obdera.oruxmaps.geoloc.Translator;

/**
 * A map: one layer per zoom level, each with the translator from positions to its pixels.
 */
public class MapaRaiz {

	public String nombre, url, website, calVersion;
	public int uid, minz, maxz;
	public boolean online = true, cacheable = true;
	public CapaMapa[] capasMapa;
	/** UTM zone, 0 for spherical Mercator. */
	private final int zona;
	private final boolean norte;
	private MapDownloaderInterface downloader;

	public static class CapaMapa {
		public final int zoom;
		public Translator traductor;

		CapaMapa(int zoom) {
			this.zoom = zoom;
		}
	}

	MapaRaiz(String nombre, int uid, String url, String website, int minz, int maxz, int zona, boolean norte) {
		this.nombre = nombre;
		this.uid = uid;
		this.url = url;
		this.website = website;
		this.minz = minz;
		this.maxz = maxz;
		this.zona = zona;
		this.norte = norte;
		capasMapa = new CapaMapa[maxz + 1];
		for (int z = 0; z <= maxz; z++) {
			capasMapa[z] = new CapaMapa(z);
			if (zona == 0)
				capasMapa[z].traductor = new Translator(z, 0, true);
		}
	}

	/**
	 * Builds the layers' translators of a map that is not online (online Mercator maps have theirs
	 * from the start); with mantener, those already built stay.
	 */
	public void initTranslator(boolean mantener) {
		if (online)
			return;
		for (CapaMapa capa : capasMapa)
			if (!mantener || capa.traductor == null)
				capa.traductor = new Translator(capa.zoom, zona, norte);
	}

	public MapDownloaderInterface getDownloader() {
		return downloader;
	}

	public void setDownloader(MapDownloaderInterface downloader) {
		this.downloader = downloader;
	}
}
