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

	/**
	 * The waypoint filter's last types and tracks: {types, tracks}, each a newline-separated list
	 * of names; empty when none were chosen.
	 */
	public static String[] getWptsFiltro() {
		return new String[] { prefs().getString("wpts_filtro_tipos", ""), prefs().getString("wpts_filtro_tracks", "") };
	}

	public static void setWptsFiltro(String tipos, String tracks) {
		prefs().edit().putString("wpts_filtro_tipos", tipos).putString("wpts_filtro_tracks", tracks).apply();
	}

	/** PLACEHOLDER until issue 4, which writes the real setting (drop this when merging it). */
	public static String getAltitudeService() {
		return "";
	}
}
