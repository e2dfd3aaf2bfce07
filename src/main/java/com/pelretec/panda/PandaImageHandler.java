/*
 * Static helpers that find images by filename in assets or drawable resources, or fetch remote
 * images through CloudinaryImageLoader and Universal Image Loader. Asset lookups pick a
 * density-specific filename through PandaUtility unless the name already carries an @2x or @3x
 * suffix; drawable lookups strip the extension to get a resource name. Remote loads build a size
 * and crop map with setCloudinaryAttributes and display options from the builder helpers, which
 * add a fade-in, caching and an optional placeholder. Most lookups return null on failure instead
 * of throwing.
 */
package com.pelretec.panda;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.api.BaseAPI;
import com.pelretec.panda.blockSettings.PandaPlacesBlockSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.triptale.base.R;

public class PandaImageHandler {
    /**
     * Null when imgURL is null or no bitmap can be decoded; wrapping with the context's resources
     * lets the drawable use the display density.
     */
    public static Drawable tryGetDrawableFromAssets(Context context, String imgURL) {
        Drawable result = null;
        if (imgURL != null) {
            Bitmap bitmap = tryGetBitmapFromAssets(context, imgURL);
            if (bitmap != null) {
                result = new BitmapDrawable(context.getResources(), bitmap);
            }
        }
        return result;
    }

