package com.obdera.oruxmaps.actividades;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.utilidades.PrefManager;

import java.util.LinkedHashMap;

public class ActivityTrainingstagebuch extends ActivitySubeTrack {

	public ActivityTrainingstagebuch() {
		super(R.string.conectandoTE, R.string.noconectandoTE, R.string.error_irrecuperableTE, R.string.no_trainings_user);
	}

	protected String url() {
		return PrefManager.getTrainingsUrl();
	}

	protected String user() {
		return PrefManager.getTrainingsUser();
	}

	protected String pass() {
		return PrefManager.getTrainingsPass();
	}

	protected void campos(LinkedHashMap<String, String> campos, Track t) {
		campos.put("user", user());
		campos.put("pass", pass());
	}
}
