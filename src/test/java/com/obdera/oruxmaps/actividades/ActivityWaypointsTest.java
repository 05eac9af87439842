/*
 * Exercises the waypoint list, the waypoint editor and the mass modification screen under
 * Robolectric, on four waypoints stored before each test. Screens open through abre, which keeps
 * the ActivityController in ctl for later newIntent and recreate calls, and waits until the
 * progress view is gone. Rows are built from the adapter and found by name, so tests address
 * waypoints by name rather than by position. Quick actions are picked by index from the popup, and
 * dialogs are answered through the latest one shown, after idling the main looper. Each outcome is
 * checked both on the screen and in the database through PuntoInteresMapa.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.TestUtil.espera;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.WaypointExtension;
import com.obdera.oruxmaps.utilidades.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * The waypoints screen, the editor and the mass modification, on four stored waypoints: A (Peak)
 * and B (Geocache) of track T1, D of track T2 and C of no track; the reference point is A's, B is
 * 1.1 km away, D 2.2 km, C 11 km. The list shows the newest first: C, D, B, A.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityWaypointsTest {

	/**
	 * Database ids of the two tracks and four waypoints, filled again before every test.
	 */
	private long t1, t2, a, b, c, d;
	private ActivityController<ActivityWaypoints> ctl;

	@Before
	public void datos() {
		Track t = new Track();
		t.nombre = "T1";
		t.wayPoints.add(wpt("A", 41.0, 14, new GregorianCalendar(2020, 4, 10, 12, 0).getTime()));
		t.wayPoints.add(wpt("B", 41.01, 2, new GregorianCalendar(2021, 5, 1, 12, 0).getTime()));
		t1 = t.guardaTrackLogDB();
		// Ids are read back from the waypoint objects after the save; the tests rely on the save
		// filling them in.
		a = t.wayPoints.get(0).id;
		b = t.wayPoints.get(1).id;
		Track u = new Track();
		u.nombre = "T2";
		// D has no date.
		u.wayPoints.add(wpt("D", 40.98, 1, null));
		t2 = u.guardaTrackLogDB();
		d = u.wayPoints.get(0).id;
		ArrayList<PuntoInteresMapa> l = new ArrayList<PuntoInteresMapa>();
		l.add(wpt("C", 41.1, 1, new GregorianCalendar(2022, 0, 1, 12, 0).getTime()));
		// C is stored directly, with no track.
		PuntoInteresMapa.addToDB(l);
		c = l.get(0).id;
	}

	private static PuntoInteresMapa wpt(String nombre, double lat, int tipo, java.util.Date fecha) {
		// All share longitude 2.0, altitude 100 and a description of d plus the name. Only the
		// latitude differs, and 0.01 degree of latitude is about 1.11 km, so B is 1.11 km from the
		// reference, D 2.22 km and C 11.1 km.
		return new PuntoInteresMapa(null, 0, 0, 2.0, lat, 100, nombre, tipo, "d" + nombre, fecha);
	}

	private static Intent ref() {
		// Reference point for distances, at the same position as A.
		return new Intent(RuntimeEnvironment.getApplication(), ActivityWaypoints.class).putExtra("lat", 41.0).putExtra("lon", 2.0);
	}

	private ActivityWaypoints abre(Intent i) {
		ctl = Robolectric.buildActivity(ActivityWaypoints.class, i).setup();
		final ActivityWaypoints w = ctl.get();
		// The list loads behind a progress view, and the hiding of that view marks the rows as
		// ready.
		espera(() -> w.findViewById(R.id.progressContainer).getVisibility() == View.GONE);
		return w;
	}

	private static View fila(ActivityWaypoints w, int i) {
		ListView lv = w.getListView();
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The names of the rows, in order. */
	private static String nombres(ActivityWaypoints w) {
		StringBuilder sb = new StringBuilder();
		// Joins the row names with commas; an empty list gives an empty string.
		for (int i = 0; i < w.getListView().getAdapter().getCount(); i++)
			sb.append(i > 0 ? "," : "").append(texto(fila(w, i), R.id.NombreTrack));
		return sb.toString();
	}

	private static int pos(ActivityWaypoints w, String nombre) {
		// Index of the name among the rows, or -1 when absent.
		return java.util.Arrays.asList(nombres(w).split(",")).indexOf(nombre);
	}

	/** Ticks the rows' check boxes. */
	private static void marca(ActivityWaypoints w, String... nombres) {
		for (String n : nombres)
			fila(w, pos(w, n)).findViewById(R.id.checkBox).performClick();
	}

	/** Taps the row and then the quick action items, one after the other. */
	private static void accion(ActivityWaypoints w, String nombre, int... items) {
		ListView lv = w.getListView();
		int p = pos(w, nombre);
		lv.performItemClick(fila(w, p), p, p);
		ViewGroup qa = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The popup offers eight actions; every listed item is clicked on this same popup, idling
		// after each.
		assertEquals(8, qa.getChildCount());
		for (int item : items) {
			qa.getChildAt(item).performClick();
			idle();
		}
	}

	/** Checks the box of id under the activity's or dialog's window. */
	private static void caja(Object o, int id) {
		((CheckBox) vista(o).findViewById(id)).setChecked(true);
	}

	private static void escribe(Object o, int id, String s) {
		((EditText) vista(o).findViewById(id)).setText(s);
	}

	private static View vista(Object o) {
		// Anything that is not an Activity is cast to Dialog.
		return (o instanceof Activity ? ((Activity) o).getWindow() : ((Dialog) o).getWindow()).getDecorView();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialogo() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void si() {
		dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The first view under root that shows the text, or null. */
	private static View busca(View root, String t) {
		// An empty target matches only an EditText, so anyadeTexto finds an empty input box rather
		// than a blank label.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(t) && (t.length() > 0 || root instanceof EditText))
			return root;
		// Searches depth first, children in order, and returns the first match.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = busca(((ViewGroup) root).getChildAt(i), t);
			if (v != null)
				return v;
		}
		return null;
	}

	private static void eligeTipo(Activity act, String tipo) {
		// The type field opens a dialog of types, and the item whose label equals tipo is clicked.
		act.findViewById(R.id.Sp_TipoWpt).performClick();
		idle();
		busca(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tipo).performClick();
		idle();
	}

	/** Adds a text extension through Bt_text and its dialog. */
	private static void anyadeTexto(Activity act, String s) {
		// Bt_text opens a dialog; the first empty EditText in it receives s, then OK is pressed.
		act.findViewById(R.id.Bt_text).performClick();
		idle();
		((EditText) busca(dialogo().getWindow().getDecorView(), "")).setText(s);
		si();
	}

	// ------------------------------------------------------------------- uses

	@Test
	public void listsTheStoredWaypoints() {
		ActivityWaypoints w = abre(ref());
		// Newest first, as the class comment states.
		assertEquals("C,D,B,A", nombres(w));
		View r = fila(w, 2);
		assertEquals("Geocache", texto(r, R.id.TipoTrack));
		// Row 2 is B: its type, its formatted date, its track's name in TimeTrack, and its
		// distance with the padding spaces collapsed.
		assertEquals("2021-06-01 12:00", texto(r, R.id.FechaTrack));
		assertEquals("T1", texto(r, R.id.TimeTrack));
		assertEquals("1.11 km", texto(r, R.id.DistTrack).replaceAll(" +", " "));
		// checkBox1 selects all rows, so every wrapper in the static list from getWpts is marked.
		caja(w, R.id.checkBox1);
		for (ActivityWaypoints.WptWrapper x : ActivityWaypoints.getWpts())
			assertTrue(x.selected);

		// Filtered to T1, only its waypoints are listed, and the title names the track.
		w = abre(ref().putExtra("track", t1));
		assertEquals("B,A", nombres(w));
		assertEquals("Waypoints of T1", w.getTitle().toString());

		// Within 3000 m of the reference lie A at 0, B at 1.11 km and D at 2.22 km; C, at 11 km,
		// is left out.
		w = abre(ref().putExtra("dist", 3000.0));
		assertEquals("A,B,D", nombres(w));

		new Track().guardaTrackLogDB(); // a track with no name before the one filtered on
		Track t3 = new Track();
		t3.nombre = "T3";
		t3.wayPoints.add(wpt("E", 41.2, 1, null));
		w = abre(ref().putExtra("track", t3.guardaTrackLogDB()));
		assertEquals("E", nombres(w));
	}

	@Test
	public void quickActionsOnARow() {
		ActivityWaypoints w = abre(ref());
		// Action 2 shows a detail dialog with these labelled lines.
		accion(w, "B", 2);
		View det = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		for (String t : new String[] { "B", "Type: Geocache", "Description: dB", "Latitude: 41.010000", "Altitude: 100 m", "Distance: 1.11  km" })
			assertNotNull(t, busca(det, t));
		ShadowDialog.getLatestDialog().dismiss();

		// Action 5 moves the row up one place, and action 6 moves it down one.
		accion(w, "B", 5);
		assertEquals("C,B,D,A", nombres(w));
		accion(w, "B", 6);
		assertEquals("C,D,B,A", nombres(w));
		accion(w, "B", 5, 5); // the popup stays open: the selection follows its row
		assertEquals("B,C,D,A", nombres(w));
		accion(w, "B", 6, 6);
		assertEquals("C,D,B,A", nombres(w));
		// Action 7 only removes the row from the list; the waypoint stays in the database.
		accion(w, "B", 7);
		assertEquals("C,D,A", nombres(w));
		assertNotNull(PuntoInteresMapa.poiFromDB(b));

		// Action 1 deletes after confirmation, and the waypoint is gone from the database.
		accion(w, "A", 1);
		si();
		assertEquals("C,D", nombres(w));
		assertNull(PuntoInteresMapa.poiFromDB(a));

		// Action 0 opens the editor with the waypoint id in poi_id.
		accion(w, "C", 0);
		Intent i = shadowOf(w).getNextStartedActivity();
		assertEquals(ActivityWptCreation.class.getName(), i.getComponent().getClassName());
		assertEquals(c, i.getLongExtra("poi_id", -1));
	}

	@Test
	public void editorSavesOrCancels() {
		ActivityWaypoints w = abre(ref());
		accion(w, "A", 0);
		Intent pedido = shadowOf(w).getNextStartedActivity();
		// Builds the editor from the very intent the list started.
		ActivityWptCreation e = Robolectric.buildActivity(ActivityWptCreation.class, pedido).setup().get();
		assertEquals("A", ((EditText) e.findViewById(R.id.Et_name)).getText().toString());
		// A has type 14, shown as Peak.
		assertEquals("Peak", ((TextView) e.findViewById(R.id.Sp_TipoWpt)).getText().toString());
		escribe(e, R.id.Et_name, "A2");
		escribe(e, R.id.Et_lat, "41.5");
		escribe(e, R.id.Et_alt, "1234");
		eligeTipo(e, "Hotel");
		anyadeTexto(e, "note");
		// OK stores the edits before finishing, and returns the waypoint id in wpt_id; Hotel is
		// stored as type 12.
		e.findViewById(R.id.Bt_ok).performClick();
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		assertEquals(a, shadowOf(e).getResultIntent().getLongExtra("wpt_id", -1));
		PuntoInteresMapa p = PuntoInteresMapa.poiFromDB(a);
		assertEquals("A2", p.nombre);
		assertEquals(12, p.tipo);
		assertEquals(41.5, p.lat, 0);
		assertEquals(1234, p.alt, 0);
		assertEquals("note", p.extensiones.get(0).getData());

		// Passing the editor's result back refreshes the list, where A is still the last row.
		shadowOf(w).receiveResult(pedido, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		idle();
		View r = fila(w, 3);
		assertEquals("A2", texto(r, R.id.NombreTrack));
		assertEquals("Hotel", texto(r, R.id.TipoTrack));

		// Cancel leaves the stored name untouched.
		e = Robolectric.buildActivity(ActivityWptCreation.class, new Intent().putExtra("poi_id", b)).setup().get();
		escribe(e, R.id.Et_name, "X");
		e.findViewById(R.id.Bt_cancel).performClick();
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
		assertEquals("B", PuntoInteresMapa.poiFromDB(b).nombre);
	}

	@Test
	public void buttonsExportAndDeleteTheSelected() throws Exception {
		ActivityWaypoints w = abre(ref());
		// With nothing selected, the mass modification button starts nothing.
		w.findViewById(R.id.bt4_n).performClick();
		assertNull(shadowOf(w).getNextStartedActivity());
		marca(w, "A", "B");
		final File dir = new File(AppStatus.getInstance().directorioRutas);
		// Each pass reopens the export dialog and takes the next of its three items; the files
		// checked below are Waypoints.gpx, .kml and .kmz.
		for (int i = 0; i < 3; i++) {
			w.findViewById(R.id.bt2_n).performClick();
			idle();
			shadowOf(dialogo()).clickOnItem(i);
		}
		for (String ext : new String[] { ".gpx", ".kml", ".kmz" })
			espera(() -> new File(dir, "Waypoints" + ext).length() > 0);
		String gpx = new String(Files.readAllBytes(new File(dir, "Waypoints.gpx").toPath()), "UTF-8");
		// Only the selected names appear in the GPX.
		assertTrue(gpx.contains(">A<") && gpx.contains(">B<") && !gpx.contains(">C<"));

		// bt3_n deletes the selected waypoints after confirmation, from both the list and the
		// database.
		w.findViewById(R.id.bt3_n).performClick();
		idle();
		si();
		assertEquals("C,D", nombres(w));
		assertNull(PuntoInteresMapa.poiFromDB(a));
		assertNull(PuntoInteresMapa.poiFromDB(b));

		// With a selection, bt4_n opens the mass modification screen.
		marca(w, "D");
		w.findViewById(R.id.bt4_n).performClick();
		assertEquals(ActivityWptMassMod.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchImportAndAltitudes() throws Exception {
		ActivityWaypoints w0 = abre(ref());
		// A search intent delivered to the open screen narrows the list to the rows matching b.
		ctl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "b"));
		idle();
		assertEquals("B", nombres(w0));
		ctl.recreate(); // a rotation keeps the shown list
		final ActivityWaypoints w = ctl.get();
		espera(() -> w.findViewById(R.id.progressContainer).getVisibility() == View.GONE);
		assertEquals("B", nombres(w));
		// Menu 9999 clears the search, and all four rows show again.
		shadowOf(w).clickMenuItem(9999);
		assertEquals("C,D,B,A", nombres(w));

		// A one-placemark KML whose ExtendedData type is Peak, written to the routes folder.
		FileWriter fw = new FileWriter(AppStatus.getInstance().directorioRutas + "e.kml");
		fw.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>E</name><ExtendedData><Data name=\"type\">"
				+ "<value>Peak</value></Data></ExtendedData><Point><coordinates>2.0,41.2,0</coordinates></Point></Placemark></Document></kml>");
		fw.close();
		// With checkActivities on, no file picker resolves, so the import offers the folder's
		// files in a list dialog.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(w).clickMenuItem(499);
		idle();
		eligeEn(dialogo(), "e.kml");
		// The imported E is appended as the last row, with its type read from the file.
		espera(() -> nombres(w).endsWith(",E"));
		assertEquals(5, PuntoInteresMapa.puntosFromDB(-1, false).size());
		assertEquals("Peak", texto(fila(w, 4), R.id.TipoTrack));

		// Grid file for the stubs.ElevationServer test server; the altitude expected below comes
		// from it.
		File grid = new File(RuntimeEnvironment.getApplication().getFilesDir(), "grid.txt");
		java.nio.file.Files.write(grid.toPath(), "41.0 1.9 0.1\n100 200 300\n400 500 600\n700 800 900\n".getBytes());
		stubs.ElevationServer server = new stubs.ElevationServer(grid);
		// The port returned by start goes into the alt_serv_patt preference that the altitude
		// request uses.
		PrefManager.prefs().edit().putString("alt_serv_patt", "http://127.0.0.1:" + server.start(0) + "/elevation/v1/profile?latLngCollection=%s").commit();
		marca(w, "E");
		// Menu 5445445 asks for confirmation before fetching altitudes for the selected E, and the
		// success toast marks the update as stored.
		shadowOf(w).clickMenuItem(5445445);
		idle();
		assertTrue(dialogo().isShowing());
		si();
		espera(() -> w.getString(R.string.altitude_ok).equals(ShadowToast.getTextOfLatestToast()));
		server.stop();
		// E is the fifth waypoint in database order and takes its altitude, 800, from the stub.
		assertEquals(800, PuntoInteresMapa.puntosFromDB(-1, false).get(4).alt, 0);
	}

	@Test
	public void massModificationOfTheSelected() throws Exception {
		// An empty file whose path the provider hands back as the picked photo.
		File foto = new File(RuntimeEnvironment.getApplication().getFilesDir(), "f.jpg");
		foto.createNewFile();
		Robolectric.setupContentProvider(Fotos.class, "fotos");
		ActivityWaypoints w = abre(ref());
		marca(w, "B", "C");
		ActivityWptMassMod m = masa(w);
		caja(m, R.id.Cb_descr);
		escribe(m, R.id.Et_descr, "new");
		caja(m, R.id.Cb_tipo);
		eligeTipo(m, "Hotel");
		caja(m, R.id.Cb_ext);
		for (String path : new String[] { null, foto.getPath() }) { // a pick with no path adds nothing
			Fotos.path = path;
			m.findViewById(R.id.Bt_photo).performClick();
			// Answers the picker that the button started with a content URI, which the screen
			// resolves through Fotos.
			shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://fotos/1")));
		}
		anyadeTexto(m, "gone");
		ViewGroup exts = (ViewGroup) m.findViewById(R.id.Lv_extensions);
		// The photo and the text make two extensions; the pick with a null path added none.
		assertEquals(2, exts.getChildCount());
		// Long-clicking the text entry and confirming removes it.
		exts.getChildAt(1).performLongClick();
		idle();
		si();
		assertEquals(1, exts.getChildCount());
		// Cb_tracks, with T2 picked, moves the selected waypoints into that track.
		caja(m, R.id.Cb_tracks);
		m.findViewById(R.id.Bt_selelect_layers).performClick();
		idle();
		eligeEn(dialogo(), "T2");
		si();
		ok(m);

		// B and C each get the new description, Hotel as type 12, and the image extension alone.
		for (long id : new long[] { b, c }) {
			PuntoInteresMapa p = PuntoInteresMapa.poiFromDB(id);
			assertEquals("new", p.descripcion);
			assertEquals(12, p.tipo);
			assertEquals(1, p.extensiones.size());
			assertEquals(WaypointExtension.TIPO.IMAGEN, p.extensiones.get(0).tipo);
			assertEquals(foto.getPath(), p.extensiones.get(0).getData());
		}
		int enT2 = 0;
		for (PuntoInteresMapa p : PuntoInteresMapa.puntosFromDB(-1, false))
			if (p.idTrack == t2)
				enT2++;
		// D plus the moved B and C.
		assertEquals(3, enT2);
		assertEquals("Hotel", texto(fila(w, 0), R.id.TipoTrack));
		// A was not selected and keeps its description.
		assertEquals("dA", PuntoInteresMapa.poiFromDB(a).descripcion);
	}

	/** Answers the DATA column of a picked photo. */
	public static class Fotos extends ContentProvider {
		/**
		 * Shared with the test: the value the next query answers, set before each pick.
		 */
		static String path;

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// One row holding path, under the columns the caller asked for.
			MatrixCursor mc = new MatrixCursor(p);
			mc.addRow(new Object[] { path });
			return mc;
		}
		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static ActivityWptMassMod masa(ActivityWaypoints w) {
		// Needs a selection; otherwise bt4_n starts nothing and the build gets no intent.
		w.findViewById(R.id.bt4_n).performClick();
		return Robolectric.buildActivity(ActivityWptMassMod.class, shadowOf(w).getNextStartedActivity()).setup().get();
	}

	private static void ok(final ActivityWptMassMod m) {
		m.findViewById(R.id.Bt_ok).performClick();
		idle();
		// OK asks for confirmation, and the test then waits until the screen is finishing.
		si();
		espera(() -> m.isFinishing());
	}

	// ------------------------------------------------------------------- rules

	@Test
	public void massModificationAppliesOnlyTheCheckedBoxes() {
		ActivityWaypoints w = abre(ref());
		marca(w, "B");
		ActivityWptMassMod m = masa(w);
		// Fields are filled while their boxes stay unticked, except Cb_tipo, which is ticked with
		// no type chosen; none of this may change B.
		escribe(m, R.id.Et_descr, "new");
		caja(m, R.id.Cb_tipo);
		anyadeTexto(m, "x");
		m.findViewById(R.id.Bt_selelect_layers).performClick();
		idle();
		shadowOf(dialogo()).clickOnItem(0);
		si();
		ok(m);
		PuntoInteresMapa p = PuntoInteresMapa.poiFromDB(b);
		assertEquals("dB", p.descripcion);
		assertEquals(2, p.tipo);
		assertEquals(0, p.extensiones.size());
		// No waypoint was added or removed.
		assertEquals(4, PuntoInteresMapa.puntosFromDB(-1, false).size());
		assertEquals("Geocache", texto(fila(w, 2), R.id.TipoTrack));
	}

	@Test
	public void sortOrders() {
		ActivityWaypoints w = abre(ref());
		// Expected orders for the seven sort items in turn; the last one restores the initial
		// newest-first order.
		String[] esperado = { "C,D,B,A", "A,B,C,D", "C,B,A,D", "B,A,C,D", "C,B,A,D", "A,B,D,C", "C,D,B,A" };
		for (int i = 0; i < esperado.length; i++) {
			shadowOf(w).clickMenuItem(7999);
			idle();
			shadowOf(dialogo()).clickOnItem(i);
			idle();
			assertEquals("order " + i, esperado[i], nombres(w));
		}
	}

	/** Opens the filter dialog, lets prepara set it, presses OK and answers the rows. */
	private static String filtra(ActivityWaypoints w, java.util.function.Consumer<Dialog> prepara) {
		shadowOf(w).clickMenuItem(8999);
		idle();
		Dialog dg = dialogo();
		// All six filter boxes are cleared first, since the dialog may show choices remembered
		// from earlier calls.
		for (int id : new int[] { R.id.CheckBoxTrack, R.id.CheckBoxTipo, R.id.CheckBoxFecha, R.id.CheckBoxDistancia, R.id.CheckBoxInv, R.id.CheckBoxChecked })
			((CheckBox) dg.findViewById(id)).setChecked(false);
		prepara.accept(dg);
		((AlertDialog) dg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return nombres(w);
	}

	/** Clicks the item of a list dialog. */
	private static void eligeEn(AlertDialog l, String nombre) {
		for (int i = 0; i < l.getListView().getAdapter().getCount(); i++)
			if (l.getListView().getAdapter().getItem(i).equals(nombre))
				shadowOf(l).clickOnItem(i);
	}

	/** Opens the multiple choice list of the button, ticks the name and presses OK. */
	private static void eligeEn(int boton, Dialog dg, String nombre) {
		dg.findViewById(boton).performClick();
		idle();
		eligeEn(dialogo(), nombre);
		si();
	}

	@Test
	public void eachFilterAndTheRememberedChoice() {
		ActivityWaypoints w = abre(ref());
		assertEquals("B,A", filtra(w, dg -> {
			caja(dg, R.id.CheckBoxTrack);
			eligeEn(R.id.SpinnerTrack, dg, "T1");
		}));
		// Type and track choices are remembered in preferences, type first, and empty when unused.
		assertArrayEquals(new String[] { "", "T1" }, PrefManager.getWptsFiltro());
		shadowOf(w).clickMenuItem(9999);
		assertEquals("A", filtra(w, dg -> {
			caja(dg, R.id.CheckBoxTipo);
			eligeEn(R.id.SpinnerTipo, dg, "Peak");
		}));
		assertArrayEquals(new String[] { "Peak", "T1" }, PrefManager.getWptsFiltro());
		shadowOf(w).clickMenuItem(9999);
		assertEquals("B", filtra(w, dg -> {
			// Only B's date falls within the chosen range, and D has none.
			caja(dg, R.id.CheckBoxFecha);
			((DatePicker) dg.findViewById(R.id.DatePickerDesde)).updateDate(2021, 0, 1);
			((DatePicker) dg.findViewById(R.id.DatePickerHasta)).updateDate(2021, 11, 31);
		}));
		shadowOf(w).clickMenuItem(9999);
		assertEquals("D,B", filtra(w, dg -> {
			// Kilometres: 0.5 to 5 keeps B at 1.11 and D at 2.22, dropping A at 0 and C at 11.
			caja(dg, R.id.CheckBoxDistancia);
			escribe(dg, R.id.EditTextDesdeDist, "0.5");
			escribe(dg, R.id.EditTextHastaDist, "5");
		}));
		shadowOf(w).clickMenuItem(9999);
		ctl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "a"));
		// With the search for a in place, the inverted filter leaves out only A.
		assertEquals("C,D,B", filtra(w, dg -> caja(dg, R.id.CheckBoxInv)));
		shadowOf(w).clickMenuItem(9999);
		marca(w, "A", "C");
		// Only the ticked A and C remain, newest first.
		assertEquals("C,A", filtra(w, dg -> caja(dg, R.id.CheckBoxChecked)));

		// a new screen's filter dialog shows the remembered tracks and types
		w = abre(ref());
		shadowOf(w).clickMenuItem(8999);
		idle();
		assertEquals("T1", ((TextView) dialogo().findViewById(R.id.SpinnerTrack)).getText().toString());
		assertEquals("Peak", ((TextView) dialogo().findViewById(R.id.SpinnerTipo)).getText().toString());
	}

	private static void resultado(ActivityWaypoints w, int codigo, String extra, long... ids) {
		assertTrue(w.isFinishing());
		assertEquals(codigo, shadowOf(w).getResultCode());
		assertArrayEquals(ids, shadowOf(w).getResultIntent().getLongArrayExtra(extra));
	}

	@Test
	public void resultCodesAndExtras() {
		ActivityWaypoints w = abre(ref());
		marca(w, "A", "C");
		w.findViewById(R.id.bt0_n).performClick();
		// The ids come in list order, C before A, not in the order they were ticked.
		resultado(w, 636, "wpts", c, a);
		w = abre(ref());
		marca(w, "B");
		w.findViewById(R.id.bt1_n).performClick();
		// bt1_n returns the selection as a route, with code 686.
		resultado(w, 686, "ruta", b);
		w = abre(ref());
		// Quick actions 3 and 4 return the single row as a waypoint with code 636 or as a route
		// with code 575.
		accion(w, "D", 3);
		resultado(w, 636, "wpts", d);
		w = abre(ref());
		accion(w, "D", 4);
		resultado(w, 575, "ruta", d);
	}
}
