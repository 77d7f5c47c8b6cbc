package com.bradabex.iamhope.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontMap {

    private static FontMap instance;

    /* cache of typefaces by file name */
    protected static Map<String, Typeface> fonts = new HashMap<String, Typeface>();

    private FontMap() {

    }

    /**
     * A lazily created single instance; the typeface cache itself is static and shared.
     */
    public static FontMap getInstance() {
        if (instance == null) {
            instance = new FontMap();
        }
        return instance;
    }
    /**
     * Get a font from assets
     * @param context
     *            Context
     * @param fontName
     *            name of the font file
     * @return Typeface object of the specified font
     */

    public Typeface getTypeface(Context context, String fontName) {

        // Each asset file is loaded once and then reused for the life of the process, whatever
        // context later callers pass.
        if ( !fonts.containsKey(fontName) ) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            fonts.put(fontName, typeface);
        }

        return fonts.get(fontName);
    }
}
