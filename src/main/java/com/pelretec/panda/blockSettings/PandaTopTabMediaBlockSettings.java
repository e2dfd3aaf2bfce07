/*
 * Reads a top-tab media block: an optional headline and the screens array, which it exposes in two
 * forms, as raw string maps and as Screen model objects. Both readers walk the same array, skip
 * entries that are not JSON objects and read the same icon, pdf, img, webview and text keys, so a
 * change to the accepted keys belongs in both methods.
 */
package com.pelretec.panda.blockSettings;

import com.pelretec.panda.model.Screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PandaTopTabMediaBlockSettings extends PandaBlockSettings {
    public PandaTopTabMediaBlockSettings(JSONObject s) {
        super(s);
    }

    /**
     * Returns null instead of an empty string when headline is absent or empty.
     */
    public String headline() {
        String returnString = null;
        String headline = this.settings.optString("headline");
        if (headline != null && headline.length() > 0) {
            returnString = headline;
        }
        return returnString;
    }
    /**
     * Each accepted screen becomes a map holding every key of its JSON object, not only the
     * checked ones, so extra keys reach the caller unchanged.
     */
    public ArrayList<HashMap<String,String>> screens() {
        ArrayList<HashMap<String,String>> screens = new ArrayList<HashMap<String,String>>();

        JSONArray screensJsonArray = this.settings.optJSONArray("screens");
        if (screensJsonArray != null) {
            for (int i = 0; i < screensJsonArray.length(); i++) {
                // optJSONObject returns null for entries that are not objects, and the check below
                // drops them.
                JSONObject container = screensJsonArray.optJSONObject(i);
                if (container != null) {

                    /* Check if all the required fields are there */
                    String imgStr;
                    String pdfStr;
                    String iconStr;
                    String urlStr;
                    String textStr;

                    if (container.optString("icon") != null) {
                        iconStr = container.optString("icon");
                        pdfStr = container.optString("pdf");
                        imgStr = container.optString("img");
                        urlStr = container.optString("webview");
                        textStr = container.optString("text");
                        if (iconStr != null && (pdfStr != null || imgStr != null  || urlStr != null || textStr != null)) {
                            HashMap<String,String> screenMap = new HashMap<String,String>();

                            //copy all the values
                            Iterator<String> keysIterator = container.keys();
                            while (keysIterator.hasNext()) {
                                String key = keysIterator.next();
                                // optString converts non-string values to their string form, so a
                                // number or a nested object is stored as text.
                                String value = container.optString(key);
                                screenMap.put(key, value);
                            }
                            //add to list
                            screens.add(screenMap);
                        }
                    }
                }
            }
        }
        return screens;
    }
    /**
     * Builds Screen objects from the same entries that screens() accepts, copying only the five
     * known fields.
     */
    public ArrayList<Screen> getTopTabScreens() {
        ArrayList<Screen> screens = new ArrayList<Screen>();
        JSONArray screensJsonArray = this.settings.optJSONArray("screens");
        if (screensJsonArray != null) {
            for (int i = 0; i < screensJsonArray.length(); i++) {
                JSONObject container = screensJsonArray.optJSONObject(i);
                if (container != null) {
                    /* Check if all the required fields are there */
                    String imgStr;
                    String pdfStr;
                    String iconStr;
                    String urlStr;
                    String textStr;
                    if (container.optString("icon") != null) {
                        iconStr = container.optString("icon");
                        pdfStr = container.optString("pdf");
                        imgStr = container.optString("img");
                        urlStr = container.optString("webview");
                        textStr = container.optString("text");
                        if (iconStr != null && (pdfStr != null || imgStr != null  || urlStr != null || textStr != null)) {
                            Screen screen = new Screen();
                            // order is the position in the JSON array counted before skipping, so
                            // if entry 1 is not an object the results carry orders 0 and 2.
                            screen.order = i;
                            screen.icon = iconStr;
                            screen.image = imgStr;
                            screen.text = textStr;
                            screen.pdf = pdfStr;
                            screen.url = urlStr;
                                screens.add(screen);
                        }
                    }
                }
            }
        }
        return screens;
    }
}
