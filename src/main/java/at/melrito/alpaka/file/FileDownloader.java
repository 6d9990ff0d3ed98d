/*
 * Copies the body of a URL into a given file and returns true on success or false on any failure.
 * It sends the WebView's cookies for BASE_URL with the request, so downloads go out with the same
 * session as the pages.
 */
package at.melrito.alpaka.file;

import android.webkit.CookieManager;

import at.melrito.alpaka.WebviewActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader  {
    private static final int MEGABYTE = 1024 * 1024;

    public static boolean downloadFile(String fileUrl, File file) {
        try {
            String cookie = CookieManager.getInstance().getCookie(WebviewActivity.BASE_URL);

            URL url = new URL(fileUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("cookie", cookie);
            urlConnection.connect();

            try (InputStream inputStream = urlConnection.getInputStream();
                 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                // A 1 MiB buffer, which is 1024 * 1024 bytes.
                byte[] buffer = new byte[MEGABYTE];
                int bufferLength = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                }
            }
            // For error statuses HttpURLConnection makes getInputStream throw, and the catches
            // below handle that, so reaching this line means the whole body was copied.
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Every caught failure is printed and reported as false.
        return false;
    }
}
