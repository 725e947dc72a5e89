/*
 * Shows up to ten native ads as app cards. onCreate inflates the layout, and initViews hides all
 * ten cards before ten ads are requested with 150x150 images fetched automatically. When the ads
 * arrive, adListener fills card N from the ad at index N-1, makes that card visible and tags it
 * with the index. If the list is empty or the request fails, the loading text shows a message
 * instead. A tap reads the tag back to choose the ad, then reports an impression and a click.
 * currentAd is shared, overwritten by both the fill loop and the tap handler.
 */
package com.bririvio.walletlockscreen;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.NativeAdPreferences;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;

public class TopTenApps extends Activity implements View.OnClickListener {

	/**
	 * Stays visible until a non-empty ad list arrives; after an empty or failed load it is reused
	 * for the apology message.
	 */
	TextView loadingText;

	private NativeAdDetails currentAd = null;
	/**
	 * Built during field initialisation with this activity as context, so it exists before
	 * onCreate runs.
	 */
	private StartAppNativeAd nativeAd = new StartAppNativeAd(this);
	/**
	 * Null until onReceiveAd runs; a card's tag is its index into this list.
	 */
	private ArrayList<NativeAdDetails> nativeAds;


	/**
	 * Each numbered card, title, rating and image form one group; group n shows the ad at index
	 * n-1.
	 */
	CardView card1,card2,card3,card4,card5,card6,card7,card8,card9,card10;
	TextView title1,title2,title3,title4,title5,title6,title7,title8,title9,title10;
	TextView rating1,rating2,rating3,rating4,rating5,rating6,rating7,rating8,rating9,rating10;
	ImageView image1,image2,image3,image4,image5,image6,image7,image8,image9,image10;

	@Override
	public void onClick(View v) {
		// Only cards are registered with this listener, and only after they get an index tag.
		if (v instanceof CardView) {
			// The tag holds the list index set in onReceiveAd, so card3, tagged 2, selects
			// nativeAds.get(2).
			int id = (Integer) v.getTag();
			currentAd = nativeAds.get(id);
			// Each tap sends an impression just before freeAppClick sends the click for the same
			// ad.
			currentAd.sendImpression(this);
			freeAppClick(v);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain tvLoading and every id looked up in initViews, or the calls that
		// follow fail on a null view.
		setContentView(R.layout.amazin_apps);

		loadingText = (TextView) findViewById(R.id.tvLoading);


		// Cards are hidden before the load starts, so any card that gets no ad stays hidden.
		initViews();
		// Ten ads are requested to match the ten card slots; bitmaps are downloaded automatically
		// so getImageBitmap can be used directly when filling the cards.
		nativeAd.loadAd(new NativeAdPreferences().setAdsNumber(10)
				.setAutoBitmapDownload(true)
				.setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE150X150), adListener);
	}


