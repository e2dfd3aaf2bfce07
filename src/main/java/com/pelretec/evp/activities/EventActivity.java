/*
 * Shows the detail screen for one event, loaded by the activity's auto-id argument; if it cannot
 * be loaded the screen closes before any view is built. onCreate sets the content view and theme
 * colours, then fills the title, dates, location, description and action buttons, in that order,
 * from the shared mEvent. The header image is loaded only after the first global layout pass. Taps
 * on the location open a linked place, an offline map or an external geo viewer. The favourite
 * button changes mEvent and writes it back to the database. Facebook app-event tracking is
 * switched on and off in onResume and onPause.
 */
package com.pelretec.evp.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.CloudinaryImageLoader;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.EventDaoImpl;
import com.pelretec.panda.model.EventDate;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.views.CollapsableLinearLayout;
import com.pelretec.panda.views.ExpandableTextView;
import com.pelretec.thirdparty.markdown.MarkdownProcessor;
import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.triptale.base.R;

/**
 * Implements ImageLoadingListener so that the universal image loader can report back when
 * setupViews loads the full-size image by URI.
 */
public class EventActivity extends PandaFragmentActivity implements ImageLoadingListener {

	/**
	 * Holds the event read once in onCreate. Every setup method and click handler dereferences it,
	 * so it is non-null whenever onCreate gets past its null check.
	 */
	private Event mEvent;
	/**
	 * Read once in onCreate. loadPlaceFullScreen uses it to choose between the offline map and an
	 * external map app.
	 */
	private boolean useOffline;

	private ImageView mImageView;
	/**
	 * Passed to Cloudinary as the requested image width in setupViews.
	 */
	private int imageViewWidth;
	/**
	 * Assigned only when the event has at least one date, so it stays null when the dates block is
	 * hidden.
	 */
	protected ImageButton mExpandButton;
	protected ExpandableTextView mEventDatesTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// If the query throws or finds no event, mEvent stays null and the screen closes.
			mEvent = getPandaDbHelper().getEventDao().queryForId(getAutoIdArgument());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// finish() does not stop onCreate by itself, so the return is needed; without it every
		// setup step would dereference a null event.
		if (mEvent == null) {
			finish();
			return;
		}

		// Label for screen tracking, built from the event name, e.g. "Events > EventView Jazz
		// Night".
		trackedViewName = "Events > EventView "+mEvent.name;

		// Must run before setupToolbar and every findViewById call below, since they look up views
		// in this layout.
		setContentView(R.layout.activity_event);
		
		setupToolbar(mEvent.name);
		
		// Setting image view width
		imageViewWidth = PandaUtility.getMaxImageWidthForCloudinary(this);
		// Setting background
		Boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
		// The theme_light boolean resource chooses between the light and dark background colours.
		int backgroundColorResourceId;
		if (lightTheme) {
			backgroundColorResourceId = R.color.light_theme_background;
		}
		else {
			backgroundColorResourceId = R.color.dark_theme_background;
		}
		View eventLayout =  findViewById(R.id.event_layout);
		eventLayout.setBackgroundResource(backgroundColorResourceId);
		
		// Setting card background
		int contentHolderBackgroundResourceId = R.color.view_place_background; 
		if (contentHolderBackgroundResourceId != 0) {
			View contentHolder = eventLayout.findViewById(R.id.event_content_holder);
			contentHolder.setBackgroundResource(contentHolderBackgroundResourceId);
		}

		// Check whether the offline map is used
		useOffline = PandaConfiguration.getInstance(this).loadsOfflineMap();

		// Set views
		
