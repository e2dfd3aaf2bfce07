/*
 * Runs the network side of content sync and hands the responses to PandaObjectParser. synchronize
 * fetches the app content and parses it on a worker thread. Back on the main thread it then
 * fetches and parses the single section when the app has only one. synchronizeSection fetches one
 * section and parses its arrays on a worker thread. isPerformingSync is set before a fetch and
 * cleared in each completion callback, so a second call made meanwhile is turned away. The static
 * PandaDbHelper.sectionId is shared state: the content fetch and fetchContentSection may set it,
 * and fetchAndParseSectionIfSingle reads it.
 */
package com.pelretec.panda.api;

import android.content.Context;
import android.util.Log;

import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.PandaDbHelper;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PandaAPI extends BaseAPI {

    /**
     * Receives true only when the fetch-and-parse chain ends in onSuccess; failures and non-200
     * responses both give false.
     */
    public interface OnSyncCompleteHandler {
        public void onSyncComplete(boolean success);
    }

    /**
     * Shared by both worker threads and the response callbacks; the same instance parses app
     * content and sections.
     */
    private PandaObjectParser parser;

    // Sync API.
    protected boolean isPerformingSync = false;
    /**
     * Set to true when the content response lists several sections, which makes
     * fetchAndParseSectionIfSingle skip the section fetch. Once true it stays true for this
     * instance.
     */
    private boolean isMultiSectionApp = false;

    /**
     * Language code of the device locale, read once at construction.
     */
    private String systemLanguage;

    public PandaAPI(Context applicationContext, PandaDbHelper dbHelper) {
        super(applicationContext, dbHelper);

        // Set default parser.
        parser = new PandaObjectParser(dbHelper);

        // Get system language.
        Locale userLocale = mApplicationContext.getResources().getConfiguration().locale;
        systemLanguage = userLocale.getLanguage();
    }

    /**
     * Starts a sync whose result nobody receives; every handler use below checks for null.
     */
    public void synchronize() {
        synchronize(null);
    }

    public void synchronize(final OnSyncCompleteHandler syncCompletionHandler) {

        // While a sync is running this call does nothing, and no callback fires for it.
        if (isPerformingSync) {
            return;
        }

        // Each callback below notifies the handler before clearing this flag. A handler that
        // starts another sync from inside its callback is therefore still turned away.
        isPerformingSync = true;
        fetchContent(new OnApiOperationCompleteHandler() {
            @Override
            public void onSuccess() {
                if (syncCompletionHandler != null)
                    syncCompletionHandler.onSyncComplete(true);

                isPerformingSync = false;
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject errorResponse) {
                if (syncCompletionHandler != null)
                    syncCompletionHandler.onSyncComplete(false);

                isPerformingSync = false;
            }

            @Override
            public void onConnectionSuccessWithError(int errorCode) {
                if (syncCompletionHandler != null)
                    syncCompletionHandler.onSyncComplete(false);

                isPerformingSync = false;
            }
        });
    }

    public void synchronizeSection(int sectionId, final OnSyncCompleteHandler syncCompletionHandler) {

        // Unlike synchronize, a busy state is reported to the caller as a failure.
        if (isPerformingSync) {
            if (syncCompletionHandler != null)
                syncCompletionHandler.onSyncComplete(false);
        } else {
            isPerformingSync = true;
            fetchContentSection(sectionId, new OnApiOperationCompleteHandler() {
                @Override
                public void onSuccess() {
                    if (syncCompletionHandler != null)
                        syncCompletionHandler.onSyncComplete(true);

                    isPerformingSync = false;
                }

                @Override
                public void onFailure(Throwable throwable, JSONObject errorResponse) {

                    if (syncCompletionHandler != null)
                        syncCompletionHandler.onSyncComplete(false);

                    isPerformingSync = false;
                }

                @Override
                public void onConnectionSuccessWithError(int errorCode) {
                    if (syncCompletionHandler != null)
                        syncCompletionHandler.onSyncComplete(false);

                    isPerformingSync = false;
                }
            });
        }
    }

    /**
     * Fetches the app content and records single-section state from its "sections" array in the
     * response callback. It then parses on a worker thread and continues with
     * fetchAndParseSectionIfSingle. Non-200 success codes go to onConnectionSuccessWithError and
     * transport failures go to onFailure.
     */
    protected void fetchContent(final OnApiOperationCompleteHandler handler) {

        // Used only when no app id is configured; otherwise the endpoint is the app id followed by
        // a slash, so an app id of 42 gives "42/".
        String endpoint = "places";
        String ttApiId = PandaConfiguration.getInstance(mApplicationContext).ttAppId();
        if (ttApiId != null) {
            endpoint = String.format("%s/", ttApiId, systemLanguage);
        }
        String url = createStringURLForEndpoint(endpoint);

        Log.i(Tag, url);
        getHttpClient().get(url, getStandardParameters(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, final JSONObject contentResponse) {

                super.onSuccess(statusCode, headers, contentResponse);

                // Only 200 counts as success; any other success code, such as 204, goes to
                // onConnectionSuccessWithError.
                if (statusCode == HttpURLConnection.HTTP_OK) {

                    // ----- Create a new thread to parse the content. ------
                    final Thread parsingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // Parse initial content.
                            parser.parseResult(contentResponse, false);

                            // Move back to the main thread to complete the network request.
                            getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    fetchAndParseSectionIfSingle(handler);
                                }
                            });
                        }
                    }, "PlaceParsingThread");

                    // When this returns true the section-id step is skipped entirely; when it
                    // returns false, the response is expected to carry a "sections" array.
                    if (!parser.addGeneratedSingleSectionIfNoneExist(contentResponse)) {
                        // Section should now exist.

                        JSONArray sections = contentResponse.optJSONArray("sections");
                        assert (sections != null): "Error: sections not found, should already exist or be generated by addGeneratedSingleSectionIfNoneExist";

                        if (sections.length() == 1) {

                            JSONObject section = sections.optJSONObject(0);
                            // A missing or non-integer id gives -1, which the check below ignores.
                            int sectionId = section.optInt("id", -1);

                            if (sectionId >= 0) {
                                // 999999 marks the default section id.
                                if (PandaDbHelper.sectionId < 0 || PandaDbHelper.sectionId == 999999) {
                                    // Only a negative or default id is replaced, so a section
                                    // already chosen survives later syncs. For example, a
                                    // sectionId of -1 with response section 12 becomes 12, while
                                    // an existing 5 stays 5.
                                    PandaDbHelper.sectionId = sectionId;
                                }
                            }
                        } else {
                            // With several sections, no single section is fetched after parsing.
                            isMultiSectionApp = true;
                        }
                    }

                    // Started only after the bookkeeping above. fetchAndParseSectionIfSingle,
                    // which runs once parsing is done, therefore reads the updated sectionId and
                    // isMultiSectionApp.
                    parsingThread.start();

                } else if (handler != null) {
                    handler.onConnectionSuccessWithError(statusCode);
                }

            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (handler != null) {
                    handler.onFailure(throwable, errorResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (handler != null) {
                    handler.onFailure(throwable, null);
                }
            }

        });
    }

    /**
     * Final step of synchronize. For a single-section app with a valid sectionId, it fetches that
     * section, parses it on another worker thread and then reports onSuccess on the main thread.
     * Otherwise it reports onSuccess at once.
     */
    private void fetchAndParseSectionIfSingle(final OnApiOperationCompleteHandler handler) {
        if (!isMultiSectionApp) {
            final int sectionId = PandaDbHelper.sectionId;
            if (sectionId >= 0) {

                // For example, sectionId 12 gives "section/12/".
                String sectionEndpoint = String.format("section/%d/", sectionId, systemLanguage);

                String sectionUrl = createStringURLForEndpoint(sectionEndpoint);
                Log.i(Tag, sectionUrl);
                getHttpClient().get(sectionUrl, getStandardParameters(), new JsonObjectResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, final JSONObject contentForSection) {
                        super.onSuccess(statusCode, headers, contentForSection);

                        if (statusCode == HttpURLConnection.HTTP_OK) {

                            // ----- Create a new thread to parse the section content. ------
                            final Thread parsingThread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    // A null body skips parsing, but the sync still reports
                                    // success.
                                    if (contentForSection != null)
                                        parser.updateSection(sectionId, contentForSection);

                                    // Move back to the main thread to complete the network request.
                                    getMainThreadHandler().post(new Runnable() {
                                        @Override
                                        public void run() {

                                            handler.onSuccess();
                                        }
                                    });
                                }
                            }, "SectionParsingThread");

                            parsingThread.start();
                        } else if (handler != null) {
                            handler.onConnectionSuccessWithError(statusCode);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (handler != null) {
                            handler.onFailure(throwable, errorResponse);
                        }
                    }
                });
            } else {
                // Without a section id only the app content is synced.
                handler.onSuccess();
            }
        } else {
            // Multi-section apps finish here, with only the app content parsed.
            handler.onSuccess();
        }
    }

    /**
     * Collects the section's JSON arrays and always runs updateSection, even offline or on
     * failure, then reports success if nothing failed: a failed request is reported by onFailure
     * alone.
     */
    protected void fetchContentSection(final int sectionId, final OnApiOperationCompleteHandler handler) {

        // 999999 marks the default section id.
        if (PandaDbHelper.sectionId < 0 || PandaDbHelper.sectionId == 999999) {
            // Only a negative or default id is replaced; otherwise the section being fetched does
            // not become the current one.
            PandaDbHelper.sectionId = sectionId;
        }

        // Keeps only the response's array values, under their original keys. It is filled in the
        // response callback before finishThread starts and is read only by that thread.
        final JSONObject section = new JSONObject();
        // Set in onFailure before the thread starts, so the thread sees it and skips onSuccess.
        final AtomicBoolean failed = new AtomicBoolean(false);

        final Thread finishThread = new Thread(new Runnable() {
            @Override
            public void run() {

                parser.updateSection(sectionId, section);
                if (handler != null && !failed.get())
                    getMainThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess();
                        }
                    });
            }
        }, "PlaceParsingThread");

        String sectionEndpoint = String.format("section/%d/", sectionId, systemLanguage);

        String sectionUrl = createStringURLForEndpoint(sectionEndpoint);
        Log.i(Tag, sectionUrl);

        // When offline no request is made: the empty section object still goes to updateSection
        // and success is reported.
        if (PandaUtility.isNetworkAvailable(mApplicationContext)) {
            getHttpClient().get(sectionUrl, getStandardParameters(), new JsonObjectResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject contentForSection) {

                    super.onSuccess(statusCode, headers, contentForSection);

                    // Add content for this section to the section object.
                    if (statusCode == HttpURLConnection.HTTP_OK) {

                        if (contentForSection != null) {

                            contentForSection.keys();

                            Iterator<?> keys = contentForSection.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();

                                // optJSONArray returns null for values that are not arrays, so
                                // those keys are dropped.
                                JSONArray contentArray = contentForSection.optJSONArray(key);
                                if (contentArray != null) {
                                    try {
                                        section.put(key, contentArray);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                    }

                    finishThread.start();
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    failed.set(true);
                    if (handler != null) {
                        handler.onFailure(throwable, errorResponse);
                    }

                    // The thread still runs updateSection with whatever was collected; only the
                    // success callback is suppressed.
                    finishThread.start();
                }
            });
        } else {
            finishThread.start();
        }
    }

}
