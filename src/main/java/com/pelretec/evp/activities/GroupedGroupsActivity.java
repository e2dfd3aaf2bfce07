package com.pelretec.evp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelretec.evp.fragments.GroupedGroupsFragment;
import com.pelretec.panda.PandaFragmentActivity;

import net.triptale.base.R;

/**
 * The sub-groups of the group whose _id comes as "parentId": hosts GroupedGroupsFragment with this
 * screen's extras as its arguments.
 */
public class GroupedGroupsActivity extends PandaFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouped_groups);
        setupToolbar(null);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, GroupedGroupsFragment.class.getName(), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_grouped_groups_container, fragment).commit();
        }
    }

    /**
     * The fragment names the screen after its group with setTitle.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        setToolbarTitle(String.valueOf(title));
    }
}
