/*
 * Shows the result screen of a quiz game and lets the player replay it or share the result. Each
 * `onResume` asks `GameManager` for the winning result. With a result it fills the image, headline
 * texts and buttons. Without one it resets the questions and launches `GamePlayActivity` straight
 * away. The `winningCity` field is set in `onResume` and read later by the share button's click
 * handler. Facebook app event logging is switched on in `onResume` and off in `onPause`, and only
 * when a `facebook_app_id` resource exists.
 */
package com.pelretec.evp.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelretec.panda.GameManager;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.model.TTGameResultType;
import com.facebook.appevents.AppEventsLogger;

import net.triptale.base.R;

public class GameActivity extends PandaFragmentActivity {

    private static final String placeholderStringDescriptionTitle    = "Something title title";

    /**
     * Result record fetched in `onResume`. It supplies the image URL, texts and share link shown
     * on this screen.
     */
    private TTGameResultType winningCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getPandaDbEventBus().register(this);
        setContentView(R.layout.activity_game);
        setupToolbar("");

        // Builds a padded copy of the hamburger icon to use as the up indicator in the toolbar.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.button_thin_hamburger);

        Bitmap bitmap;

        if((drawable.getIntrinsicWidth() > 0) && drawable.getIntrinsicHeight() > 0){

            // The bitmap is 60 px wider than the icon. The icon is drawn from x=20, leaving 20 px
            // on its left and 40 px on its right. For example, a 48 px icon gives a 108 px bitmap
            // with the icon at 20–68.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() + 60, drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        }else {

            // Falls back to a 1×1 bitmap when the drawable reports no positive intrinsic size, so
            // bitmap creation still gets valid dimensions.
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }


        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(20, 0, drawable.getIntrinsicWidth()+20, canvas.getHeight());

        drawable.draw(canvas);

        Drawable bd =  new BitmapDrawable(this.getResources(), bitmap);


