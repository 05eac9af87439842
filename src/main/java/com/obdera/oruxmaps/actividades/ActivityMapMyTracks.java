package com.obdera.oruxmaps.actividades;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.everytrail.HTTPRequestHelper;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.utilidades.PrefManager;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;

/**
 * Upload through the site's API: request upload_activity, credentials as basic authentication.
 */
public class ActivityMapMyTracks extends ActivitySubeTrack {

	public ActivityMapMyTracks() {
		super(R.string.conectandoMT, R.string.noconectandoMT, R.string.error_irrecuperableMT, R.string.pref_mapmytracks_selec_sum);
	}

	protected String url() {
		return PrefManager.getMapMyTracksUrl();
	}

	protected String user() {
		return PrefManager.getMapMyTracksUser();
	}

	protected String pass() {
		return PrefManager.getMapMyTracksPass();
	}

	protected void campos(LinkedHashMap<String, String> campos, Track t) {
		campos.put("request", "upload_activity");
		campos.put("status", PrefManager.getMapMyTracksPriPub());
		campos.put("activity", PrefManager.getMapMyTracksAct());
		campos.put("description", t.nombre);
	}

	protected String campoFichero() {
		return "gpx_file";
	}

	protected boolean authBasica() {
		return true;
	}

	protected boolean aceptado(HTTPRequestHelper.Respuesta r) {
		return r.codigo == HttpURLConnection.HTTP_OK && r.texto.contains("<type>success</type>");
	}
}
