/*
 * Shows a grid of Instagram thumbnails stored in the local database for the current section,
 * fetching new pages from the network through InstagramAPI. onCreate builds the cursor adapter and
 * loads the module row that supplies the note. onActivityCreated wires pull-to-refresh, paging
 * when the last item becomes visible, and item clicks. The first options-menu creation starts the
 * initial refresh. Each refresh sends the paging position mNextMaxTagId to getImages, and on
 * completion onRefreshEnd requeries the database, swaps the adapter's cursor and shows the
 * empty-state image when no rows come back.
 */
package com.pelretec.evp.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretec.evp.InstagramItemActivity;
import com.pelretec.evp.MainActivity;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.PreferenceManager;
import com.pelretec.panda.api.InstagramAPI;
import com.pelretec.panda.model.InstagramImage;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTInstagramModule;
import com.pelretec.panda.model.TTSection;
import com.pelretec.panda.views.SquareImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import net.triptale.base.R;

public class InstagramHashtagFragment extends PandaFragment {

    protected InstagramGridCursorAdapter mCursorAdapter;
    protected PreferenceManager mPreferences;

    protected ImageView mNoContentImageView;
    protected PullToRefreshGridView mPtrGridView;
    protected TextView mNoteTextView;

    protected Animation mRefreshRotationAnimation;
    protected ImageView mRefreshImageView;
    /**
     * While null, starting and stopping the refresh animation does nothing, so refreshes still
     * work without an action item.
     */
    protected MenuItem mRefreshMenuItem = null;

    protected InstagramAPI api;
    protected TTInstagramModule mModule;

    /**
     * Guards the initial refresh in onCreateOptionsMenu so it runs once per fragment instance,
     * even if the menu is created again.
     */
    protected boolean mFirstRefreshComplete = false;
    protected LinearLayout mNoConnectionLayout;
    /**
     * Paging position passed to getImages. Empty asks for the newest page; after each successful
     * update it holds the cursor returned for the next older page.
     */
    protected String mNextMaxTagId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Flags of 0 register no content observer and no auto-requery, so the grid changes only
        // when onRefreshEnd swaps in a new cursor. The initial cursor may be null if there is no
        // database helper or the query fails.
        mCursorAdapter = new InstagramGridCursorAdapter(getActivity(), getNewCursor(), 0);

        mPreferences = new PreferenceManager(getActivity());
        api = new InstagramAPI(getActivity(), getPandaDbHelper());

        trackedViewName = getActivity().getString(MainActivity.ResourceNamed("string/tab_title_photos"));

