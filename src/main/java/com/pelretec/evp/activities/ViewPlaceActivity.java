/*
 * Shows the detail screen for one place, loaded from the local database by the auto-id argument.
 * Each section of the layout is filled from that record, and any section whose data is missing is
 * hidden. onCreate loads the place first, and every setup method and click handler reads that
 * shared record afterwards. The map preview is either a Mapbox view fed by offline tiles or a
 * Google Maps fragment, chosen once from network state and configuration; taps on either go
 * through loadPlaceFullScreen. The header image loads after the first layout pass, and the image
 * loader callbacks size the view from the bitmap; events linked to the place are listed by the
 * inner RecyclerView adapter.
 */
package com.pelretec.evp.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.MapMarkerHelper;
import com.pelretec.evp.PlaceMapFragment;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.CloudinaryImageLoader;
import com.pelretec.panda.PandaAnalytics;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.views.AudioPlayer;
import com.pelretec.thirdparty.markdown.MarkdownProcessor;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import net.triptale.base.R;

import org.json.JSONArray;

/**
 * Serves as its own map-attach listener, image-loading listener and marker interface, so the map
 * fragment, the generic image loader and the marker helper all call back into this same instance.
 */
public class ViewPlaceActivity extends PandaFragmentActivity implements PandaSupportMapFragment.MapAttachedListener, ImageLoadingListener, MapMarkerHelper.MapMarkerInterface
{
	/**
	 * The place being shown. It is set once in onCreate, read by every setup method and click
	 * handler, and written back to the database when the favorite flag is toggled.
	 */
	private Place mPlace;
	private ImageView mImageView;
    private MapView mMapView;
	/**
	 * Header heights in pixels, computed in onLoadingComplete: expanded fills the screen width at
	 * the bitmap's aspect ratio, and contracted is two thirds of that. Both stay 0 until an image
	 * arrives through the listener path.
	 */
	private int imageViewHeightContracted;
	private int imageViewHeightExpanded;
	/**
	 * Target width handed to the Cloudinary loader so the fetched header image matches this
	 * device.
	 */
	private int imageViewWidth;
	/**
	 * Audio guide player. It stays null when the place has no usable audio file, which
	 * onBackPressed and up navigation check before releasing.
	 */
	private AudioPlayer mPlayer;

	//for mapbox map
	protected TileLoader tileLoader;
	/**
	 * Read from configuration in setupMap and checked again, together with live network state, in
	 * loadPlaceFullScreen.
	 */
	private boolean useOffline;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        try
        {
		    // The place row is looked up by the id passed to this activity; every later step reads
		    // this record.
		    mPlace = getPandaDbHelper().getPlaceDao().queryForId(getAutoIdArgument());
        } catch (SQLException e)
        {
            e.printStackTrace();
        }
        // Without its place (a failed query, or a place no longer there) the screen closes.
        if (mPlace == null)
        {
            finish();
            return;
        }

        // Screen name used by the base activity for tracking, built from the place name.
        trackedViewName="Places > PlaceView " + mPlace.name;

        setContentView(R.layout.activity_place);
        setupToolbar(mPlace.name);

        //compute for which width we will fetch the image - not the same for all devices
        imageViewWidth = PandaUtility.getMaxImageWidthForCloudinary(this);

        // The theme flag picks the page background here and the address row's border styling in
        // setupPlaceAddress.
        Boolean lightTheme = getResources().getBoolean(R.bool.theme_light);

        //set view backgrounds
        int backgroundColorResourceId = lightTheme ? R.color.light_theme_background : R.color.dark_theme_background;
        View placeLayout=findViewById(R.id.place_layout);
        placeLayout.setBackgroundResource(backgroundColorResourceId);

        int contentHolderBackgroundResourceId=R.color.view_place_background;
        if (contentHolderBackgroundResourceId!=0)
        {
            View contentHolder=placeLayout.findViewById(R.id.place_content_holder);
            contentHolder.setBackgroundResource(contentHolderBackgroundResourceId);
        }

        // Each setup call fills or hides one section of the layout on its own, and all of them
        // rely on mPlace having been loaded above.
        setupMap();
        setupPlaceImage();
        setupTitle();
        setupTags();
        setupDescription();
        setupVideo();
        setupActionButtons();
        setupAudioPlayer();

        //routes are hidden
        findViewById(R.id.activity_place_item_route).setVisibility(View.GONE);

		//groups are hidden
		findViewById(R.id.activity_place_groups_list_view).setVisibility(View.GONE);

