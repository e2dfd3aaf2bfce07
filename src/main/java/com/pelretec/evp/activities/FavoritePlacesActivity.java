/*
 * Shows the favourite places of the current section, either as a list plus a static map preview
 * or, when there are none, as an empty-state view. `loadPlaces` fills `mPlaces` from the database,
 * and the list and map fragments read that list back through `getPlacesList`. `onCreate` picks one
 * of the two screens, and only the populated screen creates the fragments. `onResume` reloads the
 * list each time it runs. If all favourites have gone it switches to the empty screen, otherwise
 * it refreshes the map. The `showingEmptyScreen` flag only ever moves from false to true, so once
 * the empty view is shown it stays for the life of the activity.
 */
package com.pelretec.evp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretec.evp.FavoritePlacesFragment;
import com.pelretec.evp.FavouriteMapFragment;
import com.pelretec.evp.GroupMapActivity;
import com.pelretec.evp.GroupMapFragment;
import com.pelretec.evp.GroupPlacesFragment;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceDaoImpl;
import com.pelretec.panda.model.TTSection;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.triptale.base.R;

/**
 * Acts as the map fragment's attach listener, so it can configure the `GoogleMap` once it exists.
 * It also acts as the data source for the places fragments.
 */
public class FavoritePlacesActivity extends PandaFragmentActivity implements PandaSupportMapFragment.MapAttachedListener, GroupPlacesFragment.PlacesProvider {

    /**
     * Both fragment fields stay null until `setupFavoritesLayout` runs, which happens only when
     * favourites were found in `onCreate`. Code that touches them must check for null or for
     * `showingEmptyScreen`.
     */
    protected FavoritePlacesFragment mPlaceListFragment;
    protected GroupMapFragment       mMapFragment;
    protected TextView           mNameTextView;
    private FrameLayout  emptyFavoritesLayout;
    private CoordinatorLayout favoritePlacesLayout;
    /**
     * True while the empty-state view is visible. `onResume` uses it to decide whether to switch
     * screens or refresh the map.
     */
    private boolean showingEmptyScreen;

