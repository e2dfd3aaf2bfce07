/*
 * Shows a place's images as a full-screen slider. onCreate loads the place whose auto id arrives
 * in the intent extras and reads its images from the database. It builds a Cloudinary URL for each
 * image at the maximum width and adds one CustomImageSliderView per image. Each slide either shows
 * a drawable resolved from its URL or downloads the image through Universal Image Loader, hiding
 * its loading bar once the image is ready. Slide clicks and page changes are routed back to this
 * activity.
 */
package com.pelretec.evp.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.pelretec.evp.MainActivity;
import com.pelretec.panda.CloudinaryImageLoader;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.TouchableImageView;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.Place;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.triptale.base.R;

public class ViewPlaceImagesActivity extends PandaFragmentActivity implements BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener {

    /**
     * Intent extra holding the index of the slide to open on; onCreate reads it with a default of
     * 0.
     */
    public static final String SLIDER_POSITION = "imageToShow";

    private static final String TAG = "ViewPlaceImagesActivity";
    private Place mPlace;
    private SliderLayout mSlider;
    private ImageView mBackgroundImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this must
        // stay ahead of the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(MainActivity.ResourceNamed("layout/place_images_slider_view"));

        mSlider = (SliderLayout) findViewById(MainActivity.ResourceNamed("id/slider"));
        ImageButton closeButton = (ImageButton) findViewById(MainActivity.ResourceNamed("id/close_button"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // If the query fails or finds nothing, mPlace stays null, no slides are added and the
        // slider is left empty.
        try {
            mPlace = getPandaDbHelper().getPlaceDao().queryForId(getAutoIdArgument());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Starts as an empty list so that the starting-position check below still works when the
        // place could not be loaded.
        List<Image> images = new ArrayList<>();
        if (mPlace != null) {
            try {
                images = mPlace.getImages(getPandaDbHelper());
            } catch (SQLException e) {
                e.printStackTrace();
                images = new ArrayList<>();
            }

            // The width is computed once and sent as the Cloudinary width option in every image
            // URL, together with the "lfill" crop mode.
            int width = PandaUtility.getMaxImageWidthForCloudinary(this);
            for (Image image : images) {
                CloudinaryImageLoader loader = new CloudinaryImageLoader();
                Map<String, Object> options = new HashMap<>();
                options.put("kCloudinaryWidthAttributeName", width);
                options.put("kCloudinaryCropModeAttributeName", "lfill");
                String imageUrlString = loader.assembleUrl("triptale", image.imageUrl, options);
                CustomImageSliderView imageSliderView = new CustomImageSliderView(this, imageUrlString);
                imageSliderView.setOnSliderClickListener(this);
                imageSliderView.getView();
                mSlider.addSlider(imageSliderView);
            }



            PagerIndicator customIndicator = (PagerIndicator) findViewById(MainActivity.ResourceNamed("id/custom_indicator"));

            // A single image gets the indicator attached but hidden; with several images the
            // default page transformer is also applied.
            if (images.size() == 1){
                mSlider.setCustomIndicator(customIndicator);
                customIndicator.setVisibility(View.GONE);
            } else {
                mSlider.setPresetTransformer(SliderLayout.Transformer.Default);
                mSlider.setCustomIndicator(customIndicator);
            }
        }
        mSlider.addOnPageChangeListener(this);
        // The slider throws for an index it has no slide at, e.g. any index when there are none.
        if (getIntent().getIntExtra(SLIDER_POSITION, 0) < images.size()) {
            mSlider.setCurrentPosition(getIntent().getIntExtra(SLIDER_POSITION, 0));
        }
        // Auto-cycling is stopped, so slides change only when the user swipes.
        mSlider.stopAutoCycle();

    }

    @Override
    protected int getAutoIdArgument() {
        Bundle extras = getIntent().getExtras();
        int autoID = 0;
        if (extras != null) {
            autoID = extras.getInt("content_autoid");
        }
        return autoID;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the base teardown, this activity is unregistered from the database event bus.
        getPandaDbEventBus().unregister(this);
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {

    }

    /**
     * Slide that inflates slider_custom, shows mUrl in its TouchableImageView and reports clicks
     * to the slider's click listener.
     */
    private class CustomImageSliderView extends BaseSliderView {

        private String mUrl;

        public CustomImageSliderView(Context context, String imageUrlString) {
            super(context);
            mUrl = imageUrlString;

        }

        @Override
        public View getView() {
            // Inflating with a null parent means the root element's layout_ attributes in the XML
            // are not applied.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.slider_custom, null);
            TouchableImageView target = (TouchableImageView) v.findViewById(R.id.panda_slider_image);
            bindEventAndShow(v, target);
            return v;
        }

        @Override
        protected void bindEventAndShow(final View view, ImageView targetImageView) {
            // Captured so the click handler passes this slide to the listener rather than the
            // clicked View.
            final CustomImageSliderView sliderView = this;

            // The click handler is attached before the null check, so clicks are still reported
            // even when the layout has no image view.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        if (mOnSliderClickListener != null) {
                            mOnSliderClickListener.onSliderClick(sliderView);
                        }
                }
            });

            if (targetImageView == null)
                return;

            ViewGroup.LayoutParams params = targetImageView.getLayoutParams();

            // When the helper resolves a drawable for this URL, it is shown directly and nothing
            // is downloaded.
            Drawable imageDrawable = PandaImageHandler.tryGetDrawableFromDrawables(getContext(), mUrl);
            if (imageDrawable != null) {
                targetImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                targetImageView.setLayoutParams(params);
                targetImageView.setImageDrawable(imageDrawable);

                // The loading bar is looked up on every call because the layout may not contain
                // one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view.findViewById(R.id.loading_bar) != null)
                            view.findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);

                    }
                });
            } else { //load from web
                // The image view's existing params object is changed in place so that its height
                // fills the parent.
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;


                DisplayImageOptions.Builder builder = PandaImageHandler.createBuilderWithPlaceholder();

                // Universal Image Loader runs post-processors off the UI thread after decoding.
                // This one returns the bitmap unchanged and only posts the loading-bar hide to the
                // UI thread.
                BitmapProcessor bitmapProcessor = new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view.findViewById(R.id.loading_bar) != null)
                                    view.findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);

                            }
                        });
                        return bitmap;
                    }
                };
                builder.postProcessor(bitmapProcessor);

                // The builder's placeholder is shown while the download runs.
                ImageLoader.getInstance().displayImage(mUrl, targetImageView, builder.build());
            }
        }
    }
}
