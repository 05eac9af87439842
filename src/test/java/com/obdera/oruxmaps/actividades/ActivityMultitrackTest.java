/*
 * Drives ActivityMultitrack under Robolectric against a local MultitrackServer stub, checking both
 * what the stub stores and what PrefManager keeps. Before each test the stub is loaded and
 * started, and the multitrack_url preference is pointed at it; after each test the stub is
 * stopped. The helpers open the screen, press views, pick items from the register menu and fill
 * the latest dialog, idling the main looper after each step so that dialogs and callbacks have
 * run. Results that come back from the server are awaited with TestUtil.espera.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdeto.tinymob.R;
import com.obdera.oruxmaps.TestUtil;
import com.obdera.oruxmaps.utilidades.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.MultitrackServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityMultitrackTest {
	private MultitrackServer srv = new MultitrackServer();
	private String url;
	private ActivityMultitrack act;

	@Before
	public void arranca() throws Exception {
		// From the tests that use it: the first account logs in with pw and gets one shared and
		// one wanted friend, while the last account's login is refused as pending confirmation.
		srv.carga(Arrays.asList("account|ana@x.org|ana|pw|1", "shared|ana@x.org|bo@x.org|bo|1", "wanted|ana@x.org|cy@x.org|cy|0",
				"account|dan@x.org|dan|pw|0"));
		// Port 0 lets the system pick a free port, and start returns the one it used.
		url = "http://127.0.0.1:" + srv.start(0) + "/multitrack";
		// commit writes the preference before the activity is built and reads it.
		PrefManager.prefs().edit().putString("multitrack_url", url).commit();
	}

	@After
	public void para() {
		srv.stop();
	}

	private void abre() {
		act = Robolectric.buildActivity(ActivityMultitrack.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialogo() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void pulsa(int id) {
		act.findViewById(id).performClick();
		idle();
	}

	/**
	 * The register button opens a menu whose items depend on the state: with no user, 0 registers,
	 * 1 logs in and 2 asks for a reminder; with a user, 0 deletes, 1 changes the password and 2
	 * resends the confirmation.
	 */
	private void opcion(int item) {
		pulsa(R.id.Bt_register);
		shadowOf(dialogo()).clickOnItem(item);
		idle();
	}

	/** The register choice: the conditions first, whose OK opens the form. */
	private void registro() {
		opcion(0);
		assertEquals(act.getString(R.string.multi_cond), shadowOf(dialogo()).getMessage().toString());
		rellena();
	}

	/** Fills the latest dialog's fields (id, text pairs) and presses OK. */
	private void rellena(Object... campos) {
		AlertDialog d = dialogo();
		for (int i = 0; i < campos.length; i += 2)
			((EditText) d.findViewById((Integer) campos[i])).setText((String) campos[i + 1]);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Waits until the latest toast shows that string, failing after the TestUtil timeout.
	 */
	private void esperaToast(int res) {
		TestUtil.espera(() -> act.getString(res).equals(ShadowToast.getTextOfLatestToast()));
	}

	private String texto(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void registersAnAccount() {
		abre();
		registro();
		rellena(R.id.Et_nick, "eva", R.id.Et_email, "eva@x.org", R.id.Et_pass, "s1", R.id.Et_pass_retry, "s1");
		esperaToast(R.string.creado_user);
		MultitrackServer.Cuenta c = srv.cuentas.get("eva@x.org");
		assertEquals("eva", c.nick);
		assertEquals("s1", c.pass);
		// The confirmation code the stub generated must appear in the first mail it sent.
		assertTrue(c.codigo != null && srv.correos.get(0).contains(c.codigo));
		assertEquals("eva", texto(R.id.Tv_title));
		assertEquals(act.getString(R.string.remove), texto(R.id.Bt_register));
		assertArrayEquals(new String[] { "eva@x.org", "s1", "eva" }, PrefManager.getMultitrackUser());
	}

	@Test
	public void loginJoinsTheServerListsKeepingLocalEntries() {
		// A local entry saved before login keeps its own nick after the server lists are merged
		// in, and ends up disabled, with no duplicate added.
		ActivityMultitrack.User bo = new ActivityMultitrack.User();
		bo.id = "bo@x.org";
		bo.nick = "Bo at home";
		PrefManager.setMultitrackCompartidos(new ArrayList<>(Arrays.asList(bo)));
		abre();
		opcion(1);
		rellena(R.id.Et_nick, "ana", R.id.Et_email, "ana@x.org", R.id.Et_pass, "pw", R.id.Et_pass_retry, "pw");
		TestUtil.espera(() -> texto(R.id.Tv_title).equals("ana"));
		ArrayList<ActivityMultitrack.User> comp = PrefManager.getMultitrackCompartidos();
		assertEquals(1, comp.size());
		assertEquals("Bo at home", comp.get(0).nick);
		assertFalse(comp.get(0).enable);
		ArrayList<ActivityMultitrack.User> des = PrefManager.getMultitrackDeseados();
		assertEquals("cy", des.get(0).nick);
		assertEquals(ActivityMultitrack.TIPO.DESEADOS, des.get(0).t);
		assertEquals(1, ((ListView) act.findViewById(R.id.Lv_deseados)).getAdapter().getCount());
		assertEquals("pw", PrefManager.getMultitrackUser()[1]);
	}

	@Test
	public void resendsChangesPasswordDeletesAndReminds() {
		// The stored user is one the stub holds as unconfirmed, so the resend sends exactly one
		// mail.
		PrefManager.setMultitrackUser("dan@x.org", "pw", "dan");
		abre();
		opcion(2);
		esperaToast(R.string.resend_confirm);
		assertEquals(1, srv.correos.size());
		opcion(1); // the typed current password is sent: a wrong one changes nothing
		rellena(R.id.Et_pass, "NOT-my-password", R.id.Et_new_pass, "n3", R.id.Et_pass_retry, "n3");
		esperaToast(R.string.multitracking_error_wrong_password);
		assertEquals("pw", srv.cuentas.get("dan@x.org").pass);
		assertEquals("pw", PrefManager.getMultitrackUser()[1]);
		opcion(1);
		rellena(R.id.Et_pass, "pw", R.id.Et_new_pass, "n2", R.id.Et_pass_retry, "n2");
		esperaToast(R.string.changed_pass);
		assertEquals("n2", srv.cuentas.get("dan@x.org").pass);
		assertEquals("n2", PrefManager.getMultitrackUser()[1]);
		opcion(0);
		// Deleting asks for confirmation first; its OK sends the request.
		dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		esperaToast(R.string.delete_user);
		assertFalse(srv.cuentas.containsKey("dan@x.org"));
		assertNull(PrefManager.getMultitrackUser()[0]);
		assertEquals(act.getString(R.string.register), texto(R.id.Bt_register));
		opcion(2);
		rellena(R.id.Et_email, "ana@x.org");
		esperaToast(R.string.remember_pass);
		// The reminder mail must carry the stored password of the account it was asked for.
		assertEquals("ana@x.org: Your multitrack password: pw", srv.correos.get(1));
	}

	/**
	 * A fake contacts provider that ignores projection and selection and answers every query with
	 * one contact: the email row for email data queries, and the id 7 with its display name for
	 * any other.
	 */
	public static class Contactos extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c;
			if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
				c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
				c.addRow(new Object[] { "flo@x.org" });
			} else {
				c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
				c.addRow(new Object[] { "7", "Flo" });
			}
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void editsFriendsAndSendsBothLists() {
		PrefManager.setMultitrackUser("ana@x.org", "pw", "ana");
		// Registered under the contacts authority so that the activity's lookups after a pick
		// reach this provider.
		Robolectric.setupContentProvider(Contactos.class, ContactsContract.AUTHORITY);
		abre();
		pulsa(R.id.Iv_add_compartido);
		AlertDialog d = dialogo();
		// The first button of the add dialog starts a contact pick, whose result is faked with the
		// contact URI ending in 7.
		d.findViewById(R.id.button1).performClick();
		Intent pick = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		rellena();
		pulsa(R.id.Iv_add_deseado);
		rellena(R.id.Et_nick, "gus", R.id.Et_email, "gus@x.org");
		assertEquals(View.VISIBLE, act.findViewById(R.id.Bt_update).getVisibility());
		ListView comp = act.findViewById(R.id.Lv_compartidos), des = act.findViewById(R.id.Lv_deseados);
		idle();
		// Toggles the first shared row's check box and deletes the second wanted row, which asks
		// for confirmation first.
		comp.getChildAt(0).findViewById(R.id.Cb_enabled).performClick();
		des.getChildAt(1).findViewById(R.id.Im_delete).performClick();
		idle();
		dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Back with unsent changes is consumed and asks about syncing; the negative button
		// dismisses it so the lists can be sent with the update button.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(act.getString(R.string.no_sync), shadowOf(dialogo()).getMessage().toString());
		dialogo().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		pulsa(R.id.Bt_update);
		esperaToast(R.string.updated_friends);
		MultitrackServer.Cuenta c = srv.cuentas.get("ana@x.org");
		// The asserted strings are the stub's stored lists as built by lista, with each entry's
		// fields in stub order and the last field as the enabled flag.
		assertEquals("flo@x.org|Flo|0 gus@x.org|gus|0", lista(c.compartidos));
		assertEquals("flo@x.org|Flo|1", lista(c.deseados));
		assertEquals(2, PrefManager.getMultitrackCompartidos().size());
		assertEquals("Flo", PrefManager.getMultitrackDeseados().get(0).nick);
		// After a successful send the update button is hidden again.
		assertEquals(View.INVISIBLE, act.findViewById(R.id.Bt_update).getVisibility());
	}

	/**
	 * Joins each entry's fields with '|' and the entries with a space, so {"a","b"} and {"c"} give
	 * "a|b c".
	 */
	private static String lista(java.util.List<String[]> l) {
		StringBuilder sb = new StringBuilder();
		for (String[] u : l)
			sb.append(sb.length() == 0 ? "" : " ").append(String.join("|", u));
		return sb.toString();
	}

	@Test
	public void refusalsShowTheirStringAndAnUnreadableAnswerTheConnectionError() {
		abre();
		opcion(1);
		rellena(R.id.Et_nick, "dan", R.id.Et_email, "dan@x.org", R.id.Et_pass, "pw", R.id.Et_pass_retry, "pw");
		// The refused login stores no user.
		esperaToast(R.string.multitracking_error_pending_confirmation);
		assertNull(PrefManager.getMultitrackUser()[0]);
		// A path that the stub does not serve gives an answer the activity cannot read, which it
		// reports in a dialog instead of a toast.
		PrefManager.prefs().edit().putString("multitrack_url", url.replace("/multitrack", "/nothing")).commit();
		opcion(2);
		rellena(R.id.Et_email, "ana@x.org");
		TestUtil.espera(() -> dialogo().isShowing()
				&& act.getString(R.string.error_conecting).equals(shadowOf(dialogo()).getMessage().toString()));
	}

	@Test
	public void registerFieldChecksSendNothing() {
		abre();
		// Three bad forms in turn: an empty nick, a nick containing '|', and a retry password that
		// does not match. Each toast is checked right after OK, without waiting, because the check
		// happens before anything is sent.
		int[] toasts = { R.string.error_noempty, R.string.error_invalid_char, R.string.error_pass };
		String[][] campos = { { "", "pw" }, { "a|b", "pw" }, { "eva", "other" } };
		for (int i = 0; i < 3; i++) {
			registro();
			rellena(R.id.Et_nick, campos[i][0], R.id.Et_email, "eva@x.org", R.id.Et_pass, "pw", R.id.Et_pass_retry, campos[i][1]);
			assertEquals(act.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		// Only the two accounts loaded before the test remain, and the register button still
		// shows.
		assertEquals(2, srv.cuentas.size());
		assertEquals(View.VISIBLE, act.findViewById(R.id.Bt_register).getVisibility());
		assertNull(PrefManager.getMultitrackUser()[0]);
	}
}
