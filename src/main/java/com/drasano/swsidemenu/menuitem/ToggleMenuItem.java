package com.drasano.swsidemenu.menuitem;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ToggleButton;

/**
 * Row with icon, label and an on/off toggle. The toggle starts at checked; tapping the row or the
 * toggle flips it and reports the change to the listener.
 */
public class ToggleMenuItem extends BaseMenuItem {

	private ToggleButton toggle;

	public ToggleMenuItem(Context context, String label, int imgRes, boolean checked,
			OnCheckedChangeListener listener) {
		super(context, label, imgRes);

		toggle = new ToggleButton(context);
		// Set before the listener, so the start value is not reported as a change.
		toggle.setChecked(checked);
		toggle.setOnCheckedChangeListener(listener);
		// Icon and label take the width the toggle leaves at the row's end.
		getChildAt(0).setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		setGravity(Gravity.CENTER_VERTICAL);
		addView(toggle);

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle.toggle();
			}
		});
	}
}
