/*
 * Opens TabActivity in Robolectric and selects the tab of one config.json module at a time, then
 * checks what that tab's fragment shows and opens. The pages covered are link lists that start
 * browser intents, a media page whose inner TabHost holds PDF, image, web and markdown screens,
 * and a website page that swaps to a no-internet view when connectivity changes. openTab finds the
 * module's index in PandaConfiguration's list, selects that tab and fetches the pager's fragment
 * by its switcher tag. nextUrl and setConnected act on the activity that openTab stores. The
 * shadows in @Config let TabHost run its own code and make PdfRenderer fail.
 */
package com.pelretec.evp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.joanzapata.pdfview.PDFView;
import com.pelretec.AppTestBase;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaScreenModel;
import com.pelretec.panda.model.Screen;
import com.pelretec.thirdparty.markdown.MarkdownView;

import net.triptale.base.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * The info tabs of config.json, each opened from its tab in TabActivity as the app opens it.
 */
@Config(shadows = {InfoPagesTest.RealTabHost.class, InfoPagesTest.RealTabSpec.class, InfoPagesTest.NoPdfEngine.class})
public class InfoPagesTest extends AppTestBase {

    /** Robolectric's own TabHost shadow keeps tabs in a list of its own: these let TabHost run as on a device. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Neither shadow overrides a method, so TabHost.TabSpec runs its own code.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** This host has no native PDF engine: PdfRenderer refuses the file, as a device does one it can't read. */
    @Implements(PdfRenderer.class)
    public static class NoPdfEngine {
        /**
         * Robolectric calls this in place of PdfRenderer's constructor, so each new PdfRenderer
         * throws this IOException.
         */
        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            throw new IOException("no PDF engine on this host");
        }
    }

    @Override
    protected boolean usesContentServer() {
        return true; // the image of the Media tab comes from it
    }

    // Set by openTab and used by nextUrl, setConnected and the tests that look up pages next to
    // the opened one.
    private TabActivity tabs;
    // Index of the opened module's tab, which is also its page number in the pager.
    private int position;

    /** Opens the tab screen and selects the tab of config.json's module. */
    private Fragment openTab(String moduleId) throws Exception {
        tabs = Robolectric.buildActivity(TabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabActivity.class)).setup().get();
        // The module must be in this list; an id that is missing runs position past the end, and
        // get then throws IndexOutOfBoundsException.
        List<PandaScreenModel> models = PandaConfiguration.getInstance(tabs).moduleFragmentsModels();
        position = 0;
        while (!models.get(position).moduleId.equals(moduleId)) {
            position++;
        }
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(position).select();
        // A condition that is true at once is used here to let the selected page's pending work
        // run before the fragment is looked up.
        idleUntil(() -> true);
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so the
        // page is found by that tag.
        return tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private String nextUrl() {
        // A link must open as ACTION_VIEW with its URL as the data string.
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static void click(ListView list, int position) {
        // Passes the row view, its position and the adapter's id, as a real tap does, so the
        // listener gets matching values.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void linksPageTabOpensItsLinksInTheBrowser() throws Exception {
        ListView links = (ListView) openTab("info").getView().findViewById(R.id.about_list_view);
        click(links, 1);
        // Row 1 of the info module's list holds this URL.
        assertEquals("https://www.example.com/", nextUrl());
    }

    @Test
    public void linksPageTabOfASyncedModuleShowsItsNoteAndOpensItsLinks() throws Exception {
        preloadContent();
        // The about module takes its note and links from preloaded content, so preloadContent runs
        // before the tab opens.
        View page = openTab("about").getView();
        assertEquals("Vesterbro visitor centre: open daily from 9 to 17.",
                ((TextView) page.findViewById(R.id.links_header_note)).getText().toString().trim());
        click((ListView) page.findViewById(R.id.about_list_view), 1);
        assertEquals("https://www.example.com/visit", nextUrl());
    }

    @Test
    public void emptyLinkInATabLeavesTheTabScreenOpen() throws Exception {
        ListView links = (ListView) openTab("info").getView().findViewById(R.id.about_list_view);
        // Row 2's link is empty: no intent starts and the tab screen is not finishing.
        click(links, 2);
        assertFalse(tabs.isFinishing());
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    @Test
    public void moreTabShowsHeaderLinksAndCreditsAndOpensTheLinks() throws Exception {
        ListView list = (ListView) openTab("more").getView();
        // getView builds row 4 outside the list so its header text can be read even though the row
        // is off screen.
        assertEquals("Header: City archive", ((TextView) list.getAdapter().getView(4, null, list)).getText().toString());
        // Row 0 is clicked as a view and row 1 as a list item, and each opens its own URL.
        list.getChildAt(0).performClick();
        assertEquals("https://www.example.com/visit", nextUrl());
        click(list, 1);
        assertEquals("https://www.example.com/contact", nextUrl());
    }

    @Test
    public void topTabMediaShowsEachScreenOfConfigJsonAsItsKind() throws Exception {
        TabHost host = (TabHost) openTab("transport").getView().findViewById(R.id.tab_host);
        // Four inner tabs in config.json order: PDF, image, web page, markdown. The PDF screen
        // shows first.
        assertEquals(4, host.getTabWidget().getTabCount());
        assertTrue(host.getCurrentView() instanceof PDFView);
        host.setCurrentTab(1);
        ImageView image = (ImageView) host.getCurrentView();
        // Picasso hands the decoded image over after a delay: the clock moves on while it works.
        idleUntil(() -> {
            // Each pass moves the clock on by 50 ms so delayed work can run; the loop ends once
            // the drawable is set.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return image.getDrawable() != null;
        });
        host.setCurrentTab(2);
        assertEquals("https://www.example.com/transport", shadowOf((WebView) host.getCurrentView()).getLastLoadedUrl());
        host.setCurrentTab(3);
        MarkdownView text = (MarkdownView) host.getCurrentView();
        // The markdown is loaded as HTML, so its heading shows as an h1 tag.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("<h1>Tickets</h1>"));
    }

    @Test
    public void topTabMediaTappedAgainAfterThePagerDroppedItsPageShowsItsScreens() throws Exception {
        openTab("transport");
        // Far from it the pager drops its page; a tap on its tab reaches the page before the
        // pager builds it again.
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(0, false);
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(position).select();
        // Lets the pager rebuild the page before its inner tab count is read; the count must still
        // be 4.
        idleUntil(() -> true);
        View page = tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
        assertEquals(4, ((TabHost) page.findViewById(R.id.tab_host)).getTabWidget().getTabCount());
    }

    @Test
    public void topTabMediaShowsEachScreenOfTheScreensTable() throws Exception {
        preloadContent();
        TabHost host = (TabHost) openTab("media").getView().findViewById(R.id.tab_host);
        // After preload the screens table gives three screens, and the text screen opens first.
        assertEquals(3, host.getTabWidget().getTabCount());
        assertTrue(shadowOf((MarkdownView) host.getCurrentView()).getLastLoadDataWithBaseURL().data.contains("Vesterbro grew up"));
        host.setCurrentTab(1);
        ImageView image = (ImageView) host.getCurrentView();
        idleUntil(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return image.getDrawable() != null;
        });
        // Fitted to the view and centred in it, as the viewer shows it.
        RectF drawn = new RectF(image.getDrawable().getBounds());
        RectF shown = new RectF();
        image.getImageMatrix().mapRect(shown, drawn);
        // Worked example: a 200x100 drawable in a 400x400 view gives fit = min(2, 4) = 2. It is
        // shown 400x200, centred at (200, 200).
        float fit = Math.min(image.getWidth() / drawn.width(), image.getHeight() / drawn.height());
        assertEquals(drawn.width() * fit, shown.width(), 1f);
        assertEquals(image.getWidth() / 2f, shown.centerX(), 1f);
        assertEquals(image.getHeight() / 2f, shown.centerY(), 1f);
        host.setCurrentTab(2);
        assertEquals("https://www.example.com/vesterbro/map", shadowOf((WebView) host.getCurrentView()).getLastLoadedUrl());
    }

    @Test
    public void topTabMediaOpenedOnItsImageHidesItsSpinnerOnceTheImageShows() throws Exception {
        preloadContent();
        // The text screen goes last: the media tab opens on its image.
        UpdateBuilder<Screen, Integer> textLast = ((PandaApplication) RuntimeEnvironment.getApplication()).getDbHelper()
                .getScreenDao().updateBuilder();
        // Order 9 places each text screen after the others, so the image becomes the first screen
        // shown.
        textLast.updateColumnValue(Screen.COLUMN_ORDER, 9).where().eq(Screen.COLUMN_SCREEN_TYPE, "text");
        textLast.update();
        View page = openTab("media").getView();
        ImageView image = (ImageView) ((TabHost) page.findViewById(R.id.tab_host)).getCurrentView();
        idleUntil(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return image.getDrawable() != null;
        });
        // The spinner is set INVISIBLE once the image has loaded.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void websiteTabSwapsToTheNoInternetScreenWhenTheConnectionChanges() throws Exception {
        preloadContent();
        Fragment website = openTab("website");
        // A website module's fragment view is the WebView itself.
        ShadowWebView page = shadowOf((WebView) website.getView());
        assertEquals("https://www.example.com/vesterbro", page.getLastLoadedUrl());
        page.pushEntryToHistory(page.getLastLoadedUrl()); // as a device's WebView does once the page shows

        // With no active network the page swaps in the no-internet layout, whose title_view shows
        // this text.
        setConnected(false);
        assertEquals("No internet connection", ((TextView) website.getView().findViewById(R.id.title_view)).getText().toString());
        // The page beside it stays in the pager.
        assertNotNull(tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + (position - 1)).getView().getParent());

        setConnected(true);
        // Back online, the fragment's view is fetched again because it was swapped; it is a
        // WebView that has loaded the same URL.
        assertEquals("https://www.example.com/vesterbro", shadowOf((WebView) website.getView()).getLastLoadedUrl());
    }

    private void setConnected(boolean connected) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null active network info means no connection; otherwise a connected Wi-Fi network is
        // set.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The shadow change only takes effect through this CONNECTIVITY_ACTION broadcast, and
        // idleUntil lets the receivers run before the caller asserts.
        tabs.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> true);
    }
}
