package com.pelretec.panda;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.model.PandaDbHelper;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.triptale.base.R;

public class PandaApplication extends Application {

	// Analytics
	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg:
						// roll-up tracking.
		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a
							// company.
	}

	/**
	 * Eventbus channel.
	 */
	protected Bus mDatabaseEventBus = new Bus();

	// GA
	public HashMap<TrackerName, Tracker> mTrackers = new HashMap<PandaApplication.TrackerName, Tracker>();

	/**
	 * Synchronized so two threads cannot both miss the map and create a second tracker for the
	 * same key.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		Tracker t = null;

		// Without Play Services this returns null and nothing is cached, so the check repeats on
		// every call.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {

			if (!mTrackers.containsKey(trackerId)) {

				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
				// This logger level is INFO, while PandaAnalytics.initializeGoogleAnalytics later
				// sets it to 0; whichever runs last wins on the shared instance.
				analytics.setDryRun(false);
				analytics.getLogger().setLogLevel(
						com.google.android.gms.analytics.Logger.LogLevel.INFO);
				Tracker t2 = null;

				// Only GLOBAL_TRACKER is backed by a config resource; APP_TRACKER and
				// ECOMMERCE_TRACKER leave t2 null, are never stored, and so always yield null.
				if (trackerId == TrackerName.GLOBAL_TRACKER) {

					t2 = analytics.newTracker(R.xml.global_tracker);
				}

				if (t2 != null) {
					t2.enableAdvertisingIdCollection(true);
					mTrackers.put(trackerId, t2);
				}
			}
			t = mTrackers.get(trackerId);
		}
		return t;
	}

	/**
	 * Pooling SQLITE connection.
	 */
	protected PandaDbHelper mGlobalDbHelper;

	/**
	 * Global configuration.
	 */
	protected PandaConfiguration mConfiguration;

	@Override
	public void onCreate() {
		super.onCreate();
		// Facebook is initialised only when a facebook_app_id resource exists, so builds without
		// it skip the SDK entirely.
		int resourceId = getResources().getIdentifier("facebook_app_id",
				"strings", getPackageName());
		if (resourceId != 0) {
			// Facebook.
			FacebookSdk.sdkInitialize(getApplicationContext());
		}
		// Save context. must use with caution.
		mContext = this;

		// load database.
		mGlobalDbHelper = OpenHelperManager.getHelper(
				getApplicationContext(), PandaDbHelper.class);

		// image cache default
		File cacheDir;
		// getExternalCacheDir returns null when external storage is unavailable; the app's own
		// cache folder takes its place then.
		cacheDir = getApplicationContext().getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = getApplicationContext().getCacheDir();
		}
		cacheDir = new File(cacheDir.getAbsolutePath() + "/images");
		DisplayImageOptions defaultOptions = null;
		DisplayImageOptions.Builder defaultOptionsBuilder = new DisplayImageOptions.Builder();
		{
			defaultOptionsBuilder.cacheInMemory(true);
			defaultOptionsBuilder.cacheOnDisc(true);
			defaultOptionsBuilder
					.showImageOnLoading(MainActivity
							.ResourceNamed("drawable/image_loading_placeholder"));
			defaultOptionsBuilder
					.showImageForEmptyUri(MainActivity
							.ResourceNamed("drawable/image_placeholder"));
			defaultOptionsBuilder
					.showImageOnFail(MainActivity
							.ResourceNamed("drawable/image_loading_placeholder"));

			// 150 ms fade-in for images.
			defaultOptionsBuilder
					.displayer(new FadeInBitmapDisplayer(150, true, true, false));

			defaultOptionsBuilder.resetViewBeforeLoading(false);
		}
		defaultOptions = defaultOptionsBuilder.build();
		ImageLoaderConfiguration.Builder configurationBuilder = new ImageLoaderConfiguration.Builder(
				getApplicationContext());

		// 10 * 1024 * 1024 = 10,485,760 bytes of decoded bitmaps held in memory.
		configurationBuilder.memoryCache(new LruMemoryCache(
				10 * 1024 * 1024));
		// 100 * 1024 * 1024 = 104,857,600 bytes. A disk cache given here is used as it is, so the
		// size goes into the cache itself.
		try {
			configurationBuilder.discCache(new LruDiskCache(cacheDir, new HashCodeFileNameGenerator(), 100 * 1024 * 1024));
		} catch (IOException e) {
			// Without it, the loader makes its own cache of this size.
			configurationBuilder.discCacheSize(100 * 1024 * 1024);
		}

		configurationBuilder.defaultDisplayImageOptions(defaultOptions);

		// ImageLoader must be initialised before any image is displayed, so this runs during
		// application startup.
		ImageLoader.getInstance().init(configurationBuilder.build());

		mConfiguration = PandaConfiguration.getInstance(this);

		// Done last so analytics only sees a fully set-up application; until here PandaAnalytics
		// calls are no-ops.
		PandaAnalytics.setApplication(this);
	}

	public Bus getDbEventBus() {
		return mDatabaseEventBus;
	}

	public PandaDbHelper getDbHelper() {
		return mGlobalDbHelper;
	}

	public PandaConfiguration getPandaConfiguration() {
		return mConfiguration;
	}

	// Enable multidex support for the app.
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Must run right after the base context is attached, before onCreate loads classes from
		// secondary dex files.
		MultiDex.install(this);
	}

	/**
	 * Set in onCreate; null before that point.
	 */
	private static Context mContext;

	public static Context getContext() {
		return mContext;
	}
}
