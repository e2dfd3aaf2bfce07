/*
 * Shows the current section's news posts in a pull-to-refresh list, newest first. A refresh runs
 * on start, on pull and on tab reselect, and asks NewsAPI to fetch posts for
 * PandaDbHelper.sectionId. When the fetch completes, the local database is queried again, joined
 * to that section, and the adapter is notified. NewsAdapter reads the shared newsPosts field
 * directly. Tapping a row opens NewsPostActivity with the post's _id, and getTimeElapsedForDisplay
 * turns a publish time into a short age label.
 */
package com.pelretec.evp.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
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

import com.pelretec.evp.activities.NewsPostActivity;
import com.pelretec.panda.CloudinaryImageLoader;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.api.NewsAPI;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.NewsPost;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.triptale.base.R;

public class NewsFragment extends PandaFragment implements PandaTabFragment {
    public static final String Tag = "NewsFragment";

    private PullToRefreshListView listView;
    private NewsAdapter adapter;

    /**
     * Shared by the query, the adapter and the click handler. updateNewsPosts replaces it with a
     * new list, so readers always use the field rather than keeping a reference.
     */
    private List<NewsPost> newsPosts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the adapter, because the adapter's getCount reads this field and must
        // never see null.
        newsPosts = new ArrayList<>();
        adapter = new NewsAdapter(getActivity());

        trackedViewName = getActivity().getString(R.string.tab_title_news);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up through the activity's view hierarchy, so the inflated fragment_news layout
        // must already be part of it at this point.
        listView = (PullToRefreshListView) getActivity().findViewById(R.id.fragment_news_listview);
        listView.setAdapter(adapter);
        // Pulling the list down runs the same refresh that onStart and tab reselection use.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list's positions are shifted by one header row
                int newsPostPosition = position - 1;