    public static Bitmap tryGetBitmapFromAssets(Context context, String imgURL) {
        Bitmap result = null;
        if (imgURL != null) {
            String filenameNormal = null;
            // Names already carrying @2x or @3x are opened as given; others are reformatted and
            // mapped to the variant for the current density, and a null result skips the lookup.
            if (imgURL.contains("@2x") || imgURL.contains("@3x")) {
                filenameNormal = imgURL;
            } else {
                filenameNormal = PandaUtility.assetFilenameForCurrentDensity(context.getApplicationContext(), PandaUtility.getFormattedImageFilename(imgURL));
            }

            if (filenameNormal != null) {
                AssetManager assetManager = context.getAssets();

                InputStream iStream;
                try {
                    // A missing asset throws IOException, which is logged and leaves the result
                    // null; decodeStream also returns null for data it cannot decode.
                    iStream = assetManager.open(filenameNormal);
                    result = BitmapFactory.decodeStream(iStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static BitmapDescriptor tryGetBitmapDescriptorFromAssets(Context context, String mapMarkerFilename) {
        BitmapDescriptor result = null;
        String filenameNormal = PandaUtility.assetFilenameForCurrentDensity(context.getApplicationContext(), PandaUtility.getFormattedImageFilename(mapMarkerFilename));
        if (filenameNormal != null) {
            // Find the marker in assets.
            result = BitmapDescriptorFactory.fromAsset(filenameNormal);
        }
        return result;
    }

    /**
     * Strips any directory and the extension: "images/icon_home.png" becomes "icon_home", and a
     * name without a dot is used whole. Field names are lowercased before comparing but
     * drawableName is not, so only a lowercase name can match.
     */
    public static Drawable tryGetDrawableFromDrawables(Context context, String resourceFilename) {
        if (resourceFilename == null)
            return null;
        Drawable image = null;
        Field[] drawables = R.drawable.class.getFields();
        String drawableName = null;

        int indexOfDot = resourceFilename.lastIndexOf(".");
        int indexOfSlash = resourceFilename.lastIndexOf("/");
        if (indexOfDot >= 0) {
            drawableName = resourceFilename.substring(indexOfSlash+1, indexOfDot);
        } else {
            drawableName = resourceFilename;
        }


        for (Field field : drawables) {
            try {
                String fieldName = field.getName();
                // The field scan only confirms that the name exists; the resource id itself comes
                // from getIdentifier.
                if (fieldName.toLowerCase().equals(drawableName)) {
                    image = context.getResources().getDrawable(context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName()));
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return image;
    }

    /**
     * Only the extension is removed, with no directory stripping, so callers pass a bare file
     * name. An unknown name gives resId 0, and decodeResource then returns null.
     */
    public static Bitmap tryGetBitmapFromDrawables(Context context, String resourceFilename) {
        if (resourceFilename == null)
            return null;
        Bitmap image = null;
        String drawableName = null;

        int indexOfDot = resourceFilename.lastIndexOf(".");
        if (indexOfDot >= 0) {
            drawableName = resourceFilename.substring(0, indexOfDot);
        } else {
            drawableName = resourceFilename;
        }

        int resId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        image = BitmapFactory.decodeResource(context.getResources(), resId);

        return image;
    }

    /**
     * The caller's builder wins when given, and showPlaceholderImage is then ignored; an empty
     * attribute map is passed as null.
     */
    public static void tryDisplayFromCloudinary(String imageUrl, ImageView targetImageView, String cropMode, int targetWidth, int targetHeight, DisplayImageOptions.Builder displayOptionsBuilder, boolean showPlaceholderImage, final ImageLoadingListener loadingListener) {
        Map<String, Object> optionsMap = setCloudinaryAttributes(targetWidth, targetHeight, cropMode);

        DisplayImageOptions.Builder builder;
        if (displayOptionsBuilder == null) {
            if (showPlaceholderImage) {
                builder = createBuilderWithPlaceholder();
            } else {
                builder = createBuilderNoPlaceholder();
            }
        } else
            builder = displayOptionsBuilder;

        CloudinaryImageLoader.getInstance().displayImage("triptale",
                                                         imageUrl,
                                                         (optionsMap.size() > 0) ? optionsMap : null,
                                                         targetImageView,
                                                         builder.build(),
                                                         loadingListener);
    }

    public static void tryDisplayFromCloudinary(String imageUrl, ImageView targetImageView, String cropMode, int targetWidth, int targetHeight, DisplayImageOptions.Builder displayOptionsBuilder, boolean showPlaceholderImage) {
        tryDisplayFromCloudinary(imageUrl, targetImageView, cropMode, targetWidth, targetHeight, displayOptionsBuilder, showPlaceholderImage, null);
    }

    /**
     * The URL first goes through BaseAPI.serverUrl. Without a placeholder, the loader's default
     * options are used instead of createBuilderNoPlaceholder, so this path does not set the
     * fade-in or caching explicitly.
     */
    public static void tryDisplayFromGenericLoader(String imageUrl, ImageView targetImageView, boolean withPlaceholder) {
        imageUrl = BaseAPI.serverUrl(imageUrl);
        if (withPlaceholder) {
            DisplayImageOptions.Builder builder;
            builder = createBuilderWithPlaceholder();
            ImageLoader.getInstance().displayImage(imageUrl, targetImageView, builder.build());
        } else {
            ImageLoader.getInstance().displayImage(imageUrl, targetImageView);
        }
    }

    /**
     * Loads synchronously, on the calling thread, with the loader's default options, and returns
     * the image, or null when the load fails.
     */
    public static Bitmap tryLoadFromCloudinary(String imageUrl, String cropMode, int targetWidth, int targetHeight) {
        // Uses the same attribute map as tryDisplayFromCloudinary; CloudinaryImageLoader only
        // assembles the URL, and ImageLoader fetches it directly.
        Map<String, Object> optionsMap = setCloudinaryAttributes(targetWidth, targetHeight, cropMode);

        return ImageLoader.getInstance().loadImageSync(CloudinaryImageLoader.getInstance().assembleUrl("triptale",
                imageUrl,
                (optionsMap.size() > 0) ? optionsMap : null));
    }

    /**
     * The cast requires the module to resolve to PandaPlacesBlockSettings, which
     * blockSettingsForModuleId builds only for "places" or "favorites" types; any other type
     * throws ClassCastException. The result is null for an unknown module or a missing header
     * bitmap.
     */
    public static Bitmap tryGetBitmapFromBlockSettings(String moduleId) {
        Bitmap result = null;
        PandaPlacesBlockSettings blockSettings = (PandaPlacesBlockSettings) PandaConfiguration.getInstance(PandaApplication.getContext()).moduleConfiguration.blockSettingsForModuleId(moduleId);
        if (blockSettings != null) {
            if (blockSettings.groupedPlacesHeaderBitmap() != null) {
                result = blockSettings.groupedPlacesHeaderBitmap();
            }
        }
        return result;
    }

    /**
     * Only positive sizes and a non-null crop mode are added. Example: (300, 0, "fill") gives
     * width 300 and crop "fill" with no height; (0, 0, null) gives an empty map, which the callers
     * turn into null.
     */
    public static Map<String, Object> setCloudinaryAttributes(int targetWidth, int targetHeight, String cropMode) {
        Map<String, Object> attributeDictionary = new HashMap<String,Object>();

        if (targetWidth > 0) {
            attributeDictionary.put("kCloudinaryWidthAttributeName", targetWidth);
        }
        if (targetHeight > 0) {
            attributeDictionary.put("kCloudinaryHeightAttributeName", targetHeight);
        }
        if (cropMode != null) {
            attributeDictionary.put("kCloudinaryCropModeAttributeName", cropMode);
        }


        return attributeDictionary;
    }

    public static DisplayImageOptions.Builder createBuilderNoPlaceholder() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        // Fades in over 150 ms for images coming from the network or disk, but not from the memory
        // cache.
        builder.displayer(new FadeInBitmapDisplayer(150, true, true, false));

        // The view keeps its previous image until the new one arrives, unless a loading
        // placeholder is set.
        builder.resetViewBeforeLoading(false);

        builder.cacheInMemory(true);
        builder.cacheOnDisc(true);

        return builder;

    }

    public static DisplayImageOptions.Builder createBuilderWithPlaceholder() {
        DisplayImageOptions.Builder builder = createBuilderNoPlaceholder();
        // Starts from the no-placeholder builder, so the fade-in and caching carry over; the same
        // placeholder is shown while loading and after a failure.
        builder.showImageOnLoading(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
        builder.showImageOnFail(MainActivity.ResourceNamed("drawable/placeholder_thumb"));

        return builder;
    }
}
