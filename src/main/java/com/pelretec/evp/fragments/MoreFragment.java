/*
 * Builds one ListView screen from this module's block settings. The rows are the info links, a
 * fixed powered-by row, a fixed image-credit title row and then the credit entries, with an
 * optional header image on top that can open a link. onCreateView loads the settings into
 * mInfoAndLinks and mImageCredits and adds the header. onActivityCreated then builds
 * MoreListViewAdapter, which copies those lists, so the loading has to happen first. The adapter
 * maps list positions to row types and source indexes, and tapping a link or credit row opens its
 * URL.
 */
package com.pelretec.evp.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.InfoActionItem;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.blockSettings.PandaMoreBlockSettings;

import java.util.ArrayList;
import java.util.List;

import net.triptale.base.R;

/**
 * Shows the configured info links, a "powered by" button and the image credits,
 * optionally topped by a header image.
 */
public class MoreFragment extends PandaFragment {
    protected ListView mListView = null;
    /**
     * Reassigned each time the adapter inflates a new powered-by row, so it refers to the most
     * recently inflated one.
     */
    protected ImageButton mPoweredByButton = null;
    protected ImageView mHeaderImageView = null;
    /**
     * Both lists start empty so the adapter can still be built when no block settings exist. They
     * are replaced in onCreateView and read once by the adapter's constructor.
     */
    protected List<InfoActionItem> mInfoAndLinks = new ArrayList<>();
    protected List<InfoActionItem> mImageCredits = new ArrayList<>();

    /**
     * @param inflater           A LayoutInflater that can be used to inflate any views in the fragment
     * @param container          If non-null, your view should be attached to this container's view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state
     * @return The View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        trackedViewName = getActivity().getString(MainActivity.ResourceNamed("string/tab_title_more"));

        // Looks up this module's settings by moduleId. The cast assumes the block configured here
        // is a More block. A null result leaves both lists empty and adds no header.
        PandaMoreBlockSettings blockSettings = (PandaMoreBlockSettings) PandaConfiguration.getInstance(PandaApplication.getContext()).moduleConfiguration.blockSettingsForModuleId(moduleId);

        View view = inflater.inflate(R.layout.fragment_more, container, false);
        // The root of fragment_more is cast directly, so that root must be a ListView. It is also
        // the view this method returns.
        mListView = (ListView) view;

        if (blockSettings != null) {
            mInfoAndLinks = blockSettings.infoActionItems();
            mImageCredits = blockSettings.imageCredits();

            String moreHeaderImageName = blockSettings.moreHeaderImageName();
            final String moreHeaderImageLinkString = blockSettings.moreHeaderImageLinkString();

            // The header is built only for a non-empty image name. The bitmap is searched for
            // first among drawables and then among assets.
            if (moreHeaderImageName != null && moreHeaderImageName.length() > 0) {
                Bitmap bitmapHeader = PandaImageHandler.tryGetBitmapFromDrawables(PandaApplication.getContext(), moreHeaderImageName);
                if (bitmapHeader == null) {
                    bitmapHeader = PandaImageHandler.tryGetBitmapFromAssets(PandaApplication.getContext(), moreHeaderImageName);
                }
                // The loaded bitmap and a 150 dip height go to bitmapMoreCroppedToHeightDip, and
                // its result is what the header shows.
                Bitmap croppedHeaderBitmap = bitmapMoreCroppedToHeightDip(bitmapHeader, 150.0F);

                View header = inflater.inflate(R.layout.listview_header_moreimage, null);
                mHeaderImageView = (ImageView) header.findViewById(R.id.listview_header_more_imageview);
                mHeaderImageView.setImageBitmap(croppedHeaderBitmap);
                // The header is added here, before onActivityCreated sets the adapter, so it comes
                // ahead of every adapter row.
                mListView.addHeaderView(header);

                // A click listener is attached only when a link is configured; with no link,
                // tapping the header does nothing.
                if (moreHeaderImageLinkString != null && moreHeaderImageLinkString.length() > 0) {
                    mHeaderImageView.setClickable(true);
                    mHeaderImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PandaUtility.openURL(getActivity(), moreHeaderImageLinkString);
                        }
                    });
                }
            }
        }

        return view;
    }

    /**
     * Notification that the fragment's activity has been created.
     *
     * @param savedInstanceState This is the state, if the fragment is being re-created from a previous saved state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter copies mInfoAndLinks and mImageCredits when constructed, so it must be
        // created after onCreateView has filled them.
        mListView.setAdapter(new MoreListViewAdapter(getActivity()));

        //Set item click
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When a header was added, parent.getAdapter() is the list's header-wrapping
                // adapter, so position counts the header row and getItem accounts for it. The
                // header, powered-by and credit-title rows yield null and are ignored. Link and
                // credit rows open their URL.
                MoreListViewAdapter.LinkItem item = (MoreListViewAdapter.LinkItem) parent.getAdapter().getItem(position);
                if (item != null)
                    PandaUtility.openURL(getActivity(), item.stringURL);
            }
        });

        //Set list view's background color for the dark theme
        Boolean lightTheme = getResources().getBoolean(MainActivity.ResourceNamed("bool/theme_light"));
        // Only the dark theme gets an explicit black list background.
        if (!lightTheme) {
            mListView.setBackgroundColor(Color.parseColor("#000000"));
        }
    }

    /**
     * Lays rows out as links, then one powered-by row, then one credit title row, then credits.
     * For example, 3 links and 2 credits give 7 rows: positions 0-2 are links, 3 is powered-by, 4
     * is the credit title and 5-6 are credits.
     */
    public class MoreListViewAdapter extends BaseAdapter {
        /**
         * Filled from the fragment's lists at construction, so later changes to mInfoAndLinks or
         * mImageCredits do not reach this adapter.
         */
        ArrayList<LinkItem> mLinkItems = new ArrayList<LinkItem>();
        ArrayList<LinkItem> mCreditItems = new ArrayList<LinkItem>();
        LayoutInflater mInflater = null;

