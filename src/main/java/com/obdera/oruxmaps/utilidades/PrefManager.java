package com.obdera.oruxmaps.utilidades;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdera.oruxmaps.actividades.AppStatus;

/**
 * The settings that the screens read and keep, over the default SharedPreferences.
 */
public class PrefManager {

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(AppStatus.getInstance());
	}

	public static String getEmail() {
		return prefs().getString("email", "");
	}
}
