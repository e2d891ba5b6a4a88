// Stand-in for the Facebook SDK's Session: login always succeeds at once with a fresh token, and
// every permission asked for is granted but those a test has the user decline. Callbacks arrive
// on the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Session {
	private static Session activeSession;
	private static final Set<String> declined = new HashSet<String>();

	private final StatusCallback callback;
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private String accessToken;

	private Session(StatusCallback callback) {
		this.callback = callback;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(callback);
		activeSession = session;
		session.state = SessionState.OPENING;
		session.report(SessionState.OPENING, null);
		session.report(SessionState.OPENED, Arrays.asList("public_profile"));
		return session;
	}

	/** The permissions the user turns down from now on, when a request asks for them. */
	public static void setDeclinedPermissions(String... permissions) {
		declined.clear();
		declined.addAll(Arrays.asList(permissions));
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		report(SessionState.OPENED_TOKEN_UPDATED, request.permissions);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		report(SessionState.OPENED_TOKEN_UPDATED, request.permissions);
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** No login screen is ever started, so there is no result to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void close() {
		if (state == SessionState.CLOSED) return;
		state = SessionState.CLOSED;
		if (activeSession == this) activeSession = null;
		report(SessionState.CLOSED, null);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		close();
	}

	/** Moves to newState on the main looper, granting the given permissions the user doesn't decline, then tells the callback. */
	private void report(final SessionState newState, final List<String> granted) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (newState != SessionState.CLOSED) {
					if (state == SessionState.CLOSED) return; // closed before this arrived
					if (newState == SessionState.OPENED) accessToken = UUID.randomUUID().toString().replace("-", "");
					if (granted != null) {
						for (String permission : granted) {
							if (!declined.contains(permission)) permissions.add(permission);
						}
					}
				}
				state = newState;
				if (callback != null) callback.call(Session.this, newState, null);
			}
		});
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
