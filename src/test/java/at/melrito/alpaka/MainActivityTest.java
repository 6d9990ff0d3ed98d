/*
 * Robolectric tests that start MainActivity from its launch intent and then call the handlers it
 * registered on the shadowed WebView. Each test then checks view visibility, started intents,
 * dialogs and evaluated JavaScript. Every test gets a fresh activity from the @Before method. The
 * helpers fire a download and wait for it, send the notification broadcast, and fake the request
 * and error objects that WebViewClient callbacks take. The download test serves a small body from
 * a local HttpServer.
 */
package at.melrito.alpaka;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import at.melrito.alpaka.file.FileViewer;
import at.melrito.alpaka.webview.MyWebViewChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so a test can move the activity through later lifecycle steps, such as pause and stop.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The shadow exposes the registered clients and listener, plus the last loaded URL and the
     * last evaluated script.
     */
    private ShadowWebView webView;
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // One storage root for all tests, as on a device: FileProvider keeps its roots for the process
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "external-storage").toAbsolutePath());
        // The public directory points at the same root, so the download test finds the saved file
        // under getExternalStorageDirectory whichever lookup the saver uses.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest launches MainActivity, because the next line builds that class
        // directly.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = shadowOf(activity.mWebView);
    }

    @Test
    public void startLoadsTheWebAppAndHidesTheLoaderWhenThePageFinishes() {
        assertEquals(WebviewActivity.BASE_URL, webView.getLastLoadedUrl());
        assertTrue(activity.mWebView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.mWebView.getSettings().getUserAgentString().endsWith(" " + WebviewActivity.USERAGENT));
        // Right after start the loader shows and the no-internet text is gone.
        assertEquals(View.VISIBLE, activity.mProgressbar.getVisibility());
        assertEquals(View.GONE, activity.mNoInternet.getVisibility());

        // Calling the client directly stands for a finished page load; nothing is fetched.
        webView.getWebViewClient().onPageFinished(activity.mWebView, WebviewActivity.BASE_URL);
        assertEquals(View.GONE, activity.mProgressbar.getVisibility());
        assertEquals(1.0f, activity.mWebView.getAlpha(), 0);
    }

    @Test
    public void linksInsideTheWebAppStayAndOthersOpenInAnotherApp() {
        WebViewClient client = webView.getWebViewClient();
        // The loader is hidden first so the next checks can tell that the PDF link leaves it
        // hidden while /news shows it again.
        activity.hideLoader();
        // false keeps the URL inside the web view.
        assertFalse(client.shouldOverrideUrlLoading(activity.mWebView, WebviewActivity.BASE_URL + "/doc.pdf"));
        assertEquals(View.GONE, activity.mProgressbar.getVisibility());
        assertFalse(client.shouldOverrideUrlLoading(activity.mWebView, WebviewActivity.BASE_URL + "/news"));
        assertEquals(View.VISIBLE, activity.mProgressbar.getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());

        // true means the URL was handed off; an ACTION_VIEW intent carrying it is started.
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "https://example.org/page"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/page", opened.getDataString());
        // This URL begins with BASE_URL as a string but names another host, and it is still sent
        // outside.
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, WebviewActivity.BASE_URL + ".example.org/page"));
        assertEquals(WebviewActivity.BASE_URL + ".example.org/page", shadowOf(app).getNextStartedActivity().getDataString());

        // With checking on, startActivity throws when nothing resolves the intent; the client must
        // get past that and still report the URL as handled.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "unknown-scheme:page"));
    }

    @Test
    public void aLoadErrorShowsTheNoInternetTextButAnUnknownErrorDoesNot() {
        WebViewClient client = webView.getWebViewClient();
        // An unknown error code on the main frame and a host lookup failure on a subresource both
        // leave the page showing.
        client.onReceivedError(activity.mWebView, request(true), error(WebViewClient.ERROR_UNKNOWN));
        client.onReceivedError(activity.mWebView, request(false), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
        assertEquals(View.GONE, activity.mNoInternet.getVisibility());

        // A host lookup failure on the main frame swaps the web view for the no-internet text and
        // hides the loader.
        client.onReceivedError(activity.mWebView, request(true), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(View.GONE, activity.mWebView.getVisibility());
        assertEquals(View.GONE, activity.mProgressbar.getVisibility());
        assertEquals(View.VISIBLE, activity.mNoInternet.getVisibility());
    }

    @Test
    public void theFileChooserAsksForPermissionsFirst() {
        // Without storage permission the chooser requests it and returns false, so the page
        // callback is not kept.
        assertFalse(webView.getWebChromeClient().onShowFileChooser(activity.mWebView, uri -> { }, null));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permissions are requested one at a time: storage first, then camera.
        assertFalse(webView.getWebChromeClient().onShowFileChooser(activity.mWebView, uri -> { }, null));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(activity.getUploadMessage());
    }

    @Test
    public void aPickedDocumentACameraPhotoOrNullOnCancelReachesThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        // Registers a fake camera app so ACTION_IMAGE_CAPTURE resolves, which makes the chooser
        // offer a photo intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        List<Uri[]> received = new ArrayList<>();
        Uri picked = Uri.parse("content://documents/picked.pdf");

        assertTrue(webView.getWebChromeClient().onShowFileChooser(activity.mWebView, received::add, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent photo = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // The photo is written through the FileProvider authority, so the camera gets a content
        // URI.
        assertEquals("at.melrito.alpaka.file.GenericFileProvider", ((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // The saved path is a file URI named JPEG_, eight digits, underscore, six digits,
        // underscore, more digits, then .jpg.
        assertTrue(activity.getmCameraPhotoPath().matches("file:.*/JPEG_\\d{8}_\\d{6}_\\d+\\.jpg"));
        // receiveResult calls onActivityResult with the request code the chooser was started with.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));
        assertNull(activity.getUploadMessage());

        webView.getWebChromeClient().onShowFileChooser(activity.mWebView, received::add, null);
        // RESULT_OK with no data intent falls back to the camera path.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.parse(activity.getmCameraPhotoPath())}, received.get(1));

        webView.getWebChromeClient().onShowFileChooser(activity.mWebView, received::add, null);
        // A cancel reaches the page as null, not as an empty array.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(2));
    }

    @Test
    public void theOldSingleFileChooserGetsThePickedFile() {
        List<Uri> received = new ArrayList<>();
        // Installs the single-URI callback used by the older chooser path; onActivityResult is
        // then called directly with its request code.
        activity.setmUploadMessage(received::add);
        Uri picked = Uri.parse("content://documents/picked.png");
        activity.onActivityResult(MyWebViewChromeClient.FILECHOOSER_RESULTCODE, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received.get(0));
        assertNull(activity.getmUploadMessage());
    }

    @Test
    public void aDownloadIsSavedWithTheCookieAndOpenedThroughTheProvider() throws Exception {
        final byte[] body = "%PDF-1.4 test".getBytes("UTF-8");
        final List<String> cookies = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records each request's cookie header in order: entry 0 is the /missing request and
            // entry 1 the good one.
            cookies.add(exchange.getRequestHeaders().getFirst("cookie"));
            // Paths under /missing get status 500, for which download returns null because nothing
            // is opened.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            CookieManager.getInstance().setCookie(WebviewActivity.BASE_URL, "session=abc");
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            assertNull(download(url + "/missing/report.pdf"));
            Intent opened = download(url + "/files/report.pdf");
            assertEquals("session=abc", cookies.get(1));
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("application/pdf", opened.getType());
            // The read grant lets the viewing app open the content URI.
            assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri uri = opened.getData();
            assertEquals("content://at.melrito.alpaka.file.GenericFileProvider", uri.getScheme() + "://" + uri.getAuthority());

            // The file is looked up in the mima folder under external storage, by the URI's last
            // path segment.
            File saved = new File(new File(Environment.getExternalStorageDirectory(), "mima"), uri.getLastPathSegment());
            // Ten lowercase hex characters followed by the .pdf extension.
            assertTrue(saved.getName().matches("[0-9a-f]{10}\\.pdf"));
            assertArrayEquals(body, Files.readAllBytes(saved.toPath()));

            // No app handles the PDF while checking is on, so openFile must absorb the failed
            // start and open nothing.
            shadowOf(app).checkActivities(true);
            new FileViewer(activity).openFile(saved.getPath());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aNotificationShowsADialogWhoseButtonLoadsItsOnClickUrl() {
        notify("Neu", "Eine Nachricht", WebviewActivity.BASE_URL + "/messages");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Neu", shadowOf(dialog).getTitle().toString());
        assertEquals("Eine Nachricht", shadowOf(dialog).getMessage().toString());
        // The loader check follows an idle of the main looper, so any work the click queued has
        // run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebviewActivity.BASE_URL + "/messages", webView.getLastLoadedUrl());
    }

    @Test
    public void noDialogWithoutAMessageOrAfterTheActivityStops() {
        // A notification without a message shows no dialog.
        notify("Neu", null, null);
        assertNull(ShadowAlertDialog.getLatestDialog());
        // After pause and stop, even a complete notification shows no dialog.
        controller.pause().stop();
        notify("Neu", "Eine Nachricht", null);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void theTokenLoginRunsInTheWebViewAsAQuotedString() {
        // The embedded quote must come out backslash-escaped so the token stays one JavaScript
        // string literal.
        activity.setAuthToken("to\"ken");
        // Idling runs any evaluation queued on the main thread before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Meteor.loginWithToken(\"to\\\"ken\", function(param){})", webView.getLastEvaluatedJavascript());
    }

    private Intent download(String url) throws InterruptedException {
        // Only the URL and the PDF MIME type are real; user agent and disposition are empty and
        // the length is 0.
        webView.getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 0);
        assertEquals(View.VISIBLE, activity.mProgressbar.getVisibility());
        // Polls for up to 10 seconds, idling the main looper every 20 ms. The download can end on
        // another thread and post back, and a hidden loader marks its end.
        for (long end = System.currentTimeMillis() + 10000; activity.mProgressbar.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, activity.mProgressbar.getVisibility());
        // Null when the download opened nothing, as with a failed response.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Sends the broadcast with title, message and onClick extras, then idles so the receiver runs
     * before the caller checks.
     */
    private void notify(String title, String message, String onClick) {
        app.sendBroadcast(new Intent(WebviewActivity.NOTIFICATION_ACTION)
                .putExtra("title", title).putExtra("message", message).putExtra("onClick", onClick));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A dynamic proxy answers isForMainFrame with mainFrame; every other call gets BASE_URL as a
     * Uri, which covers getUrl.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(WebviewActivity.BASE_URL));
    }

    private static WebResourceError error(final int code) {
        // Provides only an error code and an empty description, which is all the error checks
        // need.
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "";
            }
        };
    }
}
