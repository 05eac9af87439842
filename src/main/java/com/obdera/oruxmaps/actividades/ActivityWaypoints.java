/*
 * Loads every waypoint from the database on a background thread and shows it in a checkable list.
 * Each row carries display strings: distance from an optional reference point, formatted date,
 * type name and track name. wptsMaster keeps every loaded row, while the static wpts is the
 * filtered, ordered view that the adapter reads. Filters build new wpts lists, sorting and up/down
 * moves rearrange it, and resets or bulk reloads clone wptsMaster again. Selected rows can be
 * deleted, exported, altitude-corrected, or returned to the caller as ids through result codes.
 * Buttons and menu do nothing until inicializado is set at the end of loading.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.misviews.LinkAlertDialog;
import com.obdera.oruxmaps.misviews.ViewConstructor;
import com.obdera.oruxmaps.utilidades.AltitudeTool;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.SoundPlayer;
import com.obdera.oruxmaps.utilidades.Utilities;
import com.ixdeto.tinymob.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class ActivityWaypoints extends ListActivity {

	public static final int OPEN = 666;
	private ProgressDialog progressDialog;
	private ArrayList<Track> tracksCompletos;
	/**
	 * Rows currently displayed, always a subset and ordering of the wrappers in wptsMaster. The
	 * adapter reads this field on every call, so assigning a new list only needs
	 * notifyDataSetChanged. It is static so getWpts can expose it, and it is handed to the next
	 * instance on a configuration change.
	 */
	private static ArrayList<WptWrapper> wpts;
	/**
	 * Track id to track name, cut to 25 characters, rebuilt by each load; dialog 399 lists its
	 * values as filter choices.
	 */
	private static HashMap<Long,String> tracksName=new HashMap<Long,String>();
	private int[] tipos;
	/**
	 * Track id whose waypoints are shown on start; -1 means no track filter.
	 */
	private Long track; 
	private AppStatus status;
	private View mProgressContainer;
	private ListView mListContainer;
	private TextView anchor;
	/**
	 * False until the loader has published its rows on the UI thread; click handlers and the
	 * options menu return early while it is false.
	 */
	private boolean inicializado;
	/**
	 * Reference point for distances; NaN when the caller sent none, in which case distancia stays
	 * null and dist stays 0.
	 */
	private double lat,lon;
	/**
	 * Upper distance bound in meters from the intent; Double.MAX_VALUE means no distance filter,
	 * otherwise the list is filtered to [0, dist) and sorted by distance.
	 */
	private double dist;
	private DecimalFormat df2;
	/**
	 * Index in wpts of the row whose quick action was opened, -1 when none; it must be checked
	 * against wpts.size() before use because filters and deletes shrink the list.
	 */
	private int wptSelected;
	private QuickAction qa;
	private Dialog dialogoWpts;

	protected static final int MSG_UP = 0;
	protected static final int MSG_DOWN = 1;
	protected static final int MSG_DEL = 2;

	private Dialog curDialog;

	/**
	 * Handles the move and delete requests that the quick action sends for the row index in arg1;
	 * it is created on the UI thread, so the loader also uses it to post results there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_UP:
				int wptSelected = msg.arg1;
				// Swaps the row with the one above; the sender only posts MSG_UP when the index is
				// above 0, so index - 1 is valid.
				if (wptSelected < wpts.size()) {
					WptWrapper poi1 = wpts.get(wptSelected - 1);
					wpts.set(wptSelected - 1, wpts.get(wptSelected));
					wpts.set(wptSelected, poi1);
					((WptListAdapter) getListAdapter()).notifyDataSetChanged();
				}
				break;
			case MSG_DOWN:
				wptSelected = msg.arg1;
				// The bound keeps the last row from being swapped past the end.
				if (wptSelected < (wpts.size() - 1)) {
					WptWrapper poi1 = wpts.get(wptSelected + 1);
					wpts.set(wptSelected + 1, wpts.get(wptSelected));
					wpts.set(wptSelected, poi1);
					((WptListAdapter) getListAdapter()).notifyDataSetChanged();
				}
				break;
			case MSG_DEL:
				wptSelected = msg.arg1;
				// Removes the row from the displayed list only; wptsMaster and the database keep
				// it, so a filter reset shows it again.
				if (wptSelected < wpts.size()) {
					wpts.remove(wptSelected);
					((WptListAdapter) getListAdapter()).notifyDataSetChanged();
				}

			}
		}
	};

	/**
	 * Every wrapper loaded so far, in load order; resets, bulk deletes and imports rebuild wpts as
	 * a shallow clone of it, so both lists share the same wrapper objects.
	 */
	private ArrayList<WptWrapper> wptsMaster;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wptsMaster=new ArrayList<WptWrapper>();
		df2 = new DecimalFormat("#.##");
		wptSelected=-1;
		dist=Double.MAX_VALUE;

		//----------------- Aqui se inicia el activity --------------------
		status = AppStatus.getInstance();
		// The title bar is removed only below Honeycomb.
		if (status.versionAndroid < Build.VERSION_CODES.HONEYCOMB)
			requestWindowFeature(android.view.Window.FEATURE_NO_TITLE); //sin title bar
		status.setLocale();

		// NaN defaults mark the absence of a reference point, which every distance computation
		// checks with Double.isNaN(lat).
		lat = getIntent().getDoubleExtra("lat", Double.NaN);
		lon = getIntent().getDoubleExtra("lon", Double.NaN);
		track = getIntent().getLongExtra("track", -1);
		// Overwrites the default set a few lines above with the caller's bound, if one was sent.
		dist = getIntent().getDoubleExtra("dist", Double.MAX_VALUE);
		tipos = getIntent().getIntArrayExtra("tipos");

		setContentView(R.layout.music_picker);

		anchor = (TextView) findViewById(R.id.orux_n);
		anchor.setText("Wpts");

		mProgressContainer = findViewById(R.id.progressContainer);
		mListContainer = getListView();
		mListContainer.setFastScrollEnabled(true);
		mListContainer.setItemsCanFocus(false);
		mListContainer.setTextFilterEnabled(false);
		// The list view does not save its own state; the open row is restored through wptSelected
		// from the bundle or the retained instance instead.
		mListContainer.setSaveEnabled(false);

		LinearLayout lnrLoUp = (LinearLayout) findViewById(R.id.Ll_sup);
		placeUpButtons(lnrLoUp);

		// Loading is asynchronous, so onCreate returns with the progress view showing and
		// inicializado false.
		initList(savedInstanceState);

	}


	/**
	 * Inflates the top button row and routes every button through one listener that dispatches on
	 * the view id.
	 */
	private void placeUpButtons(LinearLayout lnrLoUp){
		getLayoutInflater().inflate(R.layout.botones_n_wpts, lnrLoUp);
		View btRuta = findViewById(R.id.bt1_n);
		View btWpts = findViewById(R.id.bt2_n);
		View btRuta2 = findViewById(R.id.bt0_n);
		View btWpts2 = findViewById(R.id.bt3_n);
		View btMas = findViewById(R.id.bt4_n);
		View btOrux = findViewById(R.id.orux_n);
		View.OnClickListener bocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (status.vibraBoton)
					SoundPlayer.vibra2();
				// The vibration still happens, but no action runs before loading has finished.
				if (!inicializado)
					return;
				switch (v.getId()) {
				case R.id.orux_n:
					finish();
					break;
				case R.id.bt2_n: 
					// Dialog 499 asks for the export format of the selected rows.
					showDialog(499);
					break;
				case R.id.bt0_n:
					loadInMap();
					break;
				case R.id.bt1_n:
					loadAsRoute();
					break;
				case R.id.bt3_n:
					// Dialog 210 confirms deletion of all selected rows.
					showDialog(210);
					break;
				case R.id.bt4_n:
					// Mass modification opens only when at least one row is selected; the result
					// arrives as request MODIFICAR.
					if (wpts==null ||wpts.size()==0)
						break;
					// ver si hay seleccionados
					boolean hay = false;
					for (WptWrapper w: wpts)
						if (w.selected){
							hay = true;
							break;
						}
					if (!hay)
						break;
					Intent i = new Intent(ActivityWaypoints.this, ActivityWptMassMod.class);
					startActivityForResult(i, ActivityWptMassMod.MODIFICAR);
					break;
				}
			}
		}; 

		btOrux.setOnClickListener(bocl);
		btWpts.setOnClickListener(bocl); 
		btRuta.setOnClickListener(bocl); 
		btWpts2.setOnClickListener(bocl);
		btRuta2.setOnClickListener(bocl); 
		btMas.setOnClickListener(bocl);

		// The select-all box sets the flag on the rows in wpts only, so rows hidden by a filter
		// keep their state; before loading it springs back unchecked.
		CheckBox cb = (CheckBox) findViewById(R.id.checkBox1);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (inicializado){
					for(WptWrapper t: wpts)
						t.selected=isChecked;
					((WptListAdapter) getListAdapter()).notifyDataSetChanged();
				}else
					buttonView.setChecked(false);
			}
		});
	}

