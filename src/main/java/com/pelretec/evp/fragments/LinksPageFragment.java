/*
 * Shows a list of links over a full-screen background image, with a header row above the list
 * sized so the links end at the bottom of the screen when they fit. onCreate picks one of two row
 * sources. Block settings from the app configuration become LinkItem rows. Otherwise, database
 * rows for the current module and section become InfoActionItem rows for links, a powered-by row
 * and image credits. onCreateView finds the background image in drawables, then assets, then
 * Cloudinary, measures a row and the optional note, and after layout sizes the header from the
 * container height. onActivityCreated then sets the adapter and click handler for the source
 * chosen in onCreate, so the data must be loaded before either view method runs.
 */
package com.pelretec.evp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.pelretec.panda.model.ImageCredit;
import com.pelretec.panda.model.Link;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTModule;
import com.pelretec.panda.model.TTSection;
import com.pelretec.thirdparty.markdown.MarkdownProcessor;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.triptale.base.R;

public class LinksPageFragment extends PandaFragment {

    /**
     * Argument key read in onCreate. When true, the footer is left out, and dismiss or empty links
     * finish the activity instead of doing nothing.
     */
    public static final String IS_WELCOME_SCREEN = "isWelcomeScreen";
    /**
     * Link value that, like an empty link, marks a settings row as the dismiss action rather than
     * a URL to open.
     */
    public static final String DISMISS_WELCOME = "dismiss";
    private ListView mListView;
    private RelativeLayout containerView;
    private View headerView;
    private PandaMoreBlockSettings blockSettings;
    /**
     * Rows for the database adapter. In block-settings mode it instead holds the configured items
     * that mLinkItems is copied from.
     */
    protected ArrayList<InfoActionItem> mInfoAndLinks;
    /**
     * Stays null in block-settings mode. setupLinksPosition relies on it being null or empty to
     * fall back to counting mLinkItems.
     */
    private List<Link> mLinks;
    private ArrayList<LinkItem> mLinkItems;
    /**
     * Read by InfoActionListAdapter in database mode, where onCreate and getFragmentItems set it
     * to a list.
     */
    private List<ImageCredit> mCredits;
    /**
     * Set only by getFragmentItems in database mode. It supplies the background image name and the
     * header note, and stays null when no module matches or the query fails.
     */
    private TTModule mTTModule;
    private Boolean isWelcomeScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        trackedViewName = getActivity().getString(R.string.tab_title_more);

        // Configuration for this module's block. A non-null value selects the settings-driven
        // list, while null makes the fragment load its rows from the database.
        blockSettings = (PandaMoreBlockSettings) PandaConfiguration.getInstance(PandaApplication.getContext())
                                                                   .moduleConfiguration
                                                                   .blockSettingsForModuleId(moduleId);

        if (getArguments() != null) {
            isWelcomeScreen = getArguments().getBoolean(IS_WELCOME_SCREEN, false);
        }