	/**
	 * Looks up the card, title, rating and image views of all ten groups and hides every card.
	 */
	private void initViews(){
		card1 = (CardView) findViewById(R.id.cvAd1);
		card1.setVisibility(View.GONE);

		title1 = (TextView) findViewById(R.id.adTvTitle1);
		rating1 = (TextView) findViewById(R.id.adTvRating1);
		image1 = (ImageView) findViewById(R.id.adImg1);

		card2 = (CardView) findViewById(R.id.cvAd2);
		card2.setVisibility(View.GONE);

		title2 = (TextView) findViewById(R.id.adTvTitle2);
		rating2 = (TextView) findViewById(R.id.adTvRating2);
		image2 = (ImageView) findViewById(R.id.adImg2);

		card3 = (CardView) findViewById(R.id.cvAd3);
		card3.setVisibility(View.GONE);
		title3 = (TextView) findViewById(R.id.adTvTitle3);
		rating3 = (TextView) findViewById(R.id.adTvRating3);
		image3 = (ImageView) findViewById(R.id.adImg3);

		card4 = (CardView) findViewById(R.id.cvAd4);
		card4.setVisibility(View.GONE);

		title4 = (TextView) findViewById(R.id.adTvTitle4);

		rating4 = (TextView) findViewById(R.id.adTvRating4);

		image4 = (ImageView) findViewById(R.id.adImg4);

		card5 = (CardView) findViewById(R.id.cvAd5);
		card5.setVisibility(View.GONE);

		title5 = (TextView) findViewById(R.id.adTvTitle5);

		rating5 = (TextView) findViewById(R.id.adTvRating5);

		image5 = (ImageView) findViewById(R.id.adImg5);

		card6 = (CardView) findViewById(R.id.cvAd6);
		card6.setVisibility(View.GONE);

		title6 = (TextView) findViewById(R.id.adTvTitle6);

		rating6 = (TextView) findViewById(R.id.adTvRating6);

		image6 = (ImageView) findViewById(R.id.adImg6);

		card7 = (CardView) findViewById(R.id.cvAd7);
		card7.setVisibility(View.GONE);

		title7 = (TextView) findViewById(R.id.adTvTitle7);
		rating7 = (TextView) findViewById(R.id.adTvRating7);

		image7 = (ImageView) findViewById(R.id.adImg7);

		card8 = (CardView) findViewById(R.id.cvAd8);
		card8.setVisibility(View.GONE);
		title8 = (TextView) findViewById(R.id.adTvTitle8);

		rating8 = (TextView) findViewById(R.id.adTvRating8);

		image8 = (ImageView) findViewById(R.id.adImg8);

		card9 = (CardView) findViewById(R.id.cvAd9);
		card9.setVisibility(View.GONE);

		title9 = (TextView) findViewById(R.id.adTvTitle9);

		rating9 = (TextView) findViewById(R.id.adTvRating9);

		image9 = (ImageView) findViewById(R.id.adImg9);

		card10 = (CardView) findViewById(R.id.cvAd10);
		card10.setVisibility(View.GONE);

		title10 = (TextView) findViewById(R.id.adTvTitle10);

		rating10 = (TextView) findViewById(R.id.adTvRating10);

		image10 = (ImageView) findViewById(R.id.adImg10);

	}


	/**
	 * The view argument is not used. The null check means a click is reported only once an ad has
	 * been chosen.
	 */
	public void freeAppClick(View v) {
		
		if (currentAd != null) {
			currentAd.sendClick(this);
		}
	}



