package com.pelretec.evp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelretec.evp.fragments.WebsiteFragment;
import com.pelretec.evp.fragments.FavoritePlacesFragment;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaScreenModel;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;

import java.util.List;

import net.triptale.base.R;

/**
 * The tab screen: one tab per module screen that config.json's root_view names, each page a
 * fragment created from its class name.
 */
public class TabActivity extends PandaFragmentActivity {

    private List<PandaScreenModel> mScreenModels;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private String mCurrentlyDisplayedFragmentName;

    /**
     * Tells the website pages when the connection comes or goes, so they swap to or from the
     * no-internet screen.
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean available = PandaUtility.isNetworkAvailable(context);
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof WebsiteFragment) {
                    ((WebsiteFragment) fragment).reloadFragmentView(TabActivity.this, available);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        PandaFontHelper.setFontToTextView(this, (TextView) findViewById(R.id.toolbar_title), PandaFontHelper.FontKind.REGULAR);

        mScreenModels = getPandaApplication().getPandaConfiguration().moduleFragmentsModels();

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new ScreensPagerAdapter(getSupportFragmentManager()));

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mTabLayout.setTabTextColors(getResources().getColor(R.color.tab_bar_text_normal),
                getResources().getColor(R.color.tab_bar_text_selected));
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The pager has not moved to the tab's page yet: the title comes from the tab.
                setToolbarTitle(String.valueOf(tab.getText()));
                // A page shows itself again on coming back, as on a reselection (the photo booth
                // reopens its camera, which onTabUnselected stopped).
                onTabReselected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Fragment fragment = getFragmentAt(tab.getPosition());
                if (fragment instanceof PandaTabFragment) {
                    ((PandaTabFragment) fragment).onTabUnselected(tab);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Fragment fragment = getFragmentAt(tab.getPosition());
                if (fragment instanceof PandaTabFragment) {
                    ((PandaTabFragment) fragment).onTabReselected(tab);
                }
            }
        });
        setTabIcons();
        setToolbarTitle(getCurrentPageTitle());
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mConnectivityReceiver);
        super.onPause();
    }

    /**
     * The pager makes its first page visible before attaching it, when the page can't yet tell this
     * activity that it is the one displayed: the page is told again once attached.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment.getUserVisibleHint()) {
            fragment.setUserVisibleHint(true);
        }
    }

    /**
     * The home button that the group tabs show when the app has several sections goes back to
     * the home screen's list of sections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Fragment getFragmentAt(int position) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private void setTabIcons() {
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            mTabLayout.getTabAt(i).setIcon(mScreenModels.get(i).icon);
        }
    }

    /**
     * Rebuilds the tabs after a page changed what it shows. A page asks from its onResume, while
     * the pages are being resumed: the rebuild comes right after.
     */
    public void refreshTabs() {
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                mViewPager.getAdapter().notifyDataSetChanged();
                setTabIcons();
            }
        });
    }

    public String getCurrentPageTitle() {
        CharSequence title = mViewPager.getAdapter().getPageTitle(mViewPager.getCurrentItem());
        return title == null ? null : title.toString();
    }

    public String getCurrentlyDisplayedFragmentName() {
        return mCurrentlyDisplayedFragmentName;
    }

    public void setCurrentlyDisplayedFragmentName(String name) {
        mCurrentlyDisplayedFragmentName = name;
    }

    private class ScreensPagerAdapter extends FragmentPagerAdapter {

        ScreensPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * The intent's extras (multipleSectionBundle) become each fragment's arguments; the module
         * id is set before the fragment's onCreate.
         */
        @Override
        public Fragment getItem(int position) {
            PandaScreenModel model = mScreenModels.get(position);
            Bundle arguments = new Bundle();
            if (getIntent().getExtras() != null) {
                arguments.putAll(getIntent().getExtras());
            }
            Fragment fragment = Fragment.instantiate(TabActivity.this, model.className, arguments);
            if (fragment instanceof PandaFragment) {
                ((PandaFragment) fragment).setModuleId(model.moduleId);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mScreenModels.size();
        }

        /**
         * The favourites page builds its list or its empty screen: refreshTabs builds it again when
         * that changed.
         */
        @Override
        public int getItemPosition(Object object) {
            return object instanceof FavoritePlacesFragment ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mScreenModels.get(position).title;
        }
    }
}
