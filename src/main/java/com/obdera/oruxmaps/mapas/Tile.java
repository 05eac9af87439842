package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;

/**
 * A map tile as the downloader hands it over.
 */
public class Tile {
	public final Bitmap image;

	public Tile(Bitmap image) {
		this.image = image;
	}
}
