/*
 * Puts the HTML message in a padded TextView that serves as the dialog's view; yes runs the
 * caller's listener and no only dismisses.
 */
package com.obdera.oruxmaps.misviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * A yes/no dialog whose HTML message has working links.
 */
public class LinkAlertDialog {

	public static AlertDialog create(Context context, String html, String yes, String no, DialogInterface.OnClickListener ocl) {
		TextView tv = new TextView(context);
		tv.setPadding(24, 24, 24, 24);
		tv.setText(Html.fromHtml(html));
		// Without this movement method the links are drawn, but tapping them does nothing.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		return new AlertDialog.Builder(context).setView(tv).setPositiveButton(yes, ocl).setNegativeButton(no, null).create();
	}
}
