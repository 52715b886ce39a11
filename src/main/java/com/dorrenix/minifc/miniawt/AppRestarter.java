/*
 * Relaunches an activity from a broadcast. The target class name and its argument come from the
 * broadcast's extras, and the new launch carries that argument plus a restart marker.
 */
package com.dorrenix.minifc.miniawt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppRestarter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String activityClassName = intent.getStringExtra("ACTIVITY_CLASS_NAME");
		String activityArgument = intent.getStringExtra("ACTIVITY_ARGUMENT");
		
		Intent intentStartMiniIDE = new Intent();
		
		try {
			intentStartMiniIDE.setClass(context, Class.forName(activityClassName));
			intentStartMiniIDE.putExtra("ACTIVITY_ARGUMENT", activityArgument);
			// Marks this launch as a restart for the activity being started.
			intentStartMiniIDE.putExtra("ACTIVITY_RESTARTING", true);
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		// NEW_TASK is required when a context that is not an activity starts an activity.
		intentStartMiniIDE.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		
	  context.startActivity(intentStartMiniIDE);
		
	}
}