/**
 * A search query arrives as a new intent and narrows the current wpts by a case-insensitive name
 * match; the adapter is notified only when it already exists.
 */
@Override
protected void onNewIntent(Intent intent) {
	final String queryAction = intent.getAction();
	if (Intent.ACTION_SEARCH.equals(queryAction)) {
		final String queryString = intent.getStringExtra(SearchManager.QUERY);
		filtrarNombre(queryString);
		if (inicializado)
			((WptListAdapter) getListAdapter()).notifyDataSetChanged();
	}
}

/**
 * Reads points and tracks off the UI thread, builds a wrapper per point, then posts one runnable
 * through handler that publishes the rows, applies the start filters, restores the selection and
 * shows the list.
 */
private void initList(final Bundle savedInstanceState){
	inicializado=false;
	// Read now: after onResume the retained instance is no longer available.
	final Object retenido = getLastNonConfigurationInstance();
	new Thread(){
		public void run(){
			final ArrayList<WptWrapper> res = new ArrayList<WptWrapper>();
			// One-element array that Location.distanceBetween fills with the distance in meters.
			float dist[] = {(float) 0.0};
			ArrayList<? extends PuntoInteresMapa> pois = PuntoInteresMapa.puntosFromDB(-1,true);
			final ArrayList<Track> tracks = Track.dameTrackLogsDB(true,false,false);
			final HashMap<Long,String> tracksNameT=new HashMap<Long,String>();
			if (tracks!=null){
				for (Track tl:tracks){
					if (tl.nombre!=null){
						// The truncation also changes the Track objects kept in tracksCompletos,
						// so filtrarTrack later matches the same shortened names that tracksName
						// shows.
						if (tl.nombre.length()>25)
							tl.nombre = tl.nombre.substring(0,25);
						tracksNameT.put(tl.id, tl.nombre);
					}
				}
			}
			// hacer copia de wpts para no dar problemas con refrescados
			if (pois.size()!=0){
				for (PuntoInteresMapa poi: pois) {
					WptWrapper wpwr = new WptWrapper();
					if (poi.nombre == null)
						poi.nombre = "";
					wpwr.poi = poi;
					// With a reference point, the distance text is meters times coefUnitsDist
					// formatted as "#.##"; for example, 1234.567 m with a coefficient of 0.001 and
					// unit "km" shows "1.23 km".
					if (!Double.isNaN(lat)) {
						Location.distanceBetween(lat, lon, poi.lat, poi.lon, dist);
						wpwr.distancia = df2.format(dist[0] * status.coefUnitsDist)+ " " + status.unitsDist;
						wpwr.dist=dist[0];
					}
					// The zero-padded fixed-width pattern makes fecha strings compare in time
					// order, which sortWpt case 2 and filtrarDate rely on.
					if (poi.time != null)
						wpwr.fecha = DateFormat.format("yyyy-MM-dd kk:mm", poi.time).toString();
					else
						wpwr.fecha = "";
					// Null names become "" so that comparators and filters can call string methods
					// on tipo and track without null checks.
					wpwr.tipo = PuntoInteresMapa.tiposWpts.getTipoWpt(poi.tipo).nombre;
					if (wpwr.tipo == null)
						wpwr.tipo = "";
					wpwr.track = tracksNameT.get(poi.idTrack);
					if (wpwr.track == null)
						wpwr.track = "";
					res.add(wpwr);
					// Stops building rows when the activity is closing; nothing is then posted.
					if (isFinishing())
						return;
				}
			}
			// Reverses the database order, so the list starts with the last point that the query
			// returned.
			Collections.reverse(res);

			handler.post(new Runnable(){				
				public void run(){
					if (isFinishing())
						return;
					// Runs on the UI thread, so the shared fields are written by one thread only.
					tracksCompletos = tracks;
					tracksName=tracksNameT;
					wptsMaster.addAll(res);
					// A shallow clone, so filters that create new lists leave wptsMaster intact
					// while selection flags stay shared between the two lists.
					wpts = (ArrayList<WptWrapper>) wptsMaster.clone();
					// Filters by the track's stored name rather than its id, so every track whose
					// truncated name equals it contributes rows through filtrarTrack.
					if (track!=-1){	
						String nombre = tracksName.get(track);
						if (nombre==null)
							nombre="";
						filtrarTrack(nombre);
						setTitle(getString(R.string.waypoints_cur_track) + " "+ nombre);
						Toast.makeText(getApplicationContext(), R.string.wpt_filtered, Toast.LENGTH_LONG).show();
					} else {
						// The empty title appears only on a fresh start, not when the list is
						// being restored.
						if (retenido==null && savedInstanceState == null && wptsMaster.size()==0)
							setTitle(getString(R.string.no_wpts));

					}
					// Keeps rows with 0 <= dist < bound; the bound itself is excluded.
					if (ActivityWaypoints.this.dist<Double.MAX_VALUE)
						filtrarDist(0,ActivityWaypoints.this.dist);

					// A retained instance replaces the freshly filtered list with the previous
					// instance's list, keeping its filter and order; index 0 holds the Integer
					// selection and index 1 holds the list, as built by
					// onRetainNonConfigurationInstance.
					if (retenido!=null){
						wptSelected = (Integer)((Object[])retenido)[0];
						wpts = (ArrayList<WptWrapper>)((Object[])retenido)[1];
					} else if (savedInstanceState != null) {
						// se ha rotado
						wptSelected=savedInstanceState.getInt("wptSelected");

					}
					// The restored index may point past a shorter list, so it is dropped.
					if (wptSelected >= wpts.size())
						wptSelected=-1;
					inicializado=true;

					// The adapter must be set before sortWpt, which casts getListAdapter() and
					// notifies it.
					setListAdapter(new WptListAdapter(ActivityWaypoints.this));
					// A distance bound forces sort mode 5, ascending distance; otherwise the
					// stored sort mode is used.
					if (ActivityWaypoints.this.dist<Double.MAX_VALUE)
						sortWpt(5);
					else 
						sortWpt(status.modoOrden);

					mProgressContainer.startAnimation(AnimationUtils.loadAnimation(ActivityWaypoints.this,android.R.anim.fade_out));
					mProgressContainer.setVisibility(View.GONE);
					mListContainer.startAnimation(AnimationUtils.loadAnimation(ActivityWaypoints.this,
							android.R.anim.fade_in));
					mListContainer.setVisibility(View.VISIBLE);
				}
			});
		}
	}.start();
}
@Override
protected void onDestroy() {
	// The static wpts list and tracksName map outlive the instance, so they are emptied here along
	// with the instance lists; on a configuration change wpts is kept, as the next instance gets it
	// from onRetainNonConfigurationInstance.
	if (wptsMaster != null)
		wptsMaster.clear();
	if (wpts != null && !isChangingConfigurations())
		wpts.clear();
	if (tracksCompletos != null)
		tracksCompletos.clear();
	if (tracksName != null)
		tracksName.clear();
	super.onDestroy();
}
@Override
public Object onRetainNonConfigurationInstance() {
	// Read back in initList through getLastNonConfigurationInstance: index 0 is the selection,
	// index 1 is the row list.
	return new Object[] {wptSelected, wpts};
}

