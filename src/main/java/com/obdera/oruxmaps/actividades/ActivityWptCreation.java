package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.WaypointExtension;
import com.obdera.oruxmaps.misviews.ViewWptTipos;

import java.util.ArrayList;

/**
 * Edits the stored waypoint of extra poi_id: name, description, type, position, altitude and
 * extensions (text added here, any removed by a long press). OK stores it and answers with
 * wpt_id; cancel leaves it as it was.
 */
public class ActivityWptCreation extends Activity {

	private PuntoInteresMapa poi;
	private EditText etNombre, etDescr, etLat, etLon, etAlt;
	private Button btTipo;
	private LinearLayout lvExt;
	private int tipo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppStatus status = AppStatus.getInstance();
		status.setLocale();
		setContentView(R.layout.wpt_creation);
		poi = PuntoInteresMapa.poiFromDB(getIntent().getLongExtra("poi_id", -1));
		if (poi == null) {
			finish();
			return;
		}
		etNombre = (EditText) findViewById(R.id.Et_name);
		etDescr = (EditText) findViewById(R.id.Et_descr);
		etLat = (EditText) findViewById(R.id.Et_lat);
		etLon = (EditText) findViewById(R.id.Et_lon);
		etAlt = (EditText) findViewById(R.id.Et_alt);
		btTipo = (Button) findViewById(R.id.Sp_TipoWpt);
		lvExt = (LinearLayout) findViewById(R.id.Lv_extensions);
		etNombre.setText(poi.nombre);
		etDescr.setText(poi.descripcion);
		etLat.setText(String.valueOf(poi.lat));
		etLon.setText(String.valueOf(poi.lon));
		// the altitude is typed in the display unit
		etAlt.setText(String.valueOf((float) (poi.alt * status.coefUnitsAlt)));
		ponTipo(poi.tipo);
		for (WaypointExtension e : poi.extensiones)
			addExtensionLayout(e);
		btTipo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Dialog d = new Dialog(ActivityWptCreation.this);
				d.setContentView(new ViewWptTipos(ActivityWptCreation.this, new View.OnClickListener() {
					public void onClick(View v) {
						ponTipo(((PuntoInteresMapa.TiposWpts.TipoWpt) v.getTag()).id);
						d.dismiss();
					}
				}).get());
				d.show();
			}
		});
		findViewById(R.id.Bt_text).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final EditText et = new EditText(ActivityWptCreation.this);
				new AlertDialog.Builder(ActivityWptCreation.this).setTitle(R.string.txt_data).setView(et)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (et.getText().length() > 0) {
									WaypointExtension e = new WaypointExtension(WaypointExtension.TIPO.TEXTO, et.getText().toString(), 0);
									poi.extensiones.add(e);
									addExtensionLayout(e);
								}
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
		});
		findViewById(R.id.Bt_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				guarda();
			}
		});
		findViewById(R.id.Bt_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void ponTipo(int id) {
		tipo = id;
		PuntoInteresMapa.TiposWpts.TipoWpt tw = PuntoInteresMapa.tiposWpts.getTipoWpt(id);
		btTipo.setText(tw == null ? "" : tw.nombre);
	}

	private void addExtensionLayout(final WaypointExtension e) {
		final View sv = getLayoutInflater().inflate(R.layout.lista_wpt_ext, null);
		((TextView) sv.findViewById(R.id.Tv_url)).setText(e.getData());
		((ImageView) sv.findViewById(R.id.Iv_icon)).setBackgroundResource(e.tipo == WaypointExtension.TIPO.IMAGEN ? R.drawable.photo_file
				: e.tipo == WaypointExtension.TIPO.AUDIO ? R.drawable.audio_file : e.tipo == WaypointExtension.TIPO.VIDEO ? R.drawable.video_file : R.drawable.text_file);
		sv.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				poi.extensiones.remove(e);
				lvExt.removeView(sv);
				return true;
			}
		});
		lvExt.addView(sv);
	}

	private void guarda() {
		double lat, lon, alt;
		try {
			lat = Double.parseDouble(etLat.getText().toString());
			lon = Double.parseDouble(etLon.getText().toString());
			alt = Double.parseDouble(etAlt.getText().toString()) / AppStatus.getInstance().coefUnitsAlt;
			if (Math.abs(lat) > 90 || Math.abs(lon) > 180)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.error_coords, Toast.LENGTH_LONG).show();
			return;
		}
		poi.nombre = etNombre.getText().toString();
		poi.descripcion = etDescr.getText().toString();
		poi.tipo = tipo;
		poi.lat = lat;
		poi.lon = lon;
		poi.alt = (float) alt;
		ArrayList<PuntoInteresMapa> l = new ArrayList<PuntoInteresMapa>();
		l.add(poi);
		PuntoInteresMapa.updateDB(l);
		setResult(RESULT_OK, getIntent().putExtra("wpt_id", poi.id));
		finish();
	}
}
