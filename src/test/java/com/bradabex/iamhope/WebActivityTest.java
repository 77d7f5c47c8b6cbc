/*
 * Drives WebActivity: URL building and screen tracking, the up arrow and back through page
 * history, and PDF links, which are downloaded, held for the storage permission, or shown in an
 * online viewer. Links reach the activity through the WebViewClient's request overload, as WebView
 * would send them.
 */
package com.bradabex.iamhope;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebActivityTest extends RoboTest {

    /**
     * A PDF URL with an escaped space and an upper-case extension, so the tests cover case and the
     * decoding of the saved name.
     */
    private static final String PDF = "http://localhost:8765/files/Study%20Guide.PDF";

    private WebActivity activity;

    private WebActivity start(Intent intent) {
        // Kept in a field so web() and click() act on the activity last started.
        activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        return activity;
    }

    private WebActivity start() {
        return start(new Intent(app, WebActivity.class).putExtra("url", "/about"));
    }

    private ShadowWebView web() {
        return shadowOf(activity.webView);
    }

    /** Hands a link to the page's WebViewClient as WebView does; true when the activity took it. */
    private boolean click(final String url) {
        // The request poses as a main-frame GET from a user gesture.
        return web().getWebViewClient().shouldOverrideUrlLoading(activity.webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void relativePathsGetTheSiteAndLoadsAreTracked() {
        start(new Intent(app, WebActivity.class).putExtra("url", "/about").putExtra("analytics", "/about"));
        // A path starting with / is prefixed with base_url, and the analytics extra is logged as
        // screen /about.
        assertEquals(baseUrl + "/about", web().getLastLoadedUrl());
        assertEquals("screen /about", ShadowLog.getLogsForTag("analytics").get(0).msg);

        start(new Intent(app, WebActivity.class).putExtra("url", "https://example.org/study"));
        // A full URL is loaded unchanged.
        assertEquals("https://example.org/study", web().getLastLoadedUrl());
    }

    @Test
    public void upArrowAndBackStepThroughHistoryThenLeave() {
        start();
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        web().setCanGoBack(true);
        // With history, the up arrow steps back once and the activity stays.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web().setCanGoBack(false);
        // Without history, back leaves goBack uncalled and finishes the activity.
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pdfLinksDownloadWhenAllowed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Neither a plain page nor a path holding pdf only as a folder is taken, and the string
        // overload declines too; nothing is queued.
        assertFalse(click(baseUrl + "/guide"));
        assertFalse(click(baseUrl + "/pdf/page.html"));
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(activity.webView, baseUrl + "/guide"));
        assertEquals(0, downloads().getRequestCount());

        // A PDF link is taken and queued once with its notification shown, saved under Download
        // with its name decoded to Study Guide.PDF.
        assertTrue(click(PDF));
        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(PDF, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/Study Guide.PDF"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, shadowOf(request).getNotificationVisibility());
    }

    @Test
    public void pdfDownloadWaitsForThePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        // Without the permission the link is still taken, and the activity asks for
        // WRITE_EXTERNAL_STORAGE.
        assertTrue(click(PDF));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        // A denial queues nothing.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, downloads().getRequestCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant with the same request code downloads the PDF clicked before, so the pending URL
        // is held across the permission request.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PDF, shadowOf(downloads().getRequest(0)).getUri().toString());
    }

    @Test
    public void pdfWithoutStorageOpensTheViewerAndFailuresToast() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start();
        // With storage unmounted, the PDF opens in the same view through the docs.google.com
        // viewer with the URL appended.
        assertTrue(click(PDF));
        assertEquals("http://docs.google.com/gview?embedded=true&url=" + PDF, web().getLastLoadedUrl());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An ftp link ending in .pdf is taken, but its download fails with a toast and nothing is
        // queued.
        assertTrue(click("ftp://localhost/guide.pdf"));
        assertEquals("Unable to download pdf", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
    }
}