@Override
protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putInt("wptSelected",wptSelected);
}

/**
 * Records the tapped row, then builds a quick action anchored on the title view, with one item per
 * entry of the selection string array and the entry index as tag.
 */
@Override
protected void onListItemClick(ListView l, View v, int position, long id) {
	super.onListItemClick(l, v, position, id);
	wptSelected=position;

	qa = new QuickAction(anchor);
	View.OnClickListener ocl = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			// The list may have shrunk since the menu opened, so the index is checked again on
			// every tap.
			if ( wptSelected !=-1 && wptSelected < wpts.size()){
				switch((Integer) ((ActionItem)v.getTag()).getTag()){
				case 0:
					dismissQa();
					// Edits the point; the result comes back as request MODIFICAR and refreshes
					// that one row.
					Intent i = new Intent(ActivityWaypoints.this, ActivityWptCreation.class);
					i.putExtra("poi_id",wpts.get(wptSelected).poi.id);
					startActivityForResult(i,ActivityWptMassMod.MODIFICAR);
					break;
				case 1:
					dismissQa();
					// Dialog 199 deletes this row from the database and from both lists.
					showDialog(199);
					break;
				case 2:
					dismissQa();
					muestraWpts();
					break;
				case 3:
					dismissQa();
					long ent[] = new long[1];
					ent[0]=wpts.get(wptSelected).poi.id;
					// Returns this single id under "wpts" with result code 636, the same contract
					// as loadInMap.
					getIntent().putExtra("wpts", ent);
					setResult(636,getIntent());
					finish();
					break;
				case 4:
					dismissQa();
					long ent2[] = new long[1];
					ent2[0]=wpts.get(wptSelected).poi.id;
					// Returns this single id under "ruta" with result code 575, which differs from
					// the 686 used by loadAsRoute.
					getIntent().putExtra("ruta", ent2);
					setResult(575,getIntent());
					finish();
					break;
				case 5:
					// The quick action stays open, so repeated taps keep moving the same row; for
					// example, row 3 sends arg1 = 3 and wptSelected becomes 2, where MSG_UP places
					// the row.
					if (wptSelected>0){
						Message msg = new Message();
						msg.what=MSG_UP;
						msg.arg1=wptSelected--; // the selection moves with its row
						handler.sendMessage(msg);
					}
					break;
				case 6:
					// Same post-increment pattern downward: row 3 sends arg1 = 3 and wptSelected
					// becomes 4.
					if (wptSelected < wpts.size()-1){
						Message msg = new Message();
						msg.what=MSG_DOWN;
						msg.arg1=wptSelected++;
						handler.sendMessage(msg);
					}
					break;
				case 7:
					dismissQa();
					Message msg = new Message();
					msg.what=MSG_DEL;
					msg.arg1=wptSelected;
					handler.sendMessage(msg);
					break;
				default:
					dismissQa();
					break;

				}}
		}
	};

	String[] datos=getResources().getStringArray(R.array.entries_list_wpt_select);
	for ( int i=0; i<datos.length; i++){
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
 * Reloads the point by id so that the detail view shows current database values; no dialog appears
 * if the point no longer exists.
 */
private void muestraWpts() {
	ViewConstructor vc = new ViewConstructor();
	ScrollView sc = (ScrollView) View.inflate(this, R.layout.lista_wpt, null);
	LinearLayout ll = (LinearLayout) sc.findViewById(R.id.LinearLayout_lista_wpt_track);
	// Hides the name header of the reused layout.
	TextView tmp = (TextView) sc.findViewById(R.id.LinearLayout_lista_nombre); // quitamos el nombre
	tmp.setVisibility(View.GONE);
	if ( wptSelected >= 0 && wptSelected < wpts.size()) {
		WptWrapper poi=wpts.get(wptSelected);
		PuntoInteresMapa pp = PuntoInteresMapa.poiFromDB(poi.poi.id);
		if (pp != null) {
			View llo = vc.dameViewWpt(this,pp,0,poi.distancia,null,null,null,null,null);
			ll.addView(llo);
			dialogoWpts = new AlertDialog.Builder(this).setView(sc).setOnCancelListener(null).create();
			dialogoWpts.show();
		}
	}
}

/**
 * Draws the static wpts directly; getItem and getItemId both return the position, not the wrapper.
 */
private class WptListAdapter extends BaseAdapter implements SectionIndexer {

	public WptListAdapter(Context context) {
	}

	public int getCount() {
		return wpts.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}


	/**
	 * Toggles the row's selected flag and its check image; it finds the wrapper through the tag
	 * that getView puts on the row root, so the check view must be a direct child of that root.
	 */
	private View.OnClickListener occl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WptWrapper w=(WptWrapper) ((View)v.getParent()).getTag(); 
			if(w!=null){
				w.selected=!((CheckedTextView)v).isChecked();
				((CheckedTextView)v).setChecked(w.selected);
				if (w.selected)
					((CheckedTextView)v).setBackgroundResource(R.drawable.btn_check_on);
				else
					((CheckedTextView)v).setBackgroundResource(R.drawable.btn_check_off);
			}

		}
	};	

	/**
	 * Recycled rows keep the previous row's check state and background, so both are set again on
	 * every bind.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View tmp = convertView;
		if (tmp == null) {
			tmp = getLayoutInflater().inflate(R.layout.tracklist, null);
		}
		TextView nombreWpt = (TextView) tmp.findViewById(R.id.NombreTrack);
		TextView tipoWpt = (TextView) tmp.findViewById(R.id.TipoTrack);
		TextView fechaWpt = (TextView) tmp.findViewById(R.id.FechaTrack);
		TextView distWpt = (TextView) tmp.findViewById(R.id.DistTrack);
		TextView trackWpt = (TextView) tmp.findViewById(R.id.TimeTrack);
		CheckedTextView cb = (CheckedTextView) tmp.findViewById(R.id.checkBox);
		final WptWrapper tr = wpts.get(position);
		nombreWpt.setText(tr.poi.nombre);
		tipoWpt.setText(tr.tipo);
		fechaWpt.setText(tr.fecha);
		trackWpt.setText(tr.track);
		distWpt.setText(tr.distancia);

		cb.setOnClickListener(occl);
		cb.setChecked(tr.selected);
		if (tr.selected)
			cb.setBackgroundResource(R.drawable.btn_check_on);
		else
			cb.setBackgroundResource(R.drawable.btn_check_off);
		// Read back by occl through the check view's parent.
		tmp.setTag(tr);
		return tmp;
	}
	@Override
	public int getPositionForSection(int section) { return 0; }
	@Override
	public int getSectionForPosition(int position) { return 0; }
	@Override
	public Object[] getSections() {
		// Fast scroll is enabled with a single section: an empty section array on 3.x versions and
		// null otherwise.
		if (status.versionAndroid >= Build.VERSION_CODES.HONEYCOMB && status.versionAndroid < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			return new String[0];
		} else {
			return null;
		}
	}
}

//************************* Para ProgressDialog
private void displayProgressDialog(String title, DialogInterface.OnCancelListener ocl) {

	// Cancelling the dialog runs the caller's listener, and the search key is swallowed while it
	// shows; the field keeps it so dismissDialog can close it.
	ProgressDialog progressDialog = new ProgressDialog(this) {
		@Override
		public boolean onSearchRequested() {
			return false;
		}
	};
	progressDialog.setMessage(title);
	progressDialog.setIndeterminate(true);
	progressDialog.setCancelable(true);
	progressDialog.setOnCancelListener(ocl);
	this.progressDialog = progressDialog;
	progressDialog.show();
}

/**
 * Posts to the UI thread so it can be called from any thread; the field is cleared even if
 * dismissing throws.
 */
