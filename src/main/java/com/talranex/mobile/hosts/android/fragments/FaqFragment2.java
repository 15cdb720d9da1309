/*
 * Shows a web help page inside the fragment's overlay wrapper. Links under the same scheme and
 * host as the configured URL stay in the WebView; any other link goes out as an ACTION_VIEW
 * intent. onCreateView loads the page, works out baseUrl and installs FaqWebViewClient, which then
 * switches the shared overlay between loading, hidden and an error message as page events arrive.
 * allowsRefresh also serves as back navigation: while the WebView has history, it steps back and
 * answers false.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.util.AppUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class FaqFragment2 extends BaseSyncFragment {
    private static final String TAG = FaqFragment2.class.getSimpleName();

    private String baseUrl = null;
    private WebView webView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_talranex_faq, container, false);
        webView = (WebView)view.findViewById(R.id.faqWebView);
        String url = getString(R.string.help_section_talranex_faqs_url);
        webView.loadUrl(url);
        baseUrl = TextUtils.isEmpty(url) ? null : url.substring(0, url.indexOf("/", url.indexOf("//") + 2));

        //Js support
        WebSettings settings=webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new FaqWebViewClient());

        RelativeLayout parent = (RelativeLayout)view.findViewById(R.id.weblayout);
        wrapWithOverlay(inflater, parent, webView);

        return view;
    }

    @Override
    protected final void onSyncFinished() {}

    @Override
    public final boolean allowsRefresh() {
        // Answers false when a back step was taken, so the caller treats the gesture as navigation
        // rather than a refresh.
        boolean onBackPage = false; 
    	if (webView.canGoBack()) {
            webView.goBack();
            onBackPage = true;
        }
        return !onBackPage;
    }

    private final class FaqWebViewClient extends WebViewClient {
        /**
         * Once an error sets this flag, the class never clears it, so later page starts and
         * finishes leave the error message in place.
         */
        private AtomicBoolean hasError = new AtomicBoolean(false);

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            boolean overriding;

            // A prefix test against baseUrl; returning false lets the WebView load the page
            // itself.
            if (url != null && url.indexOf(baseUrl) == 0) {
                overriding = false;
            }
            else {
                Intent myActivityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(myActivityIntent);
                } catch (ActivityNotFoundException e) {
                    AppUtils.showAlert(webView.getContext(), getString(R.string.error_cannot_open_url_title),
                            getString(R.string.error_cannot_open_url_message, url));
                }
                // True stops the WebView from loading the link, whether an external activity
                // opened it or the alert was shown.
                overriding = true;
            }

            return overriding;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(!hasError.get()){
            	showLoading();
            }
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if(!hasError.get()){
            	hideOverlay();
            }
        }
        
        @Override
    	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		super.onReceivedError(view, errorCode, description, failingUrl);
    		// The flag is set so that a later onPageFinished does not hide this message.
    		showMessageOverlay(view.getContext().getString(R.string.faq_load_failed));
            hasError.set(true);
    	}
    }
}
