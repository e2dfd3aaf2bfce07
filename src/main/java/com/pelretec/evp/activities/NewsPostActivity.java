/*
 * Shows one news post loaded by its database auto id: title, optional italic intro, time elapsed
 * since publishing, a Markdown body rendered to HTML with clickable links, and the post's first
 * image if it has one. All of it happens in onCreate; the id comes from the content_autoid extra
 * and is 0 when there are no extras.
 */
package com.pelretec.evp.activities;

import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.evp.fragments.NewsFragment;
import com.pelretec.panda.CloudinaryImageLoader;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.NewsPost;
import com.pelretec.thirdparty.markdown.MarkdownProcessor;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.triptale.base.R;

public class NewsPostActivity extends PandaFragmentActivity {
    private NewsPost mNewsPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_post);

        Bundle extras = getIntent().getExtras();
        int newsPostAutoId = 0;
        if(extras != null) {
            // getInt also returns 0 when the key is missing.
            newsPostAutoId = extras.getInt("content_autoid");
        }

        try {
            mNewsPost = getPandaDbHelper().getNewsPostDao().queryForId(newsPostAutoId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        setupToolbar(mNewsPost.name);

        TextView newsTitle = (TextView) findViewById(R.id.news_title);
        PandaFontHelper.setFontToTextView(this, newsTitle, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
        newsTitle.setText(mNewsPost.name);

        TextView newsSubtitle = (TextView) findViewById(R.id.news_subtitle);
        PandaFontHelper.setFontToTextView(this, newsSubtitle, PandaFontHelper.FontKind.REGULAR);

        // The intro is wrapped in <i> tags so Html.fromHtml renders it italic; a null or empty
        // intro hides the view so it takes no space.
        if(mNewsPost.intro != null && mNewsPost.intro.length() > 0) {
            newsSubtitle.setVisibility(View.VISIBLE);
            newsSubtitle.setText(Html.fromHtml("<i>" + mNewsPost.intro + "</i>"));
        } else {
            newsSubtitle.setVisibility(View.GONE);
        }

        TextView newsTime = (TextView) findViewById(R.id.news_time);
        PandaFontHelper.setFontToTextView(this, newsTime, PandaFontHelper.FontKind.REGULAR);
        // The elapsed-time text is followed by a space and the localized "ago" string.
        String timestampToDisplay = (NewsFragment.getTimeElapsedForDisplay(this, mNewsPost.publishTime.getTime()) + " " + getString(R.string.ago));
        newsTime.setText(timestampToDisplay);

        MarkdownProcessor mp = new MarkdownProcessor();

        String newsBody = new String(mNewsPost.body);

        TextView newsBodyView = (TextView) findViewById(R.id.news_body);
        // Body goes Markdown to HTML to styled text; LinkMovementMethod makes the resulting links
        // respond to taps.
        newsBodyView.setText(Html.fromHtml(mp.markdown(newsBody)));
        newsBodyView.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView newsImage = (ImageView) findViewById(R.id.news_image);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float density = getResources().getDisplayMetrics().density;

        // screen width in dp, minus 30
        Integer width = ((int)(size.x / density - 30));

        Map<String, Object> options = new HashMap<String, Object>();
        options.put("kCloudinaryWidthAttributeName", width);
        options.put("kCloudinaryCropModeAttributeName", "scale");

        try {
            List<Image> images = mNewsPost.getImages(getPandaDbHelper());

            // Only the first image is shown; with none, the view is removed from the layout.
            if(images.size() > 0) {
                newsImage.setVisibility(View.VISIBLE);
                CloudinaryImageLoader.getInstance().displayImage("triptale", images.get(0).imageUrl, options, newsImage);
            } else {
                newsImage.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
