/*
 * Shows a place group with a name header, a collapsible HTML description, a small map and a list
 * fragment of its places. loadPlaces reads the group from the database. If the group has
 * subgroups, it shows their featured places under a favorites title instead of the group's own
 * places. The map is an offline MapView fed by MBTiles when there is no network and offline maps
 * are configured; otherwise it is a GroupMapFragment added in the same transaction as the list.
 * The activity serves as the places provider for both fragments and as the sink for offline
 * markers. Any tap on the small map opens a full-screen map activity.
 */
package com.pelretec.evp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretec.evp.GroupMapActivity;
import com.pelretec.evp.GroupMapFragment;
import com.pelretec.evp.GroupPlacesFragment;
import com.pelretec.evp.MapMarkerHelper;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.views.CollapsableLinearLayout;
import com.pelretec.panda.views.ExpandableTextView;
import com.google.android.gms.maps.GoogleMap;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.triptale.base.R;

/**
 * Activity that displays a group of places. It has a map (on top) and a list of places below.
 */
public class GroupActivity extends PandaFragmentActivity implements MapMarkerHelper.MapMarkerInterface, PandaSupportMapFragment.MapAttachedListener, GroupPlacesFragment.PlacesProvider {

	/**
	 * Key of an extra storing the last known location.
	 */
	public final static String ARGUMENT_LOCATION = "location_extra";
	/**
	 * List fragment that displays the children places.
	 */
	protected GroupPlacesFragment mPlaceListFragment;
	protected TextView mNameTextView;
	protected ExpandableTextView mDescriptionTextView;
	protected ImageButton mExpandButton;
	
	/**
	 * Set by loadPlaces when the group has subgroups. It picks the title and is reported to the
	 * fragments through displayingPopularPlaces.
	 */
	private boolean mShowingPopularPlaces = false;
	/**
	 * Place group displayed by this activity.
	 */
	private PlaceGroup mPlaceGroup;
	/**
	 * Stays null in offline mode, which refreshMap and onLocationUpdated check for.
	 */
	private GroupMapFragment mMapFragment;
	private List<Place> mPlaces;
	
