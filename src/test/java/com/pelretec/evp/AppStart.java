/*
 * Launches the app from its launch intent and walks through the first screens it starts, building
 * each one with Robolectric and saving a screenshot and its visible texts. Because
 * usesContentServer() returns true, the base class starts the content server before the test and
 * points the "panda.server" property at it, so the app's sync runs against it. Each next screen is
 * built from the intent the previous one started; no screen is started by the system. The walk has
 * a fixed order: the launcher activity, then an optional links page, then the home screen, then
 * the tab screen.
 */
package com.pelretec.evp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretec.AppTestBase;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.evp.activities.HomeScreenActivity;
import com.pelretec.evp.activities.LinksPageActivity;

import net.triptale.base.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

/**
 * The README's start command (mvn test -Dtest=AppStart): launches the app from its launcher entry
 * as a phone would and writes each screen it opens to target/start/ as a PNG screenshot and the
 * visible texts. The welcome screen, when it comes first, is passed with its first link, and the
 * home screen with its first section. The
 * content server stand-in (stubs/content-server) runs meanwhile on a free loopback port and the app
 * syncs with it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    /**
     * A relative path, so it depends on the working directory; a later run with the same step
     * names overwrites the files.
     */
    private final File out = new File("target/start");

    /**
     * Returning true makes the base class start the content server before the test and stop it,
     * clearing the property, after it.
     */
    @Override
    protected boolean usesContentServer() {
        return true;
    }

    @Test
    public void start() throws Exception {
        // The result of mkdirs is ignored; if the directory cannot be made, the FileOutputStream
        // in show() throws.
        out.mkdirs();
        System.out.println("Content server stand-in serving at " + contentServer.url());
        Application app = RuntimeEnvironment.getApplication();
        // Registered before the launcher activity is built, so the sync events posted from its
        // setup on are counted too.
        List<DatabaseContentUpdatedEvent> updates = contentUpdates();
        // The launcher activity comes from the package manager rather than being named, so the
        // test follows whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowActivity shadowMain = shadowOf(main);
        // A one-element array lets the lambda keep the intent it polled, because a lambda can only
        // capture effectively final locals.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // Each poll idles the main looper and takes the next activity started for result; after 20
        // seconds without one, the test fails.
        idleUntil(() -> (next[0] = shadowMain.getNextStartedActivityForResult()) != null);

        Activity screen = show(1, next[0].intent);
        if (screen instanceof LinksPageActivity) {
            ListView links = (ListView) screen.findViewById(R.id.about_list_view);
            // Clicks adapter position 1, passing the list's second laid-out child as the row view.
            links.performItemClick(links.getChildAt(1), 1, links.getItemIdAtPosition(1));
            // Hands the links page's result code and intent back to the launcher as the system
            // would, so the launcher goes on to start the next screen for result, which becomes
            // step 2.
            shadowMain.receiveResult(next[0].intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            screen = show(2, shadowMain.getNextStartedActivityForResult().intent);
        }
        if (screen instanceof HomeScreenActivity) {
            // The home screen: once MainActivity's sync is done, its first section opens the tabs.
            idleUntil(() -> updates.size() == 2);
            ShadowActivity home = shadowOf(screen);
            ListView sections = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            // Drops any starts the home screen has already queued, so the poll below sees only the
            // one that the section tap causes.
            home.clearNextStartedActivities();
            // Clicks position 2 with id 2; getChildAt counts only the laid-out rows, so at least
            // three must be on screen.
            sections.performItemClick(sections.getChildAt(2), 2, 2);
            Intent[] tabs = new Intent[1];
            idleUntil(() -> (tabs[0] = home.getNextStartedActivity()) != null);
            show(3, tabs[0]);
        }
    }

    /**
     * Runs the full create-start-resume sequence with setup(), idles the main looper once, then
     * draws the decor view into a bitmap of its laid-out size. The file stem joins the step number
     * and the class name, e.g. step 3 with TabActivity gives "3-TabActivity.png" and
     * "3-TabActivity.txt".
     */
    private Activity show(int number, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // With a condition that is always true, this idles the main looper once and returns
        // without sleeping.
        idleUntil(() -> true);
        View decor = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor must already be laid out;
        // NATIVE graphics mode is what makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String name = number + "-" + activity.getClass().getSimpleName();
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter texts = new PrintWriter(new File(out, name + ".txt"))) {
            writeTexts(decor, texts);
        }
        System.out.println("Screen " + name + " written to " + out.getAbsolutePath());
        return activity;
    }

    /**
     * Depth-first in child order; a view that is not VISIBLE (INVISIBLE or GONE) skips its whole
     * subtree. Empty texts are left out, and EditText and Button count as TextViews, so their
     * texts are written too.
     */
    private static void writeTexts(View view, PrintWriter texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
