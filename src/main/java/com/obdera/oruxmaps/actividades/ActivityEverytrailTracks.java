package com.obdera.oruxmaps.actividades;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.everytrail.HTTPRequestHelper;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.utilidades.GpxReaderSAX;
import com.obdera.oruxmaps.utilidades.PrefManager;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Searches the track site for the user's own tracks or others' near the extras "lat"/"lon",
 * lists them, and imports a tapped one into the database.
 */
public class ActivityEverytrailTracks extends ListActivity {

	private double lat;
	private double lon;
	private ProgressDialog progressDialog;
	private ArrayAdapter<TrackSitio> adapter;

	/** A track found on the site. */
	static class TrackSitio {
		String nombre;
		String autor;
		String gpx;
		float distancia;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_everytrail_search);
		lat = getIntent().getDoubleExtra("lat", 0);
		lon = getIntent().getDoubleExtra("lon", 0);
		final AppStatus status = AppStatus.getInstance();
		adapter = new ArrayAdapter<TrackSitio>(this, R.layout.everytrailtracklist) {
			@Override
			public View getView(int position, View v, ViewGroup parent) {
				if (v == null)
					v = getLayoutInflater().inflate(R.layout.everytrailtracklist, parent, false);
				TrackSitio t = getItem(position);
				((TextView) v.findViewById(R.id.NombreAutor)).setText(t.nombre + " (" + t.autor + ")");
				((TextView) v.findViewById(R.id.Dist_here)).setText(String.format("%.2f", t.distancia * status.coefUnitsDist) + status.unitsDist);
				return v;
			}
		};
		setListAdapter(adapter);
		((RadioButton) findViewById(R.id.Rb_mios)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean mios) {
				findViewById(R.id.Sp_maxnum_mine).setEnabled(mios);
				findViewById(R.id.Bt_busca_mios).setEnabled(mios);
				findViewById(R.id.Sp_maxnum_other).setEnabled(!mios);
				findViewById(R.id.Bt_busca_otros).setEnabled(!mios);
			}
		});
		((RadioButton) findViewById(R.id.Rb_otros)).setChecked(true);
		findViewById(R.id.Sp_maxnum_mine).setEnabled(false);
		findViewById(R.id.Bt_busca_mios).setEnabled(false);
		findViewById(R.id.Bt_busca_mios).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (PrefManager.getEverytrailUser().length() == 0)
					Toast.makeText(getApplicationContext(), R.string.no_everytrail_user, Toast.LENGTH_LONG).show();
				else
					busca(PrefManager.getEverytrailUser(), R.id.Sp_maxnum_mine);
			}
		});
		findViewById(R.id.Bt_busca_otros).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				busca(null, R.id.Sp_maxnum_other);
			}
		});
	}

	/**
	 * Asks the site for up to the chosen number of tracks, the user's (with a user) or anyone's,
	 * nearest the position first, and lists them.
	 */
	private void busca(final String user, int spinner) {
		final String max = (String) ((Spinner) findViewById(spinner)).getSelectedItem();
		progressDialog = ProgressDialog.show(this, null, getText(R.string.conectandoET), true, false);
		new Thread() {
			@Override
			public void run() {
				ArrayList<TrackSitio> res = null;
				try {
					String url = PrefManager.getEverytrailUrl() + "/api/trips/search?lat=" + lat + "&lon=" + lon + "&limit=" + max
							+ (user != null ? "&user=" + URLEncoder.encode(user, "UTF-8") : "");
					res = lee(HTTPRequestHelper.get(url));
				} catch (Exception e) {
				}
				final ArrayList<TrackSitio> tracks = res;
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						adapter.clear();
						if (tracks == null)
							Toast.makeText(getApplicationContext(), R.string.noconectandoET, Toast.LENGTH_LONG).show();
						else if (tracks.size() == 0)
							Toast.makeText(getApplicationContext(), R.string.msg_no_trk_found, Toast.LENGTH_LONG).show();
						else
							adapter.addAll(tracks);
					}
				});
			}
		}.start();
	}

	private ArrayList<TrackSitio> lee(InputStream is) throws Exception {
		ArrayList<TrackSitio> res = new ArrayList<TrackSitio>();
		NodeList trips = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getElementsByTagName("trip");
		for (int i = 0; i < trips.getLength(); i++) {
			Element e = (Element) trips.item(i);
			TrackSitio t = new TrackSitio();
			t.nombre = texto(e, "name");
			t.autor = texto(e, "user");
			t.gpx = texto(e, "gpx");
			float[] d = new float[1];
			Location.distanceBetween(lat, lon, Double.parseDouble(texto(e, "lat")), Double.parseDouble(texto(e, "lon")), d);
			t.distancia = d[0];
			res.add(t);
		}
		return res;
	}

	private static String texto(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final TrackSitio t = adapter.getItem(position);
		progressDialog = ProgressDialog.show(this, null, getText(R.string.everytrail_down), true, false);
		new Thread() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					Track tr = GpxReaderSAX.doRead(null, HTTPRequestHelper.get(t.gpx), false);
					if (tr != null)
						tr.nombre = t.nombre; // the name the list shows
					ok = tr != null && tr.guardaTrackLogDB() >= 0;
				} catch (Exception e) {
				}
				final boolean importado = ok;
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						Toast.makeText(getApplicationContext(), importado ? R.string.msg_trck_ok : R.string.msg_trck_ko, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
}
