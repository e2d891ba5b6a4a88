package com.drasano.swsidemenu.menuitem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasano.swsidemenu.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlMenuItem extends MenuItem {

	private TextView itemLabel;
	private ImageView itemIcon;
	private String url = null;
	private boolean isFacebookLink;
	private String facebookID;

	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// special handling for facebook pages (fb scheme)
			if (isFacebookLink) {
				try {
					Log.i("Facebook via fb app", "Clicked " + url + "ID:"
							+ facebookID);
					Intent i = new Intent(Intent.ACTION_VIEW, Uri
							.parse("fb://page/" + facebookID));
					getContext().startActivity(i);
				} catch (Exception e) {
					// fallback for facebook: if the app is not installed then
					// lets go with http
					Uri data = Uri.parse(url);
					Intent i = new Intent(Intent.ACTION_VIEW, data);
					if (i != null) {
						getContext().startActivity(i);
					}
					Log.i("Facebook via browser", "Clicked " + url);
				}

			} else {
				Uri data = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, data);
				if (i != null) {
					getContext().startActivity(i);
				}
				Log.i("UrlMenuItem", "Clicked " + url);
			}

		}
	};

	public UrlMenuItem(Context context, String label, int imgRes, String url) {
		super(context);

		inflate(context, R.layout.sw_menu_item, this);
		itemLabel = (TextView) findViewById(R.id.textLabel);
		itemIcon = (ImageView) findViewById(R.id.imageView);

		this.url = url;

		Pattern mPattern = Pattern
				.compile("^http[s]*://[www.]*facebook.com/(.+?)/*$");
		// url must not be null, because it is matched here before any other use.
		Matcher matcher = mPattern.matcher(url);
		if (matcher.find() && !matcher.group(1).equals("")) {
			isFacebookLink = true;
			facebookID = matcher.group(1);
		}

		// only set icon if any is given
		if (imgRes != 0) {
			itemIcon.setImageResource(imgRes);
			itemIcon.setVisibility(View.VISIBLE);
		} else {
			itemIcon.setVisibility(View.GONE);
		}

		itemLabel.setText(label);

		// The listener reads isFacebookLink and facebookID, so it is attached only after they are
		// set above.
		this.setOnClickListener(listener);

	}
}
