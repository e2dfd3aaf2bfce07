/*
 * Lists place groups, either those of one module or section or the subgroups of one parent group,
 * and opens the matching screen when a row is tapped. onCreate registers on the Panda database
 * event bus, looks up the module, reads the "parentId" and "multipleSectionBundle" arguments and
 * fills mGroupedGroups through updateGroupedGroups. onCreateView builds the list, its click
 * handling and listItemWidth, and onActivityCreated attaches ThemesAdapter. Each
 * DatabaseContentUpdatedEvent rebuilds mGroupedGroups the same way. The inner adapter reads that
 * shared list and listItemWidth to draw each row with a scaled image, a display name and an
 * optional route length.
 */
package com.pelretec.evp.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.PlaceGroupImage;
import com.pelretec.panda.model.Route;
import com.pelretec.panda.model.TTModule;
import com.pelretec.panda.model.TTSection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.triptale.base.R;

public class ThemesFragment extends PandaFragment implements
        PandaTabFragment {

    public static final String Tag = "ThemesFragment";
    protected ListView mListView;
    private ThemesAdapter mAdapter;
    private TTModule mModule;
    /**
     * Rows shown by the adapter. updateGroupedGroups replaces the whole list rather than changing
     * it in place, so the adapter must be notified after each rebuild.
     */
    private List<PlaceGroup> mGroupedGroups;
    /**
     * Screen width minus 16 dp, in pixels, set in onCreateView and used to scale row image
     * heights; e.g. a 1080 px screen at density 3 gives 1080 - 48 = 1032.
     */
    private int listItemWidth;

    /**
     * Reserved group names, matched exactly: rows with these names get a localized label in
     * getView and a special screen on tap.
     */
    private static final String FEATURED_PLACES_GROUP = "featuredPopular";
    private static final String ALL_PLACES_GROUP = "allPlaces";
    private static final String FAVORITE_PLACES_GROUP = "favoritePlaces";

    /**
     * Parent group loaded in onCreate when "parentId" is above 0; stays null for a top-level list,
     * which the Popular branch of the click listener checks.
     */
    private PlaceGroup group = null;
    private boolean showsAllGroup;
    private boolean showsFavourites;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any loading so updates during the fragment's lifetime reach
        // databaseContentUpdate; onDestroy unregisters.
        getPandaDbEventBus().register(this);

        // The list starts empty and the adapter exists before any data loads, so getCount works
        // even if loading fails.
        mGroupedGroups = new ArrayList<PlaceGroup>();
        mAdapter = new ThemesAdapter(getActivity());
        this.trackedViewName = getActivity().getString(R.string.tab_title_places);

        this.showsAllGroup = PandaConfiguration.getInstance(getActivity()).showsAllPlacesInGroups();
        this.showsFavourites = PandaConfiguration.getInstance(getActivity()).showsFavouritesInGroups();

        try {
            // Takes the first module whose "module" column equals moduleId, limited by the join to
            // the section whose id is PandaDbHelper.sectionId. On SQLException mModule stays null,
            // and databaseContentUpdate tries the lookup again later.
            QueryBuilder<TTModule, Integer> moduleQueryBuilder = this.getPandaDbHelper().getModuleDao().queryBuilder();
            QueryBuilder<TTSection, Integer> sectionQueryBuilder = this.getPandaDbHelper().getSectionDao().queryBuilder();
            sectionQueryBuilder.where().eq("id", PandaDbHelper.sectionId);
            moduleQueryBuilder.where().eq("module", moduleId);
            mModule = moduleQueryBuilder.join(sectionQueryBuilder).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            // A missing "parentId" gives 0, which means a top-level list with no parent.
            int groupId = bundle.getInt("parentId", 0);
            boolean multipleSection = bundle.getBoolean("multipleSectionBundle", false);

            PandaDbHelper databaseHelper = this.getPandaDbHelper();

            if (databaseHelper != null) {
                if (groupId > 0) {
                    // Subgroups are loaded first; the parent group itself is then queried only to
                    // set the activity title.
                    updateGroupedGroups(groupId);

                    try {
                        QueryBuilder<PlaceGroup, Integer> placeGroupBuilder = databaseHelper.getPlaceGroupDao().queryBuilder();
                        QueryBuilder<TTSection, Integer> queryBuilder = databaseHelper.getSectionDao().queryBuilder();
                        queryBuilder.where().eq("id", PandaDbHelper.sectionId);
                        // The parent is matched on "_id" using the id as a string, within the
                        // current section through the join.
                        placeGroupBuilder.where().eq("_id", String.valueOf(groupId));
                        this.group = placeGroupBuilder.join(queryBuilder).queryForFirst();

                        this.getActivity().setTitle(this.group.name);
                    }
                    catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no parent the list comes from mModule, or from the whole section if the
                    // module lookup found nothing.
                    updateGroupedGroups(null);
                }

            }

            // The cast needs the host to be an AppCompatActivity.
            if (multipleSection) PandaUtility.setupHamburgerDrawable((AppCompatActivity)this.getActivity());

        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_themes, container, false);
        mListView = (ListView) rootView.findViewById(R.id.themes_list_view);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // The row's group comes from the adapter, so it is the mGroupedGroups entry at
                // this position.
                PlaceGroup placeGroup = (PlaceGroup)parent.getAdapter().getItem(position);
                Intent intent = null;

                // Groups with subgroups open another level, passing the tapped group's id as
                // "parentId". This check runs before the reserved names, so a reserved group with
                // children still opens as a group list.
                if (placeGroup.hasChildGroups) {
                    intent = new Intent(getActivity(), GroupedGroupsActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putInt("parentId", placeGroup._id);
                    intent.putExtras(bundle);
                    startActivity(intent);

                }
                else {
                    // The reserved names are matched exactly, so they must stay the same as the
                    // ones checked in getView.
                    // Popular opens its parent group, which a top-level list does not have.
                    if (group != null && placeGroup.name.equals(FEATURED_PLACES_GROUP)) {
                        // Uses the parent group's id, not the tapped row's. In a top-level list
                        // (group null) a Popular row skips this branch and falls through to the
                        // last branch with its own id.
                        int autoId = group._id;
                        intent = GroupActivityFactory.groupActivityControllerForGroup(getActivity(), autoId, moduleId);
                    }
                    else if (placeGroup.name.equals(ALL_PLACES_GROUP)) {
                        intent = new Intent(getActivity(), AllGroupActivity.class);
                    }
                    else if (placeGroup.name.equals(FAVORITE_PLACES_GROUP)){
                        intent = new Intent(getActivity(), FavoritePlacesActivity.class);
                    }
                    else {

                        // Any other leaf group: GroupActivityFactory builds the intent from the
                        // group's id and moduleId.
                        int autoId = placeGroup._id;
                        intent = GroupActivityFactory.groupActivityControllerForGroup(getActivity(), autoId, moduleId);
                    }

                    // Nothing starts if no intent was built.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
        });

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        // Matches the 16 dp that getView subtracts when scaling row images to the list width.
        this.listItemWidth = screenSize.x - (int)(16 * Resources.getSystem().getDisplayMetrics().density);//in pixels

        return rootView;
    }

    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Done here because onCreateView has already created mListView by the time this runs.
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs on each database update posted on the Panda database event bus. The module is looked up
     * again if the first lookup in onCreate found nothing. The list is then rebuilt as it was
     * opened: from its parent group, or from the module or section level.
     */
    @Subscribe
    public void databaseContentUpdate(DatabaseContentUpdatedEvent event) {

        // Events that arrive while the fragment has no activity are skipped.
        if (this.getActivity() != null) {
            if (mModule == null) {
                try {
                    QueryBuilder<TTModule, Integer> builder = this.getPandaDbHelper().getModuleDao().queryBuilder();
                    // The retry matches only on the "module" column, without the section join used
                    // in onCreate.
                    builder.where().eq("module", moduleId);
                    mModule = builder.queryForFirst();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // Same rule as onCreate: a missing or 0 "parentId" becomes null, which selects the
            // module or section branch.
            int parentId = getArguments() != null ? getArguments().getInt("parentId", 0) : 0;
            updateGroupedGroups(parentId > 0 ? parentId : null);
            // Needed because updateGroupedGroups replaced the list object the adapter reads.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so no events reach a destroyed fragment.
        getPandaDbEventBus().unregister(this);
    }

    /**
     * Rebuilds mGroupedGroups in order: choose the source query, mark each group's child groups
     * and places, drop groups with neither, then copy the first image's URL into imageFilename. A
     * null or 0 groupId both mean no parent. Each group costs at least two extra queries on the
     * calling thread.
     */
    private void updateGroupedGroups(Integer groupId) {

        try {
            PandaDbHelper dbHelper = getPandaDbHelper();

            if (dbHelper != null) {
                // The parent branch wins over mModule whenever a nonzero id is given.
                if (groupId != null && groupId != 0) {
                    mGroupedGroups = dbHelper.getPlaceGroupDao().getGroups(groupId, 0, -1);
                }
                else if (mModule != null) {
                    // A module is already loaded so we can reuse its id
                    mGroupedGroups = dbHelper.getPlaceGroupDao().getGroups(-1, 0, mModule._id);
                }
                else {
                    // No module: load all groups of the current section
                    QueryBuilder<PlaceGroup, Integer> queryBuilder = dbHelper.getPlaceGroupDao().queryBuilder();

                    QueryBuilder<TTSection, Integer> sectionQueryBuilder = dbHelper.getSectionDao().queryBuilder();
                    sectionQueryBuilder.where().eq("id", PandaDbHelper.sectionId);

                    // The join limits results to groups in the current section; there is no other
                    // filter on the groups themselves.
                    queryBuilder.join(sectionQueryBuilder);

                    mGroupedGroups = queryBuilder.query();
                }

                for (final PlaceGroup group:mGroupedGroups) {

                    // A group has child groups when querying with its own id as the parent returns
                    // any row, the same call the parent branch uses.
                    if (dbHelper.getPlaceGroupDao().getGroups(group._id, 0, -1).size() > 0) {
                        group.hasChildGroups = true;
                    } else {
                        group.hasChildGroups = false;
                    }

                    if (group.getPlaces(dbHelper).size() > 0) {
                        group.hasChildPlaces = true;
                    } else {
                        group.hasChildPlaces = false;
                    }
                }

                // Order is kept. E.g. of groups A (places), B (neither) and C (subgroups), only A
                // and C become rows.
                List<PlaceGroup> groupsToKeep = new ArrayList<>();

                for (final PlaceGroup group:mGroupedGroups) {
                    if (group.hasChildPlaces || group.hasChildGroups) {
                        groupsToKeep.add(group);
                    }
                }

                mGroupedGroups = groupsToKeep;

                // Only the first image of each group is used; the size check makes the single
                // next() call safe.
                for (final PlaceGroup group : mGroupedGroups) {

                    if ((group.images != null) && (group.images.size() > 0)) {

                        Iterator<PlaceGroupImage> iterator = group.images.iterator();
                        PlaceGroupImage image = iterator.next();

                        int autoId = image.image._id;

                        // Looks up the Image row by the id in the first PlaceGroupImage; if none
                        // is found, imageFilename keeps its earlier value.
                        Image img = dbHelper.getImageDao().queryBuilder().where().eq("_id", autoId).queryForFirst();

                        if (img != null) {
                            group.imageFilename = img.imageUrl;
                        }

                    }
                }

            }
        } catch (SQLException e) {
            e.printStackTrace();
            // By now mGroupedGroups may already hold unfiltered groups from the first step, so it
            // is reset to empty rather than showing a half-processed list.
            mGroupedGroups = new ArrayList<PlaceGroup>();
        }
    }

    /**
     * The id is stored under "parentId", which onCreate reads to list that group's subgroups.
     */
    public static ThemesFragment newInstance(int autoId) {
        ThemesFragment fragment = new ThemesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("parentId", autoId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Both tab callbacks shown here do nothing.
     */
    public void onTabReselected(TabLayout.Tab tab) {
    }

    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Reads mGroupedGroups at call time, so a replaced list shows after notifyDataSetChanged.
     */
    private class ThemesAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final int height117;

        ThemesAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            // 117 dp in pixels from the system density, e.g. 234 px at density 2; used as the row
            // height when a group has no image.
            this.height117 =  (int)(117 * Resources.getSystem().getDisplayMetrics().density);//in pixels
        }

        @Override
        public int getCount() {
            return mGroupedGroups.size();
        }

        @Override
        public Object getItem(int i) {
            return mGroupedGroups.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, not the group's _id; the click listener gets the group
            // through getItem instead.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            final ThemesViewHolder holder;

            // Fonts and view lookups happen only when a row is inflated; recycled rows reuse the
            // holder stored in the view's tag.
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_theme, null);

                holder = new ThemesViewHolder();
                holder.nameTextView = (TextView)view.findViewById(R.id.listitem_theme_name_text);
                PandaFontHelper.setFontToTextView(ThemesFragment.this.getContext(), holder.nameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);

                holder.imageView = (ImageView) view.findViewById(R.id.listitem_theme_imageview);
                holder.placeholderImage = (ImageView) view.findViewById(R.id.listitem_theme_placeholderImage);

                holder.lenghtTextView = (TextView)view.findViewById(R.id.listitem_theme_lenght_text);
                PandaFontHelper.setFontToTextView(ThemesFragment.this.getContext(), holder.lenghtTextView, PandaFontHelper.FontKind.REGULAR);
                holder.lenghtImage = (ImageView) view.findViewById(R.id.listitem_theme_lenght_imageview);
                view.setTag(holder);

            } else {
                holder = (ThemesViewHolder) view.getTag();
            }

            final PlaceGroup groupListItem = mGroupedGroups.get(position);

            String imageURL = null;

            if (groupListItem.imageFilename != null) {
                imageURL = groupListItem.imageFilename;
            }

            // The branch below follows the formatted result, not the raw filename.
            imageURL = PandaUtility.getFormattedImageFilename(imageURL);

            if (imageURL != null) {

                // Local images are tried first, drawables then assets; only if both fail is the
                // image fetched remotely.
                Bitmap drawableOrAssetImage = PandaImageHandler.tryGetBitmapFromDrawables(getActivity(), imageURL);
                if (drawableOrAssetImage == null) {
                    drawableOrAssetImage = PandaImageHandler.tryGetBitmapFromAssets(getActivity(), imageURL);
                }

                if (drawableOrAssetImage != null)
                {
                    // Keeps the bitmap's aspect ratio at the list width; e.g. an 800x400 bitmap
                    // with listItemWidth 1032 gives 400 * 1032 / 800 = 516, truncated by integer
                    // division.
                    int height = (drawableOrAssetImage.getHeight() * listItemWidth) / drawableOrAssetImage.getWidth();

                    holder.imageView.getLayoutParams().height = height;

                    // The placeholder gets the same height so it covers exactly the image's area.
                    ViewGroup.LayoutParams placeholderLayoutParams = holder.placeholderImage.getLayoutParams();
                    placeholderLayoutParams.height = height;

                    holder.imageView.setImageBitmap(drawableOrAssetImage);
                }
                else {

                    // Heights change only in onLoadingComplete with a non-null bitmap; started,
                    // failed and cancelled loads leave the row's current heights as they are.
                    PandaImageHandler.tryDisplayFromCloudinary(imageURL, holder.imageView, "lfill",0,0,null, true, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                            if (bitmap != null) {
                                // Same aspect-ratio formula as for local images, applied once the
                                // downloaded bitmap arrives.
                                int height = (bitmap.getHeight() * listItemWidth) / bitmap.getWidth();

                                ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
                                layoutParams.height = height;

                                ViewGroup.LayoutParams placeholderLayoutParams = holder.placeholderImage.getLayoutParams();
                                placeholderLayoutParams.height = height;
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                }
            }
            else
            {
                // Clearing the bitmap keeps a recycled row from showing the previous group's
                // image; both views fall back to height117.
                holder.imageView.setImageBitmap(null);

                ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
                layoutParams.height = this.height117;

                ViewGroup.LayoutParams placeholderLayoutParams = holder.placeholderImage.getLayoutParams();
                placeholderLayoutParams.height = this.height117;
            }

            // Reserved names get their label through MainActivity.ResourceNamed; any other group
            // shows its stored name.
            if (groupListItem.name.equals(FEATURED_PLACES_GROUP)) {
                holder.nameTextView.setText(MainActivity.ResourceNamed("string/popular"));
            } else if (groupListItem.name.equals(ALL_PLACES_GROUP)) {
                holder.nameTextView.setText(MainActivity.ResourceNamed("string/all_places"));
            } else if (groupListItem.name.equals(FAVORITE_PLACES_GROUP)) {
                holder.nameTextView.setText(MainActivity.ResourceNamed("string/Favorites"));
            } else {
                holder.nameTextView.setText(groupListItem.name);
            }

            try {

                // Only the first of childRoutes is shown. It is refreshed from its DAO before
                // lengthString, and the name is laid out above the length text.
                if (groupListItem.childRoutes.toArray().length > 0) {
                    Route route = (Route) (groupListItem.childRoutes.toArray())[0];

                    getPandaDbHelper().getRouteDao().refresh(route);

                    holder.lenghtTextView.setVisibility(View.VISIBLE);
                    holder.lenghtImage.setVisibility(View.VISIBLE);
                    holder.lenghtTextView.setText(route.lengthString());
                    ((RelativeLayout.LayoutParams)holder.nameTextView.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.listitem_theme_lenght_text);
                } else {

                    // Without a route, the length views are hidden and the name is aligned to the
                    // image bottom with a bottom margin of 19 raw pixels.
                    holder.lenghtImage.setVisibility(View.GONE);
                    holder.lenghtTextView.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.nameTextView.getLayoutParams();
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.listitem_theme_imageview);
                    lp.bottomMargin = 19;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return view;
        }

        /**
         * Caches a row's child views so getView skips findViewById on recycled rows.
         */
        private class ThemesViewHolder {
            TextView nameTextView;
            ImageView imageView;
            ImageView placeholderImage;
            TextView lenghtTextView;
            ImageView lenghtImage;
        }
    }
}
