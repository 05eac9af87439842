package com.obdera.oruxmaps.utilidades;

import com.obdera.oruxmaps.mapas.Track;

/**
 * PLACEHOLDER so that the waypoints screen builds before issue 4: issue 4 writes the real class
 * (drop this file when merging it). It changes nothing and answers false.
 */
public class AltitudeTool {

	public static boolean corrigeAltitudes(Track track, boolean puntos, boolean wpts, String servicio) {
		return false;
	}
}
