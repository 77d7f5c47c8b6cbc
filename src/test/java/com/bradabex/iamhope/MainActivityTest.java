/*
 * Drives MainActivity under Robolectric: home screen setup, section buttons, the carousel's link
 * routing, drawer rows, and the studies group built from the resources feed and its cache. Helpers
 * read rows through the drawer's ExpandableListAdapter and pop started intents. Tests that touch
 * the feed store a record or start a site before start(), since loading begins as the activity
 * comes up.
 */
package com.bradabex.iamhope;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bradabex.iamhope.db.FeedResponse;
import com.bradabex.iamhope.util.CustomFont;
import com.bradabex.iamhope.view.LetterboxFixedView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends RoboTest {

    /**
     * Index of the drawer group whose children come from the feed, the last of the five groups.
     */
    private static final int STUDIES = 4;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ExpandableListView menu;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        menu = activity.findViewById(R.id.leftList);
    }

    private ShadowWebView carousel() {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    /** Lets the drawer's slide run to its end, as drawing would. */
    private boolean drawerSettlesOpen() {
        // Fifty 20 ms steps give one second of looper time, with computeScroll after each to
        // advance the slide by hand.
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer().computeScroll();
        }
        return drawer().isDrawerOpen(GravityCompat.START);
    }

    private View clickGroup(int group) {
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        // The row is built with the group's current expanded state and returned, so a caller can
        // read what the click did to its indicator.
        View row = adapter.getGroupView(group, menu.isGroupExpanded(group), null, menu);
        // Position and id are both the group index, which is the group's flat position only while
        // no earlier group is expanded.
        menu.performItemClick(row, group, group);
        return row;
    }

    private List<String> studies() {
        List<String> titles = new ArrayList<>();
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        // Builds each child row of the studies group through the adapter, so titles can be read
        // without expanding the group.
        for (int child = 0; child < adapter.getChildrenCount(STUDIES); child++) {
            View row = adapter.getChildView(STUDIES, child, false, null, menu);
            titles.add(((TextView) row.findViewById(R.id.label)).getText().toString());
        }
        return titles;
    }

    private String startedUrl() {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // launch; the target must be WebActivity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    @Test
    public void startShowsTheHomeScreen() {
        start();
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.toolbar.getNavigationIcon());
        assertTrue(activity.findViewById(R.id.webView).getParent() instanceof LetterboxFixedView);
        assertTrue(menu.getParent() instanceof NavigationView);
        assertEquals(5, menu.getExpandableListAdapter().getGroupCount());
        // The carousel loads base_url plus /app-home-carousel, and the first analytics line is the
        // home screen's "screen /".
        assertEquals(baseUrl + "/app-home-carousel", carousel().getLastLoadedUrl());
        assertEquals("screen /", ShadowLog.getLogsForTag("analytics").get(0).msg);
    }

    @Test
    public void sectionButtonsOpenTheirPaths() {
        start();
        int[] buttons = {R.id.btnSpeakUp, R.id.btnMovie, R.id.btnHelp, R.id.btnPrepare,
                R.id.btnOutreach, R.id.btnOvercome, R.id.btnEngage, R.id.btnIAmHope};
        String[] paths = {"/speak-up", "/movie/im-not-ashamed", "/help", "/prepare",
                "/outreach", "/overcome", "/engage", "/i-am-hope"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // peek leaves the intent queued, so startedUrl can still pop it and both checks read
            // the same launch.
            Intent intent = shadowOf(activity).peekNextStartedActivity();
            assertEquals(paths[i], startedUrl());
            assertEquals(paths[i], intent.getStringExtra("analytics"));
        }
    }

    @Test
    public void carouselKeepsItsOwnPagesAndHandsOnTheRest() {
        start();
        WebView view = activity.findViewById(R.id.webView);
        WebViewClient client = carousel().getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        // The carousel's own URL, compared without regard to case, and embed widget pages return
        // false and stay in the view without starting anything.
        assertFalse(client.shouldOverrideUrlLoading(view, (baseUrl + "/APP-HOME-CAROUSEL").toUpperCase()));
        assertFalse(client.shouldOverrideUrlLoading(view, "http://cdn.embedly.com/widgets/media.html"));
        assertNull(shadow.getNextStartedActivity());

        // Other pages of the site open in WebActivity; outside URLs go to a browser through
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(view, baseUrl + "/story/1"));
        assertEquals(baseUrl + "/story/1", startedUrl());

        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/video"));
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/video", browser.getDataString());

        // Finishing an embed page runs script containing a style.height assignment.
        client.onPageFinished(view, "http://cdn.embedly.com/widgets/media.html");
        assertTrue(carousel().getLastEvaluatedJavascript().contains("style.height="));

        // After blanking the view, a pause and resume loads the carousel again.
        view.loadUrl("about:blank");
        controller.pause().resume();
        assertEquals(baseUrl + "/app-home-carousel", carousel().getLastLoadedUrl());
    }

    @Test
    public void drawerRowsOpenPagesShareAndCloseTheDrawer() {
        start();
        // Paths are indexed by group; group 2 shares instead of opening a page, so the loop skips
        // it and it is checked below.
        String[] paths = {"/about", "/connect", null, "/music"};
        for (int group : new int[]{0, 1, 3}) {
            // Opening without animation makes the drawer open at once; drawerSettlesOpen then
            // shows the row click closed it.
            drawer().openDrawer(GravityCompat.START, false);
            clickGroup(group);
            assertEquals(paths[group], startedUrl());
            assertFalse(drawerSettlesOpen());
        }

        clickGroup(2);
        // The share row starts a chooser titled Share via around a send intent whose subject is
        // the app name and whose text ends with the share URL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + activity.getString(R.string.share_url)));

        drawer().openDrawer(GravityCompat.START, false);
        // The first back press only closes the open drawer; the second, with the drawer shut,
        // finishes the activity.
        activity.onBackPressed();
        assertFalse(drawerSettlesOpen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedBecomesStudiesThatExpandAndOpen() throws Exception {
        // The feed holds a relative path and a full outside URL, and nothing is stored, so the
        // studies must come from the request.
        startSite("api/resources.json", feed("First Study", "/studies/first", "Outside", "https://example.org/x"));
        start();
        assertTrue(await(5000, () -> studies().size() == 2));
        assertEquals("[First Study, Outside]", studies().toString());

        // A studies click toggles expansion and the arrow glyph and starts no activity; the second
        // click collapses it again.
        View studiesRow = clickGroup(STUDIES);
        TextView indicator = studiesRow.findViewById(R.id.indicator);
        assertTrue(menu.isGroupExpanded(STUDIES));
        assertEquals(activity.getString(R.string.fa_angle_up), indicator.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        indicator = clickGroup(STUDIES).findViewById(R.id.indicator);
        assertFalse(menu.isGroupExpanded(STUDIES));
        assertEquals(activity.getString(R.string.fa_angle_down), indicator.getText().toString());

        // assertSame shows CustomFont hands out one shared Typeface per font: FontAwesome for the
        // arrow, bold for each group label.
        assertSame(CustomFont.getFontAwesome(activity), indicator.getTypeface());
        for (int group = 0; group < 5; group++) {
            View row = menu.getExpandableListAdapter().getGroupView(group, false, null, menu);
            assertSame(CustomFont.getBold(activity), ((TextView) row.findViewById(R.id.label)).getTypeface());
        }

        // Expanded again so the children sit right after the group, at flat positions
        // STUDIES+1+child.
        clickGroup(STUDIES);
        for (int child = 0; child < 2; child++) {
            View row = menu.getExpandableListAdapter().getChildView(STUDIES, child, false, null, menu);
            drawer().openDrawer(GravityCompat.START, false);
            menu.performItemClick(row, STUDIES + 1 + child, child);
            assertEquals(child == 0 ? "/studies/first" : "https://example.org/x", startedUrl());
            assertFalse(drawerSettlesOpen());
        }
    }

    @Test
    public void freshStoredFeedIsUsedWithoutARequest() throws Exception {
        // A record 3000 seconds old counts as fresh and one 3700 seconds old as stale, so the
        // feed's lifetime lies between the two.
        store(feedUrl, feed("Stored", "/stored"), 3000);
        startSite("api/resources.json", feed("Served", "/served"));
        start();
        assertEquals("[Stored]", studies().toString());
        // await returning false means the list stayed [Stored] for the whole second, so the served
        // feed was never applied.
        assertFalse(await(1000, () -> !studies().toString().equals("[Stored]")));
    }

    @Test
    public void staleStoredFeedIsFetchedAgainAndReplaced() throws Exception {
        store(feedUrl, feed("Stored", "/stored"), 3700);
        startSite("api/resources.json", feed("Served", "/served"));
        start();
        assertTrue(await(5000, () -> studies().toString().equals("[Served]")));
        List<FeedResponse> records = FeedResponse.listAll(FeedResponse.class);
        // The fetched reply replaces the stale record rather than adding a second one.
        assertEquals(1, records.size());
        assertTrue(records.get(0).getResponse().contains("Served"));
    }

    @Test
    public void failedRequestFallsBackToTheStaleFeedOrLeavesStudiesEmpty() throws Exception {
        start();
        // No site and no stored record: the request fails and the studies stay empty.
        assertFalse(await(1000, () -> studies().size() > 0));

        store(feedUrl, feed("Stored", "/stored"), 3700);
        // Pausing and resuming loads the feed again; the request still fails, and the stale record
        // is shown instead.
        controller.pause().resume();
        assertTrue(await(5000, () -> studies().toString().equals("[Stored]")));
    }
}
