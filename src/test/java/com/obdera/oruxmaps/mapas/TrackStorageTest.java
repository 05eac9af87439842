package com.obdera.oruxmaps.mapas;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackStorageTest {

	@Test
	public void storesAndListsATrack() {
		Track t = new Track();
		t.nombre = "A";
		Track.TrackSeg s = t.anyadeSegmento();
		s.trackPoints.add(new PuntoTrack(2.0, 41.0, 100, 1000000));
		s.trackPoints.add(new PuntoTrack(2.001, 41.0, 110, 1060000));
		long id = t.guardaTrackLogDB();
		ArrayList<Track> l = Track.dameTrackLogsDB(true, false, false);
		assertEquals(1, l.size());
		assertEquals(id, l.get(0).id);
		assertEquals(Track.tiposTrack().get("Walking").intValue(), 1);
	}
}
