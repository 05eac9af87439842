/*
 * Tests GpxReaderSAX.doRead and doReadGeos on GPX text that escribe writes into a new temporary
 * folder, or that is given as a stream. The cases cover metadata, a route and two track segments,
 * and waypoints with comments and extensions. They also cover naming when no name is given,
 * unreadable input, thinning of close points and geocache links.
 */
package com.obdera.oruxmaps.utilidades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.mapas.Geocache;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.WaypointExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GpxReaderSAXTest {

	/**
	 * The metadata name and description are expected on the track rather than the trk name. The
	 * rte is read as a segment ahead of the two trksegs.
	 */
	static final String GPX = "<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:e=\"" + GpxReaderSAX.NS_EXT + "\">"
			+ "<metadata><name>Ridge</name><desc>Two days</desc><author><name>Ann</name></author><time>2024-05-01T08:00:00Z</time></metadata>"
			+ "<wpt lat=\"41.5\" lon=\"2.5\"><ele>812.5</ele><time>2024-05-01T09:00:00Z</time><name>Spring</name><desc>cold</desc>"
			+ "<cmt>note</cmt><type>Geocache</type><extensions><e:ext type=\"IMAGEN\" subtype=\"0\">/sd/p.jpg</e:ext></extensions></wpt>"
			+ "<wpt lat=\"41.6\" lon=\"2.6\"><name>Odd</name><type>No such type</type></wpt>"
			+ "<rte><rtept lat=\"41.0\" lon=\"2.0\"/><rtept lat=\"41.1\" lon=\"2.1\"/></rte>"
			+ "<trk><name>ignored</name><type>Cycling</type><trkseg>"
			+ "<trkpt lat=\"41.0\" lon=\"2.0\"><ele>100</ele><time>2024-05-01T10:00:00Z</time></trkpt>"
			+ "<trkpt lat=\"41.001\" lon=\"2.0\"><ele>110</ele><time>2024-05-01T10:01:00.250Z</time></trkpt></trkseg>"
			+ "<trkseg><trkpt lat=\"41.002\" lon=\"2.0\"><ele>105</ele><time>2024-05-01T11:00:00Z</time></trkpt></trkseg></trk></gpx>";

	static File escribe(String name, String text) throws Exception {
		// Each call makes its own temporary folder, so files with equal names never overwrite one
		// another.
		File f = new File(Files.createTempDirectory("gpx").toFile(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void readsMetadataSegmentsPointsAndWaypoints() throws Exception {
		Track t = GpxReaderSAX.doRead(escribe("a.gpx", GPX).getPath(), null, false);
		assertEquals("Ridge", t.nombre);
		assertEquals("Two days", t.descripcion);
		assertEquals(3, t.tipo);
		assertEquals(3, t.segmentos.size()); // the rte, then two trksegs
		assertEquals(2, t.segmentos.get(1).trackPoints.size());
		assertEquals(110, t.segmentos.get(1).trackPoints.get(1).alt, 0);
		// 1714557660000 ms is 2024-05-01T10:01:00Z, so the .250 s fraction is not kept.
		assertEquals(1714557660000L, t.segmentos.get(1).trackPoints.get(1).time);
		PuntoInteresMapa w = t.wayPoints.get(0);
		assertEquals("Spring", w.nombre);
		assertEquals("cold", w.descripcion);
		assertEquals(812.5f, w.alt, 0);
		// The type Geocache gives 2, the same type readsGeocaches checks by name.
		assertEquals(2, w.tipo);
		// 1714554000000 ms is 2024-05-01T09:00:00Z, the wpt's time.
		assertEquals(1714554000000L, w.time.getTime());
		// The cmt becomes a TEXTO extension, placed before the IMAGEN extension read from the
		// extensions element.
		assertEquals(WaypointExtension.TIPO.TEXTO, w.extensiones.get(0).tipo);
		assertEquals("note", w.extensiones.get(0).getData());
		assertEquals("/sd/p.jpg", w.extensiones.get(1).getData());
		assertEquals(1, t.wayPoints.get(1).tipo); // an unknown type is 1
	}

	@Test
	public void namesTheTrackFromTheFileOrTheStream() throws Exception {
		String noName = "<gpx><trk><trkseg><trkpt lat=\"1\" lon=\"1\"/></trkseg></trk></gpx>";
		assertEquals("walk", GpxReaderSAX.doRead(escribe("walk.gpx", noName).getPath(), null, false).nombre);
		// From a file, the name falls back to the file name without .gpx; from a stream, it falls
		// back to a name beginning Track_.
		assertTrue(GpxReaderSAX.doRead(null, new ByteArrayInputStream(noName.getBytes()), false).nombre.startsWith("Track_"));
		// Unclosed XML gives null rather than an exception.
		assertNull(GpxReaderSAX.doRead(escribe("bad.gpx", "<gpx><trk>").getPath(), null, false));
	}

	@Test
	public void reduceThinsNearbyPoints() throws Exception {
		String near = "<gpx><trk><trkseg><trkpt lat=\"1\" lon=\"1\"/><trkpt lat=\"1.00001\" lon=\"1\"/><trkpt lat=\"1.001\" lon=\"1\"/></trkseg></trk></gpx>";
		// With the reduce flag, the second point, 0.00001° (about 1 m) from the first, is dropped,
		// and the third, 0.001° (about 111 m) away, is kept.
		assertEquals(2, GpxReaderSAX.doRead(escribe("n.gpx", near).getPath(), null, true).segmentos.get(0).trackPoints.size());
	}

	@Test
	public void readsGeocaches() throws Exception {
		// The link's href and text are expected as linkGeocache and linkNombreGeocache, and the
		// type is Geocache even though this wpt has no type element.
		String geo = "<gpx><wpt lat=\"41.5\" lon=\"2.5\"><ele>300</ele><time>2024-05-01T09:00:00Z</time><name>GC12</name><desc>Hidden box</desc>"
				+ "<link href=\"http://caches.example/GC12\"><text>Box page</text></link></wpt></gpx>";
		ArrayList<Geocache> gs = GpxReaderSAX.doReadGeos(escribe("g.gpx", geo).getPath(), false);
		Geocache g = gs.get(0);
		assertEquals("GC12", g.nombre);
		assertEquals("Hidden box", g.descripcion);
		assertEquals("http://caches.example/GC12", g.linkGeocache);
		assertEquals("Box page", g.linkNombreGeocache);
		assertEquals("Geocache", PuntoInteresMapa.tiposWpts.getTipoWpt(g.tipo).nombre);
		assertEquals(300, g.alt, 0);
		assertEquals(1714554000000L, g.time.getTime());
	}
}
