/*
 * Lets the user take or pick an image, crop it to the screen's aspect ratio and save it as the
 * custom lock wallpaper. onCreate measures the screen, reduces width and height by their gcd to
 * fix the crop ratio, and wires the select, crop and cancel buttons. Results arrive in
 * onActivityResult, which resolves the image to a file path; decodeScaledBitmap then corrects
 * rotation and sizes the image to the screen before it is shown in the crop view. The crop button
 * scales the crop to screen size, writes WalletWallpaper.jpg, sets lock_list to custom and returns
 * to Preferences. imageUri and fromCamera are shared by the dialog, the result handler and the
 * decoder.
 */
package com.bririvio.walletlockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends Activity {
	
	/**
	 * Defaults to 9:16 and is replaced in onCreate by the reduced screen ratio; on recreation the
	 * restored values overwrite the fields after onCreate has run.
	 */
	private int aspectRatioX;
	private int aspectRatioY;
	
	private int screenWidth;
	private int screenHeight;
	
	private CropImageView cropView;
	Bitmap croppedBitmap;
	
	/**
	 * For a capture, the file URI given to the camera app before launch; for a gallery pick, the
	 * content URI from the result.
	 */
	private Uri imageUri;
	/**
	 * Set in onActivityResult; decides whether decodeScaledBitmap reads rotation from EXIF or from
	 * MediaStore.
	 */
	private boolean fromCamera = false;

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt("ASPECT_RATIO_X", aspectRatioX);
		outState.putInt("ASPECT_RATIO_Y", aspectRatioY);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		aspectRatioX = savedInstanceState.getInt("ASPECT_RATIO_X");
		aspectRatioY = savedInstanceState.getInt("ASPECT_RATIO_Y");
	}
	
	public MainActivity()
	{
		aspectRatioX = 9;
		aspectRatioY = 16;
	}
	
	/**
	 * Back leaves without saving and returns to Preferences.
	 */
	public void onBackPressed()
	{
		this.finish();
		Intent intent = new Intent(this, Preferences.class);
		this.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		cropView = (CropImageView) findViewById(R.id.CropImageView);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		
		cropView.setGuidelines(2);
		// Reducing by the gcd gives the smallest whole ratio: a 1080 x 1920 screen has gcd 120,
		// giving 9:16.
		int gcd = gcd(screenWidth, screenHeight);
		aspectRatioX = screenWidth / gcd;
		aspectRatioY = screenHeight / gcd;
		cropView.setAspectRatio(aspectRatioX, aspectRatioY);
		cropView.setFixedAspectRatio(true);
		
		Button buttonCrop = (Button) findViewById(R.id.Button_crop);
		buttonCrop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				try
				{
					
					croppedBitmap = cropView.getCroppedImage();
					// The crop keeps the screen's aspect ratio, so scaling to the exact screen
					// size does not distort it. With no image loaded this throws, before the saved
					// wallpaper is opened for writing.
					croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, screenWidth, screenHeight, false);
					// The wallpaper always goes to the same path on external storage, and
					// FileOutputStream truncates any earlier file there.
					FileOutputStream croppedFile = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WalletWallpaper.jpg");
					croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, croppedFile);
					croppedFile.close();
					
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					SharedPreferences.Editor editor = settings.edit();
			        editor.putString("lock_list", "custom");
			        editor.commit();
			        Toast.makeText(getApplicationContext(), "Custom wallpaper saved!", Toast.LENGTH_LONG).show();
				}
				catch (Exception e)
				{
					Toast.makeText(getApplicationContext(), "Image cropping failed", Toast.LENGTH_LONG).show();
				}
				// Runs after success or failure alike: this activity closes and Preferences opens
				// with show_ad_after_load set.
				MainActivity.this.finish();
				Intent intent = new Intent(MainActivity.this, Preferences.class);
				intent.putExtra("show_ad_after_load", true);
				MainActivity.this.startActivity(intent);
			}
		});
		
		Button buttonCancel = (Button) findViewById(R.id.btn_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				MainActivity.this.finish();
				Intent intent = new Intent(MainActivity.this, Preferences.class);
				MainActivity.this.startActivity(intent);
			}
		});
		
		final String [] items = new String [] {"Take from camera", "Select from gallery"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Image");
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int item ) {
                // Position 0 is the camera entry; any other position opens the gallery.
                if (item == 0) {
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    // The timestamp gives each capture a unique name; EXTRA_OUTPUT asks the camera
                    // app to write the full photo there.
                    imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                            "tmp_wallet_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                	try
					{
						intent.putExtra("return-data", true);
						// Request code 1 marks a camera result; startActivityForResult throws when
						// no app handles the capture intent, which the catch reports.
						startActivityForResult(intent, 1);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "No camera app found", Toast.LENGTH_LONG).show();
					}
                } 
                else 
                {
                	Intent intent = new Intent();
			        intent.setType("image/*");
			        intent.setAction(Intent.ACTION_GET_CONTENT);
			        
			        // Request code 3 marks a gallery result.
			        startActivityForResult(Intent.createChooser(intent, "Complete action using"), 3);
                }
            }
        } );
		 final AlertDialog dialog = builder.create();
		 
		Button buttonSelectImage = (Button) findViewById(R.id.btn_selectImage);
		buttonSelectImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.show();		                
			}
		});
		
	}

	/**
	 * Only RESULT_OK is handled, so a cancelled capture or pick leaves the crop view unchanged;
	 * the camera case reuses the imageUri set before launch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case 1:
				{
					fromCamera = true;
					loadSelectedImage();
					break;
				}
				case 3:
				{
					fromCamera = false;
					imageUri = data.getData();
					loadSelectedImage();
					break;
				}
			}
		}
		
	}
	
	private void loadSelectedImage()
	{
		try
		{
			if (fromCamera) 
			{
				// The temporary capture is decoded from its path and then deleted, since the
				// bitmap is now held in memory.
				Bitmap bitmap = decodeScaledBitmap(imageUri.getPath(), screenWidth, screenHeight);
				cropView.setImageBitmap(bitmap);
				File file = new File(imageUri.getPath());
				if (file.exists()) file.delete();
				fromCamera = false;
			} 
			else 
			{
				// The DATA column gives a file path for media-store images; other providers can
				// return null there.
				String [] filePathColumn = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
				String imgDecodableString;
				try {
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					imgDecodableString = cursor.getString(columnIndex);
				} finally {
					cursor.close();
				}
				// Providers such as cloud or downloads give no path; their content is copied to a
				// cache file.
				if (imgDecodableString == null) {
					File copy = new File(getCacheDir(), "picked_wallpaper");
					InputStream in = getContentResolver().openInputStream(imageUri);
					FileOutputStream out = new FileOutputStream(copy);
					// Copies in 8 KB chunks until read reports no more bytes; the fixed cache name
					// means each pick overwrites the last copy.
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; )
						out.write(buffer, 0, n);
					in.close();
					out.close();
					imgDecodableString = copy.getPath();
				}
			
				Bitmap bitmap = decodeScaledBitmap(imgDecodableString, screenWidth, screenHeight);
				cropView.setImageBitmap(bitmap);
			}
		}
		catch (Exception e)
		{
			// Any failure, including the RuntimeException from decodeScaledBitmap, shows a message
			// and closes the editor.
			Toast.makeText(getApplicationContext(), "Failed to load Image", Toast.LENGTH_LONG).show();
			MainActivity.this.finish();
		}
    } 
	
	/**
	 * Returns the MediaStore orientation in degrees for a URI, or -1 when the query does not
	 * return exactly one row.
	 */
	public static int getImageOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        try {
            if (cursor.getCount() != 1) {
                return -1;
            }

            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
	}
	
	/* Large Image Loading */
    public Bitmap decodeScaledBitmap(String filePath, int width, int height)
    {
    	// Decodes a file to fit inside width x height with rotation corrected: a bounds-only pass
    	// reads the size, rotation comes from EXIF or MediaStore, inSampleSize reduces the decode,
    	// the bitmap is rotated, then scaled to fit. Example: a 4000 x 3000 photo rotated 90 on a
    	// 1080 x 1920 screen counts as 3000 x 4000, max(2.78, 2.08) gives inSampleSize 2, decoding
    	// 2000 x 1500, rotated to 1500 x 2000, then divided by 1.389 to 1080 x 1440.
    	Bitmap bitmap = null;
    	
    	try
    	{
    		int orientationInDegrees = 0;
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		// inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
    		options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            
            ExifInterface exif = new ExifInterface(filePath);
            
            // Only the 90, 180 and 270 EXIF tags are mapped; any other value leaves 0.
            if(fromCamera) {
				int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				
				if (rotation == ExifInterface.ORIENTATION_ROTATE_90)
				{
					orientationInDegrees = 90;
				}
				else if (rotation == ExifInterface.ORIENTATION_ROTATE_180)
				{
					orientationInDegrees = 180;
				}
				else if (rotation == ExifInterface.ORIENTATION_ROTATE_270)
				{
					orientationInDegrees = 270;
				}
            }
            else {
            	orientationInDegrees = getImageOrientation(this, imageUri);
            }

			int orgWidth = 0, orgHeight = 0;

			// A 90 or 270 rotation swaps the sides, so the sizes compared with the screen are
			// those after rotation.
			if(orientationInDegrees == 90 || orientationInDegrees == 270) {
				orgWidth = options.outHeight;
				orgHeight = options.outWidth;
			}
			else
			{
				orgWidth = options.outWidth;
				orgHeight = options.outHeight;
			}

			if (orgWidth > width || orgHeight > height)
			{
				float scaleW = (float) orgWidth / width;
				float scaleH = (float) orgHeight / height;
				float scale = Math.max(scaleW, scaleH);
				
				options.inJustDecodeBounds = false;
				// The cast truncates the ratio, and the decoder rounds inSampleSize down to a
				// power of two, so a ratio below 2 decodes at full size.
				options.inSampleSize = (int)scale;
	
				bitmap = BitmapFactory.decodeFile(filePath, options);
			}
			else
			{
				bitmap = BitmapFactory.decodeFile(filePath);
			}
			
			
			// -1 from getImageOrientation and 0 both skip the rotation.
			if (orientationInDegrees > 0)
			{
				Matrix matrix = new Matrix();
				matrix.postRotate(orientationInDegrees);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			// Dividing by the larger ratio keeps the aspect and fits both sides inside width x
			// height; a ratio below 1 scales smaller images up.
			if (bitmapWidth != width || bitmapHeight != height)
			{
				float scaleW = (float) bitmapWidth / width;
				float scaleH = (float) bitmapHeight / height;
				float scale = Math.max(scaleW, scaleH);
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmapWidth / scale), (int) (bitmapHeight / scale), true);
			}
			
    	}
    	catch (Exception ex)
    	{
    		// loadSelectedImage reports the failure instead of showing no image.
    		throw new RuntimeException(ex);
    	}
		return bitmap;
    }
    
    /**
     * Euclid's algorithm: gcd(1080, 1920) steps through (840, 1080), (240, 840), (120, 240), (0,
     * 120) and returns 120; gcd(0, y) returns y.
     */
    private int gcd(int x, int y)
    {
    	return (x == 0) ? y : gcd(y % x, x);
    }

}
