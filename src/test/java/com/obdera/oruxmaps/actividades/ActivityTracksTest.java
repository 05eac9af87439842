/*
 * Drives the stored-track list screen under Robolectric. Tracks from TrackTest.ejemplo are saved
 * to the database, then ActivityTracks is built from an Intent, and the test waits through
 * TestUtil.espera until the list adapter is set. Rows are built straight from the adapter, and
 * quick actions are picked by their index in the latest popup window. Dialogs are answered through
 * ShadowAlertDialog after the main looper is idled. Outcomes are checked through the intents the
 * screen starts, its result code and extras, and the database; the field act always holds the
 * screen opened last, which every helper works on.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.TestUtil;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackTest;
import com.obdera.oruxmaps.utilidades.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActivityTracksTest {

	ActivityTracks act;

	ActivityTracks abre(Intent i) {
		// Waits for the adapter rather than for setup alone, so the loaded list is in place before
		// rows are read.
		act = Robolectric.buildActivity(ActivityTracks.class, i).setup().get();
		TestUtil.espera(() -> act.getListAdapter() != null);
		return act;
	}

	static long guarda(String nombre) {
		return TrackTest.ejemplo(nombre).guardaTrackLogDB();
	}

	View fila(int i) {
		ListView l = act.getListView();
		// Builds row i afresh with no view to recycle, so it reflects the adapter's current data
		// rather than a view on screen.
		return l.getAdapter().getView(i, null, l);
	}

	String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps a row, then the quick action of that index. */
	void accion(int pos, int item) {
		// Tapping a row opens the quick action popup, whose children are the actions, addressed by
		// index.
		act.getListView().performItemClick(fila(pos), pos, pos);
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		items.getChildAt(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	AlertDialog dialogo() {
		// Idles first, so a dialog posted by the last action is already showing.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void boton(int which) {
		dialogo().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void selecciona(int pos) {
		// Clicks the check box of a freshly built, detached row; later assertions expect the
		// selection to outlast that view.
		fila(pos).findViewById(R.id.checkBox).performClick();
	}

	@Test
	public void listsStoredTracksNewestFirstAndSelectsAll() {
		abre(new Intent());
		// With an empty database, the title is the no_tracks string.
		assertEquals(act.getString(R.string.no_tracks), act.getTitle());
		act.finish();
		guarda("a");
		guarda("b");
		abre(new Intent());
		View v = fila(0);
		// b was saved last and heads the list, newest first.
		assertEquals("b", texto(v, R.id.NombreTrack));
		assertEquals("Cycling", texto(v, R.id.TipoTrack));
		assertEquals("0.22  km", texto(v, R.id.DistTrack));
		assertEquals(act.getString(R.string.duration) + " 0:04", texto(v, R.id.TimeTrack));
		((CheckBox) act.findViewById(R.id.checkBox1)).setChecked(true);
		// checkBox1 selects every row, so row 1 shows as checked as well.
		assertTrue(((CheckedTextView) fila(1).findViewById(R.id.checkBox)).isChecked());
	}

	@Test
	public void importsFromTheRoutesFolderOrTheOnlineSite() throws Exception {
		Track t = TrackTest.ejemplo("file");
		// Puts a GPX file in the routes folder, for the folder listing to offer.
		Utilities.guardarTrackGPX(AppStatus.getInstance().directorioRutas, t);
		abre(new Intent().putExtra("lat", 41.0).putExtra("lon", 2.0));
		// With checkActivities on, starting an intent that no activity resolves fails, which makes
		// the screen fall back to its own file list.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(act).clickMenuItem(499);
		shadowOf(dialogo()).clickOnItem(0); // no file picker: the folder's files are listed
		assertArrayEquals(new String[] { "file.gpx" }, shadowOf(dialogo()).getItems());
		shadowOf(dialogo()).clickOnItem(0);
		TestUtil.espera(() -> act.getListAdapter().getCount() == 1);
		assertEquals(act.getString(R.string.msg_trck_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Track.dameTrackLogsDB(true, false, false).size());

		// Switched off again, so the start of ActivityEverytrailTracks is recorded instead of
		// failing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		shadowOf(act).clickMenuItem(499);
		shadowOf(dialogo()).clickOnItem(1);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(ActivityEverytrailTracks.class.getName(), i.getComponent().getClassName());
		assertEquals(41.0, i.getDoubleExtra("lat", 0), 0);
		// Stands for a track stored by the online screen; returning RESULT_OK makes the list
		// reload and show two rows.
		guarda("online");
		shadowOf(act).receiveResult(i, android.app.Activity.RESULT_OK, null);
		TestUtil.espera(() -> act.getListAdapter().getCount() == 2);
	}

	@Test
	public void quickActionsOpenEditExportUploadSendAndHandOn() {
		long id = guarda("a");
		abre(new Intent());
		// Action 2 opens the track by id in the track extra; actions 8 to 11 pass it as track_id
		// to the four upload screens, in the order of sitios.
		accion(0, 2);
		assertEquals(id, shadowOf(act).getNextStartedActivity().getLongExtra("track", -1));
		Class<?>[] sitios = { ActivityGpsies.class, ActivityEveryTrail.class, ActivityMapMyTracks.class, ActivityTrainingstagebuch.class };
		for (int k = 0; k < 4; k++) {
			accion(0, 8 + k);
			Intent i = shadowOf(act).getNextStartedActivity();
			assertEquals(sitios[k].getName(), i.getComponent().getClassName());
			assertEquals(id, i.getLongExtra("track_id", -1));
		}
		// Action 7 writes a.kmz in the routes folder, and the wait also covers the file_create
		// toast.
		accion(0, 7);
		File kmz = new File(AppStatus.getInstance().directorioRutas, "a.kmz");
		TestUtil.espera(() -> kmz.exists() && act.getString(R.string.file_create).equals(ShadowToast.getTextOfLatestToast()));
		// Action 12 shares a GPX file: the started chooser carries the send intent in
		// EXTRA_INTENT, and that intent's EXTRA_STREAM names a.gpx.
		accion(0, 12);
		TestUtil.espera(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("a.gpx"));

		long[] ids = { guarda("b"), id }; // edit two tracks in a row: each dialog shows its own
		abre(new Intent());
		for (int k = 0; k < 2; k++) {
			// Rows are newest first, so row 0 is b and row 1 is a, in the same order as ids.
			accion(k, 0);
			EditText nombre = (EditText) dialogo().findViewById(R.id.entry_text_et);
			assertEquals(k == 0 ? "b" : "a", nombre.getText().toString());
			nombre.setText("renamed" + k);
			boton(DialogInterface.BUTTON_POSITIVE);
			assertEquals("renamed" + k, Track.cargaTrack(ids[k], false, false, false).nombre);
		}

		accion(1, 15); // its waypoints; a pick there is handed on
		Intent w = shadowOf(act).getNextStartedActivity();
		assertEquals(id, w.getLongExtra("track", -1));
		assertTrue(Double.isNaN(w.getDoubleExtra("lat", 0))); // no position given: none handed on
		// A waypoint pick returned with code 636 becomes this screen's own result and closes it.
		shadowOf(act).receiveResult(w, 636, new Intent().putExtra("wpts", new long[] { 7 }));
		assertEquals(636, shadowOf(act).getResultCode());
		assertTrue(act.isFinishing());
	}

	@Test
	public void openAndRouteReturnTheTrack() {
		long id = guarda("a");
		abre(new Intent());
		// Action 3 returns OPEN with the id in track; action 4 returns 364 with the id in route.
		accion(0, 3);
		assertEquals(ActivityTracks.OPEN, shadowOf(act).getResultCode());
		assertEquals(id, shadowOf(act).getResultIntent().getLongExtra("track", -1));
		abre(new Intent());
		accion(0, 4);
		assertEquals(364, shadowOf(act).getResultCode());
		assertEquals(id, shadowOf(act).getResultIntent().getLongExtra("route", -1));
	}

	@Test
	public void deletesButNeverTheCurrentTrack() {
		long cur = guarda("current");
		long other = guarda("other");
		// The track extra marks cur as the current track; cur was saved first, so it is row 1.
		abre(new Intent().putExtra("track", cur));
		accion(1, 1);
		assertEquals(act.getString(R.string.current_not), ShadowToast.getTextOfLatestToast());
		accion(0, 1);
		boton(DialogInterface.BUTTON_POSITIVE); // delete?
		boton(DialogInterface.BUTTON_NEGATIVE); // waypoints too? no
		assertNull(Track.cargaTrack(other, false, false, false));
		assertEquals(2, PuntoInteresMapa.puntosFromDB(-1, false).size());

		guarda("third");
		abre(new Intent().putExtra("track", cur));
		((CheckBox) act.findViewById(R.id.checkBox1)).setChecked(true);
		act.findViewById(R.id.bt2_n).performClick();
		boton(DialogInterface.BUTTON_POSITIVE);
		boton(DialogInterface.BUTTON_POSITIVE); // waypoints too
		TestUtil.espera(() -> act.getListAdapter().getCount() == 1);
		assertNotNull(Track.cargaTrack(cur, false, false, false));
		// After the bulk deletion with waypoints, the count is back to its value from before third
		// was saved, and cur survives even though it was selected.
		assertEquals(2, PuntoInteresMapa.puntosFromDB(-1, false).size());
	}

	@Test
	public void buttonsLoadExportAndMergeTheSelected() {
		long a = guarda("a");
		long b = guarda("b");
		guarda("c");
		abre(new Intent());
		// The list reads c, b, a, so rows 2 and 1 select a and b.
		selecciona(2);
		selecciona(1);
		act.findViewById(R.id.bt1_n).performClick();
		// Item 0 of the export dialog writes one GPX file per selected track.
		shadowOf(dialogo()).clickOnItem(0);
		File fb = new File(AppStatus.getInstance().directorioRutas, "b.gpx");
		TestUtil.espera(() -> fb.exists() && new File(AppStatus.getInstance().directorioRutas, "a.gpx").exists());

		act.findViewById(R.id.bt3_n).performClick();
		// Merging keeps b, which then holds four segments, and deletes a.
		boton(DialogInterface.BUTTON_POSITIVE);
		TestUtil.espera(() -> act.getListAdapter().getCount() == 2);
		Track m = Track.cargaTrack(b, true, false, false);
		assertEquals(4, m.segmentos.size());
		assertNull(Track.cargaTrack(a, false, false, false));

		act.findViewById(R.id.bt0_n).performClick();
		// bt0_n returns the selection at once with code 33633; only b is left selected now that a
		// is gone.
		assertEquals(33633, shadowOf(act).getResultCode());
		assertArrayEquals(new long[] { b }, shadowOf(act).getResultIntent().getLongArrayExtra("tracks"));

		// Seven more make nine tracks; with all of them selected, loading asks for confirmation
		// before returning.
		for (int i = 0; i < 7; i++)
			guarda("x" + i);
		abre(new Intent());
		((CheckBox) act.findViewById(R.id.checkBox1)).setChecked(true);
		act.findViewById(R.id.bt0_n).performClick();
		assertTrue(dialogo().isShowing()); // nine: asks first
		boton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(9, shadowOf(act).getResultIntent().getLongArrayExtra("tracks").length);
	}

	@Test
	public void sortsFiltersAndResets() {
		guarda("b");
		Track t = TrackTest.ejemplo("a");
		// a gets type 1, the earliest start time and one segment fewer, which sets it apart in the
		// type, date and distance checks below.
		t.tipo = 1;
		t.fechaInicio = new java.util.Date(0);
		t.segmentos.remove(0);
		t.guardaTrackLogDB();
		guarda("c");
		abre(new Intent());
		String[] orden = new String[3];
		shadowOf(act).clickMenuItem(7999);
		shadowOf(dialogo()).clickOnItem(0); // name
		for (int i = 0; i < 3; i++)
			orden[i] = texto(fila(i), R.id.NombreTrack);
		assertArrayEquals(new String[] { "a", "b", "c" }, orden);
		shadowOf(act).clickMenuItem(7999);
		// Item 4 reverses the current name order.
		shadowOf(dialogo()).clickOnItem(4); // reverse
		assertEquals("c", texto(fila(0), R.id.NombreTrack));
		shadowOf(act).clickMenuItem(7999);
		shadowOf(dialogo()).clickOnItem(3); // distance
		assertEquals("a", texto(fila(0), R.id.NombreTrack));

		selecciona(1);
		// Menu 8999 opens the filter dialog; CheckBoxChecked keeps only the one selected row.
		shadowOf(act).clickMenuItem(8999);
		((CheckBox) dialogo().findViewById(R.id.CheckBoxChecked)).setChecked(true);
		boton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, act.getListAdapter().getCount());
		shadowOf(act).clickMenuItem(8999);
		((CheckBox) dialogo().findViewById(R.id.CheckBoxInv)).setChecked(true);
		// Inverting leaves two rows, the complement of the single selected row.
		boton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, act.getListAdapter().getCount());
		// Menu 9999 clears the filter, and all three rows show again.
		shadowOf(act).clickMenuItem(9999);
		assertEquals(3, act.getListAdapter().getCount());
		shadowOf(act).clickMenuItem(8999);
		((CheckBox) dialogo().findViewById(R.id.CheckBoxTipo)).setChecked(true);
		android.widget.Spinner sp = (android.widget.Spinner) dialogo().findViewById(R.id.SpinnerTipo);
		// Picks the type by its label rather than by a fixed spinner position.
		for (int i = 0; i < sp.getCount(); i++)
			if (sp.getItemAtPosition(i).equals("Walking"))
				sp.setSelection(i);
		boton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("a", texto(fila(0), R.id.NombreTrack));
		assertEquals(1, act.getListAdapter().getCount());
		shadowOf(act).clickMenuItem(9999);
		shadowOf(act).clickMenuItem(8999);
		((CheckBox) dialogo().findViewById(R.id.CheckBoxFecha)).setChecked(true);
		((android.widget.DatePicker) dialogo().findViewById(R.id.DatePickerDesde)).updateDate(2001, 8, 1);
		((android.widget.DatePicker) dialogo().findViewById(R.id.DatePickerHasta)).updateDate(2001, 8, 30);
		// DatePicker months are zero-based, so the 8 set above is the ninth month; two of the
		// three tracks fall in the range.
		boton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, act.getListAdapter().getCount());

		Track sinFecha = TrackTest.ejemplo("undated");
		sinFecha.fechaInicio = null;
		sinFecha.guardaTrackLogDB();
		abre(new Intent());
		shadowOf(act).clickMenuItem(7999);
		shadowOf(dialogo()).clickOnItem(1); // date: newest first, undated last
		// a, which starts at time 0, is the oldest dated track; the undated one comes after it.
		assertEquals("a", texto(fila(2), R.id.NombreTrack));
		assertEquals("undated", texto(fila(3), R.id.NombreTrack));
	}
}
