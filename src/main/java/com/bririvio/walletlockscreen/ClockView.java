/*
 * Draws the time, the date and the battery level as three stacked lines, each shrunk until it fits
 * the view width. The battery receiver registered in the constructor updates batteryText. A timer
 * started on attach rebuilds the time and date every 500 ms on its own thread and asks for a
 * redraw only when the time text changes. Detaching unregisters the receiver and cancels the
 * timer.
 */
package com.bririvio.walletlockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.widget.ImageView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ClockView extends ImageView {

	private Typeface typeface;
	Context context;
	private Paint paint;
	private String dateText = "";
	private String timeText = "";
	private String lastTimeText = "";
	private String batteryText = "";
	private Rect textBounds;
	private String theme;
	BroadcastReceiver batteryReceiver;
	/**
	 * Started on attach and cancelled on detach, so a view attached again runs one timer.
	 */
	private Timer timer;

	public ClockView(Context context, Typeface typeface, String theme) {
		super(context);
		this.context = context;
		paint = new Paint(Paint.LINEAR_TEXT_FLAG);
		this.typeface = typeface;
		textBounds = new Rect();
		this.theme = theme;

		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once; a
		// missing level extra shows as 0%.
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				int level= intent.getIntExtra("level", 0);
				batteryText = String.valueOf(level)+"%";
				postInvalidate();
			}
		};

		context.registerReceiver(batteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregistering throws if the receiver is not registered, so that error is swallowed.
		try {
			if(batteryReceiver != null){
				context.unregisterReceiver(batteryReceiver);
			}
		} catch (Exception e) {
		}
		if (timer != null)
			timer.cancel();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		try {
			timer = new Timer();
			// The first run comes after 1 ms and then every 500 ms; the texts are written on the
			// timer thread and read by onDraw on the UI thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					dateText = DateFormat.format("E, dd MMM", new Date())
							.toString();
					timeText = DateFormat.format("hh:mm aa", new Date())
							.toString();

					try {
						// The time text has minute precision, so most ticks skip the redraw.
						if (!lastTimeText.equals(timeText)) {
							postInvalidate();
						}
						lastTimeText = timeText;
					} catch (Exception e) {
						// Unable to validate time text
						timeText = "";
					}

				}
			}, 1, 500);

		} catch (Exception e) {

		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		AppUtils.log("WLS", "Painting content");
		try {
			int maxWidth = getWidth();

			// TIME
			int newTop = 0;
			int newLeft = 0;

			// Other themes leave the paint colour as it was.
			if (theme.equals("Prison")) {
				paint.setColor(Color.WHITE);
			} else if (theme.equals("Creepy_Door")) {
				paint.setColor(Color.WHITE);
			} else if (theme.equals("GlassWindow")) {
				paint.setColor(Color.WHITE);
			}

			paint.setTypeface(this.typeface);
			paint.setTextSize(300);

			// Shrinks from 300 one unit at a time until the text width is at most the view width;
			// empty text fits at once.
			while (paint.measureText(timeText) > maxWidth) {
				paint.setTextSize(paint.getTextSize() - 1);
			}

			int offset = 5;

			// Height comes from the first five characters only; text shorter than that, such as
			// the empty time before the first tick, throws, and the catch logs it and stops
			// drawing.
			paint.getTextBounds(timeText, 0, offset, textBounds);

			canvas.drawText(timeText, newLeft, newTop + textBounds.height()
					+ offset, paint);

			newTop += (textBounds.height() + offset);

			// DATE
			if (theme.equals("GlassWindow")) {
				paint.setColor(Color.WHITE);
			} else if (theme.equals("Creepy_Door")) {
				paint.setColor(Color.BLACK);
			} else if (theme.equals("Prison")) {
				paint.setColor(Color.WHITE);
			}

			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextSize(300);
			int gap = 10;

			while (paint.measureText(dateText) > maxWidth) {
				paint.setTextSize(paint.getTextSize() - 1);
			}

			paint.getTextBounds(dateText, 0, offset, textBounds);

			canvas.drawText(dateText, newLeft, newTop + textBounds.height()
					+ gap, paint);

			newTop += (textBounds.height() + gap);

			// BATTERY
			if (theme.equals("GlassWindow")) {
				paint.setColor(Color.WHITE);
			} else if (theme.equals("Creepy_Door")) {
				paint.setColor(0xFF330000);
			} else if (theme.equals("Prison")) {
				paint.setColor(Color.RED);
			}
			
			// For the Prison theme the battery text is fitted to 20 pixels less than the view
			// width.
			if(theme.equals("Prison")){
				maxWidth -=20;
			}

			offset = 2;
			paint.setTypeface(this.typeface);
			paint.setTextSize(300);
			gap = 10;

			while (paint.measureText(batteryText) > maxWidth) {
				paint.setTextSize(paint.getTextSize() - 1);
			}

			// Two characters are measured here, so the battery line needs at least two, which even
			// a level shown as "5%" has.
			paint.getTextBounds(batteryText, 0, offset, textBounds);

			canvas.drawText(batteryText, newLeft, newTop + textBounds.height()
					+ gap, paint);

		} catch (Exception e) {
			AppUtils.log("WLS/TRY", e.getMessage());
		}

	}

}
