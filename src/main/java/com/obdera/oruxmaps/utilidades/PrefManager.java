/*
 * Reads and writes app settings in the default SharedPreferences of the AppStatus context, and
 * most getters fall back to a fixed default when a key is unset. Each multitrack user list is kept
 * as one text, written by ServidorMultitrack.lista and parsed line by line by leeUsers. The
 * writers use apply, which updates the in-memory values at once and saves them to disk in the
 * background.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.actividades.ActivityMultitrack;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.integracion.multitrack.ServidorMultitrack;

import java.util.ArrayList;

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
	 * The elevation service: address pattern, XML tag of the heights, points per request.
	 */
	public static AltitudeTool.Servicio getAltitudeService() {
		SharedPreferences p = prefs();
		// The count is stored as text, so a value that is not a whole number makes parseInt throw
		// NumberFormatException. With nothing stored, each request carries 50 points and heights
		// are read from height tags.
		return new AltitudeTool.Servicio(p.getString("alt_serv_patt", AppStatus.getInstance().getString(R.string.def_alt_serv)),
				p.getString("alt_serv_tag", "height"), Integer.parseInt(p.getString("alt_serv_num", "50")));
	}

	/** Address of the multitrack server. */
	public static String getMultitrackUrl() {
		return prefs().getString("multitrack_url", "https://multitrack.ixdeto.com/multitrack");
	}

	/** The multitrack account: user (e-mail), password, nick; nulls when there is none. */
	public static String[] getMultitrackUser() {
		SharedPreferences p = prefs();
		return new String[] { p.getString("multitrack_user", null), p.getString("multitrack_pass", null),
				p.getString("multitrack_nick", null) };
	}

	public static void setMultitrackUser(String user, String pass, String nick) {
		// Passing null for any value removes that key, and getMultitrackUser then returns null for
		// it.
		prefs().edit().putString("multitrack_user", user).putString("multitrack_pass", pass)
				.putString("multitrack_nick", nick).apply();
	}

	public static ArrayList<ActivityMultitrack.User> getMultitrackCompartidos() {
		return leeUsers("multitrack_compartidos", ActivityMultitrack.TIPO.COMPARTIDOS);
	}

	public static ArrayList<ActivityMultitrack.User> getMultitrackDeseados() {
		return leeUsers("multitrack_deseados", ActivityMultitrack.TIPO.DESEADOS);
	}

	public static void setMultitrackCompartidos(ArrayList<ActivityMultitrack.User> users) {
		guardaUsers("multitrack_compartidos", users);
	}

	public static void setMultitrackDeseados(ArrayList<ActivityMultitrack.User> users) {
		guardaUsers("multitrack_deseados", users);
	}

	/** One user a line: id|nick|enabled (1 or 0). */
	private static ArrayList<ActivityMultitrack.User> leeUsers(String key, ActivityMultitrack.TIPO t) {
		ArrayList<ActivityMultitrack.User> users = new ArrayList<ActivityMultitrack.User>();
		// An empty setting splits into one empty line, which has too few fields, so the list comes
		// back empty.
		for (String linea : prefs().getString(key, "").split("\n")) {
			// The bar is escaped because split takes a regex; lines with fewer than three fields
			// are skipped, and any extra fields are ignored.
			String[] c = linea.split("\\|");
			if (c.length < 3)
				continue;
			ActivityMultitrack.User us = new ActivityMultitrack.User();
			us.id = c[0];
			us.nick = c[1];
			// Only the exact text 1 counts as enabled.
			us.enable = c[2].equals("1");
			// Each user is marked with the TIPO of the list it was read from.
			us.t = t;
			users.add(us);
		}
		return users;
	}

	private static void guardaUsers(String key, ArrayList<ActivityMultitrack.User> users) {
		// The stored text must keep the id|nick|enabled lines that leeUsers parses, or users are
		// lost on the next read.
		prefs().edit().putString(key, ServidorMultitrack.lista(users)).apply();
	}

	/**
	 * Used by the upload settings below, whose user and password defaults are empty text rather
	 * than null.
	 */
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

	/**
	 * The waypoint filter's last types and tracks: {types, tracks}, each a newline-separated list
	 * of names; empty when none were chosen.
	 */
	public static String[] getWptsFiltro() {
		// Each list comes back as one string, and splitting it into names is left to the caller.
		return new String[] { prefs().getString("wpts_filtro_tipos", ""), prefs().getString("wpts_filtro_tracks", "") };
	}

	public static void setWptsFiltro(String tipos, String tracks) {
		// Both keys go in one edit, so they are saved together.
		prefs().edit().putString("wpts_filtro_tipos", tipos).putString("wpts_filtro_tracks", tracks).apply();
	}
}
