/*
 * Runs under JUnit from its own main, so it can be started as a plain program. The single test
 * loads the activity by class name through Robolectric. It idles the main looper until the
 * progress view is missing or not visible, or until five seconds have passed. It then walks the
 * window's view tree, and that of the latest dialog still showing, printing the text of each
 * visible view.
 */
package com.obdera.oruxmaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts one screen (-Dscreen, default ActivityTracks) under Robolectric with the real AppStatus,
 * waits for its loading and prints what it shows. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * The exit status is 0 only when the test passed, and the trace of each failure is printed
	 * first.
	 */
	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(Start.class);
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void show() throws Exception {
		String screen = System.getProperty("screen", "ActivityTracks");
		// The property names a class in the actividades package; a class that is not an Activity
		// makes asSubclass throw.
		Class<? extends Activity> c = Class.forName("com.obdera.oruxmaps.actividades." + screen).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(c).setup().get();
		long fin = System.currentTimeMillis() + 5000;
		// The loop stops early once the progress view is absent or hidden; after five seconds the
		// screen is printed whatever its state.
		while (System.currentTimeMillis() < fin) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			View progress = a.findViewById(com.ixdeto.tinymob.R.id.progressContainer);
			if (progress == null || progress.getVisibility() != View.VISIBLE)
				break;
			Thread.sleep(50);
		}
		// One more idle runs whatever the last wait left posted on the main looper.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("== " + screen + (a.isFinishing() ? " (closed)" : ""));
		System.out.println("title: " + a.getTitle());
		// peekDecorView returns null for a window that has no decor yet, so no decor is created
		// just to print it.
		if (a.getWindow() != null && a.getWindow().peekDecorView() != null)
			print(a.getWindow().getDecorView(), "");
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d.getWindow() != null)
			print(d.getWindow().getDecorView(), "dialog ");
	}

	/**
	 * Views that are not visible are skipped together with all their children.
	 */
	private static void print(View v, String pre) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// A list is printed from its adapter, one built view per item with a "row i: " prefix, so
		// rows off screen print too; the list's own children are not walked.
		if (v instanceof ListView) {
			ListView l = (ListView) v;
			for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
				print(l.getAdapter().getView(i, null, l), pre + "row " + i + ": ");
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// Compound buttons are tested before Button, which they extend, so check boxes print
			// their state instead of "button ".
			String kind = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") : v instanceof android.widget.Button ? "button " : "";
			System.out.println(pre + kind + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), pre);
	}
}
