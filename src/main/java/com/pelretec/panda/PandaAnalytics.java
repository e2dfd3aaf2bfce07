package com.pelretec.panda;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

/**
 * Static facade over one shared analytics tracker. Nothing is sent until setApplication has run;
 * before that, tracker() returns null and the send methods do nothing.
 */
public class PandaAnalytics {
	// Action, category and label names are declared as constants so they
	// can be reused across the app.

	// Action
	public static final String EVPAnalyticsActionButtonTapped = "ButtonTapped";

	public static final String EVPAnalyticsActionFavoriteEvent = "FavoritedEvent";
	public static final String EVPAnalyticsActionGetPlaceDirections = "GetDirections";
	public static final String EVPAnalyticsActionDialPlacePhoneNumber = "Dial Phone Number";
	public static final String EVPAnalyticsActionVisitPlaceURL = "Visit URL";

	public static final String EVPAnalyticsActionSelectDate = "DateSelected";
	public static final String EVPAnalyticsActionFilterSelected = "FilterSelected";

	public static final String EVPAnalyticsActionShareEmail = "ShareEmail";
	public static final String EVPAnalyticsActionShareFacebook = "ShareFacebook";
	public static final String EVPAnalyticsActionShareTwitter = "ShareTwitter";
	public static final String EVPAnalyticsActionShareSMS = "ShareSMS";
	public static final String EVPAnalyticsActionShareUnknown = "ShareUnknown";

	public static final String EVPAnalyticsActionVisitAppStoreLink = "AppStoreLink";
	public static final String EVPAnalyticsActionVisitCreditLink = "CreditLink";
	public static final String EVPAnalyticsActionVisitExternalLink = "ExternalLink";

	public static final String EVPAnalyticsActionUserReceivedGeofenceNotification = "GeofenceVisit";

	// Category
	public static final String EVPAnalyticsCategoryCalendarAction = "CalendarAction";
	public static final String EVPAnalyticsCategoryPlaceAction = "PlaceAction";
	public static final String EVPAnalyticsCategoryEventAction = "EventAction";
	public static final String EVPAnalyticsCategoryVenueAction = "VenueAction";
	public static final String EVPAnalyticsCategoryInfoAction = "InfoAction";
	public static final String EVPAnalyticsCategoryGroupAction = "GroupAction";
	public static final String EVPAnalyticsCategoryMoreAction = "MoreAction";

	private static Tracker mTracker = null;
	private static Context mContext = null;
	private static PandaApplication mApplication = null;

	/**
	 * Lazily fetches the global tracker. A null result is not cached as a failure, so every later
	 * call retries until the application hands back a tracker.
	 */
	private static Tracker tracker() {
		if ((mTracker == null) && (mApplication != null)) {
			mTracker = mApplication.getTracker(PandaApplication.TrackerName.GLOBAL_TRACKER);
		}
		return mTracker;
	}

	/**
	 * Caches the application context rather than any Activity, so the static field does not hold a
	 * screen alive.
	 */
	private static Context context() {
		if ((mContext == null) && (mApplication != null)) {
			mContext = mApplication.getApplicationContext();
		}
		return mContext;
	}

	public static void setApplication(PandaApplication appl) {
		mApplication = appl;
	}

	/**
	 * The tracker() call only warms the cache; its result is discarded. If setApplication has not
	 * run, context is null when passed to GoogleAnalytics.getInstance.
	 */
	public static void initializeGoogleAnalytics() {

		// Obtain a reference to the application context
		Context context = context();

		// Obtain a reference to the tracker object
		tracker();

		// Get instance of Google Analytics and disable dryrun.
		GoogleAnalytics instance = GoogleAnalytics.getInstance(context);
		// False means hits are really dispatched; true would build them locally without sending.
		instance.setDryRun(false);

		// Set logging level to verbose.
		instance.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
	}

	public static void reportActivityStart(Activity activity) {
		GoogleAnalytics.getInstance(context()).reportActivityStart(activity);
	}

	/**
	 * The screenName argument is ignored; this behaves exactly like the one-argument overload.
	 */
	public static void reportActivityStart(Activity activity, String screenName) {
		GoogleAnalytics.getInstance(context()).reportActivityStart(activity);
	}

	public static void reportActivityStop(Activity activity) {
		GoogleAnalytics.getInstance(context()).reportActivityStop(activity);
	}

	/**
	 * View - Each instance of Fragment or Activity you wish to measure.
	 * 
	 * 
	 * @param screenName
	 *            - Single word, hyphenated, in the format page - page / subpage
	 *            - subpage
	 */
	public static void sendView(String screenName) {
		// Each tracker() call re-reads the static field; the null check guards both following
		// calls because the field only goes from null to set.
		if (tracker() != null) {
			// The screen name stays set on the shared tracker, so later hits without their own
			// name carry this one too.
			tracker().setScreenName(screenName);
			tracker().send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	/**
	 * Event - User interaction with items.
	 * 
	 * 
	 * @param category
	 *            - The name you supply for the group of objects you want to
	 *            track.
	 * 
	 * @param action
	 *            - action - A string that is uniquely paired with each category
	 * 
	 * @param label
	 *            - An optional string to provide additional dimensions to the
	 *            event data.
	 */
	public static void sendEvent(String category, String action, String label) {
		// With no tracker, for example when Play Services is unavailable, the event is dropped
		// silently.
		if (tracker() != null) {

			tracker().send(
					new HitBuilders.EventBuilder().setCategory(category)
							.setAction(action).setLabel(label).build());
		}
	}

	/**
	 * 
	 * Event - User interaction with items.
	 * 
	 * @param category
	 *            - The name you supply for the group of objects you want to
	 *            track.
	 * 
	 * @param action
	 *            - action - A string that is uniquely paired with each category
	 * 
	 * @param label
	 *            - An optional string to provide additional dimensions to the
	 *            event data.
	 * 
	 * @param value
	 *            - A number that you can use to provide numerical data about
	 *            the user event.
	 */
	public static void sendEvent(String category, String action, String label,
			long value) {
		// Same as the three-argument form, plus a numeric value attached to the event.
		if (tracker() != null) {
			tracker().send(
					new HitBuilders.EventBuilder().setCategory(category)
							.setAction(action).setLabel(label).setValue(value)
							.build());
		}
	}
}
