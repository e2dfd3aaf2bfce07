/*
 * Starts the app: it shows a spinner, binds the sync service and asks the content loader to
 * preload content, both of which answer asynchronously. A sync starts only once the service is
 * bound and the preload callback has run, so synchronizeIfReady is called from both callbacks and
 * runs its work from whichever comes second. After loading, it opens either the welcome links page
 * or the first screen. Request codes chain the screens: the welcome page returning opens the first
 * screen, and the first screen returning finishes this activity. The bound service is kept in a
 * static field that other code reads through getService.
 */
package com.pelretec.evp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ProgressBar;

import com.pelretec.evp.activities.LinksPageActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.HomeScreenModel;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaPreloadedContentLoader;
import com.pelretec.panda.PandaScreenModel;
import com.pelretec.panda.api.PandaAPI;
import com.pelretec.panda.api.PandaSyncService;
import com.pelretec.panda.views.ConsentAlertDialog;

/**
 * The launcher: binds the sync service, loads the preloaded content, starts a sync and opens the
 * first screen (the welcome screen while its consent is unanswered, else the home screen or the
 * tabs). It stays below that screen and closes when it returns.
 */
public class MainActivity extends PandaFragmentActivity {

    private static final int REQUEST_WELCOME = 1;
    private static final int REQUEST_FIRST_SCREEN = 2;

    /**
     * Static so that other code can reach the service through getService; it is null until
     * onServiceConnected and again after a disconnect.
     */
    private static PandaSyncService sService;

    /**
     * Set by the preload callback; together with sService it gates synchronizeIfReady.
     */
    private boolean mContentLoaded;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            sService = ((PandaSyncService.PandaSyncServiceBinder) binder).getService();
            // If the content finished loading first, the connection is the moment the sync can
            // start.
            synchronizeIfReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until a reconnect, synchronizeIfReady skips the sync.
            sService = null;
        }
    };

    /**
     * Takes "type/name" or "@type/name" and gives the app's resource id, or 0 when there is none.
     */
    public static int ResourceNamed(String name) {
        Context context = PandaApplication.getContext();
        // replaceFirst drops one leading "@", so "@drawable/logo" and "drawable/logo" look up the
        // same name; with a null default type the type must be part of the string, and
        // getIdentifier gives 0 when nothing matches.
        return context.getResources().getIdentifier(name.replaceFirst("^@", ""), null, context.getPackageName());
    }

    public static PandaSyncService getService() {
        return sService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));

        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // onServiceConnected.
        bindService(new Intent(this, PandaSyncService.class), mConnection, Context.BIND_AUTO_CREATE);

        getPandaApplication().getPandaConfiguration().getContentLoader().preloadContentIfNeeded(
                new PandaPreloadedContentLoader.ContentLoadedHandler() {
                    @Override
                    public void onContentWillLoad() {
                    }

                    @Override
                    public void onLoaded(boolean success) {
                        // The success flag is not checked: the flag is set and a screen is opened
                        // either way.
                        mContentLoaded = true;
                        synchronizeIfReady();
                        openWelcomeOrFirstScreen();
                    }
                });
    }

    private void synchronizeIfReady() {
        if (mContentLoaded && sService != null) {
            // The completion handler ignores the sync's result.
            sService.synchronize(new PandaAPI.OnSyncCompleteHandler() {
                @Override
                public void onSyncComplete(boolean success) {
                }
            });
        }
    }

    private void openWelcomeOrFirstScreen() {
        PandaScreenModel welcomeScreen = getPandaApplication().getPandaConfiguration().welcomeScreenModel();
        // FIRST_RUN defaults to true, so while it was never written and a welcome screen is
        // configured, the welcome page opens.
        boolean consentUnanswered = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(ConsentAlertDialog.FIRST_RUN, true);
        if (welcomeScreen != null && consentUnanswered) {
            Intent intent = new Intent(this, LinksPageActivity.class);
            // The links page gets the welcome module's id under "moduleId".
            intent.putExtra("moduleId", welcomeScreen.moduleId);
            startActivityForResult(intent, REQUEST_WELCOME);
        } else {
            openFirstScreen();
        }
    }

    private void openFirstScreen() {
        PandaConfiguration configuration = getPandaApplication().getPandaConfiguration();
        HomeScreenModel homeScreenModel = configuration.getHomeScreenModel();
        Intent intent;
        Class<?> homeScreenClass = null;
        if (homeScreenModel != null) {
            // "class" names the activity like the modules do, e.g. "HomeScreenActivity" or
            // "HomeScreenViewController".
            try {
                // "ViewController" is swapped for "Activity", so "HomeScreenViewController" loads
                // com.pelretec.evp.activities.HomeScreenActivity; an unknown name leaves
                // homeScreenClass null and the tabs open instead.
                homeScreenClass = Class.forName("com.pelretec.evp.activities."
                        + homeScreenModel.homeScreenClass.replace("ViewController", "Activity"));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (homeScreenClass != null) {
            intent = new Intent(this, homeScreenClass);
            // HomeScreenModel is Serializable, which lets it travel as an extra.
            intent.putExtra("homeScreenModel", homeScreenModel);
        } else {
            intent = new Intent(this, TabActivity.class);
        }
        startActivityForResult(intent, REQUEST_FIRST_SCREEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The welcome page returning with any result code leads on to the first screen.
        if (requestCode == REQUEST_WELCOME) {
            openFirstScreen();
        } else if (requestCode == REQUEST_FIRST_SCREEN) {
            // Leaving the first screen also closes this launcher, so Back does not land on the
            // spinner.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(mConnection);
        super.onDestroy();
    }
}
