package com.obdera.oruxmaps.utilidades;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdeto.tinymob.R;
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
	 * The elevation service: address pattern, XML tag of the heights, points per request.
	 */
	public static AltitudeTool.Servicio getAltitudeService() {
		SharedPreferences p = prefs();
		return new AltitudeTool.Servicio(p.getString("alt_serv_patt", AppStatus.getInstance().getString(R.string.def_alt_serv)),
				p.getString("alt_serv_tag", "height"), Integer.parseInt(p.getString("alt_serv_num", "50")));
	}
}
