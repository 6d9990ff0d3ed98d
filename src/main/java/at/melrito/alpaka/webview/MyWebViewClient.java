/*
 * Keeps only pages under BASE_URL inside the WebView and hands every other URL to an external app.
 * It drives the MainActivity loader from page start and finish events. When the main frame fails
 * to load, it hides the WebView and shows the no-internet view.
 */
package at.melrito.alpaka.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import at.melrito.alpaka.MainActivity;
import at.melrito.alpaka.WebviewActivity;

public class MyWebViewClient extends WebViewClient {
    private static final String TAG = "MyWebViewClient";
    private MainActivity activity;
    private View mWebView;
    private View mNoInternetView;

    public MyWebViewClient(View webview, View mNoInternetView, MainActivity mainActivity) {
        this.mWebView = webview;
        this.mNoInternetView = mNoInternetView;
        this.activity = mainActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, url);
        // BASE_URL itself or BASE_URL + "/login" stays inside the WebView. A URL that merely
        // starts with the same text, such as BASE_URL + "x.org", goes to an external app.
        if(url == null || (!url.startsWith(WebviewActivity.BASE_URL + "/") && !url.equals(WebviewActivity.BASE_URL))) {
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No app opens " + url, e);
            }
            // True stops the WebView from loading the URL itself.
            return true;
        }

        if(!url.endsWith(".pdf")) {
            activity.showLoader();
        }

        // The default returns false, so the WebView loads in-site URLs itself.
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.showLoader();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.hideLoader();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors with ERROR_UNKNOWN and failures of subresources such as images or scripts are
        // ignored, so only a main-frame failure replaces the page.
        if((error != null && error.getErrorCode() == ERROR_UNKNOWN) || !request.isForMainFrame()) {
            return;
        }

        activity.hideLoader();

        mWebView.setVisibility(View.GONE);
        mNoInternetView.setVisibility(View.VISIBLE);
    }
}
