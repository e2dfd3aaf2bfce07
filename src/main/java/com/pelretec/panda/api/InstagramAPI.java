/*
 * Loads Instagram content for one section module page by page and stores it through
 * PandaObjectParser. getImages runs at most one fetch at a time, guarded by mIsSyncing.
 * fetchInstagramImages builds the URL from the paging token and, on HTTP 200, does several steps
 * on a background thread: it parses the page, keeps the next paging token in nextTag and stores a
 * localized note. It then reports success on the main thread. refreshNeeded uses mIsSyncing and
 * mFirstPageShown to tell callers whether another fetch is worth starting.
 */
package com.pelretec.panda.api;

import android.content.Context;
import android.util.Log;

import com.pelretec.panda.PreferenceManager;
import com.pelretec.panda.model.PandaDbHelper;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public final class InstagramAPI extends BaseAPI {
    /**
     * Set when a fetch starts and cleared by each completion callback; while it is set, getImages
     * makes no request.
     */
    private boolean mIsSyncing = false;
    /**
     * Paging token of the last parsed page; reset to null at the start of every fetch and set only
     * after a successful parse.
     */
    private String nextTag;
    /**
     * Becomes true once a first page, requested without a token, has been parsed; nothing here
     * resets it.
     */
    private boolean mFirstPageShown = false;

    public interface OnInstagramUpdateCompleteHandler {
        void onUpdateComplete(String feedNextTag);

        void onUpdateFailed();
    }

    public InstagramAPI(Context context, PandaDbHelper dbHelper) {
        super(context, dbHelper);
    }

    /**
     * Example: not syncing, token null and first page already shown gives false; the same with
     * token "abc" gives true; while syncing the answer is always false.
     */
    public boolean refreshNeeded(String nextPage) {
        // If we are not syncing, we can perform a refresh if we are either servicing requests that have a next
        // page token or we have not displayed the first page.
        return !mIsSyncing && ((nextPage != null && !nextPage.equals("")) || (!mFirstPageShown));
    }

    public void getImages(final String moduleId, final String sectionId, final String nextPage, final OnInstagramUpdateCompleteHandler updateCompleteHandler) {
        if (mIsSyncing) {
            if (updateCompleteHandler != null) {
                // A call during a running fetch reports completion at once with the current
                // nextTag. That value is null until the running fetch has parsed its page, since
                // the fetch resets it first.
                updateCompleteHandler.onUpdateComplete(nextTag);
            }
        } else {
            mIsSyncing = true;
            fetchInstagramImages(moduleId, sectionId, nextPage, new OnApiOperationCompleteHandler() {
                @Override
                public void onSuccess() {
                    if (updateCompleteHandler != null) {
                        updateCompleteHandler.onUpdateComplete(nextTag);
                    }
                    mIsSyncing = false;
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    if (updateCompleteHandler != null) {
                        updateCompleteHandler.onUpdateFailed();
                    }
                    mIsSyncing = false;
                }

                @Override
                public void onConnectionSuccessWithError(int statusCode) {
                    // A non-200 answer is reported as completion, not failure, carrying the
                    // nextTag that was reset at the fetch start.
                    if (updateCompleteHandler != null) {
                        updateCompleteHandler.onUpdateComplete(nextTag);
                    }
                    mIsSyncing = false;
                }
            });
        }
    }

    private void fetchInstagramImages(final String moduleId, final String sectionId, final String nextPage, final OnApiOperationCompleteHandler handler) {
        // Cleared first so that a failed or non-OK response leaves no token from an earlier page.
        nextTag = null;
        String endPoint = null;
        String url = null;

        if (nextPage != null && !nextPage.equals("")) {
            // Pass the paging token as "max_tag_id" to retrieve the next page of Instagram results
            endPoint = String.format("section/%s/instagram/%s/content/?max_tag_id=%s", sectionId, moduleId, nextPage);
        } else {
            // Without a paging token the first, newest page is asked for: on the first load and on
            // a pull to refresh.
            endPoint = String.format("section/%s/instagram/%s/content/", sectionId, moduleId);
        }

        if (endPoint != null) {
            url = createStringURLForEndpoint(endPoint);
        }

        if (url != null) {
            // Drop the trailing character appended after the query string
            if (url.contains("max_tag_id")) {
                url = url.substring(0, url.length() - 1);
            }
            Log.i(Tag, url);

            // Without a URL, the else branch below reports success without a request.
            getHttpClient().get(url, getStandardParameters(), new JsonObjectResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    // If all goes well, parse the image list
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        // Parsing and database writes happen off the main thread; the handler is
                        // then posted back to the main thread.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                PandaObjectParser parser = new PandaObjectParser(dbHelper);
                                nextTag = parser.parseInstagramResult(response);
                                // Only a request without a token counts as the first page; later
                                // pages leave the flag as it is.
                                if (nextPage == null || nextPage.equals("")) {
                                    mFirstPageShown = true;
                                }

                                // Parse and save the instagram note
                                JSONObject instagramInfo = response.optJSONObject("instagram_info");
                                if (instagramInfo != null) {
                                    JSONObject notes = instagramInfo.optJSONObject("notes");
                                    if (notes != null) {
                                        // The note object is picked by the configured content
                                        // language code and saved per module id only if it has a
                                        // "note" key.
                                        JSONObject localizedNote = notes.optJSONObject(mConfiguration.getContentLanguageCode());
                                        if (localizedNote != null && localizedNote.has("note")) {
                                            PreferenceManager prefs = new PreferenceManager(mApplicationContext);
                                            prefs.setInstagramNote(moduleId, localizedNote.optString("note", null));
                                        }
                                    }
                                }

                                if (handler != null) {
                                    getMainThreadHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.onSuccess();
                                        }
                                    });
                                }
                            }
                        }, "InstagramParsingThread").start();
                    } else {
                        if (handler != null) {
                            handler.onConnectionSuccessWithError(statusCode);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (handler != null) {
                        handler.onFailure(throwable, errorResponse);
                    }
                    mIsSyncing = false;
                }
            });
        } else {
            if (handler != null) {
                handler.onSuccess();
            }
            mIsSyncing = false;
        }
    }
}
