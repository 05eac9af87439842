/*
 * Builds a scrollable column with one clickable text per waypoint type, and every text shares the
 * one listener.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdera.oruxmaps.mapas.PuntoInteresMapa;

/**
 * The waypoint types as a list; each item is tagged with its TipoWpt and calls the listener when
 * clicked.
 */
public class ViewWptTipos {

	private final Context context;
	private final View.OnClickListener listener;

	public ViewWptTipos(Context context, View.OnClickListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public View get() {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		PuntoInteresMapa.TiposWpts.TipoWpt tw;
		// Asks for ids 1, 2, 3 and so on, and stops at the first id with no type, so a gap in the
		// ids hides every type after it.
		for (int i = 1; (tw = PuntoInteresMapa.tiposWpts.getTipoWpt(i)) != null; i++) {
			TextView tv = new TextView(context);
			tv.setText(tw.nombre);
			tv.setPadding(24, 16, 24, 16);
			// The tag is how the shared listener tells which type was tapped.
			tv.setTag(tw);
			tv.setOnClickListener(listener);
			ll.addView(tv);
		}
		ScrollView sv = new ScrollView(context);
		sv.addView(ll);
		return sv;
	}
}
