/*
 * Shows statistics for one track: the track being recorded, the route being followed, or a track
 * loaded by id. The screen has summary figures for one segment or the whole track, an optional
 * table of fixed-distance splits, and charts of altitude, speed, incline and heart rate over
 * distance or time. onCreate picks the track, builds the views through setViews and then calls
 * setSegment(0). The options menu lets the user choose another segment from a dialog or start an
 * export. segmentSelected is shared by the summary labels and both chart builders: getGraphChart
 * for an interactive chart, and getGraph for bitmaps that the background export writes into an
 * HTML report and then zips.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.mapas.TrackLogger3;
import com.obdera.oruxmaps.utilidades.Analyzator;
import com.obdera.oruxmaps.utilidades.Graficas;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import com.obdera.oruxmaps.utilidades.Utilities;
import com.obdera.oruxmaps.utilidades.ZipperUtil;
import com.ixdeto.tinymob.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.achartengine.model.XYSeries;

/**
 * The track is loaded once in onCreate and every view is filled from it, so all methods below
 * assume tr is non-null and has at least one segment.
 */
public class ActivityStats extends Activity {
	/**
	 * Track whose figures and charts are shown; chosen from the intent extras in onCreate.
	 */
	private Track tr;
	/**
	 * Scroll view whose current width and height set the size of the bitmaps made by getGraph.
	 */
	private ScrollView sc;
	/**
	 * Report layout placed inside the frame; its width is split into six equal columns for the
	 * splits table.
	 */
	private RelativeLayout rl;
	/**
	 * Frame from the outer layout that hosts the inflated report.
	 */
	private FrameLayout ll;
	/**
	 * Spinner whose selected text is parsed as a number and used as the sampling interval for
	 * speed and incline charts.
	 */
	private Spinner sp;
	/**
	 * Kept as a field because disableHeart enables and disables it from outside setViews.
	 */
	private CheckBox rbhea;
	/**
	 * Shared application state, which supplies unit labels, conversion factors, colours and the
	 * routes directory.
	 */
	private AppStatus st;
	/**
	 * True while the splits table is visible; flipped on each tap of the splits header.
	 */
	private boolean muestraTramos;
	/**
	 * -1 means the whole track, otherwise an index into tr.segmentos; read by setSegment and by
	 * both chart builders.
	 */
	private int segmentSelected = -1;

	private final static String TAG = "oruxmaps--" + ActivityStats.class.getSimpleName() + "-->";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// AppStatus is fetched and its locale applied before any view is built, so strings and
		// formats below use that locale.
		super.onCreate(savedInstanceState);
		st = AppStatus.getInstance();
		st.setLocale();

		// On older platform versions the title bar is dropped before setContentView runs in
		// setViews, because window features must be requested before content is set.
		if (st.versionAndroid < Build.VERSION_CODES.HONEYCOMB)
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The extras decide the track source: "mainTrack" takes precedence over "mainRoute", and
		// without either the id in "track" is loaded, with -1 as the default.
		Intent i = getIntent();
		boolean mainTrack = i.getBooleanExtra("mainTrack", false);
		boolean mainRoute = i.getBooleanExtra("mainRoute", false);
		long trackId = i.getLongExtra("track", -1);
		TrackLogger trackActual = TrackLogger3.getTrackLogger();

		if (mainTrack) {
			this.tr = trackActual.track;
		} else if (mainRoute) {
			this.tr = RutaTracker.getRutaTracker().getTrack();
		} else {
			this.tr = Track.cargaTrack(trackId, true, true, false);
		}

