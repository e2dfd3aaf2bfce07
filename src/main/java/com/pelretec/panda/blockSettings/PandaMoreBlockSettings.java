/*
 * Reads the settings of a "more" block: header and background image names, the header link, and
 * two lists of InfoActionItem built from JSON arrays, one of URL links that can be localized
 * through the current translation and one of image credits that cannot.
 */
package com.pelretec.panda.blockSettings;

import android.text.TextUtils;

import com.pelretec.panda.InfoActionItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PandaMoreBlockSettings extends PandaBlockSettings {
    public PandaMoreBlockSettings(JSONObject s) {
        super(s);
    }

    public String moreHeaderImageName() {
        return this.settings.optString("header_img");
    }

    /**
     * Turns an absent or empty header_img_link into null, so callers can test for a link with a
     * null check alone.
     */
    public String moreHeaderImageLinkString() {
        String returnString = null;
        String urlString = this.settings.optString("header_img_link");
        if (urlString != null && urlString.length() > 0)
            returnString = urlString;
        return returnString;
    }

    /**
     * Uses background_img and falls back to background_image only when the first is missing or
     * empty.
     */
    public String moreBackgroundImageName() {
        String imageName = this.settings.optString("background_img");
        if (imageName.equals("")) {
            imageName = this.settings.optString("background_image");
        }
        return imageName;
    }

    public ArrayList<InfoActionItem> infoActionItems() {
        ArrayList<InfoActionItem> newList = new ArrayList<>();
        JSONArray jsonArray;
        // When a translation object exists for the current language, its links array is used
        // exclusively; if that translation has no links array the result is an empty list, not the
        // untranslated links.
        if (currentTranslation() != null) {
            jsonArray = currentTranslation().optJSONArray("links");
        } else {
            jsonArray = this.settings.optJSONArray("links");
        }
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject container = jsonArray.optJSONObject(i);
                String linkStr = container.optString("link");
                // An empty link falls back to the url key, so an entry holding only name and url
                // still produces an item with the url as its link.
                if (linkStr == null || TextUtils.isEmpty(linkStr)) {
                    linkStr = container.optString("url");
                }
                String nameStr = container.optString("name");
                Boolean highlight = container.optBoolean("highlight", false);

                if (linkStr != null && nameStr != null) {
                    InfoActionItem item = new InfoActionItem();
                    item.link = linkStr;
                    item.title = nameStr;
                    item.highlight = highlight;
                    item.actionType = InfoActionItem.ActionType.URL;
                    newList.add(item);
                }

            }
        }
        return newList;
    }

    /**
     * Built like the links list but always from the untranslated image_credits array, with no url
     * fallback and with the IMAGE_CREDIT action type.
     */
    public ArrayList<InfoActionItem> imageCredits() {
        ArrayList<InfoActionItem> imageCredits = new ArrayList<>();
        JSONArray jsonArray = this.settings.optJSONArray("image_credits");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject container = jsonArray.optJSONObject(i);
                String linkStr = container.optString("link");
                String nameStr = container.optString("name");

                if (linkStr != null && nameStr != null) {
                    InfoActionItem item = new InfoActionItem();
                    item.link = linkStr;
                    item.title = nameStr;
                    item.actionType = InfoActionItem.ActionType.IMAGE_CREDIT;
                    imageCredits.add(item);
                }
            }
        }
        return imageCredits;
    }

}
