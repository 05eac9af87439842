package com.obdera.oruxmaps;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Host fix, registered in robolectric.properties for every run: Robolectric's showDialog prepares
 * a new dialog before its views exist and prepares a kept dialog never again. Android creates a
 * dialog on its first use and prepares it on every show; this shadow follows Android's order.
 */
@Implements(Activity.class)
public class ShadowActivityDialogs extends ShadowActivity {

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		ReflectionHelpers.setField(this, "lastShownDialogId", id);
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		ActivityReflector activity = reflector(ActivityReflector.class, realActivity);
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = activity.onCreateDialog(id);
			if (dialog == null)
				return false;
			dialog.create();
			dialogs.put(id, dialog);
		}
		activity.onPrepareDialog(id, dialog, args);
		dialog.show();
		return true;
	}
}
