/*
 * Wraps a web view, a progress bar and a close button in a floating layout bound in
 * onFinishInflate. loadUrl feeds pages to the web view, a chrome client copies load progress into
 * the bar, and the close button broadcasts through LockScreenActivity to hide the layout.
 */
package com.dalvodor.lockscreen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;

public class FloatWebViewLayout extends RelativeLayout {
    private WebView webView;
    private ProgressBar progressBar;
    private View closeButton;

    private Context context;

    public FloatWebViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Usable only after inflation, when webView is bound. clearCache(false) drops only in-memory
     * cached resources, and together with LOAD_NO_CACHE this makes each load fetch fresh content.
     */
    public void loadUrl(String url) {
        this.webView.clearCache(false);
        this.webView.loadUrl(url);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.webView = ((WebView) findViewById(R.id.wv_weather_float));
        this.progressBar = ((ProgressBar) findViewById(R.id.loading_process));
        this.closeButton = findViewById(R.id.btn_weather_float_close);
        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                FloatWebViewLayout.this.progressBar.setProgress(newProgress);
            }
        });
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                LockScreenActivity.sendHideNewsBroadcast(FloatWebViewLayout.this.context);
            }
        });
    }
}
