package com.pelretec.panda.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.model.PandaDbHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

abstract public class BaseAPI {

	public static final String Tag = BaseAPI.class.getSimpleName();
	public static final String BASE_API_URL = "https://panda.pelretec.com";
	public static final String TT_BASE_API_URL = "https://cms.triptale.net/api/v1/app";
	protected PandaConfiguration mConfiguration;
	protected final String mBaseAPIURLString;
	protected Context mApplicationContext;
	protected AsyncHttpClient mHttpClient = new AsyncHttpClient();
	protected PandaDbHelper dbHelper = null;

	private HashMap<String, String> mHttpRequestParamDefaults = new HashMap<String, String>();
	/**
	 * Bound to the main looper, so work posted here runs on the UI thread whichever thread built
	 * this object.
	 */
	private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());


	public BaseAPI(Context context, PandaDbHelper dbhelper) {

		mApplicationContext = context.getApplicationContext();
		mConfiguration = PandaConfiguration.getInstance(mApplicationContext);
		mHttpClient.setUserAgent("Triptale (Android);");
		mHttpClient.setTimeout(30);
		mHttpClient.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);

		String ttApiId = PandaConfiguration.getInstance(mApplicationContext).ttAppId();
		// A configured ttAppId selects the triptale base URL, which carries no app id; otherwise
		// the app_id string resource is embedded in the path.
		if (ttApiId != null) {
			mBaseAPIURLString = String.format("%s/", serverUrl(TT_BASE_API_URL));
		}
		else {
			//Get the app_id from string resources
			String appID = context.getString(MainActivity.ResourceNamed("string/app_id"));
			mBaseAPIURLString = String.format("%s/api/1/apps/%s/", serverUrl(BASE_API_URL), appID);
		}
		//Setup the global default HTTP request params
		String languageCode = mConfiguration.getContentLanguageCode();
		mHttpRequestParamDefaults.put("format", "json");
		// With no content language, "lang" is left out entirely rather than sent empty.
		if (languageCode != null) {
			mHttpRequestParamDefaults.put("lang", languageCode);
		}

		dbHelper = dbhelper;
	}

	/**
	 * Runs and tests point the app at a content server on this machine with the system property
	 * "panda.server" (e.g. http://127.0.0.1:8080), which takes the place of the host of a shipped
	 * URL, also in the full URLs that the content carries (offline maps, Instagram photos, media
	 * images); without it, or for no URL, the URL is kept.
	 */
	public static String serverUrl(String shippedUrl) {
		String server = System.getProperty("panda.server");
		return server == null || shippedUrl == null ? shippedUrl : shippedUrl.replaceFirst("^https?://[^/]+", server);
	}

	/**
	 * Always ends the URL with a slash, e.g. base ".../apps/X/" plus "places" gives
	 * ".../apps/X/places/"; an endpoint already ending in "/" is left as is.
	 */
	protected String createStringURLForEndpoint(String endpoint) {
		String urlString = mBaseAPIURLString.concat(endpoint);
		if (!endpoint.endsWith("/")) {
			urlString = urlString.concat("/");
		}
		return urlString;
	}

	protected RequestParams getStandardParameters() {
		return getStandardParameters(null);
	}

	protected RequestParams getStandardParameters(Map<String, String> extraParams) {
		HashMap<String, String> combinedParams = new HashMap<String, String>();
		combinedParams.putAll(mHttpRequestParamDefaults);
		if (extraParams != null) {
			// Extra params are added after the defaults, so a caller-supplied "format" or "lang"
			// overrides the default value.
			combinedParams.putAll(extraParams);
		}

		RequestParams params = new RequestParams(combinedParams);

		Log.i(Tag, String.format("Created request params: %s", params.toString()));
		return params;
	}

	protected AsyncHttpClient getHttpClient() {
		return mHttpClient;
	}

	/**
	 * Every callback defaults to a no-op, so subclasses override only the outcomes they care
	 * about.
	 */
	protected abstract class OnApiOperationCompleteHandler {
		public void onSuccess() {
		}

		public void onConnectionSuccessWithError(int statusCode) {
		}

		public void onFailure(Throwable throwable, JSONObject jObj) {
		}
	}

	/**
	 * A JSON reply handler for which a reply that is not a JSON object (e.g. an error page) fails
	 * the same way as a JSON failure does.
	 */
	protected static class JsonObjectResponseHandler extends JsonHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			onFailure(statusCode, headers, throwable, (JSONObject) null);
		}
	}

	protected final Handler getMainThreadHandler() {
		return mMainThreadHandler;
	}

}
