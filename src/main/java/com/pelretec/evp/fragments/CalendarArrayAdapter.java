/*
 * Feeds a horizontal strip of dates to a RecyclerView. refreshCalendar installs the dates and
 * keeps the selection on a date that is still present. Each row shows its date as "MMM d" in the
 * events' time zone, on a background whose shade repeats every nine rows, with an arrow under the
 * selected date. Tapping a row selects it, notifies the CalendarListener and rebinds every row.
 * scrollToPosition uses an offset, measured when the first row is created, to centre the target
 * date.
 */
package com.pelretec.evp.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.triptale.base.R;

public class CalendarArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until refreshCalendar receives a non-empty list or setCurrentlySelectedDate is called;
     * onBindViewHolder calls equals on it.
     */
    private Date currentlySelectedDate;
    private List<Date> mDates = new ArrayList<>();
    private Context mContext;
    private SimpleDateFormat dateFormat;
    private CalendarListener mListener;
    private int baseBackgroundColor;
    /**
     * Remains 0 until the first row is created, so earlier scrolls align the target date at the
     * left edge.
     */
    private int scrollPositionOffset = 0;
    private LinearLayoutManager mLayoutManager;

    CalendarArrayAdapter(Context context, CalendarListener listener, LinearLayoutManager layoutManager) {
        mContext = context;
        mListener = listener;
        mLayoutManager = layoutManager;
        dateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
        // The days come from the events list, which splits them in the events' time zone.
        String timezone = PandaConfiguration.getInstance(mContext).timezoneForEvents();
        if (!TextUtils.isEmpty(timezone)) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
        }
        // Base colour that each row lightens according to its position.
        baseBackgroundColor = Color.parseColor("#111111");
    }

    void refreshCalendar(List<Date> newDates) {
        // A null list is ignored. The selection is kept if an equal Date is still in the list;
        // otherwise it moves to the first date. An empty list leaves the old selection in place.
        if (newDates != null) {
            mDates = newDates;
            if (currentlySelectedDate == null || !mDates.contains(currentlySelectedDate)) {
                if (mDates.size() > 0) {
                    currentlySelectedDate = mDates.get(0);
                }
            }
            notifyDataSetChanged();
        }
    }

    void setCurrentlySelectedDate(Date newDate) {
        // Does not rebind the rows; the caller must notify the adapter for the arrow to move.
        currentlySelectedDate = newDate;
    }

    int getCurrentlySelectedPosition() {
        // Returns -1 when nothing is selected or the selected date is not in the list (indexOf).
        int position = -1;
        if (currentlySelectedDate != null) {
            position = mDates.indexOf(currentlySelectedDate);
        }
        return position;
    }

    void scrollToPosition(int position) {
        mLayoutManager.scrollToPositionWithOffset(position, scrollPositionOffset);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_calendar, viewGroup, false);

        // Offset that places a scrolled-to item in the horizontal center of the screen
        if (scrollPositionOffset == 0) {
            // The row is measured with UNSPECIFIED specs to get its natural width. For example, a
            // 1080 px screen and a 200 px row give 540 − 100 = 440 px.
            int deviceWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int viewWidth =  v.getMeasuredWidth();
            if (deviceWidth > 0) {
                scrollPositionOffset = deviceWidth / 2 - viewWidth / 2;
            }
        }

        DateViewHolder vh = new DateViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof DateViewHolder) {
            Date currentDate = mDates.get(position);
            ((DateViewHolder) viewHolder).dateTextView.setText(dateFormat.format(currentDate));
            float colorLighteningRatio;

            // The ratio falls into the range 0.875 to 1.0. Position 0 gives 1 − 5·0.025 = 0.875
            // and position 5 gives 1.0. Position 8 gives 0.925, and position 9 starts the cycle
            // again at 0.875.
            int modulo = position % 9;
            if (modulo < 5) {
                colorLighteningRatio = 1 - ((5 - modulo) * 0.025f);
            } else {
                colorLighteningRatio = 1 - ((modulo - 5) * 0.025f);
            }

            int lighterAccentColor = PandaUtility.getLighterColor(baseBackgroundColor, colorLighteningRatio);
            ((DateViewHolder) viewHolder).rootView.setBackgroundColor(lighterAccentColor);
            View arrow = ((DateViewHolder) viewHolder).arrow;

            if (currentlySelectedDate.equals(currentDate)) {
                arrow.setVisibility(View.VISIBLE);
            } else {
                arrow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDates.size();
    }

    /**
     * Receives the date a user taps.
     */
    interface CalendarListener {
        void calendarDateSelected(Date date);
    }

    private class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView dateTextView;
        private View rootView;
        private View arrow;

        DateViewHolder(final View itemView) {
            super(itemView);
            rootView = itemView;
            dateTextView = (TextView) itemView.findViewById(R.id.calendar_date);
            arrow = itemView.findViewById(R.id.calendar_arrow);

            // The font is set once per holder, not on every bind.
            PandaFontHelper.setFontToTextView(mContext, dateTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 while the holder is not bound to an item, so
                    // such taps are ignored.
                    int position = getAdapterPosition();
                    if (position >= 0) {
                        Date date = mDates.get(position);
                        if (date != null) {
                            CalendarArrayAdapter.this.currentlySelectedDate = date;
                            mListener.calendarDateSelected(date);
                            // Every row is rebound so the arrow leaves the old date and appears
                            // under the new one.
                            CalendarArrayAdapter.this.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }
}
