/*
 * Lets the user define a WMS map source and save it to the map database. The URL button runs a
 * background task through WMStool that fills the shared fields wms and layers. Choosing layers in
 * dialog 1 joins them into selLayers and calls setMapa, which builds mapaRaiz for previews. Test
 * and create stay disabled until that choice, so both may assume wms and mapaRaiz are set. The
 * tile downloader and the database thread report back through handler, and each of its messages
 * closes the progress dialog.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdera.oruxmaps.geoloc.Translator;
import com.obdera.oruxmaps.mapas.MapDownloaderFactory2;
import com.obdera.oruxmaps.mapas.MapDownloaderInterface;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapaUrlManager2;
import com.obdera.oruxmaps.mapas.Tile;
import com.obdera.oruxmaps.utilidades.MapasDBAdapter;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import com.obdera.oruxmaps.utilidades.WMStool;
import com.ixdeto.tinymob.R;

public class ActivityWmsCreation extends Activity {
	private EditText et_name,et_url,et_minz,et_maxz,et_lat,et_lon,
	et_zoomTest,et_style;
	private Button bt_okUrl,bt_layers,bt_testZ,bt_create;
	private CheckBox cb_cache,cb_down;
	private ImageView iv_test;
	/**
	 * Used as the Toast context and as the source of the maps directory passed to the downloader.
	 */
	private AppStatus status;
	/**
	 * Filled from the last known location at start-up; the test button parses its own local
	 * lat/lon from the text fields instead.
	 */
	private double lat,lon;
	private ProgressDialog progressDialog;
	/**
	 * Layer names from the server, index-aligned with the checkbox array built in dialog 1.
	 */
	private String[] layers;
	/**
	 * Written by the background fetch, then completed by setMapa (uid, layers) and by the create
	 * button (name, zooms, flags, style).
	 */
	private MapaUrlManager2.Wms wms;
	private String selLayers;
	/**
	 * Stays null until the first non-empty layer selection; onPause and setMapa close its
	 * downloader source.
	 */
	private MapaRaiz mapaRaiz;
	/**
	 * Recorded in onPrepareDialog so onPause can dismiss whichever managed dialog is showing.
	 */
	private Dialog curDialog;
	
	/**
	 * What 0 carries a Tile from the downloader, and 1 or 2 report the database insert. The dialog
	 * is dismissed on every path, even for a null tile, so a failed download still ends the wait.
	 */
	private Handler handler = new Handler(){			
		public void dispatchMessage (Message msg) {
			if (msg.what==0) {						
				Tile tile = (Tile)msg.obj;
				// Skips view updates once the activity is closing.
				if (tile!=null&&!isFinishing()) {			
					Bitmap bm = tile.image;
					if (bm!=null) iv_test.setImageBitmap(bm);
				}
			} else if (msg.what==1){
				Toast.makeText(status, R.string.wms_ok, Toast.LENGTH_LONG).show();
			}
			else if (msg.what==2){
				Toast.makeText(status, R.string.wms_ko, Toast.LENGTH_LONG).show();
			}
			dismissDialog();
		}			
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Para todas actividades
		status = AppStatus.getInstance();
		status.setLocale();

		// Android requires window features to be requested before setContentView; doing it later
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.wms_creation);
		
		et_url = (EditText)findViewById(R.id.Et_url);
		et_zoomTest = (EditText)findViewById(R.id.Et_z);
		et_lat = (EditText)findViewById(R.id.Et_lat);
		et_minz = (EditText)findViewById(R.id.Et_minz);
		et_maxz = (EditText)findViewById(R.id.Et_maxz);
		et_lon = (EditText)findViewById(R.id.Et_lon);
		et_name = (EditText)findViewById(R.id.Et_name);
		et_style = (EditText)findViewById(R.id.Et_style);
		cb_down = (CheckBox)findViewById(R.id.cb_down);
		cb_cache = (CheckBox)findViewById(R.id.cb_cache);

		iv_test = (ImageView)findViewById(R.id.Iv_test);
		
		bt_okUrl = (Button)findViewById(R.id.Bt_ok_url);
		bt_okUrl.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// quita el prefijo http:// de la url
				String texto = et_url.getText().toString();
				if(texto.startsWith("http://")){
					texto=texto.substring(7);
					et_url.setText(texto);
				}
				
				// doInBackground writes wms and layers on a worker thread; onPostExecute reads
				// them back on the UI thread.
				final AsyncTask<String, Void, Boolean> at = new AsyncTask<String, Void, Boolean>(){
					@Override
					protected void onPostExecute(Boolean result) {
						dismissDialog();
						if (result){
							// A reachable server with no layers is treated like a failure, except
							// for which message is shown.
							if (layers!=null&&layers.length>0) {
								bt_layers.setEnabled(true);
								showDialog(1);
							}
							else {
								bt_layers.setEnabled(false);
								bt_layers.setText("");
								bt_testZ.setEnabled(false);
								bt_create.setEnabled(false);
								Toast.makeText(status, R.string.err_nolayers, Toast.LENGTH_LONG).show();
							}
						}
						else {
							bt_layers.setEnabled(false);
							bt_layers.setText("");
							bt_testZ.setEnabled(false);
							bt_create.setEnabled(false);
							Toast.makeText(status, R.string.err_wms, Toast.LENGTH_LONG).show();
						}
					}
					@Override
					protected Boolean doInBackground(String... params) {
						try {
							// Any exception here ends the task with false and leaves layers as it
							// was.
							wms = WMStool.getWms(params[0]);
						} catch (Exception e) {
							return new Boolean(false);
						} 
						layers = WMStool.avalLayers(wms);
						return new Boolean(true);
					}					
				};
				// The fetch replaces wms and layers, so the test and create buttons wait for a new
				// layer selection.
				bt_testZ.setEnabled(false);
				bt_create.setEnabled(false);
				at.execute("http://"+et_url.getText().toString());
				displayProgressDialog(getString(R.string.proceso_largo),new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling closes the dialog. cancel(true) also keeps onPostExecute from
						// running, so the test and create buttons stay disabled as set above.
						at.cancel(true);
					}
				});				
			}
		});
		
		bt_testZ = (Button)findViewById(R.id.Bt_test);
		bt_testZ.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int zoom;
				String s = et_zoomTest.getText().toString();			
				try {
					zoom = Integer.parseInt(s);
					// Only zooms 0 to 20 are accepted, because setMapa builds the map with levels
					// 0 to 20 and capasMapa is indexed by zoom below.
					if (zoom<0||zoom>20) throw new Exception();
				} catch (Exception e) {
					Toast.makeText(status, R.string.err_zoomtest, Toast.LENGTH_LONG).show();
					return;
				}
				// recoje latitud/longitud
				String lati = et_lat.getText().toString();
				String longi = et_lon.getText().toString();
				double lat,lon;
				try{
					// df2 is the same formatter that writes the start-up location, so those values
					// parse back unchanged.
					lat = StringUtilities.df2.parse(lati).doubleValue();
					lon = StringUtilities.df2.parse(longi).doubleValue();
				} catch (Exception e) {
					Toast.makeText(status, R.string.err_latlon, Toast.LENGTH_LONG).show();
					return;
				}
				// mapaRaiz is non-null here because this button is only enabled after setMapa has
				// run.
				final MapDownloaderInterface md = mapaRaiz.getDownloader();
				boolean open = md.openSource(status.directorioMapas); //abre el mapbbdd por si lo requiere
				if (!open) {
					Toast.makeText(status, R.string.error_open_map, Toast.LENGTH_LONG).show();					
				} else {
					// Cancelling closes the source; otherwise the handler dismisses the dialog
					// when a tile message arrives.
					displayProgressDialog(getString(R.string.proceso_largo),new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							if (md!=null) md.closeSource();
						}						
					});
					
					// A one-tile cache that is emptied first, so the tile shown comes from this
					// request and arrives through handler.
					md.setCacheSize(1);
					md.setHandler(handler);
					md.resetCache();
					Translator t =mapaRaiz.capasMapa[zoom].traductor;
					int[] xy = new int[2];
					// The pixel position at this zoom is divided by 256 to get the tile index, for
					// example x 1000 gives column 3 (pixels 768 to 1023).
					t.LatLonToXY(lat, lon, xy);
					// One column and one row, so exactly one tile is requested.
					md.getTile(mapaRaiz.capasMapa[zoom], new int[][]{{xy[0]/256}, {xy[1]/256}}, 1);
				}
			}
		});

		
		bt_create = (Button)findViewById(R.id.Bt_create);
		bt_create.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// check nombre...
				String nombre = et_name.getText().toString();
				if (nombre.length()==0) {
					Toast.makeText(status, R.string.error_nombre, Toast.LENGTH_LONG).show();
				} else {
					// wms is set here because this button is only enabled after a fetch and a
					// layer selection.
					wms.name = nombre;

					// Chequea zoom min/max
					String maxz = et_maxz.getText().toString();
					String minz = et_minz.getText().toString();
					try {
						// If maxz parses but minz fails, wms.maxz is already overwritten when the
						// method returns.
						wms.maxz = Integer.parseInt(maxz);
						wms.minz = Integer.parseInt(minz);
					} catch (Exception e) {
						Toast.makeText(status, R.string.err_zoomtest, Toast.LENGTH_LONG).show();
						return;
					}
					
					boolean cache = cb_cache.isChecked();
					boolean down = cb_down.isChecked();
					String styles = et_style.getText().toString();
					
					wms.cache = cache;
					wms.down = down;
					// Appends "&" so the style joins the next parameter: "styles=x" becomes
					// "styles=x&", and setMapa puts it before "version=1.1.1".
					if (styles.length()>0&&!styles.endsWith("&")) styles += "&"; 
					wms.style = styles;
					
					// todo parece correcto, crea el wms en bbdd.
					displayProgressDialog(getString(R.string.proceso_largo), null);
					// The insert runs off the UI thread; a negative result or any exception is
					// reported as message 2.
					new Thread(){
						public void run(){
							MapasDBAdapter db = MapasDBAdapter.getMapasDBAdapter();
							try {
								db.open();
								long res = db.insertWms(wms);
								db.close();
								if (res>-1) handler.sendEmptyMessage(1);
								else 		handler.sendEmptyMessage(2);
							} catch (Exception e){
								handler.sendEmptyMessage(2);
							}
						}
					}.start();
				}
			}
		});
		
		bt_layers = (Button)findViewById(R.id.Bt_selelect_layers);
		bt_layers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Guards onCreateDialog, which sizes its checkbox array from layers.length.
				if (layers!=null&&layers.length>0) showDialog(1);
			}
		});
		
		// Intenta determinar la zona donde estoy... ----
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location l=null;
		try { 
			// The network fix is tried first, then GPS. Any exception, such as a missing provider,
			// is ignored and leaves the fields blank.
			l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (l==null) l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (Exception e) { }
		
		if (l!=null) {
			lat = l.getLatitude();
			lon = l.getLongitude();
			et_lat.setText(StringUtilities.df2.format(lat));
			et_lon.setText(StringUtilities.df2.format(lon));			
		}
	}
	
	// progress dialog
	private void dismissDialog(){
		// Dismissal is posted to the UI thread, so it can be called from any thread.
		runOnUiThread(new Runnable() {				
			@Override
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}
				// Cleared so a later call does nothing.
				progressDialog = null;
			}
		});
	}
	
	private void displayProgressDialog(String msg,DialogInterface.OnCancelListener ocl){
		// Returning false keeps the search key from interrupting the wait.
		ProgressDialog progressDialog = new ProgressDialog(this){
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		// The dialog is cancelable only when a cancel action is supplied.
		progressDialog.setCancelable(ocl!=null);
		progressDialog.setOnCancelListener(ocl);
		this.progressDialog = progressDialog;
		progressDialog.show();
	}
	@Override
	protected void onPause() {
		// Managed dialogs are dismissed and the downloader source closed; the test button reopens
		// the source on each press.
		if (curDialog != null && curDialog.isShowing()) {
			try {
				curDialog.dismiss();
			} catch (Exception e) {
			}
		}
		if (mapaRaiz!=null) mapaRaiz.getDownloader().closeSource();
		super.onPause();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		curDialog = dialog;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			// Every exit calls removeDialog(1), so each showDialog rebuilds the list with an
			// all-unchecked array sized to the current layers.
			final boolean[] bool = new boolean[layers.length];
			return new AlertDialog.Builder(this)
					.setTitle(R.string.select_layers)
					.setMultiChoiceItems(layers, bool,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton, boolean isChecked) {
									bool[whichButton] = isChecked;
								}
							}).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(1);

									int count = 0;
									for (boolean b : bool) {
										if (b)
											count++;
									}
									StringBuilder sb = new StringBuilder();
									// Checked names are joined with commas and the last comma
									// removed: layers {"a","b","c"} with {true,false,true} gives
									// "a,c".
									for (int k = 0; k < bool.length; k++) {
										if (bool[k])
											sb.append(layers[k]).append(",");
									}
									if (sb.length() > 0)
										sb.deleteCharAt(sb.length() - 1);
									selLayers = sb.toString();
									bt_layers.setText(selLayers);
									
									// An empty selection keeps test and create disabled and leaves
									// mapaRaiz unchanged.
									if (selLayers.length()>0) {
										bt_testZ.setEnabled(true);
										bt_create.setEnabled(true);
										setMapa();
									}
									else {
										bt_testZ.setEnabled(false);
										bt_create.setEnabled(false);
									}
								}
							}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(1);
								}
							}).setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									removeDialog(1);
								}
							}).create();
		}
		// Any id other than 1 creates no dialog.
		return null;
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
	}
	
	/**
	 * Rebuilds mapaRaiz from the current wms fields; it runs only after a non-empty layer
	 * selection.
	 */
	private void setMapa(){
		//cierra si habia uno
		if (mapaRaiz!=null) mapaRaiz.getDownloader().closeSource();
		
		wms.uid = -1;
		wms.layers = selLayers;

		// BBOX keeps %f placeholders to be filled in for each tile. Width and height match the
		// 256-pixel tiles that the test button requests.
		String url = wms.url 
				+ wms.style
				+ "version=1.1.1"
				+ "&request=GetMap"
				+ "&Layers="+ wms.layers
				+ "&SRS="+ wms.srs
				+ "&BBOX=%f,%f,%f,%f"
				+ "&width=256"
				+ "&height=256"
				+ "&format="+ wms.format;

		// Only EPSG:4326 uses the MERCATORESFERICA builder. Any other SRS gets an Integer and an
		// "N" test from getParamEpsg. Both builders cover zoom 0 to 20.
		if (wms.srs.equals("EPSG:4326")) {
			mapaRaiz = MapaUrlManager2.getMapaUrlManager2().mapaUrlBuilder(
					"WMS:"+wms.name, 
					wms.uid, 
					url, 
					wms.website, 
					0,
					20, 
					MapaUrlManager2.MAP_TYPE.MERCATORESFERICA
			);

		} else {
			Object[] param = MapaUrlManager2.Wms.getParamEpsg(wms.srs);
			mapaRaiz = MapaUrlManager2.getMapaUrlManager2().mapaUrlBuilder(
					"WMS:"+wms.name, 
					wms.uid, 
					url, 
					wms.website, 
					0,
					20, 
					(Integer)param[1], 
					"N".equals(param[0])
			);
			// obliga a iniciar y liquidar el traductor
			mapaRaiz.online=false;
			mapaRaiz.initTranslator(false);
			mapaRaiz.online=true;
		}
		// The downloader attached here is the one the test button gets through getDownloader().
		mapaRaiz.calVersion = "3.2";
		mapaRaiz.cacheable = false;		
		mapaRaiz.setDownloader(MapDownloaderFactory2.getInstance(mapaRaiz, null, null));
	}
}
