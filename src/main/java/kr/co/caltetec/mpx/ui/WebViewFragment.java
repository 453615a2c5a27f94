/*
 * Shows a full-size WebView with JavaScript enabled that loads the URL passed in its arguments
 * bundle. createWebViewClient builds the WebViewClient from that URL's host, and subclasses can
 * override it to supply another client.
 */
package kr.co.caltetec.mpx.ui;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.caltetec.kstar.CommonFragment;
import kr.co.caltetec.kstar.R;

public class WebViewFragment extends CommonFragment {
    /**
     * Package-visible so WebViewActivity can check and walk the page history. It is null before
     * onCreateView.
     */
    WebView mWebView;
    private static final String kInitialUrlKey = "initialUrl";

    /**
     * onCreateView reads the URL from this bundle, so it must be set as the fragment's arguments
     * before the view is created.
     */
    public static Bundle createArgumentsBundle(String url) {
        Bundle b = new Bundle();
        b.putString(kInitialUrlKey, url);
        return b;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = (WebView) inflater.inflate(R.layout.webview_activity, container, false);
        mWebView.getSettings().setJavaScriptEnabled(true);

        String url = getArguments().getString(kInitialUrlKey);
        mWebView.setWebViewClient(createWebViewClient(url));
        mWebView.loadUrl(url);

        return mWebView;
    }

    protected WebViewClient createWebViewClient(String initUrl) {
        Uri uri = Uri.parse(initUrl);
        // The client receives only the host of the first URL. Uri.getHost returns null for a URL
        // without a host.
        return new AppWebViewClient(uri.getHost());
    }
}
