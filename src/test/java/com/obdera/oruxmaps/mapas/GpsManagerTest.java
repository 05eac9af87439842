/*
 * Tests GpsManager's external Bluetooth GPS path and the platform location path using Robolectric
 * shadows. setUp pairs a device named "NMEA GPS" and keeps the stream that feeds the device
 * socket's input. It also registers an external listener that collects fixes. send writes one line
 * per user: the user's checksum, then an NMEA sentence with its own checksum, which can be
 * corrupted on purpose. The tests connect through a handler that records message codes, feed RMC
 * and GGA lines, and check the fixes. They also check that the connect, connection-lost and
 * unable-to-connect messages arrive.
 */
package com.obdera.oruxmaps.mapas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.obdera.oruxmaps.TestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GpsManagerTest {
	/**
	 * Time and date fields combine into the fix time; speed is 10.0 knots and course 90.0 degrees.
	 */
	private static final String RMC = "GPRMC,211048.00,A,4132.1767578,N,00225.7043762,E,10.0,90.0,211211,,,A";
	/**
	 * Same position as RMC; 123.5 metres is the altitude the fix is expected to carry.
	 */
	private static final String GGA = "GPGGA,211050.00,4132.1767578,N,00225.7043762,E,1,0,0.0,123.5,M,0.0,M,,0";
	private final List<Integer> msgs = new ArrayList<>();
	private final List<Location> fixes = new ArrayList<>();
	private final LocationListener external = fixes::add;
	private final Handler handler = new Handler(Looper.getMainLooper(), m -> msgs.add(m.what));
	private GpsManager gps;
	private OutputStream gpsOut;

	@Before
	public void setUp() throws Exception {
		BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(d).setName("NMEA GPS");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(d));
		// Bytes written here become what the GPS manager reads from the Bluetooth socket.
		gpsOut = shadowOf(d.createRfcommSocketToServiceRecord(null)).getInputStreamFeeder();
		gps = GpsManager.getGpsManager();
		gps.requestLocationUpdates(true, 0, 0, external, null);
	}

	/** "#user*hh,$nmea*hh": NMEA XOR, then the user checksum going on over the user name. */
	private void send(String user, String nmea, int error) throws Exception {
		// The NMEA checksum is the XOR of every character between '$' and '*'.
		int cs = 0;
		for (char c : nmea.toCharArray())
			cs ^= c;
		// A non-zero error XORs only the NMEA checksum, so error 1 flips its lowest bit.
		String sentence = String.format("$%s*%02x", nmea, cs ^ error);
		for (char c : user.toCharArray())
			cs ^= c;
		gpsOut.write(String.format("#%s*%02x,%s\r\n", user, cs, sentence).getBytes());
		gpsOut.flush();
	}

	@Test
	public void externalGpsGivesFixesPerUser() throws Exception {
		gps.connect("NMEA GPS", handler);
		TestUtil.espera(() -> msgs.contains(GpsManager.MSG_EXTERNAL_CONNECTED));
		assertEquals("NMEA GPS", gps.getmConnectedDeviceName());
		assertTrue(gps.externalConnected);
		assertTrue(gps.isProviderEnabled(true, null));

		send("&4568975& &nyu+2.13Demo&9", RMC, 0);
		send("&4568975& &nyu+2.13Demo&9", GGA, 0);
		send("&4568975& &nyu+2.13Demo&9", RMC.replace("211048", "211052"), 0);
		// Three lines give two fixes: each RMC yields one, and the GGA in between only adds its
		// altitude.
		TestUtil.espera(() -> fixes.size() == 2);
		TrackLogger3.LocationMulti f = (TrackLogger3.LocationMulti) fixes.get(0);
		assertEquals("&4568975& &nyu+2.13Demo&9", f.getUser());
		// NMEA gives degrees and minutes, so 4132.1767578 is 41 degrees plus 32.1767578/60.
		assertEquals(41 + 32.1767578 / 60, f.getLatitude(), 1e-9);
		assertEquals(2 + 25.7043762 / 60, f.getLongitude(), 1e-9);
		// 10.0 knots × 0.514444 m/s per knot = 5.14444 m/s.
		assertEquals(5.14444, f.getSpeed(), 1e-4);
		assertEquals(90, f.getBearing(), 1e-4);
		assertEquals(Instant.parse("2011-12-21T21:10:48Z").toEpochMilli(), f.getTime());
		// No GGA had arrived before the first RMC, so that fix has no altitude.
		assertFalse(f.hasAltitude());
		assertEquals(123.5, fixes.get(1).getAltitude(), 1e-9);
		// The second fix takes its altitude from the GGA and its time from the RMC that follows
		// it.
		assertEquals(Instant.parse("2011-12-21T21:10:52Z").toEpochMilli(), fixes.get(1).getTime());

		gps.disconnect();
		TestUtil.espera(() -> !gps.externalConnected);
	}

	@Test
	public void badChecksumOrGgaFirstGiveNoFix() throws Exception {
		// Connecting by the device address works just as connecting by the name does.
		gps.connect("00:11:22:33:44:55", handler);
		TestUtil.espera(() -> msgs.contains(GpsManager.MSG_EXTERNAL_CONNECTED));
		// Its NMEA checksum is wrong, so this line gives no fix.
		send("BBB", RMC, 1);
		send("CCC", GGA, 0);
		send("CCC", RMC, 0);
		TestUtil.espera(() -> fixes.size() == 1);
		assertEquals("CCC", ((TrackLogger3.LocationMulti) fixes.get(0)).getUser());
		// A GGA sent before any RMC for the user does not put altitude on the fix from the next
		// RMC.
		assertFalse(fixes.get(0).hasAltitude());
		gps.removeUpdates(external); // the external listener is dropped
		send("DDD", RMC, 0);
		gpsOut.close(); // read after DDD
		TestUtil.espera(() -> msgs.contains(GpsManager.MSG_CONNECTION_LOST));
		// DDD was sent after the external listener was removed, so it adds no fix.
		assertEquals(1, fixes.size());
	}

	@Test
	public void internalUpdatesAreRemovedAfterExternalOnes() {
		LocationListener internal = fixes::add;
		// With the internal provider, the request goes to the platform LocationManager and not to
		// Bluetooth.
		gps.requestLocationUpdates(false, 0, 0, internal, Looper.getMainLooper());
		// The shadow of the manager's own LocationManager shows which GPS requests are still
		// registered.
		LocationManager lm = ReflectionHelpers.getField(gps, "locationManager");
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		gps.removeUpdates(internal);
		assertEquals(0, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void noDeviceOrClosedLinkIsReported() throws Exception {
		// "other" matches neither the paired device's name nor its address.
		gps.connect("other", handler);
		TestUtil.espera(() -> msgs.contains(GpsManager.MSG_UNABLE_CONNECT));
		gps.connect("NMEA GPS", handler);
		TestUtil.espera(() -> gps.externalConnected);
		// Closing the feeder ends the socket's input, which the manager reports as a lost
		// connection.
		gpsOut.close();
		TestUtil.espera(() -> msgs.contains(GpsManager.MSG_CONNECTION_LOST));
		assertFalse(gps.externalConnected);
	}
}
