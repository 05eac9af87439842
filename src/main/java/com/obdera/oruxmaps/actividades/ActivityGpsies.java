package com.obdera.oruxmaps.actividades;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.utilidades.PrefManager;

import java.util.LinkedHashMap;

public class ActivityGpsies extends ActivitySubeTrack {

	public ActivityGpsies() {
		super(R.string.conectandoGP, R.string.noconectandoGP, R.string.error_irrecuperableGP, R.string.no_gpsies_user);
	}

	protected String url() {
		return PrefManager.getGpsiesUrl();
	}

	protected String user() {
		return PrefManager.getGpsiesUser();
	}

	protected String pass() {
		return PrefManager.getGpsiesPass();
	}

	protected void campos(LinkedHashMap<String, String> campos, Track t) {
		campos.put("username", user());
		campos.put("password", pass());
		campos.put("filename", t.nombre);
	}
}
