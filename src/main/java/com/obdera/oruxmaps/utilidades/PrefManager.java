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

	private static String get(String key, String def) {
		return prefs().getString(key, def);
	}

	public static String getGpsiesUrl() {
		return get("gpsies_url", "https://www.gpsies.com/upload.do");
	}

	public static String getGpsiesUser() {
		return get("gpsies_user", "");
	}

	public static String getGpsiesPass() {
		return get("gpsies_pass", "");
	}

	/** Base address of the track site that uploads and searches go to. */
	public static String getEverytrailUrl() {
		return get("everytrail_url", "http://www.everytrail.com");
	}

	public static String getEverytrailUser() {
		return get("everytrail_user", "");
	}

	public static String getEverytrailPass() {
		return get("everytrail_pass", "");
	}

	public static String getEverytrailMapType() {
		return get("everytrail_map_type", "terrain");
	}

	public static String getMapMyTracksUrl() {
		return get("mapmytracks_url", "http://www.mapmytracks.com/api/");
	}

	public static String getMapMyTracksUser() {
		return get("mapmytracks_user", "");
	}

	public static String getMapMyTracksPass() {
		return get("mapmytracks_pass", "");
	}

	/** The activity an upload is filed under. */
	public static String getMapMyTracksAct() {
		return get("mapmytracks_act", "walking");
	}

	/** "public" or "private". */
	public static String getMapMyTracksPriPub() {
		return get("mapmytracks_pripub", "private");
	}

	public static String getTrainingsUrl() {
		return get("trainings_url", "https://trainingstagebuch.org/file/upload");
	}

	public static String getTrainingsUser() {
		return get("trainings_user", "");
	}

	public static String getTrainingsPass() {
		return get("trainings_pass", "");
	}
}
