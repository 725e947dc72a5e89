/*
 * Drives LockService through Robolectric's ServiceController and checks what it leaves on the
 * shadowed system services: the foreground notification, the registered receivers, the phone
 * listener, the repeating alarm and the keyguard lock. It also checks which activity and service
 * intents it starts. Started intents are taken from the shadow application's queues in order, so a
 * final assertNull proves that nothing more was started. The "enable_lock" preference decides
 * whether boot, package replacement, the alarm and destroy bring the service back.
 */
package com.bririvio.walletlockscreen;

import static com.bririvio.walletlockscreen.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.util.ReflectionHelpers;

/** The lock service, what the system tells it, and what brings it back. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * The START action matches the one AppUtils.setLockEnabled sends; startCommand(0, 1) passes no
     * flags and start id 1, and later repeat starts use id 2.
     */
    private ServiceController<LockService> startLock() {
        Intent start = new Intent(app(), LockService.class).setAction(START);
        return Robolectric.buildService(LockService.class, start).create().startCommand(0, 1);
    }

    /**
     * commit writes synchronously, so the value is in place before any broadcast or service reads
     * it.
     */
    private static void lockSetting(boolean on) {
        settings().edit().putBoolean("enable_lock", on).commit();
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void startRunsInForegroundWithReceiversCallListenerAndAlarm() {
        LockService service = startLock().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // 107 and the text are the id and message the service posts when it goes to the
        // foreground.
        assertEquals(107, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Lock Screen Service Is Running!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        assertNotNull(shadowOf(telephony()).getListener());
        // An interval of 10000 means the alarm repeats every ten seconds.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(10000L, alarm.interval);
    }

    @Test
    public void secondStartRegistersNothingMore() {
        ServiceController<LockService> lock = startLock();
        // The receiver count is taken before the second start command, so an equal count
        // afterwards shows a repeat start registers nothing.
        int receivers = shadowOf(app()).getRegisteredReceivers().size();
        lock.startCommand(0, 2);
        assertEquals(receivers, shadowOf(app()).getRegisteredReceivers().size());
    }

    @Test
    public void stopActionEndsServiceWithoutRestartAndGivesKeyguardBack() {
        // The lock setting is on here, so the missing restart after destroy comes from the stop
        // action, unlike the kill case in bootAlarmUpdateAndKillRestartLockWhileOn.
        lockSetting(true);
        ServiceController<LockService> lock = startLock();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        // keyguardLock is a private field of the service, read by reflection; after a screen off
        // it is disabled while the lock runs.
        ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(ReflectionHelpers.getField(lock.get(), "keyguardLock"));
        assertFalse(keyguard.isEnabled());
        lock.withIntent(new Intent(app(), LockService.class).setAction(STOP)).startCommand(0, 2);

        assertTrue(shadowOf(lock.get()).isForegroundStopped());
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());
        lock.destroy();
        assertNull(nextService());
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        // Destroying the service re-enables the keyguard it had disabled.
        assertTrue(keyguard.isEnabled());
    }

    @Test
    public void screenOffOrOnOpensLockScreenButNotDuringCall() {
        startLock();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        Intent wallet = nextActivity();
        assertEquals(Wallet.class.getName(), wallet.getComponent().getClassName());
        // The service starts Wallet from outside an activity, which needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((wallet.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // During an off-hook call, screen on starts nothing; once the call state is idle again,
        // the same broadcast starts Wallet.
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        assertNull(nextActivity());

        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        assertEquals(Wallet.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void ringingCallClosesLockScreenWhenAutoUnlockIsOn() {
        // autoUnlocked is static and outlives a test, so it is cleared first; the true value
        // checked at the end must then come from this ringing call.
        AppUtils.autoUnlocked = false;
        // With the permissions and the overlay allowed, Wallet adds its overlay window.
        // auto_unlock_receive is left unset, so the service's default applies, and this test shows
        // that default is on.
        allowLockScreen();
        startLock();
        Wallet wallet = Robolectric.buildActivity(Wallet.class).setup().get();
        assertNotNull(overlay());

        // The call state change reaches the listener LockService registered; settle lets Wallet
        // finish and remove its overlay.
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING);
        settle();

        assertTrue(wallet.isFinishing());
        assertNull(overlay());
        assertTrue(AppUtils.autoUnlocked);
    }

    @Test
    public void ringingCallLeavesLockScreenWhenAutoUnlockIsOff() {
        allowLockScreen();
        settings().edit().putBoolean("auto_unlock_receive", false).commit();
        startLock();
        Wallet wallet = Robolectric.buildActivity(Wallet.class).setup().get();

        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING);
        settle();

        assertFalse(wallet.isFinishing());
        assertNotNull(overlay());
    }

    @Test
    public void bootAlarmUpdateAndKillRestartLockWhileOn() throws Exception {
        lockSetting(true);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertEquals(START, nextService().getAction());

        // setPackage aims the package-replaced broadcast at this app's own receiver.
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app().getPackageName()));
        settle();
        assertEquals(START, nextService().getAction());

        ServiceController<LockService> lock = startLock();
        // Sends the alarm's PendingIntent directly instead of moving the clock forward.
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        settle();
        Intent restart = nextService();
        assertEquals(START, restart.getAction());
        assertEquals(LockService.class.getName(), restart.getComponent().getClassName());

        // Destroying the service while the setting is on queues a new start, the same as a kill
        // would.
        lock.destroy();
        assertEquals(START, nextService().getAction());
    }

    @Test
    public void nothingRestartsWhileLockIsOff() throws Exception {
        // With the setting off, none of the four triggers (boot, package replaced, alarm, destroy)
        // may start the service, so the queue is still empty at the end.
        lockSetting(false);
        ServiceController<LockService> lock = startLock();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app().getPackageName()));
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        settle();
        lock.destroy();

        assertNull(nextService());
    }
}
