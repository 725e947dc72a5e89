// Stand-in for the image loader under its obfuscated name; hands each call on to Picasso 2.5.2.
package com.a.a;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class t {

    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    public Request a(String url) {
        return new Request(picasso.load(url));
    }

    public static class Request {

        private final RequestCreator creator;

        Request(RequestCreator creator) {
            this.creator = creator;
        }

        /** Resizes to width x height. */
        public Request a(int width, int height) {
            creator.resize(width, height);
            return this;
        }

        /** Shows this drawable until the picture is in. */
        public Request a(int placeholderRes) {
            creator.placeholder(placeholderRes);
            return this;
        }

        /** Centre crop. */
        public Request b() {
            creator.centerCrop();
            return this;
        }

        public void a(ImageView target) {
            creator.into(target);
        }

        public void a(ImageView target, final e callback) {
            creator.into(target, new Callback() {
                @Override
                public void onSuccess() {
                    callback.a();
                }

                @Override
                public void onError() {
                    callback.b();
                }
            });
        }
    }
}