private void dismissDialog(){
	runOnUiThread(new Runnable(){		
		public void run(){
			try {
				if (progressDialog != null && progressDialog.isShowing()) { 
					progressDialog.dismiss();
				}
			} catch (Exception e){
				Log.e("oruxmaps->", "error dismissing dialog");
			}
			progressDialog = null;
		}});
}

/**
 * Managed dialogs are built once per id by showDialog and reused afterwards, so each one captures
 * its inputs, such as saved filters and track names, when first shown.
 */
@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog=null;
	if (id==5445445){
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Collects the selected rows from the current view into a throwaway Track for the
				// altitude service.
				final Track tl = new Track();
				// Cogemos solo los seleccionado
				for (WptWrapper wpt:wpts){
					if (wpt.selected)
						tl.wayPoints.add(wpt.poi);
				}
				final android.os.AsyncTask<Track, Void, Boolean> at = new android.os.AsyncTask<Track, Void, Boolean> () {
					@Override
					protected void onPostExecute(Boolean result) {			
						dismissDialog();
						if (result)
							Toast.makeText(status, R.string.altitude_ok, Toast.LENGTH_LONG).show();
						else
							Toast.makeText(status, R.string.err_altitude, Toast.LENGTH_LONG).show();					
					}

					@Override
					protected Boolean doInBackground(Track... params) {
						boolean res;
						// The database is updated only when correction succeeded and the task was
						// not cancelled from the progress dialog.
						res = AltitudeTool.corrigeAltitudes(params[0], false, true,PrefManager.getAltitudeService() );
						if ( res && !isCancelled()) {
							PuntoInteresMapa.updateDB((params[0].wayPoints));
							return (new Boolean(true));
						}
						return (new Boolean(false));
					}
				};
				at.execute(tl);
				// Cancelling the progress dialog cancels the task; onPostExecute then closes the
				// dialog through dismissDialog.
				displayProgressDialog(getString(R.string.proceso_largo), new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { at.cancel(true); }});				
			}
		};
		dialog = LinkAlertDialog.create(this, getString(R.string.confirma_mapquest_alt),getString(R.string.yes),getString(R.string.no), ocl);
	} else if (id==210){
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface o, int which) {
				ArrayList<PuntoInteresMapa> ar=new ArrayList<PuntoInteresMapa>();
				ArrayList<WptWrapper> ar2=new ArrayList<WptWrapper>();
				for (WptWrapper wp:wpts) {
					if (wp.selected) {
						ar.add(wp.poi);
						ar2.add(wp);
					}
				}
				// Removes the rows from the database, then from wptsMaster by object identity,
				// since WptWrapper does not override equals.
				PuntoInteresMapa.removeFromDB(ar);
				wptsMaster.removeAll(ar2);		
				if (wptsMaster.size() == 0)
					setTitle(getString(R.string.no_wpts));
				// Rebuilding from wptsMaster drops any active filter and order after a bulk
				// delete.
				wpts = (ArrayList<WptWrapper>) wptsMaster.clone();
				((WptListAdapter) getListAdapter()).notifyDataSetChanged();
			}
		};
		dialog = new AlertDialog.Builder(this)
		.setMessage(R.string.confirma_borrado)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(getString(R.string.yes), ocl)
		.setNegativeButton(getString(R.string.no), null)
		.create();
	} else if (id==199){
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface o, int which) {
				// Single delete: it removes the wrapper object from wptsMaster and the index from
				// wpts, so the current filter and order survive.
				if (wptSelected >=0 && wptSelected < wpts.size() ) {
					wpts.get(wptSelected).poi.removeFromDB();
					wptsMaster.remove(wpts.get(wptSelected));
					wpts.remove(wptSelected);
					if (wptsMaster.size() == 0)
						setTitle(getString(R.string.no_wpts));
					((WptListAdapter) getListAdapter()).notifyDataSetChanged();
				}
			}
		};
		dialog = new AlertDialog.Builder(this)
		.setMessage(R.string.confirma_borrado)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(getString(R.string.yes), ocl)
		.setNegativeButton(getString(R.string.no), null)
		.create();

	} else if (id==299){
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen array index is passed straight to sortWpt; indexes without a case
				// there leave the order unchanged.
				sortWpt(which);
			}
		};
		dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.select_criteria)
		.setItems(R.array.entries_list_wpt_sort,ocl).create();
	} else if (id==499){
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index selects the format in guardaTrackLog: 0 GPX, 1 KML, 2 KML with the
				// flag set.
				guardaTrackLog(which);
			}
		};
		dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.exportar_file)
		.setItems(R.array.entries_list_export,ocl).create();
	} else if (id==399){ 
		final View v = getLayoutInflater().inflate(R.layout.select_wpt, null);
		// Index 0 holds the saved type names and index 1 the saved track names, each joined with
		// newlines, matching the argument order of setWptsFiltro.
		String[] filtros = PrefManager.getWptsFiltro();

		final Button spinner = (Button) v.findViewById(R.id.SpinnerTrack);
		final Button spinner2 = (Button) v.findViewById(R.id.SpinnerTipo);

		spinner.setText(filtros[1]);
		spinner2.setText(filtros[0]);

		// Track names are sorted alphabetically and the check flags are preset from the saved
		// names; a name shared by several tracks appears once per track.
		final boolean[] bool = new boolean[tracksName.size()];
		final String layers[] = tracksName.values().toArray(new String[0]);
		Arrays.sort(layers);
		setBools(bool,layers,filtros[1]);

		final AlertDialog ad = new AlertDialog.Builder(this)
		.setTitle(R.string.selec_tracks)
		.setMultiChoiceItems(layers, bool,new DialogInterface.OnMultiChoiceClickListener(){
			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
				bool[whichButton]=isChecked;
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				removeDialog(12321);
				// Joins checked names with newlines and removes the trailing one; for example,
				// checking "A" and "C" gives "A\nC", which filtrarTrack splits again.
				StringBuilder sb = new StringBuilder();
				for ( int j = 0; j<bool.length;j++ ){
					if (bool[j]){
						sb.append(layers[j]).append("\n");
					}
				}
				if ( sb.length()>0 ){ 
					sb.deleteCharAt(sb.length()-1);
				}
				spinner.setText(sb.toString());
			}
		})
		.setNegativeButton(R.string.cancel, null).create();

		spinner.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ad.show();
			}
		});

		// Type names come from resources, sorted alphabetically, and are matched against the type
		// names stored in each row's tipo.
		final String[] tipos = getResources().getStringArray(R.array.entries_tipos_wpt);
		Arrays.sort(tipos);
		final boolean[] bool_ = new boolean[tipos.length];
		setBools(bool_,tipos, filtros[0]);
		final AlertDialog ad_ = new AlertDialog.Builder(this)
		.setTitle(R.string.wpt_tipo)
		.setMultiChoiceItems(tipos, bool_,new DialogInterface.OnMultiChoiceClickListener(){
			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
				bool_[whichButton]=isChecked;
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				removeDialog(12321);
				StringBuilder sb = new StringBuilder();
				for ( int j = 0; j<bool_.length;j++ )
					if (bool_[j])
						sb.append(tipos[j]).append("\n");
				if ( sb.length()>0 ) sb.deleteCharAt(sb.length()-1);
				spinner2.setText(sb.toString());
			}
		})
		.setNegativeButton(R.string.cancel, null).create();

		spinner2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ad_.show();
			}
		});

		final CheckBox cb1 = (CheckBox) v.findViewById(R.id.CheckBoxTrack);
		final CheckBox cb2 = (CheckBox) v.findViewById(R.id.CheckBoxTipo);
		final CheckBox cb3 = (CheckBox) v.findViewById(R.id.CheckBoxFecha);
		final CheckBox cb4 = (CheckBox) v.findViewById(R.id.CheckBoxDistancia);
		final CheckBox cb5 = (CheckBox) v.findViewById(R.id.CheckBoxInv);
		final CheckBox cb6 = (CheckBox) v.findViewById(R.id.CheckBoxChecked);

		// cb5 (invert) and cb6 (checked only) each clear the other on every change, and while
		// checked, one of them clears and disables the four criteria boxes.
		CompoundButton.OnCheckedChangeListener occl = new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					cb1.setChecked(false);
					cb2.setChecked(false);
					cb3.setChecked(false);
					cb4.setChecked(false);
					cb1.setEnabled(false);
					cb2.setEnabled(false);
					cb3.setEnabled(false);
					cb4.setEnabled(false);
				} else {				
					cb1.setEnabled(true);
					cb2.setEnabled(true);
					cb3.setEnabled(true);
					cb4.setEnabled(true);
				}
				if (buttonView==cb6)
					cb5.setChecked(false);
				else 
					cb6.setChecked(false);
			}
		};
		cb5.setOnCheckedChangeListener(occl);
		cb6.setOnCheckedChangeListener(occl);
		final DatePicker dp1 = (DatePicker) v.findViewById(R.id.DatePickerDesde);
		final DatePicker dp2 = (DatePicker) v.findViewById(R.id.DatePickerHasta);

		final EditText et1 = (EditText) v.findViewById(R.id.EditTextDesdeDist);
		final EditText et2 = (EditText) v.findViewById(R.id.EditTextHastaDist);

		dialog  = new AlertDialog.Builder(this)
		.setView(v)
		.setTitle(R.string.select_criteria)
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {			
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Invert keeps the wptsMaster rows that are absent from the current view, compared
				// by identity.
				if (cb5.isChecked()){
					ArrayList<WptWrapper> temp=(ArrayList<WptWrapper>) wptsMaster.clone();
					for (WptWrapper wpw:wpts){
						temp.remove(wpw);
					}
					wpts=temp;
				}
				if (cb6.isChecked())
					filtrar();

				// Each further filter narrows the result of the previous one; the track and type
				// choices are saved only when at least one of them was applied.
				boolean act=false;
				if (cb1.isChecked()){
					act=true;
					filtrarTrack(spinner.getText().toString());
				}
				if (cb2.isChecked()){
					act=true;
					filtrarTipo(spinner2.getText().toString());
				}
				if (act)
					PrefManager.setWptsFiltro(spinner2.getText().toString() , spinner.getText().toString());
				if (cb3.isChecked()){
					DecimalFormat formatter = new DecimalFormat("00");
					DecimalFormat formatter2 = new DecimalFormat("0000");
					// DatePicker months start at 0, hence the +1; " 00:00" and " 99:99" bracket
					// every time of day, and the comparison in filtrarDate is strict at both ends.
					filtrarDate(formatter2.format(dp1.getYear())+"-"+formatter.format(dp1.getMonth()+1)+"-"+formatter.format(dp1.getDayOfMonth()) + " 00:00",formatter2.format(dp2.getYear())+"-"+formatter.format(dp2.getMonth()+1)+"-"+formatter.format(dp2.getDayOfMonth()) + " 99:99");
				}
				if (cb4.isChecked()){
					try{
						// Inputs are taken as thousands of meters to match dist; unparsable input
						// skips the distance filter silently.
						double v1 = Double.parseDouble( et1.getText().toString() ) * 1000;
						double v2 = Double.parseDouble( et2.getText().toString() ) * 1000;
						filtrarDist(v1,v2);
					} catch(Exception e){}
				}
				((WptListAdapter) getListAdapter()).notifyDataSetChanged();
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create();
	}


	return dialog;
}

