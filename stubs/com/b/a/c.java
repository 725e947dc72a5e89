// Stand-in for the dialog builder library under its obfuscated name, on Android's AlertDialog:
// a coloured title bar with icon, a message and up to two buttons that close the dialog.
package com.b.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class c {

    private final Context context;
    private final AlertDialog.Builder builder;
    private final TextView title;

    public c(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setPadding(24, 24, 24, 24);
        title.setCompoundDrawablePadding(16);
        builder.setCustomTitle(title);
    }

    /** Title. */
    public c a(int titleRes) {
        title.setText(titleRes);
        return this;
    }

    /** Icon beside the title. */
    public c b(int iconRes) {
        title.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        return this;
    }

    /** Message. */
    public c a(String message) {
        builder.setMessage(message);
        return this;
    }

    /** Colour of the title bar. */
    public c d(int colourRes) {
        title.setBackgroundColor(context.getResources().getColor(colourRes));
        return this;
    }

    /** Positive button. */
    public c a(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, relay(listener));
        return this;
    }

    /** Negative button. */
    public c b(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, relay(listener));
        return this;
    }

    /** Shows the dialog. */
    public AlertDialog b() {
        return builder.show();
    }

    private static DialogInterface.OnClickListener relay(final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onClick(((AlertDialog) dialog).getButton(which));
            }
        };
    }
}