        if (blockSettings != null) {
            mLinkItems = new ArrayList<>();

            // Each configured item becomes a LinkItem with only its title, link and highlight
            // flag, in the configured order, so an adapter index maps straight to an mLinkItems
            // index.
            mInfoAndLinks = blockSettings.infoActionItems();
            for (InfoActionItem infoActionItem : mInfoAndLinks) {
                String name = infoActionItem.title;
                String url = infoActionItem.link;
                Boolean highlight = infoActionItem.highlight;
                mLinkItems.add(new LinkItem(name, url, highlight));
            }
        }
        else {
            // The lists must exist before getFragmentItems, which appends to mInfoAndLinks and
            // leaves mLinks and mCredits as these empty lists when no module is found.
            mLinks = new ArrayList<>();
            mCredits = new ArrayList<>();
            mInfoAndLinks = new ArrayList<>();

            getFragmentItems();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        containerView = (RelativeLayout) view.findViewById(R.id.links_page_container);

        final ImageView imageView = (ImageView) view.findViewById(R.id.about_list_background);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        // The density-specific asset name is preferred. When none exists for the current density,
        // the plain configured name is used as is.
        String backgroundFilename = null;
        if (blockSettings != null) {
            backgroundFilename = PandaUtility.assetFilenameForCurrentDensity(PandaApplication.getContext(),blockSettings.moreBackgroundImageName());
            if (backgroundFilename == null) {
                backgroundFilename = blockSettings.moreBackgroundImageName();
            }
        } else if ( mTTModule != null ) {
            backgroundFilename = PandaUtility.assetFilenameForCurrentDensity(PandaApplication.getContext(), mTTModule.backgroundImage);
            if (backgroundFilename == null) {
                backgroundFilename = mTTModule.backgroundImage;
            }
        }

        if ( backgroundFilename != null) {
            Drawable backgroundDrawable = null;
            backgroundDrawable = PandaImageHandler.tryGetDrawableFromDrawables(getActivity(), backgroundFilename);
            if ( backgroundDrawable != null ) {
                imageView.setImageDrawable(backgroundDrawable);

            //fit the image as need
                setBackgroundImageMatrix(imageView);
            }
            else { //look in Assets
                backgroundDrawable = PandaImageHandler.tryGetDrawableFromAssets(getActivity(), backgroundFilename);
                if (backgroundDrawable != null) {
                    imageView.setImageDrawable(backgroundDrawable);
                    setBackgroundImageMatrix(imageView);
                }
            }

            // Neither local source had the image, so it is fetched from Cloudinary. A module image
            // name is passed unchanged, while a settings name gets the image/upload/ path prefix.
            // The module branch uses the raw module name rather than any density-specific name
            // found above.
            if ( backgroundDrawable == null) {
                if ( mTTModule != null && mTTModule.backgroundImage != null) {
                    backgroundFilename = mTTModule.backgroundImage;
                } else {
                    backgroundFilename = "image/upload/"+backgroundFilename;
                }

                // The matrix can only be computed once the bitmap is in the view, so the scaling
                // runs from the load-complete callback rather than right after the request.
                PandaImageHandler.tryDisplayFromCloudinary(backgroundFilename, imageView, "lfill", PandaUtility.getMaxImageWidthForCloudinary(getActivity()), 0, null, true,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            setBackgroundImageMatrix(imageView);
                        }
                    }
                );
            }
        }


        // Inflated before setupNote, which looks up the note TextView inside this header, so the
        // order of these two steps matters.
        headerView = inflater.inflate(R.layout.listview_about_header, null);

        final int itemHeight;
        // A sample row measured with spec 0 (UNSPECIFIED, no limit) gives its natural height, used
        // to estimate how tall the link rows are.
        View item = inflater.inflate(R.layout.listitem_about, container, false);
        item.measure(0, 0);
        itemHeight = item.getMeasuredHeight();


        final int noteHeight;
        View headerNote = setupNote();
        if ( headerNote != null ) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The note can wrap, so it is measured with the screen width as an upper bound and
            // unlimited height to get its wrapped height. Without a note the height counts as 0.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.AT_MOST);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            headerNote.measure(widthMeasureSpec, heightMeasureSpec);
            noteHeight = headerNote.getMeasuredHeight();
        }
        else {
            noteHeight = 0;
        }


        mListView = (ListView) view.findViewById(R.id.about_list_view);

        // In block-settings mode the powered-by row is a real footer, left out on the welcome
        // screen. In database mode it is a list row built in getFragmentItems instead.
        if ( blockSettings != null && !isWelcomeScreen ) {
            View footerView = inflater.inflate(R.layout.listview_footer_poweredby, null);
            mListView.addFooterView(footerView);
        }

        // The header is added unselectable. It takes list position 0, which the click handlers
        // skip, and its height is what pushes the links down.
        mListView.addHeaderView(headerView, null, false);
        mListView.setVerticalScrollBarEnabled(false);

        // Container height is only known after layout, so header sizing waits for a global layout
        // pass before calling setupLinksPosition with the measured height.
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int frameHeight = containerView.getMeasuredHeight();

                setupLinksPosition(frameHeight, itemHeight, noteHeight);

            }

        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (blockSettings != null) {
            // Settings mode: rows are LinkItems, so the click handler reads mLinkItems.
            mListView.setAdapter(new AboutArrayListAdapter(getActivity(), R.layout.listitem_about, mLinkItems));

            mListView.setOnItemClickListener(
                    new ListView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // If we clicked on the header, do not try to load a link
                            if (position == 0) {
                                return;
                            }
                            // With a header present, id is the wrapped adapter's own item index.
                            // Tapping the first link gives position 1 and id 0, so id indexes
                            // mLinkItems directly.
                            LinkItem item = mLinkItems.get((int) id);
                            // On the welcome screen, a dismiss or empty link closes the activity
                            // and reports it as not opened; in a tab it does nothing.
                            if (item.link.equals(DISMISS_WELCOME) || item.link.equals("")) {
                                if (!isWelcomeScreen) return;
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("welcomeOpened", false);
                                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                                getActivity().finish();
                            } else {
                                if ( item != null ) {
                                    PandaUtility.openURL(getActivity(),item.link);
                                }
                            }
                        }
                    }
            );
        }
        else {
            // Database mode: rows are InfoActionItems, including the powered-by and image-credit
            // rows built by getFragmentItems.
            mListView.setAdapter(new InfoActionListAdapter(getActivity(), R.layout.listitem_about, mInfoAndLinks));

            mListView.setOnItemClickListener(
                    new ListView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // If we clicked on the header, do not try to load a link
                            if (position == 0) {
                                return;
                            }
                            // Rows with a null or empty link do nothing when tapped. Image credit
                            // rows that carry a URL open it just like link rows.
                            InfoActionItem item = mInfoAndLinks.get((int) id);
                            if (item != null && item.link != null && !item.link.equals("")) {
                                PandaUtility.openURL(getActivity(), item.link);
                            }
                        }
                    }
            );
        }


    }

    /**
     * Scales the background so it covers the whole view while keeping its aspect ratio. The matrix
     * has no translation, so any overflow is cut off at the right or bottom edge. The work waits
     * for a layout pass because it needs the view's measured size.
     */
    private void setBackgroundImageMatrix(final ImageView imageView) {
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final ViewTreeObserver obs = imageView.getViewTreeObserver();

                    // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older versions
                    // only have removeGlobalOnLayoutListener. Removing the listener keeps the
                    // scale from being applied again on later layouts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }

                    if (imageView.getDrawable() != null) {
                        final int viewWidth = imageView.getMeasuredWidth();
                        final int viewHeight = imageView.getMeasuredHeight();

                        final int drawableWidth = imageView.getDrawable().getIntrinsicWidth();
                        final int drawableHeight = imageView.getDrawable().getIntrinsicHeight();

                        float scaleFactor;
                        // A cross-multiplied aspect comparison that avoids division; it is true
                        // when the image is relatively wider than the view. Example: an image of
                        // 1000x500 in a 400x800 view gives 800000 > 200000. The scale is then
                        // 800/500 = 1.6, giving 1600x800, which fills the height and overflows the
                        // width.
                        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
                            // using viewHeight
                            scaleFactor = ((float) viewHeight) / ((float) drawableHeight);
                        } else {
                            // using viewWidth
                            scaleFactor = ((float) viewWidth) / ((float) drawableWidth);
                        }

                        // preScale composes with the current image matrix rather than replacing
                        // it, which is why the listener must fire only once per call.
                        Matrix matrix = imageView.getImageMatrix();
                        matrix.preScale(scaleFactor, scaleFactor);
                        imageView.setImageMatrix(matrix);
                    }
                }
            }
        );
    }

    /**
     * Returns the header's note view filled with the module note rendered from Markdown. It
     * returns null in settings mode or when the note is empty, and the caller then counts the note
     * height as 0.
     */
    private View setupNote() {
        TextView noteView = null;

        if ( mTTModule != null && !TextUtils.isEmpty(mTTModule.note)) {

            noteView = (TextView) headerView.findViewById(R.id.links_header_note);
            noteView.setText(mTTModule.note);

            PandaFontHelper.setFontToTextView(getActivity(), noteView, PandaFontHelper.FontKind.REGULAR);

            // The Markdown is turned into HTML and then into styled text, replacing the plain text
            // set just above.
            MarkdownProcessor mProcessor = new MarkdownProcessor();
            String html = mProcessor.markdown(mTTModule.note);
            noteView.setText(Html.fromHtml(html));

            // Colour overrides are optional. A resource id of 0 means the named colour is absent,
            // and the layout's own colour is kept.
            int colorResId = MainActivity.ResourceNamed("color/links_page_note");
            if ( colorResId != 0 ) {
                noteView.setTextColor(getResources().getColor(colorResId));
            }

            colorResId = MainActivity.ResourceNamed("color/links_page_note_shadow");
            if ( colorResId != 0 ) {
                noteView.setShadowLayer(7, 1, 1, getResources().getColor(colorResId));
            }
        }

        return noteView;
    }

    /**
     * Loads rows for database mode. It takes the first module matching this moduleId that joins to
     * the current section id, then that module's links and image credits. mInfoAndLinks ends up as
     * the links in ascending order, a powered-by row, and then, only when credits exist, a title
     * row followed by the credits sorted by name. With no matching module the list stays empty.
     */
    private void getFragmentItems(){
        QueryBuilder<TTSection, Integer> sectionQuerybuilder = getPandaDbHelper().getSectionDao().queryBuilder();
        try {
            QueryBuilder<TTModule, Integer> moduleQuerybuilder = getPandaDbHelper().getModuleDao().queryBuilder();

            moduleQuerybuilder.where().eq("module",this.moduleId);

            sectionQuerybuilder.where().eq("id", PandaDbHelper.sectionId);
            moduleQuerybuilder.join(sectionQuerybuilder);
            // queryForFirst gives null when nothing matches, which leaves mTTModule null and skips
            // all the loading below.
            mTTModule = moduleQuerybuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            mTTModule = null;
        }

        if (mTTModule != null) {
            try {
                QueryBuilder<Link, Integer> linkQueryBuilder = getPandaDbHelper().getLinkDao().queryBuilder();
                linkQueryBuilder.where().eq("module", mTTModule);
                linkQueryBuilder.orderBy("order", true);

                mLinks = linkQueryBuilder.query();
                for (Link linkItem : mLinks) {
                    InfoActionItem infoActionItem = new InfoActionItem();
                    infoActionItem.actionType = InfoActionItem.ActionType.URL;
                    infoActionItem.title = linkItem.name;
                    infoActionItem.link = linkItem.url;

                    mInfoAndLinks.add(infoActionItem);
                }

                // add Powered by row item
                InfoActionItem infoPoweredBy = new InfoActionItem();
                infoPoweredBy.actionType = InfoActionItem.ActionType.POWERED_BY;
                mInfoAndLinks.add(infoPoweredBy);

            }
            catch (SQLException e) {
                e.printStackTrace();
                mLinks = new ArrayList<>();
            }


            try {
                QueryBuilder<ImageCredit, Integer> imageCreditQueryBuilder =
                        getPandaDbHelper().getImageCreditDao().queryBuilder();
                imageCreditQueryBuilder.where().eq("module", mTTModule);
                imageCreditQueryBuilder.orderBy("name", true);

                mCredits = imageCreditQueryBuilder.query();

                // A title row is added only when at least one credit exists, so the title never
                // appears on its own.
                if ( !mCredits.isEmpty() ) {
                    InfoActionItem infoActionItem = new InfoActionItem();
                    infoActionItem.actionType = InfoActionItem.ActionType.IMAGE_CREDIT_TITLE;
                    mInfoAndLinks.add(infoActionItem);
                }

                for (ImageCredit creditItem : mCredits) {
                    InfoActionItem infoActionItem = new InfoActionItem();
                    infoActionItem.actionType = InfoActionItem.ActionType.IMAGE_CREDIT;
                    infoActionItem.title = creditItem.name;
                    infoActionItem.link = creditItem.url;

                    mInfoAndLinks.add(infoActionItem);
                }

            }
            catch (SQLException e) {
                e.printStackTrace();
                mCredits = new ArrayList<>();
            }
        }
    }

    /**
     * Sizes the header so the links end at the bottom of the frame when they fit, or to a fixed
     * share of the frame when they would fill too much of it. Only link rows are counted, from
     * mLinks in database mode or mLinkItems in settings mode; powered-by and credit rows are not.
     */
    private void setupLinksPosition(int frameHeight, int itemHeight, int noteHeight) {

        final int activityHorizontalMargin = (int)getActivity().getResources().getDimension(R.dimen.activity_horizontal_margin);

        int numLinks = 0;
        if (mLinks != null && mLinks.size() > 0) {
            numLinks = mLinks.size();
        } else if (mLinkItems != null && mLinkItems.size() > 0) {
            numLinks = mLinkItems.size();
        }

        int totalLinkHeight = 0;    // total height of links and margins
        int totalNoteHeight = 0;    // total height with note
        if ( numLinks > 0 ) {
            // Each link takes its row height plus one divider, and one horizontal margin is added
            // once. Example: 3 links with rows of 100, dividers of 2 and a margin of 32 give 300 +
            // 6 + 32 = 338.
            totalLinkHeight = (numLinks*itemHeight)+(mListView.getDividerHeight()*numLinks)+activityHorizontalMargin;
            totalNoteHeight = totalLinkHeight+noteHeight;
        } else {
            totalNoteHeight = noteHeight;
        }

        // When links plus note reach 75% of the frame, the header gets 32% of the frame plus the
        // note height. Example: a frame of 1000, 7 links totalling 746 and a note of 100 give 846
        // >= 750, so the header is 320 + 100 = 420.
        if ( totalNoteHeight >= 0.75*(frameHeight) ) {
            if ( noteHeight > 0 ) {
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(0.32 * frameHeight)+noteHeight));
            }
            else {
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(0.32 * frameHeight)));
            }
        }
        else {
            // Otherwise the header fills the space above the links. With a frame of 1000 and links
            // totalling 338, the header is 662 tall, so the last link ends at the frame bottom.
            // The note sits inside the header and is not added here.
            final int offset = frameHeight-totalLinkHeight;
            headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, offset));
        }
    }

    /**
     * Holds the row views that were looked up. Which fields are set depends on the row type, and
     * the others stay null.
     */
    private static class LinksPageViewHolder {
        View     container;
        ImageView arrowView;
        TextView textView;
    }

    /**
     * Row model for settings mode. highlight is unboxed when the row is drawn, and link is
     * compared with DISMISS_WELCOME and the empty string when the row is tapped.
     */
    private class LinkItem {

        private String  title;
        private String  link;
        private Boolean highlight;

        LinkItem(String title, String link, Boolean highlight) {

            this.title = title;
            this.link = link;
            this.highlight = highlight;
        }
    }

    /**
     * Draws settings-mode rows. Highlight styling (accent background, white arrow, white text) is
     * applied only when a new row view is inflated. A recycled view keeps the styling it was
     * created with and only gets its title reset.
     */
    private class AboutArrayListAdapter extends ArrayAdapter<LinkItem> {
        private final LayoutInflater mInflater;

        public AboutArrayListAdapter(Context context, int layoutResourceId, ArrayList<LinkItem> listItems) {
            super(context, layoutResourceId, listItems);

            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            LinkItem linkitem = getItem(position);
            LinksPageViewHolder holder = null;

            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_about, parent, false);

                holder = new LinksPageViewHolder();

                if ( linkitem.highlight ) {
                    holder.container = view.findViewById(R.id.about_listitem_background);


                    holder.container.setBackgroundResource(R.color.theme_accent_color);
                    holder.container.setAlpha(1.0f);

                    holder.arrowView = (ImageView) view.findViewById(R.id.about_listitem_arrowimageview);
                    int arrowResId = MainActivity.ResourceNamed("drawable/ic_arrowwhite");
                    if ( arrowResId != 0 ) {
                        holder.arrowView.setImageResource(arrowResId);
                    }

                    holder.textView = (TextView) view.findViewById(R.id.about_listitem_textview);
                    holder.textView.setTextColor(getContext().getResources().getColor(R.color.white));
                }

                view.setTag(holder);
            } else {
                holder = (LinksPageViewHolder) convertView.getTag();
            }

            // The title view is looked up directly rather than through the holder, since the
            // holder's fields are only filled for highlighted rows.
            TextView linkTextView = (TextView) view.findViewById(R.id.about_listitem_textview);
            linkTextView.setText(linkitem.title);

            return view;
        }
    }

    /**
     * Draws database-mode rows, choosing a layout per action type. Each known type inflates a
     * fresh view on every call, so convertView is only kept for other types. The first switch
     * builds the view and holder, and the second binds the row's data for link and credit rows.
     */
    private class InfoActionListAdapter extends ArrayAdapter<InfoActionItem> {
        private final LayoutInflater mInflater;

        InfoActionListAdapter(Context context, int layoutResourceId, ArrayList<InfoActionItem> objects) {
            super(context, layoutResourceId, objects);

            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            LinksPageViewHolder linkItemViewHolder      = null;
            LinksPageViewHolder imageCreditViewHolder   = null;

            InfoActionItem rowItem = getItem(position);
            InfoActionItem.ActionType actionType= rowItem.getActionType();

            if(rowItem != null){
                switch (actionType){
                    case URL:
                        linkItemViewHolder = new LinksPageViewHolder();
                        view = mInflater.inflate(R.layout.listitem_about, parent, false);

                        linkItemViewHolder.container    = view.findViewById(R.id.about_listitem_background);
                        linkItemViewHolder.textView     = (TextView) view.findViewById(R.id.about_listitem_textview);
                        linkItemViewHolder.arrowView    = (ImageView) view.findViewById(R.id.about_listitem_arrowimageview);

                        view.setTag(linkItemViewHolder);
                        break;
                    case POWERED_BY:
                        LinksPageViewHolder poweredByViewHolder = new LinksPageViewHolder();
                        view = mInflater.inflate(R.layout.listview_footer_poweredby, parent, false);

                        poweredByViewHolder.container = view.findViewById(R.id.listview_footer_poweredby_button);

                        // Only the button inside the powered-by row reacts, opening the business
                        // page. The row itself has no link, so the list click handler ignores it.
                        poweredByViewHolder.container.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        PandaUtility.openBusinessPage(getActivity());
                                    }
                                }
                                                                        );


                        view.setTag(poweredByViewHolder);
                        break;
                    case IMAGE_CREDIT_TITLE:
                        LinksPageViewHolder imageCreditTitleViewHolder = new LinksPageViewHolder();
                        view = mInflater.inflate(R.layout.listitem_image_credit_title,null);
                        imageCreditTitleViewHolder.textView = (TextView) view.findViewById(R.id.listitem_image_credit_title);
                        imageCreditTitleViewHolder.textView.setShadowLayer(2,1,1,Color.LTGRAY);
                        view.setTag(imageCreditTitleViewHolder);

                        // Keeps the layout's own title text unless mCredits is empty, in which
                        // case the title is blanked.
                        if(mCredits.isEmpty()){
                            imageCreditTitleViewHolder.textView.setText("");
                        }
                        break;
                    case IMAGE_CREDIT:
                        imageCreditViewHolder = new LinksPageViewHolder();
                        view = mInflater.inflate(R.layout.listitem_image_credit, parent, false);
                        imageCreditViewHolder.textView = (TextView) view.findViewById(R.id.listitem_image_credit_title);
                        view.setTag(imageCreditViewHolder);
                        break;
                    default:
                        break;
                }



                switch (actionType){
                    // Link rows take optional background and text colours from named resources,
                    // and an id of 0 keeps the layout defaults. The arrow is shown for every link
                    // row.
                    case URL:
                        linkItemViewHolder.textView.setText(rowItem.title);

                        int colorResId = MainActivity.ResourceNamed("color/links_page_button_background");
                        if ( colorResId != 0 ) {
                            linkItemViewHolder.container.setBackgroundColor(getResources().getColor(colorResId));
                        }

                        colorResId = MainActivity.ResourceNamed("color/links_page_link_text");
                        if ( colorResId != 0 ) {
                            linkItemViewHolder.textView.setTextColor(getResources().getColor(colorResId));
                        }


                        linkItemViewHolder.arrowView.setVisibility(View.VISIBLE);
                        break;
                    case IMAGE_CREDIT:
                        imageCreditViewHolder.textView.setText(rowItem.title);
                        break;
                    default:
                        break;
                }
            }


            return view;
        }
    }
}
