/*
 * Runs the lock screen as a foreground service. Setup happens on a null intent, as delivered when
 * the system recreates a sticky service, or on the start-foreground action. Setup attaches a
 * call-state listener, registers screen on and off receivers, takes a keyguard lock, schedules a
 * repeating alarm to AlarmBroadcast and posts an ongoing notification. Each screen event disables
 * the system keyguard and launches Wallet unless inCall is set; the call listener keeps inCall
 * current. The stop-foreground action cancels the alarm and stops the service with
 * foregroundStopped set, so onDestroy only restarts the lock after other kinds of destruction.
 */
package com.bririvio.walletlockscreen;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class LockService extends Service {

	/**
	 * Set at the end of either setup branch; while true, further setup commands return at once, so
	 * the listener, receivers and alarm are set up once per instance.
	 */
	private boolean started = false;
    private CallStateListener callListener;
    private BroadcastReceiver screenOnReceiver;
    private BroadcastReceiver screenOffReceiver;
	private TelephonyManager telephonyManager;
	private Intent walletIntent;
	private KeyguardManager keyguardManager;
	private KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * Set only by the stop action, before stopSelf, and read by onDestroy to skip the automatic
	 * restart.
	 */
	private boolean foregroundStopped = false;
	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;
	/**
	 * Written by CallStateListener and read by both screen receivers: while a call rings or is
	 * active, screen events do not launch Wallet.
	 */
	private boolean inCall;
	
	
	/**
	 * Returning null means the service can only be started, not bound.
	 */
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	/**
	 * The screen receivers are created with the instance, so onDestroy has objects to unregister
	 * even if setup never ran.
	 */
	public LockService()
	{
		foregroundStopped = false;
		walletIntent = null;
		keyguardManager = null;
		keyguardLock = null;
		screenOnReceiver = new ScreenOnReceiver();
		screenOffReceiver = new ScreenOffReceiver();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The screen receivers disable the system keyguard; it comes back once the service ends.
		if (keyguardLock != null)
			keyguardLock.reenableKeyguard();

		// telephonyManager is assigned only during setup, so null here means no call listener was
		// attached.
		if (telephonyManager != null)
		{
			try
			{
				// LISTEN_NONE detaches the call listener from the telephony service.
				telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
				callListener = null;
			}
			catch (Exception ex)
			{

			}
		}
		
		// unregisterReceiver throws for a receiver that was never registered, so a service
		// destroyed before setup leaves this block at the first call and skips the alarm cancel
		// and restart.
		try
		{
			this.unregisterReceiver(screenOffReceiver);
			this.unregisterReceiver(screenOnReceiver);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// After the stop action alarmManager is already null, so this throws and the block
			// ends; that path has foregroundStopped set, so there would be no restart anyway.
			alarmManager.cancel(alarmIntent);
			alarmIntent = null;
			alarmManager = null;

			// Restart the lock unless the service was stopped on purpose
			if (foregroundStopped == false && settings.getBoolean("enable_lock", false))
			{
				AppUtils.restartLock(this.getApplicationContext(), true);
			}
		}
		catch (Exception ex)
		{

		}
	
	}
	
	/**
	 * Routes on the intent: null or the start-foreground action runs setup, the stop-foreground
	 * action tears down, and any other action only returns. START_STICKY is returned on every
	 * path, so after the process is killed the system recreates the service and calls this with a
	 * null intent, which repeats setup.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null)
		{
            if(started)
                return START_STICKY;

			// FLAG_ACTIVITY_NEW_TASK is required because Wallet is started from a service context,
			// which has no task of its own.
			walletIntent = new Intent(this, Wallet.class);
			walletIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			inCall = false;

			if (callListener == null)
			{
				callListener = new CallStateListener();
			}
			
			// The listener is attached only the first time, while the manager is still null.
			if (telephonyManager == null)
			{
			    telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
			    telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
			}

			// Screen on and off broadcasts are only delivered to receivers registered at runtime,
			// which is why they are registered here.
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			registerReceiver(screenOnReceiver, filter);
			
			filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenOffReceiver, filter);
			
			keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			// Created here, disabled by every screen event in the receivers and re-enabled in
			// onDestroy.
			keyguardLock = keyguardManager.newKeyguardLock("wallet lock");

			Intent intent2 = new Intent(this, AlarmBroadcast.class);
            // With flags 0 and the same request code and target, the system returns any existing
            // matching PendingIntent, so repeated setups address one alarm.
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 234324247, intent2, 0);
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires even while the device sleeps: the first broadcast comes 3000 ms
            // from now, then about every 10000 ms, e.g. at 3 s, 13 s, 23 s; from API 19 on,
            // repeating alarms are inexact.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, 10000L, alarmIntent);

			// Tapping the ongoing notification opens Preferences.
			Intent notificationIntent = new Intent(this, Preferences.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			// The same notification is built three ways: before Jelly Bean only getNotification
			// exists, Jelly Bean up to O uses build, and O and later require a channel id.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle(getText(R.string.app_name))
				.setContentText("Lock Screen Service Is Running!")
				.setSmallIcon(R.drawable.noti_icon)
				.setContentIntent(pendingIntent);
				Notification notification = builder.getNotification();
				// Every branch uses id 107, so the service shows one foreground notification.
				startForeground(107, notification);
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				Notification noti = new Notification.Builder(this)
				.setContentTitle(getText(R.string.app_name))
                .setContentText("Lock Screen Service Is Running!")
				.setSmallIcon(R.drawable.noti_icon)
				.setContentIntent(pendingIntent).build();
				startForeground(107, noti);
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Creating a channel that already exists with the same values has no further
				// effect, so repeating this on each setup changes nothing.
				NotificationChannel channel = new NotificationChannel("5822", "wallet_noti_channel", NotificationManager.IMPORTANCE_HIGH);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.createNotificationChannel(channel);
				Notification noti = new Notification.Builder(this, "5822")
				.setContentTitle(getText(R.string.app_name))
                        .setContentText("Lock Screen Service Is Running!")
				.setSmallIcon(R.drawable.noti_icon)
				.setContentIntent(pendingIntent).build();
				startForeground(107, noti);
			}
		    started = true;
		}
		else if (intent.getAction().equals("in.bririvio.phoneledflash.startforeground"))
		{
            if(started)
                return START_STICKY;

			walletIntent = new Intent(this, Wallet.class);
			walletIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			inCall = false;

			if (callListener == null)
			{
				callListener = new CallStateListener();
			}

			if (telephonyManager == null)
			{
			    telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
			    telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
			
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			registerReceiver(screenOnReceiver, filter);
			
			filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenOffReceiver, filter);
			
			keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("wallet lock");

			Intent intent2 = new Intent(this, AlarmBroadcast.class);
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 234324247, intent2, 0);
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, 10000L, alarmIntent);

			Intent notificationIntent = new Intent(this, Preferences.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle(getText(R.string.app_name))
				.setContentText("Lock Screen Service Is Running!")
				.setSmallIcon(R.drawable.noti_icon)
				.setContentIntent(pendingIntent);
				Notification notification = builder.getNotification();
				startForeground(107, notification);
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				Notification noti = new Notification.Builder(this)
				.setContentTitle(getText(R.string.app_name))
                        .setContentText("Lock Screen Service Is Running!")
				.setSmallIcon(R.drawable.noti_icon)
				.setContentIntent(pendingIntent).build();
				startForeground(107, noti);
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel("5822", "wallet_noti_channel", NotificationManager.IMPORTANCE_HIGH);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.createNotificationChannel(channel);
				Notification noti = new Notification.Builder(this, "5822")
				.setContentTitle(getText(R.string.app_name))
                        .setContentText("Lock Screen Service Is Running!")
				.setSmallIcon(R.drawable.noti_icon)
				.setContentIntent(pendingIntent).build();
				startForeground(107, noti);
			}
            started = true;
		}
		else if (intent.getAction().equals("in.bririvio.phoneledflash.stopforeground"))
		{
			try
			{
				alarmManager.cancel(alarmIntent);
				alarmIntent = null;
				alarmManager = null;
			}
			catch (Exception ex)
			{
				
			}
			
			// Must be set before stopSelf, since stopSelf leads to onDestroy, which reads it to
			// decide on a restart.
			foregroundStopped = true;
			try
			{
				// Passing true also removes the notification.
				stopForeground(true);
				stopSelf();
			}
			catch (Exception ex)
			{
				
			}
		}
		
		return START_STICKY;
	}
	



	
	/**
	 * On screen-on it disables the system keyguard every time, then shows Wallet unless a call is
	 * active; any exception, such as a null keyguardLock before setup, is swallowed.
	 */
	private class ScreenOnReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				try
				{
					keyguardLock.disableKeyguard();
					// walletPending is cleared because Wallet is shown now, so the call-idle path
					// does not launch it again.
					if (!inCall) { AppUtils.walletPending = false; startActivity(walletIntent); }
				}
				catch (Exception ex)
				{
					
				}
			}
		}
	}
	
	/**
	 * Mirrors ScreenOnReceiver for screen-off, so Wallet is already in front before the screen
	 * next turns on.
	 */
	private class ScreenOffReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				try
				{
					keyguardLock.disableKeyguard();
					if (!inCall) { AppUtils.walletPending = false; startActivity(walletIntent); }
				}
				catch (Exception ex)
				{
					
				}
			}
		}
	}
	
	private class CallStateListener extends PhoneStateListener
	{
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			switch (state)
			{
				case TelephonyManager.CALL_STATE_IDLE:
					inCall = false;
					// When a call ends, a Wallet launch left pending is carried out and the flag
					// cleared.
					if (AppUtils.walletPending) { startActivity(walletIntent); AppUtils.walletPending = false; }
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					inCall = true;
					// A ringing call broadcasts com.bririvio.close_wallet.
					Intent i = new Intent("com.bririvio.close_wallet");
					getApplicationContext().sendBroadcast(i);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// Off-hook means a call is dialing or active, so screen events keep skipping
					// Wallet until the state returns to idle.
					inCall = true;
					break;
				default:
					break;
			}
			
		}
		
	}
	
}