/**
 * Marks, for each newline-separated saved name, the first equal entry in vals; names with no match
 * are ignored.
 */
private void setBools(boolean[] bools,String[] vals, String val) {
	String[] v= val.split("\\\n");
	for (String s:v){
		for ( int i=0; i<bools.length;i++){
			if (s.equals(vals[i])){
				bools[i]=true;
				break;
			}
		}
	}	
}

/**
 * Order modes: 1 name, 2 date newest first, 3 type, 4 track id, 5 distance, all ascending except
 * the date; 6 reverses the current order, and any other value keeps it. Collections.sort is
 * stable, so equal keys keep their relative order.
 */
private void sortWpt(int which){

	Comparator<WptWrapper> cmp=null;
	switch(which){
	case 1:cmp=new Comparator<WptWrapper>(){
		@Override
		public int compare(WptWrapper object1, WptWrapper object2) {
			return object1.poi.nombre.compareToIgnoreCase(object2.poi.nombre);
		}
	};
	break;
	case 2:cmp=new Comparator<WptWrapper>(){
		@Override
		public int compare(WptWrapper object1, WptWrapper object2) {
			return object2.fecha.compareToIgnoreCase(object1.fecha);
		}
	};
	break;
	case 3:
		cmp=new Comparator<WptWrapper>(){
			@Override
			public int compare(WptWrapper object1, WptWrapper object2) {
				return object1.tipo.compareToIgnoreCase(object2.tipo);
			}
		};
		break;
	case 4:
		cmp=new Comparator<WptWrapper>(){
			@Override
			public int compare(WptWrapper object1, WptWrapper object2) {
				return (object1.poi.idTrack>object2.poi.idTrack)?1:(object1.poi.idTrack<object2.poi.idTrack)?-1:0;
			}
		};break;
	case 5:
		cmp=new Comparator<WptWrapper>(){
			@Override
			public int compare(WptWrapper object1, WptWrapper object2) {
				return (object1.dist>object2.dist)?1:(object1.dist<object2.dist)?-1:0;
			}
		};break;
	case 6:
		cmp=null;
		break;

	}
	if (cmp!=null)
		Collections.sort(wpts, cmp);
	if (which == 6)
		Collections.reverse(wpts);

	((WptListAdapter) getListAdapter()).notifyDataSetChanged();
}

