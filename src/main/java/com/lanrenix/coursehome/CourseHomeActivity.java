package com.lanrenix.coursehome;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.lanrenix.R;
import com.lanrenix.coursecontent.CourseContentActivity;
import com.lanrenix.coursecontent.CourseContentSheetFragment;
import com.lanrenix.dashboard.DashboardNotificationActionProvider;
import com.lanrenix.navigation.CourseNavigationFragment;
import com.lanrenix.navigation.NavigationListener;
import com.lanrenix.navigation.OpenClassActionBarAdapter;
import com.lanrenix.notifications.NotificationsFragment;
import com.lanrenix.persondetail.PersonDetailFragment;
import com.lanrenix.sage.SageFragment;
import com.lanrenix.share.ShareStreamFragment;
import com.lanrenix.share.ShareStreamTopicListView;
import com.lanrenix.upcoming.UpcomingFragment;
import com.lanrenix.util.CourseImageUtil;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.homecontainer.HomeContainer;
import com.lanrenix.util.sheets.SheetActivity;
import com.lanrenix.view.AvatarView;
import com.lanrenix.view.CourseHeaderImageView;
import com.lanrenix.view.CustomViewPager;
import com.lanrenix.view.NotifyingScrollView;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.Course;
import com.dratetia.api.data.Notification;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.LogUtils;
import com.tackmobile.sheets.SheetDescriptor;

import timber.log.Timber;

