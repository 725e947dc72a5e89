/*
 * Checks the top apps screen against ads placed in StartAppNativeAd.available, a static list that
 * each test fills before it builds the screen. With three ads the screen fills three cards, hides
 * the fourth card and the loading text, and a tap on a card counts one impression and one click on
 * that card's ad and on no other. With no ads it shows the sorry text and hides the cards.
 */
package com.bririvio.walletlockscreen;

import static com.bririvio.walletlockscreen.Host.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The top apps screen: a card per native ad, reporting taps. */
@RunWith(RobolectricTestRunner.class)
public class TopTenAppsTest {

    @After
    public void noAds() {
        // The list is static and shared by every test in the run, so without this the ads of one
        // test would still be offered to the next.
        StartAppNativeAd.available.clear();
    }

    private static String text(TopTenApps screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void adsFillCardsAndTapReportsImpressionAndClick() {
        // Ratings are 3.96 plus a tenth per ad: ad 2 gets 3.96 + 0.2 = 4.16, which its card shows
        // rounded to one decimal as 4.2.
        for (int i = 1; i <= 3; i++)
            StartAppNativeAd.available.add(new NativeAdDetails("App " + i, 3.96f + i / 10f, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        TopTenApps screen = Robolectric.buildActivity(TopTenApps.class).setup().get();
        settle();

        assertEquals(View.GONE, screen.findViewById(R.id.tvLoading).getVisibility());
        assertEquals("App 2", text(screen, R.id.adTvTitle2));
        assertEquals("4.2", text(screen, R.id.adTvRating2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cvAd3).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.cvAd4).getVisibility());

        screen.findViewById(R.id.cvAd2).performClick();
        // Cards count from 1 and the list from 0, so card 2 belongs to the ad at index 1.
        NativeAdDetails tapped = StartAppNativeAd.available.get(1);
        assertEquals(1, tapped.impressions);
        assertEquals(1, tapped.clicks);
        assertEquals(0, StartAppNativeAd.available.get(2).clicks);
    }

    @Test
    public void noAdsSaysSorry() {
        TopTenApps screen = Robolectric.buildActivity(TopTenApps.class).setup().get();
        settle();
        assertEquals("Sorry...No apps found at this moment.", text(screen, R.id.tvLoading));
        assertEquals(View.GONE, screen.findViewById(R.id.cvAd1).getVisibility());
    }
}
