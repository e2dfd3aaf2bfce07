/*
 * Fills the rows of a list of place groups, each showing the group's name, an image and the length
 * of its first route. getView keeps each row's holder in the row's tag, so view lookups and font
 * setup happen only when a row is first inflated and are reused for recycled rows. The image name
 * is tried against app drawables, then assets, and only when neither has it is it handed to the
 * Cloudinary loader. The first child route is reloaded through the application's database helper
 * before its length is written into the row.
 */
package com.pelretec.evp.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;

import net.triptale.base.R;

public class RouteItemArrayAdapter extends ArrayAdapter{

    /**
     * Kept for inflation and passed to the image and font helpers, which need a context.
     */
    Context context;
    LayoutInflater layoutInflater;

    /**
     * The list must hold PlaceGroup objects, because getView casts every item to that type.
     */
    public RouteItemArrayAdapter(Context context, int resourceId,
                                 ArrayList<PlaceGroup> objects) {
        super(context, resourceId, objects);
        this.context = context;
        this.layoutInflater  = LayoutInflater.from(this.context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //ViewHolder pattern
        View view = convertView;
        RouteListItemViewHolder viewHolder = null;
        // A row is inflated only when the list offers no recycled view; the length icon is set
        // once here, since a recycled row keeps it.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.listitem_route, parent, false);

            ImageView imageView = (ImageView) view.findViewById(R.id.listitem_route_lenght_imageview);
            imageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_length"));

            viewHolder = new RouteListItemViewHolder(context, view);
            view.setTag(viewHolder);
        }
        else {
            // A recycled row carries the holder that was stored as its tag when it was inflated.
            viewHolder = (RouteListItemViewHolder)view.getTag();
        }

        // The helper comes from the application object, so the adapter holds no database state of
        // its own.
        PandaDbHelper dbHelper = ((PandaApplication)context.getApplicationContext()).getDbHelper();


        PlaceGroup placeGroup = (PlaceGroup) getItem(position);
        viewHolder.nameTextView.setText(placeGroup.name);

        //populate image from local resources or from the server
        String imgURL = null;

        if (placeGroup.imageFilename != null) {
            imgURL = placeGroup.imageFilename;
        }

        if (imgURL != null) {
            //check drawables
            Bitmap btm = PandaImageHandler.tryGetBitmapFromDrawables(context, imgURL);

            // Assets are tried only after the drawables lookup returns null.
            if (btm == null) {
                //check assets
                btm = PandaImageHandler.tryGetBitmapFromAssets(context, imgURL);
            }

            // Only a name found in neither drawables nor assets reaches the remote loader, which
            // fills the image view itself.
            if (btm != null) {
                //It was found locally so we load it
                viewHolder.imageView.setImageBitmap(btm);
            }
            else {

                //go to cloudinary to find it
                PandaImageHandler.tryDisplayFromCloudinary(
                        imgURL,
                        viewHolder.imageView,
                        "lfill",
                        0, 0,
                        null, true
                );
            }

        }
        else {
            // A recycled row must not keep the image of the group it showed before.
            viewHolder.imageView.setImageDrawable(null);
        }

        try {
            // Only the first child route is shown; refresh reloads it from the database before its
            // length is read, and a group with no routes leaves the length text as it was.
            if (placeGroup.childRoutes.toArray().length > 0) {
                Route  route = (Route)placeGroup.childRoutes.toArray()[0];
                dbHelper.getRouteDao().refresh(route);
                viewHolder.lenghtTextView.setText(route.lengthString());
            }
        }
        catch (SQLException E) {
            // A database error is printed and the row is still returned, with its length text left
            // unchanged.
            E.printStackTrace();
        }

        return view;
    }

    /**
     * Turns the part after the last slash into the asset file for the current screen density, so
     * "img/route.png" is looked up as the density's file for "route.png"; returns null when no
     * file name results or the asset cannot be opened.
     */
    private Bitmap tryLoadFromAssets(String imgURL) {
        String filenameNormal;

        Bitmap imgBtm = null;

        if (imgURL.contains("/")) {
            filenameNormal = PandaUtility.assetFilenameForCurrentDensity(context, imgURL.substring(imgURL.lastIndexOf("/")+1));
        }
        else {
            filenameNormal = PandaUtility.assetFilenameForCurrentDensity(context, imgURL);
        }

        if (filenameNormal != null) {

            AssetManager assetManager = context.getAssets();

            try {
                InputStream iStream = assetManager.open(filenameNormal);
                imgBtm = BitmapFactory.decodeStream(iStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imgBtm;
    }


    /**
     * Holds one row's views; ids are resolved by name through MainActivity, and fonts are applied
     * here once rather than on each getView.
     */
    private static class RouteListItemViewHolder {
        ImageView imageView;
        TextView nameTextView;
        TextView lenghtTextView;


        private RouteListItemViewHolder(Context context, View rootView) {
            this.imageView = (ImageView) rootView.findViewById(MainActivity.ResourceNamed("id/listitem_route_imageview"));
            this.nameTextView = (TextView) rootView.findViewById(MainActivity.ResourceNamed("id/listitem_route_name_text"));
            PandaFontHelper.setFontToTextView(context, this.nameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
            this.lenghtTextView = (TextView) rootView.findViewById(MainActivity.ResourceNamed("id/listitem_route_lenght_text"));
            PandaFontHelper.setFontToTextView(context, this.lenghtTextView, PandaFontHelper.FontKind.REGULAR);

        }

    }

}
