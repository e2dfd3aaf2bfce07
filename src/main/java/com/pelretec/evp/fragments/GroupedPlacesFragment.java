/*
 * Shows the place groups of the current section as a list, optionally preceded by an "all places"
 * row and a favourites row, and opens a matching screen for the tapped row. onCreate reads the two
 * configuration flags, loads the groups and creates the adapter; onActivityCreated finds the list,
 * adds a header image when one can be produced, and wires up the adapter and click handling. The
 * adapter and the click listener share the position helpers at the end, which place the extra rows
 * first and subtract them to reach a group index. Database update events reload the groups and
 * refresh the adapter until onDestroy unregisters from the bus.
 */
package com.pelretec.evp.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretec.evp.GroupActivityFactory;
import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.AllGroupActivity;
import com.pelretec.evp.activities.FavoritePlacesActivity;
import com.pelretec.panda.CloudinaryImageLoader;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.blockSettings.PandaPlacesBlockSettings;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.TTModule;
import com.pelretec.panda.model.TTSection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.triptale.base.R;

public class GroupedPlacesFragment extends PandaFragment implements PandaTabFragment {

    public static final String Tag = "GroupsTabFragment";

    protected ListView mListView;
    protected GroupAdapter mAdapter;
    /**
     * Groups in display order. Replaced as a whole by updatePlaceGroups, which sets an empty list
     * when the query throws.
     */
    private List<PlaceGroup> mPlaceGroups;
    /**
     * Read once in onCreate. Together with showsFavourites this decides how many extra rows come
     * before the groups, so both must be set before the adapter counts rows.
     */
    private boolean showsAllGroup;
    private boolean showsFavourites;
    private ImageView mHeaderImageView = null;

    /**
     * Icon drawables keyed by file name, kept for the fragment's lifetime so recycled rows do not
     * reload the same asset on every getView.
     */
    private HashMap<String, Drawable> iconsDrawableCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister in onDestroy. Events can arrive while no activity is
        // attached, which databaseContentUpdate checks for.
        getPandaDbEventBus().register(this);
        this.showsAllGroup = PandaConfiguration.getInstance(getActivity()).showsAllPlacesInGroups();
        this.showsFavourites = PandaConfiguration.getInstance(getActivity()).showsFavouritesInGroups();

        iconsDrawableCache = new HashMap<String, Drawable>();

        // Loaded before the adapter exists, because getCount reads mPlaceGroups.size().
        updatePlaceGroups();

        mAdapter = new GroupAdapter(getActivity(), 0);