	/**
	 * Callback for the load started in onCreate; it reads the results from nativeAd rather than
	 * from the ad argument.
	 */
	private AdEventListener adListener = new AdEventListener() {

		public void onReceiveAd(Ad ad) {
			nativeAds = nativeAd.getNativeAds();

			// An empty list keeps the loading text visible and shows the message in the else
			// branch.
			if (nativeAds.size() > 0) {

				loadingText.setVisibility(View.GONE);


				for (int i = 0; i < nativeAds.size(); i++) {

					// Overwrites the shared currentAd on each pass; onClick sets it again before
					// it is used.
					currentAd = nativeAds.get(i);


					// A null entry leaves its card hidden, and later ads still map to their own
					// cards by index.
					if (currentAd != null) {

						// The index picks the card group: i = 0 fills card1 and i = 9 fills
						// card10. An index of 10 or more matches no case and is not shown.
						switch (i) {
						case 0:

							card1.setVisibility(View.VISIBLE);
							// Stores the list index that onClick unboxes to find this ad again.
							card1.setTag(i);
							card1.setOnClickListener(TopTenApps.this);
							title1.setText(currentAd.getTitle());
							// The title, rating and image are made non-clickable and non-focusable
							// so a tap on them falls through to the card's listener.
							title1.setClickable(false);
							title1.setFocusable(false);
							// Formats the rating with one decimal in the default locale, e.g. 4.56
							// becomes "4.6".
							rating1.setText(String.format("%.1f",
									currentAd.getRating()));
							rating1.setClickable(false);
							rating1.setFocusable(false);
							image1.setImageBitmap(currentAd.getImageBitmap());
							image1.setClickable(false);
							image1.setFocusable(false);
							break;

						case 1:

							card2.setVisibility(View.VISIBLE);
							card2.setTag(i);
							card2.setOnClickListener(TopTenApps.this);
							title2.setText(currentAd.getTitle());
							title2.setClickable(false);
							title2.setFocusable(false);
							rating2.setText(String.format("%.1f",
									currentAd.getRating()));
							rating2.setClickable(false);
							rating2.setFocusable(false);
							image2.setImageBitmap(currentAd.getImageBitmap());
							image2.setClickable(false);
							image2.setFocusable(false);


							break;

						case 2:



							card3.setVisibility(View.VISIBLE);
							card3.setTag(i);
							card3.setOnClickListener(TopTenApps.this);
							title3.setText(currentAd.getTitle());
							title3.setClickable(false);
							title3.setFocusable(false);
							rating3.setText(String.format("%.1f",
									currentAd.getRating()));
							rating3.setClickable(false);
							rating3.setFocusable(false);
							image3.setImageBitmap(currentAd.getImageBitmap());
							image3.setClickable(false);
							image3.setFocusable(false);

							break;
						case 3:

							card4.setVisibility(View.VISIBLE);
							card4.setTag(i);
							card4.setOnClickListener(TopTenApps.this);
							title4.setText(currentAd.getTitle());
							title4.setClickable(false);
							title4.setFocusable(false);
							rating4.setText(String.format("%.1f",
									currentAd.getRating()));
							rating4.setClickable(false);
							rating4.setFocusable(false);
							image4.setImageBitmap(currentAd.getImageBitmap());
							image4.setClickable(false);
							image4.setFocusable(false);

							break;

						case 4:

							card5.setVisibility(View.VISIBLE);
							card5.setTag(i);
							card5.setOnClickListener(TopTenApps.this);
							title5.setText(currentAd.getTitle());
							title5.setClickable(false);
							title5.setFocusable(false);
							rating5.setText(String.format("%.1f",
									currentAd.getRating()));
							rating5.setClickable(false);
							rating5.setFocusable(false);
							image5.setImageBitmap(currentAd.getImageBitmap());
							image5.setClickable(false);
							image5.setFocusable(false);

							break;

						case 5:

							card6.setVisibility(View.VISIBLE);
							card6.setTag(i);
							card6.setOnClickListener(TopTenApps.this);
							title6.setText(currentAd.getTitle());
							title6.setClickable(false);
							title6.setFocusable(false);
							rating6.setText(String.format("%.1f",
									currentAd.getRating()));
							rating6.setClickable(false);
							rating6.setFocusable(false);
							image6.setImageBitmap(currentAd.getImageBitmap());
							image6.setClickable(false);
							image6.setFocusable(false);


							break;

						case 6:


							card7.setVisibility(View.VISIBLE);
							card7.setTag(i);
							card7.setOnClickListener(TopTenApps.this);
							title7.setText(currentAd.getTitle());
							title7.setClickable(false);
							title7.setFocusable(false);
							rating7.setText(String.format("%.1f",
									currentAd.getRating()));
							rating7.setClickable(false);
							rating7.setFocusable(false);
							image7.setImageBitmap(currentAd.getImageBitmap());
							image7.setClickable(false);
							image7.setFocusable(false);


							break;

						case 7:

							card8.setVisibility(View.VISIBLE);
							card8.setTag(i);
							card8.setOnClickListener(TopTenApps.this);
							title8.setText(currentAd.getTitle());
							title8.setClickable(false);
							title8.setFocusable(false);
							rating8.setText(String.format("%.1f",
									currentAd.getRating()));
							rating8.setClickable(false);
							rating8.setFocusable(false);
							image8.setImageBitmap(currentAd.getImageBitmap());
							image8.setClickable(false);
							image8.setFocusable(false);


							break;

						case 8:

							card9.setVisibility(View.VISIBLE);
							card9.setTag(i);
							card9.setOnClickListener(TopTenApps.this);
							title9.setText(currentAd.getTitle());
							title9.setClickable(false);
							title9.setFocusable(false);
							rating9.setText(String.format("%.1f",
									currentAd.getRating()));
							rating9.setClickable(false);
							rating9.setFocusable(false);
							image9.setImageBitmap(currentAd.getImageBitmap());
							image9.setClickable(false);
							image9.setFocusable(false);

							break;
						case 9:

							card10.setVisibility(View.VISIBLE);
							card10.setTag(i);
							card10.setOnClickListener(TopTenApps.this);
							title10.setText(currentAd.getTitle());
							title10.setClickable(false);
							title10.setFocusable(false);
							rating10.setText(String.format("%.1f",
									currentAd.getRating()));
							rating10.setClickable(false);
							rating10.setFocusable(false);
							image10.setImageBitmap(currentAd.getImageBitmap());
							image10.setClickable(false);
							image10.setFocusable(false);

							break;
						}

					}

				}

			} else {
				// The request succeeded but returned no ads, so all cards stay hidden.
				loadingText.setText("Sorry...No apps found at this moment.");
			}

		}

		public void onFailedToReceiveAd(Ad ad) {

			// On failure nativeAds is left unchanged and the cards keep the hidden state set in
			// initViews.
			loadingText.setText("Sorry...No apps found at this moment.");
		}
	};

}
