/*
 * Tests WMStool.leeWms on a WMS 1.1.1 capabilities file and on a 1.3.0 capabilities string, then
 * checks WMStool.avalLayers and Wms.getParamEpsg. These are plain JUnit tests with no Robolectric
 * runner.
 */
package com.obdera.oruxmaps.utilidades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obdera.oruxmaps.mapas.MapaUrlManager2.Wms;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class WMStoolTest {

	private static final String V111 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
			+ "<WMT_MS_Capabilities version=\"1.1.1\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
			+ "<Service><Name>OGC:WMS</Name><Title>Relieve de España</Title></Service><Capability><Request><GetMap>"
			+ "<Format>image/gif</Format><Format>image/png</Format><Format>image/jpeg</Format>"
			+ "<DCPType><HTTP><Get><OnlineResource xlink:href=\"http://h/wms?map=a\"/></Get></HTTP></DCPType></GetMap></Request>"
			+ "<Layer><Title>Root</Title><Layer><Name>grupo</Name><Title>Group</Title>"
			+ "<Layer><Name>mdt</Name><Title>MDT</Title><SRS>EPSG:4326</SRS><Format>image/png</Format></Layer>"
			+ "<Layer><Title>No name</Title><SRS>EPSG:4326</SRS><Format>image/png</Format></Layer></Layer>"
			+ "<Layer><Name>rios</Name><Title>Rivers</Title><SRS>EPSG:4326</SRS><Format>image/jpeg</Format></Layer>"
			+ "<Layer><Name>sinformato</Name><Title>No format</Title><SRS>EPSG:4326</SRS></Layer></Layer></Capability></WMT_MS_Capabilities>";

	@Test
	public void leeCapabilities111DeFichero() throws Exception {
		File f = File.createTempFile("caps", ".xml");
		// Written in ISO-8859-1 as the XML declaration states, so the ñ of the service title reads
		// back intact.
		Files.write(f.toPath(), V111.getBytes("ISO-8859-1"));
		Wms wms = WMStool.leeWms(f);
		assertEquals("Relieve de España", wms.name);
		// Of gif, png and jpeg, the reader is expected to pick png.
		assertEquals("image/png", wms.format);
		// A URL that already has a query gets '&', and one without a query, as in the 1.3.0 test,
		// gets '?', so request parameters can be appended directly.
		assertEquals("http://h/wms?map=a&", wms.url);
		assertEquals("EPSG:4326", wms.srs);
		assertEquals("Root", wms.layer.titulo);
		assertEquals("grupo", wms.layer.layers.get(0).nombre);
		assertEquals("MDT", wms.layer.layers.get(0).layers.get(0).titulo);
		// Only layers with both a Name and a Format are expected: grupo and sinformato lack a
		// Format, and the No name layer lacks a Name.
		assertArrayEquals(new String[] { "mdt", "rios" }, WMStool.avalLayers(wms));
	}

	@Test
	public void leeCapabilities130ConListaDeCrs() {
		Wms wms = WMStool.leeWms("<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\""
				+ " xmlns:xlink=\"http://www.w3.org/1999/xlink\"><Service><Title>Orto</Title></Service><Capability><Request><GetMap>"
				+ "<Format>image/jpeg</Format><DCPType><HTTP><Get><OnlineResource xlink:href=\"http://h/ows\"/></Get></HTTP></DCPType>"
				+ "</GetMap></Request><Layer><Name>orto</Name><Title>Ortho</Title><CRS>CRS:84 EPSG:23030 EPSG:32731</CRS>"
				+ "<Format>image/jpeg</Format></Layer></Capability></WMS_Capabilities>");
		assertEquals("Orto", wms.name);
		assertEquals("image/jpeg", wms.format);
		assertEquals("http://h/ows?", wms.url);
		// From the space-separated CRS list, the last entry, EPSG:32731, is expected.
		assertEquals("EPSG:32731", wms.srs);
		assertArrayEquals(new String[] { "orto" }, WMStool.avalLayers(wms));
		// 32731 gives south, zone 31, and 25830 gives north, zone 30, with the zone taken from the
		// last two digits; EPSG:3857 gives null.
		assertArrayEquals(new Object[] { "S", 31 }, Wms.getParamEpsg("EPSG:32731"));
		assertArrayEquals(new Object[] { "N", 30 }, Wms.getParamEpsg("EPSG:25830"));
		assertNull(Wms.getParamEpsg("EPSG:3857"));
	}

	@Test
	public void documentoQueNoEsCapabilitiesDaNull() {
		// A service exception report and text that isn't XML both give null instead of a Wms.
		assertNull(WMStool.leeWms("<?xml version=\"1.0\"?><ServiceExceptionReport><ServiceException>x</ServiceException></ServiceExceptionReport>"));
		assertNull(WMStool.leeWms("not xml"));
	}
}
