/*
 * Routes a value into whatever view it targets: setViewValue picks by the view's type and the
 * value's type, and image URLs go through display to the BitmapUtils that App holds.
 */
package com.android.yuu1.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.yuu1.App;

/** Puts values into views: images by URL (App's BitmapUtils), text into TextViews. */
public class ViewHelper {

    /**
     * Views that are not ImageViews are ignored, and the url is passed on to BitmapUtils
     * unchanged.
     */
    public static void display(View view, String url) {
        if (view instanceof ImageView) {
            App.getInstance().getBitmapUtils().display((ImageView) view, url);
        }
    }

    /** An ImageView takes a drawable id (Integer) or an image URL; a TextView the value's text. */
    public static void setViewValue(View view, Object value) {
        if (view instanceof ImageView) {
            if (value instanceof Integer) {
                ((ImageView) view).setImageResource((Integer) value);
            } else {
                // Any value that is not an Integer is shown as a URL through its toString, and
                // null stays null.
                display(view, value == null ? null : value.toString());
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setText(value == null ? "" : value.toString());
        }
    }
}
