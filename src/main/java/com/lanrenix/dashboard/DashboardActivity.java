/*
 * Hosts the dashboard in one of two layouts, chosen once in onCreate by phone mode. On larger
 * screens it shows a fixed home container with navigation, Sage and upcoming panes, plus a sliding
 * share stream. On phones it shows a three-page pager driven by an action-bar list spinner, with
 * course navigation and notification drawers. In phone mode, opening the notification drawer sets
 * mShowNotificationRefresh and rebuilds the menu, so a refresh button replaces the unread-count
 * badge, whose number comes from an unread-notification cursor loader. Avatar broadcasts are
 * registered in onResume and unregistered in onPause, and drawer and page state is saved for
 * recreation and restored in onCreate and onPostCreate.
 */
package com.lanrenix.dashboard;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.coursehome.CourseHomeActivity;
import com.lanrenix.navigation.CourseNavigationFragment;
import com.lanrenix.navigation.OpenClassActionBarAdapter;
import com.lanrenix.notifications.NotificationsFragment;
import com.lanrenix.persondetail.PersonDetailFragment;
import com.lanrenix.sage.SageFragment;
import com.lanrenix.share.ShareStreamContainerView;
import com.lanrenix.share.ShareStreamFragment;
import com.lanrenix.share.ShareStreamTopicListView;
import com.lanrenix.upcoming.UpcomingFragment;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.crash.CrashMonitor;
import com.lanrenix.util.homecontainer.HomeContainer;
import com.lanrenix.util.sheets.SheetActivity;
import com.lanrenix.view.ActionBarDrawable;
import com.lanrenix.view.AvatarView;
import com.lanrenix.view.CustomViewPager;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.Course;
import com.dratetia.api.data.Notification;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.LogUtils;
import com.tackmobile.sheets.SheetDescriptor;

import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

/**
 * Implements callbacks from the share stream, the header, course navigation, the action bar
 * spinner, the pager and the topic list; several of them only act in one of the two layouts, and
 * fields that belong to the other layout stay null.
 */
