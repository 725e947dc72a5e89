/*
 * On any broadcast it receives, enables the lock screen through AppUtils, but only when the
 * enable_lock preference is true; that preference defaults to false.
 */
package com.bririvio.walletlockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class Updater extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_lock", false))
			AppUtils.enableLockScreen(context, true);
		
	}

}
