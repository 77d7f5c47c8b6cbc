/*
 * Launches the app the way the launcher would, against a local site server, waits for the drawer's
 * last group to fill, then prints the toolbar title, each section button, each drawer row and
 * child, and the carousel's URL. RoboTest's stopSite shuts the server down after the run.
 */
package com.bradabex.iamhope;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import stub.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not part of the test run: serves the folder named by
 * -Dsite.folder (default stubs/site/sample; empty for no site) at base_url, starts the app as
 * Android does and prints what its home screen holds.
 */
public class AppStart extends RoboTest {

    @Test
    public void start() throws Exception {
        // An empty site.folder leaves site null, so no server listens and every request the app
        // makes fails.
        String folder = System.getProperty("site.folder", "stubs/site/sample");
        site = folder.isEmpty() ? null : new SiteServer(new File(folder), Uri.parse(baseUrl).getPort());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolves the manifest's launcher activity instead of naming a class; get(0) takes the
        // first match and throws when none is declared.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, so its views and first
        // requests exist afterwards.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        ExpandableListView menu = activity.findViewById(R.id.leftList);
        final ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        // The result of await is ignored: after five seconds without children in the last group,
        // printing goes on with whatever the drawer holds.
        await(5000, () -> adapter.getChildrenCount(adapter.getGroupCount() - 1) > 0);

        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.btnSpeakUp, R.id.btnMovie, R.id.btnHelp, R.id.btnPrepare,
                R.id.btnOutreach, R.id.btnOvercome, R.id.btnEngage, R.id.btnIAmHope}) {
            System.out.println("Button: " + ((Button) activity.findViewById(id)).getText());
        }
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            System.out.println("Drawer: " + label(adapter.getGroupView(group, false, null, menu)));
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                System.out.println("Drawer:   " + label(adapter.getChildView(group, child, false, null, menu)));
            }
        }
        System.out.println("Carousel: " + shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * Every group and child row is expected to carry a TextView with id label.
     */
    private static CharSequence label(android.view.View row) {
        return ((TextView) row.findViewById(R.id.label)).getText();
    }
}
