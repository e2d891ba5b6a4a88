/*
 * The base row view for the side menu, which tracks its first display and offers a reload hook.
 */
package com.drasano.swsidemenu.menuitem;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class MenuItem extends LinearLayout {
	/**
	 * Stays true until the adapter first shows the item and plays its slide-in.
	 */
	private boolean firstLoad = true;

	public MenuItem(Context context) {
		super(context);
	}

	public void setFirstLoad(boolean firstLoad) {
		this.firstLoad = firstLoad;
	}

	public boolean isFirstLoad() {
		return firstLoad;
	}

	/**
	 * Does nothing here; the adapter calls it each time the row is shown.
	 */
	public void reload() {

	};

}
