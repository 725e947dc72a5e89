/*
 * Loads an online image with Picasso and shows it in a crop view whose frame is fixed to the
 * screen's aspect ratio. On OK the crop is scaled to the screen size, written as a JPEG to
 * external storage, and "lock_list" is set to "custom". The image URL comes from the "url" Intent
 * extra, with "o" appended before loading. Each exit finishes this screen and starts another:
 * Preferences after OK or Cancel (with "show_ad_after_load" only after OK), and
 * WallpaperOnlineActivity after Back or a load error.
 */
package com.bririvio.walletlockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;

public class SetOnlineWallpaper extends Activity {

    private CropImageView cropView;
    private int screenWidth;
    private int screenHeight;
    /**
     * The 9:16 defaults are replaced in onCreate by the reduced screen ratio.
     */
    private int aspectRatioX = 9;
    private int aspectRatioY = 16;
    Bitmap croppedBitmap;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The ratio is saved here and restored in onRestoreInstanceState, which runs after
        // onCreate has already configured the crop view.
        savedInstanceState.putInt("ASPECT_RATIO_X", aspectRatioX);
        savedInstanceState.putInt("ASPECT_RATIO_Y", aspectRatioY);
    }

    @Override
    public void onBackPressed() {
        // Back returns to the online wallpaper list rather than to whatever screen opened this
        // one.
        finish();
        Intent intent = new Intent(SetOnlineWallpaper.this, WallpaperOnlineActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        aspectRatioX = savedInstanceState.getInt("ASPECT_RATIO_X");
        aspectRatioY = savedInstanceState.getInt("ASPECT_RATIO_Y");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_online_wallpaper);
        cropView = (CropImageView) findViewById(R.id.CropImageView);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();


        // getSize gives the display size available to the app; width and height are used as the
        // crop ratio and as the output size.
        display.getSize(size);


        screenWidth = size.x;
        screenHeight = size.y;
        cropView.setGuidelines(2);
        // Reduces the size to its simplest ratio: for 1080x1920, gcd is 120, giving 9:16.
        int gcd = gcd(screenWidth, screenHeight);
        aspectRatioX = screenWidth / gcd;
        aspectRatioY = screenHeight / gcd;
        cropView.setAspectRatio(aspectRatioX, aspectRatioY);
        // Fixing the ratio keeps the crop frame at the screen's shape while the user resizes it.
        cropView.setFixedAspectRatio(true);
        Button btnOk = (Button) findViewById(R.id.Button_crop);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);


        btnOk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    // Taken from the bitmap passed to setImageBitmap in onSuccess below.
                    croppedBitmap = cropView.getCroppedImage();
                    // Scaled to the exact screen pixel size, whatever resolution the crop
                    // produced. With no image loaded yet this throws before the file is opened.
                    croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, screenWidth, screenHeight, false);
                    // The same file is overwritten on each save. A failure is reported and
                    // leaves "lock_list" unchanged.
                    FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WalletWallpaper.jpg");
                    croppedBitmap.compress(CompressFormat.JPEG, 100, out);
                    out.close();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SetOnlineWallpaper.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("lock_list", "custom");
                    editor.commit();
                    Toast.makeText(getApplicationContext(), "Wallpaper saved!", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Image cropping failed", Toast.LENGTH_LONG).show();
                }
                // Runs after both success and failure, so Preferences opens either way.
                Intent intent = new Intent(SetOnlineWallpaper.this, Preferences.class);
                // Asks Preferences to show its interstitial as soon as it loads.
                intent.putExtra("show_ad_after_load", true);
                startActivity(intent);
                finish();

            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(SetOnlineWallpaper.this, Preferences.class);
                startActivity(intent);
            }
        });
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");


        // Picasso loads into the crop view's inner ImageView, shows R.drawable.loader while
        // loading, then resizes and center-crops to the screen size.
        Picasso.with(SetOnlineWallpaper.this).load(url + "o").resize(screenWidth, screenHeight).placeholder(R.drawable.loader).centerCrop().into(cropView.getImgView(), new Callback() {
            @Override
            public void onSuccess() {
                // The loaded drawable is taken back as a bitmap and given to the crop view so the
                // crop works on it.
                Bitmap bitmap = ((BitmapDrawable) cropView.getImgView().getDrawable()).getBitmap();
                cropView.setImageBitmap(bitmap);
            }

            @Override
            public void onError() {
                // On a load error, OK leads back to the online wallpaper list.
                AlertDialog alertDialog = new AlertDialog.Builder(SetOnlineWallpaper.this).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Failed to load wallpaper!");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        Intent intent = new Intent(SetOnlineWallpaper.this, WallpaperOnlineActivity.class);
                        startActivity(intent);
                    }
                });
                alertDialog.show();
            }
        });
    }


    /**
     * Euclid's method: gcd(1080, 1920) goes through (1920, 1080), (1080, 840), (840, 240), (240,
     * 120) and (120, 0), returning 120.
     */
    private int gcd(int a, int b) {
        if (b == 0) return a;
        return gcd(b, a % b);
    }
}
