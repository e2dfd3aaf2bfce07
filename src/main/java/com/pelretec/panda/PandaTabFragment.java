package com.pelretec.panda;

import android.support.design.widget.TabLayout;

/**
 * The tab fragment interface can be implemented by fragments which are attached to certain tabs
 * in tab layout. It defines special callback methods that will be invoked on tab selection events on
 * certain fragments.
 */
public interface PandaTabFragment {

    /**
     * Callback invoked whenever the tab associated with this fragment is deselected.
     */
    void onTabUnselected(TabLayout.Tab tab);

    /**
     * Callback invoked whenever the tab associated with this fragment is reselected.
     */
    void onTabReselected(TabLayout.Tab tab);
}
