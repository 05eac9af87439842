package com.obdera.oruxmaps.mapas;

/**
 * Holds the track being recorded.
 */
public class TrackLogger {
	public Track track = new Track();
}
