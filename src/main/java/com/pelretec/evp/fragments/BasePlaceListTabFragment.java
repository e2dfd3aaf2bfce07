/*
 * Abstract tab that lists places: subclasses supply the rows through queryPlaces. onCreateView
 * inflates the list and its empty-view container. onActivityCreated queries the places, adds an
 * optional map header, attaches a PlaceItemArrayAdapter and opens ViewPlaceActivity for a tapped
 * place. refreshData queries again and restores the scroll state captured in onPause.
 */
package com.pelretec.evp.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Place;

import java.util.List;

import net.triptale.base.R;

public abstract class BasePlaceListTabFragment extends PandaFragment implements PlaceItemArrayAdapter.PlacesDistanceInfo {

    protected List<Place> mPlaces;
    private ViewGroup mEmptyViewGroup;
    protected ListView mListView;
    private PlaceItemArrayAdapter mArrayAdapter;
    protected boolean isPlacesListSorted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_baseplace_list_tab, container, false);

        mListView = (ListView) view.findViewById(R.id.fragment_base_list_view);
        mEmptyViewGroup = (ViewGroup) view.findViewById(R.id.base_list_empty_view);
        return view;
    }

    /**
     * Called once in onActivityCreated and again on every refreshData; the list it returns is
     * handed to the adapter.
     */
    public abstract List<Place> queryPlaces();


    /**
     * Must be set before onActivityCreated runs to be added as the list's header.
     */
    protected View mMapHeaderView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPlaces = queryPlaces();
        if (mMapHeaderView != null) {
            mListView.addHeaderView(mMapHeaderView);
        }

        mArrayAdapter = new PlaceItemArrayAdapter(getActivity(), R.layout.listitem_place, mPlaces, this);
        mListView.setAdapter(mArrayAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A header added without data returns null here, so the null check ignores taps on
                // the map header.
                Place place = (Place) mListView.getItemAtPosition(position);
                if (place != null) {
                    PandaUtility.openActivityWithAutoIdArgument(getActivity(), ViewPlaceActivity.class, place._id);
                }
            }
        });
        if (mEmptyViewGroup != null) {
            mListView.setEmptyView(mEmptyViewGroup);
        }
    }

    public void updateEmptyView(View newEmptyView) {
        // Replaces everything in the empty-view container, so onCreateView must have run first.
        mEmptyViewGroup.removeAllViews();
        mEmptyViewGroup.addView(newEmptyView);
    }

    public void refreshData() {
        mPlaces = queryPlaces();
        // The adapter's contents are replaced wholesale, then it is told to redraw.
        mArrayAdapter.clear();
        mArrayAdapter.addAll(mPlaces);
        mArrayAdapter.notifyDataSetChanged();

        // Null until the first onPause; afterwards it puts the list back at the scroll position it
        // had when paused.
        if (state != null) {
            this.mListView.onRestoreInstanceState(state);
        }
    }

    protected Parcelable state;

    @Override
    public void onPause() {
        // Captured before the base pause so that refreshData can restore the scroll position
        // later.
        state = this.mListView.onSaveInstanceState();
        super.onPause();
    }
}
