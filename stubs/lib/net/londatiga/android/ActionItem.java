// Stand-in for the quick-action popup library's ActionItem (net.londatiga.android), which no
// registry serves: one entry of a QuickAction, with its title, click listener and tag.
package net.londatiga.android;

import android.view.View;

public class ActionItem {

	// read by QuickAction
	String title;
	View.OnClickListener listener;
	private Object tag;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
