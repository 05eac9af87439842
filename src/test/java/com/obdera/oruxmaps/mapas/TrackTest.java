/*
 * Tests Track storage, analysis, editing and file export under Robolectric. ejemplo builds the
 * same two-segment track with one waypoint for every test. The tests either save it to the
 * database or write it as GPX, KML or KMZ into AppStatus's routes folder. They read it back
 * through Track, PuntoInteresMapa or RutaTracker and compare the values with numbers worked out
 * from that track and D.
 */
package com.obdera.oruxmaps.mapas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.utilidades.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

	/** 0.001 degrees of latitude, in metres, as Location.distanceBetween measures it near 41N. */
	static final double D = 111.0;

	/** A track of two segments going north: 3 points a minute apart climbing 10 then 5 m, and 2 points. */
	public static Track ejemplo(String nombre) {
		Track t = new Track();
		t.nombre = nombre;
		t.descripcion = "desc";
		t.tipo = 3;
		// The start date equals the first point's time, and the tests expect it back unchanged
		// after storing.
		t.fechaInicio = new Date(1000000000000L);
		Track.TrackSeg s = t.anyadeSegmento();
		s.trackPoints.add(new PuntoTrack(2.0, 41.000, 100, 1000000000000L));
		s.trackPoints.add(new PuntoTrack(2.0, 41.001, 110, 1000000060000L));
		s.trackPoints.add(new PuntoTrack(2.0, 41.002, 115, 1000000120000L));
		s = t.anyadeSegmento();
		// The second segment begins where the first ends but 180 s later;
		// analysesSegmentsAndTotals expects that gap to be left out of the elapsed totals.
		s.trackPoints.add(new PuntoTrack(2.0, 41.002, 115, 1000000300000L));
		s.trackPoints.add(new PuntoTrack(2.0, 41.002, 90, 1000000420000L)); // a stop going down
		// The exports test reads these back as name Spring, description cold, type 2, altitude 812
		// and the given date as time.
		PuntoInteresMapa w = new PuntoInteresMapa(t, 0, 0, 2.5, 41.5, 812, "Spring", 2, "cold", new Date(1000000060000L));
		w.extensiones.add(new WaypointExtension(WaypointExtension.TIPO.IMAGEN, "/sd/p.jpg", 0));
		t.wayPoints.add(w);
		return t;
	}

	@Test
	public void importsTrackFilesOfTheRoutesFolder() throws Exception {
		String dir = AppStatus.getInstance().directorioRutas;
		assertTrue(Utilities.guardarTrackGPX(dir, ejemplo("a")));
		assertTrue(Utilities.guardarTrackKML(dir, ejemplo("b"), false));
		// A file of another kind in the same folder; the listing is expected to leave it out and
		// keep a.gpx before b.kml.
		new File(dir, "notes.txt").createNewFile();
		assertArrayEquals(new String[] { "a.gpx", "b.kml" }, RutaTracker.dameRutasDirectorio(dir));
		// Paths are joined by plain concatenation, so this test relies on directorioRutas ending
		// with a separator.
		assertEquals("b", RutaTracker.leeRuta(dir + "b.kml", null, false).nombre);
		// A file that can't be read as a route gives null rather than an exception.
		assertNull(RutaTracker.leeRuta(dir + "notes.txt", null, false));
	}

	@Test
	public void storesListsAndLoadsWithTheFlags() {
		long id = ejemplo("Ridge").guardaTrackLogDB();
		assertTrue(id > -1);
		// With these flags, listed tracks carry their header values and per-segment distance and
		// time, but no points and no waypoints.
		Track l = Track.dameTrackLogsDB(true, false, false).get(0);
		assertEquals("Ridge", l.nombre);
		assertEquals(3, l.tipo);
		assertEquals(1000000000000L, l.fechaInicio.getTime());
		// The first segment climbs 0.002° north, 2 × 111 = 222 m within 1 m; its time runs from
		// the first point to the third, 120000 ms.
		assertEquals(2 * D, l.segmentos.get(0).distance, 1);
		assertEquals(120000, l.segmentos.get(0).timeElapse);
		assertEquals(0, l.segmentos.get(0).trackPoints.size());
		assertEquals(0, l.wayPoints.size());
		// These flags load the points, and distanceTot is the same 222 m, since the second
		// segment's two points share one place.
		Track s = Track.cargaTrack(id, true, true, false);
		assertEquals(3, s.segmentos.get(0).trackPoints.size());
		assertEquals(2 * D, s.distanceTot, 1);
		// The last flag brings the waypoints together with their extensions.
		Track e = Track.cargaTrack(id, false, true, true);
		assertEquals("Spring", e.wayPoints.get(0).nombre);
		assertEquals("/sd/p.jpg", e.wayPoints.get(0).extensiones.get(0).getData());
		// An id with no stored track gives null.
		assertNull(Track.cargaTrack(id + 1, true, true, true));
	}

	@Test
	public void analysesSegmentsAndTotals() {
		Track t = ejemplo("x");
		t.resetAnalisis(true);
		Track.TrackSeg a = t.segmentos.get(0), b = t.segmentos.get(1);
		// The climb is 10 + 5 = 15 m over two one-minute steps, so 120000 ms of climbing.
		assertEquals(15, a.upAlt, 0);
		assertEquals(120000, a.timeUp);
		assertEquals(100, a.minAlt, 0);
		assertEquals(115, a.maxAlt, 0);
		// Each step covers 111 m in 60 s, about 1.85 m/s.
		assertEquals(D / 60, a.maxSpeed, 0.05);
		assertEquals(0, a.timeNoMov);
		assertEquals(120000, b.timeNoMov); // standing still counts as stopped
		// The 115 to 90 m drop counts as 25 m down even though the point does not move, and the
		// moving average stays 0 because no time was spent moving.
		assertEquals(25, b.downAlt, 0);
		assertEquals(0, b.avgSpeedMov, 0);
		// Elapsed totals add 120000 + 120000 ms without the 180 s between segments. The overall
		// average is 222 m / 240 s ≈ 0.93 m/s, and the moving average is 222 / 120 = 1.85 m/s once
		// the stopped 120 s drop out.
		assertEquals(240000, t.timeElapseTot);
		assertEquals(120000, t.timeNoMovTot);
		assertEquals(2 * D / 240, t.avgSpeedTot, 0.01);
		assertEquals(2 * D / 120, t.avgSpeedMovTot, 0.01);
		assertEquals(90, t.minAltTot, 0);
		assertEquals(90, t.ultimoPunto().alt, 0);
		// With no points the extremes stay at their starting sentinels, so a caller must check for
		// them before showing an altitude range.
		Track vacio = new Track();
		vacio.anyadeSegmento();
		vacio.resetAnalisis(true);
		assertEquals(Integer.MAX_VALUE, vacio.minAltTot, 0);
		assertEquals(Integer.MIN_VALUE, vacio.maxAltTot, 0);
	}

	@Test
	public void editsRemovesAndMerges() {
		Track t = ejemplo("a");
		t.guardaTrackLogDB();
		t.nombre = "renamed";
		t.tipo = 5;
		// Only the header is rewritten, and loading with every flag false is enough to see the new
		// name.
		t.updateTrackLogSoloDB();
		assertEquals("renamed", Track.cargaTrack(t.id, false, false, false).nombre);
		// Removing the track with these arguments leaves its waypoint stored.
		t.removeTrackLogDB(null, false);
		assertEquals(1, PuntoInteresMapa.puntosFromDB(-1, true).size()); // the waypoint stays
		Track u = ejemplo("b");
		u.guardaTrackLogDB();
		Track.removeAllTrackLogDB(new ArrayList<Long>(Arrays.asList(u.id)), true);
		assertEquals(0, Track.dameTrackLogsDB(true, false, false).size());
		assertEquals(1, PuntoInteresMapa.puntosFromDB(-1, true).size());

		long[] ids = { ejemplo("1").guardaTrackLogDB(), ejemplo("2").guardaTrackLogDB(), ejemplo("3").guardaTrackLogDB() };
		// Three tracks, each of two segments and one waypoint, merge into one track of 6 segments
		// and 3 waypoints, with 3 × 222 = 6 × 111 m of distance.
		Track.mergeAllTrackLogDB(new ArrayList<Long>(Arrays.asList(ids[0], ids[1], ids[2])));
		ArrayList<Track> l = Track.dameTrackLogsDB(true, false, true);
		// The list held no tracks before the merge and now holds one, so the three source tracks
		// are gone.
		assertEquals(1, l.size());
		assertEquals(6, l.get(0).segmentos.size());
		assertEquals(3, l.get(0).wayPoints.size());
		assertEquals(6 * D, l.get(0).distanceTot, 3);
	}

	@Test
	public void exportsGpxKmlAndKmzThatReadBackTheSame() {
		String dir = AppStatus.getInstance().directorioRutas;
		// tipo 0 writes GPX, 1 writes KML and 2 writes KMZ, with the flag of guardarTrackKML
		// choosing KMZ.
		for (int tipo = 0; tipo < 3; tipo++) {
			Track t = ejemplo("Ridge: 1/2");
			boolean ok = tipo == 0 ? Utilities.guardarTrackGPX(dir, t) : Utilities.guardarTrackKML(dir, t, tipo == 2);
			assertTrue(ok);
			// The save sets dirFile; the name's ':' and '/' become '_' in the file name, and the
			// space is kept.
			assertTrue(t.dirFile.endsWith("Ridge_ 1_2." + new String[] { "gpx", "kml", "kmz" }[tipo]));
			Track r = RutaTracker.leeRuta(t.dirFile, null, false);
			assertEquals(t.nombre, r.nombre);
			assertEquals("desc", r.descripcion);
			assertEquals(3, r.tipo);
			assertEquals(2, r.segmentos.size());
			PuntoTrack p = r.segmentos.get(0).trackPoints.get(1);
			assertEquals(41.001, p.lat, 1e-9);
			assertEquals(110, p.alt, 0);
			assertEquals(1000000060000L, p.time);
			PuntoInteresMapa w = r.wayPoints.get(0);
			assertEquals("Spring", w.nombre);
			assertEquals("cold", w.descripcion);
			assertEquals(2, w.tipo);
			assertEquals(812, w.alt, 0);
			assertEquals(1000000060000L, w.time.getTime());
			assertEquals(WaypointExtension.TIPO.IMAGEN, w.extensiones.get(0).tipo);
			assertEquals("/sd/p.jpg", w.extensiones.get(0).getData());
		}
	}

	@Test
	public void storesWaypointsAndLinksThemToTracks() {
		Track t = ejemplo("a");
		long id = t.guardaTrackLogDB();
		long other = ejemplo("b").guardaTrackLogDB();
		PuntoInteresMapa p = new PuntoInteresMapa(null, 0, -1, 1, 2, 3, "loose", 1, null, null);
		PuntoInteresMapa.addToDB(new ArrayList<PuntoInteresMapa>(Arrays.asList(p)));
		// One waypoint from each saved track plus the one with no track.
		assertEquals(3, PuntoInteresMapa.puntosFromDB(-1, true).size());
		PuntoInteresMapa w = t.wayPoints.get(0);
		w.descripcion = "warm";
		w.extensiones.add(new WaypointExtension(WaypointExtension.TIPO.TEXTO, "hi", 0));
		PuntoInteresMapa.updateDB(new ArrayList<PuntoInteresMapa>(Arrays.asList(w)));
		PuntoInteresMapa r = PuntoInteresMapa.poiFromDB(w.id);
		assertEquals("warm", r.descripcion);
		assertEquals(2, r.extensiones.size());
		r.descripcion = "changed here";
		// updateFromDB reloads the stored row, so the unsaved change is lost.
		r.updateFromDB();
		assertEquals("warm", r.descripcion);

		// Both track ids are given, but only the other track gains a copy of w, with its
		// description and both extensions; the track that already holds w keeps just one.
		PuntoInteresMapa.addWptsTracksRedundante(new ArrayList<PuntoInteresMapa>(Arrays.asList(w)), new ArrayList<Long>(Arrays.asList(id, other)));
		ArrayList<PuntoInteresMapa> enOther = Track.cargaTrack(other, false, false, true).wayPoints;
		assertEquals(2, enOther.size());
		assertEquals("warm", enOther.get(1).descripcion);
		assertEquals(2, enOther.get(1).extensiones.size());
		assertEquals(1, Track.cargaTrack(id, false, false, true).wayPoints.size());

		p.removeFromDB();
		assertNull(PuntoInteresMapa.poiFromDB(p.id));
		PuntoInteresMapa.removeFromDB(enOther);
		// Of the four stored waypoints, the loose one and both in the other track are gone,
		// leaving only the first track's.
		assertEquals(1, PuntoInteresMapa.puntosFromDB(-1, false).size());
	}
}
