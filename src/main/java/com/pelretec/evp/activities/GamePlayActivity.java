/*
 * Shows one quiz question, chosen by the "questionIndex" intent extra (default 0), as a column of
 * image buttons with one button per answer. Tapping a button records that answer's position
 * through GameManager. It then starts either a new copy of this activity for the next index or,
 * after the last question, GameActivity. The screen is built only after the first global layout,
 * because the button image sizes come from the measured size of the questions layout. The up icon,
 * back handling and progress bar all depend on the question index.
 */
package com.pelretec.evp.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.GameManager;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.model.TTGameAnswer;
import com.pelretec.panda.model.TTGameQuestion;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.List;

import net.triptale.base.R;

public class GamePlayActivity extends PandaFragmentActivity {

    /**
     * Zero-based position of the question shown. It is 0 on the first question, which swaps the up
     * icon for a hamburger and sends back navigation to MainActivity.
     */
    private Integer questionIndex;
    private TTGameQuestion currentQuestion;
    /**
     * Progress shown on the first question. Later questions spread the remaining 80 percent in
     * proportion to their index.
     */
    private final float startPercent = 0.2f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_play);
        setupToolbar("");

        questionIndex = getIntent().getIntExtra("questionIndex", 0);
        Drawable upIndicatorDrawable;

        if (questionIndex == 0) {
            upIndicatorDrawable = ContextCompat.getDrawable(this, R.drawable.button_thin_hamburger);
        }
        else {
            upIndicatorDrawable = ContextCompat.getDrawable(this, R.drawable.button_thin_back);
        }

        // The bitmap is 60 px wider than the icon, so the icon gets blank padding. If the
        // intrinsic width or height is not positive, a 1x1 bitmap is used instead.
        Bitmap bitmap;
        if ((upIndicatorDrawable != null && upIndicatorDrawable.getIntrinsicWidth() <= 0 ) || upIndicatorDrawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
        }
        else {
            bitmap = Bitmap.createBitmap(upIndicatorDrawable.getIntrinsicWidth() + 60, upIndicatorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The icon is drawn starting at x = 20 and stretched to the canvas height. For a 48 px
        // wide icon the bitmap is 108 px wide, the icon fills 20..68, and 40 px are left blank on
        // the right.
        upIndicatorDrawable.setBounds(20, 0, upIndicatorDrawable.getIntrinsicWidth() + 20, canvas.getHeight());
        upIndicatorDrawable.draw(canvas);

        Drawable newDrawable = new BitmapDrawable(getResources(), bitmap);

        // API 18 and newer take the icon through the action bar. Older versions write it straight
        // into the up ImageView of the view hierarchy.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Use new API else continue with deprecated one
            getSupportActionBar().setHomeAsUpIndicator(newDrawable);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // This assumes the first child of the home view's parent is the up ImageView.
            ViewGroup homeUp = (ViewGroup) findViewById(android.R.id.home).getParent();
            ImageView v = (ImageView) homeUp.getChildAt(0);
            v.setImageDrawable(newDrawable);
        }
        else {
            ImageView up = (ImageView) findViewById(R.id.up);
            up.setImageDrawable(newDrawable);
        }

        final LinearLayout questionsLayout = (LinearLayout) findViewById(R.id.questionsLayout);

        final ViewTreeObserver vto = questionsLayout.getViewTreeObserver();

        // Building waits for layout so that getWidth and getHeight of the questions layout are
        // non-zero when the Cloudinary image sizes are computed.
        vto.addOnGlobalLayoutListener(new VTreeObserver());

    }

    @Override
    public void onResume() {
        super.onResume();

        // getIdentifier returns 0 when no resource of that name and type exists, so app event
        // logging is turned on only when the app id resource is present. onPause uses the same
        // test to turn it off.
        int app_id = getResources().getIdentifier("facebook_app_id", "strings", getPackageName());
        if (app_id != 0) {
            AppEventsLogger.activateApp(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        int app_id = getResources().getIdentifier("facebook_app_id", "strings", getPackageName());
        if (app_id != 0) {
            AppEventsLogger.deactivateApp(this);
        }
    }

    @Override
    public void onBackPressed() {
        // On later questions the normal back returns to the previous question's activity. On the
        // first, MainActivity is brought back with CLEAR_TOP, which finishes the activities above
        // it.
        if( questionIndex > 0) {
            super.onBackPressed();
        }
        else {
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainActivityIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the home item is consumed here; any other item returns false.
        boolean handeled = false;

        if (id == android.R.id.home) {
            handeled = true;
            onBackPressed();
        }

        return handeled;
    }

    // Private
    private void updateQuestion() {

        // Runs once, from the layout listener, and fills the title, the answer buttons, the
        // counter and the progress bar.
        currentQuestion = GameManager.getInstance(this, getPandaDbHelper()).questionAtIndex(questionIndex);
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        PandaFontHelper.setFontToTextView(this, titleTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);

        titleTextView.setText(currentQuestion.questionText);

        final LinearLayout questionsLayout = (LinearLayout) findViewById(R.id.questionsLayout);
        // Clearing the layout first keeps a second call from duplicating the buttons.
        questionsLayout.removeAllViews();
        int questionCount = currentQuestion.childAnswers.size();
        for (int i = 0; i < questionCount; i++)  {
            // The answer collection is copied into a list so the answer can be picked by position;
            // order follows the collection's iteration order.
            List<TTGameAnswer> answers_list = new ArrayList<>(currentQuestion.childAnswers);
            final TTGameAnswer answer = answers_list.get(i);

            final ImageView imageViewButton = new ImageView(this);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Every button gets weight 1/n, so the answers share the layout height equally, with a
            // 15 px gap below each.
            layoutParams.weight = (float)1 / (float)questionCount;
            layoutParams.setMargins(0, 0, 0, 15);
            imageViewButton.setLayoutParams(layoutParams);
            imageViewButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The tag stores the answer's position, which the click handler reads back as the
            // index to record.
            imageViewButton.setTag(i);
            imageViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Integer index = (Integer) v.getTag();
                    GameManager.getInstance(getApplicationContext(), getPandaDbHelper()).setAnswerAtIndexWithAnswer(questionIndex, index);

                    // For example, with 5 questions, tapping on index 4 gives nextIndex 5. Since 5
                    // >= 5, GameActivity opens with CLEAR_TOP and SINGLE_TOP, which removes the
                    // stacked question activities above it. Otherwise a new GamePlayActivity is
                    // pushed, so back returns to the previous question.
                    int nextIndex = questionIndex + 1;
                    int questionCount = GameManager.getInstance(getApplicationContext(), getPandaDbHelper()).totalQuestions();
                    Intent intentPlay;
                    if (nextIndex >= questionCount) {
                        // all question done
                        intentPlay = new Intent(getApplicationContext(), GameActivity.class);
                        intentPlay.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intentPlay);
                    }
                    else {
                        // continue
                        intentPlay = new Intent(getApplicationContext(), GamePlayActivity.class);
                        intentPlay.putExtra("questionIndex", nextIndex);
                        if (intentPlay != null) {
                            startActivity(intentPlay);
                        }
                    }
                }
            });

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            float density = getResources().getDisplayMetrics().density;
            // Pixel sizes are turned into dp, and the height is divided by 3 whatever the answer
            // count. For example, a 1080x1500 px layout at density 3 gives 360 dp by 166 dp.
            int dpWidth = (int) (questionsLayout.getWidth() / density);
            int dpHeight = (int) (questionsLayout.getHeight() / density) / 3;

            // The image is looked up first among bundled drawables and then in assets. Only if
            // both fail is it loaded from Cloudinary with a "fill" crop at the dp size.
            Drawable drawable  = PandaImageHandler.tryGetDrawableFromDrawables(this.getApplicationContext(), answer.imageUrl);
            if (drawable != null) {
                imageViewButton.setImageDrawable(drawable);
            }
            else {
                drawable = PandaImageHandler.tryGetDrawableFromAssets(this.getApplicationContext(), answer.imageUrl);
                if (drawable != null) {
                    imageViewButton.setImageDrawable(drawable);
                }
                else {

                    PandaImageHandler.tryDisplayFromCloudinary(answer.imageUrl, imageViewButton,
                            "fill", dpWidth, dpHeight, null, false);
                }
            }

            questionsLayout.addView(imageViewButton);
        }

        // Question counter
        TextView questionCountTextView = (TextView) findViewById(R.id.questionCountTextView);
        PandaFontHelper.setFontToTextView(GamePlayActivity.this, questionCountTextView, PandaFontHelper.FontKind.REGULAR);
        int questionTotal = GameManager.getInstance(this, getPandaDbHelper()).totalQuestions();
        // The counter is one-based, for example "3/5" for index 2.
        questionCountTextView.setText((questionIndex + 1) + "/" + questionTotal);

        float endPercent = 1.0f;

        // For index 2 of 5, the value is 0.2 + 2/5 * 0.8 = 0.52, so the bar is set to 52. The last
        // question (index 4) shows 84, because the bar stops before reaching 100.
        float percentCurrent = startPercent + (float)questionIndex / questionTotal * (endPercent - startPercent);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setProgress((int)(percentCurrent*100));

    }

    /**
     * One-shot layout listener that builds the question and then unregisters itself. The method
     * name used to unregister depends on the API level, since the older name was replaced in API
     * 16.
     */
    private class VTreeObserver implements ViewTreeObserver.OnGlobalLayoutListener {

        @SuppressLint("NewApi")
        @Override
        public void onGlobalLayout() {

            updateQuestion();

            final LinearLayout questionsLayout = (LinearLayout) findViewById(R.id.questionsLayout);
            final ViewTreeObserver obs = questionsLayout.getViewTreeObserver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                obs.removeOnGlobalLayoutListener(this);
            } else {
                obs.removeGlobalOnLayoutListener(this);
            }

        }
    }
}
