/*
 * Looks up a font asset path for each FontKind in the app's string resources and applies the
 * Typeface loaded from that asset to a TextView. getFontName does the lookup and turns any failure
 * into null; setFontToTextView uses that result and leaves the view's typeface unchanged when the
 * name is empty or the font cannot be loaded.
 */
package com.pelretec.panda;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;

public class PandaFontHelper {

    /**
     * Each constant is mapped to one string resource in getFontName, so a new constant needs a
     * matching case there or its lookup yields null.
     */
    public enum FontKind {
        REGULAR,
        MEDIUM,
        BOLD,
        CONDENSED_MEDIUM,
        CONDENSED_DENIM_BOLD,
        DENIM_BOLD_SECONDARY,
        REGULAR_SECONDARY
    }

    /**
     * Any exception is caught and becomes null: a missing resource, a null context, or a null
     * kind, since a switch on a null enum throws NullPointerException.
     */
    public static String getFontName(Context context, FontKind kind) {
        String fontName = null;
        try {
            switch (kind) {
                case REGULAR: {
                    fontName = context.getResources().getString(MainActivity.ResourceNamed("string/fonts_regular"));
                    break;
                }
                case MEDIUM: {
                    fontName = context.getResources().getString(MainActivity.ResourceNamed("string/fonts_medium"));
                    break;
                }
                case BOLD: {
                    fontName = context.getResources().getString(MainActivity.ResourceNamed("string/fonts_bold"));
                    break;
                }
                case CONDENSED_MEDIUM: {
                    fontName = context.getResources().getString(MainActivity.ResourceNamed("string/fonts_condensed_medium"));
                    break;
                }
                case CONDENSED_DENIM_BOLD: {
                    fontName = context.getResources().getString(MainActivity.ResourceNamed("string/fonts_condensed_demi_bold"));
                    break;
                }
                case DENIM_BOLD_SECONDARY: {
                    fontName = context.getResources().getString(MainActivity.ResourceNamed("string/fonts_secondary_demi_bold"));
                    break;
                }
                case REGULAR_SECONDARY: {
                    fontName = context.getResources().getString(MainActivity.ResourceNamed("string/fonts_secondary_regular"));
                    break;
                }
            }
        } catch (Exception unused) {
            fontName = null;
        }
        return fontName;
    }

    public static void setFontToTextView(Context context, TextView textView, FontKind kind) {
        String fontName = getFontName(context, kind);
        // TextUtils.isEmpty covers both null and "", so a failed lookup never reaches
        // createFromAsset.
        if (!TextUtils.isEmpty(fontName)) {
            try {
                // The resource value is a path relative to the assets folder; a missing or
                // unreadable font file throws here, is logged, and the view keeps its current
                // typeface.
                Typeface tf = Typeface.createFromAsset(context.getAssets(), fontName);
                textView.setTypeface(tf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
