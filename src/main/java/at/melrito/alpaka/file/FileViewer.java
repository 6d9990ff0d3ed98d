/*
 * Downloads a URL on a background task into a randomly named file under a folder on external
 * storage. Back on the main thread it hides the loader when the host is a MainActivity. If the
 * download worked, it opens the file in whichever app the system picks, passing a FileProvider
 * content URI with read access granted.
 */
package at.melrito.alpaka.file;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import at.melrito.alpaka.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class FileViewer {
    private static final String TAG = "PDFViewer";

    private Activity activity;

    public FileViewer(Activity activity) {
        this.activity = activity;
    }

    public void downloadSaveOpen(String url) {
        new DownloadFile(new IResultListener() {
            @Override
            public void onLoaded(String path) {
                // The loader is hidden whether or not the download succeeded, and a null path
                // means it failed.
                if(FileViewer.this.activity != null && FileViewer.this.activity instanceof MainActivity) {
                    ((MainActivity)FileViewer.this.activity).hideLoader();
                }
                if(path != null) {
                    openFile(path);
                }
            }
        }).execute(url);
    }

    public void openFile(String path) {
        File newFile = new File(path);
        // This authority string is the same one the chrome client uses for camera photos.
        Uri contentUri = FileProvider.getUriForFile(activity, "at.melrito.alpaka.file.GenericFileProvider", newFile);
        String mime = activity.getContentResolver().getType(contentUri);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, mime);
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app opens " + mime, e);
        }
    }

    private String generateFilename() {
        // A random UUID has 32 hex digits once the dashes are removed, and the first 10 are kept,
        // for example 3f2a9c1b7d.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    interface IResultListener {
        void onLoaded(String path);
    }

    private class DownloadFile extends AsyncTask<String, Void, File> {
        private IResultListener mCallback;

        public DownloadFile(IResultListener callback) {
            this.mCallback = callback;
        }

        @Override
        protected File doInBackground(String... params) {
            String fileUrl = params[0];
            String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
            File folder = new File(extStorageDirectory, "mima");
            // The result of mkdirs is ignored, which is fine when the folder already exists.
            folder.mkdirs();

            // getFileExtensionFromUrl drops any query, so ".../report.pdf?x=1" gives "pdf". A URL
            // without an extension yields a name ending in a bare dot.
            String ext = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
            Log.i(TAG, "Ext found: "+ ext);
            String finalFilePath = generateFilename() + "." + ext;

            File file = new File(folder, finalFilePath);

            try{
                // A failure here is only logged, because FileOutputStream in the downloader
                // creates the file anyway.
                file.createNewFile();
            }catch (IOException e){
                e.printStackTrace();
            }
            return FileDownloader.downloadFile(fileUrl, file) ? file : null;
        }

        @Override
        protected void onPostExecute(File result) {
            // onPostExecute runs on the main thread, and a null file becomes a null path for the
            // listener.
            mCallback.onLoaded(result == null ? null : result.getAbsolutePath());
        }
    }

}