/**
 * These return the live static objects, not copies, so changes made through them show in this
 * list.
 */
static public ArrayList<WptWrapper> getWpts(){ return wpts; }
static public HashMap<Long,String> getTracksName(){ return tracksName; }

/**
 * One list row; as a non-static inner class it can only be created with an enclosing instance, and
 * it keeps identity equality, which remove and contains in this class rely on.
 */
public class WptWrapper{
	public boolean selected;
	public PuntoInteresMapa poi;
	public String distancia;
	public double dist;
	public String tipo;
	public String fecha;
	public String track;
}

/**
 * The local list shadows the static field, so the static one is named through the class; the
 * result keeps only checked rows.
 */
private void filtrar() {
	ArrayList<WptWrapper> wpts = new ArrayList<ActivityWaypoints.WptWrapper>(); 
	for ( WptWrapper wp:ActivityWaypoints.wpts ){
		if (wp.selected)
			wpts.add(wp);
	}
	ActivityWaypoints.wpts=wpts;
}
/**
 * Half-open range [valor1, valor2) in meters; without a reference point every dist is 0, so a
 * range starting at 0 keeps every row.
 */
private void filtrarDist(double valor1, double valor2) {
	ArrayList<WptWrapper> wpts = new ArrayList<ActivityWaypoints.WptWrapper>(); 
	for ( WptWrapper wp:ActivityWaypoints.wpts ){
		if (wp.dist>=valor1 && wp.dist<valor2)
			wpts.add(wp);
	}
	ActivityWaypoints.wpts=wpts;
}
/**
 * The result is grouped by the order of the requested types rather than the previous order; an
 * empty value leaves wpts untouched.
 */
private void filtrarTipo(String valor) {
	if (valor==null || valor.length()<=0)
		return;
	String[] tipos = valor.split("\\\n");
	ArrayList<WptWrapper> wpts = new ArrayList<ActivityWaypoints.WptWrapper>(); 
	for (String tp: tipos){
		for ( WptWrapper wp:ActivityWaypoints.wpts ){
			if (wp.tipo.equals(tp))
				wpts.add(wp);
		}
	}
	ActivityWaypoints.wpts=wpts;
}
/**
 * Case-insensitive substring match on the name; names are never null because the loaders replace
 * null with "".
 */
