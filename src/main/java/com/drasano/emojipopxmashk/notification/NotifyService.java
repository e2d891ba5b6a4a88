/*
 * Bound service that sends escalating hints for a quiz left unsolved. Clients call
 * setResultComponent to choose the activity a notification opens, and setQuiz with a JSON puzzle,
 * which records the quiz and its start time. A background thread wakes once a day, checks elapsed
 * time against thresholds, builds a masked word with getHint and posts it via showNotification.
 * The thread sits in a static field so onCreate can interrupt an older one, and setQuiz restarts
 * it once ended.
 */
package com.drasano.emojipopxmashk.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.drasano.emojipopxmashk.GameActivity;
import com.drasano.emojipopxmashk.R;
import com.drasano.emojipopxmashk.db.Quiz;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyService extends Service {
	private String resultPackageName = "";
	private String resultClassName = "";

	private static final long ONE_HOUR = 3600 * 1000;
	private static final long ONE_DAY = 24 * ONE_HOUR;

	/**
	 * Bit flags for getHint; later stages keep earlier reveals, e.g. after two days the mask is 4
	 * | 2 = 6.
	 */
	private static final int HINT_REVEAL_ALL_MASK = 0x00000001;
	private static final int HINT_REVEAL_TAIL_MASK = 0x00000002;
	private static final int HINT_REVEAL_HEAD_MASK = 0x00000004;
	private static Thread thread;
	// Set by binder calls and read by the hint loop's thread, each read into a local before use.
	private volatile Quiz mQuiz;
	private volatile Date mQuizStartTime;

	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
		public void setResultComponent(String packageName, String className) {
			resultPackageName = packageName;
			resultClassName = className;
		}

		public int getPid() throws RemoteException {
			return android.os.Process.myPid();
		}

		@Override
		public void setQuiz(final String json) throws RemoteException {
			Quiz quiz = new Quiz();
			try {
				JSONObject jObj = new JSONObject(json);
				quiz.setQid(jObj.getString("qid"));
				quiz.setWord(jObj.getString("word"));
				quiz.setAnswer(jObj.getString("answer"));
				quiz.setLevel(jObj.getLong("level"));
				quiz.setDisplay(jObj.getString("display"));
				quiz.setQnum(jObj.getLong("qnum"));
				mQuiz = quiz;
				mQuizStartTime = new Date();

			} catch (JSONException e) {
				e.printStackTrace();
				mQuiz = null;
				mQuizStartTime = null;
			}
			// A thread still sleeping is left alone and sees the new quiz on its next wake.
			if (thread.getState() == Thread.State.TERMINATED) {
				startThread();
			}
		}
	};

	@Override
	public void onCreate() {
		// Interrupting makes the older thread's sleep throw, which breaks its loop, leaving one
		// hint loop running.
		if (thread != null) {
			thread.interrupt();
		}
		startThread();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("NotifyService", "Service Start");
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		Log.i("NotifyService", "Service Done");
	}

	private void startThread() {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						// Waits are counted from the loop's start, not from setQuiz, so the first
						// hint lands between about 23 and 47 hours after a quiz is set.
						Thread.sleep(ONE_DAY);
					} catch (InterruptedException e) {
						Log.i("NotifyService", "i'm dead");
						break;
					}

					Date quizStartTime = mQuizStartTime;
					if (mQuiz == null || quizStartTime == null) {
						Log.i("NotifyService", "heartbeat");
						continue;
					}
					
					long timeDiff = (new Date()).getTime() - quizStartTime.getTime();
					int hintMask = 0;
					String fmt = "";
					// Later checks overwrite fmt, so the last stage passed picks the text: past 23
					// hours mask 4 with puzzle_hint, past 47 mask 6 with puzzle_hint2, past 167
					// mask 7 with puzzle_answer.
					if (timeDiff > 23 * ONE_HOUR) { // reveal left most character
						hintMask |= HINT_REVEAL_HEAD_MASK;
						fmt = getString(R.string.puzzle_hint);
					}
					if (timeDiff > 47 * ONE_HOUR) { // reveal right most
													// character
						hintMask |= HINT_REVEAL_TAIL_MASK;
						fmt = getString(R.string.puzzle_hint2);
					}
					if (timeDiff > 167 * ONE_HOUR) { // reveal all words
						hintMask |= HINT_REVEAL_ALL_MASK;
						fmt = getString(R.string.puzzle_answer);
					}
					if (hintMask > 0) {
						String hint = getHint(hintMask);
						showNotification(String.format(fmt, hint));
						Log.i("NotifyService", "Hint: " + hint);
						Log.i("send notification", "Build.VERSION.SDK_INT: "
								+ Build.VERSION.SDK_INT);
					}

					// A wake between 167 and 168 hours sends the answer without stopping, so it
					// can go out once more on the next wake.
					if (timeDiff > 7 * ONE_DAY) {
						Log.i("NotifyService", "i'm done");
						break;
					}
				}
			}
		});
		thread.start();
	}

	private void showNotification(String msg) {
		NotificationCompat.Builder mBuilder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Bitmap pic = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.notification_logo);
			mBuilder = new NotificationCompat.Builder(this)
					.setContentTitle(getText(R.string.app_name))
					.setContentText(msg)
					.setSmallIcon(R.drawable.ic_launcher)
					.setStyle(
							new NotificationCompat.BigPictureStyle()
									.bigPicture(pic)
									.setBigContentTitle(getText(R.string.app_name))
									.setSummaryText(msg));

		} else {
			mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(getText(R.string.app_name))
					.setContentText(msg);
		}
		// Creates an Intent for the Activity
		Intent resultIntent = new Intent();
		resultIntent.setClassName(resultPackageName, resultClassName);

		// The stack builder object will contain an artificial back stack for
		// the started Activity.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack
        try {

            // If the parent stack cannot be added, the notification still opens the chosen
            // activity, only without a back stack.
            stackBuilder.addParentStack(GameActivity.class);

        } catch (Throwable e) {
            // the parent stack is optional, ignore failures
        }

		// Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(resultIntent);

		// Gets a PendingIntent containing the entire back stack
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		int mId = (int) (new Date()).getTime() / 1000;
		mNotificationManager.notify(mId, mBuilder.build());
	}

	/**
	 * Returns the upper-cased quiz word, or null with no quiz. Without the reveal-all bit, each
	 * {n} display token becomes "_ " per letter of the word at that index, except a revealed first
	 * or last letter; other tokens are copied as is. E.g. word "santa claus", display "{0} {1}",
	 * mask 6 gives "S _ _ _ _  _ _ _ _ S  ".
	 */
	private String getHint(int hintMask) {
		String ret = null;
		Quiz quiz = mQuiz;
		if (quiz == null) {
			return ret;
		}
		ret = quiz.getWord().toUpperCase();
		if ((hintMask & HINT_REVEAL_ALL_MASK) <= 0) {
			String[] wordTokens = ret.split(" ");
			String[] displayTokens = quiz.getDisplay().split(" ");
			ret = "";
			for (int i = 0; i < displayTokens.length; i++) {
				String t = displayTokens[i];
				String w = wordTokens[i];
				if (t.matches("\\{[0-9]+\\}")) {
					for (int j = 0; j < w.length(); j++) {
						if (i == 0 && j == 0
								&& (hintMask & HINT_REVEAL_HEAD_MASK) > 0) { // reveal
																				// left
																				// most
																				// character
							ret += w.charAt(j) + " ";
						} else if (i == displayTokens.length - 1
								&& j == w.length() - 1
								&& (hintMask & HINT_REVEAL_TAIL_MASK) > 0) { // reveal
																				// right
																				// most
																				// character
							ret += w.charAt(j) + " ";
						} else {
							ret += "_ ";
						}
					}
				} else {
					ret += t;
				}
				ret += " ";
			}
		}
		return ret;
	}
}
