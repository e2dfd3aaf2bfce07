package com.pelretec.panda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelretec.evp.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import net.triptale.base.R;

/**
 * Utility class collecting some generally useful functionality for the application.
 */
public class PandaUtility {

    /**
     * Method checks if the network is available.
     * @return True if network connection is available, false otherwise.
     */
    public static boolean isNetworkAvailable(Context context) {

        // Reports true while a connection is still being set up, not only when it is fully
        // connected.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return ((activeNetworkInfo != null) &&
                (activeNetworkInfo.isConnectedOrConnecting()));
    }

    /**
     * Opens the specified activity and passes a unique ID argument with key
     * "content_autoid".
     * @param activityClass - Activity to open.
     * @param contentAutoId - Unique content ID to pass as argument.
     */
    public static void openActivityWithAutoIdArgument(
            Context context, Class<?> activityClass, int contentAutoId) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("content_autoid", contentAutoId);
        context.startActivity(intent);
    }

    /**
     * Opens the given URL in a native browser. The URL is specified as a String.
     *
     * @param stringURL - URL to open in the native browser.
     */
    public static void openURL(Context context, String stringURL) {

        String finalString = stringURL;
        if(!stringURL.startsWith("http://") && !stringURL.startsWith("https://"))
            finalString = "http://" + stringURL;

        PandaUtility.openURL(context, Uri.parse(finalString));
    }

    /**
     * Opens the given URL in a native browser. The URL must be in the form of URI.
     *
     * @param uri - URI to open in the native browser.
     */
    public static void openURL(Context context, Uri uri) {
        Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW);
        webBrowserIntent.setData(uri);

        context.startActivity(webBrowserIntent);
    }

    /**
     * Opens the business web site.
     */
    public static void openBusinessPage(Context context) {
        PandaUtility.openURL(context, context.getString(MainActivity.ResourceNamed("string/url_business_page")) );
    }

    /**
     * Retrieves the homescreen "more" module header bitmap.
     */
    public static Bitmap getMoreHeaderImage(Context context) {

        AssetManager assetManager = context.getAssets();

        Bitmap headerBitmap = null;

        try {
            InputStream ims = assetManager.open("more.png");
            headerBitmap = BitmapFactory.decodeStream(ims);
            ims.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return headerBitmap;
    }

    /**
     * Returns cache directory for the images.
     * @param context An activity context.
     * @return Returns a directory File object to use, or null if no external cache is available.
     */
    public static File getImageCacheDir(Context context) {

        File imageCacheDir = null;

        // Images are cached in the external cache directory, if available.
        File cacheDir = context.getApplicationContext().getExternalCacheDir();
        if (cacheDir != null) {
            imageCacheDir =
                    new File(cacheDir.getAbsolutePath() + "/images");
            imageCacheDir.mkdirs();
        }

        return imageCacheDir;
    }

    /**
     * Converts a string with HTML syntax to a spanned string ready for displaying.
     * @param originalString The HTML string to convert.
     * @return spanned A spanned string object.
     */
    public static Spanned spannedStringFromHtmlString(String originalString) {

        // Make sure that the string contains proper line breaks.
        originalString = originalString.replace("\n", "<br/>");

        // Convert HTML string to android spanned strings.
        return Html.fromHtml(originalString);
    }

    public static String urlForCurrentDensity(Context context, String orig_url) {
        String fileextension = "";
        String newImageUrl = orig_url;
        String newUrl3x = orig_url;
        String newUrl2x = orig_url;
        int lastdotpos = newImageUrl.lastIndexOf(".");
        // This looks for the last dot in the whole string, so a dot in a directory name also
        // counts when the file name has none.
        if (lastdotpos >= 0)
            fileextension = newImageUrl.substring(lastdotpos + 1, newImageUrl.length());
        if (lastdotpos >= 0)
            newImageUrl = (newImageUrl.substring(0, lastdotpos));
        String dot = "";
        if (lastdotpos >= 0)
            dot = ".";
        newUrl3x = newImageUrl + "@3x" + dot + fileextension;
        newUrl2x = newImageUrl + "@2x" + dot + fileextension;

        String result = orig_url;
        double density = context.getResources().getDisplayMetrics().density;
        // Below 1.5 the original URL is returned unchanged.
        if (density >= 3.0) {
            result = newUrl3x;
        }else if (density >= 1.5) {
            result = newUrl2x;
        }
        return result;
    }

    /**
     * The root asset listing is cached on the first call and reused for every later lookup.
     */
    static List<String> assetFiles = null;
    public static boolean assetFileExists(Context context, String name) {
        boolean result = false;
        try {
            if (assetFiles == null) {
                assetFiles = Arrays.asList(context.getResources().getAssets().list(""));
            }
            result = assetFiles.contains(name);
        } catch (IOException e) {

        }
        return result;
    }

    /**
     * Returns the density variant only if it exists in the asset root, and null otherwise. There
     * is no fallback to another size.
     */
    public static String assetFilenameForCurrentDensity(Context context, String orig_filename) {
        String fileextension = "";
        String newImageFilename = orig_filename;
        String newFilename3x = orig_filename;
        String newFilename2x = orig_filename;
        if (orig_filename == null)
            return null;
        String result = null;
        int lastdotpos = newImageFilename.lastIndexOf(".");
        if (lastdotpos >= 0)
            fileextension = newImageFilename.substring(lastdotpos + 1, newImageFilename.length());
        if (lastdotpos >= 0)
            newImageFilename = (newImageFilename.substring(0, lastdotpos));
        String dot = "";
        if (lastdotpos >= 0)
            dot = ".";
        newFilename3x = newImageFilename + "@3x" + dot + fileextension;
        newFilename2x = newImageFilename + "@2x" + dot + fileextension;
        int density = context.getResources().getDisplayMetrics().densityDpi;
        // Low and medium densities use the plain name, high and xhigh use @2x, and every other
        // density, including tvdpi and values between the buckets, uses @3x.
        switch (density){
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM: {
                if (assetFileExists(context, orig_filename))
                    result = orig_filename;
            }
            break;
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_XHIGH: {
                if (assetFileExists(context, newFilename2x))
                    result = newFilename2x;
            }
            break;
            default: //all other densities
                if (assetFileExists(context, newFilename3x))
                    result = newFilename3x;
            break;
        }

        return result;
    }

    /**
     * Method determines a formatted image filename for a given image URL. This is necessary
     * because image loader retrieves images asynchronously and if the same image is referenced under
     * different names from different collections, there is a risk of collision.
     *
     * @param imageURL Image URL to format.
     * @return The formatted image filename.
     */
    public static String getFormattedImageFilename(String imageURL) {
        if (imageURL == null)
            return imageURL;

        if (!imageURL.contains("/")) {
            return imageURL;
        }

        return imageURL.substring(imageURL.lastIndexOf("/") + 1);
    }

    /**
     * Determine maximum image width for Cloudinary. The value is used to determine how big the image needs to be to be displayed on the device.
     * The display width is converted to density independent pixels using the current device density.
     * @param activity Current activity to use for determining the screen width and density.
     * @return Image width in density independent pixels.
     */
    public static int getMaxImageWidthForCloudinary(Activity activity) {

        // Determine maximum display width and convert that to density independent pixels.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float density = activity.getResources().getDisplayMetrics().density;
        // For example, a 1080 px wide screen at density 3.0 gives 360.
        return (int) (size.x / density);
    }

    /**
     * Convenience method which sets up action bar in each activity according to Android design requirements.
     *
     * @param activity - Activity context to use.
     */
    @SuppressWarnings("deprecation")
    public static void setupHamburgerDrawable(
            AppCompatActivity activity) {

        ActionBar mActionBar = activity.getSupportActionBar();
        if( mActionBar != null ) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setIcon(R.drawable.ic_launcher);

            final Drawable upArrow = ContextCompat.getDrawable(activity, R.drawable.button_thin_hamburger);

            Bitmap finalBitmap;

            if (upArrow != null && upArrow.getIntrinsicWidth() > 0 && upArrow.getIntrinsicHeight() > 0)
            {
                // 50 extra pixels of width leave room for the 20 px left offset used below.
                finalBitmap = Bitmap.createBitmap(upArrow.getIntrinsicWidth() + 50, upArrow.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            }
            else // Something went wrong, could not get a valid drawable, or it could not be rendered
                finalBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(finalBitmap);
            // The drawable is drawn starting 20 px from the left, which leaves padding before the
            // icon.
            upArrow.setBounds(20, 0, upArrow.getIntrinsicWidth() + 20, canvas.getHeight());
            upArrow.draw(canvas);

            Drawable drawnDrawable = new BitmapDrawable(activity.getResources(), finalBitmap);

            // API 18 and later set the indicator directly. Older versions replace the image in the
            // home view's layout.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                activity.getSupportActionBar().setHomeAsUpIndicator(drawnDrawable);
            }else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                ViewGroup homeLayout = (ViewGroup) activity.findViewById(android.R.id.home).getParent();
                ImageView up = (ImageView) homeLayout.getChildAt(0);
                up.setImageDrawable(drawnDrawable);
            }else {
                ImageView up = (ImageView) activity.findViewById(MainActivity.ResourceNamed("id/up"));
                up.setImageDrawable(drawnDrawable);
            }
        }
    }

    /**
     * Utility method for convenience formatting of distances specified
     * in meters. The designed behavior is as follows:
     * - distances below 1km are rounded to 10 meters
     * - distances below 10km are shown in km with one decimal
     * - distances of 10km or more are shown in whole km.
     * @param distance - Distance in meters.
     * @return The formatted distance string.
     */
    public static String formatDist(float distance) {

        String strDist;

        if(distance < 1000) {
            // 5 is added before rounding to tens. For example, 123 m gives 13 and is shown as
            // "130m", and 995 m is shown as "1000m".
            double meters_round10 = (Math.round((distance + 5) / 10.0) * 10.0);
            strDist = (int)meters_round10 + "m";
        } else if(distance < 10000) {
            // For example, 2345 m is shown as "2.3km".
            strDist = formatDec((float) (distance / 1000), 1) + "km";
        } else {
            // This truncates, so 15900 m is shown as "15km".
            strDist = (int) (distance / 1000) + "km";
        }

        return strDist;
    }

    /**
     * Formats a float number to string representation with a specified precision.
     * @param val - Number to format.
     * @param dec - Number precision.
     * @return - String representation of the number.
     */
    private static String formatDec(float val, int dec) {

        // The fraction is truncated rather than rounded. For example, val 2.39 with dec 1 gives
        // "2.3".
        int factor = (int)Math.pow(10, dec);

        int front = (int)(val);
        // The back part is not zero-padded, so with dec 2 a value of 1.05 gives "1.5".
        int back  = (int)Math.abs(val * (factor)) % factor;

        return front + "." + back;
    }

    public static int getLighterColor(int inputColor, float pct) {
        float[] hsv = new float[3];

        // Convert the specified color to HSV.
        Color.colorToHSV(inputColor, hsv);

        // Brightness moves toward 1 by the factor pct. For example, v 0.4 with pct 0.5 gives 0.7,
        // and pct 0 gives full brightness.
        hsv[2] = 1 - (1-hsv[2])*pct;    // 1-pct<v<1
        return Color.HSVToColor(hsv);   // Result of increasing value
    }
}
