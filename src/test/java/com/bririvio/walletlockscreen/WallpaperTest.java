/*
 * Checks the ways a custom wallpaper gets chosen. A camera photo or a gallery picture is loaded
 * into MainActivity's crop screen, as is a picture from a provider that gives no file path, and
 * the online list in WallpaperOnlineActivity leads to SetOnlineWallpaper. Test pictures from
 * writePicture are blue with red bands at both sides, so assertSavedCrop can tell from one pixel
 * near the left edge that the saved file was cropped to the screen's ratio; the screen must then
 * set the custom style and return to Preferences. select() drives the pick dialog. The error tests
 * check the toast or dialog and the screen the user is sent to.
 */
package com.bririvio.walletlockscreen;

import static com.bririvio.walletlockscreen.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import com.edmodo.cropper.CropImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** The custom wallpaper from the camera or gallery, and the online wallpapers. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The custom wallpaper lives under one fixed name in external storage, the same file that the
     * lock screen tests write.
     */
    private static File saved() {
        return new File(Environment.getExternalStorageDirectory(), "WalletWallpaper.jpg");
    }

    /** A blue picture with red bands at its left and right sides, which a crop to the screen's ratio cuts off. */
    private static void writePicture(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            writePicture(out, width, height);
        }
    }

    private static void writePicture(OutputStream out, int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        Canvas canvas = new Canvas(picture);
        // Each band is an eighth of the width; a square picture cropped to a screen less than 3/4
        // as wide as it is tall loses more than an eighth per side, for example 600 wide cropped
        // to 408 loses 96 per side against 75-pixel bands.
        canvas.drawRect(0, 0, width / 8, height, red);
        canvas.drawRect(width - width / 8, 0, width, height, red);
        picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
    }

    /** The saved wallpaper fills the screen and holds only the picture's middle. */
    private static void assertSavedCrop(Activity screen) {
        Bitmap saved = BitmapFactory.decodeFile(saved().getPath());
        android.graphics.Point size = new android.graphics.Point();
        screen.getWindowManager().getDefaultDisplay().getSize(size);
        assertEquals(size.x, saved.getWidth());
        assertEquals(size.y, saved.getHeight());
        // Column 1 at half height would be red if a band had been kept; the loose limits of 200
        // and 50 allow for JPEG loss.
        assertTrue(Color.blue(saved.getPixel(1, size.y / 2)) > 200);
        assertTrue(Color.red(saved.getPixel(1, size.y / 2)) < 50);
        assertEquals("custom", settings().getString("lock_list", null));
        Intent back = nextActivity();
        assertEquals(Preferences.class.getName(), back.getComponent().getClassName());
        // The return to Preferences must carry show_ad_after_load set to true.
        assertTrue(back.getBooleanExtra("show_ad_after_load", false));
    }

    private static Bitmap shownPicture(Activity screen) {
        CropImageView crop = screen.findViewById(R.id.CropImageView);
        // The crop view's inner image view holds the loaded picture as a BitmapDrawable, whose
        // size shows any rotation and scaling that was applied.
        return ((BitmapDrawable) crop.getImgView().getDrawable()).getBitmap();
    }

    /** Picks the given source in the select dialog and returns the request that it starts. */
    private static Intent select(MainActivity screen, int source) {
        screen.findViewById(R.id.btn_selectImage).performClick();
        // Item 0 starts a camera capture and item 1 a gallery pick, as the tests below use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    private static File photoFile(Intent capture) {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture request names the file the camera should write, and the tests write their
        // own picture there.
        return new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    @Test
    public void photoFromCameraIsCroppedToScreenAndSaved() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent capture = select(screen, 0);
        File photo = photoFile(capture);
        writePicture(photo, 600, 600);

        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        // Once the result arrives, the photo file must be gone; the crop button then saves the
        // screen-sized middle and finishes.
        assertFalse(photo.exists());
        screen.findViewById(R.id.Button_crop).performClick();

        assertSavedCrop(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pictureFromGalleryIsLoadedAndCancelGoesBack() throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.jpg");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The gallery row says the picture is turned by 90 degrees, so the 300 by 200 picture must
        // be shown upright.
        row.put(MediaStore.Images.ImageColumns.ORIENTATION, 90);
        Uri uri = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
            writePicture(out, 300, 200);
        }
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(screen).receiveResult(select(screen, 1), Activity.RESULT_OK, new Intent().setData(uri));

        Bitmap shown = shownPicture(screen);
        // Turned to 200 by 300 and scaled by 470/300, the picture comes to 313 by 470.
        assertEquals(313, shown.getWidth());
        assertEquals(470, shown.getHeight());
        screen.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Preferences.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Cancel returns to Preferences without writing the wallpaper file.
        assertFalse(saved().exists());
    }

    /** Like a cloud or downloads provider: it hands over the picture's bytes but no file path. */
    public static class PathlessProvider extends ContentProvider {
        /**
         * The field is static because Robolectric creates the provider itself; the test sets the
         * file before the provider is used.
         */
        static File picture;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every requested column comes back null, so any path or orientation the screen asks
            // for is missing, and openFile is left as the way to the bytes.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[projection.length]);
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Hands out the test file read-only, whatever the URI.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pictureFromProviderWithoutPathIsLoaded() throws Exception {
        PathlessProvider.picture = folder.newFile("cloud.jpg");
        writePicture(PathlessProvider.picture, 300, 200);
        Robolectric.setupContentProvider(PathlessProvider.class, "pathless");
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(screen).receiveResult(select(screen, 1), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pathless/cloud.jpg")));

        Bitmap shown = shownPicture(screen);
        // With no orientation, the 300 by 200 picture stays landscape, and after scaling its
        // width-to-height ratio stays within 3 pixels of 3:2.
        assertEquals(3 * shown.getHeight(), 2 * shown.getWidth(), 3);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void unreadablePhotoAndCropWithoutPictureFailWithMessage() throws Exception {
        // A wallpaper is saved beforehand so that a crop with nothing loaded can be seen to show
        // the failure toast and leave the file at its old length.
        writePicture(saved(), 90, 160);
        long kept = saved().length();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.Button_crop).performClick();
        assertEquals("Image cropping failed", ShadowToast.getTextOfLatestToast());
        assertEquals(kept, saved().length());

        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent capture = select(screen, 0);
        // Three bytes that decode to no picture make loading fail with a toast and finish the
        // screen.
        Files.write(photoFile(capture).toPath(), new byte[] {1, 2, 3});
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("Failed to load Image", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void photoIsTurnedByExifAndFittedInsideTheScreen() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent capture = select(screen, 0);
        File photo = photoFile(capture);
        writePicture(photo, 800, 400);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // ROTATE_90 in the photo's EXIF turns the 800 by 400 photo into 400 by 800, which fits as
        // 235 by 470 when scaled by 470/800.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        Bitmap shown = shownPicture(screen);
        assertEquals(235, shown.getWidth());
        assertEquals(470, shown.getHeight());
    }

    @Test
    public void onlineWallpaperListPickLoadAndSave() throws Exception {
        writePicture(new File(folder.getRoot(), "first.jpg"), 450, 800);
        writePicture(new File(folder.getRoot(), "second.jpg"), 900, 900);
        try (Backend backend = new Backend(folder.getRoot(), "startapp", "140081")) {
            WallpaperOnlineActivity list = Robolectric.buildActivity(WallpaperOnlineActivity.class).setup().get();
            GridView grid = list.findViewById(R.id.gridview);
            // The test waits until both cells hold Picasso's own drawable; a cell with any other
            // drawable, or none, does not count as loaded.
            waitFor(() -> grid.getChildCount() == 2 && loaded((ImageView) grid.getChildAt(0)) && loaded((ImageView) grid.getChildAt(1)));

            // Position 1 is second.jpg, the 900 by 900 picture; its URL goes to the next screen in
            // the url extra, and the list finishes.
            grid.performItemClick(grid.getChildAt(1), 1, 0);
            Intent pick = nextActivity();
            assertEquals("https://lockscreen.example/WalletWallpaper/pics/second.jpg", pick.getStringExtra("url"));
            assertTrue(list.isFinishing());

            // The crop screen is built from the intent that the list started, so it reads the same
            // url.
            SetOnlineWallpaper crop = Robolectric.buildActivity(SetOnlineWallpaper.class, pick).setup().get();
            CropImageView view = crop.findViewById(R.id.CropImageView);
            // The picture loads in the background, so the test waits until the crop view can
            // return a cropped image before it presses crop.
            waitFor(() -> view.getCroppedImage() != null);
            crop.findViewById(R.id.Button_crop).performClick();
            assertSavedCrop(crop);

            // A picture that was never written to the folder must end in an error dialog whose
            // neutral button returns to the list and finishes the screen.
            SetOnlineWallpaper missing = Robolectric.buildActivity(SetOnlineWallpaper.class,
                    new Intent().putExtra("url", "https://lockscreen.example/WalletWallpaper/pics/none.jpg")).setup().get();
            waitFor(() -> "Failed to load wallpaper!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            press(error, AlertDialog.BUTTON_NEUTRAL);
            assertEquals(WallpaperOnlineActivity.class.getName(), nextActivity().getComponent().getClassName());
            assertTrue(missing.isFinishing());
        }
    }

    private static boolean loaded(ImageView cell) {
        return cell.getDrawable() != null && cell.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    @Test
    public void failedListFetchSaysSoAndGoesBack() throws Exception {
        // No Backend is started in this test, so the list fetch fails: a toast, a return to
        // Preferences and the list finishing.
        WallpaperOnlineActivity list = Robolectric.buildActivity(WallpaperOnlineActivity.class).setup().get();
        waitFor(list::isFinishing);
        assertEquals("Failed to fetch wallpapers!", ShadowToast.getTextOfLatestToast());
        assertEquals(Preferences.class.getName(), nextActivity().getComponent().getClassName());
    }
}
