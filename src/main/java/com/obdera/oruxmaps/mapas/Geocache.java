/*
 * Passes the waypoint part to PuntoInteresMapa and keeps the cache's id, link and link name beside
 * it.
 */
package com.obdera.oruxmaps.mapas;

import java.util.Date;

/**
 * A waypoint read from a geocache GPX, with the cache's id and link.
 */
public class Geocache extends PuntoInteresMapa {
	public String idGeocache;
	public String linkGeocache;
	public String linkNombreGeocache;

	public Geocache(Track track, long id, long idTrack, double lon, double lat, float alt, String nombre, int tipo, String descripcion, Date time,
			String idGeocache, String linkGeocache, String linkNombreGeocache, String tipoGeocache, String contenedor) {
		super(track, id, idTrack, lon, lat, alt, nombre, tipo, descripcion, time);
		this.idGeocache = idGeocache;
		this.linkGeocache = linkGeocache;
		this.linkNombreGeocache = linkNombreGeocache;
	}
}
