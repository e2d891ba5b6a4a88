// Stand-in for the Facebook SDK's Graph Request: only the "me" request, answered on the main
// looper with the local account's id while the session is open, and an error otherwise.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Random;

public class Request {
	private static String userId;

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** The signed-in account's id: a numeric string made once per process. */
	private static synchronized String userId() {
		if (userId == null) userId = String.valueOf(100000000000000L + new Random().nextInt(Integer.MAX_VALUE));
		return userId;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (session != null && session.isOpened()) {
					final String id = userId();
					callback.onCompleted(new GraphUser() {
						@Override
						public String getId() {
							return id;
						}
					}, new Response(null));
				} else {
					callback.onCompleted(null, new Response(new FacebookRequestError("Session is not open")));
				}
			}
		});
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
