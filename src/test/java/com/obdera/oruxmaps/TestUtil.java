package com.obdera.oruxmaps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for work that the app runs in the background.
 */
public class TestUtil {

	/**
	 * Idles the main looper until the condition holds; fails after ten seconds.
	 */
	public static void espera(BooleanSupplier cond) {
		long fin = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > fin)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
