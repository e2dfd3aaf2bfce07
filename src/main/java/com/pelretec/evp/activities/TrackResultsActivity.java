/*
 * Shows the outcome of a finished ride. The time in seconds, the distance in metres and the
 * route-group name arrive as Intent extras under the three key constants, and onCreate derives an
 * average speed in km/h from them. The nested Result class sorts that speed into one of three
 * bands and supplies the matching title, subtitle and image, while onCreate fills in the formatted
 * time, distance and speed itself. A share button sends a plain-text summary through the system
 * chooser, and the done button just closes the screen.
 */
package com.pelretec.evp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import net.triptale.base.R;

public class TrackResultsActivity extends PandaFragmentActivity {
    /**
     * Extra keys shared with the sender: time and distance are read with getInt and the group name
     * with getString, so the sender must put them with those types.
     */
    public static final String DISTANCE = "distance";
    public static final String GROUP_NAME = "group_name";
    public static final String TIME = "time";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_results);

        hideToolbar();

        trackedViewName = "Track Results";

        //Fetch extras for result data
        Bundle extras = getIntent().getExtras();
        // A missing int extra reads as 0, and a time of 0 makes the speed below 0 instead of
        // dividing by zero.
        final int time = extras.getInt(TIME);
        final int distance = extras.getInt(DISTANCE);
        final String groupName = extras.getString(GROUP_NAME);

        trackedViewName = "Track Results > " + groupName;

        // Distance is in meters and time in seconds, so m/s * 3.6 gives km/h
        final float speed = (time> 0) ? (float)((distance / (double) time) * 3.6) : 0;

        // With 5000 m in 1200 s the speed is 4.1667 m/s × 3.6 = 15.0 km/h, which Result files as
        // AVERAGE because only speeds above 15 count as faster.
        Result result = new Result(this, speed);

        final TextView title = (TextView) findViewById(R.id.track_result_title);
        PandaFontHelper.setFontToTextView(this, title, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
        title.setText(result.title().toUpperCase());

        TextView subTitle = (TextView) findViewById(R.id.track_result_subtitle);
        PandaFontHelper.setFontToTextView(this, subTitle, PandaFontHelper.FontKind.REGULAR);
        subTitle.setText(result.subTitle());

        ImageView image = (ImageView) findViewById(R.id.track_result_image);
        image.setImageResource(result.image());

        final TextView timeTextView = (TextView) findViewById(R.id.track_result_time);
        PandaFontHelper.setFontToTextView(this, timeTextView, PandaFontHelper.FontKind.REGULAR);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        // GMT keeps the device's zone offset out, so the seconds format as a duration: 1200 s
        // becomes 1,200,000 ms and prints as 00:20:00.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeTextView.setText(timeFormat.format(time*1000));

        ImageView lengthImage = (ImageView) findViewById(R.id.track_result_length_image);
        lengthImage.setImageResource(MainActivity.ResourceNamed("drawable/icon_length"));

        TextView lengthTextView = (TextView) findViewById(R.id.track_result_lenght);
        PandaFontHelper.setFontToTextView(this, lengthTextView, PandaFontHelper.FontKind.REGULAR);
        // Metres to kilometres with two decimals in the default locale's style: 5000 prints as
        // 5.00km.
        lengthTextView.setText(String.format("%.2fkm", distance / 1000d));

        ImageView speedImage = (ImageView) findViewById(R.id.track_result_speed_image);
        speedImage.setImageResource(MainActivity.ResourceNamed("drawable/icon_speed"));

        final TextView speedTextView = (TextView) findViewById(R.id.track_result_speed);
        PandaFontHelper.setFontToTextView(this, speedTextView, PandaFontHelper.FontKind.REGULAR);
        speedTextView.setText(String.format("%.1fkm/h", speed));

        Button facebookButton = (Button) findViewById(R.id.track_result_facebook_button);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // The share text reuses the time and speed strings already on screen, but gives
                // the distance in raw metres.
                String text = "I just completed the " + groupName + " bike route! \n Distance: " + distance + "m Time: " + timeTextView.getText() + " Speed: " + speedTextView.getText() + " #bikedk";
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check this!");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(sharingIntent, "Share Result"));
            }
        });

        Button doneButton = (Button) findViewById(R.id.track_result_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Fixes the speed band once in the constructor; title, subTitle and image then switch on that
     * band to pick their string or drawable resource by name.
     */
    protected static class Result {

        /**
         * Left at AVERAGE unless the constructor moves it, so speeds from 10 to 15 km/h inclusive,
         * and a speed of 0 from a zero time, never count as average and slower respectively: 0 is
         * below 10, so it is SLOWER.
         */
        private SpeedResult speedResult = SpeedResult.AVERAGE;
        /**
         * Kept only for getString in title and subTitle.
         */
        private Context context;

        private enum SpeedResult {
            SLOWER,
            AVERAGE,
            FASTER
        }

        public Result(Context c, float speed) {

            context = c;

            if (speed > 15) {
                speedResult = SpeedResult.FASTER;
            } else if (speed < 10) {
                speedResult = SpeedResult.SLOWER;
            }
        }

        protected int image() {
            int result = 0;

            switch (speedResult) {
                case SLOWER:    result = MainActivity.ResourceNamed("drawable/icon_slower");      break;
                case AVERAGE:   result = MainActivity.ResourceNamed("drawable/icon_ontime");      break;
                case FASTER:    result = MainActivity.ResourceNamed("drawable/icon_faster");      break;
            }

            return  result;
        }

        protected String title() {
            String result = "";

            switch (speedResult) {
                case SLOWER:    result = context.getString(MainActivity.ResourceNamed("string/result_title_slower"));     break;
                case AVERAGE:   result = context.getString(MainActivity.ResourceNamed("string/result_title_average"));    break;
                case FASTER:    result = context.getString(MainActivity.ResourceNamed("string/result_title_faster"));     break;
            }

            return  result;
        }

        protected String subTitle() {
            String result = "";

            switch (speedResult) {
                case SLOWER:    result = context.getString(MainActivity.ResourceNamed("string/result_subtitle_slower"));  break;
                case AVERAGE:   result = context.getString(MainActivity.ResourceNamed("string/result_subtitle_average")); break;
                case FASTER:    result = context.getString(MainActivity.ResourceNamed("string/result_subtitle_faster"));  break;
            }

            return  result;
        }

    }
}
