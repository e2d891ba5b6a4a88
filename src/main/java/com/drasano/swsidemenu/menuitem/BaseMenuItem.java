/*
 * A menu row that inflates the shared item layout and shows a fixed label with an optional
 * resource icon; setLabel replaces the text later.
 */
package com.drasano.swsidemenu.menuitem;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasano.swsidemenu.R;

public class BaseMenuItem extends MenuItem {

	private TextView itemLabel;
	private ImageView itemIcon;

	public BaseMenuItem(Context context, String label, int imgRes) {
		super(context);

		inflate(context, R.layout.sw_menu_item, this);
		itemLabel = (TextView) findViewById(R.id.textLabel);
		itemIcon = (ImageView) findViewById(R.id.imageView);

		// only set icon if any is given
		if (imgRes != 0) {
			itemIcon.setImageResource(imgRes);
			itemIcon.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the hidden icon takes no room beside the label.
			itemIcon.setVisibility(View.GONE);
		}

		itemLabel.setText(label);

	}

	public void setLabel(String label) {
		itemLabel.setText(label);
	}

}