public class CourseHomeActivity extends SheetActivity implements NavigationListener,
                                                                 CourseHomeCoverImageChooser.CoverImageListener,
                                                                 CourseNavigationFragment.Callback,
                                                                 ShareStreamTopicListView.Callback,
                                                                 ActionBar.OnNavigationListener,
                                                                 NotifyingScrollView.OnScrollChangedListener {

	private static final String TAG = LogUtils.makeLogTag(CourseHomeActivity.class);

	/**
	 * Lets a previous intro dialog be found and removed before a new one is shown.
	 */
	private static final String INTRO_DIALOG_TAG         = "com.pearson.ecollege.openclass.coursehome.CourseHomeActivity.INTRO_DIALOG";
	private static final String KEY_FRAG_STATE           = "fragState";
	private static final String KEY_IMAGE_CHOOSER_OPEN   = "keyImageChooserOpen";
	private static final String KEY_INTRO_VISIBLE        = "keyIntroVisible";
	/**
	 * In milliseconds. A duration of 0 means jump without animating.
	 */
	private static final int    CHOOSER_ANIM_DURATION    = 200;
	private static final String KEY_IS_NOTIFICATION_DRAWER_OPEN = "_keyIsNDOpen";
	private static final String KEY_IS_COURSE_NAV_DRAWER_OPEN   = "_keyIsCNDOpen";
	private static final String KEY_CURRENT_PAGE                = "_keyCurrentPage";
	private static final String KEY_INDICATOR_VISIBILITY        = "visibility";
	private Bundle                        fragState                = null;
	private boolean                       mIsPhoneMode;
	private boolean                       mImageChooserOpen        = false;
	private Course                        mCourse;
	private User                          mMe;
	private View                          mRootView;
	private TextView                      mCourseTitle;
	private View                          mOverlayView;
	private HomeContainer                 mHomeContainer;
	private CourseHomeCoverImageChooser   mImageChooser;
	private ImageView                     mCourseHeaderImage;
	private ProgressBar                   mLoadingIndicator;
	private View                          mCourseHeader;
	private View                          mCourseIntroButton;
	private boolean                       mPreserveDrawerState = false;

	/* The page shown on creation, used to check drawer states. */
	private int mPreviousPageNumber = 1;

	private Drawable                    mActionBarDrawable;
	private Drawable                    mShadow;
	private CourseHeaderImageView       mCourseHeaderImageView;
	private DrawerLayout                mDrawerLayout;
	private CourseNavigationToggle      mDrawerToggle;
	private ShareStreamFragment         mShareStreamFragment;
	private NotificationsFragment       mNotificationsFragment;
	private CourseNavigationFragment    mCourseNavigationFragment;
	private TextView                    mHeaderNotificationCount;
	private ImageView                   mHeaderNotificationIcon;
	private boolean                     mShowNotificationRefresh;
	private ActionBar                   mActionBar;
	private CustomViewPager             mContentPager;
	private CourseHomePagerAdapter      mPagerAdapter;
	private View                        mHeaderNotificationSelector;
	private View                        mHeaderNotificationHolder;
	private View                        mUpButton;
	private DashboardNotificationActionProvider mNotificationActionProvider;
	private LoadWrapper                   mNotificationLoadWrapper;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mIsPhoneMode = OCUtil.isPhoneMode(this);
		mCourse = getIntent().getParcelableExtra("courseParcel");
		long mCourseId = getIntent().getLongExtra("courseCampusId", -1);

		// A course parcel and a non-negative campus id are both required before the user is read.
		// Otherwise the activity finishes without setting a layout. The id extra only serves this
		// check, and fragments get the campus id from the parcel.
		if (mCourse != null && mCourseId >= 0) {
			mMe = getIntent().getParcelableExtra("user.userKey");
		} else {
			finish();
			return;
		}

		if (mMe == null) {
			finish();
			return;
		}

		Bundle fragArgs = new Bundle();

		fragArgs.putLong("courseCampusId",      mCourse.getCampusId());
		fragArgs.putLong("userId",              mMe.getId());
		fragArgs.putString("affinityId",        mMe.getAffinityId());
		fragArgs.putParcelable("courseParcel",  mCourse);

		setContentView(R.layout.activity_course_home);

		FragmentManager fm = getSupportFragmentManager();

		// The tablet layout uses a hidden action bar, a header, the home container and the image
		// chooser. The phone layout uses a drawer layout with a five-page pager. Fields belonging
		// to the other layout stay null, which is why later code checks them.
		if (!mIsPhoneMode) {

			setupActionBar();

			mRootView = findViewById(R.id.root_tablet);
			mCourseHeader = findViewById(R.id.course_home_header);
			mCourseHeaderImage = (ImageView) findViewById(R.id.header_image_view);
			mOverlayView = findViewById(R.id.overlay_view);
			mCourseTitle = (TextView) findViewById(R.id.header_course_title);
			mCourseTitle.setText(mCourse.getTitle());
			mHomeContainer = (HomeContainer) findViewById(R.id.home_container);
			mImageChooser = (CourseHomeCoverImageChooser) findViewById(R.id.image_chooser);
			mShareStreamFragment = (ShareStreamFragment) fm.findFragmentById(R.id.frag_share_stream);
			mShareStreamFragment.setSheetListener(this);
			mUpButton = findViewById(R.id.up_button);
			mCourseIntroButton = findViewById(R.id.course_intro_button);
			mCourseIntroButton.setVisibility(View.GONE);
			mLoadingIndicator = (ProgressBar) findViewById(R.id.menu_progress);
			mUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CourseHomeActivity.this.finish();
				}
			});
			mCourseIntroButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCourseIntroduction();
				}
			});

			mHeaderNotificationSelector = findViewById(R.id.header_notification_selector);
			mHeaderNotificationHolder = findViewById(R.id.header_notification_holder);
			mHeaderNotificationCount = (TextView) findViewById(R.id.course_header_notification_count);
			mHeaderNotificationIcon = (ImageView) findViewById(R.id.header_notification_icon);

			// Wired only when the layout has the notification selector.
			if (mHeaderNotificationSelector != null) {
				mHeaderNotificationHolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SheetDescriptor desc = new SheetDescriptor(NotificationsFragment.class, null);
						addSheetFragment(desc);
					}
				});
			}

			setupHomeContainer(savedInstanceState);

		} else {

			mRootView = findViewById(R.id.root);
			mShadow = findViewById(R.id.shadow).getBackground();
			mDrawerLayout = (DrawerLayout) mRootView;
			mContentPager = (CustomViewPager) findViewById(R.id.content_pager);
			mCourseHeaderImageView = (CourseHeaderImageView) findViewById(R.id.course_header_image);
			mCourseNavigationFragment = (CourseNavigationFragment) fm.findFragmentById(R.id.navigation_drawer);
			mDrawerToggle = new CourseNavigationToggle(this, mDrawerLayout);

			// Must run after mDrawerLayout and mContentPager are assigned and before the header
			// helper is built. It creates mActionBarDrawable, which getHeaderHelper receives, and
			// it selects list item 1, which can call back into onNavigationItemSelected, and that
			// callback uses the pager and the drawer layout.
			setupActionBar();

			mNotificationsFragment = (NotificationsFragment) fm.findFragmentById(R.id.notification_drawer);
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			mCourseHeaderImageView.setup(mMe.getPersonaId(), mCourse.getCampusId());

			CourseHeaderImageView.HeaderHelper headerHelper = mCourseHeaderImageView
					.getHeaderHelper(mActionBar, mActionBarDrawable, mShadow);

			mPagerAdapter = new CourseHomePagerAdapter(getSupportFragmentManager(),mContentPager, getActionBar(), fragArgs, headerHelper);

			// With the default page at index 1, a limit of 3 keeps all five pages alive. From the
			// last page, index 0 falls outside the limit.
			mContentPager.setOffscreenPageLimit(3);

			// Defaults to page 1, SAGE_INDEX, matching the list item selected in setupActionBar.
			mPreviousPageNumber = (savedInstanceState != null ? savedInstanceState.getInt(KEY_CURRENT_PAGE, 1) : 1);
			mContentPager.setCurrentItem(mPreviousPageNumber);
		}
			// setup the header image and its image chooser
			setupCourseHeaderImage();

			String courseId = String.valueOf(mCourse.getCampusId());
			String userId = String.valueOf(mMe.getId());

			Cursor courseViewCursor = getContentResolver().query(PearsonContracts.CourseViewContract.buildUri(userId, courseId),
					                   null,   // projection
					                   null,   // selection
					                   null,   // selectionArgs
					                   null);  // sortOrder
			if (courseViewCursor != null) {
				courseViewCursor.close();
			}

		if (savedInstanceState != null) {
			// Only the flag is restored here. initImageChooser, called from onResume, applies it
			// once the layout has a height.
			mImageChooserOpen = savedInstanceState.getBoolean(KEY_IMAGE_CHOOSER_OPEN, false);
			if (mLoadingIndicator != null) {
				// Restores the spinner state saved in onSaveInstanceState, or INVISIBLE when none
				// was saved.
				mLoadingIndicator.setVisibility(savedInstanceState.getInt(KEY_INDICATOR_VISIBILITY, View.INVISIBLE));
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
		// mDrawerToggle exists only on phone. syncState aligns the drawer icon with the restored
		// drawer state.
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
			if (savedInstanceState != null) {
				boolean wasNotificationDrawerOpen = savedInstanceState.getBoolean(KEY_IS_NOTIFICATION_DRAWER_OPEN, false);
				boolean wasCourseNavDrawerOpen = savedInstanceState.getBoolean(KEY_IS_COURSE_NAV_DRAWER_OPEN, false);
				// Only one drawer is reopened, and the notification drawer wins if both flags were
				// saved. mPreserveDrawerState keeps onNavigationItemSelected from closing the
				// reopened drawer when the restored list selection fires. The refresh flag and
				// invalidateOptionsMenu swap the menu to the refresh action.
				if (wasNotificationDrawerOpen) {
					mDrawerLayout.openDrawer(mNotificationsFragment.getView());
					mPreserveDrawerState = true;
					mShowNotificationRefresh = true;
					invalidateOptionsMenu();
				} else if (wasCourseNavDrawerOpen) {
					mDrawerLayout.openDrawer(mCourseNavigationFragment.getView());
					mPreserveDrawerState = true;
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isHandled = false;

		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		boolean toggleHandled = (mDrawerToggle != null)
			                     && mDrawerToggle.onOptionsItemSelected(item);

		if (toggleHandled || super.onOptionsItemSelected(item)) {
			isHandled = true;
		}

		// close the notification drawer if it's open.
		if (toggleHandled && mNotificationsFragment != null) {
			mDrawerLayout.closeDrawer(mNotificationsFragment.getView());
		}


		// refresh_button is inflated only while the notification drawer is open, which happens
		// only on phone, where mNotificationsFragment is set. The refresh does not change the
		// returned value.
		if (item.getItemId() == R.id.refresh_button) {

			mNotificationsFragment.refreshData();

		}
			return isHandled;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// While the notification drawer is open, show its refresh action instead of the unread count
		if (mShowNotificationRefresh) {

			getMenuInflater().inflate(R.menu.action_menu_notification_refresh_course, menu);

		} else {

			getMenuInflater().inflate(R.menu.action_menu_notification_count, menu);

			MenuItem item = menu.findItem(R.id.notification_unread_count);

			if (item != null && item.getActionView() != null) {
				// The provider is captured only once, and that first menu inflation is what starts
				// the unread notification load. Later inflations only rewire the click listener.
				if (mNotificationActionProvider == null) {
					mNotificationActionProvider = (DashboardNotificationActionProvider) item
							.getActionProvider();
					loadNotifications(null);
				}
				item.getActionView().setOnClickListener(
						mNotificationClickListener);
			}

		}

		return true;

	}

	private void loadNotifications(Bundle savedInstanceState) {
		mNotificationLoadWrapper = new LoadWrapper(this, savedInstanceState,
				mNotificationLoaderWrapperListener);
		mNotificationLoadWrapper.start(
				Notification.NotificationContract.generateQueryArgsUnread(), true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}

		initImageChooser();


		// Guards against registering the three receivers twice. onPause unregisters all of them
		// and clears the flag.
		if (!isRegistered) {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
			lbm.registerReceiver(mMessageReceiver, new IntentFilter(
					AvatarView.AVATAR_EVENT));
			lbm.registerReceiver(fetchStartedReceiver, new IntentFilter(
					"com.dratetia.api.FETCH_STARTED"));
			lbm.registerReceiver(fetchEndedReceiver, new IntentFilter(
					"com.dratetia.api.FETCH_ENDED"));

			isRegistered = true;
		}

		// A missing current account ends the activity. Registration above has already happened and
		// is undone in onPause.
		Account currentAccount = PearsonAccountManager.get().getCurrentAccount(this);

		if (currentAccount == null) {
			finish();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putBundle(KEY_FRAG_STATE, fragState);
		outState.putBoolean(KEY_IMAGE_CHOOSER_OPEN, mImageChooserOpen);
		// Read back by setupHomeContainer to restore the intro button.
		outState.putBoolean(KEY_INTRO_VISIBLE, (mCourseIntroButton != null && mCourseIntroButton.getVisibility() == View.VISIBLE));
		if (mLoadingIndicator != null) {
			outState.putInt(KEY_INDICATOR_VISIBILITY, mLoadingIndicator.getVisibility());
		}

		if (mNotificationLoadWrapper != null) {
			mNotificationLoadWrapper.saveInstanceState(outState);
		}

		// Phone-only state, read back in onPostCreate and onCreate.
		if (mIsPhoneMode) {
			if (mDrawerLayout != null) {
				boolean isNotificationOpen = mDrawerLayout.isDrawerOpen(mNotificationsFragment.getView());
				boolean isCourseNavOpen = mDrawerLayout.isDrawerOpen(mCourseNavigationFragment.getView());
				outState.putBoolean(KEY_IS_COURSE_NAV_DRAWER_OPEN, isCourseNavOpen);
				outState.putBoolean(KEY_IS_NOTIFICATION_DRAWER_OPEN, isNotificationOpen);
			}

			// save which page has focus.
			int currentPageNumber = mContentPager.getCurrentItem();
			outState.putInt(KEY_CURRENT_PAGE, currentPageNumber);
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(mMessageReceiver);
		lbm.unregisterReceiver(fetchStartedReceiver);
		lbm.unregisterReceiver(fetchEndedReceiver);
		isRegistered = false;
	}

	private boolean isRegistered;

	/**
	 * Shows the spinner only for fetch broadcasts carrying uri id 210. A missing extra reads as -1
	 * and is ignored. mLoadingIndicator exists only in the tablet layout.
	 */
	private BroadcastReceiver fetchStartedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			int uriId = intent.getIntExtra("com.dratetia.api.EXTRA_URI_ID", -1);

			if (210 == uriId && mLoadingIndicator != null) {
				mLoadingIndicator.setVisibility(View.VISIBLE);
			}
		}
	};

	private BroadcastReceiver fetchEndedReceiver  = new BroadcastReceiver() {


		@Override
		public void onReceive(Context context, Intent intent) {

			int uriId = intent.getIntExtra("com.dratetia.api.EXTRA_URI_ID", -1);

			if (210 == uriId && mLoadingIndicator != null) {
				mLoadingIndicator.setVisibility(View.GONE);
			}
		}
	};
	@Override
	public void onDestroy() {

		if (mNotificationLoadWrapper != null) {
			mNotificationLoadWrapper.destroy();
			mNotificationLoadWrapper = null;
		}

		super.onDestroy();
	}

	public void setupCourseHeaderImage() {
		if (mCourseHeader != null) {
			int courseDrawable =
					CourseImageUtil.getCourseImageDrawableId(this, mMe.getPersonaId(), mCourse.getCampusId());
			onUpdateCoverImage(courseDrawable);
			mCourseHeaderImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are ignored while the chooser is open.
					if (!mImageChooserOpen) {
						showImageChooser();
					}
				}
			});
		}
	}

	@Override
	public void onUpdateCoverImage(int imageId) {
		mCourseHeaderImage.setImageResource(imageId);
	}

	@Override
	public void onDismiss() {
		dismissImageChooser();
	}

	private void setupHomeContainer(final Bundle savedInstanceState) {
		if (!mIsPhoneMode) {
			FragmentManager fm = getSupportFragmentManager();
			CourseHomeNavigationFragment navFrag = null;

			// After recreation the FragmentManager restores the fragments it added earlier. They
			// are added only when menu_container does not already hold a
			// CourseHomeNavigationFragment, otherwise every container would get a second copy.
			Fragment fragment = fm.findFragmentById(R.id.menu_container);

			if (fragment != null && fragment instanceof CourseHomeNavigationFragment) {
				navFrag = (CourseHomeNavigationFragment) fm.findFragmentById(R.id.menu_container);
			}

			if (navFrag == null) {
				CourseHomeNavigationFragment newNavFrag = new CourseHomeNavigationFragment();

				SageFragment sageFragment = new SageFragment();
				sageFragment.setSheetListener(this);

				UpcomingFragment upcomingFragment = UpcomingFragment.newInstanceUpcomingFragment(this);

				FragmentTransaction ft = fm.beginTransaction();

				ft.add(R.id.menu_container, newNavFrag);
				ft.add(R.id.sage_container, sageFragment);
				ft.add(R.id.calendar_container, upcomingFragment);
				ft.commit();
			}

			// The intro button stays hidden until courseIntroReady, unless it was visible when
			// state was saved.
			if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_INTRO_VISIBLE, false)) {
				mCourseIntroButton.setVisibility(View.VISIBLE);
			} else {
				mCourseIntroButton.setVisibility(View.GONE);
			}
		}
	}

	public HomeContainer getHomeContainer() {
		return mHomeContainer;
	}

	private void setupActionBar() {

		mActionBar = getActionBar();

		if (mActionBar != null) {
			if (!mIsPhoneMode) {
				mActionBar.hide();
			} else {
				mActionBar.setHomeButtonEnabled(true);
				mActionBar.setDisplayHomeAsUpEnabled(true);
				mActionBar.setDisplayShowTitleEnabled(false);
				mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

				OpenClassActionBarAdapter adapter =
						new OpenClassActionBarAdapter(this, mCourse.getTitle(),
						                              R.array.coursehome_actionbar_spinner_items, false);
				mActionBar.setListNavigationCallbacks(adapter, this);

				mActionBarDrawable = getResources().getDrawable(R.color.action_bar_dark_background);
				mActionBar.setBackgroundDrawable(mActionBarDrawable);
				mActionBar.setSelectedNavigationItem(1);
			}
		}
	}

	private void setCourseIntroLastStateWasOpen(boolean isOpen) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The key is the campus id with a suffix. Campus id 42, for example, gives
		// "42courseIntroState".
		sp.edit().putBoolean(String.valueOf(mCourse.getCampusId() + "courseIntroState"), isOpen).commit();
	}

	private synchronized void showCourseIntroduction() {

		// hasActiveInstance keeps a second intro from stacking. Any dialog still under the tag is
		// removed in the same transaction, and the back stack entry lets back dismiss the intro.
		if (!CourseHomeIntroductionFragment.hasActiveInstance()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			Fragment prev = fm.findFragmentByTag(INTRO_DIALOG_TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			CourseHomeIntroductionFragment introFrag = new CourseHomeIntroductionFragment();
			introFrag.setSheetListener(this);

			introFrag.show(ft, INTRO_DIALOG_TAG);

			setCourseIntroLastStateWasOpen(true);
		}
	}

	private void initImageChooser() {
		if (mImageChooser != null) {
			// A height of 0 or less means the root has not been laid out. The check is re-posted
			// to the main thread until a height exists, because the chooser positions rely on it.
			if (mRootView.getHeight() <= 0) {

				// Not laid out yet, try again once layout has happened
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						initImageChooser();
					}
				});

			} else {
				mImageChooser
                        .setCoverImageAndListener(mCourse.getCampusId(), this, mMe.getPersonaId());
				if (mImageChooserOpen) {
					// A duration of 0 jumps straight to the saved open or closed state without
					// animating, for example after rotation or on resume.
					showImageChooser(0);
				} else {
					dismissImageChooser(0);
				}
			}
		}
	}

	private void showImageChooser() {
		showImageChooser(CHOOSER_ANIM_DURATION);
	}

	private void showImageChooser(int duration) {
		int rootHeight = mRootView.getHeight();
		// Bottom-aligns the chooser inside the root. For example, a root of 1200 px and a chooser
		// of 400 px give y = 800. The animated path starts at y = rootHeight, just below the
		// visible area, and slides up.
		int newY = rootHeight - mImageChooser.getMeasuredHeight();

		mImageChooser.setVisibility(View.VISIBLE);
		if (duration == 0) {
			ViewHelper.setY(mImageChooser, newY);
			mImageChooserOpen = true;
			ViewHelper.setAlpha(mUpButton, 0f);
			ViewHelper.setAlpha(mCourseIntroButton, 0f);
			ViewHelper.setAlpha(mCourseTitle, 0f);
			ViewHelper.setAlpha(mHeaderNotificationSelector, 0f);
			ViewHelper.setAlpha(mOverlayView, 0f);
			mUpButton.setEnabled(false);
			mCourseIntroButton.setEnabled(false);
			mHeaderNotificationHolder.setEnabled(false);
		} else {
			ViewHelper.setY(mImageChooser, rootHeight);
			ViewPropertyAnimator.animate(mImageChooser).setDuration(duration).y(newY).setInterpolator(new AccelerateDecelerateInterpolator())
					.setListener(new SimpleAnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
					mImageChooser.show();
					mShareStreamFragment.getView().setEnabled(false);
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					// The open flag is set only when the slide ends. Until then the header click
					// still sees the chooser as closed.
					mImageChooserOpen = true;
				}
			});

			AnimatorSet as = new AnimatorSet();

			as.playTogether(ObjectAnimator.ofFloat(mUpButton, "alpha", 1f, 0f),
						   	ObjectAnimator.ofFloat(mCourseIntroButton, "alpha", 1f, 0f),
						    ObjectAnimator.ofFloat(mCourseTitle, "alpha", 1f, 0f),
						    ObjectAnimator.ofFloat(mHeaderNotificationSelector, "alpha", 1f, 0f),
						    ObjectAnimator.ofFloat(mOverlayView, "alpha", 1f, 0f));

			as.setDuration(duration);
			as.start();

			mShareStreamFragment.disableShareStreamContainer();
			mUpButton.setEnabled(false);
			mCourseIntroButton.setEnabled(false);
			mHeaderNotificationHolder.setEnabled(false);
		}
	}

	private void dismissImageChooser() {
		dismissImageChooser(CHOOSER_ANIM_DURATION);
	}

	/**
	 * Closing moves the chooser to y = root height, just below the root. Only the animated path
	 * hides it afterwards.
	 */
	private void dismissImageChooser(int duration) {
		int newY = mRootView.getHeight();
		if (duration == 0) {
			ViewHelper.setY(mImageChooser, newY);
			mImageChooserOpen = false;
			ViewHelper.setAlpha(mUpButton, 1f);
			ViewHelper.setAlpha(mCourseIntroButton, 1f);
			ViewHelper.setAlpha(mCourseTitle, 1f);
			ViewHelper.setAlpha(mHeaderNotificationSelector, 1f);
			ViewHelper.setAlpha(mOverlayView, 1f);
			if (mShareStreamFragment != null && mShareStreamFragment.isAdded()
				&& mShareStreamFragment.getView() != null) {
				mShareStreamFragment.getView().setEnabled(true);
			}
			mUpButton.setEnabled(true);
			mCourseIntroButton.setEnabled(true);
			mHeaderNotificationHolder.setEnabled(true);
		} else {
			ViewPropertyAnimator.animate(mImageChooser).setDuration(duration).y(newY).setInterpolator(new AccelerateDecelerateInterpolator())
					.setListener(new SimpleAnimatorListener() {
						@Override
						public void onAnimationEnd(Animator animator) {
							mImageChooserOpen = false;
							mImageChooser.setVisibility(View.INVISIBLE);
						}
					});

			AnimatorSet as = new AnimatorSet();

			as.playTogether(ObjectAnimator.ofFloat(mUpButton, "alpha", 0f, 1f),
							ObjectAnimator.ofFloat(mCourseIntroButton, "alpha", 0f, 1f),
							ObjectAnimator.ofFloat(mCourseTitle, "alpha", 0f, 1f),
							ObjectAnimator.ofFloat(mHeaderNotificationSelector, "alpha", 0f, 1f),
							ObjectAnimator.ofFloat(mOverlayView, "alpha", 0f, 1f));

			as.setDuration(duration);
			as.start();

			// Checked because the share stream fragment may not be attached or may have no view at
			// this point.
			if (mShareStreamFragment != null && mShareStreamFragment.isAdded()
				&& mShareStreamFragment.getView() != null) {
				mShareStreamFragment.enableShareStreamContainer();
			}
				mUpButton.setEnabled(true);
				mCourseIntroButton.setEnabled(true);
				mHeaderNotificationHolder.setEnabled(true);
		}
	}

	@Override
	public void onBackPressed() {
		// While the chooser is open, back is passed to its cancel instead of finishing the
		// activity.
		if (mImageChooserOpen) {
			mImageChooser.cancel();
		} else {
			finish();
		}
	}

	@Override
	public void navigateToCourse(Course course) {
		// These extras mirror the ones onCreate reads. Without all three, the new activity
		// finishes at once. The current activity is finished after the start so that course homes
		// do not stack.
		final Intent intent = new Intent(this, CourseHomeActivity.class);
		intent.putExtra("courseParcel", course);
		intent.putExtra("user.userKey", mMe);
		intent.putExtra("courseCampusId", course.getCampusId());

		// With the course drawer open on phone, navigation waits until the drawer has closed. A
		// temporary toggle replaces mDrawerToggle and puts it back in onDrawerClosed. It is itself
		// a CourseNavigationToggle, so the notification-drawer handling keeps working while it is
		// installed.
		if (mIsPhoneMode && mDrawerLayout.isDrawerOpen(mCourseNavigationFragment.getView())) {
			mDrawerLayout.setDrawerListener(new CourseNavigationToggle(this, mDrawerLayout) {
				@Override
				public void onDrawerClosed(View drawerView) {
					mDrawerLayout.setDrawerListener(mDrawerToggle);
					startActivity(intent);
					finish();
				}
			});
			mDrawerLayout.closeDrawers();
		} else {
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void closeMe(View view) {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(view);
		}
	}

	@Override
	public void navigateToProfile(User user) {
		Bundle args = new Bundle();

		args.putString("personaId", user.getPersonaId());

		final SheetDescriptor desc = new SheetDescriptor(PersonDetailFragment.class, args);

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
	public void onNavigationItemSelected(SheetDescriptor descriptor) {
		addSheetFragment(descriptor);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String personaId = intent.getStringExtra("personaId");
			Timber.d("Got personaId: " + personaId);

			Bundle args = new Bundle();

			args.putString("personaId", personaId);

			SheetDescriptor desc = new SheetDescriptor(PersonDetailFragment.class, args);
			addSheetFragment(desc);
		}
	};

	/**
	 * The course drawer is closed first so that only one drawer is open at a time. The menu is
	 * then rebuilt to show either the refresh action or the count.
	 */
	private final View.OnClickListener mNotificationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mDrawerLayout.closeDrawer(mCourseNavigationFragment.getView());
		    View notificationView = mNotificationsFragment.getView();
			boolean isNotificationDrawerOpen = mDrawerLayout.isDrawerOpen(notificationView);
			if (!isNotificationDrawerOpen) {
				mDrawerLayout.openDrawer(notificationView);
				mShowNotificationRefresh = true;
			} else {
				mDrawerLayout.closeDrawer(notificationView);
				mShowNotificationRefresh = false;
			}
			invalidateOptionsMenu();
		}
	};

	@Override
	public void courseIntroReady() {
		if (mCourseIntroButton != null) {
			mCourseIntroButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void addSheetFragment(SheetDescriptor descriptor) {
		// Course content descriptors go to CourseContentActivity instead of the generic sheet
		// activity, with the same extras.
		Intent intent = SheetActivity.createSheetActivityIntent(this, descriptor, mMe, mCourse.getCampusId());
    	if (CourseContentSheetFragment.class.equals(descriptor.clazz)) {
    		intent.setClass(this, CourseContentActivity.class);
    	}
		startActivity(intent);
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		mContentPager.setCurrentItem(position, true);
		// Drawers stay open only while restoring, that is while the preserve flag is set and the
		// chosen page is still the page from creation. Any other choice closes them.
		// mPreviousPageNumber is never updated here, so it always holds the page from creation.
		if (!mPreserveDrawerState || position != mPreviousPageNumber) {
			mDrawerLayout.closeDrawers();
		}
		if (position != mPreviousPageNumber) {
			mPreserveDrawerState = false;
		}
		return true;
	}

	@Override
	public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
		mPagerAdapter.onScrollChanged(who, l, t, oldl, oldt);
	}

	/**
	 * The page indices double as action bar list positions, since onPageSelected selects the list
	 * item with the same number. The order of coursehome_actionbar_spinner_items must therefore
	 * match these indices.
	 */
	private static class CourseHomePagerAdapter extends FragmentStatePagerAdapter
			implements ViewPager.OnPageChangeListener, NotifyingScrollView.OnScrollChangedListener {
		private static final int INTRO_INDEX           = 0;  // Introduction page.
		private static final int SAGE_INDEX            = 1;  // The default page that you see on launch.
		private static final int NAV_INDEX             = 2;  // Navigation page.
		private static final int STREAM_INDEX          = 3;  // Stream page.
		private static final int UPCOMING_INDEX        = 4;  // Calendar/Upcoming page.

		private final ViewPager   mViewPager;
		private final ActionBar   mActionBar;
		private final Bundle      mFragArgs;

		private final CourseHeaderImageView.HeaderHelper mHeaderHelper;

		public CourseHomePagerAdapter(FragmentManager fm,
		                              ViewPager viewPager,
		                              ActionBar actionBar,
		                              Bundle fragArgs,
		                              CourseHeaderImageView.HeaderHelper headerHelper) {
			super(fm);
			mViewPager = viewPager;
			mActionBar = actionBar;
			mFragArgs = fragArgs;
			mHeaderHelper = headerHelper;

			viewPager.setAdapter(this);
			viewPager.setOnPageChangeListener(this);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Positions outside 0 to 4 give null. getCount keeps the pager within that range.
			switch(position) {

				case INTRO_INDEX:
					fragment = CourseHomeIntroductionFragment.newInstance(mFragArgs);
					break;

				case SAGE_INDEX:
					fragment = SageFragment.newInstance(mFragArgs);
					break;

				case NAV_INDEX:
					fragment = CourseHomeNavigationFragment.newInstance(mFragArgs);
					break;

				case UPCOMING_INDEX:
					fragment = UpcomingFragment.newInstance(mFragArgs);
					break;

				case STREAM_INDEX:
					fragment = ShareStreamFragment.newInstance(mFragArgs);
					break;

				default:
					fragment = null;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 5;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		/**
		 * Drives the header background alpha from the swipe. position is the left page and
		 * positionOffset runs from 0 to 1 toward the next page. Between SAGE and NAV the alpha
		 * moves from the current alpha toward 255. With getCurrentAlpha() returning 100 and an
		 * offset of 0.5, the result is 100 + 155 * 0.5 = 177. Every page past SAGE is fully opaque
		 * at 255.
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int scrollAlpha;

			switch (position) {

				case INTRO_INDEX:
					// Inverted so that the header is opaque (offset 0 becomes 1) while fully on
					// INTRO and reaches the current alpha on arrival at SAGE.
					positionOffset = 1f - positionOffset;
					// fall through to sage.

				case SAGE_INDEX:
					int alphaDelta = 255 - mHeaderHelper.getCurrentAlpha();
					scrollAlpha = mHeaderHelper.getCurrentAlpha() + (int) (alphaDelta * positionOffset);
					break;

				default:
					scrollAlpha = 255;
			}

			mHeaderHelper.setBackgroundAlpha(scrollAlpha);
		}


		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			if (mActionBar != null) {
				mActionBar.setSelectedNavigationItem(position);
			}
			// Scroll events arrive only while the SAGE scroll view moves. Landing on the page
			// re-syncs the header to its current scroll position.
			if (position == SAGE_INDEX) {
				View v = mViewPager.findViewById(R.id.course_sage_scroll_view);
				if (v != null) {
					mHeaderHelper.onScrollChanged(v.getScrollY());
				}
			}
		}

		@Override
		public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
			if (mHeaderHelper != null) {
				mHeaderHelper.onScrollChanged(who.getScrollY());
			}
		}
	}

	@Override
	public void disablePagerScroll() {
		if (mContentPager != null) {
			mContentPager.disableScroll();
		}
	}

	@Override
	public void enablePagerScroll() {
		if (mContentPager != null) {
			mContentPager.enableScroll();
		}
	}

	/**
	 * When the notification drawer opens, the menu switches to refresh and the notifications are
	 * marked read. When it closes, the count menu returns. Other drawers only get the base toggle
	 * behaviour.
	 */
	private class CourseNavigationToggle extends ActionBarDrawerToggle {
		public CourseNavigationToggle(Activity activity, DrawerLayout drawerLayout) {
			super(activity, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
			if (drawerView.equals(mNotificationsFragment.getView())) {
				mShowNotificationRefresh = true;
				invalidateOptionsMenu();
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

	/**
	 * The cursor count is the number of unread notifications. Above zero, the header shows the
	 * number on a red circle and hides the icon. At zero, or with a null cursor, only the icon is
	 * shown. The cursor is closed here once counted. The header views exist only on tablet and the
	 * action provider only on phone, hence the separate null checks.
	 */
	private LoadWrapper.LoadWrapperCursorListener mNotificationLoaderWrapperListener =
			new LoadWrapper.LoadWrapperCursorListener() {
				@Override
				public void onCursorLoaded(Cursor cursor) {
					if (cursor != null) {
						int count = cursor.getCount();
						if (mHeaderNotificationCount != null) {
							mHeaderNotificationCount.setText(String.valueOf(count));
							mHeaderNotificationCount.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
							mHeaderNotificationIcon.setVisibility(count > 0 ? View.INVISIBLE : View.VISIBLE);
							mHeaderNotificationHolder.setBackgroundResource(count > 0 ?
									R.drawable.notification_circle_background_red :
									R.drawable.button_selector_header_circle);
						}
						if (mNotificationActionProvider != null) {
							mNotificationActionProvider.setCount(count);
						}
						cursor.close();
					} else {
						if (mHeaderNotificationCount != null) {
							mHeaderNotificationCount.setVisibility(View.INVISIBLE);
							mHeaderNotificationIcon.setVisibility(View.VISIBLE);
						}
					}
				}
			};

	/**
	 * Lets the anonymous listeners override only the callbacks they need.
	 */
	private static class SimpleAnimatorListener implements Animator.AnimatorListener {
		@Override
		public void onAnimationStart(Animator animator) {

		}

		@Override
		public void onAnimationEnd(Animator animator) {

		}

		@Override
		public void onAnimationCancel(Animator animator) {

		}

		@Override
		public void onAnimationRepeat(Animator animator) {

		}
	}

}
