/*
 * Answers the WebView's file-input requests by starting a system chooser, and the activity
 * receives the chooser's result under the request codes defined here. Before showing anything it
 * requires both camera and storage permission. If either is missing, it asks for them, storage
 * first, and declines the current request. The pending callback and the camera photo path are
 * stored on the activity, so they outlive this call and can be read back when the chooser result
 * arrives.
 */
package at.melrito.alpaka.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import at.melrito.alpaka.WebviewActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyWebViewChromeClient extends WebChromeClient {
    private static final String TAG = "MyWebViewChromeClient";
    /**
     * These codes go to startActivityForResult and requestPermissions, so the activity can tell
     * the replies apart.
     */
    public static final int FILECHOOSER_RESULTCODE = 9005;
    public static final int INPUT_FILE_REQUEST_CODE = 9006;
    public static final int REQUEST_CAMERA_PERMISSION_CODE = 9007;
    public static final int REQUEST_FILE_PERMISSION_CODE = 9008;
    private static final String FILE_CHOOSER_TEXT = "Kamera oder Dokument wählen";
    private static final String FILE_TYPES = "*/*";

    private WebviewActivity activity;

    /**
     * hasPermissions requires every entry here to be granted before a chooser opens.
     */
    private String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public MyWebViewChromeClient(WebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Log.i(TAG, "onShowFileChooser Android 5");

        // Returning false leaves filePathCallback unused, so the user must start the upload again
        // after granting.
        if(!hasPermissions(activity, this.PERMISSIONS)) {
            checkStoragePermission();
            return false;
        }

        // A callback still pending from an earlier chooser is answered with null before being
        // replaced, so the earlier input is not left waiting.
        if (activity.getUploadMessage() != null) {
            activity.getUploadMessage().onReceiveValue(null);
        }
        activity.setUploadMessage(filePathCallback);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Offer the camera as an additional choice if one is available
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            Log.i(TAG, "success resolving camera activity");

            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", activity.getmCameraPhotoPath());
            } catch (IOException ex) {
                Log.e(TAG, "Unable to create Image File", ex);
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The "file:" prefix lets the stored path be parsed later as a file URI.
                activity.setmCameraPhotoPath("file:" + photoFile.getAbsolutePath());
                // The camera app writes the full-size image into photoFile through the provider's
                // content URI.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(activity, "at.melrito.alpaka.file.GenericFileProvider", photoFile));
            } else {
                // Without a target file the camera option is dropped, and only the document picker
                // is offered.
                takePictureIntent = null;
                Log.e(TAG, "photoFile is null");
            }
        } else {
            Log.e(TAG, "error resolving camera activity");
        }

        // Create File Chooser to select documents
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType(FILE_TYPES);

        // Add the camera and gallery Intents to display it in the Chooser
        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            // An empty array makes the chooser list only document pickers.
            intentArray = new Intent[0];
        }

        // Display the Chooser so the user can pick an image
        chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, FILE_CHOOSER_TEXT);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        // The selection reaches the activity under INPUT_FILE_REQUEST_CODE.
        activity.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

        // True tells the WebView that the stored callback will be answered later.
        return true;
    }

    // Single-file chooser without camera option
    protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // The single-Uri callback is answered when the result comes back under
        // FILECHOOSER_RESULTCODE.
        activity.setmUploadMessage(uploadMsg);
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(FILE_TYPES);
        activity.startActivityForResult(Intent.createChooser(i, FILE_CHOOSER_TEXT), FILECHOOSER_RESULTCODE);
    }

    private File createImageFile() throws IOException
    {
        Log.i(TAG, "createImageFile");
        // Create an image file name
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        // createTempFile inserts random digits between prefix and suffix, giving
        // JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg. Two photos taken in the same second therefore still
        // get distinct names.
        File file = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) /* directory */
        );
        Log.i(TAG, file.toString());
        return file;
    }

    private Intent chooserIntent;

    /**
     * The camera is requested only once storage is already granted, so each attempt raises at most
     * one permission dialog, and the camera request comes on the next file input.
     */
    private void checkStoragePermission() {
        int checkStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(checkStoragePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_FILE_PERMISSION_CODE);
        } else  {
            checkCameraPermission();
        }
    }

    private void checkCameraPermission() {
        int checkCameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if(checkCameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION_CODE);
        }
    }

    /**
     * Every permission is checked without stopping early, and a null array counts as all granted.
     */
    private boolean hasPermissions(Activity activity, String[] permissions) {
        boolean hasPermissionsForAll = true;
        if (permissions != null){
            for (String permission: permissions){
                int check = ActivityCompat.checkSelfPermission(activity, permission);
                if(check != PackageManager.PERMISSION_GRANTED) {
                    hasPermissionsForAll = false;
                }
            }
        }
        return hasPermissionsForAll;
    }

}
