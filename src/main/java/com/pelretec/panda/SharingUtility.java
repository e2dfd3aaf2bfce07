package com.pelretec.panda;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

/**
 * Shares a place or a group: fills the share_texts.json template for the content's type and sends
 * it through an ACTION_SEND chooser.
 */
public class SharingUtility {

    public enum ShareableContentType {
        PLACE,
        PLACEGROUP;

        /**
         * The key of the type's templates in share_texts.json.
         */
        public static String getStringKey(ShareableContentType type) {
            return type == PLACEGROUP ? "group" : "place";
        }
    }

    /**
     * The shared values by key: "name" and "URL".
     */
    public static class ShareableContentMap extends HashMap<String, String> {
    }

    public interface ShareableContent {
        ShareableContentMap getShareableContentMap();

        ShareableContentType getSharingContentType();
    }

    private final Activity mActivity;
    private final PandaSharingConfiguration mConfiguration;
    private final String mChooserTitle;
    private final String mSubject;

    public SharingUtility(Activity activity, PandaSharingConfiguration configuration, String chooserTitle, String subject) {
        mActivity = activity;
        mConfiguration = configuration;
        mChooserTitle = chooserTitle;
        mSubject = subject;
    }

    public void launchSharingIntent(ShareableContent content) {
        ShareableContentMap values = content.getShareableContentMap();
        String link = values.containsKey("URL") ? values.get("URL") : "";
        String text = mConfiguration.getSharingTextTemplateForContentLanguage(content.getSharingContentType())
                .replace("##LINK##", link);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        mActivity.startActivity(Intent.createChooser(intent, mChooserTitle));
    }
}
