/*
 * Each test starts ElevationServer on a free port over a 3 × 3 height grid and points the
 * altitude-service preferences at it. It then stores a track of three points and two waypoints,
 * all at altitude 0. The tests run AltitudeTool.corrigeAltitudes, reanalyse, store through the
 * flagged update calls, and check the altitudes read back as the one string alts builds. tearDown
 * stops the server unless a test already has.
 */
package com.obdera.oruxmaps.utilidades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.ElevationServer;

/**
 * Altitudes corrected through the elevation stand-in, chained as the tracks and waypoints
 * screens chain them.
 */
@RunWith(RobolectricTestRunner.class)
public class AltitudeToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ElevationServer server;
	private long idTrack;
	private long[] idWpts = new long[2];

	@Before
	public void setUp() throws Exception {
		File grid = tmp.newFile("grid.txt");
		// The grid starts at 41.0 N, 2.0 E in 0.01° steps, with rows from south to north.
		// Interpolated values: (41.005, 2.005) is mid-cell, (100 + 110 + 200 + 210) / 4 = 155;
		// (41.02, 2.02) is the corner, 320; waypoint a at (41.01, 2.01) is 210; waypoint b at
		// (41.0, 2.015) lies between 110 and 120, giving 115.
		Files.write(grid.toPath(), "41.0 2.0 0.01\n100 110 120\n200 210 220\n300 310 320\n".getBytes());
		server = new ElevationServer(grid);
		// Port 0 lets the system choose a free port, and the returned port goes into the URL
		// pattern.
		int port = server.start(0);
		PrefManager.prefs().edit().putString("alt_serv_patt", "http://127.0.0.1:" + port + "/elevation/v1/profile?outFormat=xml&latLngCollection=%s")
				.putString("alt_serv_num", "2").commit();
		Track t = new Track();
		Track.TrackSeg s = t.anyadeSegmento();
		s.trackPoints.add(new PuntoTrack(2.0, 41.0, 0, 1000000));
		s.trackPoints.add(new PuntoTrack(2.005, 41.005, 0, 1060000));
		s.trackPoints.add(new PuntoTrack(2.02, 41.02, 0, 1120000));
		t.wayPoints.add(new PuntoInteresMapa(null, 0, 0, 2.01, 41.01, 0, "a", 1, "", null));
		t.wayPoints.add(new PuntoInteresMapa(null, 0, 0, 2.015, 41.0, 0, "b", 1, "", null));
		idTrack = t.guardaTrackLogDB();
		idWpts[0] = t.wayPoints.get(0).id;
		idWpts[1] = t.wayPoints.get(1).id;
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/**
	 * Lists the first segment's points and then the waypoints, so one string compares all five
	 * altitudes in that order.
	 */
	private static String alts(Track t) {
		ArrayList<Float> l = new ArrayList<Float>();
		for (PuntoTrack p : t.segmentos.get(0).trackPoints)
			l.add(p.alt);
		for (PuntoInteresMapa p : t.wayPoints)
			l.add(p.alt);
		return l.toString();
	}

	private static float altWpt(long id) {
		return PuntoInteresMapa.poiFromDB(id).alt;
	}

	@Test
	public void tracksScreenStoresGridHeightsOfPointsAndWaypoints() {
		Track tk = Track.cargaTrack(idTrack, false, true, true);
		assertTrue(AltitudeTool.corrigeAltitudes(tk, true, true, PrefManager.getAltitudeService()));
		// The totals are recomputed from the new heights before storing: the climb is 55 + 165 =
		// 220 m and the top is 320 m.
		tk.resetAnalisis(true);
		// The flag true also stores the waypoints' heights, which are the last two values read
		// back.
		tk.updateTrackLogAltDB(true);

		Track r = Track.cargaTrack(idTrack, true, true, true);
		assertEquals("[100.0, 155.0, 320.0, 210.0, 115.0]", alts(r));
		assertEquals(220, r.upAltTot, 0.001);
		assertEquals(320, r.maxAltTot, 0.001);
	}

	@Test
	public void storageFollowsTheFlags() {
		// Box unchecked: the points are stored, the waypoints keep their stored altitudes.
		Track tk = Track.cargaTrack(idTrack, false, true, true);
		assertTrue(AltitudeTool.corrigeAltitudes(tk, true, true, PrefManager.getAltitudeService()));
		tk.resetAnalisis(true);
		tk.updateTrackLogAltDB(false);
		assertEquals("[100.0, 155.0, 320.0, 0.0, 0.0]", alts(Track.cargaTrack(idTrack, false, true, true)));

		// Waypoints screen: only the chosen waypoint, and no track points, change.
		Track tl = new Track();
		tl.wayPoints.add(PuntoInteresMapa.poiFromDB(idWpts[1]));
		assertTrue(AltitudeTool.corrigeAltitudes(tl, false, true, PrefManager.getAltitudeService()));
		// corrigeAltitudes sets the heights on the objects, and updateDB is what stores them;
		// waypoint a keeps the 0 stored earlier.
		PuntoInteresMapa.updateDB(tl.wayPoints);
		assertEquals(0, altWpt(idWpts[0]), 0);
		assertEquals(115, altWpt(idWpts[1]), 0);
	}

	@Test
	public void errorAnswerOrServerDownChangesNothing() {
		// The last request holds a point outside the grid, after two good ones.
		Track tk = Track.cargaTrack(idTrack, false, true, true);
		// Latitude 45 lies north of the grid's last row at 41.02, so ElevationServer answers HTTP
		// 400. The test expects false and every altitude left at 0, including those of the points
		// from the good answers.
		tk.wayPoints.get(1).lat = 45;
		assertFalse(AltitudeTool.corrigeAltitudes(tk, true, true, PrefManager.getAltitudeService()));
		assertEquals("[0.0, 0.0, 0.0, 0.0, 0.0]", alts(tk));

		server.stop();
		// Cleared so that tearDown doesn't stop the server a second time.
		server = null;
		tk = Track.cargaTrack(idTrack, false, true, true);
		assertFalse(AltitudeTool.corrigeAltitudes(tk, true, true, PrefManager.getAltitudeService()));
		assertEquals("[0.0, 0.0, 0.0, 0.0, 0.0]", alts(tk));
	}
}
