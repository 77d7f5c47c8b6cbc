package com.bradabex.iamhope;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of both screens. Subclasses call setContentView before super.onCreate, so the layout's
 * toolbar is found here and becomes the action bar. A path in the "analytics" extra is tracked
 * as a screen view.
 */
public class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent() != null && getIntent().hasExtra("analytics")) {
            MainApplication application = (MainApplication) getApplication();
            application.trackScreen(getIntent().getStringExtra("analytics"));
        }
    }
}
