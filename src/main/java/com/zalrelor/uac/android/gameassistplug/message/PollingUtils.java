/*
 * Schedules and cancels a repeating alarm that starts a service from the given intent on the
 * elapsed-realtime clock. The stop method builds its PendingIntent with the same request code 0
 * and the same flags, so cancel matches the registered alarm when the caller passes an equivalent
 * intent.
 */
package com.zalrelor.uac.android.gameassistplug.message;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class PollingUtils {

	public static void startPollingService(Context context, int seconds,
			Intent intent) {

		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// The first fire is immediate, and the interval is seconds converted to milliseconds, e.g.
		// 30 gives 30000; ELAPSED_REALTIME does not wake a sleeping device.
		long triggerAtTime = SystemClock.elapsedRealtime();
		// 开始轮询
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime,
				seconds * 1000, pendingIntent);
	}

	public static void stopPollingService(Context context, Intent intent) {

		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		manager.cancel(pendingIntent);
	}

}
