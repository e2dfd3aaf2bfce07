package com.pelretec.panda;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

/**
 * Preference manager is used to store persistent application preferences.
 */
public final class PreferenceManager {

    public static final String Tag = "PreferenceManager";

    private static final String PREFS_FILE = "PandaSharedPrefs";
    private static final String PREFS_KEY_LAST_SYNC = "LastSyncTimestamp";
    private static final String PREFS_KEY_LAST_LANGUAGE_CODE = "LastLanguageCode";
    private static final String PREFS_PREFIX_INSTAGRAM_NOTE = "InstagramNote";

    private SharedPreferences mSharedPreferences;

    /**
     * Constructs a new PreferenceManager instance by specified context.
     */
    public PreferenceManager(Context context) {
        mSharedPreferences =
                context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Gets an instance of preferences editor object.
     * @return preferences editor.
     */
    protected SharedPreferences.Editor getEditor() {
        return mSharedPreferences.edit();
    }

    /**
     * Gets the date when the content was last synced. If the content has never been synced,
     * the method returns the 0 value date.
     * @return date of the last content sync.
     */
    public Date getLastSyncedDate() {
        // When no value is stored, this falls back to 0, which is the epoch date that means the
        // content was never synced.
        Date lastSynced = new Date(mSharedPreferences.getLong(PREFS_KEY_LAST_SYNC, 0));
        return lastSynced;
    }

    /**
     * Sets the current date/time as the date of last content synchronization.
     */
    public void setLastSyncedDate() {
        setLastSyncedDate(new Date());
    }

    /**
     * Sets the specified date as the date/time of last content synchronization.
     */
    public void setLastSyncedDate(Date value) {

        Log.i(Tag, String.format("Last synced date set: %s", value.toString()));

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(PREFS_KEY_LAST_SYNC, value.getTime());
        // apply() writes to disk asynchronously. The in-memory value can be read again right away.
        editor.apply();
    }

    /**
     * Removes the last synced date preference value. This will trigger first content sync
     * in the application.
     */
    public void clearLastSyncedDate() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(PREFS_KEY_LAST_SYNC);
        editor.apply();
    }

    public String getLastSystemLanguageCode() {
        return mSharedPreferences.getString(PREFS_KEY_LAST_LANGUAGE_CODE, null);
    }

    public void setLastSystemLanguageCode(String languageCode) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PREFS_KEY_LAST_LANGUAGE_CODE, languageCode);
        editor.apply();
    }

    /**
     * Helper method creates a name for Instagram info note associated with the feed content
     * section.
     *
     * @param sectionId - Section identifier.
     * @return A key corresponding to the specified section id.
     */
    private String getInstagramNoteKey(String sectionId) {
        // For example, section "7" maps to the key "InstagramNote_7".
        return String.format("%s_%s", PREFS_PREFIX_INSTAGRAM_NOTE, sectionId);
    }

    /**
     * Method retrieves the content of the Instagram info note for the specified content
     * section ID.
     *
     * @param sectionId - Content section identifier, for which the info note is retrieved.
     * @return Content of the info note, or null if none.
     */
    public String getInstagramNote(String sectionId) {
        return mSharedPreferences.getString(getInstagramNoteKey(sectionId), null);
    }

    /**
     * Method sets the new Instagram info note text for the specified section.
     *
     * @param sectionId - Section identifier for which Instagram note is being set.
     * @param noteText - Note text.
     */
    public void setInstagramNote(String sectionId, String noteText) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(getInstagramNoteKey(sectionId), noteText);
        editor.apply();

        Log.i(Tag,
                String.format("Instagram note (%s) saved: %s", sectionId, noteText));
    }
}
