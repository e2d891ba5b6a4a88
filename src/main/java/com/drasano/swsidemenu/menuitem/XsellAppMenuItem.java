/*
 * A menu row for another app, built from a label, a remote icon URL, a web address and an optional
 * deeplink. The icon is downloaded through UrlImageViewHelper and shown with rounded corners when
 * that conversion succeeds. A click tries the deeplink first as an installed package's launch
 * intent and then as a URI. It falls back to the web address when the deeplink is empty or
 * starting it throws.
 */
package com.drasano.swsidemenu.menuitem;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.drasano.swsidemenu.R;
import com.drasano.swsidemenu.utils.ImageHelper;

public class XsellAppMenuItem extends MenuItem {

	private TextView itemLabel;
	private ImageView itemIcon;
	private String url = null;
	private Context context = null;
	/**
	 * Stays null with the four-argument constructor, so clicks go straight to url.
	 */
	private String deeplink = null;

	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Log.i("UrlMenuItem", "Clicked deeplink " + deeplink);

			if (deeplink != null && deeplink.length() != 0) {
			    // the deeplink is first tried as an installed package name
			    PackageManager pm = context.getPackageManager();
			    // Null when no package by that name is installed or it has no launch activity,
			    // which moves on to the URI attempt.
			    Intent appStartIntent = pm.getLaunchIntentForPackage(deeplink);
			    if (null != appStartIntent)
			    {
			        context.startActivity(appStartIntent);
			        return;
			    }

				// A throw from starting the URI, such as no activity to handle it, is swallowed so
				// the web fallback below runs.
				try {

					Intent url_intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(deeplink));
					if (url_intent != null) {
						context.startActivity(url_intent);
						return;
					}
				} catch (Exception e) {
				}
				
				
			}
		    // if the deeplink failed for whatever reason we fall back to the url
			Uri data = Uri.parse(url);
			Intent i = new Intent(Intent.ACTION_VIEW, data);
			if (i != null) {
				getContext().startActivity(i);
			}

			Log.i("UrlMenuItem", "Clicked " + url);

		}
	};

	public XsellAppMenuItem(Context context, String label, String imgUrl,
			String url) {
		super(context);

		inflate(context, R.layout.sw_menu_item_xs, this);
		itemLabel = (TextView) findViewById(R.id.textLabel);
		itemIcon = (ImageView) findViewById(R.id.imageView);
		this.context = context;
		this.url = url;

		// null means no placeholder drawable, and 60 * 1000L keeps the cached image for 60000 ms,
		// one minute.
		UrlImageViewHelper.setUrlDrawable(itemIcon, imgUrl, null,
				60 * 1000L, new UrlImageViewCallback() {

					@Override
					public void onLoaded(ImageView imageView,
							Bitmap loadedBitmap, String url,
							boolean loadedFromCache) {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								50, 50);
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.addRule(RelativeLayout.CENTER_VERTICAL);
						params.setMargins(15, 15, 15, 0);

						// Keeps the original bitmap if rounding throws, so an icon is still shown.
						Bitmap bm = loadedBitmap;
						try {
							bm = ImageHelper
									.getRoundedCornerBitmap(loadedBitmap, 30);
						} catch (Exception e) {
						}

						imageView.setImageBitmap(bm);

					}
				});

		itemLabel.setText(label);

		this.setOnClickListener(listener);

	}

	public XsellAppMenuItem(Context context, String label, String imgUrl,
			String url, String deeplink) {
		this(context, label, imgUrl, url);
		// Set after the delegated constructor has installed the click listener, which reads this
		// field only when clicked.
		this.deeplink = deeplink;

	}
}
