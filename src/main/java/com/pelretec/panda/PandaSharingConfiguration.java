package com.pelretec.panda;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the sharing text templates from the asset "share_texts.json" once, when the object is
 * created.
 */
public final class PandaSharingConfiguration {

    public static final String Tag = "PandaSharing";

    private JSONObject mSharingConfiguration = null;

    private Context mApplicationContext;
    private String mContentLanguageCode;

    public PandaSharingConfiguration(
            Context context, String contentLanguageCode) {

        mApplicationContext = context.getApplicationContext();
        mContentLanguageCode = contentLanguageCode;

        try {
            InputStream is = mApplicationContext.getAssets().open(
                "share_texts.json");
            int size = is.available();

            // Read The JSON From A File
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Convert The Buffer Into A String
            String json_string = new String(buffer);

            // Try To Parse The String Into A JSON Object
            mSharingConfiguration = new JSONObject(json_string);

        } catch (IOException ex) {
            // A missing or unreadable file leaves the configuration null, and every lookup then
            // falls back to the default template.
            Log.i(Tag, "Could not locate share texts, reverting to defaults.");
        } catch (JSONException ex) {
            Log.i(Tag, "Could not open share texts, reverting to defaults.");
        }
    }

    protected JSONObject getSharingTexts() {
        // Never returns null. An empty object is returned so that callers can chain optJSONObject
        // without checking.
        JSONObject sharingTexts = (mSharingConfiguration != null)
                ? mSharingConfiguration.optJSONObject("sharing_texts") : null;
        if (sharingTexts == null) {
            Log.w(Tag, "Sharing texts section is missing from sharing configuration.");
            sharingTexts = new JSONObject();
        }
        return sharingTexts;
    }

    /**
     * Method retrieves sharing text template (message format) for the specified language
     * and item type. In case of a failure at any level, a default value is returned, at the
     * minimum.
     *
     * @param languageCode - Language code for which to retrieve result.
     * @param itemType - Sharing item type.
     * @return The sharing text template for given language and item type.
     */
    public String getSharingTextTemplate(
            String languageCode, SharingUtility.ShareableContentType itemType) {

        String textTemplate = null;

        String typeKey = SharingUtility.ShareableContentType.getStringKey(itemType);
        if ((languageCode != null) && (typeKey != null)) {
            JSONObject textForLanguage = getSharingTexts().optJSONObject(typeKey);
            if (textForLanguage != null) {
                // With a null fallback, a language absent from the type's section gives null, so the
                // default below is used then too.
                textTemplate = textForLanguage.optString(languageCode, null);
            }
        }

        // In case something goes wrong, we return a default string.
        if (textTemplate == null) {
            // When no template is found, the text to share is just the link placeholder.
            textTemplate = "##LINK##";
        }

        return textTemplate;
    }

    /**
     * Method specifies default content language to retrieve sharing text template.
     * @param itemType - Sharing item type.
     * @return The sharing text, for the specified content language and sharing type.
     */
    public String getSharingTextTemplateForContentLanguage(SharingUtility.ShareableContentType itemType) {
        return getSharingTextTemplate(mContentLanguageCode, itemType);
    }
}
