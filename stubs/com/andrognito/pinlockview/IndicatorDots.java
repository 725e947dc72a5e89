// Stand-in for the PIN pad library's indicator: a row of dots, one filled per digit entered.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorDots extends View {

    /**
     * Size, gap and colours are fixed here; the library's IndicatorDots takes dot diameter,
     * spacing and fill drawables from XML attributes.
     */
    private static final int SIZE = 24;
    private static final int GAP = 16;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int filled;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3);
    }

    void setFilled(int count) {
        filled = count;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(PinLockView.PIN_LENGTH * (SIZE + GAP), SIZE + GAP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < PinLockView.PIN_LENGTH; i++) {
            paint.setStyle(i < filled ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(i < filled ? Color.rgb(41, 128, 185) : Color.GRAY);
            canvas.drawCircle(i * (SIZE + GAP) + (SIZE + GAP) / 2f, (SIZE + GAP) / 2f, SIZE / 2f, paint);
        }
    }
}
