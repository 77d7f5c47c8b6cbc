/*
 * Shows one web page in a WebView, taking its address from the URL extra and resolving relative
 * paths against base_url. Links whose last segment ends in .pdf are taken out of the WebView and
 * passed to loadPdf. With mounted external storage and write permission, loadPdf downloads the
 * file through DownloadManager; without the permission it asks first; with no mounted storage it
 * shows the Google Docs viewer in this WebView. A pending PDF address waits in pdfToLoad until the
 * permission result arrives. Back and the toolbar's home button step back through web history
 * before leaving.
 */
package com.bradabex.iamhope;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

public class WebActivity extends BaseActivity {

    /**
     * Intent extra key for the address to load; MainActivity uses it too.
     */
    public static final String URL = "url";

    protected WebView webView;
    protected DownloadManager downloadManager;

    /**
     * Address kept while the storage permission request is pending, then retried in
     * onRequestPermissionsResult.
     */
    protected String pdfToLoad;

    /**
     * Tags the permission request so onRequestPermissionsResult can recognise its answer.
     */
    protected final int PERMISSION_REQUEST_CODE = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web);
        super.onCreate(savedInstanceState);

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // Get a support ActionBar corresponding to this toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, so its home button arrives in onOptionsItemSelected.
        setSupportActionBar(toolbar);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Example: a path ending in guide.PDF gives lastPath guide.PDF and extension .PDF,
                // which matches ignoring case. loadPdf then takes it, and returning true keeps the
                // WebView from loading it. A last segment with no dot gives null, and the page
                // loads normally.
                String lastPath = request.getUrl().getLastPathSegment();
                int dotIndex = lastPath != null ? lastPath.lastIndexOf(".") : -1;
                String extension = dotIndex >= 0 ? lastPath.substring(dotIndex) : null;

                if (extension != null && extension.equalsIgnoreCase(".pdf")) {
                    loadPdf(request.getUrl().toString());
                    return true;
                }

                return false;
            }

            // Older overload. Here the extension is cut from the last dot anywhere in the URL
            // string, not only from the path; a URL with no dot has none.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                int dotIndex = url.lastIndexOf(".");
                String extension = dotIndex >= 0 ? url.substring(dotIndex) : null;

                if (extension != null && extension.equalsIgnoreCase(".pdf")) {
                    loadPdf(url);
                    return true;
                }

                return false;
            }
        });

        // Nothing loads without the extra. A value such as /help becomes base_url + /help, while
        // one starting with http, including https, is used as is.
        if (getIntent() != null && getIntent().hasExtra(URL)) {
            String url = getIntent().getStringExtra(URL);
            if (!url.startsWith("http")) {
                url = getString(R.string.base_url) + url;
            }
            webView.loadUrl(url);
        }
    }


    /**
     * Saves to the public Downloads folder under the URL's last path segment and shows a download
     * notification while it runs.
     */
    protected void startPdfDownload(Uri uri) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        downloadManager.enqueue(request);
    }


    /**
     * Any exception along the way is logged, sent to Crashlytics and reported with a short toast
     * instead of propagating.
     */
    public void loadPdf(final String url) {
        try {
            final Uri uri = Uri.parse(url);

            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {

                // Without write permission the address is stored and the request runs
                // asynchronously; the download resumes from onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    startPdfDownload(uri);
                } else {
                    pdfToLoad = url;
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                }

            } else {
                // With no mounted storage, the PDF address is appended to the Docs viewer query
                // and shown in this WebView.
                webView.loadUrl("http://docs.google.com/gview?embedded=true&url=" + url);
            }

        } catch (Exception e) {
            Log.e("download", "error downloading pdf", e);
            Crashlytics.logException(e);
            Toast.makeText(this, "Unable to download pdf", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Only a grant reruns loadPdf, which checks the permission again before
                // downloading; a denial or empty result leaves the PDF unopened.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPdf(pdfToLoad);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The toolbar's home button behaves like Back, including stepping back through web
            // history.
            case android.R.id.home:
                handled = true;
                onBackPressed();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    public void onBackPressed() {
        // intercept back and go back in the web history if possible
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.right, menu);
        return true;
    }

}
