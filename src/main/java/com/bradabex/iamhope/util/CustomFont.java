/*
 * Static shortcuts to two bundled font asset files, each loaded through the shared FontMap, which
 * caches typefaces by file name.
 */
package com.bradabex.iamhope.util;

import android.content.Context;
import android.graphics.Typeface;

public class CustomFont {

    public static Typeface getFontAwesome(Context context) {
        return FontMap.getInstance().getTypeface(context, "FontAwesome.otf");
    }

    public static Typeface getBold(Context context) {
        return FontMap.getInstance().getTypeface(context, "Raleway-ExtraBold.ttf");
    }

}
