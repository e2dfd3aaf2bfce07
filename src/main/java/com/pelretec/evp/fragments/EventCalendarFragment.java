/*
 * Shows a searchable, filterable list of event dates with a horizontal date strip above it and a
 * category spinner placed in the activity toolbar. refreshData drives every update:
 * queryEventGroups and queryEvents read from the database helper, then the list adapter receives
 * the dates and events, and the calendar adapter receives the dates the list adapter returns. The
 * search text, favorites flag, selected group and saved list scroll state are fields shared by the
 * search watchers, spinner clicks and queries. Spinner clicks only set flags; the refresh itself
 * runs when the arrow's closing animation ends. A database bus event also triggers a refresh while
 * the fragment is added.
 */
package com.pelretec.evp.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.EventActivity;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.EventDate;
import com.pelretec.panda.model.EventGroup;
import com.pelretec.panda.model.EventGroupLink;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;
import com.pelretec.panda.views.ClosableSpinner;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.triptale.base.R;

/**
 * Implements PandaTabFragment so the tab callbacks can add the spinner to the shared toolbar or
 * remove it.
 */
public class EventCalendarFragment extends PandaFragment implements PandaTabFragment{

    /**
     * Asset names tried first by tryLoadFromResources; only these three also have a drawable
     * fallback there.
     */
    private static final String SPINNER_ITEM_ALL_ICON_NAME = "icon_all_events";
    private static final String SPINNER_ITEM_FAV_ICON_NAME = "icon_favorites_events";
    private static final String SPINNER_ARROW_ICON_NAME = "icon_arrowfilter";
    private static final String SEARCH_ICON_NAME = "icon_magnifier";

    /**
     * Toolbar title owned by the activity, looked up in onActivityCreated and written by getTitle
     * and by the spinner click handlers.
     */
    private TextView title;

    private ListView mListView;
    private EventItemArrayAdapter mEventAdapter;
    private CalendarArrayAdapter mCalendarAdapter;
    /**
     * Events from the last queryEvents keyed by _id, cleared and refilled on each successful query
     * and handed to the list adapter beside mEventDates.
     */
    private Map<Integer, Event> mEvents = new HashMap<Integer, Event>();
    /**
     * Null until the first queryEvents; afterwards an empty list when there is no helper or the
     * query throws, otherwise dates ordered by start time.
     */
    private List<EventDate> mEventDates;
    /**
     * Dates returned by the list adapter's setEventDateList; refreshCalendar feeds them to the
     * date strip.
     */
    private List<Date> mDates;
    private boolean isFavoritesSelected = false;

    private View eventListView;
    private View emptyFavoritesView;
    private ViewGroup mEmptyViewGroup;
    /**
     * One field sits as the list header and one inside the empty view; their watchers mirror each
     * other so both show mSearchTerm.
     */
    private EditText searchTextView, emptySearchTextView;

    private List<EventGroup> mEventGroupArrayList = new ArrayList<EventGroup>();
    /**
     * Parallel to mEventGroupArrayList by index; an entry is null when its group has no category.
     */
    private List<String> mEventGroupImages;
    private EventCategoriesAdapter mEventCategoriesAdapter;
    /**
     * Null means no group filter; set from the spinner's group rows.
     */
    private EventGroup mSelectedEventGroup;

    private ClosableSpinner mSpinner;
    /**
     * List scroll state saved in onPause and restored in refreshData; cleared whenever the filter
     * or search changes so a new result list starts at the top.
     */
    private Parcelable state;
    private String mSearchTerm = "";
    /**
     * Set by spinner clicks and consumed when the arrow's dismiss animation ends, which runs the
     * deferred refresh.
     */
    private boolean isRefreshPending = false;
    /**
     * Cleared while a calendar tap scrolls the list so that the list's onScroll does not move the
     * calendar selection mid-scroll.
     */
    private boolean shouldListenToScroll = true;

    private ImageView spinnerArrow;
    /**
     * Bundle key for moduleId, written in onSaveInstanceState and read in onCreate.
     */
    private final static String STATE_MODULE_ID = "moduleId";

