package com.pelretec;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelretec.panda.PandaApplication;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.GameManager;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaPreloadedContentLoader;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.api.PandaSyncService;
import com.pelretec.panda.model.PandaDbHelper;
import com.squareup.otto.Subscribe;

import contentserver.ContentServer;

import net.triptale.base.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Robolectric keeps the app's static state from one test to the next, while each test gets a new
 * application and database: this clears the singletons that hold on to the last ones.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected PandaSyncService syncService;

    /** The content server stand-in, running for each test of a class whose usesContentServer() is true. */
    protected ContentServer contentServer;

    /** Tests that talk to the content server stand-in (and AppStart) override this to return true. */
    protected boolean usesContentServer() {
        return false;
    }

    /**
     * As the system would, binding to PandaSyncService hands out a running instance of it.
     */
    @Before
    public void bindSyncService() throws Exception {
        if (usesContentServer()) {
            contentServer = ContentServer.start();
            System.setProperty("panda.server", contentServer.url());
        }
        // No test reaches the shipped content server: without a stand-in, requests are refused here.
        if (System.getProperty("panda.server") == null) {
            System.setProperty("panda.server", "http://127.0.0.1:1");
        }
        syncService = Robolectric.buildService(PandaSyncService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PandaSyncService.class),
                syncService.onBind(null));
    }

    @After
    public void resetAppSingletons() throws Exception {
        if (contentServer != null) {
            contentServer.stop();
            System.clearProperty("panda.server");
        }
        if (OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), PandaDbHelper.class) != null) {
            OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), PandaDbHelper.class).close();
        }
        OpenHelperManager.setHelper(null);
        setStatic(OpenHelperManager.class, "instanceCount", 0);
        setStatic(PandaConfiguration.class, "sharedInstance", null);
        setStatic(GameManager.class, "sharedInstance", null);
        PandaDbHelper.sectionId = -1;
    }

    /** Loads the shipped content into the test's fresh database, as the app's first start does. */
    protected static void preloadContent() throws InterruptedException {
        List<Boolean> loaded = new ArrayList<>();
        PandaConfiguration.getInstance(RuntimeEnvironment.getApplication()).getContentLoader().preloadContentIfNeeded(
                new PandaPreloadedContentLoader.ContentLoadedHandler() {
                    @Override
                    public void onContentWillLoad() {
                    }

                    @Override
                    public void onLoaded(boolean success) {
                        loaded.add(success);
                    }
                });
        idleUntil(() -> !loaded.isEmpty());
    }

    /** The DatabaseContentUpdatedEvents that the app posts from now on. */
    protected static List<DatabaseContentUpdatedEvent> contentUpdates() {
        List<DatabaseContentUpdatedEvent> updates = new ArrayList<>();
        ((PandaApplication) RuntimeEnvironment.getApplication()).getDbEventBus().register(new Object() {
            @Subscribe
            public void updated(DatabaseContentUpdatedEvent event) {
                updates.add(event);
            }
        });
        return updates;
    }

    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds: background threads (the preloading, the
     * HTTP client) post their results to it.
     */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Taps the tab with this title and returns its page's fragment. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T selectTab(TabActivity tabs, String title) {
        TabLayout tabLayout = (TabLayout) tabs.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabLayout.getTabAt(i).getText()))) {
                tabLayout.getTabAt(i).select();
                shadowOf(Looper.getMainLooper()).idle();
                return (T) tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            }
        }
        throw new AssertionError("no tab " + title);
    }
}
