/*
 * Gives places blocks their header image as a Drawable or Bitmap, a list of place group ids, and
 * the sort and distance settings, all read from the block's JSON settings.
 */
package com.pelretec.panda.blockSettings;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.json.JSONObject;

public class PandaPlacesBlockSettings extends PandaBlockSettings {
    public PandaPlacesBlockSettings(JSONObject s) {
        super(s);
    }

    public Drawable groupedPlacesHeaderDrawable() {
        return this.drawableFromKey("header_img");
    }
    public Bitmap groupedPlacesHeaderBitmap() {
        return this.bitmapFromKey("header_img");
    }

    public ArrayList<String> getMapListPlacesPlaceGroups() {
        ArrayList<String> groups = null;
        // The null fallback makes an absent group_ids key return null rather than a list; a value
        // of "3,7" gives ["3","7"], and an empty value gives a list with one empty string.
        String groupsString = this.settings.optString("group_ids", null);
        if (groupsString != null) {
            groups = new ArrayList<String>();
            String[] groupIdStrings = groupsString.split(",");
            for (int i=0; i<groupIdStrings.length; i++) {
                groups.add(groupIdStrings[i]);
            }
        }
        return groups;
    }

    @Override
    public String getPlacesSortMode() {
        String sortMode;
        sortMode = this.settings.optString("places_sort_mode");
        if (sortMode == null || sortMode.length() == 0) {
            sortMode = this.settings.optString("sort_mode");
        }
        return sortMode;
    }
    public boolean getShowDistance() {
        // False when show_distance is absent.
        return this.settings.optBoolean("show_distance");
    }

}
