// Stand-in for the cropper library's CropImageView: shows the picture with a frame over the
// largest centred part in the set ratio, and crops that part.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The frame here cannot be dragged or resized, so getCroppedImage always returns the largest
 * centred part in the ratio; the library lets the user move and resize the crop window by touch.
 */
public class CropImageView extends FrameLayout {

    private final ImageView imageView;
    private final Frame frame;
    private Bitmap bitmap;
    private int guidelines;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixedAspectRatio;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frame = new Frame(context);
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getImgView() {
        return imageView;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        frame.invalidate();
    }

    /** 0: no guidelines; otherwise the frame is split in thirds. */
    public void setGuidelines(int guidelines) {
        // Any nonzero value draws the lines at all times, whereas the library tells 1 (lines only
        // while touching) apart from 2 (lines always).
        this.guidelines = guidelines;
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null)
            return null;
        Rect crop = cropRect(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    /** The largest centred part of a width x height picture in the set ratio. */
    private Rect cropRect(int width, int height) {
        int w = width;
        int h = height;
        if (fixedAspectRatio) {
            if ((long) width * aspectRatioY > (long) height * aspectRatioX)
                w = (int) ((long) height * aspectRatioX / aspectRatioY);
            else
                h = (int) ((long) width * aspectRatioY / aspectRatioX);
        }
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    /** Darkens the picture outside the crop and outlines it. */
    private class Frame extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Frame(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null)
                return;
            RectF shown = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            imageView.getImageMatrix().mapRect(shown);
            shown.offset(imageView.getLeft(), imageView.getTop());
            Rect crop = cropRect(Math.round(shown.width()), Math.round(shown.height()));
            crop.offset(Math.round(shown.left), Math.round(shown.top));

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(150, 0, 0, 0));
            canvas.drawRect(shown.left, shown.top, shown.right, crop.top, paint);
            canvas.drawRect(shown.left, crop.bottom, shown.right, shown.bottom, paint);
            canvas.drawRect(shown.left, crop.top, crop.left, crop.bottom, paint);
            canvas.drawRect(crop.right, crop.top, shown.right, crop.bottom, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(3);
            canvas.drawRect(crop, paint);
            if (guidelines != 0) {
                paint.setStrokeWidth(1);
                for (int i = 1; i < 3; i++) {
                    float x = crop.left + crop.width() * i / 3f;
                    float y = crop.top + crop.height() * i / 3f;
                    canvas.drawLine(x, crop.top, x, crop.bottom, paint);
                    canvas.drawLine(crop.left, y, crop.right, y, paint);
                }
            }
        }
    }
}
