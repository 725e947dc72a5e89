// Stand-in for LovelyDialog's standard dialog, on Android's AlertDialog: a coloured title bar
// with icon, a message and up to two buttons that close the dialog.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/**
 * This dialog is built on AlertDialog with a TextView as its custom title, so the icon sits beside
 * the title text; the library draws its own layout, with the icon in the coloured top.
 */
public class LovelyStandardDialog {

    private final Context context;
    private final AlertDialog.Builder builder;
    private final TextView title;

    public LovelyStandardDialog(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setPadding(24, 24, 24, 24);
        title.setCompoundDrawablePadding(16);
        builder.setCustomTitle(title);
    }

    public LovelyStandardDialog setTitle(int titleRes) {
        title.setText(titleRes);
        return this;
    }

    /** Icon beside the title. */
    public LovelyStandardDialog setIcon(int iconRes) {
        title.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        return this;
    }

    public LovelyStandardDialog setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    /** Colour of the title bar. */
    public LovelyStandardDialog setTopColorRes(int colourRes) {
        title.setBackgroundColor(context.getResources().getColor(colourRes));
        return this;
    }

    public LovelyStandardDialog setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, relay(listener));
        return this;
    }

    public LovelyStandardDialog setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, relay(listener));
        return this;
    }

    public Dialog show() {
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