	// offline fields
	private MapView mMapBoxView;
	/**
	 * Offline markers currently on mMapBoxView, kept so that refreshMap can remove them before
	 * adding new ones.
	 */
	private ArrayList<Marker> mMarkers = new ArrayList<>(); 
	/**
	 * Points of the offline markers. refreshMap recreates it and setMarker fills it, and it drives
	 * the map's zoom and bounds.
	 */
	private List<LatLng> mPoints;
	private boolean useOffline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_group);
	    // Must run before setupMap and the title code, which read mPlaceGroup. The list fragment
	    // does not exist yet here, so loadPlaces skips its sort-and-query step.
	    loadPlaces();
	    
	    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    mPlaceListFragment = new GroupPlacesFragment();
	    mPlaceListFragment.setModuleId(getIntent().getExtras().getString("module"));
	    Bundle b = getIntent().getExtras();
	    if(b != null) {
	    	// The last known location is passed to the list fragment, which can use it to sort
	    	// places by distance.
	    	Location location = b.getParcelable(ARGUMENT_LOCATION);
	    	mPlaceListFragment.setLastLocation(location);
	    }
	    
	    // The list and the online map fragment are replaced in one transaction and committed
	    // together.
	    transaction.replace(R.id.activity_group_listcontainer, mPlaceListFragment);
	    
	    setupMap(transaction);
	    transaction.commit();
	    
	    // Setup/style view elements
	    Boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
	    int backgroundColor_id = 0;
		if (lightTheme) {
			backgroundColor_id = R.color.light_theme_background;
		}
		else {
			backgroundColor_id = R.color.dark_theme_background;
		}
	    
		View groupLayout = findViewById(R.id.group_layout);
		groupLayout.setBackgroundResource(backgroundColor_id);
		
		mNameTextView = (TextView) findViewById(R.id.activity_group_name);
		PandaFontHelper.setFontToTextView(GroupActivity.this, mNameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);

		if (!mShowingPopularPlaces) {
	    	setupToolbar(mPlaceGroup.name);
        	mNameTextView.setText(mPlaceGroup.name);
	    }
	    else
	    {
            setupToolbar(getString(R.string.tab_title_favorites));
            mNameTextView.setText(R.string.tab_title_favorites);
	    }
		
		setupDescription();

		// Brings the app bar to the front so it is drawn above the map and the list.
		View appBarLayout = findViewById(R.id.appbar_layout);
		appBarLayout.bringToFront();
	}
	
	private void setupMap(FragmentTransaction transaction) {	
		mMapBoxView = (MapView) findViewById(R.id.activity_group_map_offline);
		final View onlineMapView = findViewById(R.id.activity_group_mapcontainer);
		
		useOffline = PandaConfiguration.getInstance(this).loadsOfflineMap();
		
		// The offline map is used only when both conditions hold: no network now and offline maps
		// enabled in the configuration.
		if (!PandaUtility.isNetworkAvailable(this) && useOffline) {
			onlineMapView.setVisibility(View.GONE);
			mMapBoxView.setVisibility(View.VISIBLE);

			// Tiles load asynchronously. Markers are placed only in the callback, after the tile
			// source is set.
			TileLoader tileLoader = new TileLoader();
			tileLoader.loadTilesAsync(this, new TileLoader.OnTilesLoaded() {

				@Override
				public void onTileLoaded(MBTilesLayer layer) {
					mMapBoxView.setTileSource(layer);
					refreshMap();
				}
			});
			

			// Every touch except ACTION_UP is consumed, so the small offline map does not pan or
			// zoom. Lifting the finger opens the full-screen map instead.
			mMapBoxView.setOnTouchListener(new View.OnTouchListener() { 
				@Override 
				public boolean onTouch(View v, MotionEvent event) { 	
					if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						loadFullScreenMap();
						return false;
				    }
					else {
						return true;
					}
					
				} 
			}); 
		}
		else {
			mMapBoxView.setVisibility(View.GONE);

		    mMapFragment = GroupMapFragment.newInstance(mPlaceGroup._id);
		    mMapFragment.setPlacesProvider(this);
		    mMapFragment.setMapFragmentAttachedListener(this);
		    // The fragment is created for this group's id, with this activity as the places
		    // provider and attach listener, and a padding of 75 when zooming to the markers'
		    // bounds.
		    mMapFragment.setZoomToBoundsPadding(75);
		    transaction.replace(R.id.activity_group_mapcontainer, mMapFragment);
		}
	}
	
	private void setupDescription() {
		final CollapsableLinearLayout expandButtonLayout = (CollapsableLinearLayout) findViewById(R.id.activity_group_expandbutton_layout);
		expandButtonLayout.setAnimationDuration(350);
		
	    mExpandButton = (ImageButton) findViewById(R.id.activity_group_expandbutton);
	    // One listener is shared by the expand button, the underlined "read more" text and an
	    // invisible button. Each toggles both the expand row and the description.
	    View.OnClickListener expandListener = new View.OnClickListener() {

	    	@Override
			public void onClick(View v) {
				expandButtonLayout.toggleGone();
				mDescriptionTextView.toggle();
			}
	    };
	    mExpandButton.setOnClickListener(expandListener);	    
	    
	    TextView readMoreView = (TextView) findViewById(R.id.activity_group_readmore);
	    SpannableString content = new SpannableString(getResources().getString(R.string.read_more));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	    readMoreView.setText(content);
	    readMoreView.setOnClickListener(expandListener);
	    
	    final Button invisibleTextExpandButton = (Button) findViewById(R.id.activity_group_text_expandbutton);
	    invisibleTextExpandButton.setOnClickListener(expandListener);
	    
	    mDescriptionTextView = (ExpandableTextView)findViewById(R.id.activity_group_description);
	    PandaFontHelper.setFontToTextView(GroupActivity.this, mDescriptionTextView, PandaFontHelper.FontKind.REGULAR);
	    mDescriptionTextView.setAnimationDuration(350);
	    
	    if (mPlaceGroup.description != null && mPlaceGroup.description.length() > 0) {
	    mDescriptionTextView.setText(PandaUtility.spannedStringFromHtmlString(mPlaceGroup.description));
		    // The line count is only known after layout. The listener removes itself first so it
		    // runs a single time.
		    mDescriptionTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			    @SuppressWarnings("deprecation")
				@Override
		        public void onGlobalLayout() {
			    	
			    	 mDescriptionTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

		        	 // With fewer than 7 lines the whole text is shown and every expand control is
		        	 // hidden. With 7 or more, the description collapses to 4 lines until toggled.
		        	 if (mDescriptionTextView.getLayout().getLineCount() < 7) {
		        		 mDescriptionTextView.setMaxLines(1000);
		            	 expandButtonLayout.setVisibility(View.GONE);
		            	 invisibleTextExpandButton.setVisibility(View.GONE);
		        	 }
		        	 else {
		        		 mDescriptionTextView.setMaxLines(4);
		        	 }

		          }
		    });
		}
		else {
			// When there is no description text, the whole description block is hidden.
			LinearLayout descriptionLayout = (LinearLayout) findViewById(R.id.activity_group_description_metalayout);
			descriptionLayout.setVisibility(View.GONE);
		}

	}
	
	private void loadPlaces() {
		try {
			int groupAutoId = getAutoIdArgument();
			mPlaceGroup = getPandaDbHelper().getPlaceGroupDao().queryForId(groupAutoId);
			List<PlaceGroup> subgroups = getPandaDbHelper().getPlaceGroupDao().getGroups(groupAutoId, 0, -1);

			// With any subgroups, the places come from the featured places of those subgroups.
			// Otherwise they are the group's own places.
			if (subgroups.size() > 0) {
				mShowingPopularPlaces = true;
				mPlaces = getPandaDbHelper().getPlaceGroupDao().getFeaturedPlaces(subgroups);
			}
			else {
				mPlaces = mPlaceGroup.getPlaces(getPandaDbHelper());
			}
			
			// On the call from onCreate the fragment is still null, so the list is sorted and
			// queried only on later calls.
			if (mPlaceListFragment != null) {
				mPlaceListFragment.sortPlacesByLocationIfNeeded(mPlaces);
				mPlaceListFragment.queryPlaces();
			}

		} catch (SQLException e) {
			// Database errors are only printed, leaving mPlaceGroup and mPlaces unchanged.
			e.printStackTrace();
		}
	}
	
	//life cycle methods
	@Override
	public void onStart()
	{
		super.onStart();

		// Update components style
		Boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
		// The dark theme only restyles the list background, the text container background (dark
		// color with a black stroke color) and the name text to white.
		if (!lightTheme) {
			int backgroundColor_id = R.color.dark_theme_background;
			mPlaceListFragment.getView().setBackgroundResource(backgroundColor_id);
			
			int backgroundColor = this.getResources().getColor(backgroundColor_id);
			int strokeColor = android.graphics.Color.parseColor("#000000");
			
			Drawable back = generateShape(backgroundColor, backgroundColor, strokeColor, 1, 0);

			View textViewContainer = findViewById(R.id.group_text_container);
			// setBackground needs API 16, so older devices keep the container's layout background.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				textViewContainer.setBackground(back);
			}

			TextView nameText = (TextView) textViewContainer.findViewById(R.id.activity_group_name);
			nameText.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// User location is tracked on the offline map only while the activity is resumed; onPause
		// turns it off.
		if (mMapBoxView != null) {
			mMapBoxView.setUserLocationEnabled(true); 
		}
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    mMapBoxView.setUserLocationEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The share menu appears only when group sharing is active and place favoriting is
		// enabled. Returning false shows no menu.
		if (PandaConfiguration.getInstance(this).activeSharingFeatures().contains(PandaConfiguration.PandaSharingFeatures.PandaSharingFeatureGroup) &&  PandaConfiguration.getInstance(this).isPlaceFavoritingEnabled()) {
			getMenuInflater().inflate(R.menu.menu_group, menu);
			return super.onCreateOptionsMenu(menu);
		}
		
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

		// Home finishes the activity and share opens the sharing intent; both still pass through
		// to the base class.
		if (id == android.R.id.home) {
			finish();
		}
		else if (id == R.id.action_share) {
			shareGroup();
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shares the PlaceGroup through one of the platforms configured.
	 */
	public void shareGroup() {
		getSharingUtility().launchSharingIntent(mPlaceGroup);
	}
	
	private void refreshMap() {	
		// The online path just refreshes the fragment's markers. The offline path rebuilds markers
		// and the view bounds from mPlaces.
		if (mMapFragment != null && PandaUtility.isNetworkAvailable(this)) {
			mMapFragment.refreshMapMarkers();
		}
		else if (mMapBoxView != null) {
			if (mMarkers.size() > 0)
				for (Marker marker : mMarkers)
					mMapBoxView.removeMarker(marker);
			mPoints = new ArrayList<LatLng>();
			
			for (Place place : mPlaces) {
				// A place with either coordinate exactly 0 is skipped and gets no marker.
				if (place.latitude == 0 || place.longitude == 0) {
					continue;
				}
				else {
					// This activity is passed as the marker interface. Offline markers reach the
					// map through setMarker, which also records their point.
					MapMarkerHelper helper = new MapMarkerHelper(place, this, null);
					helper.getConfiguredOfflineMapMarkerForPlace(this, getPandaDbHelper());
				}
			}
			
			BoundingBox box = BoundingBox.fromLatLngs(mPoints);
			// With one point, the map centers on it at zoom 16. With several, it fits their bounds
			// and then zooms out one level. With none, the view is left as it is.
			if (mPoints.size() == 1) {
				mMapBoxView.setCenter(box.getCenter());
	            mMapBoxView.setZoom(16);
			}
			else if (mPoints.size() > 1) {
	            mMapBoxView.zoomToBoundingBox(box, true);
	            // Zoom out one level after fitting the bounds
	            mMapBoxView.setZoom(mMapBoxView.getZoomLevel() - 1);
			}
		}
	}

	@Override
	public void onMapAttached(GoogleMap googleMap) {
		// The small map is kept static, with controls and gestures off. Any tap on the map or on a
		// marker opens the full-screen map, and the marker listener returns true so no default
		// marker action follows.
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setAllGesturesEnabled(false);
		googleMap.setOnInfoWindowClickListener(null);
		
		final GoogleMap.OnMapClickListener clickListener = new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(com.google.android.gms.maps.model.LatLng latLng) {
				loadFullScreenMap();				
			}
		};
		googleMap.setOnMapClickListener(clickListener);
		
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
				clickListener.onMapClick(null);
				return true;
			}
		});
	}

	@Override
	public boolean displayingPopularPlaces() {
		return mShowingPopularPlaces;
	}

	@Override
	public List<Place> getPlacesList() {
		return mPlaces;
	}

	@Override
	public boolean displayingSubsetMapMarkers() {
		return true;
	}

	@Override
	public boolean isPlaceListSorted() {
		return mPlaceListFragment.isSortedByDistance();
	}
	
	private void loadFullScreenMap() {
		Intent intent;
		// Uses the same test as setupMap, checked again at tap time. The offline activity takes
		// the title and group id, the online one the group's auto id.
		if (!PandaUtility.isNetworkAvailable(this) && useOffline) {
			intent = new Intent(this, OfflineMapActivity.class);
			intent.putExtra("title", mPlaceGroup.name);
			intent.putExtra("groupId", mPlaceGroup._id);
		}
		else {
		    intent = new Intent(this, GroupMapActivity.class);
			intent.putExtra("content_autoid", mPlaceGroup._id);
		}
		
	    startActivity(intent);
	}

	@Override
	public Executor getImageDownloadExecutor() {
		return null;
	}

	/**
	 * Re-sorts the list for the new location and refreshes the online markers; offline markers are
	 * left as they are.
	 */
	@Override
	public void onLocationUpdated() {		
		mPlaceListFragment.sortPlacesByLocationIfNeeded(mPlaces);
		if (mMapFragment != null) {
			mMapFragment.refreshMapMarkers();
		}
	}

	@Override
	public void setMarker(Place place, Object marker) {
		// Only offline map Marker objects are taken; anything else is ignored. Each one is added
		// to the view, tracked for later removal, and its point is added to mPoints, which
		// refreshMap has just recreated.
		if (marker != null && marker instanceof Marker){
			mMapBoxView.addMarker((Marker) marker);
			mMarkers.add((Marker) marker);
			LatLng point = new LatLng(place.latitude, place.longitude);
			mPoints.add(point);
		}
	}
}
