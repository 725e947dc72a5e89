/*
 * Draws a chain lock screen: two chain drawables, a wallpaper cut by a mask whose lower edge
 * follows the drag, and a chain handle the user pulls down. Bitmaps are decoded for the view size
 * in prepareBitmaps, called from onSizeChanged, and freed together with the sound pool in
 * releaseBitmaps on detach. onTouchEvent starts a drag only inside hitRect, which onDraw sets,
 * moves dragY and chainBottom on each move event and calls tryUnlock. tryUnlock either marks the
 * view unlocked and calls onUnlock, or plays a sound and vibrates. The style preference, read in
 * the constructor, picks which drawables are used.
 */
package com.bririvio.walletlockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

/**
 * A view that draws a chain slider lock. The chain is dragged down to
 * unlock; a drag that does not reach far enough plays a sound and vibrates.
 */
public class ChainLockView extends View {

	/**
	 * Preference value read in the constructor; "brown" selects the brown chain and mask assets,
	 * any other value uses the _n variants, and prepareBitmaps maps each known name to its
	 * wallpaper drawable.
	 */
	String style = "black";

	private SoundPool soundPool;

	private int soundId;

	Bitmap chainBitmap;
	Bitmap maskBitmap;
	Bitmap wallpaperBitmap;
	Bitmap spareBitmap;
	Bitmap scratchBitmap;

	Drawable leftChain;
	Drawable rightChain;

	/**
	 * Set by a down touch inside hitRect and cleared on up; move events drag the chain only while
	 * it is set.
	 */
	boolean dragging = false;
	/**
	 * Top of the chain handle in view pixels; chainBottom is that top plus the handle height, and
	 * the mask and both chain drawables are placed relative to chainBottom.
	 */
	int dragY = 0;
	int chainBottom = 0;
	int chainX = 0;
	/**
	 * Rebuilt around the handle on every draw; it is null until the first draw, so no drag can
	 * start before then.
	 */
	Rect hitRect = null;
	/**
	 * Once true, onTouchEvent ignores all input until reset clears it.
	 */
	boolean unlocked = false;

	int screenWidth;
	int screenHeight;
	private Vibrator vibrator;
	private Context context;
	boolean vibrationEnabled;
	boolean soundEnabled;

	public ChainLockView(Context context) {
		super(context);
		this.context = context;
		vibrationEnabled = AppUtils.getBoolean("enable_vibration", true, getContext());		
		soundEnabled = AppUtils.getBoolean("enable_sound", true, getContext());		

		// At most one stream plays at a time; load runs asynchronously, so a play call made before
		// loading completes may produce no sound.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		soundId = soundPool.load(getContext() , R.raw.zipo, 1);
		style = AppUtils.getString("lock_list", "black", getContext());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		prepareBitmaps();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		releaseBitmaps();
	}

