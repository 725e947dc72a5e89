/*
 * Adapts an array of image URLs to square grid cells, each loaded and centre-cropped by Picasso
 * with a loader placeholder.
 */
package com.bririvio.walletlockscreen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class ImageAdapter extends BaseAdapter {

	private Context context;
	/**
	 * A third of the screen width less 10 pixels, e.g. 350 on a 1080-pixel screen; cells are
	 * square.
	 */
	int cellWidth = (Resources.getSystem().getDisplayMetrics().widthPixels/3)-10;
	int cellHeight = cellWidth;
	int count = 0;
	public String[] urls = null;
	
	public Object getItem(int pos) {
		return getUrl(pos);
	}
	
	public ImageAdapter(Context context, String[] urls, int count) {
		this.context = context;
		this.count = count;
		this.urls = urls;
	}

	/**
	 * Reports the count given to the constructor, not the array length, so that count must not
	 * exceed urls.length or getUrl throws.
	 */
	public int getCount() {
		return count;
	}
	
	public String getUrl(int pos) {
		return urls[pos];
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		
        ImageView imageView;
        // Recycled cells keep their size, padding and background; Picasso's into replaces any
        // earlier request on the same view.
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setPadding(8, 8, 8, 8);
            imageView.setBackgroundColor(Color.argb(50, 0, 0, 0));
        } else {
            imageView = (ImageView) convertView;
        }

		String url = getUrl(position);
		
		Picasso.with(context)
		.load(url)
		.resize(cellWidth, cellHeight)
		.placeholder(R.drawable.loader)
		.centerCrop()
		.into(imageView);

		return imageView;
	}
	
}
