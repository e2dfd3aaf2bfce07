/*
 * Shows a list of place groups: either the children of one parent group or, at the top level, the
 * groups of the current module. Optional All, Popular and Favorites rows are prepended, under a
 * header image above the rows. onCreate loads the module, the parent group and the rows, and must
 * run before onCreateView, which reads them to build the header. onActivityCreated attaches the
 * adapter, which reads the shared mGroupedGroups field. A tap either opens a nested
 * GroupedGroupsActivity or starts a group activity carrying the last known location, which the
 * fused location client keeps updating. Database update events rebuild the rows in place.
 */
package com.pelretec.evp.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretec.evp.GroupActivityFactory;
import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.AllGroupActivity;
import com.pelretec.evp.activities.FavoritePlacesActivity;
import com.pelretec.evp.activities.GroupedGroupsActivity;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Icon;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.TTModule;
import com.pelretec.panda.model.TTSection;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.triptale.base.R;

/**
 * Acts as its own location connection and update listener, so the client built in onCreate reports
 * straight back into this fragment.
 */
public class GroupedGroupsFragment extends PandaFragment implements PandaTabFragment, GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * The rows the adapter shows; updateGroupedGroups replaces the whole list rather than editing
     * it, and the adapter reads the field on every call, so a reload only needs
     * notifyDataSetChanged.
     */
    private List<PlaceGroup> mGroupedGroups;
    protected ListView mListView;
    /**
     * Names of the synthetic rows; the click handler and getView recognise these rows by name
     * alone, so any group whose name equals one of them is handled the same way.
     */
    private static final String FEATURED_PLACES_GROUP = "featuredPopular";
    private static final String ALL_PLACES_GROUP = "allPlaces";
    private static final String FAVORITE_PLACES_GROUP = "favoritePlaces";
    private static final String Tag = "GroupedGroupsFragment";
    private GroupedGroupsAdapter mAdapter;
    private View mHeader = null;
    /**
     * The parent group when the fragment was opened with a positive parentId, null at the top
     * level; it decides the header text, the header image and which group the Popular row opens.
     */
    private PlaceGroup group = null;
    /**
     * Set by setHeaderImage when any image source was used, including a remote load whose outcome
     * is not checked; the list layout listener only resizes the header when this is true.
     */
    private boolean isHeaderImageSet = false;
    /**
     * Zero until the background image has been measured once; the fragment keeps it across view
     * re-creation, so later views reuse it instead of waiting for layout.
     */
    private float scaleFactor = 0;
    private TTModule mModule;
    private int minimumHeaderHeight;
    private boolean showsAllGroup;
    private boolean showsFavourites;
    protected GoogleApiClient mGoogleApiClient;

    /**
     * A parentId of 0 or below makes onCreate build the top-level list for the module instead of
     * one group's children.
     */
    public static GroupedGroupsFragment newInstance(int groupAutoId) {
        GroupedGroupsFragment fragment = new GroupedGroupsFragment();
        Bundle args = new Bundle();
        args.putInt("parentId", groupAutoId);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The module lookup comes first because the top-level branch of updateGroupedGroups queries by
     * mModule._id; with no module found, the top-level list stays empty.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Subscribes to database updates so the list reloads when content changes; onDestroy
        // unsubscribes.
        getPandaDbEventBus().register(this);
        // The location client is only built with fine-location permission; without it
        // mGoogleApiClient stays null, onResume and onPause skip it, and tapped groups open with
        // no location extra.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .build();
            mGoogleApiClient.connect();
        }

        mGroupedGroups = new ArrayList<>();

        mAdapter = new GroupedGroupsAdapter(getActivity());

        trackedViewName = getActivity().getString(MainActivity.ResourceNamed("string/tab_title_places"));

        showsAllGroup = PandaConfiguration.getInstance(getActivity()).showsAllPlacesInGroups();
        showsFavourites = PandaConfiguration.getInstance(getActivity()).showsFavouritesInGroups();
        minimumHeaderHeight = (int) getActivity().getResources().getDimension(MainActivity.ResourceNamed("dimen/minimum_header_height"));

        try {
            QueryBuilder<TTModule, Integer> moduleQueryBuilder = getPandaDbHelper().getModuleDao().queryBuilder();
            QueryBuilder<TTSection, Integer> sectionQueryBuilder = getPandaDbHelper().getSectionDao().queryBuilder();
            sectionQueryBuilder.where().eq("id", PandaDbHelper.sectionId);
            moduleQueryBuilder.where().eq("module", moduleId);
            mModule = moduleQueryBuilder.join(sectionQueryBuilder).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Bundle b = getArguments();
        if (b != null) {
            int parentId = b.getInt("parentId", 0);
            boolean isMultipleSection = b.getBoolean("multipleSectionBundle", false);
            PandaDbHelper dbHelper = getPandaDbHelper();
            if (dbHelper != null) {
                // The rows are loaded before the parent group is looked up; both queries are
                // restricted to the current section through a join on PandaDbHelper.sectionId.
                if (parentId > 0) {
                    updateGroupedGroups(parentId);
                    try {
                        QueryBuilder<PlaceGroup, Integer> queryBuilder = dbHelper.getPlaceGroupDao().queryBuilder();
                        QueryBuilder<TTSection, Integer> sectionQueryBuilder = dbHelper.getSectionDao().queryBuilder();
                        sectionQueryBuilder.where().eq("id", PandaDbHelper.sectionId);
                        queryBuilder.where().eq("_id", String.valueOf(parentId));
                        group = queryBuilder.join(sectionQueryBuilder).queryForFirst();
                        getActivity().setTitle(group.name);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                } else {
                    updateGroupedGroups(null);
                }
            }
            // The multipleSectionBundle argument turns the activity's up button into the hamburger
            // drawable.
            if (isMultipleSection)
                PandaUtility.setupHamburgerDrawable((AppCompatActivity) getActivity());
        }
    }

    /**
     * Builds the list, the header and the background image; it relies on onCreate having already
     * set group, mModule and mGroupedGroups.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater
                .inflate(R.layout.fragment_grouped_groups, container, false);

        // A measure spec of 0 is UNSPECIFIED, so this measures one row at its natural height;
        // setupListItemsPosition uses it as the height of every row.
        final View mContainerView = inflater.inflate(R.layout.listitem_group, container, false);
        mContainerView.measure(0, 0);
        final int cellHeight = mContainerView.getMeasuredHeight();

        mListView = (ListView) rootView.findViewById(R.id.fragment_groups_listview);

        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            final View view,
                                            int position, long id) {
                        PlaceGroup item = (PlaceGroup) parent.getAdapter().getItem(position);
                        // The list's header view occupies position 0, so ListView positions are
                        // one ahead of the adapter's; tapping position 3 marks adapter row 2 as
                        // selected. getView compares this index to highlight that row.
                        selectedGroupIndex = position - 1;
                        mAdapter.notifyDataSetChanged();
                        Intent groupActivityControllerIntent = null;
                        // A group with subgroups opens another instance of this screen one level
                        // down. Groups without subgroups open their places through
                        // GroupActivityFactory or the All and Favorites activities.
                        if (item.hasChildGroups) {
                            groupActivityControllerIntent = new Intent(getActivity(), GroupedGroupsActivity.class);
                            Bundle b = new Bundle();
                            b.putInt("parentId", item._id);
                            groupActivityControllerIntent.putExtras(b);
                            startActivity(groupActivityControllerIntent);
                        } else {
                            // Popular opens the parent group itself, not the tapped row;
                            // updateGroupedGroups only adds this row when a parentId was given.
                            if (item.name.equals(FEATURED_PLACES_GROUP)) {
                                groupActivityControllerIntent = GroupActivityFactory.groupActivityControllerForGroup(getActivity(), group._id, moduleId);
                            } else if (item.name.equals(ALL_PLACES_GROUP)) {
                                groupActivityControllerIntent = new Intent(getActivity(), AllGroupActivity.class);
                            } else if (item.name.equals(FAVORITE_PLACES_GROUP)) {
                                groupActivityControllerIntent = new Intent(getActivity(), FavoritePlacesActivity.class);
                            } else {
                                groupActivityControllerIntent = GroupActivityFactory.groupActivityControllerForGroup(getActivity(), item._id, moduleId);
                            }
                            if (groupActivityControllerIntent != null) {
                                // The location is attached only after the first fix has arrived,
                                // so early taps start the activity without it.
                                if (mLastLocation != null) {
                                    groupActivityControllerIntent.putExtra("location_extra", mLastLocation);
                                }
                                startActivity(groupActivityControllerIntent);
                            }
                        }

                    }

                }
        );

        ViewTreeObserver vto = mListView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the header is sized once per
                // view; later changes to the rows do not resize it.
                mListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Without a header image, setHeaderImage has already given the header its fixed
                // height, and resizing here would override it.
                if (!isHeaderImageSet) return;

                int  elementHeight = mListView.getMeasuredHeight();
                setupListItemsPosition(elementHeight, cellHeight);

            }
        });
        // Inflated with no parent so that setupListItemsPosition and setHeaderImage can later give
        // it AbsListView layout params.
        mHeader = getLayoutInflater(savedInstanceState).inflate(R.layout.listview_header_image_text, null);
        TextView mHeaderTextView = (TextView) mHeader.findViewById(R.id.listview_header_textview);

        // The group's name is shown over the header only inside a group; the top level has no
        // title text.
        if(group != null){
            mHeaderTextView.setVisibility(View.VISIBLE);
            PandaFontHelper.setFontToTextView(getActivity(), mHeaderTextView, PandaFontHelper.FontKind.REGULAR);
            mHeaderTextView.setText(group.name);
        }else{
            mHeaderTextView.setVisibility(View.GONE);
        }

        // Added as a non-selectable header before onActivityCreated attaches the adapter, so taps
        // on it produce no item click and it sits at position 0.
        mListView.addHeaderView(mHeader, null, false);

        final ImageView backgroundImageView = (ImageView) rootView.findViewById(R.id.grouped_groups_background);
        // MATRIX scaling lets the code below scale the image from its top-left corner, so it fills
        // the width and crops at the bottom.
        backgroundImageView.setScaleType(ImageView.ScaleType.MATRIX);
        setHeaderImage(backgroundImageView);

        // A factor kept from an earlier view is applied at once; otherwise it is computed on the
        // first layout.
        if (scaleFactor > 0) {
            Matrix matrix = backgroundImageView.getImageMatrix();
            matrix.preScale(scaleFactor, scaleFactor);
            backgroundImageView.setImageMatrix(matrix);
        }
        else{
            backgroundImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = backgroundImageView.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                    // If no drawable is present at the first layout, nothing is scaled and, since
                    // the listener has removed itself, the image stays unscaled.
                    if (backgroundImageView.getDrawable() == null) return;
                    int viewWidth = backgroundImageView.getMeasuredWidth();
                    int drawableWidth = backgroundImageView.getDrawable().getIntrinsicWidth();
                    // Scales width to fill the view: a 1080 px wide view and a 540 px wide
                    // drawable give 2.0, applied to both axes to keep the aspect ratio.
                    scaleFactor = (float) viewWidth / (float) drawableWidth;
                    Matrix matrix = backgroundImageView.getImageMatrix();
                    matrix.preScale(scaleFactor, scaleFactor);
                    backgroundImageView.setImageMatrix(matrix);
                }
            });
        }

        return rootView;
    }

    /**
     * The adapter is attached here, after onCreateView has added the header, and is notified so it
     * shows the rows onCreate loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Tries header sources in order and stops at the first that works: the group's default image,
     * then the group's asset image, then the module background, then the block settings bitmap,
     * and finally an empty header.
     */
    private void setHeaderImage(ImageView bgImageView) {
        if (group != null) {
            Image firstImage = null;
            try {
                firstImage = group.getDefaultImage(getPandaDbHelper());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (firstImage != null) {
                // Each image name is tried as a bundled drawable, then as an asset, and only then
                // loaded remotely.
                Drawable headerDrawable = PandaImageHandler.tryGetDrawableFromDrawables(getActivity(), firstImage.imageUrl);
                if (headerDrawable != null) {
                    bgImageView.setImageDrawable(headerDrawable);
                } else {
                    headerDrawable = PandaImageHandler.tryGetDrawableFromAssets(getActivity(), firstImage.imageUrl);
                    if (headerDrawable != null) {
                        bgImageView.setImageDrawable(headerDrawable);
                    } else {
                        // The remote load uses RGB_565 and exact scaling, which halves memory per
                        // pixel compared with ARGB_8888 for this full-width image.
                        DisplayImageOptions.Builder builder = PandaImageHandler.createBuilderWithPlaceholder();
                        builder.bitmapConfig(Bitmap.Config.RGB_565);
                        builder.imageScaleType(ImageScaleType.EXACTLY);
                        PandaImageHandler.tryDisplayFromCloudinary(firstImage.imageUrl, bgImageView, "lfill", PandaUtility.getMaxImageWidthForCloudinary(getActivity()), 0, builder, false);
                    }
                }
                // Counts as set even when the remote load has only been started, so the
                // empty-header fallbacks below are skipped.
                isHeaderImageSet = true;
            } else {
                // Only used when the group has no default image; an empty or missing file name
                // leaves isHeaderImageSet false for the fallbacks below.
                if (!TextUtils.isEmpty(group.imageFilename)) {
                    final Bitmap btm = PandaImageHandler.tryGetBitmapFromAssets(getActivity().getApplicationContext(), group.imageFilename);
                    // Keeps the top half-width strip of the asset: a 800 x 1200 bitmap becomes 800
                    // x 400, a 2:1 header; a wider asset is kept whole, a missing one sets nothing.
                    if (btm != null) {
                        Bitmap headerBtm = Bitmap.createBitmap(btm, 0, 0, btm.getWidth(), Math.min(btm.getHeight(), btm.getWidth()/2));
                        Drawable headerDrawable = new BitmapDrawable(getResources(), headerBtm);
                        if(headerDrawable != null){
                            bgImageView.setImageDrawable(headerDrawable);
                            isHeaderImageSet = true;
                        }
                    }
                }
            }
        }else if (!TextUtils.isEmpty(moduleId) && mModule != null) {
            // Reached only at the top level, or when group is null, and only when a module id and
            // module row exist.
            String headerFileName = mModule.backgroundImage;
            if(headerFileName != null) {
                Drawable headerDrawable = PandaImageHandler.tryGetDrawableFromDrawables(getActivity(), headerFileName);
                if (headerDrawable != null) {
                    bgImageView.setImageDrawable(headerDrawable);
                    isHeaderImageSet = true;
                } else {
                    headerDrawable = PandaImageHandler.tryGetDrawableFromAssets(getActivity(), headerFileName);
                    if (headerDrawable != null) {
                        bgImageView.setImageDrawable(headerDrawable);
                        isHeaderImageSet = true;
                    } else {
                        if (mModule != null && mModule.backgroundImage != null)
                            headerFileName = mModule.backgroundImage;
                        else
                            headerFileName = "image/upload/" + headerFileName;
                        // The remote module background is marked as set without waiting for the
                        // load to finish.
                        PandaImageHandler.tryDisplayFromCloudinary(headerFileName, bgImageView, "lfill", PandaUtility.getMaxImageWidthForCloudinary(getActivity()), 0, null, true);
                        isHeaderImageSet = true;
                    }
                }
            }
        }
        // Used when neither the group nor the module provided an image.
        if (!isHeaderImageSet) {
            Bitmap headerBtm = PandaImageHandler.tryGetBitmapFromBlockSettings(moduleId);
            if(headerBtm != null) {
                Bitmap croppedBtm = bitmapCroppedToHeightDip(headerBtm, 150);
                if (croppedBtm != null) {
                    bgImageView.setImageBitmap(croppedBtm);
                    isHeaderImageSet = true;
                }

            }
        }
        // With no image at all, a group page keeps a short accent-coloured bar for its title,
        // while the top level collapses the header to zero height.
        if(!isHeaderImageSet) {
            if (group != null) {

                int minimumEmptyHeaderHeight = (int) getActivity().getResources().getDimension(MainActivity.ResourceNamed("dimen/minimum_empty_header_height"));
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, minimumEmptyHeaderHeight);
                mHeader.setLayoutParams(layoutParams);
                mHeader.getBackground().invalidateSelf();
                mHeader.setBackgroundColor(getResources().getColor(MainActivity.ResourceNamed("color/theme_accent_color")));
            }else {
                ImageView mHeaderImageView = (ImageView) mHeader.findViewById(R.id.listview_header_imageview);
                mHeaderImageView.setVisibility(View.GONE);
                mHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
            }
        }
    }

    /**
     * Sizes the header so the rows fill the rest of the list. With 3 rows of 100 px in a 1000 px
     * list, the header gets 700 px when that stays at or above minimumHeaderHeight.
     */
    private void setupListItemsPosition(int elementHeight, int cellHeight) {
        int listItemsHeight = 0;
        if (mGroupedGroups.size() > 0) {
            listItemsHeight = mGroupedGroups.size() * cellHeight;
        }
        // Taken when the rows leave less than the minimum header height. With a 1000 px list, 100
        // px rows and a 320 px minimum, 680 / 100 − 0.5 = 6.3 rounds to 6, plus 0.5 gives 6.5
        // rows, so the header is 1000 − 650 = 350 px.
        if((elementHeight - listItemsHeight) < minimumHeaderHeight){
            // Shrink the header so that a whole number of items plus half of the next one stay visible
            double heightForItems = elementHeight - minimumHeaderHeight;
            double showNItems = (Math.round((heightForItems / cellHeight) - 0.5)) + 0.5;
            int recalculatedHeaderHeight = elementHeight - ((int) (showNItems * cellHeight));
            mHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, recalculatedHeaderHeight));
        }else
            mHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, elementHeight - listItemsHeight));
    }

    /**
     * Reconnects the location client that onPause disconnected; onConnected then requests updates
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mGoogleApiClient != null && (!mGoogleApiClient.isConnecting() || !mGoogleApiClient.isConnected()))
            mGoogleApiClient.connect();

        // Clears the highlight on returning from an opened group, since the tap set it before
        // starting the activity.
        selectedGroupIndex = -1;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Unregisters from the bus registered in onCreate, so no update events reach a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getPandaDbEventBus().unregister(this);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Checks the permission again because the connection can complete later. It asks for
     * high-accuracy fixes every 10 × 1000 = 10,000 ms, delivered to onLocationChanged.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(10 * 1000);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * The last kept location, sent as "location_extra" with group activities; it stays null until
     * the first fix.
     */
    protected Location mLastLocation;
    protected LocationRequest mLocationRequest;

    /**
     * Keeps the first fix, then only fixes more than 100 m (distanceTo returns metres) from the
     * kept one. A fix 60 m away is ignored, so small drift does not replace the stored location.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (mLastLocation == null || mLastLocation.distanceTo(location) > 100) {
            mLastLocation = location;
        }
    }

    /**
     * Serves mGroupedGroups positions directly, with the ListView's header wrapper shifting them
     * by one, and reuses row views through a view holder.
     */
    private class GroupedGroupsAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        GroupedGroupsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mGroupedGroups.size();
        }

        public Object getItem(int position) {
            return mGroupedGroups.get(position);
        }

        /**
         * Positions double as ids, so ids change whenever rows are inserted or removed.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Sets the text, background and icon of each row on every call, because recycled views
         * keep the state of the row they last showed.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            GroupedGroupsViewHolder holder;
            // Fonts, the separator colour and the title colour are applied only when the view is
            // first inflated; a resource id of 0 means the app has no such colour, and the layout
            // default stays.
            if (v == null) {
                v = mInflater.inflate(R.layout.listitem_group, null);
                holder = new GroupedGroupsViewHolder();
                holder.container = (RelativeLayout) v.findViewById(R.id.listitem_container);
                holder.textView = (TextView) v.findViewById(R.id.listitem_group_name);
                holder.iconImageView = (ImageView) v.findViewById(R.id.listitem_group_imageview_icon);
                holder.arrowView = (ImageView) v.findViewById(R.id.listitem_arrow);

                PandaFontHelper.setFontToTextView(getContext(),holder.textView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);

                int separatorColorResourceId = MainActivity.ResourceNamed("color/grouped_places_separator");
                if (separatorColorResourceId != 0) {
                    View separatorView = v.findViewById(R.id.listitem_group_divider);
                    if (separatorView != null) {
                        separatorView.setBackgroundResource(separatorColorResourceId);
                    }
                }

                int titleColorResourceId = MainActivity.ResourceNamed("color/grouped_places_title");
                if (titleColorResourceId != 0) {
                    int titleColor = getResources().getColor(titleColorResourceId);
                    holder.textView.setTextColor(titleColor);
                }
                // Stored after the optional theme colour is applied, so every reuse can restore
                // the normal title colour after the Popular row has made it white.
                holder.titleColor = holder.textView.getCurrentTextColor();

                v.setTag(holder);
            } else {
                holder = (GroupedGroupsViewHolder) v.getTag();
            }
            String iconFilename = null;
            PlaceGroup item = mGroupedGroups.get(position);

            // Every row sets its text colour and background: the Popular row's white text on a
            // dark background would otherwise stay on the rows that reuse its view.
            holder.textView.setTextColor(holder.titleColor);
            // Popular always uses the dark background and ignores selection; the other rows show a
            // light highlight when their position equals selectedGroupIndex.
            if (item.name.equals(FEATURED_PLACES_GROUP)) {
                holder.textView.setText(MainActivity.ResourceNamed("string/popular"));
                holder.textView.setTextColor(getResources().getColor(MainActivity.ResourceNamed("color/white")));
                holder.container.setBackgroundResource(MainActivity.ResourceNamed("color/dark_theme_background"));
                holder.iconImageView.setImageResource(MainActivity.ResourceNamed("drawable/heart_group"));
                holder.iconImageView.setVisibility(View.VISIBLE);
            } else if (item.name.equals(ALL_PLACES_GROUP)) {
                holder.textView.setText(MainActivity.ResourceNamed("string/all_places"));
                if (position == selectedGroupIndex)
                    holder.container.setBackgroundColor(getResources().getColor(R.color.background_light_selected));
                else
                    holder.container.setBackgroundColor(getResources().getColor(R.color.white));
                holder.iconImageView.setImageResource(MainActivity.ResourceNamed("drawable/group_icon_all"));
                holder.iconImageView.setVisibility(View.VISIBLE);
            } else if (item.name.equals(FAVORITE_PLACES_GROUP)) {
                holder.textView.setText(MainActivity.ResourceNamed("string/Favorites"));
                if (position == selectedGroupIndex)
                    holder.container.setBackgroundColor(getResources().getColor(R.color.background_light_selected));
                else
                    holder.container.setBackgroundColor(getResources().getColor(R.color.white));
                holder.iconImageView.setImageResource(MainActivity.ResourceNamed("drawable/group_icon_favorite"));
                holder.iconImageView.setVisibility(View.VISIBLE);
            } else {
                holder.textView.setText(item.name);
                if (position == selectedGroupIndex)
                    holder.container.setBackgroundColor(getResources().getColor(R.color.background_light_selected));
                else
                    holder.container.setBackgroundColor(getResources().getColor(R.color.white));

                Drawable imageDrawable = null;
                // An icon record's groupIcon takes precedence over the group's own iconFilename;
                // the icon record is attached in updateGroupedGroups.
                if (item.icon != null && item.icon.groupIcon != null)
                    iconFilename = item.icon.groupIcon;
                else
                    iconFilename = item.iconFilename;

                // Only an asset icon is tried for the file name; no remote load is attempted for
                // it.
                if ((iconFilename != null) && (!iconFilename.equals(""))) {
                    imageDrawable = PandaImageHandler.tryGetDrawableFromAssets(getActivity().getApplicationContext(), iconFilename);
                    holder.iconImageView.setImageDrawable(imageDrawable);
                }
                // With no asset icon, the category icon is used, from assets or else remotely;
                // with no category icon either, the icon is hidden and the title moves to the left
                // edge.
                if (imageDrawable == null) {
                    String categoryIconUrl = null;
                    if (item.category != null)
                        categoryIconUrl = item.category.iconUrl;
                    if (categoryIconUrl != null) {
                        final Bitmap btm = PandaImageHandler.tryGetBitmapFromAssets(getActivity(), categoryIconUrl);
                        if (btm != null) {
                            holder.iconImageView.setImageBitmap(btm);
                        } else {
                            PandaImageHandler.tryDisplayFromCloudinary(categoryIconUrl, holder.iconImageView, "fill", 0, 0, null, true);
                        }
                        holder.iconImageView.setVisibility(View.VISIBLE);
                    } else {
                        holder.iconImageView.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.textView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        holder.textView.setLayoutParams(layoutParams);
                    }
                }
            }

            return v;
        }

        /**
         * Cached child views plus the title colour as first set up, so getView can restore it on
         * reuse.
         */
        private class GroupedGroupsViewHolder {
            RelativeLayout container;
            TextView textView;
            ImageView iconImageView;
            ImageView arrowView;
            int titleColor;
        }
    }

    /**
     * Rebuilds mGroupedGroups for one parent, or for the module's top level when parentId is null
     * or 0. It keeps only groups that have places or subgroups, attaches icons, and then prepends
     * the synthetic rows.
     */
    private void updateGroupedGroups(Integer parentId) {
        try {
            PandaDbHelper dbHelper = getPandaDbHelper();
            if (dbHelper != null) {
                QueryBuilder<PlaceGroup, Integer> queryBuilder = dbHelper.getPlaceGroupDao().queryBuilder();
                QueryBuilder<TTSection, Integer> sectionQueryBuilder = dbHelper.getSectionDao().queryBuilder();
                sectionQueryBuilder.where().eq("id", PandaDbHelper.sectionId);
                queryBuilder.join(sectionQueryBuilder);
                // With neither a parent nor a module, the list is left as it was before the call.
                if (parentId != null && parentId != 0)
                    mGroupedGroups = dbHelper.getPlaceGroupDao().getGroups(parentId, 0, -1);
                else if (mModule != null)
                    mGroupedGroups = dbHelper.getPlaceGroupDao().getGroups(-1,0, mModule._id);
                // Each group costs two extra queries here, one for subgroups and one for places.
                // The flags decide filtering below and whether a tap drills down.
                for (PlaceGroup group : mGroupedGroups) {
                    if (dbHelper.getPlaceGroupDao().getGroups(group._id, 0, -1).size() > 0)
                        group.hasChildGroups = true;
                    else group.hasChildGroups = false;
                    if (group.getPlaces(dbHelper).size() > 0)
                        group.hasChildPlaces = true;
                    else
                        group.hasChildPlaces = false;
                }
                // Groups with neither places nor subgroups are dropped; an empty result leaves
                // only the synthetic rows.
                List<PlaceGroup> initialPlaceGroups = mGroupedGroups;
                mGroupedGroups = new ArrayList<>();
                for (PlaceGroup group : initialPlaceGroups) {
                    if (group.hasChildPlaces || group.hasChildGroups)
                        mGroupedGroups.add(group);
                }
                // The first icon whose parentId equals the group's uid is attached; groups without
                // a uid keep whatever icon they had.
                for (PlaceGroup group : mGroupedGroups) {
                    if (group.uid != null) {
                        QueryBuilder<Icon, Integer> queryBuilderIcon = dbHelper.getIconDao().queryBuilder();
                        queryBuilderIcon.where().eq("parentId", group.uid);
                        Icon icon = queryBuilderIcon.queryForFirst();
                        if (icon != null) {
                            group.icon = icon;
                        }
                    }
                }
                // Each synthetic row is inserted at index 0, so the final order is All, Popular,
                // Favorites, then the real groups. Favorites only appears at the top level.
                if (showsFavourites && (parentId == null)) {
                    PlaceGroup favoritePlacesGroup = new PlaceGroup();
                    favoritePlacesGroup.name = FAVORITE_PLACES_GROUP;
                    mGroupedGroups.add(0, favoritePlacesGroup);
                }
                // Checked against the real groups plus any Favorites row added just above. Popular
                // opens the parent group, so the top level, which has none, gets no Popular row.
                if(parentId != null && dbHelper.getPlaceGroupDao().hasFeaturedPlaces(mGroupedGroups)) {
                    PlaceGroup featuredPlacesGroup = new PlaceGroup();
                    featuredPlacesGroup.name = FEATURED_PLACES_GROUP;
                    mGroupedGroups.add(0, featuredPlacesGroup);
                }
                if (showsAllGroup) {
                    PlaceGroup allPlacesGroup = new PlaceGroup();
                    allPlacesGroup.name = ALL_PLACES_GROUP;
                    mGroupedGroups.add(0, allPlacesGroup);
                }
            }
        } catch (SQLException e) {
            // On a database error the list is emptied, so the adapter shows no rows rather than a
            // partial list.
            e.printStackTrace();
            mGroupedGroups = new ArrayList<>();
        }
    }

    /**
     * Called on the database event bus when content changes; it does nothing once the fragment has
     * no activity.
     */
    @Subscribe
    public void databaseContentUpdate(DatabaseContentUpdatedEvent event) {
        if (getActivity() != null) {
            // The module may not have existed when onCreate ran, so it is looked up again here,
            // without the section join used in onCreate, before the top-level list is rebuilt from
            // it.
            if (mModule == null) {
                try {
                    mModule = getPandaDbHelper().getModuleDao().queryBuilder().where()
                            .eq("module", moduleId).queryForFirst();
                } catch (SQLException exception) {
                    exception.printStackTrace();
                }
            }
            // Reloads the list it was opened with: its parent group's rows, or the top level.
            int parentId = getArguments() != null ? getArguments().getInt("parentId", 0) : 0;
            updateGroupedGroups(parentId > 0 ? parentId : null);
            // Only the rows are refreshed; the header image and the header height, fixed by the
            // one-time layout listener, are not recomputed.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter index of the tapped row, or −1 for none; set by the click handler, cleared in
     * onResume and read by getView for highlighting.
     */
    private int selectedGroupIndex = -1;

}
