/*
 * Shows one web page in a WebView that fills the layout, loading the string passed in the
 * launching intent's BROWSER_CONTENT extra, and gives the action bar an empty title, an up button
 * and a drawn light grey background.
 */
package com.lanrenix.browse;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.view.ActionBarDrawable;

public class BrowserActivity extends FragmentActivity {
    /**
     * Intent extra key whose string value goes straight to loadUrl, so callers store the address
     * to open under it.
     */
    public static final String BROWSER_CONTENT = "BROWSER_CONTENT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        ((WebView) findViewById(R.id.webview)).loadUrl(getIntent().getStringExtra(BROWSER_CONTENT));

        ActionBar actionBar = getActionBar();
        if (actionBar != null){
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setBackgroundDrawable(new ActionBarDrawable(OCUtil.isPhoneMode(this), getResources().getColor(R.color.light_grey), getResources().getDisplayMetrics()));
        }
    }
}