private void filtrarNombre(String valor) {
	if (valor==null || wpts==null)
		return;
	ArrayList<WptWrapper> wpts = new ArrayList<ActivityWaypoints.WptWrapper>(); 
	String s=valor.toLowerCase();
	for (WptWrapper wp: ActivityWaypoints.wpts){
		if (wp.poi.nombre.toLowerCase().contains(s))
			wpts.add(wp);
	}
	ActivityWaypoints.wpts=wpts;
}
/**
 * For each requested name only the first track with that exact name is used; contains keeps a row
 * from being added twice when a name is repeated.
 */
private void filtrarTrack(String valor) {
	if (valor==null || valor.length()<=0)
		return;
	ArrayList<WptWrapper> wpts = new ArrayList<ActivityWaypoints.WptWrapper>(); 
	String[] tracks = valor.split("\\\n");
	for (String stk: tracks){
		for (Track tk: tracksCompletos){
			if (stk.equals(tk.nombre)){
				for (WptWrapper wp: ActivityWaypoints.wpts)
					if (wp.poi.idTrack==tk.id && !wpts.contains(wp))
						wpts.add(wp);
				break;
			}
		}
	}
	ActivityWaypoints.wpts=wpts;
}
/**
 * Lexicographic comparison works because fecha is fixed-width and zero-padded; rows with an empty
 * fecha never pass because "" sorts below any lower bound.
 */
private void filtrarDate(String valor1, String valor2) {
	ArrayList<WptWrapper> wpts = new ArrayList<ActivityWaypoints.WptWrapper>(); 
	for (WptWrapper wp: ActivityWaypoints.wpts)
		if (wp.fecha.compareTo(valor1)>0  && wp.fecha.compareTo(valor2)<0 )
			wpts.add(wp);
	ActivityWaypoints.wpts=wpts;
}

/**
 * Lists the route files of the routes directory and imports the chosen one.
 */
private void cargaTrackViejo(){
	final String datos[] = RutaTracker.dameRutasDirectorio(status.directorioRutas);
	AlertDialog ad = new AlertDialog.Builder(this)
	.setTitle(R.string.viejo_track)
	.setItems(datos, 
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
			cargaTrackViejo(status.directorioRutas+datos[which]);
		}}).create();
	ad.show();
}


/**
 * Reads the file off the UI thread, stores its waypoints in the database, and wraps them as
 * initList does but without reversing them; a file that cannot be read only shows an error toast.
 */
private void cargaTrackViejo(final String rut) {
	new Thread(){
		public void run(){
			float dist[] = {(float) 0.0};
			Track r = RutaTracker.leeRuta(rut, null, false);
			final ArrayList<WptWrapper> res = new ArrayList<WptWrapper>();
			if (r!=null){
				if (r.wayPoints.size()>0){
					PuntoInteresMapa.addToDB(r.wayPoints);
					for (PuntoInteresMapa poi:r.wayPoints){
						WptWrapper wpwr = new WptWrapper();
						if (poi.nombre==null)
							poi.nombre="";
						wpwr.poi=poi;
						if (!Double.isNaN(lat)){
							Location.distanceBetween(lat, lon, poi.lat, poi.lon, dist);
							wpwr.distancia = df2.format(dist[0]*status.coefUnitsDist)+ " "+status.unitsDist;
							wpwr.dist=dist[0];
						}
						if (poi.time!=null)
							wpwr.fecha=DateFormat.format("yyyy-MM-dd kk:mm", poi.time).toString();
						else
							wpwr.fecha="";
						wpwr.tipo=PuntoInteresMapa.tiposWpts.getTipoWpt(poi.tipo).nombre;
						if (wpwr.tipo==null)
							wpwr.tipo="";
						wpwr.track=tracksName.get(poi.idTrack);
						if (wpwr.track==null)
							wpwr.track="";
						res.add(wpwr);
					}
				}
			} else {
				safeToast(R.string.msg_wpts_ko, Toast.LENGTH_LONG);
				return;
			}
			if (isFinishing())
				return;
			// Publishing is skipped if loading has not finished; otherwise wpts is rebuilt from
			// wptsMaster, which drops any active filter.
			handler.post(new Runnable(){				
				public void run(){
					if (!inicializado ||	wptsMaster==null) return;
					if (isFinishing())
						return;
					wptsMaster.addAll(res);
					Toast.makeText(getApplicationContext(), R.string.msg_wpts_ok, Toast.LENGTH_SHORT).show();
					wpts = (ArrayList<WptWrapper>) wptsMaster.clone();
					if (wpts.size()>0)
						setTitle(R.string.waypoints_title);
					((WptListAdapter) getListAdapter()).notifyDataSetChanged();
				}
			});
		}
	}.start();
}

/**
 * Collects the selected rows on the calling thread, rereading each one from the database and
 * skipping rows no longer there, then writes the file on a new thread; any tipo other than 0 to 2
 * reports the error toast.
 */
private void guardaTrackLog(final int tipo){
	Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
	final Track tl = new Track();
	// Cogemos solo los seleccionado
	for (WptWrapper wpt:wpts){
		if (wpt.selected){ // pero hay que refrescarlos del sql
			PuntoInteresMapa p = PuntoInteresMapa.poiFromDB(wpt.poi.id);
			if (p!=null)
				tl.wayPoints.add(p);
		}
	}
	tl.nombre = "Waypoints";
	new Thread(){
		@Override
		public void run() {
			boolean ok=false;
			if (tipo==0)
				ok = Utilities.guardarTrackGPX(status.directorioRutas, tl);
			else if (tipo==1)
				ok = Utilities.guardarTrackKML(status.directorioRutas, tl, false);
			else if (tipo==2)
				ok = Utilities.guardarTrackKML(status.directorioRutas, tl, true);

			if (ok)
				safeToast(R.string.file_create, Toast.LENGTH_SHORT);
			else
				safeToast(R.string.error_file_create, Toast.LENGTH_SHORT);
		}
	}.start();
}


protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch(requestCode){
	// Request MODIFICAR comes from single edit or mass modification. Only the single wpt_id returned is
	// reloaded. Date and track name are not refreshed.
	case ActivityWptMassMod.MODIFICAR:
		if (inicializado && wptsMaster != null && wpts != null && data!=null){
			long wpt_id = data.getLongExtra("wpt_id", -1);
			if (wpt_id>-1){
				PuntoInteresMapa mp = PuntoInteresMapa.poiFromDB(wpt_id); 
				if (mp !=  null){
					float[] dist = {0};
					// Updates the first matching wrapper in wptsMaster; since wpts usually holds
					// the same wrapper objects, the second loop reassigns the same values and
					// notifies the adapter only when the row is visible.
					for (WptWrapper poi: wptsMaster){
						if (poi.poi.id == mp.id){
							poi.poi = mp;
							if (!Double.isNaN(lat)){
								Location.distanceBetween(lat, lon, mp.lat, mp.lon, dist);
								poi.distancia = df2.format(dist[0]*status.coefUnitsDist)+ " "+status.unitsDist;
								poi.dist = dist[0];
							}
							poi.tipo = PuntoInteresMapa.tiposWpts.getTipoWpt(mp.tipo).nombre;
							if (poi.tipo == null)
								poi.tipo = "";
							break;
						}
					}
					for (WptWrapper poi: wpts){
						if (poi.poi.id == mp.id){
							poi.poi = mp;
							if (!Double.isNaN(lat)){
								Location.distanceBetween(lat, lon, mp.lat, mp.lon, dist);
								poi.distancia = df2.format(dist[0]*status.coefUnitsDist)+ " "+status.unitsDist;
								poi.dist = dist[0];
							}
							poi.tipo = PuntoInteresMapa.tiposWpts.getTipoWpt(mp.tipo).nombre;
							if (poi.tipo == null)
								poi.tipo = "";
							((WptListAdapter) getListAdapter()).notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}
		break;
	case 45678:
		// desde oifm
		if (resultCode == RESULT_OK && data != null) {
			// The path of the returned Uri is imported like a file chosen from the fallback list.
			String filename = data.getData().getPath();
			if (filename != null) {
				Toast.makeText(getApplicationContext(), R.string.proceso_largo, Toast.LENGTH_SHORT).show();
				cargaTrackViejo(filename);
			}
		}
		break;
	default: break;
	}
}

/**
 * Any failure while setting the icon is ignored, so the menu still builds.
 */
private void setIcon(SubMenu menu, int icon){
	try{
		menu.setIcon(icon);
	}catch(Throwable e){
	}
}

/**
 * Returns the ids of the selected rows in their current display order under "wpts" with result
 * 636; with nothing selected, an empty array is returned.
 */
private void loadInMap() {
	ArrayList<Long> puntos = new ArrayList<Long>();
	for (WptWrapper wp:wpts)
		if (wp.selected)
			puntos.add(wp.poi.id);
	long[] ent = new long[puntos.size()];
	for(int i=0; i<ent.length;i++) ent[i]=puntos.get(i);
	getIntent().putExtra("wpts",ent);
	setResult(636,getIntent());
	finish();
}

/**
 * The order of wpts, including up/down moves and sorting, becomes the order of the returned route
 * ids.
 */
private void loadAsRoute() {
	ArrayList<Long> puntos = new ArrayList<Long>();

	for (WptWrapper wp:wpts)
		if (wp.selected)
			puntos.add(wp.poi.id);
	long[] ent = new long[puntos.size()];
	for(int i=0; i<ent.length;i++) ent[i]=puntos.get(i);
	getIntent().putExtra("ruta",ent);
	setResult(686,getIntent());
	finish();
}
public boolean onCreateOptionsMenu(Menu menu) {
	// Each item id is handled by the id switch in onOptionsItemSelected, where 499 and 5445445
	// also serve as dialog or request ids.
	SubMenu sb=menu.addSubMenu(0, 7999, 0, getString(R.string.sort_waypoints));
	setIcon(sb,android.R.drawable.ic_menu_sort_alphabetically);
	sb=menu.addSubMenu(0, 9989994, 0, getString(R.string.search_waypoints));
	setIcon(sb,android.R.drawable.ic_menu_search);
	sb=menu.addSubMenu(0, 8999, 0, getString(R.string.filter_waypoints));
	setIcon(sb,android.R.drawable.ic_menu_crop);
	sb=menu.addSubMenu(0, 9999, 0, getString(R.string.filter_reset));
	setIcon(sb,android.R.drawable.ic_menu_revert);
	sb=menu.addSubMenu(0, 499, 0, getString(R.string.import_waypoints));
	setIcon(sb,android.R.drawable.ic_menu_share);
	sb=menu.addSubMenu(0, 5445445, 0, getString(R.string.update_alt));
	setIcon(sb,android.R.drawable.ic_menu_mylocation);
	return true;		
}
public boolean onOptionsItemSelected(MenuItem item) {
	if (!inicializado)
		return true;
	switch (item.getItemId()) {
	case 7999: showDialog(299); return true;
	case 8999: showDialog(399); return true;
	// Reset: restores the default title and rebuilds wpts as a clone of wptsMaster, dropping every
	// filter and order change.
	case 9999: setTitle(R.string.waypoints_title); wpts = (ArrayList<WptWrapper>) wptsMaster.clone(); ((WptListAdapter) getListAdapter()).notifyDataSetChanged(); return true;
	case 499: 
		// Asks an external file picker for a file; if no app handles the action, the exception
		// leads to the built-in route list.
		Intent i = new Intent("org.openintents.action.PICK_FILE");
		i.setData(Uri.fromFile(new File(status.directorioRutas)));
		try {
			startActivityForResult(i,45678);
		} catch(Exception e){
			Toast.makeText(getApplicationContext(),R.string.install_oimanager, Toast.LENGTH_LONG).show();
			cargaTrackViejo();
		}
		return true;
	case 9989994 : {
		onSearchRequested();
		return true;
	}
	case 5445445:
		showDialog(5445445);
		return false;
	default: return false;
	}
}

/**
 * Clears qa even when dismissing throws, so the menu is never dismissed twice.
 */
protected void dismissQa() {
	if ( qa != null){
		try{
			qa.dismiss();
		} catch(Exception e){Log.e("oruxmaps-->","error dismiss Qa");
		} finally{ qa = null; }
	}
}

/**
 * Posts the toast to the UI thread so that background threads can report results.
 */
private void safeToast(final int msg, final int length){
	runOnUiThread(new Runnable(){		
		public void run(){
			Toast.makeText(getApplicationContext(), msg, length).show();
		}});
}


/**
 * Closes the last prepared dialog and the quick action so that neither outlives the paused window.
 */
@Override
protected void onPause() {
	// cerrar dialogos
	if (curDialog!=null && curDialog.isShowing())
		try{curDialog.dismiss();}catch(Exception e){};
	// Cerrar quickaction
	dismissQa();
	super.onPause();
}
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	// Remembers the most recently prepared dialog so that onPause can close it.
	curDialog=dialog;
}

}
