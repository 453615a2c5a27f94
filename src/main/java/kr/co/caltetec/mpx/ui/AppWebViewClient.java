package kr.co.caltetec.mpx.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps links on one host inside the WebView and opens links to any other host outside it.
 */
public class AppWebViewClient extends WebViewClient {

    private final String mHost;

    public AppWebViewClient(String host) {
        mHost = host;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (mHost != null && mHost.equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }
}
