// Stand-in for the quick-action popup library's QuickAction (net.londatiga.android), which no
// registry serves: a popup list of the added items under the anchor. A click on an item calls the
// item's listener with the clicked view, whose tag is the ActionItem.
package net.londatiga.android;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

	private final View anchor;
	private final LinearLayout lista;
	private final PopupWindow popup;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		lista = new LinearLayout(anchor.getContext());
		lista.setOrientation(LinearLayout.VERTICAL);
		lista.setBackgroundColor(0xff303030);
		popup = new PopupWindow(lista, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem item) {
		TextView tv = new TextView(anchor.getContext());
		tv.setText(item.title);
		tv.setPadding(24, 16, 24, 16);
		tv.setTag(item);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.listener != null)
					item.listener.onClick(v);
			}
		});
		lista.addView(tv);
	}

	/** The library's animation styles; the stand-in shows the popup without animation. */
	public void setAnimStyle(int style) {
	}

	public void show() {
		popup.showAsDropDown(anchor);
	}

	public void dismiss() {
		popup.dismiss();
	}
}