        trackedViewName = getActivity().getString(MainActivity.ResourceNamed("string/tab_title_places"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_groups, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up through the activity, so this relies on the fragment's layout already being in
        // the activity's view hierarchy at this point.
        mListView = (ListView) getActivity().findViewById(R.id.fragment_groups_listview);
        // Inflated without a parent and only added to the list if some image was actually applied
        // to it.
        View header = getLayoutInflater(savedInstanceState).inflate(R.layout.listview_header_image, null);
        mHeaderImageView = (ImageView)header.findViewById(R.id.listview_header_imageview);
        boolean isHeaderImageSet = false;

        try {

                // Finds the module row whose "module" column equals moduleId. Only the first match
                // is used, for its background image.
                QueryBuilder<TTModule,Integer> modulesQueryBuilder = getPandaDbHelper().getModuleDao().queryBuilder();
                modulesQueryBuilder.where().eq("module",moduleId);
                List<TTModule> modules = modulesQueryBuilder.query();

                if(modules.size() > 0){
                    TTModule moduleObj = modules.get(0);

                    Map<String, Object> imageOptions = new HashMap<String, Object>();
                    // Options passed to the image loader: a width capped for this device and a
                    // crop mode.
                    imageOptions.put("kCloudinaryWidthAttributeName", PandaUtility.getMaxImageWidthForCloudinary(getActivity()));
                    imageOptions.put("kCloudinaryCropModeAttributeName", "lfill");

                    DisplayImageOptions.Builder optionsImage = new DisplayImageOptions.Builder();
                    optionsImage.showImageOnLoading(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                    optionsImage.showImageOnFail(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                    // Fades images in over 150 ms when they come from the network or disk, but not
                    // when they come from the memory cache.
                    optionsImage.displayer(new FadeInBitmapDisplayer(150, true, true, false));
                    optionsImage.resetViewBeforeLoading(false);
                    // Every loaded bitmap is cropped to 150 dip high by the inherited helper, the
                    // same height used for the fallback bitmap below.
                    optionsImage.postProcessor(new BitmapProcessor() {
                        @Override
                        public Bitmap process(Bitmap bitmap) {
                            return bitmapCroppedToHeightDip(bitmap, 150);
                        }
                    });

                    CloudinaryImageLoader.getInstance().displayImage("triptale",moduleObj.backgroundImage,imageOptions,mHeaderImageView, optionsImage.build());

                    // Set as soon as the load is requested, so the header is added even if the
                    // download later fails; the placeholder is then shown.
                    isHeaderImageSet = true;
                }


        } catch (SQLException e) {
            // On a query failure the flag stays false, so the block settings bitmap is tried
            // instead.
            e.printStackTrace();
        }



        if (!isHeaderImageSet) {
            PandaPlacesBlockSettings blockSettings = (PandaPlacesBlockSettings) PandaConfiguration.getInstance(PandaApplication.getContext()).moduleConfiguration.blockSettingsForModuleId(moduleId);


            if (blockSettings.groupedPlacesHeaderBitmap() != null) {
                Bitmap bmp = blockSettings.groupedPlacesHeaderBitmap();
                Bitmap modifiedBmp = bitmapCroppedToHeightDip(bmp, 150);

                // Only a bitmap that survives cropping marks the header as set.
                if (modifiedBmp != null) {
                    mHeaderImageView.setImageBitmap(modifiedBmp);
                    isHeaderImageSet = true;
                }
            }
        }


        // Added before setAdapter, which older Android versions require. The false argument makes
        // the header row not selectable.
        if (isHeaderImageSet)
            mListView.addHeaderView(header, null, false);

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

                // Click positions count header views, while the adapter's do not. With a header
                // present, tapping position 1 gives 0, which is the all-places row when that row
                // is shown.
                int correctedPosition = position - mListView.getHeaderViewsCount();

                if (showsAllGroup && correctedPosition == allGroupPosition()) {
                    Intent intent = new Intent(getActivity(), AllGroupActivity.class);
                    if (intent != null) {
                        startActivity(intent);
                    }
                } else if (showsFavourites && correctedPosition == favouritePosition()) {
                    Intent intent = new Intent(getActivity(), FavoritePlacesActivity.class);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }else {
                    // Example with both extra rows shown: corrected position 3 becomes group index
                    // 1.
                    int newPosition = adjustedPositionForExtraSettings(correctedPosition);

                    PlaceGroup group = mPlaceGroups.get(newPosition);

                    // The factory may return null, in which case the tap does nothing.
                    Intent intent = GroupActivityFactory.groupActivityControllerForGroup(getActivity(), group._id, moduleId);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
        });
    }

     @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPandaDbEventBus().unregister(this);
    }

    private void updatePlaceGroups() {

        try {

            // Groups are sorted by their "order" column ascending and limited, through an inner
            // join, to the section whose id matches PandaDbHelper.sectionId.
            QueryBuilder<PlaceGroup,Integer> builder = getPandaDbHelper().getPlaceGroupDao().queryBuilder();
            builder.orderBy("order", true);

            QueryBuilder<TTSection,Integer> sectionQuery = getPandaDbHelper().getSectionDao().queryBuilder();
            sectionQuery.where().eq("id",PandaDbHelper.sectionId);
            builder.join(sectionQuery);

            mPlaceGroups = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            // With an empty list the adapter still shows any enabled extra rows.
            mPlaceGroups = new ArrayList<PlaceGroup>();
        }

    }

    /**
     *  Reloads the place groups whenever the database content changes.
     */
    @Subscribe
    public void databaseContentUpdate(DatabaseContentUpdatedEvent e) {

        // Skipped while no activity is attached. Otherwise the list is reloaded and the adapter
        // refreshed so that row count and contents match the new data.
        if(getActivity() != null) {
            updatePlaceGroups();
            this.mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Reselecting the tab scrolls the list back to the top.
        mListView.smoothScrollToPosition(0);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    //
    // Adapter
    //
    private class GroupAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        GroupAdapter(Context context, int mListLayout) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Groups plus one row per enabled extra. For example, 5 groups with both flags on give
            // 7 rows.
            return mPlaceGroups.size() + (showsAllGroup ? 1 : 0) + (showsFavourites ? 1 : 0);
        }


        @Override
        public Object getItem(int position) {
            Object item = null;
            // Whenever either extra row is enabled, this returns null for every position.
            // Otherwise the adjustment subtracts zero and the group at that position is returned.
            if (showsAllGroup || showsFavourites) {
                // Extra rows are shown, so no item is returned

            } else {
                int newPosition = adjustedPositionForExtraSettings(position);
                item = mPlaceGroups.get(newPosition);
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the adapter position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Styling and the holder are set up only when a new row is inflated; recycled rows
            // reuse both through the view tag.
            if (view == null) {
                view = this.mInflater.inflate(R.layout.listitem_group, null);

                // Add some data to the viewFrame. We'll use the holder pattern.
                GroupItemViewHolder holder = new GroupItemViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.listitem_group_name);
                holder.iconImageView = (ImageView) view.findViewById(R.id.listitem_group_imageview_icon);
                PandaFontHelper.setFontToTextView(getActivity(), holder.textView, PandaFontHelper.FontKind.REGULAR);

                // A resource id of zero is treated as "not defined", and the layout's default is
                // kept.
                int resId = MainActivity.ResourceNamed("color/grouped_places_background");
                if (resId != 0) {
                    view.setBackgroundResource(resId);
                }

                resId = MainActivity.ResourceNamed("color/grouped_places_separator");
                if (resId != 0) {
                    View v = view.findViewById(R.id.listitem_group_divider);
                    if (v != null) {
                        v.setBackgroundResource(resId);
                    }
                }

                resId = MainActivity.ResourceNamed("color/grouped_places_title");
                if (resId != 0) {
                    int textColor = getResources().getColor(resId);
                    holder.textView.setTextColor(textColor);
                }

                view.setTag(holder);
            }

            GroupItemViewHolder holder = (GroupItemViewHolder) view.getTag();

            // Positions here are adapter positions, so no header correction is needed, unlike in
            // the click listener.
            if (showsAllGroup && (position == allGroupPosition())) {
                holder.textView.setText(getString(MainActivity.ResourceNamed("string/all_places")));

                Drawable iconDrawable = ContextCompat.getDrawable(getActivity(),R.drawable.group_icon_all);
                holder.iconImageView.setImageDrawable(iconDrawable);

            } else if (showsFavourites && (position == favouritePosition())) {
                holder.textView.setText(getString(MainActivity.ResourceNamed("string/Favorites")));

                Drawable iconDrawable = ContextCompat.getDrawable(getActivity(),R.drawable.group_icon_favorite);
                holder.iconImageView.setImageDrawable(iconDrawable);
            } else {

                int newPosition = adjustedPositionForExtraSettings(position);

                PlaceGroup group = mPlaceGroups.get(newPosition);

                holder.textView.setText(group.name);

                String filename = null;
                Drawable drawable = null;

                filename = group.iconFilename;
                // Cache lookup uses the group's own iconFilename as the key, which may be null.
                drawable = iconsDrawableCache.get(filename);

                // On a cache miss, bundled assets are tried in this order: the icon object's
                // groupIcon, then iconFilename, then the file name taken from the category's icon
                // URL.
                if (drawable == null) {
                    if (group.icon != null) {
                        drawable = loadFromAssets(group.icon.groupIcon);
                        if (drawable != null)
                            filename = parseFilename(group.icon.groupIcon);
                    } else if (group.iconFilename != null) {
                        drawable = loadFromAssets(group.iconFilename);
                        if (drawable != null)
                            filename = parseFilename(group.iconFilename);
                    } else if ((group.category != null) && (group.category.iconUrl != null)) {
                        // The category URL is reduced to its density-specific file name before the
                        // asset lookup.
                        String categoryFilename = parseFilename(group.category.iconUrl);
                        drawable = loadFromAssets(categoryFilename);
                        if (drawable != null)
                            filename = parseFilename(group.category.iconUrl);
                    }
                }

                // With no asset available, the category icon URL is loaded remotely into the row.
                // If there is no category URL either, the icon view is left as it is.
                if (drawable == null) {
                    String urlIcon = null;
                    if (group.category != null)
                        urlIcon = group.category.iconUrl;

                    if (urlIcon != null) {

                        holder.iconImageView.setVisibility(View.VISIBLE);

                        Map<String, Object> imageOptions = new HashMap<String, Object>();
                        // Only a crop mode is given here; unlike the header, no width is
                        // requested.
                        imageOptions.put("kCloudinaryCropModeAttributeName", "fill");

                        DisplayImageOptions.Builder optionsImage = new DisplayImageOptions.Builder();
                        optionsImage.showImageOnLoading(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                        optionsImage.showImageOnFail(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                        optionsImage.displayer(new FadeInBitmapDisplayer(150, true, true, false));
                        optionsImage.resetViewBeforeLoading(false);

                        if (drawable != null)
                            filename = parseFilename(group.category.iconUrl);

                        CloudinaryImageLoader.getInstance().displayImage("triptale",
                                urlIcon,
                                imageOptions,
                                holder.iconImageView,
                                optionsImage.build());
                    }

                } else {
                    holder.iconImageView.setImageDrawable(drawable);
                }

                // Stores the result under filename. After a successful asset load this is the
                // density-adjusted name from parseFilename; otherwise it is still
                // group.iconFilename.
                iconsDrawableCache.put(filename, drawable);

            }

            return view;
        }

        /**
         * Keeps the text after the last slash, or the whole string when there is no slash, and
         * maps it to the file name for the current screen density. For example "icons/cafe.png" is
         * reduced to "cafe.png" before mapping.
         */
        private String parseFilename(String urlWithFile) {

            String filenameNormal = null;

            if(urlWithFile.contains("/")) {
                int cutPosition = urlWithFile.lastIndexOf("/");
                String asset = urlWithFile.substring(cutPosition + 1);
                filenameNormal = PandaUtility.assetFilenameForCurrentDensity(getActivity().getApplicationContext(), asset);
            } else {
                filenameNormal = PandaUtility.assetFilenameForCurrentDensity(getActivity().getApplicationContext(), urlWithFile);
            }

            return filenameNormal;
        }

        /**
         * Returns null when the density lookup gives null. Otherwise it returns whatever
         * tryGetDrawableFromAssets yields for that name.
         */
        private Drawable loadFromAssets(String filenameNormal) {
            Drawable result = null;
            String filename = PandaUtility.assetFilenameForCurrentDensity(PandaApplication.getContext(), filenameNormal);
            if (filename != null) {
                result = PandaImageHandler.tryGetDrawableFromAssets(PandaApplication.getContext(), filename);
            }
            return result;
        }

        // This is used so each child isn't searched for when populating the viewFrame.
        private class GroupItemViewHolder {
            /**
             * Cached child views of a row, stored in the row's tag.
             */
            TextView textView;
            ImageView iconImageView;
        }


    }
    //
    // End Adapter
    //

    private int adjustedPositionForExtraSettings(int position) {
        // Subtracts one for each enabled extra row. With both enabled, adapter position 2 is group
        // index 0.
        int adjustedIndex = position - (showsAllGroup ? 1 : 0) - (showsFavourites ? 1 : 0);
        return adjustedIndex;
    }

    private int allGroupPosition() {
        // The all-places row is always first when shown. -1 is returned when it is hidden and
        // never equals an adapter position.
        return (showsAllGroup ? 0 : -1) ;
    }

    private int favouritePosition() {
        // Favourites follows the all-places row: it sits at position 1 when that row is shown and
        // at 0 otherwise, and is -1 when hidden.
        return (showsFavourites ? (showsAllGroup ? 1 : 0) : -1);
    }

}
