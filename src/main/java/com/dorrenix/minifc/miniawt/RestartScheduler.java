/*
 * Schedules a relaunch of the application. It builds a broadcast intent aimed at
 * Application.mainClass, loading a class by name and caching it there if unset, and adds the
 * current activity's class name and the restart argument. AlarmManager then fires it one second
 * from now.
 */
package com.dorrenix.minifc.miniawt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

final class RestartScheduler implements Runnable {

	public final void run() {
		Application app = Application.instance;
		Class<?> restartClass = Application.mainClass;
		if (restartClass == null) {
			restartClass = Application
					.loadClass("com.dorrenix.minifc.miniawt.AppRestarter");
			Application.mainClass = restartClass;
		}
		Intent intent = new Intent(app, restartClass);
		intent.putExtra("ACTIVITY_CLASS_NAME", app.getClass().getName());
		intent.putExtra("ACTIVITY_ARGUMENT", Application.getRestartArgument());
		// FLAG_CANCEL_CURRENT cancels an earlier matching pending broadcast, so only the newest
		// restart is scheduled.
		PendingIntent restartIntent = PendingIntent.getBroadcast(app, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.MILLISECOND, 1000);
		AlarmManager alarmManager = (AlarmManager) app
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), restartIntent);
	}
}
