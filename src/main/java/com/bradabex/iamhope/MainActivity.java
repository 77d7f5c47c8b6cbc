/*
 * Home screen: a grid of buttons and a navigation drawer that open site paths in WebActivity, plus
 * a carousel WebView loaded from the site's app-home-carousel page. setupMenu builds the drawer's
 * expandable list from a fixed set of entries. Once loadMenuFeed has parsed the cached resource
 * feed, it also adds a Studies group whose children come from that feed. menuItems is the one list
 * shared by setupMenu and MenuAdapter, so the adapter renders whatever setupMenu last built.
 * Button clicks go to loadWeb and leaf menu clicks go to onNavItemClicked, which either starts
 * WebActivity with the path or opens a share chooser.
 */
package com.bradabex.iamhope;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bradabex.iamhope.db.FeedResponse;
import com.bradabex.iamhope.model.Resource;
import com.bradabex.iamhope.model.ResourceFeed;
import com.bradabex.iamhope.util.CacheManager;
import com.bradabex.iamhope.util.CustomFont;
import com.bradabex.iamhope.util.NavMenuItem;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Shows the home carousel page; its client decides which links stay inside it.
     */
    protected WebView carouselWebView;

    /**
     * Drawer entries, cleared and refilled in place by setupMenu and read directly by MenuAdapter;
     * null until the first setupMenu call.
     */
    protected List<NavMenuItem> menuItems;
    protected DrawerLayout drawerLayout;
    /**
     * Created once on the first setupMenu call and reused afterwards.
     */
    protected MenuAdapter menuAdapter;
    protected NavigationView leftMenu;
    /**
     * Last parsed resource feed; null until loadMenuFeed succeeds, and then the source of the
     * Studies children.
     */
    protected ResourceFeed resourceFeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate runs; the toolbar passed to the drawer toggle
        // below is inherited, not assigned in this class.
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();

        View btnSpeak = findViewById(R.id.btnSpeakUp);
        View btnMovie = findViewById(R.id.btnMovie);
        View btnHelp = findViewById(R.id.btnHelp);
        View btnPrepare = findViewById(R.id.btnPrepare);
        View btnOutreach = findViewById(R.id.btnOutreach);
        View btnOvercome = findViewById(R.id.btnOvercome);
        View btnEngage = findViewById(R.id.btnEngage);
        View btnIAmHope = findViewById(R.id.btnIAmHope);

        // Each path is relative; WebActivity prefixes it with base_url because it does not start
        // with http.
        addWebClick(btnSpeak, "/speak-up");
        addWebClick(btnMovie, "/movie/im-not-ashamed");
        addWebClick(btnHelp, "/help");
        addWebClick(btnPrepare, "/prepare");
        addWebClick(btnOutreach, "/outreach");
        addWebClick(btnOvercome, "/overcome");
        addWebClick(btnEngage, "/engage");
        addWebClick(btnIAmHope, "/i-am-hope");

        // This first build runs with no feed, so Studies appears without children until
        // loadMenuFeed succeeds.
        setupMenu();

        carouselWebView = findViewById(R.id.webView);
        carouselWebView.getSettings().setJavaScriptEnabled(true);
        carouselWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Remote debugging of the WebView's content is turned on only for debuggable builds on
        // KitKat or newer, where that API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        carouselWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Three outcomes: the carousel page itself and any embedly CDN link load inside
                // this WebView (false); other URLs outside base_url open in an external
                // ACTION_VIEW activity; any other base_url URL opens in WebActivity. For example,
                // base_url + "/help" starts WebActivity, while base_url + "/app-home-carousel"
                // loads here. A null url returns false.
                boolean shouldOverride = false;
                String intercept = getString(R.string.base_url) + "/app-home-carousel";
                if (!intercept.equalsIgnoreCase(url)) {
                    if (url != null && !url.startsWith(getString(R.string.base_url))) {
                        if (!url.startsWith("http://cdn.embedly.com")) {
                            shouldOverride = true;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    } else if (url != null) {
                        // intercept urls after webview has started loading them
                        shouldOverride = true;
                        Intent intent = new Intent(MainActivity.this, WebActivity.class);
                        intent.putExtra(WebActivity.URL, url);
                        startActivity(intent);
                    }
                }
                return shouldOverride;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only embedly pages get their html height pinned to the WebView's measured height
                // in CSS pixels, and evaluateJavascript needs KitKat or newer.
                if (url.contains("embedly.com") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // Pixels are divided by the density. Example: a 600 px tall view with a
                    // density of 2 gives 600 / 2 = 300, so the height is set to 300px.
                    int webViewIdealHeight = Math.round(view.getMeasuredHeight() / dm.density);
                    String javascript = "document.getElementsByTagName(\"html\")[0].style.height='" + webViewIdealHeight + "px'";
                    view.evaluateJavascript(javascript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.i("web", "js result = " + value);
                        }
                    });
                }
            }
        });

        // Each onCreate reports the home screen as "/" to the application's screen tracking.
        MainApplication application = (MainApplication) getApplication();
        application.trackScreen("/");
    }

    /**
     * Binds a click on view to open url in WebActivity; url is final so the listener can capture
     * it.
     */
    protected void addWebClick(View view, final String url) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadWeb(url);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.right, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both the carousel and the menu feed are refreshed on every resume, not only on first
        // creation, so returning from WebActivity reloads the carousel page.
        loadCarousel();

        loadMenuFeed();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    protected void loadCarousel() {
        carouselWebView.loadUrl(getString(R.string.base_url) + "/app-home-carousel");
    }

    protected void loadMenuFeed() {
        String url = getString(R.string.base_url) + getString(R.string.api_resources);
        // The cached API call gets 3600 and a null second argument; only onSuccess is overridden
        // here, so a failure leaves the current menu as it is.
        CacheManager.getInstance(this).getApi(url, null, 3600, new CacheManager.CacheManagerListener() {
            @Override
            public void onSuccess(FeedResponse feedResponse) {
                // Snake_case JSON keys map to camelCase fields, so a key resource_url would fill a
                // field named resourceUrl.
                Gson jsonParser = new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create();

                // A null response keeps the previous resourceFeed and menu.
                if (feedResponse != null) {
                    resourceFeed = jsonParser.fromJson(feedResponse.getResponse(), ResourceFeed.class);
                    // Rebuilding the menu picks up the new feed as Studies children.
                    setupMenu();
                }
            }
        });
    }


    /**
     * Rebuilds the drawer each time. The list is cleared and refilled in place so MenuAdapter,
     * which reads the same list, sees the new entries, and the adapter and both click listeners
     * are set on the list view again.
     */
    protected void setupMenu() {
        final ExpandableListView listView = findViewById(R.id.leftList);
        if (menuItems != null) {
            menuItems.clear();
        } else {
            menuItems = new ArrayList<>();
        }

        NavMenuItem item1 = new NavMenuItem();
        item1.setTitle("About");
        item1.setType("web");
        item1.setUrl("/about");
        menuItems.add(item1);

        NavMenuItem item2 = new NavMenuItem();
        item2.setTitle("Connect");
        item2.setType("web");
        item2.setUrl("/connect");
        menuItems.add(item2);

        NavMenuItem item3 = new NavMenuItem();
        item3.setTitle("Share");
        item3.setType("share");
        item3.setUrl("/share");
        menuItems.add(item3);

        NavMenuItem item4 = new NavMenuItem();
        item4.setTitle("Videos");
        item4.setType("web");
        item4.setUrl("/music");
        menuItems.add(item4);

        // Studies has no type or url; it only groups feed entries, and if clicked as a leaf row
        // onNavItemClicked matches neither branch.
        NavMenuItem item5 = new NavMenuItem();
        item5.setTitle("Studies");
        menuItems.add(item5);

        // Every feed resource becomes a web child with its title and url; an empty data list still
        // sets an empty child list.
        if (resourceFeed != null && resourceFeed.getData() != null) {
            List<NavMenuItem> studies = new ArrayList<>();
            for (Resource resource : resourceFeed.getData()) {
                NavMenuItem newItem = new NavMenuItem();
                newItem.setTitle(resource.getTitle());
                newItem.setUrl(resource.getUrl());
                newItem.setType("web");
                studies.add(newItem);
            }
            item5.setChildItems(studies);
        }

        if (menuAdapter == null) {
            menuAdapter = new MenuAdapter();
        }
        // Setting the adapter again makes the list redraw from the refilled menuItems.
        listView.setAdapter(menuAdapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                NavMenuItem menuItem = (NavMenuItem) menuAdapter.getGroup(groupPosition);
                // Groups with children only flip their indicator. isGroupExpanded still holds the
                // state from before this click, so the new state is its negation. Returning false
                // lets ExpandableListView do its own expand or collapse.
                if (menuItem.hasChildren()) {
                    updateGroupRow(v, !listView.isGroupExpanded(groupPosition));
                } else {
                    // Leaf groups act like links and close the drawer afterwards.
                    onNavItemClicked(menuItem);
                    try {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    } catch (IllegalArgumentException e) {
                        // just incase, if it hasn't opened properly
                    }
                }
                return false;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                NavMenuItem navMenuItem = (NavMenuItem) menuAdapter.getChild(groupPosition, childPosition);
                // getChild returns null for an out-of-range position, in which case only the
                // drawer is closed.
                if (navMenuItem != null) {
                    onNavItemClicked(navMenuItem);
                }
                try {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } catch (IllegalArgumentException e) {
                    // just incase, if it hasn't opened properly
                }
                return false;
            }
        });
    }


    /**
     * Dispatches on the item type. "web" opens its url in WebActivity. "share" opens a plain-text
     * share chooser with the app name as subject and the share_url string appended to the message.
     * Any other or null type does nothing.
     */
    protected void onNavItemClicked(NavMenuItem menuItem) {
        if (menuItem.getType() != null && menuItem.getType().equals("web")) {
            loadWeb(menuItem.getUrl());
        } else if (menuItem.getType() != null && menuItem.getType().equals("share")) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Join the I AM HOPE movement and app to be encouraged, learn how to live a life sold out for Christ, share your faith, and find support among other Christians. " + getString(R.string.share_url));
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }
    }


    /**
     * Starts WebActivity with url under both the URL key and an "analytics" key.
     */
    protected void loadWeb(String url) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra(WebActivity.URL, url);
        intent.putExtra("analytics", url);
        startActivity(intent);
    }


    /**
     * Sets the row's indicator to the up glyph when expanded and the down glyph otherwise; v must
     * contain an indicator TextView.
     */
    protected void updateGroupRow(View v, boolean isExpanded) {
        if (isExpanded) {
            TextView indicator = v.findViewById(R.id.indicator);
            indicator.setText(getString(R.string.fa_angle_up));
        } else {
            TextView indicator = v.findViewById(R.id.indicator);
            indicator.setText(getString(R.string.fa_angle_down));
        }
    }


    /**
     * Exposes menuItems as groups and each item's child list as children; lookups bounds-check
     * positions against the current list, which setupMenu can change.
     */
    private class MenuAdapter extends BaseExpandableListAdapter {


        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Example: with five groups, getChild(4, 2) returns the third Studies child if there
            // are at least three. It returns null otherwise, or when Studies has no children.
            return groupPosition < menuItems.size() && menuItems.get(groupPosition).hasChildren() && childPosition < menuItems.get(groupPosition).getChildItems().size() ? menuItems.get(groupPosition).getChildItems().get(childPosition) : null;
        }


        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            Level2ViewHolder holder;
            // Recycled rows keep their holder in the tag, so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_menu_level2, null);
                holder = new Level2ViewHolder();
                holder.label = convertView.findViewById(R.id.label);
                convertView.setTag(holder);
            } else {
                holder = (Level2ViewHolder) convertView.getTag();
            }

            NavMenuItem menuItem = (NavMenuItem) getChild(groupPosition, childPosition);
            holder.label.setText(menuItem.getTitle());
            return convertView;
        }


        @Override
        public int getChildrenCount(int groupPosition) {
            // Groups without children, or positions past the end, report zero children.
            return menuItems.size() > groupPosition && menuItems.get(groupPosition).hasChildren() ? menuItems.get(groupPosition).getChildItems().size() : 0;
        }


        @Override
        public Object getGroup(int groupPosition) {
            return groupPosition < menuItems.size() ? menuItems.get(groupPosition) : null;
        }


        @Override
        public int getGroupCount() {
            // menuItems is null before setupMenu first runs, and then there are no groups.
            return menuItems != null ? menuItems.size() : 0;
        }


        @Override
        public long getGroupId(int groupPosition) {
            // Ids are positions, and hasStableIds reports them as stable.
            return groupPosition;
        }


        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }


        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            Level1ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_menu, null);
                holder = new Level1ViewHolder();
                holder.label = convertView.findViewById(R.id.label);
                holder.indicator = convertView.findViewById(R.id.indicator);
                // Fonts are set once when the row is inflated; the FontAwesome face is what the
                // indicator's fa_angle strings are drawn in.
                holder.indicator.setTypeface(CustomFont.getFontAwesome(MainActivity.this));
                holder.label.setTypeface(CustomFont.getBold(MainActivity.this));
                convertView.setTag(holder);
            } else {
                holder = (Level1ViewHolder) convertView.getTag();
            }

            NavMenuItem menuItem = (NavMenuItem) getGroup(groupPosition);
            holder.label.setText(menuItem.getTitle());
            // Rows with children show an up or down indicator by the expanded flag; leaf rows hide
            // it.
            if (menuItem.hasChildren() && isExpanded) {
                holder.indicator.setText(Html.fromHtml(getString(R.string.fa_angle_up)));
                holder.indicator.setVisibility(View.VISIBLE);
            } else if (menuItem.hasChildren() && !isExpanded) {
                holder.indicator.setText(Html.fromHtml(getString(R.string.fa_angle_down)));
                holder.indicator.setVisibility(View.VISIBLE);
            } else {
                holder.indicator.setVisibility(View.GONE);
            }

            // The indicator text is then set again from the same flag; the visibility chosen above
            // still decides whether it is seen.
            updateGroupRow(convertView, isExpanded);

            return convertView;
        }


        @Override
        public boolean hasStableIds() {
            return true;
        }


        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }


    }

    /**
     * Caches the group row's two text views in the view tag.
     */
    private class Level1ViewHolder {
        TextView indicator;
        TextView label;
    }

    /**
     * Caches the child row's label in the view tag.
     */
    private class Level2ViewHolder {
        TextView label;
    }
}
