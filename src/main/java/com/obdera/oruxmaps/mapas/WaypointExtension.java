package com.obdera.oruxmaps.mapas;

/**
 * Something attached to a waypoint: a text, or the path of a photo, audio or video file.
 */
public class WaypointExtension {

	public enum TIPO {
		TEXTO, IMAGEN, AUDIO, VIDEO
	}

	public TIPO tipo;
	public int subtipo;
	private String data;

	public WaypointExtension(TIPO tipo, String data, int subtipo) {
		this.tipo = tipo;
		this.data = data;
		this.subtipo = subtipo;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
