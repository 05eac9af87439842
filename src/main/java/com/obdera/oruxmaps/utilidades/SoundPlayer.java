package com.obdera.oruxmaps.utilidades;

import android.content.Context;
import android.os.Vibrator;

import com.obdera.oruxmaps.actividades.AppStatus;

/**
 * Feedback for the buttons.
 */
public class SoundPlayer {

	/** A short vibration. */
	public static void vibra2() {
		((Vibrator) AppStatus.getInstance().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
	}
}
