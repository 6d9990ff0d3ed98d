/*
 * Base activity holding the WebView, its progress bar, its no-connection view and the file-upload
 * state that the web clients read and write through the getters and setters. showLoader and
 * hideLoader toggle the progress bar. setAuthToken signs the page in by running script on the
 * WebView. While the activity is started, a receiver turns NOTIFICATION_ACTION broadcasts that
 * carry a title and a message into a dialog, and that dialog's button can load a URL in the
 * WebView.
 */
package at.melrito.alpaka;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class WebviewActivity extends AppCompatActivity {
    /**
     * FileDownloader reads cookies for this origin, and MyWebViewClient keeps only URLs under it
     * inside the WebView.
     */
    public static final String BASE_URL = "https://mobile.fairapp.example";
    public static final String USERAGENT = "androidApp";
    /**
     * The receiver listens for this action only between onStart and onStop.
     */
    public static final String NOTIFICATION_ACTION = "NOTIFICATION_ACTION";

    private final static String TAG = "at.melrito.alpaka.WebviewActivity";

    protected WebView mWebView;
    protected TextView mNoInternet;
    protected ProgressBar mProgressbar;

    /* File upload */
    protected ValueCallback<Uri[]> uploadMessage;
    /**
     * Single-Uri callback stored by the chrome client's openFileChooser, while uploadMessage above
     * holds the multi-Uri callback from onShowFileChooser.
     */
    protected ValueCallback<Uri> mUploadMessage;
    protected Uri mCapturedImageURI = null;
    /**
     * Set by the chrome client to "file:" followed by the absolute path of the photo file it
     * created for the camera.
     */
    protected String mCameraPhotoPath;
    protected String currentFileUrl = null;


    public void showLoader() {
        mProgressbar.setVisibility(View.VISIBLE);
    }

    public void hideLoader() {
        mWebView.setAlpha(1.0f);
        mProgressbar.setVisibility(View.GONE);
    }

    protected void setAuthToken(String token) {
        // JSONObject.quote wraps the token in double quotes and escapes it, so the token ab"c
        // becomes "ab\"c" and cannot end the script string early.
        String finalString = "Meteor.loginWithToken(" + JSONObject.quote(token) + ", function(param){})";
        // evaluateJavascript must run on the WebView's UI thread, so posting lets this be called
        // from any thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // The script's return value is ignored.
                mWebView.evaluateJavascript(finalString, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }

    public void setUploadMessage(ValueCallback<Uri[]> uploadMessage) {
        this.uploadMessage = uploadMessage;
    }

    public ValueCallback<Uri[]> getUploadMessage() {
        return uploadMessage;
    }

    public ValueCallback<Uri> getmUploadMessage() {
        return mUploadMessage;
    }

    public void setmUploadMessage(ValueCallback<Uri> mUploadMessage) {
        this.mUploadMessage = mUploadMessage;
    }

    public Uri getmCapturedImageURI() {
        return mCapturedImageURI;
    }

    public void setmCapturedImageURI(Uri mCapturedImageURI) {
        this.mCapturedImageURI = mCapturedImageURI;
    }

    public String getmCameraPhotoPath() {
        return mCameraPhotoPath;
    }

    public void setmCameraPhotoPath(String mCameraPhotoPath) {
        this.mCameraPhotoPath = mCameraPhotoPath;
    }

    private BroadcastReceiver notificationBroadcastReceiver = new NotificationBroadcastReceiver();

     @Override
    protected void onStart() {
         super.onStart();
         IntentFilter filter = new IntentFilter(NOTIFICATION_ACTION);
         // From API 33 a receiver flag is required, and RECEIVER_NOT_EXPORTED keeps other apps
         // from delivering this action.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
             registerReceiver(notificationBroadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
         } else {
             registerReceiver(notificationBroadcastReceiver, filter);
         }
     }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so each start and stop registers and unregisters
        // exactly once.
        unregisterReceiver(notificationBroadcastReceiver);
    }

    private class NotificationBroadcastReceiver extends BroadcastReceiver {
         @Override
         public void onReceive(Context context, Intent intent) {
             String title = intent.getStringExtra("title");
             String message = intent.getStringExtra("message");
             final String onClickAction = intent.getStringExtra("onClick");

             // The dialog appears only when both title and message extras are present, and the
             // onClick extra is optional.
             if(title != null && message != null) {
                 new AlertDialog.Builder(WebviewActivity.this)
                         .setTitle(title)
                         .setMessage(message)
                         .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 if(onClickAction != null) {
                                     // The onClick extra is loaded as a URL exactly as received.
                                     mWebView.loadUrl(onClickAction);
                                 }
                             }
                         })
                         .setIcon(android.R.drawable.ic_dialog_info)
                         .show();
             }
         }
     }



    public interface ITokenCallback {
        void onToken(String token);

    }

}