		// setSegment(0) reads tr.segmentos.get(0), so a missing track or a track with no segments
		// closes the screen instead.
		if (tr == null || tr.segmentos.size() == 0) {
			this.finish();
		} else {
			setViews();
			setSegment(0);
		}
	}

	/**
	 * Fills the splits table: each segment is cut by Analyzator.analizaTramos into pieces of coef
	 * * dist metres, and one row is added per piece. Each row shows the cumulative distance, time,
	 * average speed, a speed value, and two altitude values. The rows are rebuilt from scratch
	 * each time the table is shown.
	 */
	private void displayPartials() {
		double dist = 0;
		String units = null;
		// The split unit follows the user's distance unit. Metric units use 1000 m, imperial units
		// use a statute mile, and " NM" uses a nautical mile, so columns read in km, mi or NM.
		if ((st.unitsDist.equals(" km")) || (st.unitsDist.equals(" m"))) {
			dist = 1000;
			units = " km";
		} else {
			if ((st.unitsDist.equals(" mi")) || (st.unitsDist.equals(" ft")) || (st.unitsDist.equals(" yd"))) {
				dist = 1609.344000614692;
				units = " mi";
			} else if (st.unitsDist.equals(" NM")) {
				dist = 1852.000001563088;
				units = " NM";
			}
		}

		// Long tracks get longer splits to keep the row count down. For example, a 150000 m track
		// exceeds 100000, so coef is 10 and with km units each row covers 10 km. Above 1000000 m,
		// each row covers 100 units.
		int coef = 1;
		if (tr.distanceTot > 1000000) {
			coef = 100;
		} else if (tr.distanceTot > 100000) {
			coef = 10;
		}

		// The table container is made visible before the widths are set; the header toggle in
		// setViews hides it again.
		LinearLayout llo = (LinearLayout) findViewById(R.id.rl_parciales);
		llo.setVisibility(View.VISIBLE);

		// Six columns share the report width equally. The same params object is applied to header,
		// units and value cells so the columns line up.
		int ancho = rl.getWidth() / 6;
		LinearLayout.LayoutParams llop = new LinearLayout.LayoutParams(ancho, LinearLayout.LayoutParams.WRAP_CONTENT);

		// cabeceras
		LinearLayout lloi = (LinearLayout) findViewById(R.id.include1);
		TextView tv = (TextView) lloi.findViewById(R.id.textView1);
		tv.setLayoutParams(llop);
		tv = (TextView) lloi.findViewById(R.id.textView2);
		tv.setLayoutParams(llop);
		tv = (TextView) lloi.findViewById(R.id.textView3);
		tv.setLayoutParams(llop);
		tv = (TextView) lloi.findViewById(R.id.textView4);
		tv.setLayoutParams(llop);
		tv = (TextView) lloi.findViewById(R.id.textView5);
		tv.setLayoutParams(llop);
		tv = (TextView) lloi.findViewById(R.id.textView6);
		tv.setLayoutParams(llop);

		// unidades
		lloi = (LinearLayout) findViewById(R.id.include2);
		tv = (TextView) lloi.findViewById(R.id.textView1);
		tv.setLayoutParams(llop);
		tv.setText(units);
		tv = (TextView) lloi.findViewById(R.id.textView2);
		tv.setLayoutParams(llop);
		tv.setText("mm:ss");
		tv = (TextView) lloi.findViewById(R.id.textView3);
		tv.setLayoutParams(llop);
		tv.setText(units + "/h");
		tv = (TextView) lloi.findViewById(R.id.textView4);
		tv.setLayoutParams(llop);
		tv.setText(st.unitsVelo);
		tv = (TextView) lloi.findViewById(R.id.textView5);
		tv.setLayoutParams(llop);
		tv.setText(st.unitsAlt);
		tv = (TextView) lloi.findViewById(R.id.textView6);
		tv.setLayoutParams(llop);
		tv.setText(st.unitsAlt);

		// valores
		LinearLayout sv = (LinearLayout) llo.findViewById(R.id.scrollView1);
		sv.removeAllViews();
		// The distance accumulator is reset per segment, so the first column restarts from the
		// split length at each new segment.
		for (Track.TrackSeg trckSeg : tr.segmentos) {
			// Each double[] in the result is one split. Index 0 is its distance, and index 2 is
			// its duration in milliseconds, as the formatting below shows. Indices 3 to 5 feed the
			// speed and altitude columns.
			ArrayList<double[]> res = Analyzator.analizaTramos(trckSeg, coef * dist);

			double acc = 0;
			for (double[] val : res) {
				LinearLayout lloNom = (LinearLayout) View.inflate(this, R.layout.itemtabla, null);
				sv.addView(lloNom);

				tv = (TextView) lloNom.findViewById(R.id.textView1);
				// Shows the running distance in split units. For example, two 1000 m splits in km
				// give 1.00 and then 2.00.
				acc += val[0];
				tv.setText(StringUtilities.df2.format(acc / dist));
				tv.setLayoutParams(llop);
				tv = (TextView) lloNom.findViewById(R.id.textView2);

				// Splits milliseconds into minutes and seconds by integer division. For example,
				// 330000 ms gives 330000 / 60000 = 5 minutes and (330000 - 300000) / 1000 = 30
				// seconds, shown as 05:30.
				tv.setText(StringUtilities.formatter00.format(((long) val[2]) / (60 * 1000)) + ":" + StringUtilities.formatter00.format((int) (((long) val[2]) - (((long) val[2]) / (60 * 1000)) * (60 * 1000)) / 1000));
				tv.setLayoutParams(llop);
				tv = (TextView) lloNom.findViewById(R.id.textView3);
				// 3.6 * 1000 * 1000 is the number of milliseconds in an hour, so this is split
				// units per hour. For example, 1000 m in 300000 ms with km gives 1 / (300000 /
				// 3600000) = 12 km/h.
				tv.setText(StringUtilities.df2.format(val[0] / dist / (val[2] / (3.6 * 1000.0 * 1000.0))));
				tv.setLayoutParams(llop);
				tv = (TextView) lloNom.findViewById(R.id.textView4);
				// This column goes through the user's speed converter, unlike the fixed
				// units-per-hour column beside it.
				tv.setText(StringUtilities.df2.format(st.veloConverter.convert(val[3])));
				tv.setLayoutParams(llop);
				tv = (TextView) lloNom.findViewById(R.id.textView5);
				tv.setText(StringUtilities.df2.format(val[4] * st.coefUnitsAlt));
				tv.setLayoutParams(llop);
				tv = (TextView) lloNom.findViewById(R.id.textView6);
				tv.setText(StringUtilities.df2.format(val[5] * st.coefUnitsAlt));
				tv.setLayoutParams(llop);
			}
		}
	}

	/**
	 * Inflates the report and wires up its controls. The splits header toggles the table, four
	 * checkboxes choose which series to chart, a radio button picks time or distance for the x
	 * axis, and a button launches the chart.
	 */
	private void setViews() {
		Window win = getWindow();
		win.setBackgroundDrawable(null);

		// Full-screen flags are set before setContentView, so the report uses the whole display.
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.informe_track_ruta_total);
		ll = (FrameLayout) findViewById(R.id.Ll_1);
		// The report body is inflated separately and added to the frame Ll_1, so the view ids
		// looked up below must exist in either this layout or the outer one.
		rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.informe_track_ruta, null);
		sc = (ScrollView) findViewById(R.id.Sc_1);
		ll.addView(rl);
		// The first tap builds and shows the splits table, and the next tap hides it; the flag is
		// flipped after the action so the next tap does the opposite.
		final View tvParciales = ll.findViewById(R.id.Tv_16_1);
		tvParciales.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (muestraTramos) {
					findViewById(R.id.rl_parciales).setVisibility(View.GONE);
				} else {
					displayPartials();
				}
				muestraTramos = !muestraTramos;
			}
		});

		RadioButton rb_t = (RadioButton) findViewById(R.id.Rb_time2);

		TextView tv_interval = (TextView) findViewById(R.id.Tv_text_sp);
		tv_interval.setText(getString(R.string.tex_interval) + ":" + st.unitsAlt);

		sp = (Spinner) findViewById(R.id.Sp_int);

		Button bt_2 = (Button) findViewById(R.id.Bt_view2);

		rbhea = (CheckBox) findViewById(R.id.Rb_hea);
		final CheckBox rbalt = (CheckBox) findViewById(R.id.Rb_alt);
		final CheckBox rbvel = (CheckBox) findViewById(R.id.Rb_vel);
		final CheckBox rbinc = (CheckBox) findViewById(R.id.Rb_inc);

		// no more than two graphs at once
		CompoundButton.OnCheckedChangeListener ock = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The dual-axis chart holds at most two series. When a third box is checked, the
				// first other checked box in the order altitude, heart, speed, incline is cleared,
				// and the box just touched is never the one cleared.
				int sum = ((rbalt.isChecked() ? 1 : 0) + (rbvel.isChecked() ? 1 : 0) + (rbinc.isChecked() ? 1 : 0) + (rbhea.isChecked() ? 1 : 0));
				if (sum > 2) {
					Toast.makeText(ActivityStats.this, R.string.no_mas_dos, Toast.LENGTH_LONG).show();
					// Calling setChecked(false) runs this listener again, but the count is then
					// two, so the check does not repeat.
					if (buttonView != rbalt && rbalt.isChecked()) {
						rbalt.setChecked(false);
					} else if (buttonView != rbhea && rbhea.isChecked()) {
						rbhea.setChecked(false);
					} else if (buttonView != rbvel && rbvel.isChecked()) {
						rbvel.setChecked(false);
					} else if (buttonView != rbinc && rbinc.isChecked()) {
						rbinc.setChecked(false);
					}
				}
			}
		};

		// One shared listener on all four boxes keeps the limit whichever box is changed.
		rbalt.setOnCheckedChangeListener(ock);
		rbvel.setOnCheckedChangeListener(ock);
		rbinc.setOnCheckedChangeListener(ock);
		rbhea.setOnCheckedChangeListener(ock);

		// Heart rate is charted only over time, so leaving time mode forces the heart box off.
		// Returning to time mode enables it again if the track has heart samples.
		rb_t.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					disableHeart(true);
				} else {
					disableHeart(false);
				}
			}
		});

		// Nothing happens unless at least one series is checked. The mode passed on is 1 for time
		// and 0 for distance.
		bt_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rbhea.isChecked() || rbalt.isChecked() || rbvel.isChecked() || rbinc.isChecked()) {
					int i = 0;
					RadioButton rb = (RadioButton) findViewById(R.id.Rb_time2);
					if (rb.isChecked()) {
						i = 1;
					}
					getGraphChart(rbhea.isChecked(), rbalt.isChecked(), rbvel.isChecked(), rbinc.isChecked(), i);
				}
			}
		});

	}

	/**
	 * forceOff forces heart off. Otherwise heart is enabled only if the track has a heart log
	 * with samples.
	 */
	private void disableHeart(boolean forceOff) {
		// Called from setSegment and from the time/distance radio button, so the heart box
		// reflects both the x-axis mode and the track's heart data.
		HeartLogger.HeartBeatLog hb = tr.getCurrentHeartLog();

		if (forceOff || hb == null || hb.bpm.size() == 0) {
			rbhea.setChecked(false);
			rbhea.setEnabled(false);
		} else {
			rbhea.setEnabled(true);
		}
	}

	/**
	 * Writes the summary labels for the whole track when val is -1, and otherwise for the segment
	 * at index val. Both branches format durations the same way and convert values with the user's
	 * distance, speed and altitude units. The index is stored first because the chart builders
	 * read it later.
	 */
	private void setSegment(int val) {
		segmentSelected = val;

		// Heart availability is re-evaluated on each segment change without forcing it off.
		disableHeart(false);

		AppStatus st = AppStatus.getInstance();
		TextView tv_nombre = (TextView) findViewById(R.id.Tv_nombre);
		TextView tv_horaIni = (TextView) findViewById(R.id.Tv_hora_ini);
		TextView tv_horaFin = (TextView) findViewById(R.id.Tv_hora_fin);
		TextView tv_distancia = (TextView) findViewById(R.id.Tv_dist);

		TextView tv_vMedia = (TextView) findViewById(R.id.Tv_avgspeed);
		TextView tv_vMax = (TextView) findViewById(R.id.Tv_maxspeed);

		TextView tv_altMax = (TextView) findViewById(R.id.Tv_maxalt);
		TextView tv_altMin = (TextView) findViewById(R.id.Tv_minalt);
		TextView tv_vUp = (TextView) findViewById(R.id.Tv_speedup);
		TextView tv_vDown = (TextView) findViewById(R.id.Tv_speeddown);
		TextView tv_incUp = (TextView) findViewById(R.id.Tv_upalt);
		TextView tv_incDown = (TextView) findViewById(R.id.Tv_downalt);
		TextView tv_tUp = (TextView) findViewById(R.id.Tv_timeup);
		TextView tv_tDown = (TextView) findViewById(R.id.Tv_timedown);
		TextView tv_vMedMov = (TextView) findViewById(R.id.Tv_avgspeedMov);
		TextView tv_tMov = (TextView) findViewById(R.id.Tv_timeMov);

		// -1 comes from the "all" entry in the segment dialog, which maps list position 0 to which
		// - 1.
		if (val == -1) {
			if (tr.nombre != null)
				tv_nombre.setText(tr.nombre);
			// The whole-track start uses tr.fechaInicio and the end uses the last point's time;
			// the end label is left unchanged when the track has no points.
			tv_horaIni.setText(DateFormat.format("MM/dd/yyyy kk:mm", tr.fechaInicio));
			PuntoTrack pt = tr.ultimoPunto();
			if (pt != null) {
				tv_horaFin.setText(DateFormat.format("MM/dd/yyyy kk:mm", pt.time));
			}
			// Total time is shown as hh:mm by integer division of milliseconds. For example,
			// 5400000 ms gives 5400000 / 3600000 = 1 hour and (5400000 - 3600000) / 60000 = 30
			// minutes, shown as 01:30.
			tv_distancia.setText(StringUtilities.df1.format(tr.distanceTot * st.coefUnitsDist) + st.unitsDist + " (" + StringUtilities.formatter00.format((tr.timeElapseTot / 3600000)) + ":" + StringUtilities.formatter00.format((int) ((tr.timeElapseTot - ((tr.timeElapseTot / 3600000) * 3600000)) / 60000)) + ")");
			// Moving time is the elapsed time minus the stopped time, formatted as hh:mm in the
			// same way.
			tv_tMov.setText(StringUtilities.formatter00.format((tr.timeElapseTot - tr.timeNoMovTot) / 3600000) + ":" + StringUtilities.formatter00.format((int) ((tr.timeElapseTot - tr.timeNoMovTot - ((tr.timeElapseTot - tr.timeNoMovTot) / 3600000) * 3600000) / 60000)));
			tv_vMedia.setText(StringUtilities.df1.format(st.veloConverter.convert(tr.avgSpeedTot)) + st.unitsVelo);
			tv_vMedMov.setText(StringUtilities.df1.format(st.veloConverter.convert(tr.avgSpeedMovTot)) + st.unitsVelo);
			tv_vMax.setText(StringUtilities.df1.format(st.veloConverter.convert(tr.maxSpeedTot)) + st.unitsVelo);

			// Altitude limits still at the integer sentinels mean no altitude was recorded, so no
			// altitude text is written for them.
			if (tr.minAltTot < Integer.MAX_VALUE)
				tv_altMin.setText(((int) (tr.minAltTot * st.coefUnitsAlt)) + st.unitsAlt);
			if (tr.maxAltTot > Integer.MIN_VALUE)
				tv_altMax.setText(((int) (tr.maxAltTot * st.coefUnitsAlt)) + st.unitsAlt);

			// Each rate is shown only when its time is positive, to avoid dividing by zero. For
			// example, 300 m climbed in 1800000 ms gives 300 * 3600000 / 1800000 = 600 per hour.
			tv_vUp.setText(tr.timeUpTot > 0 ? StringUtilities.df1.format(tr.upAltTot * st.coefUnitsAlt * 3600000.0 / tr.timeUpTot) + st.unitsAlt + "/h" : "-");
			tv_vDown.setText(tr.timeDownTot > 0 ? StringUtilities.df1.format(tr.downAltTot * st.coefUnitsAlt * 3600000.0 / tr.timeDownTot) + st.unitsAlt + "/h" : "-");
			tv_incUp.setText(((int) (tr.upAltTot * st.coefUnitsAlt)) + st.unitsAlt);
			tv_incDown.setText(((int) (tr.downAltTot * st.coefUnitsAlt)) + st.unitsAlt);
			// Climbing and descending times are split into whole hours and the remaining minutes.
			// For example, 4500000 ms gives 01:15.
			long h = tr.timeUpTot / 3600000;
			tv_tUp.setText(StringUtilities.formatter00.format(h) + ":" + StringUtilities.formatter00.format((tr.timeUpTot - (3600000 * h)) / 60000));
			h = tr.timeDownTot / 3600000;
			tv_tDown.setText(StringUtilities.formatter00.format(h) + ":" + StringUtilities.formatter00.format((tr.timeDownTot - (3600000 * h)) / 60000));

		} else {
			// A segment's end time is its start plus its elapsed time, not the time of its last
			// point as in the whole-track branch.
			Track.TrackSeg ts = tr.segmentos.get(val);

			// An unnamed segment shows the receptor string here. The dialog, however, labels only
			// the first entry that way and numbers the others.
			if (ts.name != null) {
				tv_nombre.setText(ts.name);
			} else {
				tv_nombre.setText(getString(R.string.receptor));
			}
			tv_horaIni.setText(DateFormat.format("MM/dd/yyyy kk:mm", ts.timeStart));
			tv_horaFin.setText(DateFormat.format("MM/dd/yyyy kk:mm", ts.timeStart + ts.timeElapse));

			tv_distancia.setText(StringUtilities.df1.format(ts.distance * st.coefUnitsDist) + st.unitsDist + " (" + StringUtilities.formatter00.format((ts.timeElapse / 3600000)) + ":" + StringUtilities.formatter00.format(
					(int) ((ts.timeElapse - ((ts.timeElapse / 3600000) * 3600000)) / 60000)) + ")");

			tv_vMedia.setText(StringUtilities.df1.format(st.veloConverter.convert(ts.avgSpeed)) + st.unitsVelo);
			tv_vMedMov.setText(StringUtilities.df1.format(st.veloConverter.convert(ts.avgSpeedMov)) + st.unitsVelo);

			tv_vMax.setText(StringUtilities.df1.format(st.veloConverter.convert(ts.maxSpeed)) + st.unitsVelo);

			if (ts.minAlt < Integer.MAX_VALUE)
				tv_altMin.setText(((int) (ts.minAlt * st.coefUnitsAlt)) + st.unitsAlt);
			if (ts.maxAlt > Integer.MIN_VALUE)
				tv_altMax.setText(((int) (ts.maxAlt * st.coefUnitsAlt)) + st.unitsAlt);

			// Each rate is shown only when its time is positive, or the division would be by zero.
			tv_vUp.setText(ts.timeUp > 0 ? StringUtilities.df1.format(ts.upAlt * st.coefUnitsAlt * 3600000.0 / ts.timeUp) + st.unitsAlt + "/h" : "-");
			tv_vDown.setText(ts.timeDown > 0 ? StringUtilities.df1.format(ts.downAlt * st.coefUnitsAlt * 3600000.0 / ts.timeDown) + st.unitsAlt + "/h" : "-");
			tv_tMov.setText(StringUtilities.formatter00.format((ts.timeElapse - ts.timeNoMov) / 3600000) + ":" + StringUtilities.formatter00.format((int) ((ts.timeElapse - ts.timeNoMov - ((ts.timeElapse - ts.timeNoMov) / 3600000) * 3600000) / 60000)));
			tv_incUp.setText(((int) (ts.upAlt * st.coefUnitsAlt)) + st.unitsAlt);
			tv_incDown.setText(((int) (ts.downAlt * st.coefUnitsAlt)) + st.unitsAlt);
			long h = ts.timeUp / 3600000;
			tv_tUp.setText(StringUtilities.formatter00.format(h) + ":" + StringUtilities.formatter00.format((ts.timeUp - (3600000 * h)) / 60000));

			h = ts.timeDown / 3600000;
			tv_tDown.setText(StringUtilities.formatter00.format(h) + ":" + StringUtilities.formatter00.format((ts.timeDown - (3600000 * h)) / 60000));
		}

	}

	/**
	 * Setting the icon is wrapped so that any failure, of any Throwable type, is ignored and the
	 * menu is still built without an icon.
	 */
	private void setIcon(SubMenu menu, int icon) {
		try {
			menu.setIcon(icon);
		} catch (Throwable e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids 499 and 30000 must match the cases in onOptionsItemSelected.
		SubMenu sb = menu.addSubMenu(Menu.NONE, 499, 0, getString(R.string.select_segment));
		setIcon(sb, android.R.drawable.ic_menu_set_as);

		sb = menu.addSubMenu(Menu.NONE, 30000, 0, getString(R.string.export_stats));
		setIcon(sb, android.R.drawable.ic_menu_save);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for unknown ids lets the platform handle other items; handled ids return
		// true.
		switch (item.getItemId()) {
		case 499:
			showDialog(2222);
			break;
		case 30000:
			export();
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog id 2222 is the one requested by showDialog for the segment menu entry. As a
		// managed dialog it is built on first show and reused, so its list reflects the segments
		// at that time.
		if (id == 2222) {
			int i = tr.segmentos.size();
			// One slot more than there are segments, because position 0 is the "all" entry.
			String segs[] = new String[i + 1];
			segs[0] = getString(R.string.all);
			for (int j = 1; j <= i; j++) {
				String name = tr.segmentos.get(j - 1).name;
				// The first segment is always labelled with the receptor string, whatever its
				// name. Later unnamed segments get the segment word plus their 1-based list
				// position; for example, the third segment appears as the segment word followed by
				// 3.
				if (j == 1) {
					segs[j] = getString(R.string.receptor);
				} else if (name == null) {
					segs[j] = getString(R.string.segmento)+" "+j;
				} else
					segs[j] = name;
			}
			return new AlertDialog.Builder(this).setTitle(R.string.select_segment).setItems(segs, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Shifting by one turns list positions into segment indices, with "all"
					// becoming -1.
					setSegment(which-1);
				}
			}).create();
		}
		return null;
	}

	/**
	 * Builds the export on a new thread after a toast warns that it takes a while. It writes an
	 * XHTML page with whole-track stats, a set of chart images over distance and then over time,
	 * the partials table and per-segment stats. The folder is then compressed into a zip beside
	 * it. Results are reported back with toasts through runOnUiThread.
	 */
	private void export() {
		Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_LONG).show();
		new Thread() {
			@Override
			public void run() {
				// The folder is named after the track with characters that are not allowed
				// replaced. If that folder exists, the current time in milliseconds is appended so
				// an earlier export is not reused.
				String name = "OruxMaps_" + Utilities.reemplazaCharNoValidos(tr.nombre);
				File f = new File(st.directorioRutas, name);
				if (f.exists()) {
					name = name + "_" + System.currentTimeMillis();
					f = new File(st.directorioRutas, name);
				}
				// If the folder cannot be created, the thread ends without writing anything and
				// shows no result toast.
				if (f.mkdir()) {
					File f2 = new File(f, "images");
					f2.mkdir();

					File page = new File(f, "index.html");
					try {
						FileOutputStream file = new FileOutputStream(page);

						// The page is written as UTF-8 to match the charset declared in its meta
						// tag.
						BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(file, "UTF8"));
						fw.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
						fw.write("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\n");
						fw.write("<head>\n");
						fw.write("<meta name=\"author\" content=\"OruxMaps\"/>\n");
						fw.write("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />\n");
						fw.write("</head>\n");
						fw.write("<body>\n");
						fw.write("<div align=\"center\">");
						fw.write(Utilities.generaStats(tr));
						fw.write("</div>");

						fw.write("<p align=\"center\">" + getString(R.string.graph_altitud) + ", " + getString(R.string.graph_incl) + ", " + getString(R.string.graph_velo) + " (" + getString(R.string.over_dist) + ") </p><br />");
						// Each chart is produced by getGraph, saved as a PNG in images, and
						// referenced by a relative src, so the page only renders correctly next to
						// its images folder. File names use the current milliseconds.
						Bitmap bm = getGraph(true, true, true, true, 0);
						String gname = "graph_" + System.currentTimeMillis() + ".png";
						fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
						File out = new File(f2, gname);
						imageToFile(out, bm);

						fw.write("<p align=\"center\">" + getString(R.string.graph_altitud) + " (" + getString(R.string.over_dist) + ") </p><br />");
						bm = getGraph(false, true, false, false, 0);
						gname = "graph_" + System.currentTimeMillis() + ".png";
						fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
						out = new File(f2, gname);
						imageToFile(out, bm);

						fw.write("<p align=\"center\">" + getString(R.string.graph_velo) + " (" + getString(R.string.over_dist) + ") </p><br />");
						bm = getGraph(false, false, true, false, 0);
						gname = "graph_" + System.currentTimeMillis() + ".png";
						fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
						out = new File(f2, gname);
						imageToFile(out, bm);

						fw.write("<p align=\"center\">" + getString(R.string.graph_incl) + " (" + getString(R.string.over_dist) + ") </p><br />");
						bm = getGraph(false, false, false, true, 0);
						gname = "graph_" + System.currentTimeMillis() + ".png";
						fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
						out = new File(f2, gname);
						imageToFile(out, bm);

						// modo 1
						fw.write("<p align=\"center\">" + getString(R.string.graph_altitud) + ", " + getString(R.string.graph_heart) + ", " + getString(R.string.graph_incl) + ", " + getString(R.string.graph_velo)
								+ " (" + getString(R.string.over_time) + ") </p><br />");
						bm = getGraph(true, true, true, true, 1);
						gname = "graph_" + System.currentTimeMillis() + ".png";
						fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
						out = new File(f2, gname);
						imageToFile(out, bm);

						// With only heart selected, getGraph returns null unless the track has
						// heart samples, so this section appears only for tracks with a heart log.
						bm = getGraph(true, false, false, false, 1);
						if (bm != null) {
							fw.write("<p align=\"center\">" + getString(R.string.graph_heart) + " (" + getString(R.string.over_time) + ") </p><br />");
							gname = "graph_" + System.currentTimeMillis() + ".png";
							fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
							out = new File(f2, gname);
							imageToFile(out, bm);
						}

						fw.write("<p align=\"center\">" + getString(R.string.graph_altitud) + " (" + getString(R.string.over_time) + ") </p><br />");
						bm = getGraph(false, true, false, false, 1);
						gname = "graph_" + System.currentTimeMillis() + ".png";
						fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
						out = new File(f2, gname);
						imageToFile(out, bm);

						fw.write("<p align=\"center\">" + getString(R.string.graph_velo) + " (" + getString(R.string.over_time) + ") </p><br />");
						bm = getGraph(false, false, true, false, 1);
						gname = "graph_" + System.currentTimeMillis() + ".png";
						fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
						out = new File(f2, gname);
						imageToFile(out, bm);

						fw.write("<p align=\"center\">" + getString(R.string.graph_incl) + " (" + getString(R.string.over_time) + ") </p><br />");
						bm = getGraph(false, false, false, true, 1);
						gname = "graph_" + System.currentTimeMillis() + ".png";
						fw.write("<p align=\"center\"><img src=\"images/" + gname + "\" align=\"center\" /></p><br /><br /><br />");
						out = new File(f2, gname);
						imageToFile(out, bm);

						fw.write("<p align=\"center\">" + getString(R.string.parciales) + "</p><br />");
						fw.write("<div align=\"center\">" + Utilities.generaStatsPartials(tr) + "</div><br />");

						// Per-segment stats are added only when the track has more than one
						// segment, since with one they would repeat the totals above.
						if (tr.segmentos.size() > 1) {
							fw.write("<h2 align=\"center\">" + getString(R.string.segmento) + "</h2><br />");
							fw.write("<div align=\"center\">");
							for (Track.TrackSeg seg : tr.segmentos) {
								fw.write(Utilities.generaStats(seg));
							}
							fw.write("</div><br />");
						}

						fw.write("</body>\n");
						fw.write("</html>\n");
						// The writer is closed before zipping so the page is complete on disk when
						// it is compressed.
						fw.flush();
						fw.close();
						// The zip is written in the parent of the export folder as name.zip. A zip
						// failure is only logged, and the success toast below is still shown.
						try {
							ZipperUtil z = new ZipperUtil();
							z.compressDirectory(f.getAbsolutePath(), f.getParent() + File.separator + name + ".zip", true);
						} catch (Exception e) {
							Log.e(TAG, "error zipping-->" + tr.nombre);
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.stats_exported_ok, Toast.LENGTH_SHORT).show();
							}
						});
					} catch (Exception e) {
						// Any failure while writing the page ends here, and the user sees the
						// failure toast on the UI thread.
						Log.e("oruxmaps-->", "error creando stats:" + f);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.stats_exported_ko, Toast.LENGTH_SHORT).show();
							}
						});

					}
				}
			}
		}.start();

	}

	/**
	 * Writes a bitmap as PNG, whose format is lossless and ignores the quality argument. Any
	 * exception is swallowed, so a failed image leaves the page referring to a missing file.
	 */
	private void imageToFile(File filename, Bitmap bmp) {
		try {
			FileOutputStream out = new FileOutputStream(filename);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds up to two XYSeries from the selected measures and hands them to
	 * Graficas.launchGrafica for an interactive dual-axis chart. The first series built goes on
	 * axis 0 and the next on axis 1, in the order altitude, speed, incline, heart. Each measure
	 * covers the selected segment, or all segments joined end to end.
	 */
	private void getGraphChart(boolean rbhea, boolean rbalt, boolean rbvel, boolean rbinc, int modo) {
		String titleX;
		double coefX;
		// In distance mode x is scaled by the distance-unit factor. In time mode, x in
		// milliseconds is multiplied by 1 / 60000 to give minutes; for example, 90000 ms plots at
		// 1.5.
		if (modo == 0) {
			String unitsX = st.unitsDist;
			titleX = "d (" + unitsX + " )";
			coefX = st.coefUnitsDist;
		} else {
			titleX = "t (m)";
			coefX = 1.0 / 60.0 / 1000.0;

		}

		// The spinner shows the interval in the user's altitude unit, so dividing by the altitude
		// factor converts it back into the unit the Analyzator calls take.
		float intervalo = (float) (Float.parseFloat(sp.getSelectedItem().toString()) / st.coefUnitsAlt);

		int cont = tr.segmentos.size();
		ArrayList<float[]> xx = new ArrayList<float[]>(cont);
		ArrayList<float[]> yy = new ArrayList<float[]>(cont);

		// serie0 == null is the test the later blocks use to decide whether their series goes on
		// the first or the second axis.
		XYSeries serie0 = null;
		XYSeries serie1 = null;

		String y0title = null;
		String y1title = null;
		int i = 0;

		// ******************************ALTITUD***************************************************
		if (rbalt) {
			for (int j = 0; j < cont; j++) {
				if (segmentSelected == -1 || j == segmentSelected) {
					Analyzator.Wrapper wp = Analyzator.calculaAltGraph(tr.segmentos.get(j).trackPoints, null, modo);
					xx.add(wp.x);
					yy.add(wp.y);
				}
			}

			XYSeries ss=null;
			
			// i is never changed from 0, so altitude, when selected, always takes the first axis.
			if (i == 0) {
				serie0 = new XYSeries("Alt", 0);
				ss=serie0;
				y0title = st.unitsAlt;
			} else {
				serie1 = new XYSeries("Alt", 1);
				ss=serie1;
				y1title = st.unitsAlt;
			}

			// Segments are joined by shifting each one's x values by the sum of the previous
			// segments' last x values. For example, if the first segment ends at x = 2000, a
			// second one running 0 to 1500 is plotted from 2000 to 3500.
			double sum=0;
			for (int l = 0; l < xx.size(); l++) {
				float x[] = xx.get(l);
				float y[] = yy.get(l);

				for (int k = 0; k < x.length; k++) {
					ss.add((x[k]+sum)*coefX, y[k] * st.coefUnitsAlt);
				}						
				// An empty segment adds no offset, so the next segment continues from the same
				// place.
				if (x.length>0) {
					sum+=x[x.length-1];
				}
			}

		}

		// *********************************VELO************************************************
		if (rbvel) {
			xx.clear();
			yy.clear();
			for (int j = 0; j < cont; j++) {
				if (segmentSelected == -1 || j == segmentSelected) {
					Analyzator.Wrapper wp = Analyzator.calculaVelosGraph(tr.segmentos.get(j).trackPoints, modo, intervalo);
					xx.add(wp.x);
					yy.add(wp.y);
				}
			}
			XYSeries ss=null;
			// Speed takes the first axis only when altitude was not selected; otherwise it becomes
			// the second series.
			if (serie0 == null) {
				serie0 = new XYSeries("Vel", 0);
				ss=serie0;
				y0title = st.unitsVelo;
			} else {
				serie1 = new XYSeries("Vel", 1);
				ss=serie1;
				y1title = st.unitsVelo;
			}
			
			double sum=0;
			for (int l = 0; l < xx.size(); l++) {
				float x[] = xx.get(l);
				float y[] = yy.get(l);

				for (int k = 0; k < x.length; k++) {
					ss.add((x[k]+sum)*coefX, st.veloConverter.convert(y[k]));
				}						
				if (x.length>0) {
					sum+=x[x.length-1];
				}
				
			}
		}
		// ********************************INCLINACION*********************************************
		if (rbinc) {
			xx.clear();
			yy.clear();
			for (int j = 0; j < cont; j++) {
				if (segmentSelected == -1 || j == segmentSelected) {
					Analyzator.Wrapper wp = Analyzator.calculaInclGraph(tr.segmentos.get(j).trackPoints, modo, intervalo);
					xx.add(wp.x);
					yy.add(wp.y);
				}
			}
			XYSeries ss=null;
			
			if (serie0 == null) {
				serie0 = new XYSeries("Incl", 0);
				ss=serie0;
				y0title = " %";
			} else {
				serie1 = new XYSeries("Incl", 1);
				ss=serie1;
				y1title = " %";
			}
			
			double sum=0;
			for (int l = 0; l < xx.size(); l++) {
				float x[] = xx.get(l);
				float y[] = yy.get(l);

				for (int k = 0; k < x.length; k++) {
					// Incline values are multiplied by 100 to plot as percent. For example, 0.05
					// is plotted as 5.
					ss.add((x[k]+sum)*coefX, y[k] * 100.0);
				}						
				if (x.length>0) {
					sum+=x[x.length-1];
				}
			}
		}

		// ******************HEART********************************************************
		HeartLogger.HeartBeatLog hb = tr.getCurrentHeartLog();
		// Heart rate is charted only in time mode and only when the current heart log has samples,
		// matching what disableHeart allows.
		if (rbhea && modo == 1 && hb != null && hb.bpm.size() > 0) {
			xx.clear();
			yy.clear();

			long from = 0;
			long to = 0;

			boolean match = false;
			for (int j = 0; j < cont; j++) {
				// Heart samples are taken over each segment's time window, from its first point to
				// its last point; from and to stay 0 for an empty segment.
				if (segmentSelected == -1 || j == segmentSelected) {
					int size = tr.segmentos.get(j).trackPoints.size();
					if (size > 0) {
						from = tr.segmentos.get(j).trackPoints.get(0).time;
						to = tr.segmentos.get(j).trackPoints.get(size - 1).time;

					}

					if (hb != null) {
						Analyzator.Wrapper wp = Analyzator.calculaBpmGraph(hb, 0, from, to);
						if (wp.x != null && wp.x.length > 0) {
							xx.add(wp.x);
							yy.add(wp.y);
							match = true;
						}
					}

					// When showing the whole track and a segment has no heart samples, a single
					// point at (to - from, 0) is added. This shifts the next segment by this
					// segment's duration, so the heart series stays aligned in time with the other
					// series. For example, a 600000 ms segment without samples moves the next
					// segment 600000 ms to the right.
					if (!match && segmentSelected == -1) {
						Analyzator.Wrapper wp = new Analyzator.Wrapper();
						wp.x = new float[1];
						wp.x[0] = (to - from);
						wp.y = new float[1];
						wp.y[0] = 0;
						xx.add(wp.x);
						yy.add(wp.y);
					}
					// match and the window are reset per segment, so one segment's result does not
					// carry into the next.
					match = false;
					from = 0;
					to = 0;
				}
			}

			XYSeries ss=null;
			
			if (serie0 == null) {
				serie0 = new XYSeries("Bpm", 0);
				ss=serie0;
				y0title = "Bpm";
			} else {
				serie1 = new XYSeries("Bpm", 1);
				ss=serie1;
				y1title = "Bpm";
			}
			
			double sum=0;
			for (int l = 0; l < xx.size(); l++) {
				float x[] = xx.get(l);
				float y[] = yy.get(l);

				for (int k = 0; k < x.length; k++) {
					ss.add((x[k]+sum)*coefX, y[k]);
				}						
				if (x.length>0) {
					sum+=x[x.length-1];
				}
			}

		}

		// An empty title is passed. The second series and its title stay null when only one
		// measure was selected.
		Graficas.launchGrafica(this, "", titleX, y0title, y1title, serie0, serie1, st.graphBGColor, st.letterGraphColor);

	}
	
	/**
	 * Renders the selected measures into a single bitmap through repeated Analyzator.graficaAlt
	 * calls. Each call receives the bitmap so far and a running slot index pos, and its result
	 * replaces bm. The method returns null when no selected measure applies, for example heart
	 * alone in distance mode or heart alone without samples, and export uses that null to skip the
	 * heart section.
	 */
	private Bitmap getGraph(boolean rbhea, boolean rbalt, boolean rbvel, boolean rbinc, int modo) {
		Bitmap bm = null;
		String titleX;
		String unitsX;
		float coefX;
		Analyzator.Formatter form;
		// In distance mode, tick labels use the default formatter and the distance-unit factor. In
		// time mode x stays in milliseconds and the labels are formatted as hh:mm.
		if (modo == 0) {
			unitsX = st.unitsDist;
			titleX = "d";
			coefX = (float) st.coefUnitsDist;
			form = new Analyzator.Formatter();
		} else {
			unitsX = "";
			titleX = "t";
			coefX = 1;
			form = new Analyzator.Formatter() {
				@Override
				public String formatea(float val) {
					// Tick labels in milliseconds become hours and minutes. For example, 5400000
					// gives h = 1 and (5400000 - 3600000) / 60000 = 30, shown as 01:30.
					int h = (int) (val / 3600000f);
					int m = (int) val; // en milis
					return StringUtilities.formatter00.format(h) + ":" + StringUtilities.formatter00.format((m - 3600000 * h) / 60000);
				}
			};
		}

		// The bitmap takes the scroll view's current size, so its dimensions depend on the view
		// having been laid out.
		int ancho = sc.getWidth();
		int alto = sc.getHeight();

		// Width and height are swapped when the view is taller than it is wide, so the bitmap is
		// always at least as wide as it is high in either orientation.
		if (alto > ancho) { // landscape and portrait
			int temp = alto;
			alto = ancho;
			ancho = temp;
		}

		// Same conversion as in getGraphChart: the spinner value in display altitude units is
		// turned back into the unit the Analyzator calls take.
		float intervalo = (float) (Float.parseFloat(sp.getSelectedItem().toString()) / st.coefUnitsAlt);

		int cont = tr.segmentos.size();
		ArrayList<float[]> xx = new ArrayList<float[]>(cont);
		ArrayList<float[]> yy = new ArrayList<float[]>(cont);

		// The range starts at the opposite extremes, so the first segment's max and min always
		// replace them. Each later measure resets them before folding in its own segments.
		float maxVal = -Float.MAX_VALUE;
		float minVal = Float.MAX_VALUE;
		// Screen density is passed so the drawing code can scale sizes for the display.
		float dips = getResources().getDisplayMetrics().density;

		// pos counts the measures already drawn and goes up after each one.
		int pos = 0;

		// ******************************ALTITUD***************************************************
		if (rbalt) {
			for (int j = 0; j < cont; j++) {
				if (segmentSelected == -1 || j == segmentSelected) {
					Analyzator.Wrapper wp = Analyzator.calculaAltGraph(tr.segmentos.get(j).trackPoints, null, modo);
					xx.add(wp.x);
					yy.add(wp.y);
					if (wp.maxVal > maxVal)
						maxVal = wp.maxVal;
					if (wp.minVal < minVal)
						minVal = wp.minVal;
				}
			}
			// Altitude is drawn with the altitude-unit factor and the min and max found over the
			// included segments.
			bm = Analyzator.graficaAlt(bm, dips, "Alt", st.unitsAlt, (float) st.coefUnitsAlt, titleX, unitsX, coefX, form, pos, xx, yy, ancho, alto, maxVal, minVal, -1);
			pos++;

		}

		// *********************************VELO************************************************
		if (rbvel) {
			xx.clear();
			yy.clear();
			// The range is reset so speed limits are not mixed with altitude limits.
			maxVal = -Float.MAX_VALUE;
			minVal = Float.MAX_VALUE;
			for (int j = 0; j < cont; j++) {
				if (segmentSelected == -1 || j == segmentSelected) {
					Analyzator.Wrapper wp = Analyzator.calculaVelosGraph(tr.segmentos.get(j).trackPoints, modo, intervalo);
					xx.add(wp.x);
					yy.add(wp.y);
					if (wp.maxVal > maxVal)
						maxVal = wp.maxVal;
					if (wp.minVal < minVal)
						minVal = wp.minVal;
				}
			}
			float coefUnitsVelo;
			String unitsVelo;
			// Pace units, which read as minutes per distance, are plotted as a speed instead: km/h
			// for min/km and mph for min/mi, each with a fixed factor. Other units use the
			// converter's own factor.
			if (st.unitsVelo.equals(" min/km")) {
				unitsVelo = " km/h";
				coefUnitsVelo = 3.6f;
			} else if (st.unitsVelo.equals(" min/mi")) {
				unitsVelo = " mph";
				coefUnitsVelo = 2.23693629f;
			} else {
				unitsVelo = st.unitsVelo;
				coefUnitsVelo = (float) st.veloConverter.coef();
			}
			// The minimum passed for speed is 0, so the speed axis starts at zero whatever the
			// slowest value was.
			bm = Analyzator.graficaAlt(bm, dips, "Vel", unitsVelo, coefUnitsVelo, titleX, unitsX, coefX, form, pos, xx, yy, ancho, alto, maxVal, 0, -1);
			pos++;

		}
		// ********************************INCLINACION*********************************************
		if (rbinc) {
			xx.clear();
			yy.clear();
			maxVal = -Float.MAX_VALUE;
			minVal = Float.MAX_VALUE;
			for (int j = 0; j < cont; j++) {
				if (segmentSelected == -1 || j == segmentSelected) {
					Analyzator.Wrapper wp = Analyzator.calculaInclGraph(tr.segmentos.get(j).trackPoints, modo, intervalo);
					xx.add(wp.x);
					yy.add(wp.y);
					if (wp.maxVal > maxVal)
						maxVal = wp.maxVal;
					if (wp.minVal < minVal)
						minVal = wp.minVal;
				}
			}
			// A factor of 100 draws incline as percent, in the same way the interactive chart
			// multiplies by 100.
			bm = Analyzator.graficaAlt(bm, dips, "Incl", " %", 100, titleX, unitsX, coefX, form, pos, xx, yy, ancho, alto, maxVal, minVal, -1);
			pos++;
		}

		// ******************HEART********************************************************
		HeartLogger.HeartBeatLog hb = tr.getCurrentHeartLog();
		// Heart needs time mode and samples. Empty segments get the same zero-valued placeholder
		// as in getGraphChart, which keeps whole-track timing aligned.
		if (rbhea && modo == 1 && hb != null && hb.bpm.size() > 0) {
			xx.clear();
			yy.clear();
			maxVal = -Float.MAX_VALUE;
			minVal = Float.MAX_VALUE;
			long from = 0;
			long to = 0;
			boolean match = false;
			for (int j = 0; j < cont; j++) {
				if (segmentSelected == -1 || j == segmentSelected) {
					int size = tr.segmentos.get(j).trackPoints.size();
					if (size > 0) {
						from = tr.segmentos.get(j).trackPoints.get(0).time;
						to = tr.segmentos.get(j).trackPoints.get(size - 1).time;
					}

					if (hb != null) {
						Analyzator.Wrapper wp = Analyzator.calculaBpmGraph(hb, 0, from, to);
						if (wp.x != null && wp.x.length > 0) {
							xx.add(wp.x);
							yy.add(wp.y);
							if (wp.maxVal > maxVal)
								maxVal = wp.maxVal;
							if (wp.minVal < minVal)
								minVal = wp.minVal;
							match = true;
						}
					}

					// The placeholder is added without updating maxVal or minVal, so its zero
					// value does not stretch the heart range.
					if (!match && segmentSelected == -1) {
						Analyzator.Wrapper wp = new Analyzator.Wrapper();
						wp.x = new float[1];
						wp.x[0] = (to - from);
						wp.y = new float[1];
						wp.y[0] = 0;
						xx.add(wp.x);
						yy.add(wp.y);
					}
					match = false;
					from = 0;
					to = 0;
				}
			}
			// Heart is drawn with factor 1 and a blank unit label, since bpm values are plotted as
			// they are.
			bm = Analyzator.graficaAlt(bm, dips, "Bpm", " ", 1, titleX, unitsX, coefX, form, pos, xx, yy, ancho, alto, maxVal, minVal, -1);
			return bm;
		}

		return bm;
	}

}
