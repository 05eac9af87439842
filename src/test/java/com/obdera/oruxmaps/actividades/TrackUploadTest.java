/*
 * Uploads one stored three-point track through each of four upload screens to a local track server
 * that knows user ana. The test then reads back the GPX the server saved. setUp saves the track in
 * the database and points every site's URL preference at the server. sube stores the credentials
 * for one site, opens its screen with the track id and waits for it to finish. The toast it
 * returns is the result. subeYLee checks that every point of the uploaded file matches the stored
 * track.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.TestUtil;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.utilidades.GpxReaderSAX;
import com.obdera.oruxmaps.utilidades.PrefManager;

import java.io.File;
import java.net.ServerSocket;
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
import org.robolectric.shadows.ShadowToast;

import stubs.TrackSitesServer;

@RunWith(RobolectricTestRunner.class)
public class TrackUploadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TrackSitesServer server;
	private File store;
	private Track track;

	@Before
	public void setUp() throws Exception {
		store = tmp.newFolder();
		// Only ana with this password is accepted; uploaded files are written under store.
		server = new TrackSitesServer(0, Map.of("ana", "secreto"), tmp.newFolder(), store);
		String base = "http://127.0.0.1:" + server.port();
		PrefManager.prefs().edit().putString("gpsies_url", base + "/gpsies/upload.do").putString("everytrail_url", base + "/everytrail")
				.putString("mapmytracks_url", base + "/mapmytracks/api/").putString("trainings_url", base + "/trainingstagebuch/file/upload").commit();
		track = new Track();
		track.nombre = "Ruta";
		Track.TrackSeg s = track.anyadeSegmento();
		for (int i = 0; i < 3; i++)
			s.trackPoints.add(new PuntoTrack(2.0 + i * 0.001, 41.0 + i * 0.002, 100 + i, 1700000000000L + i * 60000));
		// Saving assigns track.id, which sube passes to each screen.
		track.guardaTrackLogDB();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the screen with the stored track for the user and password given, and answers its toast. */
	private String sube(Class<? extends Activity> c, String pref, String user, String pass) {
		PrefManager.prefs().edit().putString(pref + "_user", user).putString(pref + "_pass", pass).commit();
		Activity a = Robolectric.buildActivity(c, new Intent().putExtra("track_id", track.id)).setup().get();
		// The screen finishes once the upload ends, whether it worked or not, so its last toast is
		// the result.
		TestUtil.espera(a::isFinishing);
		return ShadowToast.getTextOfLatestToast().toString();
	}

	/**
	 * pref is the prefix of the preference keys and sitio is the server's folder name; they differ
	 * for Trainingstagebuch.
	 */
	private void subeYLee(Class<? extends Activity> c, String pref, String sitio) {
		assertEquals("Track uploaded", sube(c, pref, "ana", "secreto"));
		// The server stores the first upload for ana as 1.gpx under the site's folder.
		Track r = GpxReaderSAX.doRead(new File(store, sitio + "/ana/1.gpx").getPath(), null, false);
		ArrayList<PuntoTrack> esperados = track.segmentos.get(0).trackPoints, leidos = r.segmentos.get(0).trackPoints;
		assertEquals(esperados.size(), leidos.size());
		for (int i = 0; i < esperados.size(); i++) {
			assertEquals(esperados.get(i).lat, leidos.get(i).lat, 1e-9);
			assertEquals(esperados.get(i).lon, leidos.get(i).lon, 1e-9);
			assertEquals(esperados.get(i).alt, leidos.get(i).alt, 1e-3);
			// Times must match exactly, while coordinates and altitude are allowed small rounding
			// errors after the GPX round trip.
			assertEquals(esperados.get(i).time, leidos.get(i).time);
		}
	}

	@Test
	public void uploadsToGpsies() {
		subeYLee(ActivityGpsies.class, "gpsies", "gpsies");
	}

	@Test
	public void uploadsToEveryTrail() {
		subeYLee(ActivityEveryTrail.class, "everytrail", "everytrail");
	}

	@Test
	public void uploadsToMapMyTracks() {
		subeYLee(ActivityMapMyTracks.class, "mapmytracks", "mapmytracks");
	}

	@Test
	public void uploadsToTrainingstagebuch() {
		subeYLee(ActivityTrainingstagebuch.class, "trainings", "trainingstagebuch");
	}

	@Test
	public void failuresSayWhy() throws Exception {
		assertEquals("Set your GPSies user and password in the settings", sube(ActivityGpsies.class, "gpsies", "", ""));
		// The wrong password "otra" gets a reply from the server that refuses the track, not a
		// connection error.
		assertEquals("MapMyTracks refused the track: check your user and password", sube(ActivityMapMyTracks.class, "mapmytracks", "ana", "otra"));
		ServerSocket libre = new ServerSocket(0);
		// The port is released at once, so the Trainingstagebuch upload cannot connect.
		libre.close();
		PrefManager.prefs().edit().putString("trainings_url", "http://127.0.0.1:" + libre.getLocalPort() + "/file/upload").commit();
		assertEquals("Can't connect to Trainingstagebuch", sube(ActivityTrainingstagebuch.class, "trainings", "ana", "secreto"));
		// The refused attempts must leave no folder behind for their sites.
		assertFalse(new File(store, "gpsies").exists() || new File(store, "mapmytracks").exists());
	}
}
