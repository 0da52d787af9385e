/*
 * Shows one web page whose address comes from the launching intent's "url" extra, in a WebView
 * with JavaScript, DOM storage and zoom turned on. Two client objects feed page events back into
 * the layout. WebPageClient shows or hides the progress bar, and WebChromeHandler sets the bar's
 * progress and puts the page title into tv_text. All view lookups go through findCachedView. The
 * Back key steps back through the WebView history before it leaves the screen.
 */
package com.beltenix.clean;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sdk.comm.CommLog;
import com.sdk.comm.util.CommUtil;

import java.util.HashMap;

public final class WebActivity extends BaseActivity {

    private final class WebPageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            ProgressBar progressBar = (ProgressBar) findCachedView(R.id.progressBar);
            // The bar is hidden once loading ends.
            progressBar.setVisibility(View.GONE);
        }

        @Override 
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            ProgressBar progressBar = (ProgressBar) findCachedView(R.id.progressBar);
            // The bar shows again for every new page, including pages reached by links or by going
            // back.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private final class WebChromeHandler extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
            ProgressBar progressBar = (ProgressBar) findCachedView(R.id.progressBar);
            // newProgress runs from 0 to 100 and is passed to the bar unchanged.
            progressBar.setProgress(newProgress);
        }

        @Override 
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            TextView textView = (TextView) findCachedView(R.id.tv_text);
            textView.setText(title);
        }
    }

    private final WebPageClient pageClient = new WebPageClient();
    private final WebChromeHandler chromeClient = new WebChromeHandler();
    /**
     * Maps a view id to the View found for it. It is created lazily on the first lookup.
     */
    private HashMap viewCache;

    @SuppressLint("SetJavaScriptEnabled")
    @Override 
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        CommUtil.INSTANCE.setup(this);
        setContentView(R.layout.activity_web);
        CommUtil.INSTANCE.setupToolBar(findCachedView(R.id.tool_bar));
        // May be null when the extra is absent; it is passed to loadUrl below unchanged.
        String url = getIntent().getStringExtra("url");
        ((FrameLayout) findCachedView(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finish();
            }
        });
        WebView webView = (WebView) findCachedView(R.id.webView);
        // Both clients are set before loadUrl, so the first page's start, progress and title
        // events reach the views.
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(pageClient);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        CommLog.log(getLogTag(),"是否有上一个页面:"+ ((WebView)findCachedView(R.id.webView)).canGoBack());
        // Consumed only when the key is Back and there is history. Any other key, or Back on the
        // first page, goes to super.onKeyDown.
        if (((WebView) findCachedView(R.id.webView)).canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            ((WebView) findCachedView(R.id.webView)).goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Caches findViewById results by id. A failed lookup stores null, but a null entry reads as a
     * miss, so that id is searched again on the next call. Callers cast the result, so each id
     * must name a view of the expected type.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View foundView = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), foundView);
            return foundView;
        }
        return view;
    }
}
