package com.renvodor.common.Views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Web page view for content screens: a WebView with a progress spinner over it while a page
 * loads. Links open inside the view. The caller adds getLayout() to its screen.
 *
 * Usage:
 * ContentWebView webView = new ContentWebView(activity);
 * webView.loadUrl(url);
 * container.addView(webView.getLayout());
 */
public class ContentWebView {

    private FrameLayout layout;
    private WebView webView;
    private ProgressBar progressBar;

    public ContentWebView(Activity activity) {
        layout = new FrameLayout(activity);

        webView = new WebView(activity);
        // With a WebViewClient set, links load in this view instead of a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        layout.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        layout.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * The spinner shows at once, before the WebView reports the page as started.
     */
    public void loadUrl(String url) {
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    /**
     * Restores a page saved with WebView.saveState into the given bundle.
     */
    public void restoreState(Bundle savedInstanceState) {
        webView.restoreState(savedInstanceState);
    }

    /**
     * The view holding the WebView and its spinner, to be added to the screen.
     */
    public View getLayout() {
        return layout;
    }
}
