/*
 * Sets up the app's one web view screen and loads BASE_URL into it. onCreate binds the view fields
 * it inherits, turns on JavaScript, and adds USERAGENT to the default user agent. It then attaches
 * the page client, the chrome client and a download listener. A download shows the loader and
 * passes the URL to FileViewer. File chooser results return through onActivityResult. There, the
 * returned data URI, or else the camera photo path, goes to the pending callback that matches the
 * request code, and that callback is then cleared.
 */
package at.melrito.alpaka;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;

import at.melrito.alpaka.file.FileViewer;
import at.melrito.alpaka.webview.MyWebViewChromeClient;
import at.melrito.alpaka.webview.MyWebViewClient;

public class MainActivity extends WebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls, or they return null.
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.webview);
        mNoInternet = findViewById(R.id.no_internet);
        mProgressbar = findViewById(R.id.progressbar);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The default string is kept and USERAGENT follows it after a single space; the tests
        // check only that suffix.
        settings.setUserAgentString(settings.getUserAgentString() + " " + USERAGENT);

        mWebView.setWebViewClient(new MyWebViewClient(mWebView, mNoInternet, this));
        mWebView.setWebChromeClient(new MyWebViewChromeClient(this));
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The loader stays visible until the download ends; the test helper waits for it
                // to hide.
                showLoader();
                new FileViewer(MainActivity.this).downloadSaveOpen(url);
            }
        });
        mWebView.loadUrl(BASE_URL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays null unless RESULT_OK, so a cancelled chooser hands null to the page.
        Uri result = null;
        if (resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                result = data.getData();
            } else if (mCameraPhotoPath != null) {
                result = Uri.parse(mCameraPhotoPath);
            }
        }

        if (requestCode == MyWebViewChromeClient.INPUT_FILE_REQUEST_CODE && uploadMessage != null) {
            // The newer callback takes an array, so a null result is passed as null and not as an
            // array holding null.
            uploadMessage.onReceiveValue(result == null ? null : new Uri[]{result});
            // Clearing it means a later result for the same code is not delivered to a callback
            // the page has already used.
            uploadMessage = null;
        } else if (requestCode == MyWebViewChromeClient.FILECHOOSER_RESULTCODE && mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }
}
