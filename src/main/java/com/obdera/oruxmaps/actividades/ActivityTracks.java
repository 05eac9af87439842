/*
 * Shows the stored track logs in a list that can be sorted, filtered, selected, exported, merged,
 * deleted and sent by email, and hands chosen tracks back to the calling activity through result
 * codes. The full list is read from the database on a background thread into trackMaster.
 * tracksView holds a shallow copy that sorting and filtering rearrange and the adapter draws; both
 * lists share the same Track objects, so selection flags survive a filter reset. Tapping a row
 * opens a quick-action popup for that track, while the top buttons, the options menu and numbered
 * managed dialogs act on every selected track. Slow work such as loading, saving, deleting and
 * altitude correction runs off the main thread and reports back through the handler, runOnUiThread
 * or safeToast.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.Track.TrackSeg;
import com.obdera.oruxmaps.utilidades.AltitudeTool;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.SoundPlayer;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import com.obdera.oruxmaps.utilidades.Utilities;
import com.ixdeto.tinymob.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * As a ListActivity it binds its list through getListView and setListAdapter, so the music_picker
 * layout must contain the list view id that ListActivity expects.
 */
public class ActivityTracks extends ListActivity {

	/**
	 * Every track from the last database load, in reversed load order; filter resets start again
	 * from a copy of it.
	 */
	private ArrayList<Track> trackMaster;
	/**
	 * Tracks currently shown, in display order; sorting and each filter reorder or replace it, and
	 * the adapter reads it by position.
	 */
	private ArrayList<Track> tracksView;
	/**
	 * Last dialog passed through onPrepareDialog, dismissed in onPause.
	 */
	private Dialog curDialog;
	private AppStatus status;
	/**
	 * Set only on the main thread once a load finishes and cleared at each initList call, so the
	 * buttons, menu and export do nothing while a load runs.
	 */
	private boolean inicializado;
	/**
	 * Id from the caller's "track" extra, -1 when absent; deleting that track from this screen is
	 * refused.
	 */
	private long track;
	/**
	 * Track whose row was last tapped; the quick actions and dialogs 5, 199, 222 and 5445445 act
	 * on it.
	 */
	private Track trackSelected;
	/**
	 * Set by both displayProgressDialog variants and cleared by dismissDialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Distances get at most two decimals, e.g. 3.14159 shows as 3.14 and 2.5 as 2.5.
	 */
	private DecimalFormat df2 = new DecimalFormat("#.##");
	/**
	 * Title view of the top bar; it doubles as the close button and as the anchor of the
	 * quick-action popup.
	 */
	private TextView anchor;

	/**
	 * Popup for the tapped row; dismissQa sets it back to null.
	 */
	private QuickAction qa;
	private View mProgressContainer;
	private ListView mListContainer;
	/**
	 * Type names ticked in dialog 3322, added and removed as the boxes change.
	 */
	private ArrayList<String> tiposTrack = new ArrayList<String>();
	/**
	 * Caller's position extras, 0 when absent; dialog 2222 uses them as fallback coordinates.
	 */
	private double lat;
	private double lon;
	/**
	 * Count of selected tracks taken by loadTracks and shown in the warning of dialog 44444.
	 */
	private int numTracks;

	/**
	 * Result code sent when one track is chosen to open; its id goes back in the "track" extra.
	 */
	public static final int OPEN = 363;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		status = AppStatus.getInstance();
		// requestWindowFeature has to run before setContentView, so the title is removed here, and
		// only before Honeycomb.
		if (status.versionAndroid < Build.VERSION_CODES.HONEYCOMB)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		status.setLocale();

		track = getIntent().getLongExtra("track", -1);
		lat = getIntent().getDoubleExtra("lat", 0);
		lon = getIntent().getDoubleExtra("lon", 0);

		setContentView(R.layout.music_picker);
		anchor = (TextView) findViewById(R.id.orux_n);
		anchor.setText("Tracks");

		mProgressContainer = findViewById(R.id.progressContainer);
		mListContainer = getListView();
		mListContainer.setFastScrollEnabled(true);
		mListContainer.setItemsCanFocus(false);
		mListContainer.setTextFilterEnabled(false);
		// Saved list state is not restored because initList rebuilds the list from the database on
		// every create.
		mListContainer.setSaveEnabled(false);

		LinearLayout lnrLoUp = (LinearLayout) findViewById(R.id.Ll_sup);
		placeUpButtons(lnrLoUp);

