/*
 * Hosts a course navigation fragment and a web content fragment from one layout and routes events
 * between them. Back presses and the action bar home button go to the content fragment first, then
 * to navigation, and only when both decline does the activity finish or fall back to the default
 * back behaviour. Menu selections go to both fragments, and the web view's expand, peek and hide
 * callbacks switch navigation off or on. Sheet requests start a separate SheetActivity built from
 * this activity's intent extras.
 */
package com.lanrenix.coursecontent;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.sheets.SheetActivity;
import com.lanrenix.view.ActionBarDrawable;
import com.dratetia.api.data.CourseMenuItem;
import com.dratetia.api.data.User;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

public class CourseContentActivity extends FragmentActivity implements ISheetListener, CourseContentSubmenuFragment.Callback, CourseContentWebViewFragment.Callback {
    private CourseContentNavigationFragment mNavigationFragment;
    private CourseContentWebViewFragment mContentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_content);

        // Here phone mode only chooses the style of the action bar background.
        boolean mIsPhoneMode = OCUtil.isPhoneMode(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.course_content_title);
            actionBar.setIcon(getResources().getDrawable(R.drawable.header_content));
            actionBar.setBackgroundDrawable(new ActionBarDrawable(mIsPhoneMode, getResources().getColor(R.color.course_content_action_bar_divider),
                    getResources().getDisplayMetrics()));
        }

        FragmentManager fm = getSupportFragmentManager();
        // Both fragments are looked up by id after setContentView; a layout without either leaves
        // that field null.
        mNavigationFragment = (CourseContentNavigationFragment) fm.findFragmentById(R.id.frag_course_content_navigation);
        mContentFragment = (CourseContentWebViewFragment) fm.findFragmentById(R.id.frag_course_content_content);

        // Both fragments are required; close the activity without them.
        if (mNavigationFragment == null || mContentFragment == null) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the home case reports the item as consumed even when it finishes the
        // activity.
        boolean handled = true;

        switch (item.getItemId()) {
        case android.R.id.home:
            // The && short-circuits, so navigation is asked only when the content fragment returns
            // false, and at most one fragment consumes a press.
            if (!mContentFragment.onBackPressed() && !mNavigationFragment.onBackPressed()) {
                /* Neither the navigation menu nor the webview wants to handle the back/home button.
                 * So let's close the activity.
                 */
                finish();
            }
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        if (!mContentFragment.onBackPressed() && !mNavigationFragment.onBackPressed()) {
            /* Neither the navigation menu nor the webview wants to handle the back/home button.
             * So let the system execute its default behavior.
             */
            super.onBackPressed();
        }
    }

    @Override
    public void onCourseMenuItemSelected(CourseMenuItem courseMenuItem) {
        // Forward this callback to both the Navigation and the Content fragment.
        // It's up to them to handle it - e.g. execute the required action or ignore it.
        mNavigationFragment.onCourseMenuItemSelected(courseMenuItem);
        mContentFragment.onCourseMenuItemSelected(courseMenuItem);
    }

    @Override
    public void addSheetFragment(SheetDescriptor descriptor) {
        // Reads the user under user.userKey and the course id under courseCampusId, which yields
        // -1 when that extra is absent.
        User me = getIntent().getParcelableExtra("user.userKey");
        long courseId = getIntent().getLongExtra("courseCampusId", -1L);
        startActivity(SheetActivity.createSheetActivityIntent(this, descriptor, me, courseId));
    }

    @Override
    public void popTopSheetFragment() {
        // Popping the top sheet closes this activity itself.
        finish();
    }

    @Override
    public void popAllSheets() {
        // Unsupported method for activities.
        throw new UnsupportedOperationException();
    }

    /**
     * Navigation is disabled while the web view is expanded and enabled again when it peeks or is
     * hidden.
     */
    @Override
    public void onWebViewExpanded() {
        mNavigationFragment.setEnabled(false);
    }

    @Override
    public void onWebViewPeeked() {
        mNavigationFragment.setEnabled(true);
    }

    @Override
    public void onWebViewHidden() {
        mNavigationFragment.setEnabled(true);
    }
}
