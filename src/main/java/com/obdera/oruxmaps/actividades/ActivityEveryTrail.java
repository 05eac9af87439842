package com.obdera.oruxmaps.actividades;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.everytrail.HTTPRequestHelper;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.utilidades.PrefManager;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;

public class ActivityEveryTrail extends ActivitySubeTrack {

	public ActivityEveryTrail() {
		super(R.string.conectandoET, R.string.noconectandoET, R.string.error_irrecuperable, R.string.no_everytrail_user);
	}

	protected String url() {
		return PrefManager.getEverytrailUrl() + "/api/trip/add";
	}

	protected String user() {
		return PrefManager.getEverytrailUser();
	}

	protected String pass() {
		return PrefManager.getEverytrailPass();
	}

	protected void campos(LinkedHashMap<String, String> campos, Track t) {
		campos.put("username", user());
		campos.put("password", pass());
		campos.put("title", t.nombre);
		campos.put("map_type", PrefManager.getEverytrailMapType());
	}

	protected String campoFichero() {
		return "gpx";
	}

	protected boolean aceptado(HTTPRequestHelper.Respuesta r) {
		return r.codigo == HttpURLConnection.HTTP_OK && r.texto.contains("status=\"success\"");
	}
}
