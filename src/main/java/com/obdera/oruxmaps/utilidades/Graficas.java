/*
 * Packs the titles, the two series and the colours into an Intent and starts the chart library's
 * screen from the given activity.
 */
package com.obdera.oruxmaps.utilidades;

import android.app.Activity;
import android.content.Intent;

import org.achartengine.GraphicalActivity;
import org.achartengine.model.XYSeries;

/**
 * Opens the chart screen on one or two series.
 */
public class Graficas {

	public static void launchGrafica(Activity a, String title, String titleX, String titleY0, String titleY1, XYSeries serie0, XYSeries serie1, int bgColor, int letterColor) {
		Intent i = new Intent(a, GraphicalActivity.class);
		i.putExtra("title", title);
		i.putExtra("titleX", titleX);
		i.putExtra("titleY0", titleY0);
		i.putExtra("titleY1", titleY1);
		// These keys must match the ones the chart screen reads; if a key is renamed here, that
		// extra arrives missing.
		i.putExtra("serie0", serie0);
		i.putExtra("serie1", serie1);
		i.putExtra("bg", bgColor);
		i.putExtra("fg", letterColor);
		a.startActivity(i);
	}
}
