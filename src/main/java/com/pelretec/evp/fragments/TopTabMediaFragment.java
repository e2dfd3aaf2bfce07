/*
 * Builds a fragment whose TabHost shows one tab per Screen, each tab's body being a PDF, an image,
 * a web page or markdown text taken from that screen. onCreateView inflates the layout and calls
 * setupTopTabs, which fills the screens list from block settings or, without them, from the
 * database, then adds one icon tab per screen tagged with its list index. The TabHost later calls
 * createTabContent with that tag to build the matching view, so screens must be filled before any
 * tab is added. A single progress bar is shared by all tabs and hidden by whichever content's
 * finish callback runs, and setTabColor shades the current tab gray on every change.
 */
package com.pelretec.evp.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelretec.panda.CloudinaryImageLoader;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.BaseAPI;
import com.pelretec.panda.blockSettings.PandaTopTabMediaBlockSettings;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Screen;
import com.pelretec.panda.model.TTModule;
import com.pelretec.panda.model.TTSection;
import com.pelretec.thirdparty.markdown.MarkdownView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.ArrayList;

import net.triptale.base.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class TopTabMediaFragment extends PandaFragment implements TabHost.TabContentFactory, PandaTabFragment
{

    /**
     * Screens in tab order; a tab's tag is its index into this list, so it must keep the same
     * order and size as the tabs already added.
     */
    private ArrayList<Screen> screens;
    /**
     * One bar for all tabs: each content type shows it and hides it from its own load callback, so
     * the last callback to run decides what the user sees.
     */
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_top_tab_media, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        setupTopTabs(view);

        return view;
    }

    /**
     * Does its work only while the TabHost has no tabs, so calling it again on the same view adds
     * nothing and leaves screens as it was.
     */
    private void setupTopTabs(View rootView)
    {
        final TabHost host = (TabHost) rootView.findViewById(R.id.tab_host);
        // A TabHost found by id must be set up before tabs can be added to it.
        host.setup();


        if (host.getTabWidget().getTabCount() <= 0)
        {

            // Block settings configured for this module take precedence over the database as the
            // source of screens.
            PandaTopTabMediaBlockSettings settings = (PandaTopTabMediaBlockSettings) PandaConfiguration.getInstance(PandaApplication.getContext()).moduleConfiguration.blockSettingsForModuleId(moduleId);

            progressBar.setVisibility(ProgressBar.VISIBLE);

            if (settings != null)
            {
                screens = settings.getTopTabScreens();
            }
            else
            {
                try
                {
                    // Finds the first module row whose module column equals moduleId and which
                    // joins to the current section, then fetches that module's screens in
                    // ascending order of their order column.
                    QueryBuilder<Screen, Integer> screenBuilder = getPandaDbHelper().getScreenDao().queryBuilder();
                    QueryBuilder<TTModule, Integer> moduleBuilder = getPandaDbHelper().getModuleDao().queryBuilder();
                    QueryBuilder<TTSection, Integer> sectionBuilder = getPandaDbHelper().getSectionDao().queryBuilder();
                    sectionBuilder.where().eq("id", PandaDbHelper.sectionId);
                    moduleBuilder.join(sectionBuilder);
                    TTModule module = moduleBuilder.where().eq("module", moduleId).queryForFirst();

                    screenBuilder.where().eq("module", module);
                    screenBuilder.orderBy("order", true);

                    screens = (ArrayList) screenBuilder.query();
                }
                catch (SQLException e)
                {
                    // On a database error screens keeps its previous value, null on the first
                    // call, so no tabs are added.
                    e.printStackTrace();
                }

            }

            if (screens != null)
            {
                int index = 0;
                for (Screen screen : screens)
                {
                    // The tag is the zero-based index as text, e.g. the third screen gets "2",
                    // which createTabContent parses back into a list index.
                    TabHost.TabSpec screenTab = host.newTabSpec("" + (index++));
                    // The fragment itself builds every tab's body, lazily, through
                    // createTabContent.
                    screenTab.setContent(this);

                    ImageView image = new ImageView(getActivity());

                    float padding = 10;

                    float scale = getActivity().getResources().getDisplayMetrics().density;
                    // Converts 10 dp to pixels: at density 2.0 this gives 20 px above and below
                    // the icon.
                    int pixels = (int) (padding * scale);

                    image.setPadding(0, pixels, 0, pixels);


                    String iconFileName = screen.icon;
                    String iconAssetName = PandaUtility.assetFilenameForCurrentDensity(getActivity(), iconFileName);

                    String iconSelectedFileName = screen.iconSelected;
                    String iconSelectedAssetName = PandaUtility.assetFilenameForCurrentDensity(getActivity(), iconSelectedFileName);

                    // StateListDrawable uses the first state set that matches, so the selected
                    // icon is added first; the normal icon matches only when the tab is neither
                    // selected, focused nor pressed.
                    StateListDrawable drawableStateList = new StateListDrawable();
                    drawableStateList.addState(new int[]{android.R.attr.state_selected}, PandaImageHandler.tryGetDrawableFromAssets(getActivity(), iconSelectedAssetName));
                    drawableStateList.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, PandaImageHandler.tryGetDrawableFromAssets(getActivity(), iconAssetName));
                    image.setImageDrawable(drawableStateList);

                    screenTab.setIndicator(image);

                    host.addTab(screenTab);
                }

                // Recolors all tab backgrounds whenever the selection changes.
                host.setOnTabChangedListener(new TabHost.OnTabChangeListener()
                {

                    @Override
                    public void onTabChanged(String tabId)
                    {
                        setTabColor(host);
                    }
                });

                // The listener fires only on changes, so the tab selected at start is colored
                // here.
                setTabColor(host);

                // With zero or one screen the tab bar is hidden and a single screen's content
                // fills the fragment alone.
                if (screens.size() < 2)
                {
                    host.getTabWidget().setVisibility(View.GONE);
                }


            }
        }
    }

    /**
     * Walks the tab widget's children, whose indices match the tab indices, painting the current
     * tab gray and all others white.
     */
    private void setTabColor(TabHost tabhost)
    {
        int currentTabIndex = tabhost.getCurrentTab();

        if (tabhost.getTabWidget() != null)
        {
            for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++)
            {
                if (i == currentTabIndex)
                {
                    tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.GRAY);
                }
                else
                {
                    tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.WHITE); // unselected
                }
            }
        }
    }

    /**
     * Called by the TabHost with the tag set in setupTopTabs; content is chosen in the order PDF,
     * image, URL, markdown text, then a placeholder.
     */
    @Override
    public View createTabContent(String tag)
    {
        // The tag is the index string set in setupTopTabs, so it always parses and addresses an
        // existing screen.
        Integer index = Integer.parseInt(tag);

        Screen screen = screens.get(index);

        String pdfUrl = screen.pdf;
        String url = screen.url;
        String text = screen.text;
        String imageUrl = screen.image;

        View view;

        // A non-empty pdf value is rendered natively when it names a bundled asset, otherwise
        // through the Google Docs viewer in a WebView.
        if (pdfUrl != null && !pdfUrl.equals(""))
        {

            if (PandaUtility.assetFileExists(getActivity(), pdfUrl))
            {
                final PDFView pdfView = new PDFView(getActivity(), null);
                progressBar.setVisibility(ProgressBar.VISIBLE);
                pdfView.fromAsset(pdfUrl)
                        .showMinimap(false)
                        .enableSwipe(true)
                        .onDraw(null)
                        .onLoad(new OnLoadCompleteListener()
                        {
                            @Override
                            public void loadComplete(int nbPages)
                            {
                                // Zooms so the page width fills the view: a 1080 px wide view and
                                // a 720 px optimal page width give a zoom of 1.5.
                                pdfView.resetZoom();

                                float pdfWidth = pdfView.getOptimalPageWidth();
                                float screenWidth = pdfView.getWidth();

                                pdfView.zoomTo((screenWidth / pdfWidth));
                                pdfView.loadPages();

                                progressBar.setVisibility(ProgressBar.INVISIBLE);
                            }
                        })
                        .onPageChange(null)
                        .load();
                view = pdfView;
            }
            else
            {
                final WebView webView = new WebView(getActivity());
                view = webView;

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setAllowFileAccess(true);
                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        progressBar.setVisibility(ProgressBar.INVISIBLE);
                    }
                });

                progressBar.setVisibility(ProgressBar.VISIBLE);

                // A value without "http" is passed to CloudinaryImageLoader.assembleUrl to build a
                // full URL before it goes to the viewer.
                if (!pdfUrl.contains("http"))
                {
                    CloudinaryImageLoader loader = CloudinaryImageLoader.getInstance();
                    String fileUrl = loader.assembleUrl("triptale", pdfUrl, null);
                    webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + fileUrl);
                }
                else
                {
                    webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + pdfUrl);
                }
            }
        }
        else if (imageUrl != null && !imageUrl.equals(""))
        {
            ImageView imageView = new ImageView(getActivity());

            final PhotoViewAttacher mAttacher = new PhotoViewAttacher(imageView);
            // Lets the user zoom out to half the fitted size.
            mAttacher.setMinimumScale((float)0.5);

            // The attacher fits the image to the view only when told that the image has come.
            Picasso.with(getActivity())
                    .load( BaseAPI.serverUrl(imageUrl) )
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            mAttacher.update();
                            progressBar.setVisibility(ProgressBar.INVISIBLE);
                        }

                        @Override
                        public void onError() {
                            progressBar.setVisibility(ProgressBar.INVISIBLE);
                        }
                    });

            view = imageView;
        }
        else if (url != null && !url.equals(""))
        {
            progressBar.setVisibility(ProgressBar.VISIBLE);
            final WebView webView = new WebView(getActivity());
            view = webView;
            webView.loadUrl(url);
            webView.setWebViewClient(new WebViewClient()
            {
                // Together these flags detect redirects: a link override while a page is still
                // loading marks a redirect, so the intermediate page's finish is not taken as the
                // end of loading.
                boolean loadingFinished = true;
                boolean redirect = false;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString)
                {
                    if (!loadingFinished)
                    {
                        redirect = true;
                    }

                    loadingFinished = false;
                    // Loading here and returning true keeps navigation inside this WebView during
                    // the first load.
                    view.loadUrl(urlNewString);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap facIcon)
                {
                    loadingFinished = false;
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // Trace: onPageStarted clears loadingFinished; a redirect override then sets
                    // redirect; the first onPageFinished sees redirect, clears it and stays
                    // unfinished; the next onPageFinished sets loadingFinished and hides the bar.
                    if (!redirect)
                    {
                        loadingFinished = true;
                    }

                    if (loadingFinished && !redirect)
                    {
                        progressBar.setVisibility(ProgressBar.INVISIBLE);
                        // loading has finished: further links open externally
                        view.setWebViewClient(new WebViewClient()
                        {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url)
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                return true;
                            }
                        });
                    }
                    else
                    {
                        redirect = false;
                    }
                }
            });
        }
        else if (text != null && !text.equals(""))
        {
            progressBar.setVisibility(ProgressBar.VISIBLE);


            String newtext = new String(text);

            // Double spaces become line breaks and a "#" after a space starts a new line so it
            // reads as a heading: "Intro  Text #Title" becomes "Intro\nText \n#Title".
            newtext = newtext.replace("  ", "\n");
            newtext = newtext.replace(" #", " \n#");


            MarkdownView markdown = new MarkdownView(getActivity());
            // Links in the rendered markdown open in an external activity; the finished page hides
            // the shared progress bar.
            markdown.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    progressBar.setVisibility(ProgressBar.INVISIBLE);
                }
            });
            markdown.loadMarkdown(newtext);
            view = markdown;
        }
        else
        {
            // No bar is hidden elsewhere for this case, so it is hidden right here.
            TextView textView = new TextView(getActivity());
            // Fallback when a screen has no pdf, image, url or text: nothing is loading.
            textView.setText("Content for tab with tag " + tag);
            progressBar.setVisibility(ProgressBar.INVISIBLE);
            view = textView;
        }

        return view;
    }

    /**
     * Nothing to release when another tab takes over.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {
        // Re-running setup is harmless here because setupTopTabs returns early once tabs exist. A
        // page the pager has dropped has no view; onCreateView builds its tabs when it comes back.
        if (getView() != null)
        {
            setupTopTabs(getView());
        }
    }

}
