/*
 * Turns an image id into a delivery URL and hands it to Universal Image Loader's singleton.
 * assembleUrl joins the server base, the cloud name, an optional transformation segment built from
 * width, height and crop attributes, and the id. Every display and load overload goes through
 * assembleUrl, and the class keeps no per-request state.
 */
package com.pelretec.panda;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelretec.panda.api.BaseAPI;

import java.util.Map;

/**
 * Builds the image host's URL for an image id, a cloud name and the size and crop attributes, and
 * hands the loading to Universal Image Loader.
 */
public class CloudinaryImageLoader {

    /**
     * Keys looked up in the attributes map; each found value is appended through its string form.
     */
    public static final String kCloudinaryWidthAttributeName = "kCloudinaryWidthAttributeName";
    public static final String kCloudinaryHeightAttributeName = "kCloudinaryHeightAttributeName";
    public static final String kCloudinaryCropModeAttributeName = "kCloudinaryCropModeAttributeName";

    /**
     * Used only after passing through BaseAPI.serverUrl.
     */
    public static final String IMAGE_HOST_URL = "https://res.cloudinary.com";

    private static CloudinaryImageLoader sharedInstance;

    public static CloudinaryImageLoader getInstance() {
        // Created on the first call and reused after that.
        if (sharedInstance == null) {
            sharedInstance = new CloudinaryImageLoader();
        }
        return sharedInstance;
    }

    public CloudinaryImageLoader() {
    }

    /**
     * E.g. cloud "triptale", id "abc.jpg", width 300 and crop "fill" give
     * https://res.cloudinary.com/triptale/image/upload/w_300,c_fill/abc.jpg.
     */
    public String assembleUrl(String cloudName, String imageId, Map<String, ?> attributes) {
        StringBuilder transformation = new StringBuilder();
        // A null map gives no transformation segment; parameters always come in width, height,
        // crop order, whatever the map's order.
        if (attributes != null) {
            appendParameter(transformation, "w_", attributes.get(kCloudinaryWidthAttributeName));
            appendParameter(transformation, "h_", attributes.get(kCloudinaryHeightAttributeName));
            appendParameter(transformation, "c_", attributes.get(kCloudinaryCropModeAttributeName));
        }
        // The slash is added only after at least one parameter, so with none the URL is
        // .../image/upload/abc.jpg.
        if (transformation.length() > 0) {
            transformation.append('/');
        }
        return String.format("%s/%s/image/upload/%s%s", BaseAPI.serverUrl(IMAGE_HOST_URL), cloudName, transformation, imageId);
    }

    private static void appendParameter(StringBuilder transformation, String prefix, Object value) {
        if (value != null) {
            // A comma goes only between parameters: width 300 and height 200 give "w_300,h_200",
            // and a null value is skipped.
            transformation.append(transformation.length() > 0 ? "," : "").append(prefix).append(value);
        }
    }

    public void displayImage(String cloudName, String imageId, Map<String, ?> attributes, ImageView imageView) {
        displayImage(cloudName, imageId, attributes, imageView, null, null);
    }

    public void displayImage(String cloudName, String imageId, Map<String, ?> attributes, ImageView imageView, DisplayImageOptions options) {
        displayImage(cloudName, imageId, attributes, imageView, options, null);
    }

    public void displayImage(String cloudName, String imageId, Map<String, ?> attributes, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(assembleUrl(cloudName, imageId, attributes), imageView, options, listener);
    }

    public void loadImage(String cloudName, String imageId, Map<String, ?> attributes, ImageLoadingListener listener, DisplayImageOptions options) {
        // This method takes the listener before the options, while ImageLoader.loadImage takes
        // them the other way round.
        ImageLoader.getInstance().loadImage(assembleUrl(cloudName, imageId, attributes), options, listener);
    }
}
