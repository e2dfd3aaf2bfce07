/*
 * Reads one home screen activity entry from JSON. The three texts take the string for the given
 * language from their nested objects, the colour is parsed from a colour string, and the image URL
 * is taken as is. Serializable so it can travel inside HomeScreenModel.
 */
package com.pelretec.panda;

import android.graphics.Color;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One row of "home_screen.activities": its texts are objects keyed by content language, like the
 * view controller titles.
 */
public class HSActivityModel implements Serializable {

    public String buttonText;
    public int buttonColor;
    public String heading1;
    public String heading2;
    public String backgroundImageUrl;

    public static HSActivityModel hsactivityFromDictionary(JSONObject dictionary, String languageCode) {
        HSActivityModel model = new HSActivityModel();
        model.buttonText = translated(dictionary.optJSONObject("button_text"), languageCode);
        // A missing button_color falls back to black; Color.parseColor throws
        // IllegalArgumentException for a string it can't parse.
        model.buttonColor = Color.parseColor(dictionary.optString("button_color", "#000000"));
        model.heading1 = translated(dictionary.optJSONObject("heading1"), languageCode);
        model.heading2 = translated(dictionary.optJSONObject("heading2"), languageCode);
        // Null when the key is absent.
        model.backgroundImageUrl = dictionary.optString("background_image", null);
        return model;
    }

    private static String translated(JSONObject translations, String languageCode) {
        // A missing object or language key gives null; e.g. {"en": "Go", "de": "Los"} with "de"
        // gives "Los", and a null language is looked up as the key "null".
        return translations == null ? null : translations.optString(String.valueOf(languageCode), null);
    }
}