	private void prepareBitmaps() {

		// Width and height are captured from the first layout; later size changes keep these
		// values, while any bitmap that is null is decoded again at this size.
		if (screenWidth == 0)
			screenWidth = getWidth();
		if (screenHeight == 0)
			screenHeight = getHeight();

		if (leftChain == null) {
			if(style.equals("brown")){
				leftChain = getResources().getDrawable(R.drawable.chain_left);
			}else{
				leftChain = getResources().getDrawable(R.drawable.chain_left_n);
				
			}
		}

		if (rightChain == null) {
			if(style.equals("brown")){
				rightChain = getResources()
						.getDrawable(R.drawable.chain_right);
			}else{
				rightChain = getResources()
						.getDrawable(R.drawable.chain_right_n);
				
			}
		}

		if (maskBitmap == null) {
			if(style.equals("brown")){
				maskBitmap = decodeScaledBitmap(R.drawable.chain_mask, screenWidth,
					screenHeight);				
			}else{
				maskBitmap = decodeScaledBitmap(R.drawable.chain_mask_n, screenWidth,
						screenHeight);
			}
			// Decoding only subsamples by whole factors, so the result is scaled again to exactly
			// the view size.
			maskBitmap = Bitmap.createScaledBitmap(maskBitmap, screenWidth,
					screenHeight, true);
		}

		if (wallpaperBitmap == null) {

			if(style.equals("brown"))
				wallpaperBitmap = decodeScaledBitmap(R.drawable.chain_back, screenWidth,
						screenHeight);
			else if(style.equals("red"))
				wallpaperBitmap = decodeScaledBitmap(R.drawable.red, screenWidth,
						screenHeight);
			else if(style.equals("blue"))
				wallpaperBitmap = decodeScaledBitmap(R.drawable.blue, screenWidth,
						screenHeight);
			else if(style.equals("green"))
				wallpaperBitmap = decodeScaledBitmap(R.drawable.green, screenWidth,
						screenHeight);
			else if(style.equals("yellow"))
				wallpaperBitmap = decodeScaledBitmap(R.drawable.yellow, screenWidth,
						screenHeight);
			else if(style.equals("white"))
				wallpaperBitmap = decodeScaledBitmap(R.drawable.white, screenWidth,
						screenHeight);
			else if(style.equals("black"))
				wallpaperBitmap = decodeScaledBitmap(R.drawable.black, screenWidth,
						screenHeight);

			else if(style.equals("yell"))
				wallpaperBitmap = decodeScaledBitmap(R.drawable.new_yell, screenWidth,
						screenHeight);
			else if(style.equals("catlove"))
				wallpaperBitmap = decodeScaledBitmap(R.drawable.new_cat_love, screenWidth,
						screenHeight);
			else if(style.equals("letsrock"))
				wallpaperBitmap = decodeScaledBitmap(R.drawable.new_letsrock, screenWidth,
						screenHeight);

			else if(style.equals("custom")){
				// The custom wallpaper is read from the external storage root, subsampled near view
				// size, with nowall as the fallback when it is missing or does not decode. The
				// chainmiddle image is then drawn over it at view size.
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WalletWallpaper.jpg");
				if(file.exists()){
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getPath(), options);
					// Whole-number ratio of image to view, e.g. a 2160x3840 photo on a 1080x1920
					// view gives max(2, 2) = 2; a ratio below 1 leaves the decoder at full size.
					options.inSampleSize = Math.max(options.outWidth / screenWidth, options.outHeight / screenHeight);
					options.inJustDecodeBounds = false;
					wallpaperBitmap = BitmapFactory.decodeFile(file.getPath(), options);
				}
				if(wallpaperBitmap == null){
				    wallpaperBitmap = decodeScaledBitmap(R.drawable.nowall, screenWidth,
							screenHeight);
				}

				Bitmap chainMiddleBitmap = decodeScaledBitmap(R.drawable.chainmiddle, screenWidth,
						screenHeight);
				chainMiddleBitmap = Bitmap.createScaledBitmap(chainMiddleBitmap, screenWidth,
						screenHeight, true);
				wallpaperBitmap = Bitmap.createScaledBitmap(wallpaperBitmap, screenWidth,
						screenHeight, true);
				wallpaperBitmap = overlayBitmaps(wallpaperBitmap, chainMiddleBitmap);
				
			}

			// The custom wallpaper is already scaled and overlaid above; every other style is
			// stretched to the view size here.
			if(!style.equals("custom")){
				wallpaperBitmap = Bitmap.createScaledBitmap(wallpaperBitmap, screenWidth,
						screenHeight, true);				
			}
		}

		// The handle is a seventh of the view width wide and twice the width over divide tall, so
		// a 1080x1920 view uses 7 and gets 154x308; views under 900 pixels tall use 6 and get a
		// taller handle.
		int divide = 6;
		if(screenHeight < 900){
			divide = 6;
		}else{
			divide = 7;
		}
		
