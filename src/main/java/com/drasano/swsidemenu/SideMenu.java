/*
 * Builds a right-side sliding menu attached to an activity and fills its list with MenuItem views
 * held in an ArrayList. The adapter returns each MenuItem itself as its row, sliding it in the
 * first time it is shown and calling reload on every display. Items come from addItem calls or
 * from loadXsellApps, which downloads a JSON array and appends one XsellAppMenuItem for each
 * active entry. Neither path notifies the list, so refresh must follow. A TextView passed to
 * setTrigger opens and closes the menu.
 */
package com.drasano.swsidemenu;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drasano.swsidemenu.menuitem.MenuItem;
import com.drasano.swsidemenu.menuitem.XsellAppMenuItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SideMenu {
	private ArrayList<MenuItem> items;
	private Activity activity;
	private SlidingMenu menu;
	private TextView trigger;

	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public MenuItem getItem(int position) {
			// Positions at or past the end give null instead of throwing; with 3 items, getItem(3)
			// returns null.
			return items.size() > position ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored because each MenuItem is already a view and serves as its own
			// row.
			MenuItem item = items.get(position);

			if (item.isFirstLoad()) {
				// slide the item in the first time it is shown
				Animation anim = AnimationUtils.loadAnimation(activity,
						R.anim.sw_menu_slide_in);
				item.startAnimation(anim);
				// Cleared right after the animation starts so later redraws and refreshes do not
				// replay the slide.
				item.setFirstLoad(false);
			}

			// Runs on every display, so subclasses can update their content before the row is
			// shown.
			item.reload();
			return item;
		}

	};

	public SideMenu(Activity activity) {

		// define a slide menu
		this.activity = activity;
		menu = new SlidingMenu(activity);
		menu.setMode(SlidingMenu.RIGHT);
		// With no touch area above the content, swiping does not open the menu, and opening goes
		// through the trigger instead.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menu.setShadowWidthRes(R.dimen.sw_sidemenu_shadow_width);
		menu.setShadowDrawable(R.drawable.sw_menu_shadow);
		menu.setBehindOffsetRes(R.dimen.sw_sidemenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.sw_menu_activity_settings);

		// define the list content
		this.items = new ArrayList<MenuItem>();
		// These lookups go through the activity, so they come after the menu is attached and its
		// layout is set.
		ListView listview = ((ListView) activity
				.findViewById(R.id.menuListView));
		listview.setAdapter(adapter);
		listview.setDivider(null);

		// prepare the static context info
		TextView meta = (TextView) activity.findViewById(R.id.metaText);

		try {
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			String versionName = pinfo.versionName;

			meta.setText(String.format(activity.getString(R.string.version),
					versionName));

		} catch (Exception e) {
			// Any failure, such as the package not being found, leaves the version text empty.
			meta.setText("");
		}

	}

	public void setOnOpenListener(final OnOpenListener listener) {
		menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

			@Override
			public void onOpened() {
				listener.onOpen();

			}
		});

	}

	public interface OnOpenListener {
		public void onOpen();
	}

	public void setOnCloseListener(final OnCloseListener listener) {
		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				listener.onClose();

			}
		});
	}

	public interface OnCloseListener {
		public void onClose();
	}

	public void refresh() {
		// Needed after addItem or loadXsellApps, because adding items does not notify the list.
		adapter.notifyDataSetChanged();
	}

	public void setTrigger(TextView trigger) {
		this.trigger = trigger;
		this.trigger.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.toggle();
			}
		});
	}

	public void addItem(MenuItem item) {
		items.add(item);
	}

	public void addItem(int idx, MenuItem item) {
		// idx must lie between 0 and the current size, or ArrayList throws.
		items.add(idx, item);
	}

	public int indexOf(MenuItem item) {
		return items.indexOf(item);
	}

	public void loadXsellApps(String xsUrl) {

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(xsUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONArray jArray = new JSONArray(response);

					for (int i = 0; i < jArray.length(); i++) {

						JSONObject jObj = jArray.getJSONObject(i);
						// Only entries with status 1 are added. A missing status throws
						// JSONException, which stops parsing but keeps the items already added.
						if (jObj.getInt("status") == 1) {

							// Absent fields default to empty strings, so an entry without a
							// deeplink opens its url on click.
							String name = "";
							if (jObj.has("name")) {
								name = jObj.getString("name");
							}

							String icon = "";
							if (jObj.has("icon")) {
								icon = jObj.getString("icon");
							}
							String url = "";
							if (jObj.has("url")) {
								url = jObj.getString("url");
							}
							String deeplink = "";
							if (jObj.has("deeplink")) {
								deeplink = jObj.getString("deeplink");
							}
							addItem(new XsellAppMenuItem(activity, name, icon,
									url, deeplink));

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Throwable throwable, String content) {
				// The failure is only logged, and the menu keeps its current items.
				Log.i("test", "failed:" + throwable + " next:" + content);
			}
		});
	}
}
