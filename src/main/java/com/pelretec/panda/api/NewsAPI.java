/*
 * Fetches the news posts of one section and stores them through NewsParser. getNewsPosts lets one
 * request run at a time with isPerformingSync; a call made meanwhile reports completion at once
 * without fetching. On HTTP 200 the response is parsed on a background thread and success is
 * posted to the main thread. Other status codes count as completion, and a transport failure
 * counts as failed.
 */
package com.pelretec.panda.api;

import android.content.Context;
import android.util.Log;

import com.pelretec.panda.model.PandaDbHelper;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONObject;

public class NewsAPI extends BaseAPI {
    /**
     * Set when a fetch starts and cleared in every callback of the completion handler built in
     * getNewsPosts; being protected, subclasses can read it.
     */
    protected boolean isPerformingSync = false;

    public interface OnNewsUpdateCompleteHandler {
        void onUpdateComplete();

        void onUpdateFailed();
    }

    public NewsAPI(Context context, PandaDbHelper dbHelper) {
        super(context, dbHelper);
    }

    public void getNewsPosts(final int sectionId, final OnNewsUpdateCompleteHandler updateCompleteHandler) {
        // An overlapping call reports onUpdateComplete, not a failure, even though no new posts
        // were loaded for it.
        if (isPerformingSync) {
            if (updateCompleteHandler != null) {
                updateCompleteHandler.onUpdateComplete();
            }
        } else {
            isPerformingSync = true;
            fetchNewsPosts(sectionId, new OnApiOperationCompleteHandler() {
                @Override
                public void onSuccess() {
                    if (updateCompleteHandler != null) {
                        updateCompleteHandler.onUpdateComplete();
                    }
                    isPerformingSync = false;
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    if (updateCompleteHandler != null) {
                        updateCompleteHandler.onUpdateFailed();
                    }
                    isPerformingSync = false;
                }

                @Override
                public void onConnectionSuccessWithError(int statusCode) {
                    // A non-200 status is reported to the caller as a completed update.
                    if (updateCompleteHandler != null) {
                        updateCompleteHandler.onUpdateComplete();
                    }
                    isPerformingSync = false;
                }
            });
        }
    }

    private void fetchNewsPosts(final int sectionId, final OnApiOperationCompleteHandler handler) {
        // Language of the current configuration locale
        Locale userLocale = mApplicationContext.getResources().getConfiguration().locale;
        String systemLanguage = userLocale.getLanguage();
        String newsLanguage = systemLanguage;
        // The endpoint is built from sectionId alone, e.g. section 7 gives "section/7/news/",
        // before createStringURLForEndpoint turns it into a full URL.
        String url = createStringURLForEndpoint(String.format("section/%s/news/", sectionId,newsLanguage));

        Log.i(Tag, url);

        getHttpClient().get(url, getStandardParameters(), new JsonObjectResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    // Running on its own thread keeps NewsParser's database writes off the main
                    // thread; success is posted back to the main thread after parsing.
                    Thread finishThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            NewsParser parser = new NewsParser(dbHelper, sectionId);
                            parser.parseResult(response);
                            if (handler != null) {
                                getMainThreadHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.onSuccess();
                                    }
                                });
                            }
                        }
                    }, "NewsParsingThread");
                    finishThread.start();
                } else {
                    if (handler != null) {
                        handler.onConnectionSuccessWithError(statusCode);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Transport errors end here; getNewsPosts maps them to onUpdateFailed and clears
                // isPerformingSync.
                if (handler != null) {
                    handler.onFailure(throwable, errorResponse);
                }
            }
        });
    }
}