                // For example, list position 1 is newsPosts index 0. The field is read at click
                // time, so the click uses the latest query result.
                NewsPost selectedNewsPost = newsPosts.get(newsPostPosition);
                Intent intent = new Intent(getActivity(), NewsPostActivity.class);
                // The post's _id is sent under the key content_autoid for NewsPostActivity.
                intent.putExtra("content_autoid", selectedNewsPost._id);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each onStart starts a network fetch, so coming back to this screen fetches posts again.
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getPandaDbEventBus().unregister(this);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Reselecting the tab also triggers a refresh; unselecting it does nothing.
        refresh();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) { }

    /**
     * Reloads newsPosts from the local database only. It does not fetch anything, and refresh
     * calls it after NewsAPI finishes.
     */
    private void updateNewsPosts() {
        try {
            QueryBuilder<NewsPost, Integer> builder = getPandaDbHelper()
                    .getNewsPostDao()
                    .queryBuilder();

            // The false argument sorts descending, so the newest publishTime comes first.
            builder.orderBy("publishTime", false);
            QueryBuilder<TTSection, Integer> sectionQueryBuilder = getPandaDbHelper().getSectionDao().queryBuilder();
            sectionQueryBuilder.where().eq("id", PandaDbHelper.sectionId);
            // The join with a section query filtered on PandaDbHelper.sectionId keeps only posts
            // linked to the current section.
            builder.join(sectionQueryBuilder);

            newsPosts = builder.query();

        } catch (SQLException e) {
            e.printStackTrace();
            // On a query error the list is replaced with an empty one, so the screen shows no
            // posts rather than throwing.
            newsPosts = new ArrayList<>();
        }
    }

    protected void refresh() {
        // A new NewsAPI is built for each refresh, using the fragment's database helper.
        NewsAPI api = new NewsAPI(getActivity(), getPandaDbHelper());
        api.getNewsPosts(PandaDbHelper.sectionId, new NewsAPI.OnNewsUpdateCompleteHandler() {
            @Override
            public void onUpdateComplete() {
                // The pull indicator is cleared first, then the posts are reloaded from the
                // database and the adapter is told the data changed.
                onRefreshEnd();

                updateNewsPosts();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onUpdateFailed() {
                // On failure only the indicator is cleared, and newsPosts keeps whatever it held
                // before.
                onRefreshEnd();
            }
        });
    }

    protected void onRefreshEnd() {
        listView.onRefreshComplete();
    }

    private class NewsAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public NewsAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads the fragment's current newsPosts on each call, so replacing the field takes
            // effect on the next notifyDataSetChanged.
            return newsPosts.size();
        }

        @Override
        public Object getItem(int position) {
            return newsPosts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Fonts and view lookups happen only when a row is first inflated. The
            // NewsPostViewHolder tag then serves every later reuse.
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_news, null);

                NewsPostViewHolder viewHolder = new NewsPostViewHolder();

                viewHolder.newsIntro =  (TextView)view.findViewById(R.id.listitem_news_name);
                PandaFontHelper.setFontToTextView(getContext(), viewHolder.newsIntro, PandaFontHelper.FontKind.REGULAR);
                viewHolder.newsImage =  (ImageView)view.findViewById(R.id.listitem_news_image);
                viewHolder.newsTime = (TextView)view.findViewById(R.id.listitem_news_time);
                PandaFontHelper.setFontToTextView(getContext(), viewHolder.newsTime, PandaFontHelper.FontKind.REGULAR);

                view.setTag(viewHolder);
            }

            NewsPostViewHolder holder = (NewsPostViewHolder) view.getTag();

            NewsPost newsPost = newsPosts.get(position);

            holder.newsIntro.setText(newsPost.name);
            // publishTime is turned into milliseconds for getTimeElapsedForDisplay.
            holder.newsTime.setText(getTimeElapsedForDisplay(getActivity(), newsPost.publishTime.getTime()));

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);
            float density = getResources().getDisplayMetrics().density;

            // The screen width in dp minus 30 dp, matching the 15 dp side margins below. For
            // example, 1080 px at density 3 gives 360 - 30 = 330, which is sent as the requested
            // image width with scale cropping.
            Integer width = (int) ((displaySize.x / density) - 30.0f);
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("kCloudinaryWidthAttributeName", width);
            attributes.put("kCloudinaryCropModeAttributeName", "scale");

            try {
                Image img = newsPost.getDefaultImage(getPandaDbHelper());
                if (img != null) {
                    holder.newsImage
                            .setVisibility(View.VISIBLE);
                    // The image height is half the screen width in pixels. The margins are
                    // converted from dp with the same density.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, displaySize.x / 2);
                    params.setMargins((int)(15 * density), (int)(10 * density), (int)(15 * density), 0);
                    holder.newsImage.setLayoutParams(params);


                    DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();

                    // The placeholder is shown both while loading and on failure.
                    options.showImageOnLoading(R.drawable.placeholder_thumb);
                    options.showImageOnFail(R.drawable.placeholder_thumb);

                    // Fades in over 150 ms when the image comes from the network or disk, but not
                    // when it comes from memory.
                    options.displayer(new FadeInBitmapDisplayer(150, true, true, false));
                    // A recycled row keeps showing its old image until the new one is ready,
                    // rather than being cleared first.
                    options.resetViewBeforeLoading(false);

                    CloudinaryImageLoader.getInstance()
                            .displayImage("triptale",
                                    img.imageUrl,
                                    attributes,
                                    holder.newsImage,
                                    options.build());
                } else {
                    // Visibility is set in both branches because a recycled row may carry the
                    // other state from its previous post.
                    holder.newsImage
                            .setVisibility(View.GONE);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }

            return view;
        }

        private class NewsPostViewHolder {
            TextView newsIntro;
            ImageView newsImage;
            TextView newsTime;
        }
    }

    /**
     * Chooses the largest unit whose elapsed value is at least 1 and truncates toward zero. Months
     * count as 30 days and years as 365. For example, 45 days gives 1.5 months, shown as 1 plus
     * months_short. 10 days gives 1.43 weeks, shown as 1 week. 3.5 hours gives 3 hours.
     */
    public static String getTimeElapsedForDisplay(Context context, long timeInMilliseconds) {
        long currentTimeMilliseconds = System.currentTimeMillis();

        long timeDifference = currentTimeMilliseconds - timeInMilliseconds;

        // The int product 1000*60*60*24 is 86,400,000, which fits in an int, so none of the
        // divisors overflow.
        double elapsedTimeIn_minutes = (double) timeDifference / (1000 * 60);
        double elapsedTimeIn_hours = (double) timeDifference / (1000 * 60 * 60);
        double elapsedTimeIn_days = (double) timeDifference / (1000 * 60 * 60 * 24);
        double elapsedTimeIn_weeks = elapsedTimeIn_days / 7.0;
        double elapsedTimeIn_months = elapsedTimeIn_days / 30.0;
        double elapsedTimeIn_years = elapsedTimeIn_days / 365.0;

        int displayYears = (int) elapsedTimeIn_years;
        int displayMonths = (int) elapsedTimeIn_months;
        int displayWeeks = (int) elapsedTimeIn_weeks;
        int displayDays = (int) elapsedTimeIn_days;
        int displayHours = (int) elapsedTimeIn_hours;
        int displayMinutes = (int) elapsedTimeIn_minutes;

        if (elapsedTimeIn_years >= 1) {
            return displayYears + context.getString(R.string.years_short);
        } else if (elapsedTimeIn_months >= 1) {
            return displayMonths + context.getString(R.string.months_short);
        } else if (elapsedTimeIn_weeks >= 1) {
            return displayWeeks + context.getString(R.string.instagram_week_abbreviation);
        } else if (elapsedTimeIn_days >= 1) {
            return displayDays + context.getString(R.string.instagram_day_abbreviation);
        } else if (elapsedTimeIn_hours >= 1) {
            return displayHours + context.getString(R.string.instagram_hour_abbreviation);
        } else {
            // Anything under one hour lands here, including a time in the future. A future time
            // gives a negative difference and so a zero or negative minute count.
            return displayMinutes + context.getString(R.string.minutes_short);
        }
    }
}