    public EventCalendarFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            moduleId = savedInstanceState.getString(STATE_MODULE_ID);
        }
        // Registering here lets databaseContentUpdate receive DatabaseContentUpdatedEvent posts.
        getPandaDbEventBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_events_list, container, false);
        eventListView = rootView.findViewById(R.id.event_list_layout);
        eventListView.setVisibility(View.VISIBLE);

        emptyFavoritesView = rootView.findViewById(R.id.event_favorites_empty_layout);
        TextView title = (TextView)emptyFavoritesView.findViewById(R.id.title_view);
        title.setText(R.string.favorite_events_empty_title);
        PandaFontHelper.setFontToTextView(getActivity(), title,
                PandaFontHelper.FontKind.BOLD);
        TextView subtitle = (TextView)emptyFavoritesView.findViewById(R.id.subtitle_view);
        subtitle.setText(R.string.favorite_events_instruction);
        PandaFontHelper.setFontToTextView(getActivity(), subtitle,
                PandaFontHelper.FontKind.REGULAR);

        emptyFavoritesView.setVisibility(View.INVISIBLE);

        mListView = (ListView) rootView.findViewById(R.id.fragment_events_list_view);
        mEmptyViewGroup = (ViewGroup) rootView.findViewById(R.id.events_list_empty_view);

        //Setting up search view
        View searchHeader = setupSearchView(false);
        // The header is added as not selectable, so list positions are shifted by one; onScroll
        // subtracts that one before asking the adapter for a date.
        mListView.addHeaderView(searchHeader, null, false);

        View searchHeaderEmpty = setupSearchView(true);
        // Index 0 puts the second search field above the rest of the empty view, so searching
        // stays possible when nothing matches.
        mEmptyViewGroup.addView(searchHeaderEmpty, 0);

        // The calendar listener uses mEventAdapter, which only exists after onActivityCreated; it
        // works because taps come after that.
        setupCalendar(rootView);

        searchHeader.findViewById(R.id.event_search_layout).requestFocus();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        // The toolbar title is shared by the tabs: only the page on screen writes it.
        if (getUserVisibleHint()) {
            title.setText(getTitle());
        }
        // The list adapter needs the activity context and database helper, so it is built here
        // rather than in onCreateView.
        mEventAdapter = new EventItemArrayAdapter(getActivity(), getPandaDbHelper());

        mListView.setAdapter(mEventAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition accounts for the header; a null item is ignored rather than
                // opening an activity.
                EventItemArrayAdapter.EventListItem listItem = (EventItemArrayAdapter.EventListItem) mListView.getItemAtPosition(position);
                if (listItem != null) {
                    PandaUtility.openActivityWithAutoIdArgument(getActivity(), EventActivity.class, listItem.eventDate.event._id);
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if(shouldListenToScroll) {
                    // firstVisibleItem counts the header row, so one is subtracted to index the
                    // adapter; while the header is the first visible row, position -1 is asked.
                    Date minVisibleDate = mEventAdapter.getDateAtPosition(firstVisibleItem - 1);

                    if (minVisibleDate != null) {
                        // Highlights the date of the top visible row in the strip and scrolls the
                        // strip to it, keeping both in step as the user scrolls the list.
                        mCalendarAdapter.setCurrentlySelectedDate(minVisibleDate);
                        mCalendarAdapter.notifyDataSetChanged();
                        mCalendarAdapter.scrollToPosition(mCalendarAdapter.getCurrentlySelectedPosition());
                    }
                }
            }
        });

        if(mEmptyViewGroup != null)
        {
            mListView.setEmptyView(mEmptyViewGroup);
        }
        // Groups are loaded before the spinner adapter is built so its first getCount sees them.
        queryEventGroups();
        this.setHasOptionsMenu(true);

        mEventCategoriesAdapter = new EventCategoriesAdapter(getActivity());
        // The spinner is built once per fragment instance; a later onActivityCreated on the same
        // instance reuses it and its listeners.
        if (mSpinner == null) {
            mSpinner = ((ClosableSpinner) getActivity().getLayoutInflater().inflate(R.layout.spinner_custom, null));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.setMargins(0, 0, 15, 0);
            mSpinner.setLayoutParams(params);
            mSpinner.setAdapter(mEventCategoriesAdapter);
            mSpinner.setClosableSpinnerListener(new ClosableSpinner.ClosableSpinnerListener() {
                @Override
                public void onPopupDismissed() {
                    // Turns the arrow back by 180 degrees, undoing the turn made when the popup
                    // was opened by touch.
                    spinnerArrow.animate().rotationBy(180).setInterpolator(new LinearInterpolator())
                            .setDuration(400)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // Clicks in the drop-down only set flags; the refresh runs
                                    // here after the 400 ms turn, clearing the calendar selection
                                    // and moving both list and strip back to the first position.
                                    if(isRefreshPending) {
                                        isRefreshPending = false;
                                        mCalendarAdapter.setCurrentlySelectedDate(null);
                                        refreshData();
                                        mListView.setSelection(0);
                                        mCalendarAdapter.scrollToPosition(0);
                                    }
                                }
                            }).start();
                }
            });
            mSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // onPopupDismissed uses this field, so it is assigned here on the touch
                        // that opens the popup.
                        spinnerArrow = (ImageView) getActivity().findViewById(R.id.spinner_arrow_image);
                        spinnerArrow.animate().rotationBy(180).setInterpolator(new LinearInterpolator())
                                .setDuration(500).start();
                    }
                    // Returning false lets the spinner still handle the touch and open its popup.
                    return false;
                }
            });

            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            // The drop-down spans the full screen width.
            mSpinner.setDropDownWidth(displayMetrics.widthPixels);
            // Places the drop-down just under the toolbar, 25 px above its bottom edge.
            mSpinner.setDropDownVerticalOffset(getToolBarHeight() - 25);
            // Only the page on screen shows its spinner; a page built beside it shows it when
            // selected.
            if (getUserVisibleHint()) {
                setSpinnerVisibility(true);
            }
        }
    }

    private void setupCalendar(View rootView) {
        RecyclerView calendar = (RecyclerView)rootView.findViewById(R.id.event_calendar_slider);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        calendar.setLayoutManager(layoutManager);

        CalendarArrayAdapter.CalendarListener calendarListener = new CalendarArrayAdapter.CalendarListener() {
            @Override
            public void calendarDateSelected(Date date) {
                // Finds the list row for the tapped date; a negative result means the date is not
                // in the list and nothing happens.
                int position = mEventAdapter.getPositionOfDate(date);

                if (position >= 0) {
                    shouldListenToScroll = false;
                    // For distant targets the list first jumps to 20 rows short of the target on
                    // the current side, so the smooth scroll covers at most 20 rows: from first
                    // visible 100 to target 10, delta is 90 and the jump lands on 30.
                    int delta = mListView.getFirstVisiblePosition() - position;
                    if(Math.abs(delta) > 20) {
                        int jumpPosition = (int) (position + 20.0*Math.signum(delta));
                        mListView.setSelection(jumpPosition);
                    }

                    // 200 ms smooth scroll that leaves the target row at the top of the list.
                    mListView.smoothScrollToPositionFromTop(position, 0, 200);

                    Handler handler = new Handler();
                    // Scroll sync is turned back on after 1000 ms, well after the 200 ms scroll
                    // has ended.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            shouldListenToScroll = true;
                        }
                    }, 1000);
                }

            }
        };

        mCalendarAdapter = new CalendarArrayAdapter(getActivity(), calendarListener, layoutManager);
        calendar.setAdapter(mCalendarAdapter);
    }

    private void refreshCalendar() {
        // refreshData can run before any dates exist, so both the adapter and the date list are
        // checked.
        if(mCalendarAdapter != null && mDates != null) {
            mCalendarAdapter.refreshCalendar(mDates);
        }
    }

    private int getToolBarHeight() {
        int[] attrs = {R.attr.actionBarSize};

        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        // Falls back to -1 when the attribute has no size, which makes the drop-down offset -26
        // px.
        int toolBarHeight = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return toolBarHeight;
    }

    /**
     * Both search fields come from the same layout; the flag only decides which field this one is
     * stored in.
     */
    private View setupSearchView(boolean forEmptyResults) {
        View searchHeader = getActivity().getLayoutInflater().inflate(R.layout.view_search, null, false);
        EditText search;
        if(forEmptyResults) {
            search = (EditText) searchHeader.findViewById(R.id.event_search);
            emptySearchTextView = search;
        }
        else {
            search = (EditText) searchHeader.findViewById(R.id.event_search);
            searchTextView = search;
        }

        PandaFontHelper.setFontToTextView(getActivity(), search,
                PandaFontHelper.FontKind.REGULAR);

        Bitmap btmLeft= tryLoadFromResources(SEARCH_ICON_NAME);
        if (btmLeft!= null){
            search.setCompoundDrawablesWithIntrinsicBounds(
                    new BitmapDrawable(getResources(), btmLeft),
                    null,
                    null,
                    null);
        }

        final EditText text = search;
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The equality check ends the mirroring loop: setting the same text in the other
                // field calls its watcher, which finds the term unchanged and stops.
                if(!mSearchTerm.equals(s.toString())) {
                    mSearchTerm = s.toString();

                    // Mirror the term into the other search field
                    if(text == searchTextView) {
                        emptySearchTextView.setText(mSearchTerm);
                    }
                    else {
                        searchTextView.setText(mSearchTerm);
                    }
                    // A changed search drops the saved scroll position so the refreshed list is
                    // not restored to an old offset.
                    state = null;
                    refreshData();
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        View clearSearch = searchHeader.findViewById(R.id.event_search_clear_clickable_area);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both clear buttons clear the list header field; its watcher then mirrors the
                // empty text into the other field and refreshes.
                searchTextView.setText("");
            }
        });

        return searchHeader;
    }

    private void setSpinnerVisibility(boolean show) {
        LinearLayout toolbarContent = (LinearLayout) getActivity().findViewById(R.id.toolbar_content);
        if (show) {
            // Removing before adding keeps the spinner from being added twice and places it last
            // in the toolbar.
            toolbarContent.removeView(mSpinner);
            toolbarContent.addView(mSpinner);
        } else {
            toolbarContent.removeView(mSpinner);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state){
        state.putString(STATE_MODULE_ID, moduleId);
        super.onSaveInstanceState(state);
    }

    public String getTitle() {
        // A selected group wins over favorites, and favorites over the default all-events title.
        String title = getResources().getString(R.string.all_events);
        if (mSelectedEventGroup != null) {
            title = mSelectedEventGroup.name;
        } else if (isFavoritesSelected) {
            title = getResources().getString(R.string.Favorites);
        }
        return title;
    }

    @Override
    protected void onFragmentBecameVisible() {
        super.onFragmentBecameVisible();
        // A page can be made visible before its views exist; onActivityCreated shows them then.
        if(getActivity() != null && mSpinner != null) {
            setSpinnerVisibility(true);
            title.setText(getTitle());
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if(getActivity() != null) {
            setSpinnerVisibility(true);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if(getActivity() != null) {
            setSpinnerVisibility(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Refreshing here restores the scroll state saved in onPause, since refreshData applies
        // state when it is set.
        refreshData();
        getActivity().findViewById(R.id.event_search_layout).requestFocus();
    }

    public void refreshData() {
        // Remembered so focus can be moved to the list header field only when the list goes from
        // empty to filled.
        int eventsDisplayedBeforeRefresh = (mEventDates == null)?0:mEventDates.size();

        refreshCategories();
        queryEvents();

        // Favorites with no results swap the list for the empty-favorites layout and skip updating
        // the list adapter and calendar.
        if (isFavoritesSelected && (mEventDates == null || mEventDates.size() == 0)) {
            eventListView.setVisibility(View.INVISIBLE);
            emptyFavoritesView.setVisibility(View.VISIBLE);
        } else {
            eventListView.setVisibility(View.VISIBLE);
            emptyFavoritesView.setVisibility(View.INVISIBLE);
            // The adapter takes the dates and events and returns the date list the calendar strip
            // shows.
            mDates = mEventAdapter.setEventDateList(mEventDates, mEvents);
            mEventAdapter.notifyDataSetChanged();
            refreshCalendar();

            if(state != null) {
                mListView.onRestoreInstanceState(state);
            }

            if(mEventDates != null && mEventDates.size() != 0) {
                // Focus moves to the list header field only when the previous refresh showed
                // nothing, so typing continues after the empty view is swapped for the list.
                if(eventsDisplayedBeforeRefresh == 0) {
                    searchTextView.requestFocus();
                    searchTextView.setSelection(searchTextView.getText().length());
                }
            }
            else {
                // With no results the empty view is shown, so focus and cursor go to its search
                // field instead.
                emptySearchTextView.requestFocus();
                emptySearchTextView.setSelection(emptySearchTextView.getText().length());
            }

        }
    }
    private void refreshCategories() {
        queryEventGroups();

        if(mEventGroupArrayList != null && mEventCategoriesAdapter != null) {
            mEventCategoriesAdapter.notifyDataSetChanged();
        }
    }

    public void queryEventGroups(){
        // Rebuilt on every call so icons stay aligned by index with the group list read below.
        mEventGroupImages = new ArrayList<String>();
        PandaDbHelper h = getPandaDbHelper();
        if (h != null){
            try {
                mEventGroupArrayList = h.getEventGroupDao().getNonEmptyGroups();
                if (mEventGroupArrayList!= null && mEventGroupArrayList.size() > 0) {
                    // Groups are sorted by name; the spinner pairs them two per row in this order.
                    Collections.sort(mEventGroupArrayList, new Comparator<EventGroup>() {
                        @Override
                        public int compare(EventGroup lhs, EventGroup rhs) {
                            return lhs.name.compareTo(rhs.name);
                        }
                    });
                }
                for (EventGroup g : mEventGroupArrayList){
                    String icon = null;
                    if (g.category != null){
                        icon = g.category.filterIconUrl;
                    }
                    mEventGroupImages.add(icon);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void queryEvents(){
        List<EventDate> ret = new ArrayList<EventDate>();
        PandaDbHelper h = getPandaDbHelper();
        if (h != null){
            try {
                QueryBuilder<Event, Integer> eventsQuery = h.getEventDao().queryBuilder();
                QueryBuilder<TTSection, Integer> sectionsQuery = h.getSectionDao().queryBuilder();
                // Events are restricted to the section whose id is PandaDbHelper.sectionId through
                // a join on the section table.
                sectionsQuery.where().eq("id", PandaDbHelper.sectionId);
                eventsQuery.join(sectionsQuery);
                if (mSelectedEventGroup != null) {
                    QueryBuilder<EventGroupLink, Integer> egQuery = h.getEventGroupLinkDao().queryBuilder();
                    // The group filter joins event-group links for the selected group, with
                    // distinct so an event is returned once.
                    egQuery.where().eq("group", mSelectedEventGroup._id);
                    eventsQuery.distinct().join(egQuery);
                }
                Where<Event, Integer> whereEvent = null;
                // The term matches anywhere in name or addressString; it is bound through
                // SelectArg rather than joined into the SQL text.
                if(mSearchTerm != null && !TextUtils.isEmpty(mSearchTerm)) {
                    whereEvent = eventsQuery.where();
                    whereEvent.like("name", new SelectArg("%" + mSearchTerm + "%"));
                    whereEvent.or();
                    whereEvent.like("addressString", new SelectArg("%" + mSearchTerm + "%"));
                }
                if (isFavoritesSelected) {
                    if(whereEvent == null) {
                        whereEvent = eventsQuery.where();
                    } else {
                        // The favorite condition is ANDed with the OR built above.
                        whereEvent.and();
                    }
                    whereEvent.eq("isFavorite", true);
                }
                // This event list only fills mEvents; the dates are read by the next query.
                List<Event> events = eventsQuery.query();
                QueryBuilder<EventDate, Integer> edQuery = h.getEventDateDao().queryBuilder();
                // Joining the date query to the already filtered event query limits dates to the
                // same events, ordered by start time ascending.
                edQuery.join(eventsQuery);
                edQuery.orderBy("starttime",true);
                ret = edQuery.query();
                mEvents.clear();
                for (Event e : events){
                    mEvents.put(e._id, e);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Assigned even when the query failed, so callers then see an empty list rather than the
        // previous results.
        mEventDates = ret;
    }

    @Subscribe
    public void databaseContentUpdate(DatabaseContentUpdatedEvent evt){
        // refreshData touches views, so events arriving while the fragment is not added are
        // ignored.
        if(isAdded()) {
            refreshData();
        }
    }



    /**
     * Tries the assets first; only the three known names fall back to a drawable, so any other
     * name, such as a category icon, returns null when it is not in the assets.
     */
    private Bitmap tryLoadFromResources(String imgURL) {
        Bitmap bitmap = PandaImageHandler.tryGetBitmapFromAssets(getActivity(), imgURL);
        if (bitmap == null && imgURL.equals(SPINNER_ITEM_ALL_ICON_NAME)) {
            bitmap = BitmapFactory.decodeResource(getResources(), MainActivity.ResourceNamed("@drawable/icon_all_events"));
        }
        if (bitmap == null && imgURL.equals(SPINNER_ITEM_FAV_ICON_NAME)) {
            bitmap = BitmapFactory.decodeResource(getResources(), MainActivity.ResourceNamed("@drawable/icon_favorites_events"));
        }

        if (bitmap == null && imgURL.equals(SEARCH_ICON_NAME)) {
            bitmap = BitmapFactory.decodeResource(getResources(), MainActivity.ResourceNamed("@drawable/icon_magnifier"));
        }
        return bitmap;
    }

    @Override
    public void onPause() {
        // Saved here and restored by the refresh in onResume, so returning to the fragment keeps
        // the list position.
        state = mListView.onSaveInstanceState();

        super.onPause();
    }

    /**
     * Drop-down row 0 holds the all-events and favorites choices; every later row holds two groups
     * side by side.
     */
    private class EventCategoriesAdapter extends BaseAdapter implements SpinnerAdapter {

        private SpinnerOnClickListener listener;
        private Context mContext;

        EventCategoriesAdapter(Context c) {
            mContext = c;
            listener = new SpinnerOnClickListener();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The collapsed spinner view is the same title row with the arrow for every position,
            // built once per reused view.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.spinner_title_one_row, null);
                TextView filterTextView = (TextView) convertView.findViewById(R.id.spinner_title);

                PandaFontHelper.setFontToTextView(getActivity(), filterTextView,
                        PandaFontHelper.FontKind.REGULAR);

                ImageView spinnerArrow = (ImageView) convertView.findViewById(R.id.spinner_arrow_image);
                Drawable imageDrawable = PandaImageHandler.tryGetDrawableFromDrawables(getActivity(), SPINNER_ARROW_ICON_NAME);
                if (imageDrawable != null) {
                    spinnerArrow.setImageDrawable(imageDrawable);
                }
            }
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            //LAYOUT DECLARATION
            View view = LayoutInflater.from(mContext).inflate(R.layout.spinner_row_two_columns, null);
            TextView left = (TextView) view.findViewById(R.id.spinner_item_left);
            TextView right = (TextView) view.findViewById(R.id.spinner_item_right);
            View divider = view.findViewById(R.id.spinner_item_divider);

            PandaFontHelper.setFontToTextView(getActivity(), left,
                    PandaFontHelper.FontKind.REGULAR);
            PandaFontHelper.setFontToTextView(getActivity(), right,
                    PandaFontHelper.FontKind.REGULAR);

            //SPINNER ENTRY FOR: ALL EVENTS, FAVORITES
            if (position == 0) {

                view.setBackground(getResources().getDrawable(R.drawable.striped_background));

                //LEFT VIEW
                left.setText(getString(R.string.all_events));
                Bitmap btmLeft = tryLoadFromResources(SPINNER_ITEM_ALL_ICON_NAME);
                if (btmLeft != null) {
                    left.setCompoundDrawablesWithIntrinsicBounds(
                            new BitmapDrawable(getResources(), btmLeft),
                            null,
                            null,
                            null);
                }
                // Sets the filter flags and closes the popup; the refresh waits for the dismiss
                // animation to end.
                left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        title.setText(R.string.all_events);
                        mSelectedEventGroup = null;
                        isFavoritesSelected = false;
                        state = null;
                        isRefreshPending = true;
                        closePopup();
                    }
                });

                //RIGHT VIEW
                right.setText(getString(R.string.Favorites));
                Bitmap btmRight = tryLoadFromResources(SPINNER_ITEM_FAV_ICON_NAME);
                if (btmRight != null) {
                    right.setCompoundDrawablesWithIntrinsicBounds(
                            new BitmapDrawable(getResources(), btmRight),
                            null,
                            null,
                            null);
                }
                right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        title.setText(R.string.Favorites);
                        mSelectedEventGroup = null;
                        isFavoritesSelected = true;
                        state = null;
                        isRefreshPending = true;

                        closePopup();
                    }
                });
                divider.setVisibility(View.VISIBLE);

                //TEXT HIGHLIGHTED
                if (mSelectedEventGroup == null) {
                    if (isFavoritesSelected) {
                        right.setSelected(true);
                    } else {
                        left.setSelected(true);
                    }
                }
            }
            //SPINNER ENTRY FOR EVENT GROUPS
            else {
                // Row p holds groups 2(p-1) and 2(p-1)+1: row 3 shows groups 4 and 5.
                int eventGroupLeft = (position - 1) * 2;
                int eventGroupRight = eventGroupLeft + 1;

                //LEFT VIEW
                EventGroup egLeft = mEventGroupArrayList.get(eventGroupLeft);
                left.setText(egLeft.name);
                // The group index is stored as text in the tag and parsed back by
                // SpinnerOnClickListener.
                left.setTag(String.valueOf(eventGroupLeft));

                // Guards the icon lookup in case the image list is shorter than the group list.
                if (eventGroupLeft < mEventGroupImages.size()) {
                    String iconURLLeft = mEventGroupImages.get(eventGroupLeft);

                    if (iconURLLeft != null) {
                        Bitmap btmEGLeft = tryLoadFromResources(iconURLLeft);
                        if (btmEGLeft != null) {
                            left.setCompoundDrawablesWithIntrinsicBounds(
                                    new BitmapDrawable(getResources(), btmEGLeft),
                                    null,
                                    null,
                                    null);
                        }
                    }
                }
                left.setOnClickListener(listener);

                if (mSelectedEventGroup != null && mSelectedEventGroup._id == egLeft._id) {
                    left.setSelected(true);
                }

                //RIGHT VIEW
                if (eventGroupRight < mEventGroupArrayList.size()) {
                    EventGroup egRight = mEventGroupArrayList.get(eventGroupRight);

                    right.setText(egRight.name);
                    right.setTag(String.valueOf(eventGroupRight));

                    if (eventGroupRight < mEventGroupImages.size()) {
                        String iconURLRight = mEventGroupImages.get(eventGroupRight);
                        if (iconURLRight != null) {
                            Bitmap btmEGRight = tryLoadFromResources(iconURLRight);
                            if (btmEGRight != null) {
                                right.setCompoundDrawablesWithIntrinsicBounds(
                                        new BitmapDrawable(getResources(), btmEGRight),
                                        null,
                                        null,
                                        null);
                            }
                        }
                    }

                    right.setOnClickListener(listener);

                    //HIGHLIGHT TEXT
                    if (mSelectedEventGroup != null && mSelectedEventGroup._id == egRight._id) {
                        right.setSelected(true);
                    }
                } else {
                    // With an odd group count the last row has no right group, so its right cell
                    // is hidden.
                    right.setVisibility(View.INVISIBLE); //HIDE TEXT
                }

                // The divider is hidden on every group row except the last: with 5 groups, rows
                // ending at 1 and 3 hide it, and the row with index 5 keeps it as inflated.
                if (eventGroupRight < mEventGroupArrayList.size() - 1) {
                    divider.setVisibility(View.GONE);
                }
            }
            return view;
        }

        private void closePopup() {
            mSpinner.onDetachedFromWindow();
        }

        @Override
        public int getCount() {
            // One row per pair of groups, rounded up, plus row 0: 5 groups give 3 + 1 = 4 rows,
            // and no groups give just row 0.
            int count = (mEventGroupArrayList.size() % 2 == 0) ? mEventGroupArrayList.size() / 2 : mEventGroupArrayList.size() / 2 + 1;
            count++;
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from the group list by position, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class SpinnerOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // Reads back the index stored in the tag by getDropDownView.
                int position = Integer.parseInt(v.getTag().toString());
                // An index past the list clears the filters without setting isRefreshPending, so
                // no refresh follows the dismiss.
                if (position < mEventGroupArrayList.size()) {
                    mSelectedEventGroup = mEventGroupArrayList.get(position);
                    isFavoritesSelected = false;
                    title.setText(mSelectedEventGroup.name);
                    state = null;
                    isRefreshPending = true;
                } else {
                    mSelectedEventGroup = null;
                    isFavoritesSelected = false;
                }

                closePopup();
            }
        }
    }
}
