/*
 * Turns incoming Google Cloud Messaging broadcasts into a system notification. onReceive keeps the
 * context in a field for sendNotification and skips send-error and deleted-messages types. For any
 * other type it posts the payload's "message" extra, and tapping the notification opens
 * GameActivity.
 */
package com.drasano.emojipopxmashk.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.drasano.emojipopxmashk.GameActivity;
import com.drasano.emojipopxmashk.R;

public class NotifReceiver extends BroadcastReceiver {
	/**
	 * Every message is posted under this one id, so a new message replaces the one still showing
	 * rather than adding another.
	 */
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	Context ctx;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
		this.ctx = ctx;
		String messageType = gcm.getMessageType(intent);

		if (!"send_error".equals(messageType)
				&& !"deleted_messages".equals(messageType)) {
			sendNotification(intent.getExtras().getString("message"));
		}
		// Set for every type, skipped ones included, so the broadcast is always reported as
		// handled.
		setResultCode(Activity.RESULT_OK);
	}

	private NotificationManager mNotificationManager;

	// Put the message into a notification and post it.
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping the notification opens the game.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				new Intent(ctx, GameActivity.class), 0);

		ApplicationInfo info = ctx.getApplicationInfo();

		NotificationCompat.Builder mBuilder = null;
		// Jelly Bean and later get a big-picture layout with the bundled logo; older versions use
		// the application's own icon with expanding text. Both take the app label as title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Bitmap pic = BitmapFactory.decodeResource(ctx.getResources(),
					R.drawable.notification_logo);
			mBuilder = new NotificationCompat.Builder(ctx)
					.setContentTitle(ctx.getPackageManager().getApplicationLabel(info))
							.setContentText(msg)
					.setSmallIcon(R.drawable.ic_launcher)
					.setStyle(
							new NotificationCompat.BigPictureStyle()
									.bigPicture(pic)
									.setBigContentTitle(ctx.getPackageManager().getApplicationLabel(info))
									.setSummaryText(msg));

		} else {
			mBuilder = new NotificationCompat.Builder(ctx)
					.setSmallIcon(info.icon)
					.setContentTitle(ctx.getPackageManager().getApplicationLabel(info))
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(msg))
					.setContentText(msg);
		}

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

	}
}