        // On API 18 and up the support action bar takes the indicator directly. API 14–17 swaps
        // the image in the first child of the home view's parent. Older versions use the `up`
        // image view.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getSupportActionBar().setHomeAsUpIndicator(bd);
        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewGroup parentView = (ViewGroup) findViewById(android.R.id.home).getParent();
            ImageView finalView = (ImageView) parentView.getChildAt(0);
            finalView.setImageDrawable(bd);
        }
        else {
            ImageView finalView = (ImageView) findViewById(R.id.up);
            finalView.setImageDrawable(bd);
        }


        Button tryagainbutton = (Button)findViewById(R.id.buttonTryAgain);
        tryagainbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Questions are reset before launching play, so the new round starts fresh.
                GameManager.getInstance(getApplicationContext(), getPandaDbHelper()).resetQuestions();
                Intent intent = new Intent(getApplicationContext(), GamePlayActivity.class);


                // Starts the new round at the first question.
                intent.putExtra("questionIndex", 0);

                if(intent!=null) {
                    startActivity(intent);
                }
            }
        });


        Button sharebutton = (Button)findViewById(R.id.buttonShare);
        sharebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String shareUrl = "http://app.example";

                // The result's share link is used only when it is non-null and non-empty.
                // Otherwise the default text is sent.
                if((winningCity.shareLink != null) && (winningCity.shareLink.length() > 0))
                {
                    shareUrl = winningCity.shareLink;
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareUrl);
                // Wraps the plain-text send intent in a chooser so the user picks the target app.
                startActivity(Intent.createChooser(i, "Share URL"));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // `getIdentifier` returns 0 when the resource is absent, so event logging is skipped in
        // builds without a Facebook app id. `onPause` uses the same test.
        if( getResources().getIdentifier("facebook_app_id", "strings", this.getPackageName()) != 0) {
            AppEventsLogger.activateApp(this);
        }

        // Fetched again on every resume, so the screen reflects the latest game outcome.
        winningCity = GameManager.getInstance(this, getPandaDbHelper()).winningCity();


        if (winningCity != null) {

            final RelativeLayout resultImageHolder = (RelativeLayout) findViewById(R.id.resultImageHolder);
            ViewTreeObserver vto = resultImageHolder.getViewTreeObserver();
            // Waits for a layout pass so `resultImageHolder` has its real width before the image
            // is sized. The listener removes itself after its first call.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = resultImageHolder.getViewTreeObserver();
                    ImageView mainImageView = (ImageView) resultImageHolder.findViewById(R.id.mainImageView);

                    Display display = getWindowManager().getDefaultDisplay();

                    Point size = new Point();
                    display.getSize(size);

                    float scale = getResources().getDisplayMetrics().density;

                    int targetWidth = resultImageHolder.getWidth();

                    // Converts pixels to dp. For example, 1080 px at density 3.0 gives 360 dp,
                    // which is passed as the width for the remote image.
                    int dpWidth = (int) (targetWidth / scale);
                    String parameters = "fill";

                    // Looks for the image in three places in turn: app drawables, then assets,
                    // then Cloudinary with the `fill` parameter. It stops at the first one that
                    // returns a drawable.
                    Drawable drawable = PandaImageHandler.tryGetDrawableFromDrawables(getApplicationContext(), winningCity.imageUrl);
                    if (drawable != null) {
                        mainImageView.setImageDrawable(drawable);
                    } else {
                        drawable = PandaImageHandler.tryGetDrawableFromAssets(getApplicationContext(), winningCity.imageUrl);
                        if (drawable != null) {
                            mainImageView.setImageDrawable(drawable);
                        } else {
                            PandaImageHandler.tryDisplayFromCloudinary(winningCity.imageUrl, mainImageView, parameters, dpWidth, 0, null, false);
                        }
                    }

                    // The listener-removal method was renamed in API 16. The older name is used
                    // below that level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        obs.removeOnGlobalLayoutListener(this);
                    else
                        obs.removeGlobalOnLayoutListener(this);

                }
            });

            ScrollView scrollview = (ScrollView) findViewById(R.id.scrollview);

            TextView preTitleTextView = (TextView) findViewById(R.id.preTitleTextView);
            // Each text view is shown only when its field is non-null and non-empty. `INVISIBLE`
            // rather than `GONE` keeps its space in the layout.
            if ((winningCity.preHeadline != null) && (winningCity.preHeadline.length() > 0)) {
                preTitleTextView.setVisibility(View.VISIBLE);
                PandaFontHelper.setFontToTextView(this, preTitleTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
                preTitleTextView.setText(winningCity.preHeadline);

                // A black shadow offset by 3 keeps the white-on-image text readable.
                preTitleTextView.setShadowLayer(3.0f, 3.0f, 3.0f, Color.BLACK);
            } else {
                preTitleTextView.setVisibility(View.INVISIBLE);
            }
            TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
            if ((winningCity.headline != null) && (winningCity.headline.length() > 0)) {
                titleTextView.setVisibility(View.VISIBLE);
                PandaFontHelper.setFontToTextView(this, titleTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
                titleTextView.setText(winningCity.headline);

                titleTextView.setShadowLayer(3.0f, 3.0f, 3.0f, Color.BLACK);
            } else {
                titleTextView.setVisibility(View.INVISIBLE);
            }

            TextView subTitleTextView = (TextView) findViewById(R.id.subTitleTextView);
            if ((winningCity.subHeadline != null) && (winningCity.subHeadline.length() > 0)) {
                subTitleTextView.setVisibility(View.VISIBLE);
                PandaFontHelper.setFontToTextView(this, subTitleTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
                subTitleTextView.setText(winningCity.subHeadline);

                subTitleTextView.setShadowLayer(3.0f, 3.0f, 3.0f, Color.BLACK);
            } else {
                subTitleTextView.setVisibility(View.INVISIBLE);
            }


            TextView descriptionMainTextView = (TextView) findViewById(R.id.descriptionTextView);
            if ((winningCity.text != null) && (winningCity.text.length() > 0)) {
                descriptionMainTextView.setVisibility(View.VISIBLE);
                PandaFontHelper.setFontToTextView(this, descriptionMainTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
                descriptionMainTextView.setText(winningCity.text);

            } else {
                descriptionMainTextView.setVisibility(View.INVISIBLE);
            }

            Button tryagainbutton = (Button) findViewById(R.id.buttonTryAgain);
            PandaFontHelper.setFontToTextView(this, tryagainbutton, PandaFontHelper.FontKind.REGULAR);
            // Button labels are upper-cased on every resume. Upper-casing twice gives the same
            // text, so repeats are harmless.
            String oldText = tryagainbutton.getText().toString();
            String newText = oldText.toUpperCase();
            tryagainbutton.setText(newText);

            tryagainbutton.setCompoundDrawablePadding(30);

            Button sharebuttom = (Button) findViewById(R.id.buttonShare);
            PandaFontHelper.setFontToTextView(this, sharebuttom, PandaFontHelper.FontKind.REGULAR);
            oldText = sharebuttom.getText().toString();
            newText = oldText.toUpperCase();
            sharebuttom.setText(newText);

            sharebuttom.setCompoundDrawablePadding(30);
        } else {

            // No result is available, so play restarts. Unlike the try-again button, this launch
            // passes no `questionIndex` extra.
            GameManager.getInstance(getApplicationContext(), getPandaDbHelper()).resetQuestions();
            Intent intent = new Intent(getApplicationContext(), GamePlayActivity.class);

            if(intent!=null) {
                startActivity(intent);
            }
        }

    }

    public void onPause() {
        super.onPause();

        if( getResources().getIdentifier("facebook_app_id", "strings", this.getPackageName()) != 0) {
            AppEventsLogger.deactivateApp(this);
        }
    }


    public void onTabReselected(ActionBar.Tab tab) {
    }

    /**
     * Only logs. It changes no game state.
     */
    public void onGameStartClicked(View v){
        Log.d("Game","Start game");
    }

    /**
     * Home behaves like the back button and returns true. Other items return false without calling
     * the superclass, so the system's normal menu handling continues.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retorno = false;

        if (item.getItemId() == android.R.id.home) {
            retorno = true;
            onBackPressed();
        }

        return retorno;
    }


}
