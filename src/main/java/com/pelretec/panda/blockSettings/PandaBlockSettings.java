/*
 * Wraps one block's JSON settings object and reads typed values from it on demand, so every lookup
 * runs against the stored object at call time and nothing is cached. Subclasses add block-specific
 * getters and share the helpers here: a translation lookup keyed by the configured content
 * language, and image loading that turns a filename stored under a key into a Drawable or Bitmap
 * through its density-specific asset name. Missing keys come back as empty strings or null rather
 * than exceptions, because only the opt accessors of org.json are used.
 */
package com.pelretec.panda.blockSettings;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.SingleScreenInstructionModel;

import org.json.JSONObject;

public class PandaBlockSettings {
    protected JSONObject settings;
    public PandaBlockSettings(JSONObject s) {
        this.settings = s;
    }

    /**
     * Returns translations[code] for the current content language, or null when the language code
     * is null or empty, there is no translations object, or it has no entry for that code.
     */
    JSONObject currentTranslation() {
        JSONObject jsonTranslation = null;
        JSONObject jsonTranslations = this.settings.optJSONObject("translations");
        String langStr = PandaConfiguration.getInstance(PandaApplication.getContext()).getContentLanguageCode();
        if (langStr != null && langStr.length() > 0 && jsonTranslations != null) {
            jsonTranslation = jsonTranslations.optJSONObject(langStr);
        }
        return jsonTranslation;
    }

    Drawable drawableFromKey(String key) {
        Drawable image = null;
        String imageFilename = this.settings.optString(key);
        String imageStr = PandaUtility.assetFilenameForCurrentDensity(PandaApplication.getContext(), imageFilename);
        if (imageStr != null) {
            image = PandaImageHandler.tryGetDrawableFromAssets(PandaApplication.getContext(), imageStr);
        }
        return image;
    }

    /**
     * Tries the app drawables first with the raw filename, and only when that yields null falls
     * back to the density-specific asset file.
     */
    Bitmap bitmapFromKey(String key) {
        String imageFilename = this.settings.optString(key);
        Bitmap image = PandaImageHandler.tryGetBitmapFromDrawables(PandaApplication.getContext(), imageFilename);
        if (image == null) {
            String imageStr = PandaUtility.assetFilenameForCurrentDensity(PandaApplication.getContext(), imageFilename);
            if (imageStr != null) {
                image = PandaImageHandler.tryGetBitmapFromAssets(PandaApplication.getContext(), imageStr);
            }
        }
        return image;
    }

    public SingleScreenInstructionModel singleScreenInstructionModel() {
        SingleScreenInstructionModel model = null;
        JSONObject screensJsonObject = settings.optJSONObject("single_screen_instruction");
        if (screensJsonObject != null) {
            model = new SingleScreenInstructionModel();
            model.instructionTitle = screensJsonObject.optString("title");
            model.instructionDescription = screensJsonObject.optString("description");
            model.instructionImageFilename = screensJsonObject.optString("image");
            model.instructionButtonText = screensJsonObject.optString("button_text");
        }
        return model;
    }

    /**
     * places_sort_mode wins; sort_mode is read only when the first key is missing or empty.
     */
    public String getPlacesSortMode() {
        String sortMode;
        sortMode = this.settings.optString("places_sort_mode");
        if (sortMode == null || sortMode.length() == 0) {
            sortMode = this.settings.optString("sort_mode");
        }
        return sortMode;
    }
}