		initList(savedInstanceState);

	}

	/**
	 * Inflates the button bar into the given layout and wires one listener to all its buttons:
	 * bt0_n returns the selected tracks, bt1_n exports, bt2_n deletes the selected tracks, bt3_n
	 * merges and orux_n closes the screen.
	 */
	private void placeUpButtons(LinearLayout lnrLoUp) {
		getLayoutInflater().inflate(R.layout.botones_n_tracks, lnrLoUp);

		View buttonRoute = findViewById(R.id.bt1_n);
		View buttonWpt = findViewById(R.id.bt2_n);
		View buttonOrux = findViewById(R.id.orux_n);
		View buttonMerge = findViewById(R.id.bt3_n);
		View buttonVer = findViewById(R.id.bt0_n);

		OnClickListener bocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks before the first load finishes are dropped, since tracksView is still
				// null then.
				if (!inicializado)
					return;
				if (status.vibraBoton)
					SoundPlayer.vibra2();
				switch (v.getId()) {
				case R.id.bt0_n:
					loadTracks(true);
					break;

				case R.id.bt1_n:
					showDialog(499);
					break;

				case R.id.bt2_n:
					showDialog(210);
					break;

				case R.id.bt3_n:
					showDialog(8778);
					break;

				case R.id.orux_n:
					finish();
					break;

				default:
					break;
				}
			}
		};

		buttonOrux.setOnClickListener(bocl);
		buttonWpt.setOnClickListener(bocl);
		buttonRoute.setOnClickListener(bocl);
		buttonMerge.setOnClickListener(bocl);
		buttonVer.setOnClickListener(bocl);

		// Select-all box: marks or clears only the tracks currently shown, not those hidden by a
		// filter; before the first load it snaps back to unchecked.
		CheckBox cb = (CheckBox) findViewById(R.id.checkBox1);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (inicializado) {
					for (Track t : tracksView) {
						t.selected = isChecked;
					}
					((TrackListAdapter) getListAdapter()).notifyDataSetChanged();
				} else {
					buttonView.setChecked(false);
				}
			}
		});

	}

	/**
	 * Reads all tracks on a worker thread and installs them on the main thread; both lists and the
	 * adapter are replaced, so a reload also drops the current filters and sort order.
	 */
	private void initList(Bundle savedInstanceState) {
		inicializado = false;
		new Thread() {
			public void run() {
				final ArrayList<Track> tracks = new ArrayList<Track>();
				tracks.addAll(Track.dameTrackLogsDB(true, false, false));
				// Reversed so the last track returned by the database is listed first.
				Collections.reverse(tracks);

				handler.post(new Runnable() {
					@Override
					public void run() {
						// The activity may have closed during the load; its views are then left
						// alone.
						if (isFinishing())
							return;

						trackMaster = tracks;
						inicializado = true;

						if (trackMaster.size() == 0)
							setTitle(R.string.no_tracks);
						// Shallow copy: the view list can be reordered or filtered without
						// touching trackMaster, while both hold the same Track objects.
						tracksView = (ArrayList<Track>) trackMaster.clone();
						setListAdapter(new TrackListAdapter(ActivityTracks.this));
						// The progress spinner fades out as the list fades in.
						mProgressContainer.startAnimation(AnimationUtils.loadAnimation(ActivityTracks.this, android.R.anim.fade_out));
						mProgressContainer.setVisibility(View.GONE);
						mListContainer.startAnimation(AnimationUtils.loadAnimation(ActivityTracks.this, android.R.anim.fade_in));
						mListContainer.setVisibility(View.VISIBLE);
					}
				});

			}
		}.start();

	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The row's tag is the Track set in getView, so the tapped track comes from the view
		// rather than from the position.
		trackSelected = (Track) v.getTag();

		qa = new QuickAction(anchor);
		OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Each action's tag is its index in entries_list_track_select, so the case numbers
				// follow that array's order: 0 rename, 1 delete, 2 stats, 3 open, 4 return as
				// route, 5 to 7 export, 8 to 11 start other activities with the track id, 12 to 14
				// email, 15 waypoints, 16 altitude.
				switch ((Integer) ((ActionItem) v.getTag()).getTag()) {

				case 16: {
					showDialog(5445445);
					break;
				}
				case 15: {
					Intent i = new Intent(ActivityTracks.this, ActivityWaypoints.class);
					i.putExtra("track", trackSelected.id);
					// The caller's lat/lon extras are forwarded; NaN when it gave none.
					i.putExtra("lat", getIntent().getDoubleExtra("lat", Double.NaN));
					i.putExtra("lon", getIntent().getDoubleExtra("lon", Double.NaN));
					// Request 1001; onActivityResult passes that screen's waypoint or route
					// results on to this activity's caller.
					startActivityForResult(i, 1001);
					break;
				}
				case 14: {
					// Email formats map as 0 GPX, 1 KML without the flag and 2 KML with it, as in
					// enviarEmail.
					enviarEmail(trackSelected, 2);
					break;
				}
				case 13: {
					enviarEmail(trackSelected, 1);
					break;
				}
				case 12: {
					enviarEmail(trackSelected, 0);
					break;
				}

				case 11: {
					Intent i = new Intent(ActivityTracks.this, ActivityTrainingstagebuch.class);
					i.putExtra("track_id", trackSelected.id);
					startActivityForResult(i, 4999);
					break;
				}
				case 10: {
					Intent i = new Intent(ActivityTracks.this, ActivityMapMyTracks.class);
					i.putExtra("track_id", trackSelected.id);
					startActivityForResult(i, 4999);
					break;
				}
				case 9: {
					Intent i = new Intent(ActivityTracks.this, ActivityEveryTrail.class);
					i.putExtra("track_id", trackSelected.id);
					startActivityForResult(i, 4999);
					break;
				}
				case 8: {
					Intent i = new Intent(ActivityTracks.this, ActivityGpsies.class);
					i.putExtra("track_id", trackSelected.id);
					startActivityForResult(i, 4999);
					break;
				}
				case 7: {
					// multi false exports only trackSelected and ignores the row check boxes.
					guardaTrackLog(2, false);
					break;
				}
				case 6: {
					guardaTrackLog(1, false);
					break;
				}
				case 5: {
					guardaTrackLog(0, false);
					break;
				}
				case 4: {
					// The incoming intent is reused as the result, so the caller's own extras go
					// back along with the new id.
					getIntent().putExtra("route", trackSelected.id);
					setResult(364, getIntent());
					finish();
					break;
				}
				case 3: {
					getIntent().putExtra("track", trackSelected.id);
					setResult(OPEN, getIntent());
					finish();
					break;
				}
				case 2:
					muestraStats();
					break;
				case 1:
					// Same guard as in removeAllTracks: the track named by the "track" extra can't
					// be deleted.
					if (trackSelected.id == track) {
						Toast.makeText(getApplicationContext(), R.string.current_not, Toast.LENGTH_LONG).show();
						break;
					}
					showDialog(199);
					break;

				case 0:
					showDialog(5);
					break;

				}
				// Runs after every case, including those that finish the activity.
				dismissQa();

			}
		};

		String[] datos = getResources().getStringArray(R.array.entries_list_track_select);

		for (int i = 0; i < datos.length; i++) {
			ActionItem item = new ActionItem();
			item.setTitle(datos[i]);
			item.setOnClickListener(ocl);
			item.setTag(i);
			qa.addActionItem(item);
			qa.setAnimStyle(3);
		}
		qa.show();

	}

	/**
	 * Returns the ids of every selected visible track with result 33633 in a "tracks" long array.
	 * With warning set and more than 8 selected, e.g. 9, dialog 44444 is shown first and its OK
	 * calls back here with warning false to skip the check. With none selected an empty array is
	 * returned.
	 */
	private void loadTracks(boolean warning) {
		ArrayList<Long> res = new ArrayList<Long>();
		for (Track tk : tracksView) {
			if (tk.selected) {
				res.add(tk.id);
			}
		}
		numTracks = res.size();
		if (warning && numTracks > 8) {
			showDialog(44444);
		} else {
			long[] r = new long[res.size()];
			for (int i = 0; i < r.length; i++)
				r[i] = res.get(i);
			getIntent().putExtra("tracks", r);
			setResult(33633, getIntent());
			finish();
		}
	}

	/**
	 * Any exception while dismissing is logged and ignored; qa is cleared either way, so a second
	 * call does nothing.
	 */
	protected void dismissQa() {
		if (qa != null) {
			try {
				qa.dismiss();
			} catch (Exception e) {
				Log.e("oruxmaps-->", "error dismiss Qa");
			} finally {
				qa = null;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void sortTrk(int which) {

		Comparator<Track> cmp = null;

		switch (which) {
		case 0:
			cmp = new Comparator<Track>() {
				public int compare(Track object1, Track object2) {
					return object1.nombre.compareToIgnoreCase(object2.nombre);
				}
			};
			break;
		case 1:
			cmp = new Comparator<Track>() {
				public int compare(Track object1, Track object2) {
					// Tracks are ordered newest first; those without a start date go last.
					if (object2.fechaInicio == null || object1.fechaInicio == null)
						return Boolean.compare(object1.fechaInicio == null, object2.fechaInicio == null);
					long t1 = object1.fechaInicio.getTime();
					long t0 = object2.fechaInicio.getTime();
					if (t0 > t1)
						return 1;
					else if (t0 == t1)
						return 0;
					else
						return -1;
				}
			};
			break;
		case 2:
			cmp = new Comparator<Track>() {
				public int compare(Track object1, Track object2) {
					// Types are compared by their display names from tiposTrackInv, not by numeric
					// code; when the first track's type has no name, the pair compares equal.
					String t1 = Track.tiposTrackInv().get(object1.tipo);
					if (t1 != null)
						return t1.compareToIgnoreCase(Track.tiposTrackInv().get(object2.tipo));
					else
						return 0;
				}
			};
			break;
		case 3:
			cmp = new Comparator<Track>() {
				public int compare(Track object1, Track object2) {
					double dist0 = 0;
					// Distance is the sum over all segments, e.g. segments of 1.5 and 2.0 give
					// 3.5, which sorts before a track of 4.0, so the shortest come first.
					for (TrackSeg ts : object1.segmentos) {
						dist0 += ts.distance;
					}
					double dist1 = 0;
					for (TrackSeg ts : object2.segmentos) {
						dist1 += ts.distance;
					}
					return (dist0 > dist1) ? 1 : (dist0 < dist1) ? -1 : 0;
				}
			};
			break;

		case 4:
			cmp = null;
			break;
		}

		// Case 4 leaves cmp null and reverses instead, so choosing it twice brings back the prior
		// order.
		if (cmp != null)
			Collections.sort(tracksView, cmp);
		else if (which == 4)
			Collections.reverse(tracksView);

		((TrackListAdapter) getListAdapter()).notifyDataSetChanged();
	}

	/**
	 * Keeps only the selected tracks of the current view in a new list, so trackMaster is not
	 * changed.
	 */
	private void filtrar() {
		ArrayList<Track> filtrados = new ArrayList<Track>();
		for (Track tk : tracksView) {
			if (tk.selected) {
				filtrados.add(tk);
			}
		}
		tracksView = filtrados;
	}

	/**
	 * Maps the spinner's type name to its code through tiposTrack and keeps the tracks of the
	 * current view with that code.
	 */
	private void filtrarTipo(String valor) {
		ArrayList<Track> filtrados = new ArrayList<Track>();
		int tipo = Track.tiposTrack().get(valor);
		for (Track tk : tracksView) {
			if (tk.tipo == tipo)
				filtrados.add(tk);
		}
		tracksView = filtrados;
	}

	/**
	 * Compares formatted start dates as strings, which works because the yyyy-MM-dd kk:mm shape
	 * orders the same way as time. Both bounds are exclusive, and the upper one ends in 99:99 so
	 * every start time on the end day falls below it. Tracks without a start date are dropped.
	 */
	private void filtrarDate(String valor1, String valor2) {
		ArrayList<Track> filtrados = new ArrayList<Track>();
		for (Track tk : tracksView) {
			if (tk.fechaInicio == null)
				continue;
			String fecha = DateFormat.format("yyyy-MM-dd kk:mm", tk.fechaInicio).toString();
			if (fecha.compareTo(valor1) > 0 && fecha.compareTo(valor2) < 0) {
				filtrados.add(tk);
			}
		}
		tracksView = filtrados;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// File-picker result: the path of the returned URI is imported on a worker thread.
		case 45678:
			if (resultCode == RESULT_OK && data != null) {
				String filename = data.getData().getPath();
				if (filename != null) {
					Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
					cargaTrackViejo(filename);
				}
			}
			break;

		// Back from the track-source activity: the list is reloaded from the database if it had
		// been loaded before.
		case 9889:
			if (inicializado) {
				initList(null);
				((TrackListAdapter) getListAdapter()).notifyDataSetChanged();
			}
			break;

		// Results from the waypoint screen are forwarded unchanged to this activity's caller and
		// this screen closes, but only when the expected id array is present and non-empty; any
		// other result leaves it open.
		case 1001:
			if (resultCode == 636) {
				if (data != null) {
					long[] wpts = data.getLongArrayExtra("wpts");
					if (wpts != null && wpts.length > 0) {
						setResult(636, data);
						finish();
					}
				}
			}
			if (resultCode == 686 || resultCode == 575) {
				if (data != null) {
					long[] wpts = data.getLongArrayExtra("ruta");
					if (wpts != null && wpts.length > 0) {
						setResult(resultCode, data);
						finish();
					}
				}
			}
			break;
		}

	}

	/**
	 * Draws tracksView by position, and position also serves as item and id. Sections are not
	 * used: every position maps to section 0, and the section array is empty from Honeycomb on and
	 * null before.
	 */
	private class TrackListAdapter extends BaseAdapter implements SectionIndexer {

		public TrackListAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return tracksView.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row check box listener: the parent row's tag is the Track. CheckedTextView does not
		 * toggle itself on click, so the new state is the negation of the shown one, and the
		 * model, the box and its drawable are set to match.
		 */
		private OnClickListener occl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Track t = (Track) ((View) v.getParent()).getTag();
				if (t != null) {
					t.selected = !((CheckedTextView) v).isChecked();
					((CheckedTextView) v).setChecked(t.selected);
					if (t.selected) {
						((CheckedTextView) v).setBackgroundResource(R.drawable.btn_check_on);
					} else {
						((CheckedTextView) v).setBackgroundResource(R.drawable.btn_check_off);
					}
				}
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View sv;
			if (convertView == null) {
				// Recycled rows get all fields reset below; a track with no date gets an empty one.
				sv = getLayoutInflater().inflate(R.layout.tracklist, null);
			} else {
				sv = convertView;
			}
			TextView nombreTrack = (TextView) sv.findViewById(R.id.NombreTrack);
			TextView tipoTrack = (TextView) sv.findViewById(R.id.TipoTrack);
			TextView fechaTrack = (TextView) sv.findViewById(R.id.FechaTrack);
			TextView distTrack = (TextView) sv.findViewById(R.id.DistTrack);
			TextView timeTrack = (TextView) sv.findViewById(R.id.TimeTrack);
			CheckedTextView cb = (CheckedTextView) sv.findViewById(R.id.checkBox);
			// The same listener goes on every row; it finds its track through the row tag set
			// below.
			cb.setOnClickListener(occl);

			Track tr = tracksView.get(position);
			nombreTrack.setText(tr.nombre);

			tipoTrack.setText(Track.tiposTrackInv().get(tr.tipo));

			if (tr.fechaInicio != null)
				fechaTrack.setText(DateFormat.format("yyyy-MM-dd kk:mm", tr.fechaInicio));
			else
				fechaTrack.setText("");

			// Distance and time are summed over all segments.
			double dist = 0;
			long time = 0;
			for (TrackSeg ts : tr.segmentos) {
				dist += ts.distance;
				time += ts.timeElapse;
			}

			// Distance is scaled by the user's unit factor and labelled with that unit.
			distTrack.setText(df2.format(dist * status.coefUnitsDist) + " " + status.unitsDist);
			// time is treated as milliseconds: hours are time/3600000 and minutes are the
			// remainder divided by 60000, e.g. 5400000 gives 1 hour and 30 minutes.
			timeTrack.setText(getString(R.string.duration) + " " + (time / 3600000) + ":" + StringUtilities.formatter00.format((time - 3600000 * (time / 3600000)) / 60000));

			// onListItemClick and the check box listener both find the track through this tag.
			sv.setTag(tr);
			cb.setChecked(tr.selected);

			if (tr.selected) {
				cb.setBackgroundResource(R.drawable.btn_check_on);
			} else {
				cb.setBackgroundResource(R.drawable.btn_check_off);
			}

			return sv;
		}

		public int getPositionForSection(int section) {
			return 0;
		}

		public int getSectionForPosition(int position) {
			return 0;
		}

		@SuppressLint("NewApi")
		public Object[] getSections() {
			return status.versionAndroid >= Build.VERSION_CODES.HONEYCOMB ? new String[0] : null;
		}

	}

	/**
	 * Any error while setting the icon is swallowed, and the item stays without one.
	 */
	private void setIcon(SubMenu menu, int icon) {
		try {
			menu.setIcon(icon);
		} catch (Throwable th) {
			// no hacer nada
		}
	}

	/**
	 * Adds four items: import (499), sort (7999), filter (8999) and filter reset (9999);
	 * onOptionsItemSelected switches on these ids.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		SubMenu sb;
		sb = menu.addSubMenu(0, 499, 0, getString(R.string.import_track));
		setIcon(sb, android.R.drawable.ic_menu_share);

		sb = menu.addSubMenu(0, 7999, 0, getString(R.string.sort_waypoints));
		setIcon(sb, android.R.drawable.ic_menu_sort_alphabetically);
		sb = menu.addSubMenu(0, 8999, 0, getString(R.string.filter_waypoints));
		setIcon(sb, android.R.drawable.ic_menu_crop);
		sb = menu.addSubMenu(0, 9999, 0, getString(R.string.filter_reset));
		setIcon(sb, android.R.drawable.ic_menu_revert);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Before the first load, menu taps are consumed and do nothing.
		if (!inicializado)
			return true;

		switch (item.getItemId()) {
		case 30000:
			showDialog(499);
			return true;

		case 9999:
			// Reset: a fresh shallow copy of trackMaster, which drops filters and sorting but
			// keeps selections.
			tracksView = (ArrayList<Track>) trackMaster.clone();
			((TrackListAdapter) getListAdapter()).notifyDataSetChanged();
			return true;

		case 8999:
			showDialog(399);
			return true;

		case 7999:
			showDialog(299);
			return true;

		case 26999:
			showDialog(210);
			return true;

		// Menu id 499 opens the import-source dialog 2222, not dialog 499, which is the export
		// list.
		case 499:
			showDialog(2222);
			return true;
		}
		return false;
	}

	/**
	 * Merges every selected visible track into the first one in view order. With A, B and C
	 * selected, the segments of B and C are appended to A, B and C leave trackMaster, and the
	 * database merge receives all three ids. The database merge and the reset of A's analysis run
	 * only when at least two tracks are selected. The view is then rebuilt from trackMaster, so
	 * filters and sorting are lost.
	 */
	protected void joinTracks() {
		displayProgressDialog(getString(R.string.proceso_largo));
		new Thread() {
			public void run() {
				ArrayList<Long> tracks = new ArrayList<Long>();

				Track ini = null;
				for (Track tr : tracksView) {
					if (tr.selected) {
						tracks.add(tr.id);
						if (ini == null) {
							ini = tr;
						} else {

							for (TrackSeg seg : tr.segmentos) {
								ini.segmentos.add(seg);
							}
							trackMaster.remove(tr);
						}
					}
				}
				if (tracks.size() > 1) {
					Track.mergeAllTrackLogDB(tracks);
					ini.resetAnalisis(false);
				}
				// Back on the main thread, the progress dialog shown at the start is closed.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tracksView = (ArrayList<Track>) trackMaster.clone();
						((TrackListAdapter) getListAdapter()).notifyDataSetChanged();
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
						}
					}
				});

			}
		}.start();
	}

	/**
	 * Shows a non-cancelable spinner and stores it in the progressDialog field, replacing any
	 * earlier reference; refusing search requests keeps the search key from starting a search over
	 * it.
	 */
	private void displayProgressDialog(String msg) {
		ProgressDialog progressDialog = new ProgressDialog(this) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		this.progressDialog = progressDialog;
		progressDialog.show();
	}

	/**
	 * Deletes one track from the database, with its waypoints when wptsToo is set, then from both
	 * lists on the calling thread; the title shows the empty message once none remain.
	 */
	private void eliminaTrack(Track trackLog, boolean wptsToo) {
		trackLog.removeTrackLogDB(null, wptsToo);
		trackMaster.remove(trackLog);
		tracksView.remove(trackLog);
		((TrackListAdapter) getListAdapter()).notifyDataSetChanged();
		if (trackMaster.size() == 0)
			setTitle(R.string.no_tracks);
	}

	/**
	 * Deletes every selected visible track except the one from the "track" extra, which only gets
	 * a toast. Ids are collected on the main thread, the database removal runs on a worker, and
	 * both lists are updated back on the main thread.
	 */
	private void removeAllTracks(final boolean wptTambien) {
		// A local dialog rather than the field, so dismissDialog and other progress dialogs don't
		// touch it.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getText(R.string.proceso_largo), true, false);
		final ArrayList<Long> ar = new ArrayList<Long>();
		final ArrayList<Track> toRem = new ArrayList<Track>();
		for (Track tk : tracksView) {
			if (tk.selected) {
				if (tk.id != track) {
					ar.add(tk.id);
					toRem.add(tk);
				} else {
					safeToast(R.string.current_not, Toast.LENGTH_LONG);
				}
			}
		}
		new Thread() {
			public void run() {
				Track.removeAllTrackLogDB(ar, wptTambien);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isFinishing())
							return;

						tracksView.removeAll(toRem);
						trackMaster.removeAll(toRem);
						if (trackMaster.size() == 0)
							setTitle(R.string.no_tracks);
						((TrackListAdapter) getListAdapter()).notifyDataSetChanged();
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Dismisses any open dialog and the quick-action popup so no window stays attached once the
	 * activity leaves the foreground; errors while dismissing are ignored.
	 */
	protected void onPause() {
		if (curDialog != null && curDialog.isShowing())
			try {
				curDialog.dismiss();
			} catch (Exception e) {
			}
		dismissQa();
		super.onPause();
	}

	/**
	 * Empties both lists when the activity is destroyed.
	 */
	protected void onDestroy() {
		if (trackMaster != null)
			trackMaster.clear();
		if (tracksView != null)
			tracksView.clear();
		super.onDestroy();
	}

	/**
	 * Runs before every showing of a managed dialog, while onCreateDialog runs once per id, so
	 * content that depends on the current selection or count is filled in here.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Stored so that onPause can dismiss it.
		curDialog = dialog;
		// Rename dialog: name, description and type spinner are filled from trackSelected, and the
		// spinner position comes from Track.posicionTipo.
		if (tracksView != null && id == 5 && trackSelected != null) {
			Track ttl = trackSelected;
			((EditText) dialog.findViewById(R.id.entry_text_et)).setText(ttl.nombre);
			((EditText) dialog.findViewById(R.id.entry_text_descr)).setText(ttl.descripcion);
			((Spinner) dialog.findViewById(R.id.Sp_TipoTrack)).setSelection(Track.posicionTipo(ttl.tipo));
		} else if (id == 44444) {
			((AlertDialog) dialog).setMessage(String.format(getString(R.string.warning_too_much), String.valueOf(numTracks)));
		}
	}

	/**
	 * Builds each managed dialog once per id; unknown ids return null. Dialog 399 removes itself
	 * on every exit, so it is rebuilt with fresh controls the next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Import source: 0 picks a file through an external file-picker action and, when no app
		// handles it, falls back to a list of files in the routes directory; 1 opens another
		// track-source activity with request 9889, passing the caller's coordinates or lat and lon
		// when absent.
		if (id == 2222) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_opt);
			builder.setItems(R.array.track_source, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent i = new Intent("org.openintents.action.PICK_FILE");
						i.setData(Uri.fromFile(new File(status.directorioRutas)));
						try {
							startActivityForResult(i, 45678);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.install_oimanager, Toast.LENGTH_LONG).show();
							cargaTrackViejo();
						}
						break;
					case 1:
						Intent i2 = new Intent(ActivityTracks.this, ActivityEverytrailTracks.class);
						i2.putExtra("lat", getIntent().getDoubleExtra("lat", lat));
						i2.putExtra("lon", getIntent().getDoubleExtra("lon", lon));
						startActivityForResult(i2, 9889);
						break;

					default:
						break;
					}
				}
			});
			dialog = builder.create();
		} else if (id == 3322) {
			// Ticking or unticking a type adds or removes its name in tiposTrack.
			final String[] tipos = getResources().getStringArray(R.array.entries_tipos_track);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMultiChoiceItems(tipos, null, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if (isChecked)
						tiposTrack.add(tipos[which]);
					else
						tiposTrack.remove(tipos[which]);
				}
			});
			dialog = builder.create();
		} else if (id == 5445445) {
			LayoutInflater factory = LayoutInflater.from(this);
			View v = factory.inflate(R.layout.dialog_altitude, null);
			TextView tv = (TextView) v.findViewById(R.id.Tv_msg);
			tv.setText(Html.fromHtml(getString(R.string.confirma_mapquest_alt)));
			final CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox1);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			dialog = new AlertDialog.Builder(this).setView(v).setPositiveButton(getString(R.string.yes), new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final Track tl = ActivityTracks.this.trackSelected;
					if (tl != null) {
						// execute runs before the progress dialog exists, but onPostExecute can't
						// close it too early, because it is posted to the main thread, which is
						// still running this click handler.
						final AsyncTask<Track, Void, Boolean> at = new AsyncTask<Track, Void, Boolean>() {

							@Override
							protected void onPostExecute(Boolean result) {
								dismissDialog();
								if (result) {
									Toast.makeText(status, R.string.altitude_ok, Toast.LENGTH_LONG).show();
									if (isFinishing())
										return;
									// On success the list is hidden behind the progress container
									// and reloaded so the new values show.
									mProgressContainer.setVisibility(View.VISIBLE);
									mListContainer.setVisibility(View.GONE);
									initList(null);
								} else {
									Toast.makeText(status, R.string.err_altitude, Toast.LENGTH_LONG).show();
								}

							}

							@Override
							protected Boolean doInBackground(Track... params) {
								Track tk = Track.cargaTrack(params[0].id, false, true, true);
								boolean res = AltitudeTool.corrigeAltitudes(tk, true, true, PrefManager.getAltitudeService());
								Boolean b;
								// A cancelled task writes nothing; a cancelled AsyncTask also gets
								// onCancelled instead of onPostExecute, and the cancelled dialog
								// has already closed.
								if (res && !isCancelled()) {
									tk.resetAnalisis(true);
									tk.updateTrackLogAltDB(cb.isChecked());
									b = new Boolean(true);
								} else
									b = new Boolean(false);
								return b;
							}
						}.execute(tl);

						// Cancelable progress dialog; cancelling it asks the task to stop.
						displayProgressDialog(getString(R.string.proceso_largo), new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								at.cancel(true);
							}
						});
					}
				};
			}).setNegativeButton(getString(R.string.no), null).create();
		} else if (id == 199) {
			// Single delete, step one: yes moves on to dialog 222, which asks about waypoints.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.confirma_borrado).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(R.string.yes),
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (trackSelected != null) {
								showDialog(222);
							}
						}
					}).setNegativeButton(getString(R.string.no), null).create();
		} else if (id == 44444) {
			// The message is built once here; onPrepareDialog rewrites it with the current
			// numTracks before each showing.
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.aviso).setMessage(String.format(getString(R.string.warning_too_much),String.valueOf(numTracks)))
					.setPositiveButton(getString(R.string.ok), new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							loadTracks(false);
						}
					}).setNegativeButton(getString(R.string.cancel), null).create();
		} else if (id == 222) {
			// Yes deletes trackSelected with its waypoints and no deletes it without them;
			// dismissing the dialog without a button deletes nothing.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.confirma_borrado_wpts).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(R.string.yes),
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (trackSelected != null) {
								eliminaTrack(trackSelected, true);
							}
						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (trackSelected != null) {
						eliminaTrack(trackSelected, false);
					}
				}
			}).create();
		} else if (id == 233) {
			// The same waypoint question for the bulk delete of the selected tracks.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.confirma_borrado_wpts).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(R.string.yes),
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							removeAllTracks(true);
						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeAllTracks(false);
				}
			}).create();
		} else if (id == 210) {
			// Bulk delete, step one: yes opens dialog 233.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.confirma_borrado).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(R.string.yes),
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showDialog(233);
						}
					}).setNegativeButton(getString(R.string.no), null).create();
		} else if (id == 8778) {
			// Confirmation for merging all selected tracks.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.confirma_unir).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(R.string.yes),
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							joinTracks();
						}
					}).setNegativeButton(getString(R.string.no), null).create();
		} else if (id == 299) {
			// The chosen item index goes straight to sortTrk, so the array order must match its
			// cases.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.select_criteria).setItems(R.array.entries_list_trk_sort, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sortTrk(which);
				}
			}).create();
		} else if (id == 399) {
			// Filter dialog with invert, checked-only, type and date options.
			final LayoutInflater factory = getLayoutInflater();
			View v = factory.inflate(R.layout.select_trk, null);
			final Spinner spinner2 = (Spinner) v.findViewById(R.id.SpinnerTipo);
			final CheckBox cb2 = (CheckBox) v.findViewById(R.id.CheckBoxTipo);
			final CheckBox cb3 = (CheckBox) v.findViewById(R.id.CheckBoxFecha);
			final CheckBox cb5 = (CheckBox) v.findViewById(R.id.CheckBoxInv);
			final CheckBox cb6 = (CheckBox) v.findViewById(R.id.CheckBoxChecked);

			// Invert (cb5) and checked-only (cb6) exclude the type and date filters: checking one
			// clears and disables those boxes, unchecking re-enables them, and each also clears
			// the other.
			CompoundButton.OnCheckedChangeListener occl = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						cb2.setChecked(false);
						cb3.setChecked(false);
						cb2.setEnabled(false);
						cb3.setEnabled(false);
					} else {
						cb2.setEnabled(true);
						cb3.setEnabled(true);
					}
					if (buttonView == cb6) {
						cb5.setChecked(false);
					} else {
						cb6.setChecked(false);
					}
				}
			};
			cb5.setOnCheckedChangeListener(occl);
			cb6.setOnCheckedChangeListener(occl);
			final DatePicker dp1 = (DatePicker) v.findViewById(R.id.DatePickerDesde);
			final DatePicker dp2 = (DatePicker) v.findViewById(R.id.DatePickerHasta);
			String[] tipos = getResources().getStringArray(R.array.entries_tipos_track);
			// Names are sorted for the spinner, so its positions differ from entries_tipos_track,
			// and filtrarTipo looks types up by name instead.
			Arrays.sort(tipos);
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tipos);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(adapter2);
			dialog = new AlertDialog.Builder(this).setView(v).setTitle(R.string.select_criteria).setPositiveButton(getString(R.string.ok), new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Filters apply in this order to the current view, each narrowing the previous
					// result; invert replaces the view with the tracks of trackMaster that are not
					// currently shown.
					removeDialog(399);
					if (cb5.isChecked()) {
						@SuppressWarnings("unchecked")
						ArrayList<Track> temp = (ArrayList<Track>) trackMaster.clone();
						for (Track tk : tracksView) {
							temp.remove(tk);
						}
						tracksView = temp;
					}
					if (cb6.isChecked()) {
						filtrar();
					}
					if (cb2.isChecked()) {
						String tipo = spinner2.getSelectedItem().toString();
						filtrarTipo(tipo);
					}

					if (cb3.isChecked()) {
						DecimalFormat formatter = new DecimalFormat("00");
						DecimalFormat formatter2 = new DecimalFormat("0000");

						// DatePicker months start at 0, hence the +1; both bounds take the same
						// yyyy-MM-dd kk:mm shape that filtrarDate compares against.
						String dates1 = formatter2.format(dp1.getYear()) + "-" + formatter.format(dp1.getMonth() + 1) + "-" + formatter.format(dp1.getDayOfMonth()) + " 00:00";
						String dates2 = formatter2.format(dp2.getYear()) + "-" + formatter.format(dp2.getMonth() + 1) + "-" + formatter.format(dp2.getDayOfMonth()) + " 99:99";

						filtrarDate(dates1, dates2);
					}
					((TrackListAdapter) getListAdapter()).notifyDataSetChanged();

				};
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(399);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(399);
				}
			}).create();
		} else if (id == 499) {
			// Export of all selected tracks; the chosen index is the format passed to
			// guardaTrackLog.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.exportar_file).setItems(R.array.entries_list_export, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					guardaTrackLog(which, true);
				}
			}).create();
		} else if (id == 5) {
			// Rename dialog for trackSelected; onPrepareDialog fills its fields.
			final LayoutInflater factory = getLayoutInflater();
			final View textEntryView = factory.inflate(R.layout.entry_text2, null);
			dialog = new AlertDialog.Builder(this).setView(textEntryView).setTitle(getString(R.string.track_actual)).setPositiveButton(getString(R.string.ok),
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (tracksView == null || trackSelected == null)
								return;
							Track ttl = trackSelected;
							// The fields are cleared after reading, so the next showing starts
							// empty until onPrepareDialog refills them.
							String nombre = ((EditText) textEntryView.findViewById(R.id.entry_text_et)).getText().toString();
							((EditText) textEntryView.findViewById(R.id.entry_text_et)).setText("");
							String descr = ((EditText) textEntryView.findViewById(R.id.entry_text_descr)).getText().toString();
							((EditText) textEntryView.findViewById(R.id.entry_text_descr)).setText("");

							ttl.nombre = nombre;
							ttl.descripcion = descr;
							String tipo = ((Spinner) textEntryView.findViewById(R.id.Sp_TipoTrack)).getSelectedItem().toString();

							// If the type lookup throws, the type falls back to 0.
							try {
								ttl.tipo = Track.tiposTrack().get(tipo);
							} catch (Exception e) {
								ttl.tipo = 0;
							}
							// Only the track's own record is updated, then the row is redrawn.
							ttl.updateTrackLogSoloDB();
							((TrackListAdapter) getListAdapter()).notifyDataSetChanged();

						}
					}).create();
		}
		return dialog;
	}

	/**
	 * Loads the full track on a worker, writes it to the routes directory as GPX (tipo 0) or KML
	 * (1 without the flag, 2 with it), and offers the file through an ACTION_SEND chooser with the
	 * preferred address filled in. A failed load, a failed write or an exception while writing all
	 * end in the same error toast.
	 */
	private void enviarEmail(final Track trackSelected, final int tipo) {
		new Thread() {
			public void run() {
				Track tl = Track.cargaTrack(trackSelected.id, false, true, true);
				if (tl == null)
					safeToast(R.string.msg_trck_ko, Toast.LENGTH_LONG);
				else {
					boolean ok = false;

					try {
						safeToast(R.string.proceso_largo, Toast.LENGTH_LONG);
						if (tipo == 0) {
							ok = Utilities.guardarTrackGPX(status.directorioRutas, tl);
						} else {
							if (tipo == 1)
								ok = Utilities.guardarTrackKML(status.directorioRutas, tl, false);
							else
								ok = Utilities.guardarTrackKML(status.directorioRutas, tl, true);
						}
					} catch (Exception e) {
					}

					if (ok) {
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/xml");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { PrefManager.getEmail() });
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.omt));
						emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.omt_g));
						// The attachment is the path held in tl.dirFile, read after the write.
						emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + tl.dirFile));

						try {
							startActivity(Intent.createChooser(emailIntent, getString(R.string.sending)));
						} catch (Exception e) {
							safeToast(R.string.msg_err_mail, Toast.LENGTH_LONG);
						}
					} else {
						safeToast(R.string.msg_trck_ko, Toast.LENGTH_LONG);
					}
				}

			}
		}.start();

	}

	/**
	 * Cancelable variant: back or cancel runs ocl, which the altitude dialog uses to stop its
	 * task.
	 */
	private void displayProgressDialog(String msg, OnCancelListener ocl) {
		ProgressDialog progressDialog = new ProgressDialog(this) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(ocl);
		this.progressDialog = progressDialog;
		progressDialog.show();

	}

	/**
	 * Can be called from any thread because the work is posted to the main thread; the field is
	 * cleared even when dismissing fails.
	 */
	private void dismissDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}
				progressDialog = null;
			}
		});
	}

	/**
	 * Opens the statistics screen for the tapped track; no result is expected.
	 */
	private void muestraStats() {
		if (trackSelected != null) {
			Intent i = new Intent(this, ActivityStats.class);
			i.putExtra("track", trackSelected.id);
			startActivity(i);
		}
	}

	/**
	 * Fallback import when no file picker exists: lists route files in the routes directory and
	 * imports the chosen one, with its name appended directly to the directory path.
	 */
	private void cargaTrackViejo() {
		final String[] datos = RutaTracker.dameRutasDirectorio(status.directorioRutas);
		new AlertDialog.Builder(this).setTitle(R.string.viejo_track).setItems(datos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
				cargaTrackViejo(status.directorioRutas + datos[which]);
			}
		}).create().show();
	}

	/**
	 * Parses a route file on a worker and stores it; a null parse or a negative result from the
	 * store counts as failure. On success the track is appended to both lists and the empty-list
	 * title is replaced; if the list isn't loaded yet, only the toast shows.
	 */
	private void cargaTrackViejo(final String rut) {
		new Thread() {
			public void run() {
				final Track r = RutaTracker.leeRuta(rut, null, false);
				if (r != null && r.guardaTrackLogDB() > -1) {
					handler.post(new Runnable() {
						public void run() {
							if (isFinishing())
								return;
							Toast.makeText(getApplicationContext(), R.string.msg_trck_ok, Toast.LENGTH_SHORT).show();
							if (inicializado && tracksView != null) {
								tracksView.add(r);
								trackMaster.add(r);
								setTitle(R.string.tracks);
								((TrackListAdapter) getListAdapter()).notifyDataSetChanged();
							}
						}
					});
				} else {
					handler.post(new Runnable() {
						public void run() {
							if (isFinishing())
								return;
							Toast.makeText(getApplicationContext(), R.string.msg_trck_ko, Toast.LENGTH_SHORT).show();
							if (inicializado && tracksView != null) {
								((TrackListAdapter) getListAdapter()).notifyDataSetChanged();
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Exports tracks to the routes directory: GPX for tipo 0, KML for 1 and 2 with the flag false
	 * or true. multi takes every selected visible track, otherwise only trackSelected is exported.
	 */
	private void guardaTrackLog(final int tipo, final boolean multi) {
		if (!inicializado)
			return;
		Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();

		final ArrayList<Long> tracks = new ArrayList<Long>();
		if (multi) {
			for (Track tr : tracksView) {
				if (tr.selected) {
					tracks.add(tr.id);
				}
			}
		} else {
			if (trackSelected == null)
				return;
			tracks.add(trackSelected.id);
		}

		new Thread() {
			public void run() {
				boolean ok = !tracks.isEmpty();
				Track tr;
				if (tipo == 0) {
					for (long track : tracks) {
						tr = Track.cargaTrack(track, false, true, true);
						// ok comes last in the chain, so each later track is still loaded and
						// written after one fails; with three tracks and the second failing, the
						// third is still written and ok ends false.
						ok = tr != null && Utilities.guardarTrackGPX(status.directorioRutas, tr) && ok;
					}
				} else if (tipo == 1) {
					for (long track : tracks) {
						tr = Track.cargaTrack(track, false, true, true);
						ok = tr != null && Utilities.guardarTrackKML(status.directorioRutas, tr, false) && ok;
					}
				} else if (tipo == 2) {
					for (long track : tracks) {
						tr = Track.cargaTrack(track, false, true, true);
						ok = tr != null && Utilities.guardarTrackKML(status.directorioRutas, tr, true) && ok;
					}
				}

				// ok is false when any track failed to load or write, or when none was chosen.
				if (ok) {
					safeToast(R.string.file_create, Toast.LENGTH_LONG);
				} else {
					safeToast(R.string.error_file_create, Toast.LENGTH_LONG);
				}
			}
		}.start();

	}

	/**
	 * Lets worker threads show toasts by posting them to the main thread.
	 */
	private void safeToast(final int msg, final int length) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, length).show();
			}

		});
	}
}
