package com.pelretec.evp.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.pelretec.panda.PandaFragmentActivity;

/**
 * Plays the YouTube video whose id comes as VIDEO_ID, full screen in the video's embed page.
 */
public class YouTubeActivity extends PandaFragmentActivity {

    public static final String VIDEO_ID = "VIDEO_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra(VIDEO_ID) + "?autoplay=1");
    }
}