		setupEventImage();
		// setupEventDates may replace the layout params of the title view, so it must run after
		// setupTitle has set that view's text and colour.
		setupTitle();
		setupEventDates();
		setupLocation();
		setupDescription();
		setupActionButtons();
	}

	private void setupEventImage() {
		mImageView =  ((ImageView) findViewById(R.id.event_imageview));

		// setupViews runs on the first global layout callback, and the listener then removes
		// itself so the image is not reloaded on every later layout pass.
		ViewTreeObserver vto = mImageView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override 
			public void onGlobalLayout() {
				setupViews();

				ViewTreeObserver obs = mImageView.getViewTreeObserver();
				// removeOnGlobalLayoutListener exists only from API 16; older devices need the
				// deprecated name, which is why the warning is suppressed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}
			} 
		});

		// The image-count badge is always hidden, because this screen shows only the default
		// image.
		findViewById(MainActivity.ResourceNamed("id/event_images_number_container")).setVisibility(View.GONE);
	}
	
	private void setupTitle() {
		TextView textViewTitle = (TextView) findViewById(R.id.event_title);
		PandaFontHelper.setFontToTextView(this, textViewTitle, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
		textViewTitle.setText(mEvent.name);
		int titleColorResourceId = R.color.view_place_title; 
		if (titleColorResourceId != 0) {
			final int color = getResources().getColor(titleColorResourceId);
			textViewTitle.setTextColor(color);
		}
	}

	private void setupEventDates() {
		mEventDatesTextView = (ExpandableTextView) findViewById(R.id.event_dates);

		ImageView datesIcon = (ImageView) findViewById(R.id.event_dates_icon);
		datesIcon.setImageResource(MainActivity.ResourceNamed("drawable/icon_time"));

		// The size() call below assumes the DAO returns a list rather than null.
		List<EventDate> eventDates = getPandaDbHelper().getEventDao().getDatesForEvent(mEvent);
		// With no dates, the dates block is removed and the title gets fixed margins of 20 pixels
		// on the left, top and bottom, to make up for the missing block.
		if (eventDates.size() == 0)
		{
			View layout = findViewById(R.id.event_dates_layout);
			layout.setVisibility(View.GONE);

			TextView title = (TextView) findViewById(R.id.event_title);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins( 20, 20, 0, 20);
			title.setLayoutParams(params);
		}
		else {

			// Use a 12-hour time format if the system time format shows an AM/PM marker
			DateFormat df = android.text.format.DateFormat.getTimeFormat(this);
			final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
			final SimpleDateFormat timeFormat;
			// A system pattern such as "h:mm a" yields 12-hour output like "7:30 PM". Any pattern
			// without the "a" marker, or a format that is not a SimpleDateFormat, yields 24-hour
			// output like "19:30".
			if((df instanceof SimpleDateFormat) && ((SimpleDateFormat) df).toPattern().contains("a")) {
				timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault() );
			} else {
				timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault()  );
			}

			// Render the day and the time in the events' time zone
			String timezone = PandaConfiguration.getInstance(this).timezoneForEvents();
			// An empty or null setting leaves both formatters in the device's default time zone.
			if (!TextUtils.isEmpty(timezone)) {
				TimeZone tz = TimeZone.getTimeZone(timezone);
				dateFormat.setTimeZone(tz);
				timeFormat.setTimeZone(tz);
			}

			StringBuilder datesString = new StringBuilder();
			final String newLine = System.getProperty("line.separator");
			// Each date becomes one line, e.g. "Jun 3, 7:30 PM - 9:00 PM", or "Jun 3, 7:30 PM"
			// when there is no end time.
			for (EventDate eventDate : eventDates)
			{
				datesString.append(dateFormat.format(eventDate.startTime));
				datesString.append(", ");
				datesString.append(timeFormat.format(eventDate.startTime));
				if (eventDate.endTime != null)
				{
					datesString.append(" - ");
					datesString.append(timeFormat.format(eventDate.endTime));
				}
				datesString.append(newLine);
			}
			// Cuts the separator added after the last line. This branch only runs with at least
			// one date, so there is always a separator to remove.
			datesString.delete(datesString.length() - newLine.length(), datesString.length());

			mEventDatesTextView.setText(datesString);
			PandaFontHelper.setFontToTextView(this, mEventDatesTextView, PandaFontHelper.FontKind.REGULAR);
			// The text and the button layout use the same 350 ms duration so that they animate
			// together.
			mEventDatesTextView.setAnimationDuration(350L);

			final CollapsableLinearLayout expandButtonLayout = (CollapsableLinearLayout) findViewById(R.id.activity_event_expandbutton_layout);
			expandButtonLayout.setAnimationDuration(350L);

			// One listener serves the underlined link, the image button and the invisible button,
			// so all three collapse or expand the text and the button row in step.
			View.OnClickListener expandListener = new View.OnClickListener() {
				public void onClick(View view) {
					expandButtonLayout.toggleGone();
					mEventDatesTextView.toggle();
				}
			};

			TextView moreDatesTextView = (TextView) findViewById(R.id.activity_event_moredates);
			SpannableString content = new SpannableString(getResources().getString(R.string.more_dates));
			// The underline spans the whole string, so the label reads as a link.
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			moreDatesTextView.setText(content);
			moreDatesTextView.setOnClickListener(expandListener);

			mExpandButton = (ImageButton) findViewById(R.id.activity_event_expandbutton);
			mExpandButton.setOnClickListener(expandListener);
			
			final Button invisibleTextExpandButton = (Button) findViewById(R.id.activity_event_text_expandbutton);
			invisibleTextExpandButton.setOnClickListener(expandListener);
			// With fewer than 7 dates, up to 30 lines show and the expand controls are hidden.
			// With 7 or more, e.g. 10, only 5 lines show until the user expands them.
			if (eventDates.size() < 7){
				mEventDatesTextView.setMaxLines(30);
				expandButtonLayout.setVisibility(View.GONE);
				invisibleTextExpandButton.setVisibility(View.GONE);
			}
			else {
				mEventDatesTextView.setMaxLines(5);
				
			}
		}
	}

	private void setupDescription() {
		// A null note leaves the description view as the layout defines it. An empty note is set
		// as empty text, because markDownString returns it unchanged.
		if (mEvent.note != null) {		
			TextView textViewDescription = (TextView) findViewById(R.id.event_description);
			PandaFontHelper.setFontToTextView(this, textViewDescription, PandaFontHelper.FontKind.REGULAR);
			// Supports markdown and <html> styling
			textViewDescription.setText(Html.fromHtml(markDownString(mEvent.note)));
			// Lets links in the rendered HTML respond to taps.
			textViewDescription.setMovementMethod(LinkMovementMethod.getInstance());
			int descriptionColorResourceId = R.color.view_place_description; 
			if (descriptionColorResourceId != 0) {
				final int color = getResources().getColor(descriptionColorResourceId);
				textViewDescription.setTextColor(color);
			}
		}
	}

	private void setupLocation() {
		// Set address view
		View eventLocationLayout = findViewById(R.id.event_location_layout);
		ImageView placeIcon = (ImageView) eventLocationLayout.findViewById(R.id.event_address_icon);
		placeIcon.setImageResource(MainActivity.ResourceNamed("drawable/icon_venue_mini"));
		ImageView arrowIcon = (ImageView) eventLocationLayout.findViewById(R.id.event_address_arrow);
		arrowIcon.setImageResource(MainActivity.ResourceNamed("drawable/arrow_light"));


		TextView textViewPlaceName = (TextView) eventLocationLayout.findViewById(R.id.event_place_name);
		TextView textViewAddress = (TextView) eventLocationLayout.findViewById(R.id.event_address);
		PandaFontHelper.setFontToTextView(this, textViewPlaceName, PandaFontHelper.FontKind.REGULAR);
		PandaFontHelper.setFontToTextView(this, textViewAddress, PandaFontHelper.FontKind.REGULAR);

		// Trying to get place by event
		final EventDaoImpl eventDao = getPandaDbHelper().getEventDao();

		// Stores the places on mEvent itself, so the event object now carries them.
		mEvent.eventPlaces = eventDao.getEventPlaces(mEvent);

		Place eventPlace = null;

		// Uses the first linked place if there is one, otherwise the event's free-text address,
		// otherwise hides the location block and its divider.
		if (mEvent.eventPlaces != null && mEvent.eventPlaces.size() > 0)
		{
			eventPlace = mEvent.eventPlaces.get(0);  //support only first place for now
			textViewPlaceName.setText(eventPlace.name);
			textViewAddress.setText(eventPlace.addressString);
		}
		else if (!TextUtils.isEmpty(mEvent.addressString)) { // or address if place by event doesn't exist
			// if there are comma in address
			int indexOfFirstComma = mEvent.addressString.indexOf(',');

			// Splits at the first comma, e.g. "City Hall, 1 Main St, Springfield" gives the name
			// "City Hall" and the address "1 Main St, Springfield". If the comma is at index 0, or
			// there is no comma, the whole string becomes the name. "City Hall," leaves an empty
			// second part, so the address line is hidden.
			if (indexOfFirstComma > 0) {
				String addressPart1 = mEvent.addressString.substring(0, indexOfFirstComma);
				addressPart1 = addressPart1.trim();

				String addressPart2 = null;

				if (mEvent.addressString.length() > indexOfFirstComma) {
					addressPart2 = mEvent.addressString.substring(indexOfFirstComma + 1).trim();
				}

				textViewPlaceName.setText(addressPart1);
				if (!TextUtils.isEmpty(addressPart2)) {
					textViewAddress.setText(addressPart2);
				} else {
					textViewAddress.setVisibility(View.GONE);
				}
			} else {
				textViewPlaceName.setText(mEvent.addressString);
				textViewAddress.setVisibility(View.GONE);
			}
		} else {
			eventLocationLayout.setVisibility(View.GONE);
			findViewById(R.id.event_location_divider).setVisibility(View.GONE);
		}
		
		// Copied to a final local so the click listener can capture it. The listener is attached
		// even when the location block is hidden.
		final Place place = eventPlace;
		
		eventLocationLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no linked place, the tap falls back to a map centred on the event's own
				// coordinates.
				if (place == null) {
					loadPlaceFullScreen();
				} else {
					PandaUtility.openActivityWithAutoIdArgument(EventActivity.this, ViewPlaceActivity.class, place._id);
				}
			}
		});
	}
	
	private void setupActionButtons() {
		boolean showFavorite = PandaConfiguration.getInstance(this).isEventFavoritingEnabled();
		boolean showShare = PandaConfiguration.getInstance(this).isEventSharingEnabled();
		// When both features are off, the whole button row and its divider are removed. Otherwise
		// each button is shown or hidden on its own.
		if (!showFavorite && !showShare)
		{
			// Hiding both buttons
			View actionButtons = findViewById(R.id.event_action_buttons);
			actionButtons.setVisibility(View.GONE);
			View divider = findViewById(R.id.event_action_button_divider);
			divider.setVisibility(View.GONE);
		}
		else
		{
			// Either show or hide favorite button
			View eventActionButtonLeft = findViewById(R.id.event_action_button_left);
			if (showFavorite)
			{
				final TextView leftTextView = (TextView)eventActionButtonLeft.findViewById(R.id.centered_button_text_view);
				final ImageView leftImageView = (ImageView)eventActionButtonLeft.findViewById(R.id.centered_button_image_view);
				PandaFontHelper.setFontToTextView(this, leftTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);

				// The first label and icon reflect the stored favourite flag. The click handler
				// below repeats the same mapping after toggling it.
				if (mEvent.isFavorite) {
					leftTextView.setText(R.string.Favorited);
					leftImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_checkmark"));
				} else {
					leftTextView.setText(R.string.Favorite);
					leftImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_star"));
				}

				Button placeFavoriteButton = (Button) eventActionButtonLeft.findViewById(R.id.centered_button);
				placeFavoriteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Flips the flag in memory and updates the button before saving. If the
						// update throws, the exception is only printed and the in-memory flag and
						// button keep the new state.
						mEvent.isFavorite = !mEvent.isFavorite;

						if (mEvent.isFavorite) {
							leftTextView.setText(R.string.Favorited);
							leftImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_checkmark"));
						} else {
							leftTextView.setText(R.string.Favorite);
							leftImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_star"));
						}
						try {
							getPandaDbHelper().getEventDao().update(mEvent);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});
			}
			else
			{
				eventActionButtonLeft.setVisibility(View.GONE);
			}
			
			// Either show or hide share button
			View share = findViewById(R.id.event_action_button_right);
			if (showShare)
			{
				TextView shareTextView = (TextView)share.findViewById(R.id.centered_button_text_view);
				PandaFontHelper.setFontToTextView(this, shareTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
				shareTextView.setText(R.string.place_button_share);

				ImageView shareImageView = (ImageView)share.findViewById(R.id.centered_button_image_view);
				final int shareDrawable = MainActivity.ResourceNamed("drawable/icon_action_button");
				shareImageView.setImageResource(shareDrawable);

				Button shareButton = (Button) share.findViewById(R.id.centered_button);		
				
				// With no share link, the button is disabled and its text is drawn in the accent
				// colour lightened by a factor of 0.6.
				if (TextUtils.isEmpty(mEvent.shareLink)) {
					shareButton.setEnabled(false);
					int lighterAccentColor = PandaUtility.getLighterColor(getResources().getColor(R.color.theme_accent_color), 0.6f);
					shareTextView.setTextColor(lighterAccentColor);
					Drawable wrappedDrawable = DrawableCompat.wrap(getResources().getDrawable(shareDrawable));
					DrawableCompat.setTint(wrappedDrawable, lighterAccentColor);
				}
				else {
					shareButton.setEnabled(true);
					shareTextView.setTextColor(Color.WHITE);
					Drawable wrappedDrawable = DrawableCompat.wrap(getResources().getDrawable(shareDrawable));
					DrawableCompat.setTint(wrappedDrawable, Color.WHITE);
					
					// Sharing gets the whole event, so the sharing utility builds the shared
					// content itself.
					shareButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							getSharingUtility().launchSharingIntent(mEvent);
						}
					});
				}
			}
			else
			{
				share.setVisibility(View.GONE);
			}
		}
		
		// View booking action button if booking url was provided;
		View book = findViewById(R.id.event_action_button_booking);
		// The booking button does not depend on the favourite and share settings. Only an empty or
		// null booking link hides it.
		if (TextUtils.isEmpty(mEvent.bookingLink))
		{
			book.setVisibility(View.GONE);
		}
		else
		{
			final TextView bookTextView = (TextView)book.findViewById(R.id.centered_button_text_view);
			PandaFontHelper.setFontToTextView(this, bookTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
			bookTextView.setText(R.string.book_here);

			ImageView bookImageView = (ImageView)book.findViewById(R.id.centered_button_image_view);
			bookImageView.setVisibility(View.GONE);

			Button bookButton = (Button) book.findViewById(R.id.centered_button);
			bookButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String url = mEvent.bookingLink;
					if (!url.startsWith("http://") && !url.startsWith("https://"))
						url = "http://" + url;
					Intent browseIntent = new Intent(Intent.ACTION_VIEW);
					browseIntent.setData(Uri.parse(url));
					startActivity(browseIntent);
				}
			});
		}
	}

	/**
	 * Null or empty input is returned unchanged. Any other text is converted from Markdown to
	 * HTML, and the caller renders that HTML with Html.fromHtml.
	 */
	private String markDownString(String stringToMarkdown) {

		if (stringToMarkdown != null && !stringToMarkdown.equals("")) {
			MarkdownProcessor processor = new MarkdownProcessor();
			stringToMarkdown = processor.markdown(stringToMarkdown);
		}

		return stringToMarkdown;
	}

	private void loadPlaceFullScreen() {

		// The offline map opens only when there is no network and the offline map is enabled. In
		// every other case, including no network without an offline map, the geo intent is tried.
		if (!PandaUtility.isNetworkAvailable(this) && useOffline) {

			Intent intent = new Intent(this, OfflineMapActivity.class);
			intent.putExtra("title", mEvent.name);
			intent.putExtra("eventId", mEvent._id);
			startActivity(intent);

		} else {
			addressTapped();
		}
	}

	private void addressTapped() {

		// Locale.ENGLISH keeps a decimal point in the coordinates, and %f prints six decimals,
		// e.g. 48.2 and 16.37 give "geo:0,0?q=48.200000,16.370000(Name)", which asks a map app to
		// search at that point with the event name as label.
		String uriFormat = "geo:0,0?q=%f,%f(%s)";
		String uriString = String.format(Locale.ENGLISH, uriFormat, mEvent.latitude,
				mEvent.longitude, mEvent.name);
		Uri uri = Uri.parse(uriString);
		Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(i);
	}

	/**
	 * Picks the image source. An imageUrl matching a bundled drawable is shown directly. Any other
	 * imageUrl goes to Cloudinary. A null imageUrl is loaded from its full-size URI with this
	 * activity as listener. With no default image, the view is hidden.
	 */
	private void setupViews() {
		try {
			Image image = mEvent.getDefaultImage(getPandaDbHelper());
			if (image != null) {
				if (image.imageUrl != null) {
					Drawable imageDrawable = PandaImageHandler.tryGetDrawableFromDrawables(this, image.imageUrl);
					if (imageDrawable != null) {
						mImageView.setImageDrawable(imageDrawable);
					} else { // Look for image in Cloudinary

						Map<String, Object> attributes = new HashMap<String, Object> ();
						// Asks Cloudinary for an image as wide as imageViewWidth, using the
						// "lfill" crop mode.
						attributes.put("kCloudinaryWidthAttributeName", imageViewWidth);
						attributes.put("kCloudinaryCropModeAttributeName", "lfill");

						DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
						// The placeholder shows while loading and stays if loading fails. Results
						// are cached in memory and on disk for later visits.
						options.showImageOnLoading(R.drawable.placeholder_thumb);
						options.showImageOnFail(R.drawable.placeholder_thumb);
						options.resetViewBeforeLoading(false);
						options.cacheInMemory(true);
						options.cacheOnDisc(true);

						CloudinaryImageLoader.getInstance().displayImage("triptale", image.imageUrl, attributes, mImageView, options.build());
					}
				} else {
					// This is the only load started with this activity as listener, so the
					// callbacks below fire only on this path.
					ImageLoader.getInstance().displayImage(image.getFullsizeUriString(), mImageView, this);
				}
			} else {
				mImageView.setVisibility(View.GONE);
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Required by ImageLoadingListener. Start, failure and cancel need no handling here.
	 */
	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
		// Sets the bitmap, then resizes the view to fit the screen width. For example, a
		// 1080-pixel-wide screen and a 540x360 scaled bitmap give ratio 2.0, an expanded height of
		// 720 and a height of 480, with the width kept at 540. A square 500x500 bitmap on a
		// 1000-pixel screen gets width 1000 and height 666.
		mImageView.setImageBitmap(bitmap);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (bitmap != null) {
			int scaledHeight = bitmap.getScaledHeight(metrics);
			int scaledWidth = bitmap.getScaledWidth(metrics);

			float ratio = (float) metrics.widthPixels / scaledWidth;
			int imageViewHeightExpanded = (int) (scaledHeight * ratio);
			int imageViewHeightContracted = (int) (imageViewHeightExpanded * 0.6666667f);

			// The cast assumes the image view's parent in the layout is a FrameLayout.
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mImageView.getLayoutParams();
			if (scaledHeight == scaledWidth) // image is square
				layoutParams.width = imageViewHeightExpanded;
			else
				layoutParams.width = scaledWidth;
			layoutParams.height = imageViewHeightContracted;
			mImageView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	// Facebook analytics
	// ------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
		// Activates Facebook app-event logging only when getIdentifier finds the facebook_app_id
		// resource, i.e. returns a non-zero id. onPause deactivates it under the same check.
		if (getResources().getIdentifier("facebook_app_id", "strings", getPackageName()) != 0) {
			AppEventsLogger.activateApp(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getResources().getIdentifier("facebook_app_id", "strings", getPackageName()) != 0) {
			AppEventsLogger.deactivateApp(this);
		}
	}
}
