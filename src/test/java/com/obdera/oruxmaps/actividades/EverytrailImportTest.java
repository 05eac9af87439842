/*
 * Tests the EveryTrail track screen against a local track server. setUp writes three GPX files
 * that start at different distances north of the search point and serves them. It then opens the
 * activity at 41.0, 2.0. One test searches for nearby tracks, checks that the rows come back
 * nearest first, taps one and reads the stored track back from the database. The other checks the
 * toasts shown for missing credentials and for a server that refuses connections.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.TestUtil;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.utilidades.PrefManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.TrackSitesServer;

@RunWith(RobolectricTestRunner.class)
public class EverytrailImportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TrackSitesServer server;
	private ActivityEverytrailTracks a;

	@Before
	public void setUp() throws Exception {
		File dir = tmp.newFolder();
		// Start latitudes 41.5, 41.01 and 41.1 are deliberately out of order, so the search result
		// has to be sorted by distance from the search point.
		gpx(dir, "Far", "bob", 41.5);
		gpx(dir, "Near", "ana", 41.01);
		gpx(dir, "Middle", "bob", 41.1);
		// Built with no users, the folder of GPX files to serve, and a second, empty folder.
		server = new TrackSitesServer(0, Map.of(), dir, tmp.newFolder());
		// The screen reads its server address from this preference, so it must be saved before the
		// activity is built.
		PrefManager.prefs().edit().putString("everytrail_url", "http://127.0.0.1:" + server.port() + "/everytrail").commit();
		a = Robolectric.buildActivity(ActivityEverytrailTracks.class, new Intent().putExtra("lat", 41.0).putExtra("lon", 2.0)).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A GPX file of three points northwards from lat, 2.0, named in its trk only. */
	private static void gpx(File dir, String nombre, String autor, double lat) throws Exception {
		StringBuilder sb = new StringBuilder("<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><metadata><author><name>" + autor
				+ "</name></author></metadata><trk><name>" + nombre + "</name><trkseg>");
		for (int i = 0; i < 3; i++)
			sb.append("<trkpt lat=\"" + (lat + i * 0.001) + "\" lon=\"2.0\"><ele>" + (200 + i) + "</ele></trkpt>");
		Files.writeString(new File(dir, nombre + ".gpx").toPath(), sb.append("</trkseg></trk></gpx>"));
	}

	private void pulsa(int boton) {
		a.findViewById(boton).performClick();
		// Waits until the progress dialog from the click is closed, which marks the end of the
		// request.
		TestUtil.espera(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private String fila(int i) {
		// Builds the row view fresh from the adapter and reads the "name (author)" text it shows.
		return ((TextView) a.getListAdapter().getView(i, null, a.getListView()).findViewById(R.id.NombreAutor)).getText().toString();
	}

	@Test
	public void searchesNearAndImportsATappedTrack() {
		pulsa(R.id.Bt_busca_otros);
		assertEquals(3, a.getListAdapter().getCount());
		assertEquals("Near (ana)", fila(0));
		assertEquals("Middle (bob)", fila(1));
		assertEquals("Far (bob)", fila(2));
		// Taps the second row, which holds "Middle".
		shadowOf(a.getListView()).performItemClick(1);
		TestUtil.espera(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Track loaded", ShadowToast.getTextOfLatestToast());
		ArrayList<Track> l = Track.dameTrackLogsDB(false, true, false);
		assertEquals(1, l.size());
		assertEquals("Middle", l.get(0).nombre); // the name the list shows
		ArrayList<PuntoTrack> pts = l.get(0).segmentos.get(0).trackPoints;
		assertEquals(3, pts.size());
		// The last point of Middle is 41.1 + 2 × 0.001 = 41.102, and its elevation is 200 + 2 =
		// 202.
		assertEquals(41.102, pts.get(2).lat, 1e-9);
		assertEquals(202, pts.get(2).alt, 1e-3);
	}

	@Test
	public void failuresSayWhy() throws Exception {
		((android.widget.RadioButton) a.findViewById(R.id.Rb_mios)).setChecked(true);
		// No user or password is set, so the toast appears at once and there is no dialog to wait
		// for.
		a.findViewById(R.id.Bt_busca_mios).performClick();
		assertEquals("Set your EveryTrail user and password in the settings", ShadowToast.getTextOfLatestToast());
		ServerSocket libre = new ServerSocket(0);
		// Binds a free port and closes it at once, so connecting to that port is refused.
		libre.close();
		PrefManager.prefs().edit().putString("everytrail_url", "http://127.0.0.1:" + libre.getLocalPort() + "/everytrail").commit();
		pulsa(R.id.Bt_busca_otros);
		assertEquals("Can't connect to EveryTrail", ShadowToast.getTextOfLatestToast());
	}
}