        // The address, website and phone rows share one item layout made of a button and an icon;
        // each row is hidden when its field is null or empty.
        setupPlaceAddress(lightTheme);
        setupWebsite();
        setupPhoneNumber();
        setupOpeningHoursAndTransport();
        setupEventList();
	}

    private void setupMap()
    {
        // Offline mode applies only when configuration enables it and there is no network right
        // now; otherwise the online fragment is used even if offline maps are configured.
        useOffline = PandaConfiguration.getInstance(this).loadsOfflineMap();
        mMapView = (MapView) findViewById(R.id.activity_place_map_view_offline);
        View onlineMapView = findViewById(R.id.activity_place_map_view_online);

        if (!PandaUtility.isNetworkAvailable(this) && useOffline)
        {
            onlineMapView.setVisibility(View.GONE);
            // Tiles load asynchronously, so the marker and zoom are applied in the callback, only
            // after the tile source has been set.
            tileLoader = new TileLoader();
            tileLoader.loadTilesAsync(this, new TileLoader.OnTilesLoaded()
            {
                @Override
                public void onTileLoaded(MBTilesLayer mbTilesLayer)
                {
                    mMapView.setTileSource(mbTilesLayer);
                    refreshMapMarker();
                }
            });
            // Consumes every touch except ACTION_UP, so the small preview neither pans nor zooms.
            // On ACTION_UP it opens the full-screen map and returns false.
            mMapView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    boolean ret = true;
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
                    {
                        loadPlaceFullScreen();

                        ret = false;
                    }
                    return ret;
                }
            });
        } else
        {
            mMapView.setVisibility(View.GONE);
            // The fragment gets the same place id, and because this activity is registered as its
            // listener, onMapAttached here configures the map's gestures and taps.
            PlaceMapFragment placeMapFragment = PlaceMapFragment.newInstance(getAutoIdArgument());
            placeMapFragment.setMapFragmentAttachedListener(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_place_map_view_online, placeMapFragment).commit();
        }
    }

    private void setupPlaceImage()
    {
        mImageView = (ImageView) findViewById(R.id.place_imageview);

        ViewTreeObserver vto = mImageView.getViewTreeObserver();
        // Defers image loading until the first layout pass has measured the view. The listener
        // removes itself so it runs only once; API 16 renamed the removal method, hence the
        // version check.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                setupViews();

                ViewTreeObserver obs = mImageView.getViewTreeObserver();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
        mImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the image gallery for this place, starting at the first image.
                Intent showFullScreenIntent = new Intent(ViewPlaceActivity.this, ViewPlaceImagesActivity.class);
                showFullScreenIntent.putExtra("content_autoid", mPlace._id);
                showFullScreenIntent.putExtra("imageToShow", 0);
                startActivity(showFullScreenIntent);
            }
        });

        try
        {
            // Zero images hides the whole image container; otherwise the count badge shows the
            // number. A failed query leaves both as laid out.
            int number = mPlace.getNumberOfImages(getPandaDbHelper());
            if (number == 0)
            {
                findViewById(R.id.place_imageview_container).setVisibility(View.GONE);
            } else
            {
                TextView textViewNumberOfImages = (TextView)findViewById(R.id.tv_images_number);
                textViewNumberOfImages.setText(Integer.toString(number));
            }

        } catch (SQLException e)
        {
            e.printStackTrace();
        }

    }

    private void setupTitle()
    {
        TextView textViewTitle = (TextView) findViewById(R.id.place_title);
        PandaFontHelper.setFontToTextView(this, textViewTitle, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
        textViewTitle.setText(mPlace.name);
        // A zero id from ResourceNamed means there is no override, so the layout's own title color
        // stays.
        int titleColorResourceId = MainActivity.ResourceNamed("color/view_place_title");
        if(titleColorResourceId!=0)
        {
            int color=getResources().getColor(titleColorResourceId);
            textViewTitle.setTextColor(color);
        }
    }

    private void setupTags()
    {
        // Empty or missing tags hide the whole tags holder instead of showing an empty row.
        if (!TextUtils.isEmpty(mPlace.tags))
        {
            TextView tagsTextView = (TextView) findViewById(R.id.place_tags_textview);
            PandaFontHelper.setFontToTextView(this, tagsTextView, PandaFontHelper.FontKind.REGULAR);
            tagsTextView.setText(mPlace.getTagsPresentationString());
            int tagsColorResourceId = MainActivity.ResourceNamed("color/view_place_tags");
            if(tagsColorResourceId!=0)
            {
                int color=getResources().getColor(tagsColorResourceId);
                tagsTextView.setTextColor(color);
            }
        } else
        {
            findViewById(R.id.tags_holder).setVisibility(View.GONE);
        }
    }

    private void setupDescription()
    {
        // Notes are treated as Markdown, converted to HTML, then rendered as spans, and
        // LinkMovementMethod makes the resulting links tappable. Null notes leave the description
        // view as laid out.
        if (mPlace.notes != null)
        {
            TextView textViewDescription = ((TextView) findViewById(R.id.place_description));
            PandaFontHelper.setFontToTextView(this, textViewDescription, PandaFontHelper.FontKind.REGULAR);
            textViewDescription.setText(Html.fromHtml(markDownString(mPlace.notes)));
            textViewDescription.setMovementMethod(LinkMovementMethod.getInstance());

            int descriptionColorResourceId = MainActivity.ResourceNamed("color/view_place_description");
            if(descriptionColorResourceId!=0)
            {
                int color=getResources().getColor(descriptionColorResourceId);
                textViewDescription.setTextColor(color);
            }
        }}

    private void setupVideo()
    {
        //Video section
        final WebView webview = (WebView) findViewById(R.id.place_activity_video);
        final Button overlayButton = (Button) findViewById(R.id.activity_place_video_overlay_button);
        if (!TextUtils.isEmpty(mPlace.video))
        {
            // The video field holds only an id, which is spliced into a full-width embed iframe.
            final String frameVideo = "<html><body><iframe width=\"100%\" src=\"https://www.youtube.com/embed/" + mPlace.video + "\" " +
                    "frameborder=\"0\" allowfullscreen></iframe></body></html>";

            //disable loading of links in the WebView
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return true;
                }
            });

            WebSettings webSettings = webview.getSettings();
            // JavaScript is enabled so the embedded player can run inside the page.
            webSettings.setJavaScriptEnabled(true);
            webview.loadData(frameVideo, "text/html", "utf-8");
            // The WebView takes neither focus nor clicks; the overlay button on top receives the
            // taps and starts playback outside this page.
            webview.setFocusable(false);
            webview.setClickable(false);

            overlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The vnd.youtube intent is only used as a probe. If some app can handle it,
                    // playback goes to the in-app YouTubeActivity with the id; if not, a browser
                    // opens the watch page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + mPlace.video));
                    if (intent.resolveActivity(getPackageManager()) == null) {
                        // YouTube app is not installed, use browser instead
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.youtube.com/watch?v=" + mPlace.video));
                    } else {
                        // Use intent to YouTube activity
                        intent = new Intent(ViewPlaceActivity.this, YouTubeActivity.class);
                        intent.putExtra("VIDEO_ID", mPlace.video);
                    }

                    startActivity(intent);
                }
            });
        } else
        {
            webview.setVisibility(View.GONE);
            overlayButton.setVisibility(View.GONE);
        }

    }

    private void setupAudioPlayer()
    {
        // A null or blank audioGuide skips the whole section and leaves mPlayer null.
        if (mPlace.audioGuide != null && mPlace.audioGuide.trim().length() > 0)
        {
            LinearLayout audioLayout = (LinearLayout) findViewById(R.id.place_audio_guide);

            mPlayer = AudioPlayer.getInstance();

            Uri audio;
            try
            {
                // Derives a raw resource name from the file name: the text before the first dot,
                // lowercased, with dashes and spaces turned into underscores, so Old-Town Walk.mp3
                // becomes old_town_walk. A name with no dot makes indexOf return -1, substring
                // throws, and the catch below skips the player.
                String fileNameNoExtension = mPlace.audioGuide.substring(0, mPlace.audioGuide.indexOf(".")).toLowerCase().replace('-', '_').replace(' ', '_');

                // getIdentifier returns 0 when no raw resource has that name; the audio layout
                // then stays hidden and only an error is logged.
                int resourceId = getResources().getIdentifier(fileNameNoExtension, "raw", getPackageName());
                if (resourceId == 0)
                {
                    Log.e("AUDIO", "Audio file with name " + mPlace.audioGuide + " not found in res/raw!");
                } else
                {
                    audioLayout.setVisibility(View.VISIBLE);

                    // The android.resource URI addresses the bundled raw file by its numeric id.
                    audio = Uri.parse("android.resource://" + getPackageName() + "/" + resourceId);

                    mPlayer.init(this, audio);
                    // After init with the audio source, the player is wired to the play and pause
                    // views, the time label and the seek bar.
                    mPlayer.setPlayView(findViewById(R.id.play))
                            .setPauseView(findViewById(R.id.pause))
                            .setPlaytime((TextView) findViewById(R.id.playback_time))
                            .setSeekBar((SeekBar) findViewById(R.id.media_seekbar));

                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void setupActionButtons()
    {
        // When configuration supplies title buttons, the in-page favorite and share row is hidden
        // entirely, together with its divider.
        JSONArray placeTitleButtons = PandaConfiguration.getInstance(this).placeTitleButtons();
        if (placeTitleButtons != null)
        {
            findViewById(R.id.place_action_buttons).setVisibility(View.GONE);
            findViewById(R.id.place_action_button_divider).setVisibility(View.GONE);

        } else
        {
            //favoriting ------------------------
            boolean showFavorite = PandaConfiguration.getInstance(this).isPlaceFavoritingEnabled();
            boolean showShare = PandaConfiguration.getInstance(this).isPlaceSharingEnabled();
            // With both features disabled the row and divider are hidden; with only one enabled,
            // just the other button is hidden.
            if (!showFavorite && !showShare)
            {
                findViewById(R.id.place_action_buttons).setVisibility(View.GONE);
                findViewById(R.id.place_action_button_divider).setVisibility(View.GONE);
            } else
            {
                View placeActionButtonLeft = findViewById(R.id.place_action_button_left);
                if (showFavorite)
                {
                    final TextView leftTextView = (TextView) placeActionButtonLeft.findViewById(R.id.centered_button_text_view);
                    final ImageView leftImageView = (ImageView) placeActionButtonLeft.findViewById(R.id.centered_button_image_view);

                    PandaFontHelper.setFontToTextView(this, leftTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
                    // The initial label and icon reflect the stored favorite flag.
                    if (mPlace.isFavorite)
                    {
                        leftTextView.setText(MainActivity.ResourceNamed("string/Favorited"));
                        leftImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_checkmark"));
                    } else
                    {
                        leftTextView.setText(MainActivity.ResourceNamed("string/Favorite"));
                        leftImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_star"));
                    }

                    Button leftButton = (Button) placeActionButtonLeft.findViewById(R.id.centered_button);
                    leftButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Flips the flag, updates the label and icon to match, then saves the
                            // whole place row. If the update fails, the new UI state stays and the
                            // error is only printed.
                            mPlace.isFavorite = !mPlace.isFavorite;
                            if (mPlace.isFavorite)
                            {

                                leftTextView.setText(MainActivity.ResourceNamed("string/Favorited"));
                                leftImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_checkmark"));
                            } else
                            {
                                leftTextView.setText(MainActivity.ResourceNamed("string/Favorite"));
                                leftImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_star"));
                            }
                            try
                            {
                                getPandaDbHelper().getPlaceDao().update(mPlace);
                            } catch (SQLException e)
                            {
                                e.printStackTrace();
                            }

                        }
                    });
                } else
                {
                    placeActionButtonLeft.setVisibility(View.GONE);
                }

                View share = findViewById(R.id.place_action_button_right);
                if (showShare)
                {
                    TextView shareTextView = (TextView) share.findViewById(R.id.centered_button_text_view);
                    PandaFontHelper.setFontToTextView(this, shareTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
                    shareTextView.setText(MainActivity.ResourceNamed("string/place_button_share"));

                    ImageView shareImageView = (ImageView) share.findViewById(R.id.centered_button_image_view);
                    shareImageView.setImageResource(MainActivity.ResourceNamed("drawable/ic_share"));

                    Button shareButton = (Button) share.findViewById(R.id.centered_button);
                    shareButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Sharing is handed to the base activity's sharing utility, with the
                            // current place.
                            getSharingUtility().launchSharingIntent(mPlace);
                        }
                    });
                } else
                {
                    share.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setupPlaceAddress(boolean lightTheme)
    {
        if (mPlace.addressString != null && !mPlace.addressString.isEmpty())
        {
            View addressView=findViewById(R.id.activity_place_item_address);

            // Looks the button up inside the address row, which is the same view as addressView
            // above.
            Button buttonAddress = (Button) findViewById(R.id.activity_place_item_address).findViewById(R.id.item_button);

            PandaFontHelper.setFontToTextView(this, buttonAddress, PandaFontHelper.FontKind.REGULAR);

            ImageView imageView = (ImageView) addressView.findViewById(R.id.item_image_view);

            imageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_address"));

            buttonAddress.setText(mPlace.addressString);
            buttonAddress.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Tapping the address opens an external map app on the place's coordinates,
                    // the same target the online map uses.
                    addressTapped();
                }
            });

            int detailTextColorResourceId = MainActivity.ResourceNamed("color/view_place_detail_text");
            if(detailTextColorResourceId!=0)
            {
                int color=getResources().getColor(detailTextColorResourceId);
                buttonAddress.setTextColor(color);
            }

            // The light theme uses a white card with a light gray border and a matching divider;
            // the dark theme uses a black border and a black divider.
            int backgroundResourceId;
            int strokeColor;
            if (lightTheme)
            {
                backgroundResourceId= MainActivity.ResourceNamed("drawable/shape_white_border_lightgray");
                strokeColor = Color.parseColor("#dcdcdc");
            } else
            {
                backgroundResourceId= MainActivity.ResourceNamed("drawable/shape_black_border");
                strokeColor = Color.parseColor("#000000");
            }

            Drawable backgroundDrawable=getResources().getDrawable(backgroundResourceId);

            View layout=addressView.findViewById(R.id.place_item_layout);
            // setBackground exists from API 16 on; older versions use setBackgroundDrawable.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
            {
                layout.setBackground(backgroundDrawable);
            }
            else
            {
                layout.setBackgroundDrawable(backgroundDrawable);
            }

            View horizontalBar=layout.findViewById(R.id.place_item_horizontal_bar);
            horizontalBar.setBackgroundColor(strokeColor);

        } else
        {
            findViewById(R.id.activity_place_item_address).setVisibility(View.GONE);
        }
    }

    private void setupWebsite()
    {
        if (mPlace.website != null && !mPlace.website.isEmpty())
        {
            Button buttonWebsite = (Button) findViewById(R.id.activity_place_item_website).findViewById(R.id.item_button);
            PandaFontHelper.setFontToTextView(this, buttonWebsite, PandaFontHelper.FontKind.REGULAR);

            buttonWebsite.setText(mPlace.website);
            // Long URLs stay on one line and are cut with an ellipsis at the end.
            buttonWebsite.setLines(1);
            buttonWebsite.setEllipsize(TextUtils.TruncateAt.END);
            buttonWebsite.setHorizontallyScrolling(true);

            ImageView imageView = (ImageView) findViewById(R.id.activity_place_item_website).findViewById(R.id.item_image_view);
            imageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_website"));

            buttonWebsite.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String url = mPlace.website;
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });

            int detailTextColorResourceId = MainActivity.ResourceNamed("color/view_place_detail_text");
            if(detailTextColorResourceId!=0)
            {
                int color=getResources().getColor(detailTextColorResourceId);

                buttonWebsite.setTextColor(color);
            }
        } else
        {
            findViewById(R.id.activity_place_item_website).setVisibility(View.GONE);
        }
    }

    private void setupPhoneNumber()
    {
        //telephone number
        if (mPlace.phoneNumber != null && !mPlace.phoneNumber.isEmpty())
        {
            Button buttonTelephone = (Button) findViewById(R.id.activity_place_item_phone).findViewById(R.id.item_button);

            PandaFontHelper.setFontToTextView(this, buttonTelephone, PandaFontHelper.FontKind.REGULAR);

            buttonTelephone.setText(mPlace.phoneNumber);

            ImageView imageView = (ImageView) findViewById(R.id.activity_place_item_phone).findViewById(R.id.item_image_view);
            imageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_phone"));

            buttonTelephone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // On devices without telephony the tap does nothing. Otherwise the dialer
                    // opens prefilled with the trimmed number, without placing the call.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                    {
                        Intent i = new Intent(Intent.ACTION_DIAL);
                        i.setData(Uri.parse("tel:" + mPlace.phoneNumber.trim()));
                        startActivity(i);
                    }
                }
            });

            int detailTextColorResourceId = MainActivity.ResourceNamed("color/view_place_detail_text");
            if(detailTextColorResourceId!=0)
            {
                int color=getResources().getColor(detailTextColorResourceId);
                buttonTelephone.setTextColor(color);
            }
        } else
        {
            findViewById(R.id.activity_place_item_phone).setVisibility(View.GONE);
        }
    }

    private void setupOpeningHoursAndTransport()
    {
        View itemView = findViewById(R.id.activity_place_item_hours);
        TextView titleView = (TextView) itemView.findViewById(R.id.title);
        TextView contentView = (TextView) itemView.findViewById(R.id.content);

        PandaFontHelper.setFontToTextView(this, titleView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
        PandaFontHelper.setFontToTextView(this, contentView, PandaFontHelper.FontKind.REGULAR);

        // openingHours takes precedence over hours, and both are rendered as HTML. When neither is
        // set, the hours row is hidden.
        if (mPlace.openingHours != null && !mPlace.openingHours.isEmpty())
        {
            titleView.setText(R.string.opening_hours);
            contentView.setText(Html.fromHtml(mPlace.openingHours));
        } else if (mPlace.hours != null && !mPlace.hours.isEmpty())
        {
            titleView.setText(R.string.opening_hours);
            contentView.setText(Html.fromHtml(mPlace.hours));
        } else
        {
            findViewById(R.id.activity_place_item_hours).setVisibility(View.GONE);
        }

        if (mPlace.transport != null && !mPlace.transport.isEmpty())
        {
            // Reuses the locals for the transport row, whose text is shown as plain text rather
            // than HTML and whose fonts are left as laid out.
            itemView = findViewById(R.id.activity_place_item_transport);
            titleView = (TextView) itemView.findViewById(R.id.title);
            contentView = (TextView) itemView.findViewById(R.id.content);

            titleView.setText(R.string.public_transport);
            contentView.setText(mPlace.transport);
        } else
        {
            findViewById(R.id.activity_place_item_transport).setVisibility(View.GONE);
        }
    }

    private void setupEventList()
    {
        TextView titleView = (TextView) findViewById(R.id.activity_place_events_title);
        RecyclerView eventListView = (RecyclerView)findViewById(R.id.activity_place_event_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        eventListView.setLayoutManager(layoutManager);

        // Events linked to this place. A null or empty list hides both the list and its title.
        List<Event> eventList=getPandaDbHelper().getEventDao().getEventsForPlace(mPlace);
        if (eventList!=null && eventList.size()>0)
        {
            eventListView.setAdapter(new PlaceEventsArrayAdapter(eventList));
            PandaFontHelper.setFontToTextView(this, titleView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
        } else
        {
            eventListView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        }

    }


	/* Facebook stuff */

	@Override
	public void onResume ()
	{
		super.onResume ();

		// getIdentifier returns 0 when the app defines no facebook_app_id string, so app event
		// logging is activated only when that string is configured.
		if (getResources().getIdentifier("facebook_app_id", "string", this.getPackageName()) != 0)
		{
				AppEventsLogger.activateApp(this);
		}
	}

	@Override
	public void onPause ()
	{
		super.onPause ();

		// Uses the same check as onResume, so activate and deactivate calls stay paired.
		if (getResources().getIdentifier("facebook_app_id", "string", this.getPackageName()) != 0)
		{
			AppEventsLogger.deactivateApp(this);
		}
	}

    private String markDownString(String stringToMarkdown)
    {
        // Null or empty input is returned unchanged; anything else is converted from Markdown to
        // HTML by a new processor.
        if (stringToMarkdown != null && !stringToMarkdown.equals(""))
        {
            MarkdownProcessor processor = new MarkdownProcessor();
            stringToMarkdown = processor.markdown(stringToMarkdown);
        }
        return stringToMarkdown;
    }

    private CharSequence noTrailingWhiteLines(CharSequence text)
    {
        // Drops newline characters from the end one at a time, so text ending in two newlines
        // loses both. Empty input, or input made only of newlines, reaches charAt(-1) and throws.
        while (text.charAt(text.length() - 1) == '\n')
        {
            text = text.subSequence(0, text.length() - 1);
        }
        return text;
    }

    private void loadPlaceFullScreen()
    {
        // Re-evaluates the same condition as setupMap at tap time. Without network and with
        // offline maps configured, it opens the offline map activity with the place's title and
        // id; otherwise it hands the coordinates to an external map app.
        if (!PandaUtility.isNetworkAvailable(this) && useOffline)
        {
            Intent intent = new Intent(ViewPlaceActivity.this, OfflineMapActivity.class);
            intent.putExtra("title", mPlace.name);
            intent.putExtra("placeId", mPlace._id);
            startActivity(intent);
        } else
        {
            addressTapped();
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Up navigation finishes this screen, releasing the audio player as Back does.
			case android.R.id.home:
				if(mPlayer!=null)
				{
					mPlayer.release();
				}
				finish();
				break;
			case (R.id.menu_button_place_directions):
				// Builds a directions request with the place's coordinates as the destination, and
				// logs the action before opening it.
				String url = "http://maps.google.com/maps?daddr=" + mPlace.latitude + "," + mPlace.longitude;
				PandaAnalytics.sendEvent("PlaceAction", "GetDirections", mPlace.name);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				break;
			default:
				break;
		}

		// Every path, including the handled ones, still goes on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
        // The audio player is released on back (and up) navigation; mPlayer is null when no guide
        // was set up.
        if(mPlayer!=null)
        {
            mPlayer.release();
        }
		super.onBackPressed();
	}

    @Override
    public void onMapAttached(GoogleMap map)
    {
        // The my-location layer is touched, and switched off, only when fine location permission
        // is granted; without the permission the call is skipped.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            map.setMyLocationEnabled(false);
        }

        UiSettings settings = map.getUiSettings();

        // Zoom buttons and gestures are turned off so the preview keeps the fragment's framing;
        // taps open the full map instead.
        settings.setZoomControlsEnabled(false);
        settings.setZoomGesturesEnabled(false);
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng latLng)
            {
                loadPlaceFullScreen();
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
        {
            @Override
            public boolean onMarkerClick(Marker marker)
            {
                loadPlaceFullScreen();
                // Returning true consumes the marker click, so the map skips its default marker
                // handling.
                return true;
            }
        });
    }

    private void refreshMapMarker()
    {
        // A latitude or longitude within 0.001 of zero counts as missing. A latitude of 0.0005
        // skips the marker entirely, while 48.2, 16.37 adds it and sets zoom 16.
        if (!((mPlace.latitude <= 0.001 && mPlace.latitude >= -0.001) || (mPlace.longitude <= 0.001 && mPlace.longitude >= -0.001)))
        {
            MapMarkerHelper markerHelper = new MapMarkerHelper(mPlace, this, null);
            // This activity is passed as the marker interface, and its setMarker adds the marker
            // to the offline view and centers on it.
            markerHelper.getConfiguredOfflineMapMarkerForPlace(this, getPandaDbHelper());
            mMapView.setZoom(16);
        }
    }

    private void addressTapped()
    {
        // Formats a geo URI that asks a map app to search for the coordinates, labelled with the
        // place name. Locale.ENGLISH forces a dot as the decimal separator; in a comma locale 48.2
        // would become 48,2 and break the query.
        String uriFormat = "geo:0,0?q=%f,%f(%s)";
        final Uri uri = Uri.parse(String.format(Locale.ENGLISH, uriFormat, mPlace.latitude, mPlace.longitude, mPlace.name));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

	private void setImageExpanded(boolean expanded)
	{
		// Switches the header between the two heights computed in onLoadingComplete.
		int newHeight = expanded ? imageViewHeightExpanded : imageViewHeightContracted;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mImageView.getLayoutParams();
		params.height = newHeight;
		mImageView.setLayoutParams(params);
	}

	private boolean getImageExpanded()
	{
		int height = mImageView.getLayoutParams().height;
		// Expanded means the current height exactly equals the stored expanded height.
		return height == imageViewHeightExpanded;
	}

	private void setupViews()
	{
        try
        {
            // Chooses where the place's default image comes from. A bundled drawable matching
            // imageUrl is tried first, then the Cloudinary loader for that URL; images without an
            // imageUrl use the generic loader on the full-size URI. No default image hides the
            // view.
            Image image = mPlace.getDefaultImage(getPandaDbHelper());
            if (image != null)
            {
                if (image.imageUrl != null)
                {
                    Drawable imageDrawable = PandaImageHandler.tryGetDrawableFromDrawables(this, image.imageUrl);
                    if (imageDrawable != null)
                    {
                        mImageView.setImageDrawable(imageDrawable);
                    } else
                    {
                        Map<String, Object> attributes = new HashMap<String, Object>();
                        // The device-sized width and the lfill crop mode are passed as attributes
                        // to the Cloudinary loader.
                        attributes.put("kCloudinaryWidthAttributeName", imageViewWidth);
                        attributes.put("kCloudinaryCropModeAttributeName", "lfill");

                        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
                        options.showImageOnLoading(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                        options.showImageOnFail(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                        // The placeholder shows while loading and on failure, and results are
                        // cached both in memory and on disk.
                        options.resetViewBeforeLoading(false);
                        options.cacheInMemory(true);
                        options.cacheOnDisc(true);

                        CloudinaryImageLoader.getInstance().displayImage("triptale", image.imageUrl, attributes, mImageView, options.build());
                    }
                } else
                {
                    // Only this path passes the activity as listener, so only here does
                    // onLoadingComplete resize the view.
                    ImageLoader.getInstance().displayImage(image.getFullsizeUriString(), mImageView, this);
                }
            } else
            {
                mImageView.setVisibility(View.GONE);
            }
        } catch (SQLException e)
        {
            e.printStackTrace();
        }

	}

	@Override
	public void onLoadingStarted(String imageUri, View view)
	{

	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason)
	{

	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
	{
		// Sets the bitmap, then sizes the view from the bitmap scaled to the display density.
		mImageView.setImageBitmap(loadedImage);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (loadedImage != null)
		{
			int heightInDisplayPixels = loadedImage.getScaledHeight(metrics);
			int widthInDisplayPixels = loadedImage.getScaledWidth(metrics);

			// Scales the image to fill the screen width. On a 1080 px wide screen, a bitmap scaled
			// to 540 by 360 gives factor 2.0, expanded height 720 and contracted height 480.
			float scalingFactor = (float) metrics.widthPixels / (float) widthInDisplayPixels;
			imageViewHeightExpanded = (int) ((float) heightInDisplayPixels * scalingFactor);

			imageViewHeightContracted = (int) ((float) imageViewHeightExpanded * 0.66666666666666666666666666666667f);

			FrameLayout.LayoutParams pms = (FrameLayout.LayoutParams) mImageView.getLayoutParams();
			// A square image gets a width equal to its expanded height, so 1080 for a 540 by 540
			// bitmap on that screen. Any other image gets its density-scaled width, 540 in the
			// earlier example. The height always starts contracted.
			if (heightInDisplayPixels == widthInDisplayPixels)
				pms.width = imageViewHeightExpanded;
			else
				pms.width = widthInDisplayPixels;

			pms.height = imageViewHeightContracted;
			mImageView.setLayoutParams(pms);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view)
	{

	}

    @Override
    public void setMarker(Place place, Object marker)
    {
        com.mapbox.mapboxsdk.geometry.LatLng latLng = new com.mapbox.mapboxsdk.geometry.LatLng(place.latitude, place.longitude);
        // Only Mapbox overlay markers are added, after which the map centers on the place's
        // coordinates.
        if (marker != null && marker instanceof com.mapbox.mapboxsdk.overlay.Marker && latLng != null)
        {
            mMapView.addMarker((com.mapbox.mapboxsdk.overlay.Marker) marker);
            mMapView.setCenter(latLng);
        }
    }

    @Override
    public Executor getImageDownloadExecutor()
    {
        // Returns null, so no executor is supplied through MapMarkerInterface.
        return null;
    }

    /**
     * Binds the place's events to simple rows showing an image and a name; clicking a row opens
     * that event by its id.
     */
    public class PlaceEventsArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * The outer activity, used for drawable and asset lookups and for resources.
         */
        private Context context=ViewPlaceActivity.this;
        private List<Event> events;
        /**
         * The application's database helper, used to fetch each event's default image when a row
         * is bound.
         */
        private PandaDbHelper dbHelper;
        private int imageWidth;
        private DisplayImageOptions.Builder options;

        public PlaceEventsArrayAdapter(List<Event> events)
        {
            this.events=events;
            dbHelper=((PandaApplication)context.getApplicationContext()).getDbHelper();
            imageWidth= PandaUtility.getMaxImageWidthForCloudinary(ViewPlaceActivity.this);

            options = PandaImageHandler.createBuilderWithPlaceholder();
            // RGB_565 stores two bytes per pixel instead of four, and EXACTLY scales decoded
            // images to the target size.
            options.bitmapConfig(Bitmap.Config.RGB_565);
            options.imageScaleType(ImageScaleType.EXACTLY);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_event_simple, parent, false);
            return new EventListItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            if (viewHolder instanceof EventListItemViewHolder)
            {
                // Every bind queries the database for the event's default image and picks a
                // source: a bundled drawable, then an asset, then Cloudinary at device width with
                // lfill crop. No image sets the placeholder, while a query error leaves the
                // recycled row's previous image.
                Event event=events.get(position);

                try
                {
                    Image defaultImage = event.getDefaultImage(dbHelper);
                    if (defaultImage != null)
                    {
                        Drawable placeBg = PandaImageHandler.tryGetDrawableFromDrawables(context, defaultImage.imageUrl);
                        if (placeBg == null)
                        {
                            placeBg = PandaImageHandler.tryGetDrawableFromAssets(context, defaultImage.imageUrl);
                        }

                        if (placeBg != null)
                        {
                            ((EventListItemViewHolder) viewHolder).imageView.setImageDrawable(placeBg);
                        } else
                        {
                            PandaImageHandler.tryDisplayFromCloudinary(defaultImage.imageUrl,((EventListItemViewHolder)viewHolder).imageView,"lfill",imageWidth,0,options,true);
                        }
                    } else
                    {
                        ((EventListItemViewHolder)viewHolder).imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.placeholder_thumb));
                    }
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }

                ((EventListItemViewHolder)viewHolder).nameTextView.setText(event.name);
            }
        }

        @Override
        public int getItemCount()
        {
            // The count comes from the list given at construction; the adapter never reloads it.
            return events.size();
        }

        private class EventListItemViewHolder extends RecyclerView.ViewHolder
        {
            ImageView imageView;
            TextView nameTextView;

            public EventListItemViewHolder(View rootView)
            {
                super(rootView);
                this.imageView = (ImageView) rootView.findViewById(R.id.listitem_event_imageview);
                this.nameTextView = (TextView) rootView.findViewById(R.id.listitem_event_name_textview);
                PandaFontHelper.setFontToTextView(ViewPlaceActivity.this, this.nameTextView, PandaFontHelper.FontKind.REGULAR);

                rootView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Looks up the event by the holder's current adapter position at click
                        // time, so a recycled row opens the event it now shows.
                        Event event = events.get(getAdapterPosition());
                        if (event != null)
                        {
                            PandaUtility.openActivityWithAutoIdArgument(ViewPlaceActivity.this, EventActivity.class, event._id);
                        }
                    }
                });

            }
        }
    }
}
