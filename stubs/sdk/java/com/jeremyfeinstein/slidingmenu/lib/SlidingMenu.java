package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Stand-in for the SlidingMenu library, which no registry serves: only the members SideMenu calls.
 * attachToActivity lays a hidden panel over the activity's content; setMenu fills its right part,
 * which leaves the behind offset of the screen uncovered on the left and has the shadow on its
 * edge; toggle(), or a tap on the uncovered part, shows or hides it at once, without the
 * library's sliding, and tells the listeners. Touch modes, fade and slide style are kept but not
 * acted on.
 */
public class SlidingMenu extends FrameLayout {

	public static final int RIGHT = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_CONTENT = 1;

	private int mode;
	private int touchModeAbove;
	private float fadeDegree;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private int behindOffset;

	private OnOpenedListener openedListener;
	private OnCloseListener closeListener;

	public interface OnOpenedListener {
		public void onOpened();
	}

	public interface OnCloseListener {
		public void onClose();
	}

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(View.GONE);
		// A tap on the uncovered part closes the open menu, as a tap on the slid content does.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	/**
	 * One menu per activity: a menu attached before is taken off.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			if (content.getChildAt(i) instanceof SlidingMenu) {
				content.removeViewAt(i);
			}
		}
		content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		removeAllViews();
		LinearLayout panel = new LinearLayout(getContext());
		View shadow = new View(getContext());
		shadow.setBackgroundDrawable(shadowDrawable);
		panel.addView(shadow, new LinearLayout.LayoutParams(shadowWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		View menu = LayoutInflater.from(getContext()).inflate(layoutResId, panel, false);
		panel.addView(menu, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		panel.setClickable(true);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.leftMargin = Math.max(0, behindOffset - shadowWidth);
		addView(panel, params);
	}

	public void toggle() {
		if (getVisibility() == View.VISIBLE) {
			setVisibility(View.GONE);
			if (closeListener != null) {
				closeListener.onClose();
			}
		} else {
			setVisibility(View.VISIBLE);
			bringToFront();
			if (openedListener != null) {
				openedListener.onOpened();
			}
		}
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}
}
