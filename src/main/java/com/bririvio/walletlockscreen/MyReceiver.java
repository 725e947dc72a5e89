/*
 * Calls AppUtils.restartLock with true for any broadcast it receives, but only while the
 * enable_lock preference in the default shared preferences is true.
 */
package com.bririvio.walletlockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyReceiver extends BroadcastReceiver {
	
	public MyReceiver()
	{
		super();
	}
	
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (settings.getBoolean("enable_lock", false))
		{
			AppUtils.restartLock(context, true);
		}
	}
}
