/*
 * Loads one stored Instagram image by the id argument from the base activity and fills the layout
 * with it. The toolbar title and username, the photo (through the generic image loader), the
 * caption, a formatted like count, and one plain TextView per comment are filled in that order.
 */
package com.pelretec.evp;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.model.InstagramComment;
import com.pelretec.panda.model.InstagramImage;

import java.sql.SQLException;

import net.triptale.base.R;

/**
 * Shows one photo of the hashtag wall from the local database (content_autoid is its _id): the
 * photo, its user, caption, likes and comments.
 */
public class InstagramItemActivity extends PandaFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram_item);

        InstagramImage image = null;
        try {
            // The database query runs before any view is touched, and the id comes from
            // getAutoIdArgument in the base activity.
            image = getPandaDbHelper().getInstagramImageDao().queryForId(getAutoIdArgument());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        setupToolbar(image.username);
        PandaImageHandler.tryDisplayFromGenericLoader(image.imageUrl, (ImageView) findViewById(R.id.instagram_item_image), true);
        ((TextView) findViewById(R.id.instagram_item_username)).setText(image.username);
        ((TextView) findViewById(R.id.instagram_item_caption)).setText(image.caption);
        ((TextView) findViewById(R.id.instagram_item_likes)).setText(getString(R.string.instagram_likes, image.likesCount));

        LinearLayout comments = (LinearLayout) findViewById(R.id.instagram_item_comments);
        // With no comments the container stays empty; each comment becomes one line such as
        // "user1: nice photo".
        if (image.comments != null) {
            for (InstagramComment comment : image.comments) {
                TextView commentView = new TextView(this);
                commentView.setText(comment.username + ": " + comment.text);
                comments.addView(commentView);
            }
        }
    }
}
