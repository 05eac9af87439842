/*
 * Drives the WMS map-creation screen against a local WMS server that publishes the layers named in
 * each test. abre sets a last known position, opens the screen and asks the server for its layers.
 * The tests then pick a layer from the dialog and check what follows: which buttons are enabled,
 * the BBOX a test tile asks for, the row saved in mapas.db, and the toast shown for each bad field
 * or failed server. Each step idles the main looper or polls with TestUtil.espera before it
 * asserts, because the dialogs, tiles and toasts are produced on other threads.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.TestUtil;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.WmsServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityWmsCreationTest {

	/**
	 * Created by abre, so it stays null in any test that fails before then; para checks for null
	 * before stopping it.
	 */
	private WmsServer server;
	private ActivityWmsCreation a;

	/**
	 * Stops the HTTP server after each test so its port and thread do not leak into the next test.
	 */
	@After
	public void para() {
		if (server != null)
			server.http.stop(0);
	}

	/** Opens the screen at a last known position and fetches the layers of a stand-in serving capas. */
	private void abre(double lat, double lon, String... capas) throws Exception {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Set before the activity is built, so the screen can start from this position; the tile
		// tests depend on it.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		a = Robolectric.buildActivity(ActivityWmsCreation.class).setup().get();
		// Passing port 0 means the URL must be built from port() rather than from a fixed number.
		server = new WmsServer(0, capas);
		pide("127.0.0.1:" + server.port() + "/wms");
	}

	private void pide(String url) {
		texto(R.id.Et_url, url);
		click(R.id.Bt_ok_url);
		// The fetch has ended once a toast appears (an error) or the latest dialog is no longer
		// the progress dialog (usually the layer list).
		TestUtil.espera(() -> ShadowToast.getLatestToast() != null || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
	}

	private void eligePrimera() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checks item 0, which is why callers expect the first layer in the server's order to be
		// chosen.
		shadowOf(d).clickOnItem(0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click handlers queued on the main looper so that the chosen layer shows up on
		// the screen before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void texto(int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		// Runs the work the click queued on the main thread, so callers see its toast or dialog at
		// once.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void toast(int id) {
		assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
	}

	/** Shows the test tile of zoom z and gives the BBOX the server was asked for. */
	private String tesela(String z) {
		texto(R.id.Et_z, z);
		click(R.id.Bt_test);
		ImageView iv = (ImageView) a.findViewById(R.id.Iv_test);
		// The tile is loaded in the background, so this polls until the image view has a drawable;
		// a 256-pixel width shows that a full tile was decoded.
		TestUtil.espera(() -> iv.getDrawable() != null);
		assertEquals(256, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
		return server.ultimoBbox;
	}

	@Test
	public void pideLasCapasYLasElige() throws Exception {
		abre(40, -3.7, "relieve=EPSG:4326", "orto=EPSG:32630"); // the root's first SRS serves both
		assertArrayEquals(new CharSequence[] { "relieve", "orto" }, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems());
		// No layer is chosen yet, so the test button must stay disabled while the layer dialog is
		// open.
		assertTrue(!a.findViewById(R.id.Bt_test).isEnabled());
		eligePrimera();
		assertEquals("relieve", ((TextView) a.findViewById(R.id.Bt_selelect_layers)).getText().toString());
		assertTrue(a.findViewById(R.id.Bt_test).isEnabled() && a.findViewById(R.id.Bt_create).isEnabled());
		pide("127.0.0.1:" + server.port() + "/wms"); // fetched again, the new choice cancelled
		// Cancelling the new list clears the earlier choice, so both buttons become disabled
		// again.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(!a.findViewById(R.id.Bt_test).isEnabled() && !a.findViewById(R.id.Bt_create).isEnabled());
	}

	@Test
	public void pruebaUnaTeselaEnEpsg4326() throws Exception {
		abre(40, -3.7, "relieve=EPSG:4326", "orto=EPSG:32630"); // the README's example
		eligePrimera();
		// The box is the zoom 2 tile that holds 40, -3.7: longitude -90 to 0 and latitude 0 to
		// 66.513260, the northern edge of that tile row.
		assertEquals("-90.000000,0.000000,0.000000,66.513260", tesela("2"));
	}

	@Test
	public void pruebaUnaTeselaEnUtm() throws Exception {
		abre(45, -3, "orto=EPSG:32630");
		eligePrimera();
		// The box is square and measured in metres. Both sides span 39135.758482, for example
		// 508764.860266 - 469629.101784.
		assertEquals("469629.101784,4951487.155821,508764.860266,4990622.914303", tesela("10"));
	}

	@Test
	public void creaElMapa() throws Exception {
		abre(40, -3.7, "relieve=EPSG:4326");
		eligePrimera();
		texto(R.id.Et_name, "Relieve");
		texto(R.id.Et_style, "styles=gris");
		click(R.id.cb_down);
		click(R.id.Bt_create);
		TestUtil.espera(() -> ShadowToast.getLatestToast() != null);
		toast(R.string.wms_ok);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppStatus.getInstance().directorioMapas + "mapas.db", null, 0);
		Cursor c = db.rawQuery("SELECT name, layers, srs, style, minz, maxz, down FROM wms", null);
		assertTrue(c.moveToFirst());
		// The style is stored with a trailing '&', zoom 0 to 18 is kept from the defaults, and
		// down is 1 because cb_down was clicked.
		assertEquals("Relieve relieve EPSG:4326 styles=gris& 0 18 1",
				c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getInt(4) + " " + c.getInt(5) + " " + c.getInt(6));
		db.close();
		click(R.id.Bt_selelect_layers); // the map now asks with its style
		eligePrimera();
		// tesela also asserts that the fetched tile is 256 pixels wide, so the new map must still
		// serve tiles after the layer is chosen again.
		tesela("2");
	}

	@Test
	public void compruebaLosCampos() throws Exception {
		abre(40, -3.7, "relieve=EPSG:4326");
		eligePrimera();
		texto(R.id.Et_z, "21");
		click(R.id.Bt_test);
		// Zoom 21 is rejected before any request is made.
		toast(R.string.err_zoomtest);
		texto(R.id.Et_z, "3");
		texto(R.id.Et_lat, "norte");
		click(R.id.Bt_test);
		toast(R.string.err_latlon);
		texto(R.id.Et_lat, "40");
		File fichero = File.createTempFile("nodir", null);
		// Points the maps directory at a plain file, so opening the map for the test tile fails.
		AppStatus.getInstance().directorioMapas = fichero.getPath();
		click(R.id.Bt_test);
		toast(R.string.error_open_map);
		click(R.id.Bt_create);
		toast(R.string.error_nombre);
		texto(R.id.Et_name, "Relieve");
		texto(R.id.Et_maxz, "");
		click(R.id.Bt_create);
		// An empty maximum zoom is reported with the same message as a bad test zoom.
		toast(R.string.err_zoomtest);
	}

	@Test
	public void servidorQueNoRespondeOSinCapasUsables() throws Exception {
		abre(40, -3.7, "web=EPSG:3857");
		// A layer offered only in EPSG:3857 does not count as usable.
		toast(R.string.err_nolayers);
		server.http.stop(0);
		// Same URL once the server has stopped, so the request fails to connect and err_wms is
		// shown.
		pide("127.0.0.1:" + server.port() + "/wms");
		toast(R.string.err_wms);
	}
}
