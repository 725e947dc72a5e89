/*
 * Receives the repeating alarm broadcast that LockService schedules and calls AppUtils.restartLock
 * whenever enable_lock is on.
 */
package com.bririvio.walletlockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBroadcast extends BroadcastReceiver {
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppUtils.getBooleanSetting("enable_lock", false, context))
		{
			AppUtils.restartLock(context, true);
		}
	}
	
}
