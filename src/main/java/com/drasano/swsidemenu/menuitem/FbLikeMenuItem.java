package com.drasano.swsidemenu.menuitem;

import android.content.Context;

import com.drasano.swsidemenu.R;

/**
 * Row to like the game's Facebook page at url. A click opens the page as UrlMenuItem does: in the
 * Facebook app, else in the browser.
 */
public class FbLikeMenuItem extends UrlMenuItem {

	public FbLikeMenuItem(Context context, String url) {
		super(context, context.getString(R.string.sw_menu_like), 0, url);
	}
}
