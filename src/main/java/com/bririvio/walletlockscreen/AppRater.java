package com.bririvio.walletlockscreen;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Decides when to ask for a rating, keeping a launch counter and the first-launch time in the
 * "apprater" preferences.
 */
public class AppRater {
    /**
     * Counts launches and shows the rating dialog once enough launches have passed.
     */
    public static void showRateIfNeeded(final Context context) {
        // Get shared preferences
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        // Do nothing if the user chose not to be asked again
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        // Increment launch counter
        SharedPreferences.Editor editor = prefs.edit();
        // Counted on every call, including calls that show the dialog. The editor is committed at
        // the end.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // 0 means no first launch has been recorded yet, so this call stamps the current time.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // With 0 days, only the count matters: the dialog appears on the 4th launch and on every
        // later one until "No, thanks" is chosen. Because the day count is a long, the product is
        // computed as a long; 3 days would be 259,200,000 ms.
        long daysUntilPrompt = 0;
        long launchesUntilPrompt = 4;

        // Wait at least specified number of launches before showing dialog
        if (launch_count >= launchesUntilPrompt) {
            // Wait at least specified number of days before showing dialog
            if (System.currentTimeMillis() >= date_firstLaunch + (daysUntilPrompt * 24 * 60 * 60 * 1000)) {
                showRateDialog(context, editor);
            }
        }

        editor.commit();
    }

    /**
     * noThanksButton commits the editor it is given. The caller commits it again after the dialog
     * is shown, so the launch count is saved either way.
     */
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Rate Lock Screen - Wallet Theme");

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        tv.setText("If you enjoy using Lock Screen - Wallet Theme, please take a moment to rate it. Thanks for your support!");
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button rateButton = new Button(context);
        rateButton.setText("Rate Lock Screen - Wallet Theme:-)");
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bririvio.walletlockscreen")));
                dialog.dismiss();
            }
        });
        ll.addView(rateButton);

        Button laterButton = new Button(context);
        laterButton.setText("Remind me later");
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(laterButton);

        Button noThanksButton = new Button(context);
        noThanksButton.setText("No, thanks / Already Rated");
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null editor, the choice is not remembered and the dialog just closes.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(noThanksButton);

        dialog.setContentView(ll);
        dialog.show();
    }
}