public class DashboardActivity extends SheetActivity
        implements
        ShareStreamContainerView.ShareStreamListener,
        DashboardUserHeaderFragment.Callback,
        CourseNavigationFragment.Callback,
        ActionBar.OnNavigationListener,
        ViewPager.OnPageChangeListener,
        ShareStreamTopicListView.Callback {

    private static final String    TAG              = LogUtils.makeLogTag(DashboardActivity.class);
    /**
     * Bundle keys written by onSaveInstanceState in phone mode and read back in onCreate (page)
     * and onPostCreate (drawers).
     */
    private static final String    KEY_IS_NOTIFICATION_DRAWER_OPEN = "_keyIsNDOpen";
    private static final String    KEY_IS_COURSE_NAV_DRAWER_OPEN   = "_keyIsCNDOpen";
    private static final String    KEY_CURRENT_PAGE = "_keyCurrentPage";
    /**
     * SimpleDateFormat pattern giving the full weekday name, full month name and day of month,
     * with no year.
     */
    private static final String    DASHBOARD_DATE_FORMAT = "EEEE, MMMM d";
    /**
     * True while the notification drawer is open; onCreateOptionsMenu reads it to choose the
     * refresh menu over the unread-count menu, so each change to it is followed by
     * invalidateOptionsMenu.
     */
    private boolean                mShowNotificationRefresh;

    private DrawerLayout           mDrawerLayout;
    private ActionBarDrawerToggle  mDrawerToggle;
    private CourseNavigationFragment mCourseNavigationFragment;
    private NotificationsFragment  mNotificationsFragment;
    private LoadWrapper            notificationLoadWrapper;
    private boolean                mIsPhoneMode;
    private User                   mMe;
    /**
     * Set when onPostCreate reopens a saved drawer so the next onNavigationItemSelected leaves it
     * open; that method clears it again, so it covers a single call.
     */
    private boolean                mPreserveDrawerState = false;

    private ShareStreamFragment          mShareStreamFragment;
    private DashboardUserHeaderFragment  mDashboardUserHeaderFragment;
    private HomeContainer                mHomeContainer;
    private ActionBar                    mActionBar;
    private DisplayMetrics               mDisplayMetrics;
    private ActionBarDrawable            mActionBarDrawable;
    /**
     * Bottom colors for the action bar, indexed by pager page, so their order must match
     * DashboardPagerAdapter.getItem.
     */
    private Integer[]                    mActionBarColors;
    private CustomViewPager              mContentPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Decides which branch below runs; the tablet branch leaves the drawer, pager, toggle and
        // action bar drawable fields null.
        mIsPhoneMode = OCUtil.isPhoneMode(this);
        mActionBar = getActionBar();
        mMe = getIntent().getParcelableExtra("user.userKey");
        // With no user in the launching intent the account is signed out and the activity finishes
        // before any layout is set, so no other field is initialized.
        if(mMe == null) {
            PearsonAccountManager.get().signOut(this);
            finish();
            return;
        }
        CrashMonitor.setUser(mMe);
        setContentView(R.layout.activity_dashboard);
        FragmentManager fm = getSupportFragmentManager();

        if (!mIsPhoneMode) {
            // The tablet layout draws its own header, so the system action bar is hidden.
            mActionBar.hide();

            // Get references to things we care about from the layout.
            mShareStreamFragment = (ShareStreamFragment) fm.findFragmentById(R.id.frag_share_stream);
            mDashboardUserHeaderFragment = (DashboardUserHeaderFragment) fm.findFragmentById(R.id.frag_dashboard_user_header);
            // Registers this activity as the header's sheet listener so its requests reach the
            // callbacks implemented here.
            mDashboardUserHeaderFragment.setSheetListener(this);
            mHomeContainer = (HomeContainer) findViewById(R.id.home_container);

            setupHomeContainer();
            setupShareStream();


        } else {
            // Get references to things we care about from the layout / fragment manager
            mDrawerLayout = (DrawerLayout) findViewById(R.id.root);
            mContentPager = (CustomViewPager) findViewById(R.id.content_pager);

            mCourseNavigationFragment = (CourseNavigationFragment) fm.findFragmentById(R.id.navigation_drawer);
            // The custom toggle is also installed as the drawer listener, so opening or closing
            // the notification drawer drives the menu swap in CourseNavigationToggle.
            mDrawerToggle = new CourseNavigationToggle(this, mDrawerLayout);
            mNotificationsFragment = (NotificationsFragment) fm.findFragmentById(R.id.notification_drawer);
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
            // List navigation turns the action bar into a spinner whose positions match pager
            // pages; selections arrive in onNavigationItemSelected.
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            OpenClassActionBarAdapter mActionBarAdapter = new OpenClassActionBarAdapter(this,
                getString(R.string.open_class), R.array.dashboard_actionbar_spinner_items, true);
            mActionBar.setListNavigationCallbacks(mActionBarAdapter, this);
            mActionBar.setDisplayShowCustomEnabled(true);

            mDisplayMetrics = getResources().getDisplayMetrics();
            mActionBarDrawable = new ActionBarDrawable(mIsPhoneMode,
                getResources().getColor(R.color.action_bar_sage), mDisplayMetrics);
            // The drawable starts with the Sage color, which belongs to page 0; syncActionBarColor
            // changes it as pages are selected.
            mActionBar.setBackgroundDrawable(mActionBarDrawable);

            // Action bar color for each pager page.
            Resources res = getResources();
            mActionBarColors = new Integer[] {
                    res.getColor(R.color.action_bar_sage),
                    res.getColor(R.color.action_bar_share),
                    res.getColor(R.color.action_bar_calendar)
            };

            mContentPager.setOnPageChangeListener(this);
            mContentPager.setAdapter(new DashboardPagerAdapter(getSupportFragmentManager()));
            // A limit of 2 with three pages keeps every page attached, so moving between pages
            // does not rebuild their fragments.
            mContentPager.setOffscreenPageLimit(2);
            int pageNumber = 0;
            if(savedInstanceState != null) {
                // Restores the page saved before recreation; defaults to page 0 on first launch or
                // when the key is absent.
                pageNumber = savedInstanceState.getInt(KEY_CURRENT_PAGE, 0);
            }
            mContentPager.setCurrentItem(pageNumber);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only phone mode has a pager and drawers, so nothing extra is saved on tablets.
        if(mIsPhoneMode) {
            if (mDrawerLayout != null) {
                boolean isNotificationOpen = mDrawerLayout.isDrawerOpen(mNotificationsFragment.getView());
                boolean isCourseNavOpen = mDrawerLayout.isDrawerOpen(mCourseNavigationFragment.getView());
                outState.putBoolean(KEY_IS_COURSE_NAV_DRAWER_OPEN, isCourseNavOpen);
                outState.putBoolean(KEY_IS_NOTIFICATION_DRAWER_OPEN, isNotificationOpen);
            }
            int currentPageNumber = mContentPager.getCurrentItem();
            outState.putInt(KEY_CURRENT_PAGE, currentPageNumber);
        }
    }

    /**
     * Action provider of the current count menu item; replaced on each inflation of the count menu
     * and kept from the last one while the refresh menu is shown.
     */
    DashboardNotificationActionProvider mNotificationActionProvider;
    /**
     * Last unread count delivered by the loader; null until the first cursor arrives.
     */
    private Integer mUnreadCount;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the notification drawer open the flag is true and only the refresh menu is
        // inflated, so the count badge and its click listener are absent until the drawer closes.
        if (mShowNotificationRefresh) {
            getMenuInflater().inflate(R.menu.action_menu_notification_refresh, menu);
        } else {
            getMenuInflater().inflate(R.menu.action_menu_notification_count, menu);
            MenuItem item = menu.findItem(R.id.notification_unread_count);
            if (item != null && item.getActionView() != null) {
                // The provider is captured on every inflation, but the unread loader is started
                // only on the first. Later rebuilds via invalidateOptionsMenu reuse the loader and
                // give the new provider the last known count.
                boolean firstInflation = mNotificationActionProvider == null;
                mNotificationActionProvider = (DashboardNotificationActionProvider) item.getActionProvider();
                if (firstInflation) {
                    loadNotifications(null);
                } else if (mNotificationActionProvider != null && mUnreadCount != null) {
                    mNotificationActionProvider.setCount(mUnreadCount);
                }
                // Clicking the badge toggles the notification drawer through
                // mNotificationClickListener.
                item.getActionView().setOnClickListener(mNotificationClickListener);
            }
        }
        return true;
    }

    @SuppressWarnings("unused")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Brings the drawer indicator in line with the drawer state once the layout has
            // restored it.
            mDrawerToggle.syncState();
            if (savedInstanceState != null) {
                boolean wasNotificationDrawerOpen = savedInstanceState.getBoolean(
                    KEY_IS_NOTIFICATION_DRAWER_OPEN, false);
                boolean wasCourseNavDrawerOpen = savedInstanceState.getBoolean(
                    KEY_IS_COURSE_NAV_DRAWER_OPEN, false);
                // Checked before the course navigation flag, so if both saved flags are true only
                // the notification drawer is reopened.
                if (wasNotificationDrawerOpen == true) {
                    mDrawerLayout.openDrawer(mNotificationsFragment.getView());
                    // set this to true so that onNavigationItemSelected
                    // doesn't close the restored drawer
                    mPreserveDrawerState = true;
                    // Mirrors onDrawerOpened so the restored drawer shows the refresh button
                    // instead of the count.
                    mShowNotificationRefresh = true;
                    invalidateOptionsMenu();
                } else if (wasCourseNavDrawerOpen == true) {
                    mDrawerLayout.openDrawer(mCourseNavigationFragment.getView());
                    // same as above.  see comment above.
                    mPreserveDrawerState = true;
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // Lets the toggle update its indicator for the new configuration; tablets have no
            // toggle, hence the null check.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    private final View.OnClickListener mNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The course navigation drawer is closed first so this click never leaves both drawers
            // open.
            mDrawerLayout.closeDrawer(mCourseNavigationFragment.getView());
            final View view = mNotificationsFragment.getView();
            boolean isNotificationDrawerOpen = mDrawerLayout.isDrawerOpen(view);
            if (!isNotificationDrawerOpen) {
                mDrawerLayout.openDrawer(view);
                mShowNotificationRefresh = true;
            } else {
                mDrawerLayout.closeDrawer(view);
                mShowNotificationRefresh = false;
            }
            // Rebuilds the menu so the new flag value swaps the count badge and the refresh
            // button.
            invalidateOptionsMenu();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home item when it toggles the course navigation drawer; every
        // other item goes to the superclass.
        boolean drawerToggleHandled = (mDrawerToggle != null) && mDrawerToggle.onOptionsItemSelected(item);
        boolean toggleResult = drawerToggleHandled;

        if (!drawerToggleHandled) {
            toggleResult = super.onOptionsItemSelected(item);
        }

        // close the notification drawer when the drawer toggle handled the item
        if (drawerToggleHandled && mNotificationsFragment != null) {
            // After the home button toggles course navigation, the notification drawer is closed
            // so both are not open together.
            mDrawerLayout.closeDrawer(mNotificationsFragment.getView());
        }

        // Checked whoever handled the item; the refresh item exists only in the refresh menu,
        // which is inflated while the notification drawer is open.
        if (item.getItemId() == R.id.refresh_button) {
            mNotificationsFragment.refreshData();
        }
        return toggleResult;
    }

    private LoadWrapper.LoadWrapperCursorListener mNotificationLoaderWrapperListener = new LoadWrapper.LoadWrapperCursorListener() {
        @Override
        public void onCursorLoaded(Cursor data) {
            // The query returns unread notifications, so the row count is the unread count; a null
            // cursor counts as zero, and a cursor with 4 rows sets the badge to 4.
            int count = 0;
            if (data != null) {
                count = data.getCount();
            }
            if (data != null) {// close the cursor.
                // The cursor is closed right after counting, so nothing else may read it
                // afterwards.
                data.close();
            }
            // Cached so a later menu rebuild can hand the count to a fresh provider without
            // reloading.
            mUnreadCount = count;
            if (mNotificationActionProvider != null) {
                mNotificationActionProvider.setCount(count);
            }
        }
    };

    private void loadNotifications(Bundle savedInstanceState) {
        // Get all notifications where status is unread.
        notificationLoadWrapper = new LoadWrapper(this, savedInstanceState, mNotificationLoaderWrapperListener);
        // Queries with the unread-only arguments; results arrive in
        // mNotificationLoaderWrapperListener.
        notificationLoadWrapper.start(Notification.NotificationContract.generateQueryArgsUnread(), true);
    }

    /**
     * Drawer toggle that also tracks the notification drawer, switching the menu between refresh
     * and count as that drawer opens and closes.
     */
    private class CourseNavigationToggle extends ActionBarDrawerToggle {

        public CourseNavigationToggle(Activity activity, DrawerLayout drawerLayout) {
            super(
                    activity,                  /* host Activity */
                    drawerLayout,              /* DrawerLayout object */
                    R.drawable.ic_drawer,      /* nav drawer image to replace 'Up' caret */
                    R.string.drawer_open,      /* "open drawer" description for accessibility */
                    R.string.drawer_close      /* "close drawer" description for accessibility */
            );
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Compared against the notification fragment's root view, so the course navigation
            // drawer only gets the default toggle behaviour.
            if (drawerView.equals(mNotificationsFragment.getView())) {
                mShowNotificationRefresh = true;
                invalidateOptionsMenu();
                // Opening the drawer marks the shown notifications as read.
                mNotificationsFragment.markNotificationsAsRead();
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            if (drawerView.equals(mNotificationsFragment.getView())) {
                mShowNotificationRefresh = false;
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(mAvatarClickedReceiver, new IntentFilter(AvatarView.AVATAR_EVENT));
        // Unregistering first keeps a single registration of the change receiver;
        // LocalBroadcastManager keeps a separate entry per registerReceiver call, so a repeated
        // registration would deliver each broadcast twice.
        lbm.unregisterReceiver(mAvatarChangeReceiver);
        lbm.registerReceiver(mAvatarChangeReceiver, new IntentFilter("com.lanrenix.AVATAR_CHANGE"));

        // Without a current account there is nothing to show, so finish this activity.
        Account acc = PearsonAccountManager.get().getCurrentAccount(this);
        // Finishing here, after the receivers are registered, still runs onPause, which
        // unregisters them.
        if(acc == null) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Pairs with the registrations in onResume so neither receiver stays registered while the
        // activity is paused.
        lbm.unregisterReceiver(mAvatarClickedReceiver);
        lbm.unregisterReceiver(mAvatarChangeReceiver);
    }

    /**
     * Adds the navigation, Sage and upcoming fragments to the home container
     * and shows today's date.
     */
    public void setupHomeContainer() {
        // Only the tablet layout has a home container; on phones this method does nothing.
        if (mHomeContainer != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // replace removes whatever fragment a container already holds before adding the new
            // one, so the three panes are not stacked twice in one container.
            ft.replace(R.id.menu_container, new CourseNavigationFragment());
            ft.replace(R.id.sage_container, new SageFragment());
            ft.replace(R.id.calendar_container, new UpcomingFragment());

            ft.commit();

            TextView dateTextView = (TextView) findViewById(R.id.date_text_view);
            if (dateTextView != null) {
                // Formats with the default locale, so day and month names follow the device
                // language; the text is set once here and not refreshed later.
                SimpleDateFormat sdf = new SimpleDateFormat(DASHBOARD_DATE_FORMAT);
                String date = sdf.format(new Date());

                dateTextView.setText(date);
            }

        }
    }

    public void setupShareStream() {
        if (mShareStreamFragment != null) {
            // Only the tablet layout finds this fragment, so on phones no listener is set here.
            mShareStreamFragment.setSheetListener(this);
        }
    }

    @Override
    public void navigateToCourse(final Course course) {
        final Intent intent = new Intent(DashboardActivity.this, CourseHomeActivity.class);
        intent.putExtra("courseParcel", course);
        intent.putExtra("user.userKey", mMe);
        // The campus id is passed as its own extra next to the parcelled course.
        intent.putExtra("courseCampusId", course.getCampusId());

        // With the course navigation drawer open, the start is deferred: a one-shot toggle
        // replaces the listener, waits for onDrawerClosed, then starts the course screen.
        if (mIsPhoneMode && mDrawerLayout.isDrawerOpen(mCourseNavigationFragment.getView())) {
            mDrawerLayout.setDrawerListener(new CourseNavigationToggle(this, mDrawerLayout) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    // Puts the regular toggle back first so later drawer events reach it again.
                    mDrawerLayout.setDrawerListener(mDrawerToggle);
                    startActivity(intent);
                }
            });
            mDrawerLayout.closeDrawers();
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void navigateToProfile(User user) {
        // Show person detail sheet
        final Bundle args = new Bundle();
        args.putString("personaId", user.getPersonaId());

        final SheetDescriptor desc = new SheetDescriptor(PersonDetailFragment.class, args);

        // Same deferral as navigateToCourse, adding the person detail sheet only once the drawer
        // has closed.
        if (mIsPhoneMode && mDrawerLayout.isDrawerOpen(mCourseNavigationFragment.getView())) {
            mDrawerLayout.setDrawerListener(new CourseNavigationToggle(this, mDrawerLayout) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    mDrawerLayout.setDrawerListener(mDrawerToggle);
                    addSheetFragment(desc);
                }
            });
            mDrawerLayout.closeDrawers();
        } else {
            addSheetFragment(desc);
        }
    }

    @Override
    public void closeMe(View v) {
        // Uses mDrawerLayout, which is set only in phone mode.
        mDrawerLayout.closeDrawer(v);
    }

    @Override
    public void onNotificationButtonClicked() {
        // Show notification panel sheet
        final SheetDescriptor desc = new SheetDescriptor(NotificationsFragment.class, null);
        // Opens notifications as a sheet with no arguments, rather than in a drawer.
        addSheetFragment(desc);
    }

    /**
     * Disables user scrolling through the view pager.
     */
    @Override
    public void disablePagerScroll() {
        // The pager exists only in phone mode, so this and enablePagerScroll do nothing on
        // tablets.
        if (mContentPager != null) {
            mContentPager.disableScroll();
        }
    }

    /**
     * Enables user scrolling through the view pager.
     */
    @Override
    public void enablePagerScroll() {
        if (mContentPager != null) {
            mContentPager.enableScroll();
        }
    }

    @Override
    public void onShareStreamSwiping() {
        // Makes the home container visible as soon as the stream starts moving so the content
        // behind it is drawn during the swipe; invalidate asks for a redraw.
        if (mHomeContainer != null && mHomeContainer.getVisibility() != View.VISIBLE) {
            mHomeContainer.setVisibility(View.VISIBLE);
            mHomeContainer.invalidate();
        }
    }

    @Override
    public void onShareStreamCollapsed() {
        if (mHomeContainer != null) {
            mHomeContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onShareStreamExpanded() {
        if (mHomeContainer != null) {
            // INVISIBLE rather than GONE hides the container under the expanded stream while it
            // keeps its place in the layout.
            mHomeContainer.setVisibility(View.INVISIBLE);
        }
    }

    public HomeContainer getHomeContainer() {
        return mHomeContainer;
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        // Spinner positions map one to one to pager pages; the change is animated.
        mContentPager.setCurrentItem(position, true);

        if(!mPreserveDrawerState) {
            mDrawerLayout.closeDrawers();
        }
        // Cleared either way, so only the first selection after a restored drawer keeps it open.
        mPreserveDrawerState = false;

        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if(getActionBar() != null) {
            // Keeps the spinner showing the page the user swiped to.
            getActionBar().setSelectedNavigationItem(position);
        }
        // Updates the action bar color to the page that is now selected.
        syncActionBarColor(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // nothing to do here
    }

    private class DashboardPagerAdapter extends FragmentStatePagerAdapter {

        public DashboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment toReturn = null;
            switch (position) {
                case 0:
                    toReturn = SageFragment.newInstance(null);
                    break;
                case 1:
                    toReturn = ShareStreamFragment.newInstance(null);
                    break;
                case 2:
                    toReturn = UpcomingFragment.newInstance(null);
                    break;
            }
            return toReturn;
        }

        @Override
        public int getCount() {
            // Must equal the length of mActionBarColors, since syncActionBarColor indexes it by
            // page.
            return 3;
        }
    }

    private void syncActionBarColor(int position) {
        // Selecting page 1, for example, sets the share color; setting the drawable again makes
        // the action bar use the changed drawable.
        mActionBarDrawable.setBottomColor(mActionBarColors[position]);
        mActionBar.setBackgroundDrawable(mActionBarDrawable);
    }

    private final BroadcastReceiver mAvatarChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String affinityId = intent.getStringExtra("_keyProfileAffinityId");

            Timber.i("Received avatar change broadcast: " + affinityId);

            // An empty or missing id is ignored, and the stream is refreshed only in the tablet
            // layout, the only one that sets mShareStreamFragment.
            if (!TextUtils.isEmpty(affinityId) && mShareStreamFragment != null) {
                mShareStreamFragment.refreshStream();
            }
        }

    };

    private final BroadcastReceiver mAvatarClickedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The persona id from the broadcast is passed on as it arrives, even when absent, to a
            // new person detail sheet.
            String personaId = intent.getStringExtra("personaId");
            Bundle args = new Bundle();
            args.putString("personaId", personaId);
            SheetDescriptor desc = new SheetDescriptor(PersonDetailFragment.class, args);
            DashboardActivity.this.addSheetFragment(desc);
        }

    };

}
