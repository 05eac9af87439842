package com.obdera.oruxmaps.actividades;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Locale;

/**
 * The application: holds the display units and folders that the screens read, taken from the
 * default settings with metric defaults.
 */
public class AppStatus extends Application {

	private static AppStatus instance;

	public int versionAndroid = Build.VERSION.SDK_INT;
	public String unitsDist;
	public String unitsAlt;
	public String unitsVelo;
	/** Display units per metre. */
	public double coefUnitsDist;
	public double coefUnitsAlt;
	public VeloConverter veloConverter;
	/** Folder of track files; ends with a separator. */
	public String directorioRutas;
	public String directorioMapas;
	public boolean vibraBoton;
	public int modoOrden;
	public int graphBGColor;
	public int letterGraphColor;

	public static AppStatus getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		leePreferencias();
	}

	/**
	 * Reads units, folders and options from the settings.
	 */
	public void leePreferencias() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String dist = prefs.getString("units_dist", "km");
		unitsDist = " " + dist;
		coefUnitsDist = dist.equals("mi") ? 1 / 1609.344 : dist.equals("NM") ? 1 / 1852.0 : dist.equals("m") ? 1
				: dist.equals("ft") ? 3.2808399 : dist.equals("yd") ? 1.0936133 : 0.001;
		String alt = prefs.getString("units_alt", "m");
		unitsAlt = " " + alt;
		coefUnitsAlt = alt.equals("ft") ? 3.2808399 : 1;
		String velo = prefs.getString("units_velo", "km/h");
		unitsVelo = " " + velo;
		veloConverter = new VeloConverter(velo.contains("mi") || velo.equals("mph") ? 2.23693629 : velo.equals("kn") ? 1.94384449 : 3.6,
				velo.startsWith("min/"));
		File base = getExternalFilesDir(null);
		directorioRutas = carpeta(prefs.getString("dir_tracks", new File(base, "tracks").getAbsolutePath()));
		directorioMapas = carpeta(prefs.getString("dir_maps", new File(base, "mapfiles").getAbsolutePath()));
		vibraBoton = prefs.getBoolean("vibrate_buttons", false);
		modoOrden = Integer.parseInt(prefs.getString("wpt_sort_mode", "0"));
		graphBGColor = prefs.getInt("graph_bg_color", Color.WHITE);
		letterGraphColor = prefs.getInt("graph_letter_color", Color.BLACK);
	}

	private static String carpeta(String dir) {
		new File(dir).mkdirs();
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	/**
	 * Applies the language chosen in the settings, if any.
	 */
	public void setLocale() {
		String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("locale", "");
		if (lang.length() == 0)
			return;
		Locale.setDefault(new Locale(lang));
		Configuration config = new Configuration(getResources().getConfiguration());
		config.setLocale(Locale.getDefault());
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	/**
	 * Turns a speed in m/s into the display unit; a pace unit gives minutes per unit.
	 */
	public static class VeloConverter {
		private final double coef;
		private final boolean ritmo;

		public VeloConverter(double coef, boolean ritmo) {
			this.coef = coef;
			this.ritmo = ritmo;
		}

		public double convert(double ms) {
			if (!ritmo)
				return ms * coef;
			return ms > 0 ? 60 / (ms * coef) : 0;
		}

		public double coef() {
			return coef;
		}
	}
}