		if (chainBitmap == null) {
			chainBitmap = decodeScaledBitmap(R.drawable.chain, screenWidth / 7,
					(screenWidth * 2) / divide);
			chainBitmap = Bitmap.createScaledBitmap(chainBitmap, screenWidth / 7,
					(screenWidth * 2) / divide, true);
		}
	}
	
	private void playSound(float ratio) {
		if(soundEnabled)
		soundPool.play(soundId, 1, 1, 0, 0, 1 + (0 * ratio));
	}

	public boolean tryUnlock() {

		// The unlock threshold is 80% of the view height, e.g. dragY of 1536 or more on a
		// 1920-pixel view; each move event short of it plays the sound and vibrates again.
		if (dragY >= screenHeight * 0.80f) {
			unlocked = true;
			onUnlock();
			return true;
		} else {
			playSound(dragY);
			vibrate(40);
			return false;
		}

	}

	/**
	 * Hook run when the threshold is reached; it does nothing here, and subclasses can override it
	 * to act on the unlock.
	 */
	public void onUnlock() {
	}

	private void vibrate(long ms) {
		if (!vibrationEnabled)
			return;

		// The vibrator service is looked up on first use and kept.
		if (vibrator == null) {
			vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
		}

		vibrator.vibrate(ms);
	}

	/**
	 * Recycles each decoded bitmap and nulls its field so prepareBitmaps decodes it again on the
	 * next size change; the drawables are kept, and the sound pool is released as well.
	 */
	public void releaseBitmaps() {
		if (chainBitmap != null) {
			chainBitmap.recycle();
			chainBitmap = null;
		}
		if (maskBitmap != null) {
			maskBitmap.recycle();
			maskBitmap = null;
		}
		if (wallpaperBitmap != null) {
			wallpaperBitmap.recycle();
			wallpaperBitmap = null;
		}
		if (spareBitmap != null) {
			spareBitmap.recycle();
			spareBitmap = null;
		}
		if (scratchBitmap != null) {
			scratchBitmap.recycle();
			scratchBitmap = null;
		}
		
		if (soundPool != null) {
			soundPool.release();
		}	

	}

	/**
	 * Subsamples a resource toward dw by dh before decoding: the ratios are integer quotients, and
	 * the larger is used when either exceeds 1, e.g. a 2000x1000 image for 480x800 gives rw 4, rh
	 * 1 and inSampleSize 4. dw and dh must be nonzero or the division throws.
	 */
	public Bitmap decodeScaledBitmap(int src, int dw, int dh) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), src, options);
		int rw = (int) Math.ceil(options.outWidth / dw);
		int rh = (int) Math.ceil(options.outHeight / dh);
		if (rw > 1 || rh > 1) {
			if (rw > rh)
				options.inSampleSize = rw;
			else
				options.inSampleSize = rh;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(getResources(), src, options);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// The left chain is 345/480 of the view width wide and the full view height tall, with its
		// bottom at chainBottom; on a 480-wide view it spans x from -56 to 289, so part of it lies
		// off-screen to the left.
		int leftDX = ((screenWidth / 2) - ((345 * screenWidth) / 480) + screenWidth / 10) + 1;
		int leftDY = chainBottom - screenHeight;
		leftChain.setBounds(leftDX, leftDY, leftDX + (345 * screenWidth) / 480, leftDY
				+ screenHeight);
		leftChain.draw(canvas);

		// The right chain has the same size, shifted so that on a 480-wide view it spans x from
		// 184 to 529.
		int rightDX = (screenWidth - (345 * screenWidth) / 480 + screenWidth / 10) + 1;
		int rightDY = chainBottom - screenHeight;
		rightChain.setBounds(rightDX, rightDY, rightDX + (345 * screenWidth) / 480, rightDY
				+ screenHeight);
		rightChain.draw(canvas);

		// Mask and wallpaper are composited in an offscreen layer so SRC_OUT combines only those
		// two and leaves the chains already drawn untouched.
		int sc = canvas.saveLayer(0, 0, screenWidth, screenHeight, null,
				Canvas.ALL_SAVE_FLAG);

		Paint paint = new Paint();
		paint.setFilterBitmap(false);

		// The mask's bottom edge sits at chainBottom; SRC_OUT then keeps wallpaper pixels only
		// where the mask left the layer transparent, so the hidden part of the wallpaper follows
		// chainBottom down.
		canvas.drawBitmap(maskBitmap, 0, chainBottom - screenHeight, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

		canvas.drawBitmap(wallpaperBitmap, 0, 0, paint);

		paint.setXfermode(null);
		canvas.restoreToCount(sc);

		// The handle is centred horizontally, and its top never goes above y 1, even when dragY is
		// zero or negative.
		chainX = (screenWidth - chainBitmap.getWidth()) / 2;
		int chainDrawY = dragY > 0 ? dragY : 1;
		hitRect = new Rect(chainX, chainDrawY, chainX + chainBitmap.getWidth(),
				chainDrawY + chainBitmap.getHeight());
		canvas.drawBitmap(chainBitmap, chainX, chainDrawY, null);
	}

	/**
	 * Draws bmp2 over bmp1 at the origin into a new bitmap with bmp1's size and config; the inputs
	 * are left as they are.
	 */
	private Bitmap overlayBitmaps(Bitmap bmp1, Bitmap bmp2) {
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, new Matrix(), null);
		canvas.drawBitmap(bmp2, new Matrix(), null);
		return bmOverlay;
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (unlocked)
			return true;
		final int action = event.getAction();
		float x = event.getRawX();
		float y = event.getRawY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (hitRect != null)
				if (hitRect.contains((int) x, (int) y))
					dragging = true;
			break;
		case MotionEvent.ACTION_UP:
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				// Centres the handle on the finger: a raw y of 1000 with a 308-pixel handle gives
				// dragY 846 and chainBottom 1154.
				dragY = (int) y - (chainBitmap.getHeight() / 2);
				chainBottom = dragY + chainBitmap.getHeight();

				// After a successful unlock the view is not redrawn here.
				if (!tryUnlock()) {
					invalidate();
				}
			}
			break;
		}
		return true;
	}
	
	/**
	 * Returns the view to the locked starting state; bitmaps and drawables stay as prepared.
	 */
	public void reset() {
		unlocked = false;
		dragging = false;
		dragY = 0;
		chainBottom = 0;
		chainX = 0;
		hitRect = null;
		unlocked = false;
		invalidate();
	}

}
