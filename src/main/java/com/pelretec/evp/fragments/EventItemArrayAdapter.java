/*
 * Builds a list adapter that interleaves day-header rows with event rows. setEventDateList
 * flattens a list of EventDate entries into mEventListItems, adding a TIME_LOG header each time
 * the midnight-truncated start day changes, and records each header's index in mDatePositions.
 * getPositionOfDate and getDateAtPosition use that state to map between days and list positions.
 * getView inflates one of two layouts per row type, caches the views in a view holder, and fills
 * event rows lazily: it pulls a nameless event from mEvents and loads an event's places through
 * the DAO. setEventDateList must run before rows are requested, and the adapter itself never calls
 * notifyDataSetChanged.
 */
package com.pelretec.evp.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.EventDaoImpl;
import com.pelretec.panda.model.EventDate;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.PandaDbHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.triptale.base.R;

public class EventItemArrayAdapter extends BaseAdapter implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<EventListItem> mEventListItems = new ArrayList<>(); //source of the list items

    private Map<Integer, Event> mEvents = new HashMap<>(); // list of entire events

    private Map<Date, Integer> mDatePositions = new HashMap<>(); // key = time-matched date, value = position of this date in mEventListItems (!= day of month)

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateFormatHeader;
    private int imageWidth;

    private DisplayImageOptions.Builder options;
    private EventDaoImpl eventDao;


    /**
     * The context is cast to Activity for the image-width lookup, so passing any other Context
     * throws ClassCastException.
     */
    EventItemArrayAdapter(Context context, PandaDbHelper dbHelper) {
        mInflater = LayoutInflater.from(context);
        mContext = context;

        imageWidth = PandaUtility.getMaxImageWidthForCloudinary((Activity)mContext);
        //check time format
        java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(mContext);
        // The system time pattern counts as 12-hour only if it contains the AM/PM letter "a"; a
        // non-SimpleDateFormat result falls back to the 24-hour pattern.
        if	(df instanceof SimpleDateFormat && ((SimpleDateFormat) df).toPattern().contains("a")){
            //12 hours
            dateFormat = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
        }
        else {
            //24 hours
            dateFormat = new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault());
        }

        // The event rows, the day headers and the day truncation in setEventDateList all use the
        // configured zone, or the device default zone when none is configured.
        String timezone = PandaConfiguration.getInstance(mContext).timezoneForEvents();
        if (!TextUtils.isEmpty(timezone)) {
            TimeZone tz = TimeZone.getTimeZone(timezone); // Get a TimeZone object with this offset.
            dateFormat.setTimeZone(tz);
        }

        dateFormatHeader = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
        dateFormatHeader.setTimeZone(dateFormat.getTimeZone());

        options = PandaImageHandler.createBuilderWithPlaceholder();
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory at
        // the cost of transparency.
        options.bitmapConfig(Bitmap.Config.RGB_565);
        options.imageScaleType(ImageScaleType.EXACTLY);

        eventDao = dbHelper.getEventDao();
    }

    /**
     * Rebuilds all rows from scratch and keeps the caller's map by reference. Headers are only
     * added when the day differs from the previous entry, so the input must be sorted by start
     * time; otherwise a day gets repeated headers and mDatePositions keeps the last one. Example:
     * starts Mar 1 10:00, Mar 1 15:00, Mar 2 09:00 give rows [H Mar1, E, E, H Mar2, E], positions
     * {Mar1→0, Mar2→3}, and the return value [Mar1, Mar2]. An empty input gives no rows and an
     * empty list.
     */
    List<Date> setEventDateList(List<EventDate> eventDates, Map<Integer, Event> events) {
        mEvents = events;


        mEventListItems.clear();
        mDatePositions.clear();

        List<Date> dates = new ArrayList<>();
        Date lastDate = null;
        int position = 0;
        for (EventDate date : eventDates) {
            // Truncation uses a fresh calendar in the events' zone, so two events on the same
            // day there produce equal Date values for the comparison below.
            Calendar cal = new GregorianCalendar(dateFormat.getTimeZone());
            cal.setTime(date.startTime);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date dateWithoutTime = cal.getTime();

            if (lastDate == null || !lastDate.equals(dateWithoutTime)) {
                EventListItem dateItem = new EventListItem();
                dateItem.itemType = EventListItemType.TIME_LOG;
                dateItem.date = dateWithoutTime;
                mEventListItems.add(dateItem);

                dates.add(dateWithoutTime);
                mDatePositions.put(dateWithoutTime, position);

                position ++;
                lastDate = dateWithoutTime;
            }

            // Event rows also carry their day, so getDateAtPosition works on any row, not just
            // headers.
            EventListItem item = new EventListItem();
            item.itemType = EventListItemType.EVENT;
            item.eventDate = date;
            item.date = dateWithoutTime;

            mEventListItems.add(item);
            position ++;
        }

        return dates;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        PandaApplication pandaApplication = (PandaApplication) mContext.getApplicationContext();
        PandaDbHelper dbHelper = pandaApplication.getDbHelper();

        // A recycled convertView always matches this row's type, because getItemViewType reports
        // separate types for headers and events.
        EventListItem item = (EventListItem) getItem(position);
        EventListItemViewHolder viewHolder;

        if(view == null) {
            if (item.itemType == EventListItemType.EVENT) {
                view = mInflater.inflate(R.layout.listitem_event, parent, false);
                viewHolder = new EventListItemViewHolder(mContext, view, EventListItemType.EVENT);
            } else {
                view = mInflater.inflate(R.layout.listitem_event_header, parent, false);
                viewHolder = new EventListItemViewHolder(mContext, view, EventListItemType.TIME_LOG);
            }
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (EventListItemViewHolder) view.getTag();
        }

        if (item.itemType == EventListItemType.EVENT) {
            EventDate eventDate = item.eventDate;

            // A nameless event is replaced with the entry from mEvents. That entry can be missing,
            // which is why the event is null-checked before use.
            if (TextUtils.isEmpty(eventDate.event.name)) {
                eventDate.event = mEvents.get(eventDate.event._id); // TODO: check if the event loaded in EventDate has a name.
            }

            Event event = eventDate.event;

            if (event != null) {
                try {
                    // The image is resolved in order: bundled drawable, then asset, then a remote
                    // Cloudinary load scaled to imageWidth. If the event has no default image, the
                    // placeholder is shown. An SQLException is only printed, and the rest of the
                    // row still fills in.
                    Image defaultImage = event.getDefaultImage(dbHelper);
                    if (defaultImage != null) {
                        Drawable placeBg = PandaImageHandler.tryGetDrawableFromDrawables(mContext, defaultImage.imageUrl);
                        if (placeBg == null) {
                            placeBg = PandaImageHandler.tryGetDrawableFromAssets(mContext, defaultImage.imageUrl);
                        }
                        if (placeBg != null) {
                            viewHolder.imageView.setImageDrawable(placeBg);
                        } else {
                            PandaImageHandler.tryDisplayFromCloudinary(defaultImage.imageUrl, viewHolder.imageView, "lfill", imageWidth, 0, options, true);
                        }

                    }
                        else {
                            viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.placeholder_thumb));
                        }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
                viewHolder.nameTextView.setText(event.name);

                // Places are cached on the event object, so the DAO query runs at most once per
                // event instance.
                if (event.eventPlaces == null) {
                    event.eventPlaces = eventDao.getEventPlaces(event);
                }

                if (event.eventPlaces.size() > 0) {
                    viewHolder.placeNameTextView.setText(event.eventPlaces.get(0).name);
                } else {
                    viewHolder.placeNameTextView.setText("");
                }

                if (event.isFavorite) {
                    viewHolder.favoriteImageView.setVisibility(View.VISIBLE);
                }
                else {
                    viewHolder.favoriteImageView.setVisibility(View.GONE);
                }
            }
            else {
                // A recycled row keeps nothing of the event it showed before.
                viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.placeholder_thumb));
                viewHolder.nameTextView.setText("");
                viewHolder.placeNameTextView.setText("");
                viewHolder.favoriteImageView.setVisibility(View.GONE);
            }

            // The start time is shown even when the event could not be resolved.
            viewHolder.dateTextView.setText(dateFormat.format(eventDate.startTime));
        }
        else {
            viewHolder.dateTextView.setText(dateFormatHeader.format(item.date));
        }

        return view;
    }

    @Override
    public int getCount() {
        return mEventListItems.size();
    }

    @Override
    public int getViewTypeCount() {
        return EventListItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        EventListItem item = mEventListItems.get(position);
        // EVENT maps to type 0 and TIME_LOG to type 1, within the two types reported by
        // getViewTypeCount.
        return item.itemType == EventListItemType.EVENT ? 0 : 1;
    }

    @Override
    public Object getItem(int position) {
        return mEventListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows (type 1) are not clickable.
        return getItemViewType(position) == 1 ? false : true;
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {

    }

    /**
     * Returns the index of the first event under that day's header (header index + 1), e.g. Mar 2
     * with header at 3 → 4. The date must be midnight in the events' zone to match a key;
     * otherwise it returns -1.
     */
    int getPositionOfDate(Date date) {
        Integer position = mDatePositions.get(date);

        if (position == null)
            return -1;
        else
            return position + 1;
    }

    /**
     * Returns the day of any row, header or event, and null for an index outside the list.
     */
    Date getDateAtPosition(int positionFrom) {
        if (positionFrom >= 0 && positionFrom < mEventListItems.size()) {
            EventListItem firstVisibleItem = (EventListItem) getItem(positionFrom);
            return  firstVisibleItem.date;
        }
        else {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Item Type and Classes
    // ---------------------------------------------------------------------------------------

    public enum EventListItemType {
        TIME_LOG, EVENT
    }

    /**
     * For headers, eventDate stays null and only date is set.
     */
    class EventListItem {
        EventListItemType itemType;

        EventDate eventDate;
        Date date;
    }

    // ---------------------------------------------------------------------------------------
    // ViewHolder
    // ---------------------------------------------------------------------------------------

    private static class EventListItemViewHolder {
        TextView nameTextView;
        TextView dateTextView;
        ImageView imageView;
        TextView placeNameTextView;
        ImageView favoriteImageView;

        /**
         * For header rows only dateTextView is bound, so the other fields stay null and must only
         * be used for EVENT rows.
         */
        private EventListItemViewHolder(Context context, View rootView, EventListItemType type) {
            if (type == EventListItemType.EVENT) {
                imageView = (ImageView) rootView.findViewById(R.id.listitem_event_imageview);

                nameTextView = (TextView) rootView.findViewById(R.id.listitem_event_name_textview);
                PandaFontHelper.setFontToTextView(context, nameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);

                placeNameTextView = (TextView) rootView.findViewById(R.id.listitem_event_place_name_textview);
                PandaFontHelper.setFontToTextView(context, placeNameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);

                dateTextView = (TextView) rootView.findViewById(R.id.listitem_event_date_textview);
                PandaFontHelper.setFontToTextView(context, dateTextView, PandaFontHelper.FontKind.MEDIUM);

                favoriteImageView = (ImageView) rootView.findViewById(R.id.listitem_event_favorite_imageview);
            }
            else {
                dateTextView = (TextView) rootView.findViewById(R.id.event_header_date);
                PandaFontHelper.setFontToTextView(context, dateTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
            }
        }

    }
}
