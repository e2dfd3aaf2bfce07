package com.pelretec.thirdparty.markdown;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView that shows Markdown text as HTML, through MarkdownProcessor.
 */
public class MarkdownView extends WebView {

    public MarkdownView(Context context) {
        super(context);
    }

    public void loadMarkdown(String text) {
        String html = new MarkdownProcessor().markdown(text);
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
