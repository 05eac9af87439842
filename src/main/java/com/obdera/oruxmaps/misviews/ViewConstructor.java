/*
 * Builds a vertical column of text lines for a waypoint, one line for each field that has a value.
 * After them comes one inflated row per attached extension, with an icon picked by the extension's
 * kind.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.WaypointExtension;

import java.text.DecimalFormat;

/**
 * Builds the views that show an object's data.
 */
public class ViewConstructor {

	/**
	 * The waypoint's name, type, description, position, altitude, date, the given distance text
	 * (when not null) and its extensions. The caller passes 0 and five nulls after the distance;
	 * nothing here reads them.
	 */
	public View dameViewWpt(Context c, PuntoInteresMapa p, int num, String distancia, Object... noUsados) {
		AppStatus status = AppStatus.getInstance();
		LinearLayout ll = new LinearLayout(c);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(16, 16, 16, 16);
		// This is null for an unknown type id, and linea then leaves out the type line.
		PuntoInteresMapa.TiposWpts.TipoWpt tw = PuntoInteresMapa.tiposWpts.getTipoWpt(p.tipo);
		DecimalFormat df = new DecimalFormat("0.000000");
		// There is no label, so the name heads the view on its own.
		linea(ll, null, p.nombre);
		linea(ll, c.getString(R.string.wpt_tipo), tw == null ? null : tw.nombre);
		linea(ll, c.getString(R.string.descripcion), p.descripcion);
		linea(ll, c.getString(R.string.lat), df.format(p.lat));
		linea(ll, c.getString(R.string.lon), df.format(p.lon));
		// The altitude in metres is multiplied by coefUnitsAlt and rounded to a whole number: with
		// a coefficient of 1, an altitude of 1234.4 shows as 1234 followed by unitsAlt.
		linea(ll, c.getString(R.string.altitud), new DecimalFormat("#").format(p.alt * status.coefUnitsAlt) + status.unitsAlt);
		linea(ll, c.getString(R.string.fecha), p.time == null ? null : DateFormat.format("yyyy-MM-dd kk:mm", p.time).toString());
		linea(ll, c.getString(R.string.distancia), distancia);
		for (WaypointExtension e : p.extensiones) {
			View sv = View.inflate(c, R.layout.lista_wpt_ext, null);
			((TextView) sv.findViewById(R.id.Tv_url)).setText(e.getData());
			ImageView icono = (ImageView) sv.findViewById(R.id.Iv_icon);
			// Any extension that is not an image, audio or video, TEXTO included, gets the text
			// icon.
			icono.setBackgroundResource(e.tipo == WaypointExtension.TIPO.IMAGEN ? R.drawable.photo_file : e.tipo == WaypointExtension.TIPO.AUDIO ? R.drawable.audio_file
					: e.tipo == WaypointExtension.TIPO.VIDEO ? R.drawable.video_file : R.drawable.text_file);
			ll.addView(sv);
		}
		return ll;
	}

	/**
	 * Null or empty values add nothing, so missing fields leave no blank line; the order of the
	 * calls above is the order on screen.
	 */
	private static void linea(LinearLayout ll, String etiqueta, String valor) {
		if (valor == null || valor.length() == 0)
			return;
		TextView tv = new TextView(ll.getContext());
		tv.setText(etiqueta == null ? valor : etiqueta + ": " + valor);
		ll.addView(tv);
	}
}
