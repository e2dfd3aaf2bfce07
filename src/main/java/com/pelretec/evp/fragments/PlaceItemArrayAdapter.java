/*
 * Renders Place objects as list rows showing a thumbnail, name, tags or group name, distance,
 * price and a favourite mark. getView reuses a view holder kept in each row's tag and sets or
 * resets every field on each call, because recycled rows still show the previous place. The
 * thumbnail comes from a bundled drawable, then from assets, then from a Cloudinary download at a
 * width computed once. A PlacesDistanceInfo decides whether distances are shown at all.
 */
package com.pelretec.evp.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.sql.SQLException;
import java.util.List;

import net.triptale.base.R;

public class PlaceItemArrayAdapter extends ArrayAdapter implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private Context mContext;
    private LayoutInflater mInflater;
    private PlacesDistanceInfo mPlacesInfoProvider;
    /**
     * Computed once in the constructor and used for every Cloudinary request.
     */
    private int imageWidth;
    /**
     * Download options shared by every row, set to a placeholder, 16-bit bitmaps and exact
     * scaling.
     */
    private DisplayImageOptions.Builder options;

    public PlaceItemArrayAdapter(Context context, int resource, List<Place> places, PlacesDistanceInfo placesProvider) {
        super(context, resource, places);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mPlacesInfoProvider = placesProvider;

        // Casts the context, so the adapter must be built with an Activity.
        imageWidth = PandaUtility.getMaxImageWidthForCloudinary((Activity) context);
        options = PandaImageHandler.createBuilderWithPlaceholder();
        options.bitmapConfig(Bitmap.Config.RGB_565); // less memory per bitmap
        options.imageScaleType(ImageScaleType.EXACTLY);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Gets the database helper from the application, so the application must be a
        // PandaApplication.
        PandaDbHelper dbHelper = ((PandaApplication)mContext.getApplicationContext()).getDbHelper();

        final Place place = (Place) getItem(position);

        PlaceListItemViewHolder vh;
        if (v == null) {
            v = mInflater.inflate(R.layout.listitem_place, parent, false);
            vh = new PlaceListItemViewHolder(mContext, v);
            v.setTag(vh);
        } else {
            vh = (PlaceListItemViewHolder) v.getTag();
        }


        try {
            // Looks up the place's default image and tries the drawable resources, then assets,
            // and only then downloads it; a place with no image gets the placeholder thumbnail.
            Image defaultImage = place.getDefaultImage(dbHelper);

            if (defaultImage != null) {
                Drawable placeBg = PandaImageHandler.tryGetDrawableFromDrawables(mContext, defaultImage.imageUrl);
                if(placeBg == null){
                    placeBg = PandaImageHandler.tryGetDrawableFromAssets(mContext, defaultImage.imageUrl);
                }

                if(placeBg != null){
                    vh.imageView.setImageDrawable(placeBg);
                }else{
                    PandaImageHandler.tryDisplayFromCloudinary(defaultImage.imageUrl, vh.imageView, "lfill", imageWidth, 0, options, true);
                }

            } else {
                //default
                vh.imageView.setImageDrawable(mContext.getResources().getDrawable(MainActivity.ResourceNamed("drawable/placeholder_thumb")));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        vh.nameTextView.setText(place.name);

        // Non-blank tags win over the group name; whitespace-only tags such as "  " fall through
        // to the group lookup, and with no group found the text is cleared.
        if(place.tags != null && place.tags.trim().length() > 0){
            vh.groupNameTextView.setText(place.tags);

        }else{
            PlaceGroup placegroup;
            placegroup = dbHelper.getPlaceDao().getOnlyPlaceGroup(place);
            
            if(placegroup != null){
                vh.groupNameTextView.setText(placegroup.name);
            }else{
                vh.groupNameTextView.setText("");
            }
        }


        // A distance of zero or less counts as unknown and clears the text. Visibility then
        // follows the text, so the walk icon and the distance show or hide together; for example,
        // a distance of 0 hides both.
        if(mPlacesInfoProvider.shouldDisplayDistance()) {
            float dist = place.getDistanceToLastLocation();
            if (dist > 0){
                String distString = PandaUtility.formatDist(dist);
                vh.distanceTextView.setText(distString);
            } else {
                vh.distanceTextView.setText("");
            }

            if (vh.distanceTextView.getText().equals("")) {
                if(vh.distanceTextView.getVisibility() == View.VISIBLE){
                    vh.distanceTextView.setVisibility(View.GONE);
                    vh.distanceImageView.setVisibility(View.GONE);
                }
            } else {
                if(vh.distanceTextView.getVisibility() != View.VISIBLE) {
                    vh.distanceTextView.setVisibility(View.VISIBLE);
                    vh.distanceImageView.setVisibility(View.VISIBLE);
                }
            }
        }else{
            if(vh.distanceTextView.getVisibility() == View.VISIBLE) {
                vh.distanceTextView.setVisibility(View.GONE);
                vh.distanceImageView.setVisibility(View.GONE);
            }
        }

        // An empty price string hides the price view; otherwise the view is shown and filled in.
        String priceString = place.getPriceWithFormat(mContext);
        if(priceString.equals("")){
            if(vh.priceTextView.getVisibility() == View.VISIBLE){
                vh.priceTextView.setVisibility(View.GONE);
            }
        }else{
            if(vh.priceTextView.getVisibility() != View.VISIBLE){
                vh.priceTextView.setVisibility(View.VISIBLE);
            }
            vh.priceTextView.setText(priceString);
        }

        // Set on every call, with no state check, so recycled rows always match the current place.
        if (place.isFavorite) {
            vh.favoriteImageView.setVisibility(View.VISIBLE);
        } else {
            vh.favoriteImageView.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Asked once per row, on every getView call.
     */
    public interface PlacesDistanceInfo{
        boolean shouldDisplayDistance();
    }

    /**
     * Built once per inflated row: it finds each view through MainActivity.ResourceNamed, applies
     * the fonts and sets the distance icon, so none of this repeats when the row is recycled.
     */
    private static class PlaceListItemViewHolder {
        ImageView imageView;
        TextView nameTextView;
        TextView groupNameTextView;
        TextView distanceTextView;
        TextView priceTextView;
        ImageView favoriteImageView;
        View placeGroupColorView;
        ImageView distanceImageView;

        private PlaceListItemViewHolder(Context context, View view){
            imageView = (ImageView) view.findViewById(MainActivity.ResourceNamed("id/listitem_place_imageview"));
            nameTextView = (TextView) view.findViewById(MainActivity.ResourceNamed("id/listitem_place_name_textview"));
            PandaFontHelper.setFontToTextView(context, nameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
            groupNameTextView = (TextView) view.findViewById(MainActivity.ResourceNamed("id/listitem_place_group_name_textview"));
            PandaFontHelper.setFontToTextView(context, groupNameTextView, PandaFontHelper.FontKind.REGULAR);
            distanceTextView = (TextView) view.findViewById(MainActivity.ResourceNamed("id/listitem_place_distance_textview"));
            PandaFontHelper.setFontToTextView(context, distanceTextView, PandaFontHelper.FontKind.REGULAR);
            priceTextView = (TextView) view.findViewById(MainActivity.ResourceNamed("id/listitem_place_price_textview"));
            PandaFontHelper.setFontToTextView(context, priceTextView, PandaFontHelper.FontKind.REGULAR);
            favoriteImageView = (ImageView) view.findViewById(MainActivity.ResourceNamed("id/listitem_place_favorite_imageview"));
            placeGroupColorView = view.findViewById(MainActivity.ResourceNamed("id/listitem_place_group_color_view"));
            distanceImageView = (ImageView) view.findViewById(MainActivity.ResourceNamed("id/listitem_place_icon_walk"));

            distanceImageView.setImageResource(MainActivity.ResourceNamed("drawable/ic_distance"));
        }
    }
}