        /**
         * A title and URL pair backing one link or credit row. It is what getItem returns and what
         * the fragment's click handler opens.
         */
        public class LinkItem {
            public String linkName = null;
            public String stringURL = null;

            public LinkItem(String StringLinkName, String StringURL) {
                linkName = StringLinkName;
                stringURL = StringURL;
            }
        }

        public MoreListViewAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);

            for (InfoActionItem infoActionItem : mInfoAndLinks) {
                String itemName = infoActionItem.title;
                String itemPath = infoActionItem.link;
                mLinkItems.add(new LinkItem(itemName, itemPath));
            }

            for (InfoActionItem infoActionItem : mImageCredits) {
                String itemName = infoActionItem.title;
                String itemPath = infoActionItem.link;
                mCreditItems.add(new LinkItem(itemName, itemPath));
            }
        }

        /**
         * Type values must stay below getViewTypeCount (TYPE_MAX_COUNT, 5), because ListView keeps
         * a separate recycle pool for each type.
         */
        private static final int TYPE_LINK = 0;
        private static final int TYPE_POWERED_BY = 1;
        private static final int TYPE_IMAGE_CREDIT_TITLE = 3;
        private static final int TYPE_IMAGE_CREDIT = 4;
        private static final int TYPE_MAX_COUNT = TYPE_IMAGE_CREDIT + 1;

        /**
         * Converts a list position into an index into mLinkItems or mCreditItems. Credit rows
         * subtract the link count plus the two fixed rows, so in the 3-link example position 5
         * maps to credit 0. The fixed rows get -1, and callers do not use that as an index.
         */
        private int getDataSourcePositionFromType(int type, int position) {
            int sourcePosition;
            switch (type) {
                case TYPE_LINK:
                    sourcePosition = position;
                    break;
                case TYPE_IMAGE_CREDIT:
                    sourcePosition = position - mLinkItems.size() - 2;
                    break;
                default:
                    sourcePosition = -1;
                    break;
            }
            return sourcePosition;
        }

        @Override
        public int getCount() {
            // The powered-by and credit title rows are always counted, so the count is 2 even when
            // both lists are empty.
            return mLinkItems.size() + 2 + mCreditItems.size();
        }

        @Override
        public Object getItem(int position) {
            Object item;
            int type = getItemViewType(position);
            int sourcePosition = getDataSourcePositionFromType(type, position);
            switch (type) {
                case TYPE_LINK:
                    item = mLinkItems.get(sourcePosition);
                    break;
                case TYPE_IMAGE_CREDIT:
                    item = mCreditItems.get(sourcePosition);
                    break;
                default:
                    item = null;
                    break;
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            if (position < mLinkItems.size()) {
                type = TYPE_LINK;
            } else if (position == mLinkItems.size()) {
                type = TYPE_POWERED_BY;
            } else if (position == (mLinkItems.size() + 1)) {
                type = TYPE_IMAGE_CREDIT_TITLE;
            } else if (position < mLinkItems.size() + 2 + mCreditItems.size()) {
                type = TYPE_IMAGE_CREDIT;
            } else {
                // Positions at or past getCount fall through to TYPE_MAX_COUNT.
                // getDataSourcePositionFromType turns that into -1, and getItem returns null for
                // it.
                type = TYPE_MAX_COUNT;
            }

            return type;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            int sourcePosition = getDataSourcePositionFromType(type, position);
            switch (type) {
                case TYPE_LINK: {
                    // ListView only passes in a convertView from the same type's pool, so theme
                    // styling applied at inflation stays in place when the row is reused.
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.listitem_more_link, parent, false);
                        //Set item background for the dark theme
                        Boolean lightTheme = getResources().getBoolean(MainActivity.ResourceNamed("bool/theme_light"));
                        if (!lightTheme) {
                            int backgroundColorResourceId = MainActivity.ResourceNamed("color/dark_theme_background");
                            convertView.setBackgroundResource(backgroundColorResourceId);
                            TextView textView = (TextView) convertView.findViewById(R.id.listitem_more_link_title);
                            PandaFontHelper.setFontToTextView(getContext(), textView, PandaFontHelper.FontKind.REGULAR);
                            textView.setTextColor(Color.parseColor("#ffffff"));
                        }
                    }

                    LinkItem item = mLinkItems.get(sourcePosition);
                    // The title is rebound on every call because a recycled row still shows the
                    // previous item's name.
                    TextView textView = (TextView) convertView.findViewById(MainActivity.ResourceNamed("id/listitem_more_link_title"));
                    textView.setText(item.linkName);
                    break;
                }

                case TYPE_POWERED_BY: {
                    if (convertView == null) {
                        // Inflated without a parent. The button opens the business page through
                        // PandaUtility.
                        convertView = mInflater.inflate(R.layout.listview_footer_poweredby, null);
                        mPoweredByButton = (ImageButton) convertView.findViewById(R.id.listview_footer_poweredby_button);

                        mPoweredByButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PandaUtility.openBusinessPage(getActivity());
                            }
                        });
                    }
                    break;
                }

                case TYPE_IMAGE_CREDIT: {
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.listitem_image_credit, parent, false);
                    }

                    // Font and grey colour are reapplied on every bind, unlike link rows, which
                    // are styled only at inflation.
                    LinkItem item = mCreditItems.get(sourcePosition);
                    TextView textView = (TextView) convertView.findViewById(R.id.listitem_image_credit_title);
                    PandaFontHelper.setFontToTextView(getContext(), textView, PandaFontHelper.FontKind.REGULAR);
                    textView.setText(item.linkName);
                    textView.setTextColor(Color.parseColor("#C6C6C6"));
                    break;
                }

                case TYPE_IMAGE_CREDIT_TITLE: {
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.listitem_image_credit_title, parent, false);
                        TextView textView = (TextView) convertView.findViewById(R.id.listitem_image_credit_title);
                        PandaFontHelper.setFontToTextView(getContext(), textView, PandaFontHelper.FontKind.REGULAR);
                        textView.setTextColor(Color.parseColor("#AAAAAA"));
                        // With no credits, the title row keeps its slot but shows empty text. The
                        // adapter's lists never change after construction, so setting this only at
                        // inflation is enough.
                        if (mCreditItems.isEmpty()) {
                            textView.setText("");
                        }
                    }
                    break;
                }
            }
            return convertView;
        }
    }
}
