/*
 * Drives the lock screen activity under Robolectric and checks what it shows and when it lets the
 * user through. Most tests go through lock(), which builds the activity, calls settle() and draws
 * the overlay so that the chain has a place and a hit area. drag() then sends the chain a down,
 * move and up sequence. Settings written through settings() before lock() choose the wallpaper
 * style, PIN, sound, vibration, torch, banner and fullscreen mode. A Backend and a local socket
 * server answer the version and ad requests, and JsonFetchTask results are also fed in by hand.
 */
package com.bririvio.walletlockscreen;

import static com.bririvio.walletlockscreen.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.startapp.android.publish.ads.banner.Banner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** The lock screen: its content, the chain, the PIN pad and the update notice. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Rule
    public TemporaryFolder pictures = new TemporaryFolder();

    @Before
    public void allow() {
        allowLockScreen();
    }

    /**
     * Builds and resumes the lock screen, then draws it once; drag() reads the chain's hitRect, so
     * a test that shows the chain again later must call draw() before it drags.
     */
    private static Wallet lock() {
        Wallet wallet = Robolectric.buildActivity(Wallet.class).setup().get();
        settle();
        draw();
        return wallet;
    }

    /** The screen draws the overlay, which places the chain. */
    private static void draw() {
        ViewGroup overlay = overlay();
        // Drawing into an off-screen bitmap of the overlay's own size runs its draw code without a
        // real display.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static ChainLockView chain() {
        return find(overlay(), ChainLockView.class);
    }

    /** Drags the chain from where it hangs so that its top comes to dragY. */
    private static void drag(int dragY) {
        ChainLockView chain = chain();
        long now = SystemClock.uptimeMillis();
        // The touch goes down at the centre of the chain's hit area so that the chain takes the
        // gesture.
        int x = chain.hitRect.centerX();
        chain.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, chain.hitRect.centerY(), 0));
        // The move and the release land on the same point, so the release position alone decides
        // whether the chain unlocks.
        chain.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, dragY + chain.chainBitmap.getHeight() / 2, 0));
        chain.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, dragY + chain.chainBitmap.getHeight() / 2, 0));
    }

    private static int unlockY() {
        // The threshold is 80% of the chain's screen height, rounded up: a height of 1000 gives
        // 800, and unlockY() - 1 = 799 is the last position that stays locked.
        return (int) Math.ceil(chain().screenHeight * 0.80f);
    }

    private static long vibrated() {
        // The shadow reports the length of the last vibration, or 0 when nothing vibrated.
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private static void savePicture(File file, int color) throws Exception {
        Bitmap picture = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    private static void assertColor(int expected, int actual) {
        // Only red, green and blue are compared, each within 8, because the pictures pass through
        // lossy JPEG.
        assertEquals(Color.red(expected), Color.red(actual), 8);
        assertEquals(Color.green(expected), Color.green(actual), 8);
        assertEquals(Color.blue(expected), Color.blue(actual), 8);
    }

    @Test
    public void dragPastEightyPercentUnlocksWithoutPin() {
        Wallet wallet = lock();
        drag(unlockY());
        // With no PIN set, a full drag removes the overlay and finishes the activity at once.
        assertNull(overlay());
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void shortDragPlaysSoundAndVibratesAndStaysLocked() {
        lock();
        // One pixel short of the threshold the chain stays, and a 40 ms vibration and the zipo
        // sound mark the failed attempt.
        drag(unlockY() - 1);
        assertNotNull(overlay());
        assertFalse(chain().unlocked);
        assertEquals(40, vibrated());
        // soundPool is private and is read by reflection; its shadow records which resources were
        // played.
        SoundPool sounds = ReflectionHelpers.getField(chain(), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.zipo));
    }

    @Test
    public void shortDragIsSilentAndStillWithSoundAndVibrationOff() {
        // Both switches are saved before lock() builds the screen.
        settings().edit().putBoolean("enable_sound", false).putBoolean("enable_vibration", false).commit();
        lock();
        drag(unlockY() - 1);
        assertEquals(0, vibrated());
        SoundPool sounds = ReflectionHelpers.getField(chain(), "soundPool");
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.zipo));
    }

    @Test
    public void pinPadTakesRightPinRefusesWrongOneAndCancelBringsChainBack() {
        settings().edit().putString("pin", AppUtils.hashPin("1234")).commit();
        Wallet wallet = lock();
        drag(unlockY());
        View pinContainer = overlay().findViewById(R.id.pin_lock_container);
        // With a PIN set, a full drag brings up the pad instead of unlocking, and the chain is
        // hidden while the pad shows.
        assertEquals(View.VISIBLE, pinContainer.getVisibility());
        assertEquals(View.GONE, chain().getVisibility());

        // Cancel hides the pad and brings the chain back, still locked.
        overlay().findViewById(R.id.btnCancelPin).performClick();
        assertEquals(View.GONE, pinContainer.getVisibility());
        assertEquals(View.VISIBLE, chain().getVisibility());
        assertFalse(chain().unlocked);

        // The chain is drawn again after it reappears, so that the next drag starts from its fresh
        // hit area.
        draw();
        drag(unlockY());
        View pad = overlay().findViewById(R.id.pin_lock_view);
        // "1243" has the right digits in the wrong order: it gives a 500 ms vibration and leaves
        // the overlay up, and "1234" then unlocks.
        typePin(pad, "1243");
        assertEquals(500, vibrated());
        assertNotNull(overlay());
        typePin(pad, "1234");
        assertNull(overlay());
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void lockScreenShowsClockTorchCustomWallpaperAndBanner() throws Exception {
        // The custom style reads WalletWallpaper.jpg from external storage; here the picture is
        // plain red, so pixel (2, 2) of the chain's wallpaper must be red.
        savePicture(new File(Environment.getExternalStorageDirectory(), "WalletWallpaper.jpg"), Color.RED);
        settings().edit().putString("lock_list", "custom").commit();
        // Camera "0" is given a flash before lock(); the torch toggle then switches that camera's
        // torch on and off.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", flash);

        lock();
        ViewGroup content = overlay().findViewById(R.id.ml);
        View clock = content.findViewWithTag("time_widget");
        assertTrue(clock instanceof ClockView);
        // The clock is sized to a third of the content width, with integer division: content 720
        // wide gives 240.
        assertEquals(content.getWidth() / 3, clock.getLayoutParams().width);
        assertNotNull(find(content, Banner.class));
        assertColor(Color.RED, chain().wallpaperBitmap.getPixel(2, 2));

        ToggleButton torch = find(content, ToggleButton.class);
        torch.performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        torch.performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void stylesPickTheirWallpaper() {
        // Each style maps to the colour that its wallpaper must show at pixel (2, 2); custom is
        // expected to give the same grey as a saved picture that does not decode.
        String[][] styles = {{"blue", "#2980B9"}, {"brown", "#6E4B2A"}, {"custom", "#7F8C8D"}, {"letsrock", "#6C3483"}};
        for (String[] style : styles) {
            settings().edit().putString("lock_list", style[0]).commit();
            lock();
            assertColor(Color.parseColor(style[1]), chain().wallpaperBitmap.getPixel(2, 2));
            // Unlocking ends each pass, so the next pass builds its own screen.
            drag(unlockY());
        }
    }

    @Test
    public void settingsLeaveOutTorchAndBannerAndMakeItFullscreen() {
        // "other" in which_ad leaves the banner out; with a PIN set, a full drag must still bring
        // up the pad in fullscreen.
        settings().edit().putBoolean("show_torch", false).putBoolean("fullscreen", true)
                .putString("which_ad", "other").putString("pin", AppUtils.hashPin("1234")).commit();
        lock();
        ViewGroup content = overlay().findViewById(R.id.ml);
        assertNull(find(content, ToggleButton.class));
        assertNull(find(content, Banner.class));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay().getLayoutParams();
        // Fullscreen must show both as the window flag in the overlay's layout params and as the
        // system UI flag on the overlay view.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((overlay().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        drag(unlockY());
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.pin_lock_container).getVisibility());
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a number, and this counts them across
        // the whole JVM, so the test compares the count with the one taken before lock() and not
        // with a fixed value.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void unlockStopsTheClockTimer() throws Exception {
        long before = timerThreads();
        lock();
        assertEquals(before + 1, timerThreads());
        drag(unlockY());
        // The timer thread may end after the drag has returned, so the test polls until the count
        // is back where it started.
        waitFor(() -> timerThreads() == before);
    }

    @Test
    public void customWallpaperThatDoesNotDecodeGivesNoWall() throws Exception {
        // The custom style gets three bytes that decode to no picture and must fall back to the
        // grey wall.
        Files.write(new File(Environment.getExternalStorageDirectory(), "WalletWallpaper.jpg").toPath(), new byte[] {1, 2, 3});
        settings().edit().putString("lock_list", "custom").commit();
        lock();
        assertColor(Color.parseColor("#7F8C8D"), chain().wallpaperBitmap.getPixel(2, 2));
    }

    @Test
    public void missingPermissionsSendUserToSettings() {
        // With the overlay permission refused, the activity must start Preferences with exactly
        // the new-task and clear-task flags, finish, and never add an overlay.
        ShadowSettings.setCanDrawOverlays(false);
        Wallet wallet = Robolectric.buildActivity(Wallet.class).setup().get();
        Intent settingsScreen = nextActivity();
        assertEquals(Preferences.class.getName(), settingsScreen.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, settingsScreen.getFlags());
        assertTrue(wallet.isFinishing());
        assertNull(overlay());
    }

    @Test
    public void backendVersionAboveCurrentShowsUpdatePanel() throws Exception {
        try (Backend backend = new Backend(pictures.getRoot(), "appnext", "140090")) {
            lock();
            // The Backend answers with ad network "appnext" and version 140090 while the first
            // screen is up; the test waits until both are saved.
            waitFor(() -> settings().getInt("version_code", 0) == 140090 && "appnext".equals(settings().getString("which_ad", null)));
        }
        // The screen that fetched the values keeps the update panel hidden, and only the screen
        // built by the next lock() shows it.
        assertEquals(View.GONE, overlay().findViewById(R.id.rlNewVersion).getVisibility());
        drag(unlockY());

        lock();
        ViewGroup overlay = overlay();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.rlNewVersion).getVisibility());
        // The update button opens this package's store page in a new task, and the panel text asks
        // the user to unlock first.
        overlay.findViewById(R.id.btnUpdate).performClick();
        Intent store = nextActivity();
        assertEquals("market://details?id=com.bririvio.walletlockscreen", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Unlock screen to update app...", ((TextView) overlay.findViewById(R.id.tvNewVer)).getText().toString());
    }

    @Test
    public void replyThatBreaksOffFailsInsteadOfGivingTheEarlierOne() throws Exception {
        // The loopback server has a backlog of 2, so both fetches can connect; the thread serves
        // them in order, one reply each.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                for (String reply : new String[] {"Content-Length: 10\r\n\r\n{\"a\":\"b\"}", "Transfer-Encoding: chunked\r\n\r\n5\r\n{\"a\":"}) {
                    try (Socket socket = server.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // The request headers are read up to the blank line, so each reply is
                        // written only after the whole request has arrived.
                        while (!request.readLine().isEmpty()) {
                        }
                        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + reply).getBytes());
                    } catch (Exception e) {
                    }
                }
            }).start();
            String url = "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/";
            // The first reply is read line by line and comes back with a newline after its last
            // line.
            assertEquals("{\"a\":\"b\"}\n", new UrlFetcher().fetchData(url));
            // The second reply is chunked and breaks off after a 5-byte chunk with no closing
            // chunk, so the fetch must throw instead of returning the first reply's text.
            assertThrows(RuntimeException.class, () -> new UrlFetcher().fetchData(url));
        }
    }

    @Test
    public void backendAnswersAreStoredOnlyWhenTheyParse() {
        Wallet wallet = lock();
        // Known values are stored first so that each bad answer below can be seen to leave them
        // alone.
        settings().edit().putInt("version_code", 140085).putString("which_ad", "startapp").commit();

        // onPostExecute is called directly on the test thread with an empty URL, so no network is
        // used; a non-numeric version, a null result and text that is not JSON must each leave the
        // settings as they were.
        wallet.new JsonFetchTask("", "version_code").onPostExecute("{\"version_code\":\"new\"}");
        wallet.new JsonFetchTask("", "version_code").onPostExecute(null);
        wallet.new JsonFetchTask("", "ads").onPostExecute("not json");
        assertEquals(140085, settings().getInt("version_code", 0));
        assertEquals("startapp", settings().getString("which_ad", null));

        // A numeric string with a trailing newline is stored as the int 140100, and the "which"
        // field of the ads answer becomes which_ad.
        wallet.new JsonFetchTask("", "version_code").onPostExecute("{\"version_code\":\"140100\"}\n");
        wallet.new JsonFetchTask("", "ads").onPostExecute("{\"which\":\"appnext\"}");
        assertEquals(140100, settings().getInt("version_code", 0));
        assertEquals("appnext", settings().getString("which_ad", null));
    }
}
