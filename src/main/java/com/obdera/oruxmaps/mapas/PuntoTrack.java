package com.obdera.oruxmaps.mapas;

/**
 * A track point: position in degrees, altitude in metres, time in ms.
 */
public class PuntoTrack {
	public double lon;
	public double lat;
	public float alt;
	public long time;

	public PuntoTrack(double lon, double lat, float alt, long time) {
		this.lon = lon;
		this.lat = lat;
		this.alt = alt;
		this.time = time;
	}
}