        try {
            // Joining on the section table picks the module row with this moduleId that belongs to
            // the current section. If no row matches, or a SQLException is caught, mModule stays
            // null and updateNoteView falls back to the stored preference.
            QueryBuilder<TTInstagramModule, Integer> moduleQuery = getPandaDbHelper().getInstagramModuleDao().queryBuilder();
            QueryBuilder<TTSection, Integer> sectionQuery = getPandaDbHelper().getSectionDao().queryBuilder();
            moduleQuery.where().eq("module", moduleId);
            sectionQuery.where().eq("id", PandaDbHelper.sectionId);
            moduleQuery.join(sectionQuery);
            mModule = moduleQuery.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(MainActivity.ResourceNamed("layout/fragment_instagram"), container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are found through the activity because by now the layout inflated in onCreateView
        // is attached to the activity's hierarchy.
        mNoContentImageView = (ImageView) getActivity().findViewById(R.id.fragment_instagram_nocontent_imageview);
        mNoConnectionLayout = (LinearLayout) getActivity().findViewById(R.id.fragment_instagram_nointernet_layout);
        mPtrGridView = (PullToRefreshGridView) getActivity().findViewById(R.id.fragment_instagram_ptrgridview);
        mPtrGridView.setAdapter(mCursorAdapter);
        mPtrGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                // A pull asks for the newest photos, the first page, not the next older one.
                mNextMaxTagId = "";
                refresh();
            }
        });
        mPtrGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Load more images if we haven't reached the end of the stream
                if (api.refreshNeeded(mNextMaxTagId)) {
                    refresh();
                }
            }
        });

        mPtrGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The id is the adapter's item id for the clicked row, narrowed to int and handed
                // to the item activity.
                PandaUtility.openActivityWithAutoIdArgument(getActivity(), InstagramItemActivity.class, (int) id);
            }
        });

        mNoteTextView = (TextView) getActivity().findViewById(R.id.fragment_instagram_note_textview);
        PandaFontHelper.setFontToTextView(getActivity(), mNoteTextView, PandaFontHelper.FontKind.REGULAR);
        updateNoteView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onFragmentBecameVisible() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both onResume and onFragmentBecameVisible do nothing, so this is where the first load
        // starts. setRefreshing(true) shows the pull header's spinner until onRefreshEnd calls
        // onRefreshComplete.
        if (!mFirstRefreshComplete) {
            mPtrGridView.setRefreshing(true);
            refresh();
            mFirstRefreshComplete = true;
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The call to super is still returned, so this handler does not consume the item.
        if (item.getItemId() == R.id.action_refresh) refresh();
        return super.onOptionsItemSelected(item);
    }

    protected void refresh() {
        onRefreshBegin();
        // The section id is sent as a string; the result arrives through one of the two callbacks
        // below, and both end in onRefreshEnd.
        api.getImages(moduleId, Integer.toString(PandaDbHelper.sectionId), mNextMaxTagId, new InstagramAPI.OnInstagramUpdateCompleteHandler() {
            @Override
            public void onUpdateComplete(String lastCursor) {
                // The returned cursor replaces the paging position, so the next last-item-visible
                // refresh continues from where this page ended. A failed update leaves
                // mNextMaxTagId unchanged, so a retry asks for the same page again.
                mNextMaxTagId = lastCursor;
                onRefreshEnd();
            }

            @Override
            public void onUpdateFailed() {
                // The grid is requeried before the alert appears, so cached rows from earlier
                // refreshes stay visible when the network fails.
                onRefreshEnd();
                displayNoConnectionAlert();
            }
        });
    }

    protected void onRefreshBegin() {
        // Reset this view
        mNoContentImageView.setVisibility(View.GONE);

        startAnimatingRefreshActionItem();

    }

    protected void onRefreshEnd() {
        updateNoteView();
        // Hides the pull-to-refresh header whether the refresh came from a pull, from paging, or
        // from the menu.
        mPtrGridView.onRefreshComplete();
        // Change before reading getCount(): the empty-state check below counts the rows of the
        // freshly queried cursor, not the old one, which is closed. The image hidden in
        // onRefreshBegin is shown again only when that new query returns zero rows.
        mCursorAdapter.changeCursor(getNewCursor());
        mCursorAdapter.notifyDataSetChanged();
        // An empty cursor, or a null one, gives a count of 0 and shows the empty-state image.
        if (mCursorAdapter.getCount() == 0) {
            // Show the empty-state image if we didn't get any items
            mNoContentImageView.setVisibility(View.VISIBLE);

        }
        stopAnimatingRefreshActionItem();
    }

    protected void startAnimatingRefreshActionItem() {
        if (mRefreshMenuItem != null) {
            // The action view is inflated once and reused on later refreshes.
            if (mRefreshImageView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mRefreshImageView = (ImageView) inflater.inflate(R.layout.actionview_refresh, null);
            }

            if (mRefreshRotationAnimation == null) {
                // Load the animation and configure it
                mRefreshRotationAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_refresh);
                // INFINITE keeps the icon spinning until stopAnimatingRefreshActionItem clears the
                // animation.
                mRefreshRotationAnimation.setRepeatCount(Animation.INFINITE);
            }

            // Set the ImageView object as the actionview
            mRefreshImageView.startAnimation(mRefreshRotationAnimation);
            mRefreshMenuItem.setActionView(mRefreshImageView);
        }
    }

    protected void stopAnimatingRefreshActionItem() {
        // Only act if there is a refresh action item
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.getActionView().clearAnimation();
            // Removing the action view restores the menu item's normal icon.
            mRefreshMenuItem.setActionView(null);
        }
    }

    protected void updateNoteView() {
        String note = null;
        // The module's note takes priority, and the preference is read only when that note is
        // null. For example, with a null module note and a preference of "Tag us", "Tag us" is
        // shown. With a module note of "", the preference is not read and the note view is hidden.
        if (mModule != null) note = mModule.note;
        if (note == null) note = mPreferences.getInstagramNote(moduleId);
        if (note != null && !note.equals("")) {
            mNoteTextView.setText(note);
            mNoteTextView.setVisibility(View.VISIBLE);
        } else mNoteTextView.setVisibility(View.GONE);
    }

    protected void displayNoConnectionAlert() {
        Log.i("InstagramGridFragment", "Showing no connection alert");
        // A repeat count of 0 plays the slide once. The listener shows the layout at the start and
        // sets it INVISIBLE at the end, so it keeps its space in the layout.
        Animation slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_out);

        slideAnimation.setRepeatCount(0);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mNoConnectionLayout.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mNoConnectionLayout.setVisibility(View.INVISIBLE);
            }
        });

        mNoConnectionLayout.startAnimation(slideAnimation);
    }

    /**
     * Returns null when there is no database helper or when preparing or running the query throws.
     * Otherwise the cursor covers images joined to the current section, newest first by "created".
     */
    protected Cursor getNewCursor() {
        Cursor cursor = null;
        PandaDbHelper helper = getPandaDbHelper();

        if (helper != null) {
            QueryBuilder<InstagramImage, Integer> instagramQuery = helper.getInstagramImageDao().queryBuilder();
            QueryBuilder<TTSection, Integer> sectionQuery = helper.getSectionDao().queryBuilder();

            try {
                sectionQuery.where().eq("id", PandaDbHelper.sectionId);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            instagramQuery.orderBy("created", false);

            try {
                // The ORMLite query is prepared and turned into an Android Cursor so that
                // CursorAdapter can page through the rows directly.
                cursor = helper.getInstagramImageDao().getCursorWithQuery(instagramQuery.join(sectionQuery).prepare());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return cursor;
    }


    // The adapter class that is used to wrap a cursor for display in a grid view

    private class InstagramGridCursorAdapter extends CursorAdapter {
        public InstagramGridCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView iView = (ImageView) view;
            // The thumbnail URL is read by column name from whatever row the cursor is positioned
            // on, which getView sets before calling here.
            String url = cursor.getString(cursor.getColumnIndex("imageUrlThumb"));
            PandaImageHandler.tryDisplayFromGenericLoader(url, iView, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Square cells with CENTER_CROP fill each grid slot, cropping images that are not
            // square.
            ImageView iv = new SquareImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return iv;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Binding a cursor that is null or invalid throws here rather than showing stale rows.
            if (!mDataValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }
            // The adapter shares one cursor, so it must be moved to this position before bindView
            // reads the URL.
            if (!mCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            View v;
            if (convertView == null) {
                v = newView(mContext, mCursor, parent);
            } else {
                // Recycled views are rebound in place, so scrolling does not create a new image
                // view per row.
                v = convertView;
            }

            bindView(v, mContext, mCursor);

            return v;
        }
    }
}