    /**
     * Replaced by each successful query. If there is no DB helper or the query throws, it keeps
     * its previous contents, which at start is an empty list.
     */
    private List<Place> mPlaces = new ArrayList<Place>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_places);
        setupToolbar(getString(R.string.Favorites));


        favoritePlacesLayout = (CoordinatorLayout)findViewById(R.id.group_layout);

        emptyFavoritesLayout = (FrameLayout)findViewById(R.id.activity_favorites_empty_view);
        // The empty-state layout is inflated without a parent, has its fonts applied, and is then
        // added to the frame.
        View view  =  getLayoutInflater().inflate(R.layout.favorite_empty_view, null);
        TextView titleTv = (TextView)view.findViewById(R.id.title_view);
        PandaFontHelper.setFontToTextView(this,titleTv, PandaFontHelper.FontKind.BOLD);
        TextView subtitleTv = (TextView)view.findViewById(R.id.subtitle_view);
        PandaFontHelper.setFontToTextView(this,subtitleTv, PandaFontHelper.FontKind.REGULAR);
        emptyFavoritesLayout.addView(view);

        // The list fragment does not exist yet, so this first load skips location sorting.
        loadPlaces();

        if(mPlaces.size() == 0) {

            emptyFavoritesLayout.setVisibility(View.VISIBLE);
            favoritePlacesLayout.setVisibility(View.GONE);
            showingEmptyScreen = true;

        } else {
            showingEmptyScreen=false;

            emptyFavoritesLayout.setVisibility(View.GONE);
            favoritePlacesLayout.setVisibility(View.VISIBLE);

            // Fragments and the header are built only for the populated screen, so the empty
            // screen never creates a map.
            setupFavoritesLayout();

        }
    }

    private void setupFavoritesLayout() {

        int backgroundColorResourceId;
        // The `theme_light` boolean resource picks between the light and dark background colours.
        Boolean lightTheme = getResources().getBoolean(R.bool.theme_light);

        if(lightTheme)
            backgroundColorResourceId  = R.color.light_theme_background;
        else
            backgroundColorResourceId  = R.color.dark_theme_background;

        View groupLayout = findViewById(R.id.group_layout);
        groupLayout.setBackgroundResource(backgroundColorResourceId);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Initialize fragments

        mPlaceListFragment = new FavoritePlacesFragment();
        // The list fragment replaces whatever the list container holds, while the map fragment is
        // added to its own container.
        ft.replace(R.id.activity_group_listcontainer, mPlaceListFragment);

        mMapFragment = new FavouriteMapFragment();
        // The listener is set before the transaction commits, so the map fragment can call
        // `onMapAttached` once its map is ready.
        mMapFragment.setMapFragmentAttachedListener(this);

        mMapFragment.setZoomToBoundsPadding(75);
        // Add map fragment
        ft.add(R.id.activity_group_mapcontainer, mMapFragment);

        // `commit` is asynchronous, so the fragments and their views are attached later, not on
        // return.
        ft.commit();

        mNameTextView = (TextView) this.findViewById(R.id.activity_group_name);
        PandaFontHelper.setFontToTextView(this, mNameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
        mNameTextView.setText(getString(R.string.Favorites));

        LinearLayout layout = (LinearLayout)this.findViewById(R.id.activity_group_description_metalayout);
        // Hides the description block, which has no content for favourites.
        layout.setVisibility(View.GONE);

    }

    @Override
    public void onStart(){
        super.onStart();
        Boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
          // The list fragment only exists when favourites were found in onCreate
          if(!lightTheme && mPlaceListFragment != null) {

            int backgroundColorResourceId = R.color.dark_theme_background;
            mPlaceListFragment.getView().setBackgroundResource(backgroundColorResourceId);
            int backgroundColor = getResources().getColor(backgroundColorResourceId);
            int borderColor = Color.parseColor("#000000");
            Drawable backgroundDrawable = this.generateShape( backgroundColor, backgroundColor, borderColor, 1, 0f );
            View groupTextLayout = findViewById(R.id.group_text_container);
            groupTextLayout.setBackground(backgroundDrawable);
            TextView groupNameTextView = (TextView)groupTextLayout.findViewById(R.id.activity_group_name);
            groupNameTextView.setTextColor(Color.parseColor("#ffffff"));

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadPlaces();

        if (mPlaces.size() == 0 && !showingEmptyScreen){
            emptyFavoritesLayout.setVisibility(View.VISIBLE);
            favoritePlacesLayout.setVisibility(View.GONE);
            showingEmptyScreen = true;
        }else if(!showingEmptyScreen) {
            // Reaching this branch means the populated screen was built, so `mMapFragment` is
            // non-null. `refresh` lets the map pick up the reloaded list.
            mMapFragment.refresh();
        }

    }

    /**
     * The menu is inflated only when group sharing is active and place favouriting is enabled.
     * Otherwise this returns false and no options menu is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        
        boolean supermenu;

        if (PandaConfiguration.getInstance(this).activeSharingFeatures().contains(PandaConfiguration.PandaSharingFeatures.PandaSharingFeatureGroup)) {
            if (PandaConfiguration.getInstance(this).isPlaceFavoritingEnabled()) {
                
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_group, menu);
                supermenu = super.onCreateOptionsMenu(menu);

            } else {
                supermenu = false;
            }
        } else {
            supermenu = false;
        }

        return supermenu;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes the screen. Both branches still fall through to the superclass handler.
        if(item.getItemId() == android.R.id.home)
            finish();
        else if (item.getItemId() == R.id.action_share) {
            shareGroup();
        }

        return super.onOptionsItemSelected(item);
    }

    public void shareGroup() {

    }


    /**
     * Turns the map into a static preview: buttons, zoom controls and all gestures are off. Any
     * tap opens `GroupMapActivity` with `FAVORITE_PLACES_GROUP` as its `content_autoid` extra.
     */
    @Override
    public void onMapAttached(GoogleMap map) {

        UiSettings settings = map.getUiSettings();
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setAllGesturesEnabled(false);
        // Clears any info-window click handling so marker info windows do nothing.
        map.setOnInfoWindowClickListener(null);
        final GoogleMap.OnMapClickListener clickListener = new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {

                Intent intent = new Intent(FavoritePlacesActivity.this, GroupMapActivity.class);
                intent.putExtra("content_autoid", GroupMapActivity.FAVORITE_PLACES_GROUP);
                FavoritePlacesActivity.this.startActivity(intent);
            }


        };

        map.setOnMapClickListener(clickListener);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Marker taps reuse the map-tap handler. Returning true consumes the event, so the
                // map's default marker behaviour does not run.
                clickListener.onMapClick(null);
                return true;
            }
        });
    }

    @Override
    public void onLocationUpdated()
    {

    }

    /**
     * Queries places with `isFavorite` true, ordered by `order` ascending. It joins them with the
     * section table restricted to `PandaDbHelper.sectionId`, so only favourites of the current
     * section are returned.
     */
    private void loadPlaces(){

        PandaDbHelper helper = this.getPandaDbHelper();
        if(helper != null) {

            try {

                PlaceDaoImpl dao = helper.getPlaceDao();
                QueryBuilder<Place, Integer> builder = dao.queryBuilder();
                builder.where().eq("isFavorite", true);
                builder.orderBy("order", true);

                QueryBuilder<TTSection, Integer> sectionQueryBuilder = this.getPandaDbHelper().getSectionDao().queryBuilder();
                sectionQueryBuilder.where().eq("id", PandaDbHelper.sectionId);
                // The join adds the section condition to the place query, so a place whose section
                // does not match is dropped.
                builder.join(sectionQueryBuilder);

                PreparedQuery<Place> query = builder.prepare();
                mPlaces = dao.query(query);

                if(mPlaceListFragment != null)
                {
                    // Sorting runs only once the list fragment exists, which in practice means
                    // reloads from `onResume` on the populated screen.
                    mPlaceListFragment.sortPlacesByLocationIfNeeded(mPlaces);
                }

            } catch (SQLException e) {
                // On failure the stack trace is printed and `mPlaces` keeps its previous list.
                e.printStackTrace();
            }


        }


    }

    /**
     * Fixed answers to the places fragment: these are not popular places, the list is not
     * presorted, and the map shows all markers rather than a subset.
     */
    @Override
    public boolean displayingPopularPlaces()
    {
        return false;
    }

    @Override
    public List<Place> getPlacesList() {
        return mPlaces;
    }

    @Override
    public boolean isPlaceListSorted() { return false; }

    @Override
    public boolean displayingSubsetMapMarkers()
    {
        return false;
    }

}
