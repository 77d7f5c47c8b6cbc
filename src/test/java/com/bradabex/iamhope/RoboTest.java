/*
 * Gives each test the manifest's application under Robolectric, URLs read from its resources, and
 * helpers to serve files at base_url, build feed JSON, store aged cache records through Sugar, and
 * wait on the main looper. The site is stopped after every test that started one.
 */
package com.bradabex.iamhope;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.bradabex.iamhope.db.FeedResponse;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;

import stub.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the manifest's application under Robolectric, and the site stand-in at
 * base_url serving a folder that a test fills.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RoboTest {

    protected Application app = RuntimeEnvironment.getApplication();
    protected String baseUrl = app.getString(R.string.base_url);
    protected String feedUrl = baseUrl + app.getString(R.string.api_resources);
    protected SiteServer site;

    /** Serves the given files (path, content, path, content...) at base_url. */
    protected void startSite(String... files) throws Exception {
        File folder = Files.createTempDirectory("site").toFile();
        // Arguments come in path and content pairs; an odd count fails on files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(folder, files[i]);
            // Creates subfolders for nested paths such as api/join.json.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes("UTF-8"));
        }
        // Listens on base_url's own port, so the app's requests reach this folder.
        site = new SiteServer(folder, Uri.parse(baseUrl).getPort());
    }

    @After
    public void stopSite() {
        if (site != null) {
            site.stop();
        }
    }

    protected static String feed(String... titlesAndUrls) {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < titlesAndUrls.length; i += 2) {
            data.append(i > 0 ? "," : "").append("{\"title\":\"").append(titlesAndUrls[i])
                    .append("\",\"url\":\"").append(titlesAndUrls[i + 1]).append("\"}");
        }
        // feed("A", "/a") gives {"error":0,"message":"","data":[{"title":"A","url":"/a"}]}; values
        // are inserted without escaping.
        return "{\"error\":0,\"message\":\"\",\"data\":[" + data + "]}";
    }

    protected static FeedResponse store(String slug, String response, long ageSeconds) {
        FeedResponse record = new FeedResponse();
        record.setSlug(slug);
        record.setResponse(response);
        // lastLoad is set ageSeconds before now, so whether a record counts as fresh depends on
        // the age each test picks.
        record.setLastLoad(new Date(System.currentTimeMillis() - ageSeconds * 1000));
        record.save();
        return record;
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    protected static boolean await(long millis, Callable<Boolean> condition) throws Exception {
        // Each 20 ms step idles the main looper first so posted replies run, then tests the
        // condition; at the deadline it returns false without throwing.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }
}
