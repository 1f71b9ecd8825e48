/*
 * Shows one person's profile as a sheet, in one of two layouts picked by OCUtil.isPhoneMode. Phone
 * mode hands a separately inflated header to a ShareStreamFragment in a pull-to-refresh container;
 * otherwise a header sits above radio-button tabs that drive a four-page ViewPager.
 * onActivityCreated resolves the persona id, compares it with the logged-in user from the activity
 * intent, starts three LoadWrapper queries (profile, followers, following) and loads the avatar,
 * and the profile cursor then picks public or private views. Follow toggles write a row through
 * the ContentResolver, and the follower cursor decides whether the logged-in user already follows.
 * Avatar changes run from a dialog result into an AvatarUploadLoader with id 0, whose arguments
 * are kept in saved state so a recreated fragment reattaches to the upload.
 */
package com.lanrenix.persondetail;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.lanrenix.MainActivity;
import com.lanrenix.R;
import com.lanrenix.people.PersonDetailFollowFragment;
import com.lanrenix.share.ShareStreamFragment;
import com.lanrenix.util.AvatarUtil;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.PullToRefreshUtil;
import com.lanrenix.util.SkypeUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.lanrenix.view.AvatarDrawable;
import com.lanrenix.view.AvatarView;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.FollowObject;
import com.dratetia.api.data.Profile;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.TextUtil;
import com.tack.android.util.ConfigUtil;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import timber.log.Timber;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Acts as its own radio-group listener, pull-to-refresh listener, count updater for follow pages
 * and callback for the avatar upload loader, so all of those paths end up in methods of this one
 * instance.
 */
public class PersonDetailFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, ISheetFragment, PersonDetailFollowFragment.IProfileCountUpdater,
    LoaderManager.LoaderCallbacks<AvatarUploadLoader.AvatarUploadResponse>, OnRefreshListener {

  public static final String TAG = "OC.PersonDetailFragment";
  public static final String FRAG_KEY = "com.lanrenix.personDetailFragment";

  /**
   * Argument key for the loaded Profile, put into the Bundle handed to the About sheet, the follow
   * sheets and each pager page.
   */
  public static final String PROFILE_KEY = "com.lanrenix.PROFILE_KEY";
  /**
   * Argument key for an Action id. Missing or -1 means no action, and loadAvatar writes -1 back
   * after running the action so it fires only once.
   */
  public static final String ACTION_KEY = "com.lanrenix.personDetail.action";

  /**
   * Lets showAvatarChangeFragment find an earlier avatar dialog and remove it before showing a new
   * one.
   */
  private static final String POST_DIALOG_TAG = "com.pearson.ecollege.openclass.personDetail.POST_DIALOG";
  /**
   * Saved-state keys. The page index restores the tab, and the avatar keys let onActivityCreated
   * rebuild the upload loader's arguments after recreation.
   */
  private static String KEY_SELECTED_PAGE_INDEX = "_keySelectedPageIndex";
  private static final String KEY_IS_AVATAR_CHANGE_IN_PROGRESS = "_keyIsAvatarChangeInProgress";
  private static final String KEY_AVATAR_CHANGE_IMAGE_URI = "_keyIsAvatarChangeImageUri";
  private static final String KEY_AVATAR_CHANGE_AFFINITY_ID = "_keyIsAvatarChangeAffinityId";
  private static final String KEY_AVATAR_CHANGE_IMAGE_NAME = "_keyIsAvatarChangeImageName";

  private ViewPager mViewPager;
  private TabsPagerAdapter mTabsPagerAdapter;
  private ISheetListener mListener;

  private ProgressBar mLoadingIndicator;
  private TextView mLoadingIndicatorMessage;
  private PullToRefreshLayout mPullToRefreshLayout;

  private ImageView mHeaderBackgroundImage;
  private TextView mNameTextView;
  private AvatarView mAvatarView, mAvatarUploadButton;
  private Button mFollowButton, mPrivateFollowButton, mMoreButton, mFollowersButton, mFollowingButton;
  private Button mSkypeButton;
  private Button mSignOutButton;
  private View mHeaderView;
  private View mFragmentContainer;

  /**
   * Index of the tab page, from 0 to 3. The page listener keeps it current, and loadPublicViews
   * moves the pager back to it once the adapter is attached.
   */
  private int mSelectedPageIndex = 0;
  private String mPersonaId;
  /**
   * Id of the Action requested through ACTION_KEY; -1 means none.
   */
  private int mActionType = -1;

  /**
   * Logged-in user, read from the hosting activity's intent. It is compared with the viewed
   * persona to set mIsMe and to detect following.
   */
  User mMe;
  /**
   * Phone mode toggles follow state from this flag, while the tablet layout toggles from the
   * follow button's selected state; setFollowing updates both.
   */
  private boolean mIsFollowing;
  private boolean mIsMe;
  /**
   * Affinity id of a pending avatar upload, taken from the dialog result, not the persona being
   * viewed; it is saved only so the loader can be rebuilt.
   */
  private String mAffinityId;
  private Profile mProfile;

  /**
   * Decides which widgets are bound. Fields used only by the other layout stay null, so every use
   * of them sits behind a check of this flag.
   */
  private boolean mIsPhoneMode;
  private View mProfileLoadingIndicator;
  private View mPrivateProfileIcon;
  private RadioGroup mRadioGroup;

  /**
   * Set when an upload starts and cleared only when the upload succeeds. While set, saved state
   * carries the uri, affinity id and image name needed to restart loader 0.
   */
  private boolean mIsAvatarChangeInProgress = false;
  private Uri mNewAvatarUri;
  private String mNewAvatarImageName;

  /**
   * Profile, follower-list and following-list queries. They are created in onActivityCreated and
   * released in onDestroy; refreshData expects all three to exist.
   */
  private LoadWrapper mLoadWrapperFollowers, mLoadWrapperFollowing, mLoadWrapper;

  /**
   * Tells UserListLoadListener which count label to update, and whether to scan the list for the
   * logged-in user.
   */
  public enum ListType {
    Following,
    Follower
  }

  /**
   * Actions to take when the person detail fragment is loaded
   */
  public enum Action {
    /**
     * Each constant's id is its ordinal, so ChangeProfileImage has id 0 and that is the value
     * callers pass under ACTION_KEY.
     */
    ChangeProfileImage;

    private int mId;

    private Action() {
      mId = this.ordinal();
    }

    public int getId() {
      return mId;
    }

    /**
     * Linear scan over values(); an id with no match, such as -1, returns null.
     */
    public static Action findActionById(int actionId) {
      Action found = null;
      for (Action action : Action.values()) {
        if (action.getId() == actionId) {
          found = action;
          break;
        }
      }
      return found;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout mode is fixed here, before the views are bound. In phone mode the header is
    // inflated first because prepareListHeader binds the header widgets that onViewCreated skips
    // for phones.
    mIsPhoneMode = OCUtil.isPhoneMode(getActivity());

    if (mIsPhoneMode) {
      prepareListHeader(inflater);
    }

    View view = inflater.inflate(R.layout.frag_person_detail, container, false);
    return view;
  }

  @Override
  public void setSheetListener(ISheetListener listener) {
    mListener = listener;
  }

  /**
   * Binds the widgets for the current mode. In phone mode the name, follow, avatar and other
   * header views already come from mHeaderView, so only the container, loading and private-profile
   * views are looked up here.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (mIsPhoneMode) {
      mFragmentContainer = view.findViewById(R.id.stream_container);
      mProfileLoadingIndicator = view.findViewById(R.id.profile_loading_indicator);
      mLoadingIndicatorMessage = (TextView) view.findViewById(R.id.loading_indicator_message);

      mPrivateFollowButton = (Button)view.findViewById(R.id.follow_button_private);
      mPrivateProfileIcon = view.findViewById(R.id.private_profile_icon);

      mPullToRefreshLayout = (PullToRefreshLayout)view.findViewById(R.id.ptr_layout);
      // Pull-to-refresh is set up only when the layout has the layout view; this fragment is
      // passed as the listener, so a pull ends in refreshData.
      if (mPullToRefreshLayout != null) {
        final int actionbarColor = getResources().getColor(R.color.action_bar_people);
        PullToRefreshUtil.setupPullToRefresh(getActivity(), actionbarColor, this, mPullToRefreshLayout);
      }
    } else {
      mHeaderBackgroundImage = (ImageView) view.findViewById(R.id.header_background);
      mNameTextView = (TextView) view.findViewById(R.id.personNameTextView);
      mFollowButton = (Button) view.findViewById(R.id.follow_button);
      mSkypeButton = (Button) view.findViewById(R.id.skype_button);
      mSignOutButton = (Button) view.findViewById(R.id.sign_out_button);
      mAvatarView = (AvatarView) view.findViewById(R.id.avatar_view);
      mAvatarUploadButton = (AvatarView) view.findViewById(R.id.upload_avatar_button);
      mViewPager = (ViewPager) view.findViewById(R.id.pager);
      mRadioGroup = (RadioGroup) view.findViewById(R.id.person_detail_radio_group);
      mLoadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator_foreground);
    }
  }

  /**
   * On API 17 and up, blurs the avatar bitmap on a worker thread and sets the result on the header
   * image; on older versions, or with no activity, it falls back to the grey background. The
   * activity is captured before the task starts, so doInBackground uses the instance that was
   * checked for null.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void loadBackgroundImage(final Bitmap sourceBmp) {

    if (ConfigUtil.hasV17() && getActivity() != null) {
      final Activity activity = getActivity();
      (new AsyncTask<Bitmap, Void, Bitmap>() {

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
          return OCUtil.createBlurredImage(params[0], activity);
        }

        protected void onPostExecute(Bitmap bitmapOut) {
          mHeaderBackgroundImage.setImageBitmap(bitmapOut);
        }

      }).execute(sourceBmp);
    } else {
      setDefaultBackgroundImage();
    }
  }

  /**
   * Sets a background colour rather than an image, so a blurred bitmap set later draws over it.
   * Any exception, for example from getResources on a detached fragment, is swallowed.
   */
  private void setDefaultBackgroundImage() {
    try {
      mHeaderBackgroundImage.setBackgroundColor(getResources().getColor(R.color.dark_grey));
    } catch (Exception e) {
    }
  }

  /**
   * Starts two list queries for the persona: users following them and users they follow. Each gets
   * a UserListLoadListener tagged with its ListType, so a single listener class updates either
   * count.
   */
  private void prefetchUserLists(String personaId, Bundle savedInstanceState) {
    Activity activity = getActivity();

    // prefetch the followers list
    mLoadWrapperFollowers = new LoadWrapper(this, savedInstanceState, new UserListLoadListener(ListType.Follower));
    QueryArgs queryArgs = FollowObject.FollowContract.queryArgsForUserBeingFollowed(personaId);
    mLoadWrapperFollowers.start(queryArgs, true);

    // prefetch the following list
    mLoadWrapperFollowing = new LoadWrapper(this, savedInstanceState, new UserListLoadListener(ListType.Following));
    queryArgs = FollowObject.FollowContract.queryArgsForUserThatIsFollowing(personaId);
    mLoadWrapperFollowing.start(queryArgs, true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The persona id comes from a parcelable User under "affinityId" when present, and from the
    // plain "personaId" string otherwise.
    Bundle args = getArguments();
    User personUser = args.getParcelable("affinityId");
    mPersonaId = personUser != null ? personUser.getAffinityId() : args.getString("personaId");
    mActionType = args.getInt(ACTION_KEY, -1);
    Timber.i("ActionType: " + mActionType);

    Activity activity = getActivity();

    // Falls back to the activity as sheet listener when setSheetListener was not called before
    // this point.
    if (mListener == null && activity instanceof ISheetListener) {
      mListener = (ISheetListener) activity;
    }

    // With no persona id the sheet is popped and setup stops here, before any LoadWrapper is
    // created.
    if (TextUtils.isEmpty(mPersonaId)) {
      if (mListener != null) {
        mListener.popTopSheetFragment();
      }
      return;
    }

    prefetchUserLists(mPersonaId, savedInstanceState);

    // Get the logged in user
    Activity hostingActivity = getActivity();
    Intent intent = hostingActivity.getIntent();
    mMe = intent.getParcelableExtra("user.userKey");

    // Own-profile check: the logged-in affinity id is compared case-insensitively with the persona
    // id, so "AbC" matches "abc".
    mIsMe = mMe.getAffinityId().equalsIgnoreCase(mPersonaId);

    enableAvatarUploadForMe();
    setDefaultBackgroundImage();

    loadAvatar();

    if (mIsPhoneMode) {
      configureShareStream();
      configureActionBar("");
    } else {
      // now configure the view pager / tabs
      ViewGroup view = (ViewGroup) getView();
      // Turning off child clipping lets the header's children draw outside their bounds;
      // invalidate redraws with the new setting.
      view.setClipChildren(false);
      view.invalidate();

      activity.getActionBar().hide();

      mRadioGroup.setOnCheckedChangeListener(this);

      mTabsPagerAdapter = new TabsPagerAdapter(getChildFragmentManager());

      // Keeps the radio buttons in step with swipes. RadioGroup.check does nothing for the id
      // already checked, so this listener and onCheckedChanged do not call each other in a loop.
      mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
          mSelectedPageIndex = position;

          switch (position) {
            case 0:
              mRadioGroup.check(R.id.about);
              break;
            case 1:
              mRadioGroup.check(R.id.posts);
              break;
            case 2:
              mRadioGroup.check(R.id.followers);
              break;
            case 3:
              mRadioGroup.check(R.id.following);
              break;
          }
        }
      });

      // Default to the about tab
      mRadioGroup.check(R.id.about);

      // Restores the tab picked before recreation; loadPublicViews applies the same index again
      // once the adapter exists.
      if (savedInstanceState != null) {
        mSelectedPageIndex = savedInstanceState.getInt(KEY_SELECTED_PAGE_INDEX);
        mViewPager.setCurrentItem(mSelectedPageIndex, false);
      }
    }

    // reload the loader for avatars
    mIsAvatarChangeInProgress = savedInstanceState != null && savedInstanceState.getBoolean(KEY_IS_AVATAR_CHANGE_IN_PROGRESS);

    // Rebuilds the loader Bundle with the same keys onCreateLoader reads. initLoader with id 0
    // reconnects to a running upload or creates a new one with these arguments.
    if (mIsAvatarChangeInProgress) {
      Bundle bundle = new Bundle();
      Uri imageUri = savedInstanceState.getParcelable(KEY_AVATAR_CHANGE_IMAGE_URI);
      String personId = savedInstanceState.getString(KEY_AVATAR_CHANGE_AFFINITY_ID);
      String imageName = savedInstanceState.getString(KEY_AVATAR_CHANGE_IMAGE_NAME);
      bundle.putParcelable("_keyProfilePicUri", imageUri);
      bundle.putString("_keyProfileAffinityId", personId);
      bundle.putString("_keyProfilePicName", imageName);
      getLoaderManager().initLoader(0, bundle, this);
    }

    // Shared header setup for both modes. The name stays hidden until the profile loads, follow is
    // hidden on your own profile, sign-out shows only there, and Skype waits for a profile that
    // has a Skype id.
    mAvatarView.setPersonaIdAndListener(mPersonaId, null);
    mNameTextView.setVisibility(View.INVISIBLE);
    mFollowButton.setVisibility(mIsMe ? View.GONE : View.VISIBLE);
    mSkypeButton.setVisibility(View.GONE);
    mSignOutButton.setVisibility(mIsMe ? View.VISIBLE : View.GONE);
    mFollowButton.setOnClickListener(mFollowButtonClickListener);
    mSignOutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        signOut();
      }
    });
    mSkypeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        initiateSkype();
      }
    });

    // The profile query feeds personLoadedListener, which fills the name, the Skype button and the
    // public or private views. This wrapper is the one whose state onSaveInstanceState saves.
    QueryArgs queryArgs = Profile.ProfileContract.queryArgsForPersonaId(mPersonaId);
    mLoadWrapper = new LoadWrapper(this, savedInstanceState, personLoadedListener);
    mLoadWrapper.start(queryArgs, true);

  }

  /**
   * Only your own profile gets a visible upload button, and it opens the avatar dialog.
   */
  private void enableAvatarUploadForMe() {
    if (mIsMe) {
      mAvatarUploadButton.setImageDrawable(getResources().getDrawable(R.drawable.new_avatar_button));
      mAvatarUploadButton.setVisibility(View.VISIBLE);

      mAvatarUploadButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showAvatarChangeFragment();
        }
      });

    } else {
      mAvatarUploadButton.setVisibility(View.GONE);
    }
  }

  /**
   * Any earlier dialog with the same tag is removed in the same transaction, so at most one is
   * shown. Its request code is the one onActivityResult handles.
   */
  private void showAvatarChangeFragment() {
    // The mIsMe check also guards the ChangeProfileImage path in loadAvatar, so the dialog cannot
    // open on someone else's profile.
    if (mIsMe) {
      FragmentManager fm = getActivity().getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(POST_DIALOG_TAG);
      if (prev != null) {
        ft.remove(prev);
      }
      // Putting the transaction on the back stack lets Back dismiss the dialog by popping it.
      ft.addToBackStack(null);

      PersonDetailAvatarPostFragment newFragment = new PersonDetailAvatarPostFragment();
      newFragment.setTargetFragment(PersonDetailFragment.this, PersonDetailAvatarPostFragment.REQUEST_CODE_POST);
      newFragment.show(ft, POST_DIALOG_TAG);
    }
  }

  /**
   * Inflated with no parent so it can be handed to the ShareStreamFragment as its header. The More
   * button writes the persona id and profile into this fragment's own argument Bundle and passes
   * that same Bundle to the About sheet.
   */
  private void prepareListHeader(LayoutInflater inflater) {
    mHeaderView = inflater.inflate(R.layout.item_profile_header_phone, null);
    mHeaderBackgroundImage = (ImageView) mHeaderView.findViewById(R.id.header_background);
    mNameTextView = (TextView) mHeaderView.findViewById(R.id.personNameTextView);
    mFollowButton = (Button) mHeaderView.findViewById(R.id.follow_button);
    mFollowersButton = (Button) mHeaderView.findViewById(R.id.profile_followers);
    mFollowingButton = (Button) mHeaderView.findViewById(R.id.profile_following);
    mSkypeButton = (Button) mHeaderView.findViewById(R.id.skype_button);
    mSignOutButton = (Button) mHeaderView.findViewById(R.id.sign_out_button);
    mAvatarView = (AvatarView) mHeaderView.findViewById(R.id.avatar_view);
    mAvatarUploadButton = (AvatarView) mHeaderView.findViewById(R.id.upload_avatar_button);
    mMoreButton = (Button) mHeaderView.findViewById(R.id.profile_more_button);

    mMoreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle args = getArguments();
        args.putString("personaId", mPersonaId);
        args.putParcelable(PROFILE_KEY, mProfile);
        SheetDescriptor sheet = new SheetDescriptor(PersonDetailAboutFragment.class, args);
        mListener.addSheetFragment(sheet);
      }
    });

    // Both count buttons share one listener, which tells them apart by comparing the clicked view
    // with mFollowingButton.
    mFollowersButton.setOnClickListener(mFollowingClickListener);
    mFollowingButton.setOnClickListener(mFollowingClickListener);
  }

  /**
   * Reuses a ShareStreamFragment already in the container, for example after recreation, and only
   * hands it the header. Only a newly created stream gets arguments and the listener and is added.
   * The header is set in both cases because onCreateView inflates a new header each time.
   */
  private void configureShareStream() {
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction ft = fragmentManager.beginTransaction();

    Fragment fragment = fragmentManager.findFragmentById(R.id.stream_container);
    boolean fragmentExists = (fragment != null) && (fragment instanceof ShareStreamFragment);

    if (fragmentExists) {
      fragment = (ShareStreamFragment) fragment;
    } else {
      fragment = new ShareStreamFragment();
    }

    ((ShareStreamFragment) fragment).setHeaderView(mHeaderView);

    if (!fragmentExists) {
      Bundle args = new Bundle();
      args.putString("personaId", mPersonaId);
      ((ShareStreamFragment) fragment).setSheetListener(mListener);
      ((ShareStreamFragment) fragment).setArguments(args);
      ft.add(R.id.stream_container, fragment);
    }

    ft.commit();
  }

  private static final String SIGN_OUT_TAG = "SignOutTag";
  /**
   * The dialog lives in the child fragment manager, so it is tied to this fragment.
   */
  private void signOut() {
    FragmentManager fm = getChildFragmentManager();
    SignOutFragment signOut = new SignOutFragment();
    signOut.show(fm, SIGN_OUT_TAG);
  }

  /**
   * Inserts a follow row at the follower's URI, built from the logged-in persona as follower and
   * the viewed persona as followee. It carries the new state and its negation as produced by
   * getContentValuesIsDirty.
   */
  private void updateFollowingStatus(boolean isFollowing) {
    Activity activity = getActivity();
    String followerId = mMe.getPersonaId();
    ContentResolver cr = activity.getContentResolver();

    ContentValues contentValues = null;
    Uri uri = FollowObject.FollowContract.contentUriForUserThatIsFollowing(followerId);
    contentValues = FollowObject.FollowContract.getContentValuesIsDirty(mPersonaId, followerId, isFollowing, !isFollowing);

    Uri savedUri = cr.insert(uri, contentValues);
    Timber.d("Follow/Unfollow saved : uri = " + savedUri);
  }

  /**
   * Does nothing without a profile or with an empty Skype id; otherwise it passes the displayed
   * name and the Skype id to SkypeUtil.
   */
  private void initiateSkype() {
    if (mProfile != null && !TextUtils.isEmpty(mProfile.getSkype())) {
      String name = mNameTextView.getText().toString();
      SkypeUtil.initiateClient(getActivity(), name, mProfile.getSkype());
    }
  }

  /**
   * Releases the three query wrappers and nulls them, so each is destroyed once.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

    if (mLoadWrapperFollowing != null) {
      mLoadWrapperFollowing.destroy();
      mLoadWrapperFollowing = null;
    }

    if (mLoadWrapperFollowers != null) {
      mLoadWrapperFollowers.destroy();
      mLoadWrapperFollowers = null;
    }

    if (mLoadWrapper != null) {
      mLoadWrapper.destroy();
      mLoadWrapper = null;
    }
  }

  /**
   * Only the profile wrapper writes its state here. The avatar fields are saved even when no
   * upload is pending; onActivityCreated reads them only when the in-progress flag is true.
   */
  @Override
  public void onSaveInstanceState (Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(KEY_SELECTED_PAGE_INDEX, mSelectedPageIndex);
    outState.putBoolean(KEY_IS_AVATAR_CHANGE_IN_PROGRESS, mIsAvatarChangeInProgress);
    outState.putParcelable(KEY_AVATAR_CHANGE_IMAGE_URI, mNewAvatarUri);
    outState.putString(KEY_AVATAR_CHANGE_AFFINITY_ID, mAffinityId);
    outState.putString(KEY_AVATAR_CHANGE_IMAGE_NAME, mNewAvatarImageName);

    if (mLoadWrapper != null) {
      mLoadWrapper.saveInstanceState(outState);
    }
  }

  /**
   * Inverse of the page listener: About, Posts, Followers and Following map to pages 0 to 3 with a
   * smooth scroll.
   */
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    switch (checkedId) {
      case R.id.about:
        mViewPager.setCurrentItem(0, true);
        break;
      case R.id.posts:
        mViewPager.setCurrentItem(1, true);
        break;
      case R.id.followers:
        mViewPager.setCurrentItem(2, true);
        break;
      case R.id.following:
        mViewPager.setCurrentItem(3, true);
        break;
    }

    mViewPager.invalidate();
  }

  /**
   * Four tab pages. Each page receives this fragment's own argument Bundle, updated in place with
   * the persona id and profile. The adapter is attached only in loadPublicViews, after mProfile is
   * set, so pages are built with the loaded profile.
   */
  public class TabsPagerAdapter extends FragmentStatePagerAdapter {

    public TabsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      return 4;
    }

    @Override
    public Fragment getItem(int position) {
      Bundle args = getArguments();
      Fragment fragment = null;
      args.putString("personaId", mPersonaId);
      args.putParcelable(PROFILE_KEY, mProfile);

      switch (position) {
        case 0:
          fragment = new PersonDetailAboutFragment();
          break;
        case 1:
          fragment = new ShareStreamFragment();
          ((ISheetFragment) fragment).setSheetListener(mListener);
          break;
        case 2:
          fragment = PersonDetailFollowFragment.newInstanceFollower();
          ((PersonDetailFollowFragment) fragment).setProfileCountUpdater(PersonDetailFragment.this);
          ((ISheetFragment) fragment).setSheetListener(mListener);
          break;
        case 3:
          fragment = PersonDetailFollowFragment.newInstanceFollowing();
          ((PersonDetailFollowFragment) fragment).setProfileCountUpdater(PersonDetailFragment.this);
          ((ISheetFragment) fragment).setSheetListener(mListener);
          break;
        default:
          break;
      }

      if (fragment != null) {
        fragment.setArguments(args);
      }
      return fragment;
    }

    /**
     * POSITION_NONE makes the pager rebuild every page whenever the adapter reports a data change.
     */
    @Override
    public int getItemPosition(Object object) {
      return POSITION_NONE;
    }

  }

  /**
   * Single-page adapter used for a private profile. Its one page gets the same shared argument
   * Bundle with the profile added.
   */
  public class PrivatePagerAdapter extends FragmentStatePagerAdapter {

    public PrivatePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      return 1;
    }

    @Override
    public Fragment getItem(int position) {
      Bundle args = PersonDetailFragment.this.getArguments();
      args.putParcelable(PROFILE_KEY, PersonDetailFragment.this.mProfile);
      Fragment fragment = new PersonPrivateFragment();
      fragment.setArguments(args);
      return fragment;
    }
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Activity activity = getActivity();

    switch (requestCode) {
      case PersonDetailAvatarPostFragment.REQUEST_CODE_POST:

        // RESULT_CODE_POSTED is the result the avatar dialog sends with a chosen image. Its
        // extras become the loader arguments, so their keys must match onCreateLoader.
        if (resultCode == PersonDetailAvatarPostFragment.RESULT_CODE_POSTED) {

          Uri imageUri = data != null ? data.getParcelableExtra("_keyProfilePicUri") : null;

          // A result without an image uri changes nothing.
          if (imageUri != null) {

            if (mIsPhoneMode) {
              mPullToRefreshLayout.setRefreshing(true);
            } else {
              mLoadingIndicator.setVisibility(View.VISIBLE);
            }

            // The flag and the three fields below feed onSaveInstanceState, so the upload can be
            // restarted if the fragment is recreated before it finishes.
            mIsAvatarChangeInProgress = true;
            Bundle bundle = data.getExtras();
            // restartLoader drops any earlier loader with id 0 and builds a new one from the
            // dialog's extras, and forceLoad starts it right away.
            getLoaderManager().restartLoader(0, bundle, this).forceLoad();
            mNewAvatarUri = imageUri;
            mAffinityId = bundle.getString("_keyProfileAffinityId");
            mNewAvatarImageName = bundle.getString("_keyProfilePicName");

            Toast.makeText(getActivity(), getString(R.string.uploading_avatar_change), Toast.LENGTH_LONG).show();
          }
        }
        break;
    }
  }

  /**
   * Loads the avatar for mPersonaId through the shared ImageLoader with AvatarUtil's display
   * options. Only a completed load updates the views and ends the progress indicator; failed or
   * cancelled loads do nothing here.
   */
  private void loadAvatar() {
    Uri uri = APIUtil.getAvatarForIdURL(mPersonaId);
    ImageLoader.getInstance().displayImage(uri.toString(), mAvatarView, AvatarUtil.displayOptions, new ImageLoadingListener() {
      @Override
      public void onLoadingStarted(String imageUri, View view) {
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // One AvatarDrawable is shared by the main avatar view and, in phone mode, the avatar
        // inside the loading indicator.
        AvatarDrawable avatarDrawable = new AvatarDrawable(loadedImage);

        if (mIsPhoneMode && mProfileLoadingIndicator != null) {

          AvatarView avatarViewInLoadingIndicator = (AvatarView) mProfileLoadingIndicator.findViewById(R.id.avatar_view_in_indicator);
          if (avatarViewInLoadingIndicator != null) {
            avatarViewInLoadingIndicator.setImageDrawable(avatarDrawable);
          }
        }

        mAvatarView.setImageDrawable(avatarDrawable);
        mAvatarView.setSheetListener(null);

        // The loaded bitmap also becomes the blurred header background.
        loadBackgroundImage(loadedImage);

        if (mIsPhoneMode) {
          mPullToRefreshLayout.setRefreshComplete();
        } else {
          mLoadingIndicator.setVisibility(View.INVISIBLE);
        }
        Timber.d("Loaded avatar : " + imageUri);
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {
      }
    });

    // open the avatar change dialog once if the fragment was launched for that action
    if (Action.ChangeProfileImage.getId() == mActionType) {
      showAvatarChangeFragment();
      Bundle args = getArguments();
      // Writing -1 back into the arguments keeps a recreated fragment from opening the dialog a
      // second time.
      args.putInt(ACTION_KEY, -1);
      mActionType = -1;
    }
  }

  /**
   * The tablet layout shows the state through the follow button's selected flag; phone mode also
   * relabels the private-profile follow button. Both set the main button's label and mIsFollowing.
   */
  public void setFollowing(boolean isFollowing) {
    if (!mIsPhoneMode) {
      mFollowButton.setSelected(isFollowing);
    } else {
      mPrivateFollowButton.setText(isFollowing ? R.string.unfollow : R.string.follow);
    }
    mFollowButton.setText(isFollowing ? R.string.unfollow : R.string.follow);
    mIsFollowing = isFollowing;
  }

  /**
   * A count of zero or less leaves the label as it is. For example, 12 becomes "12 " followed by
   * the followers string, written to the phone button or to the Followers tab.
   */
  @Override
  public void setFollowerCount(int count) {
    if (count > 0) {
      Resources resources = getResources();
      String followersString = resources.getString(R.string.followers);
      String value = new StringBuilder().append(count).append(" ").append(followersString).toString();

      if (mIsPhoneMode) {
        mFollowersButton.setText(value);
      } else {
        RadioButton followerRadioButton = (RadioButton) getView().findViewById(R.id.followers);
        followerRadioButton.setText(value);
      }
    }
  }

  /**
   * Same as setFollowerCount, but for the following label; for example, 3 becomes "3 " followed by
   * the following string.
   */
  @Override
  public void setFollowingCount(int count) {
    if (count > 0) {
      Resources resources = getResources();
      String followingString = resources.getString(R.string.following);
      String value = new StringBuilder().append(count).append(" ").append(followingString).toString();

      if (mIsPhoneMode) {
        mFollowingButton.setText(value);
      } else {
        RadioButton followingRadioButton = (RadioButton) getView().findViewById(R.id.following);
        followingRadioButton.setText(value);
      }
    }
  }

  /**
   * Opens a PersonDetailFollowFragment sheet. The boolean stored under the FollowFragment key is
   * the negation of "following": the Following button stores false, the Followers button stores
   * true.
   */
  private View.OnClickListener mFollowingClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      boolean following = false;
      if (v == mFollowingButton) {
        following = true;
      }

      Bundle args = getArguments();
      args.putString("personaId", mPersonaId);
      args.putParcelable(PROFILE_KEY, mProfile);
      args.putBoolean("com.lanrenix.coursehome.FollowFragment", following ? false : true);

      SheetDescriptor sheet = new SheetDescriptor(PersonDetailFollowFragment.class, args);
      mListener.addSheetFragment(sheet);
    }
  };

  /**
   * Uses only the first row of the profile cursor; an empty cursor just gets closed. The finally
   * block closes the cursor on every path.
   */
  private LoadWrapper.LoadWrapperListener personLoadedListener = new LoadWrapper.LoadWrapperListener() {

    @Override
    public void onCursorLoaded(Cursor cursor) {

      try {
        if (cursor.moveToFirst()) {
          mProfile = Profile.ProfileContract.fromCursor(cursor);

          User user = mProfile.getUser();
          if (user != null) {
            String fullName = TextUtil.fullname(getResources(), user);
            mNameTextView.setVisibility(View.VISIBLE);
            mNameTextView.setText(fullName);

            // The loaded full name becomes the action bar title.
            configureActionBar(fullName);
          } else {
            mNameTextView.setVisibility(View.INVISIBLE);
          }

          // Skype shows only on other people's profiles that have a Skype id.
          if (!mIsMe && !TextUtils.isEmpty(mProfile.getSkype())) {
            mSkypeButton.setVisibility(View.VISIBLE);
          }

          if (mIsPhoneMode) {
            String aboutStr = mProfile != null ? mProfile.getAboutMe() : null;
            String firstName = user != null ? user.getFirstName() : null;
            // The More button becomes "About" plus the first name, and only when a first name
            // exists.
            if (!TextUtils.isEmpty(firstName)) {
              String aboutName = getString(R.string.about_user, firstName);
              mMoreButton.setText(aboutName);
            }
          }

          // The profile's sharing rule picks the layout: tabs or stream when it is shared, the
          // private views otherwise.
          boolean isProfileShared = mProfile.getProfileRules().isProfileIsShared();
          if (isProfileShared) {
            loadPublicViews();
          } else {
            loadPrivateViews();
          }
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    // Shows the refresh spinner or loading indicator for the current mode while the profile fetch
    // runs; onFetchEnded hides it again.
    @Override
    public void onFetchStart() {
      if (mIsPhoneMode) {
        mPullToRefreshLayout.setRefreshing(true);
      } else {
        mLoadingIndicator.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public void onFetchEnded() {
      if (mIsPhoneMode) {
        mPullToRefreshLayout.setRefreshComplete();
      } else {
        mLoadingIndicator.setVisibility(View.INVISIBLE);
      }
    }
  };

  /**
   * This class receives a cursor bound to either the following or follower list
   * for handling notification when to enable/disable follow status
   */
  private class UserListLoadListener implements LoadWrapper.LoadWrapperCursorListener {

    private ListType mType;

    public UserListLoadListener(ListType type) {
      mType = type;
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {

      // A null cursor is only logged. A non-null one is closed in the finally block whatever the
      // list type.
      if (cursor != null) {
        boolean isFollowing = false;
        int count = cursor.getCount();

        try {
          if (ListType.Following == mType) {
            setFollowingCount(count);
          } else {
            setFollowerCount(count);

            // Scans the "userThatIsFollowingUserId" column for the logged-in persona id, ignoring
            // case, and stops at the first match. Follow state is set only when the list has rows,
            // so an empty follower list leaves the button as it was.
            if (cursor.moveToFirst()) {

              String me = mMe.getPersonaId();
              while (!cursor.isAfterLast()) {
                String followerId = cursor.getString(cursor.getColumnIndex("userThatIsFollowingUserId"));
                isFollowing = me.equalsIgnoreCase(followerId);

                if (isFollowing) {
                  break;
                }
                cursor.moveToNext();
              }

              setFollowing(isFollowing);
            }
          }
        } finally {
          cursor.close();
        }
      } else {
        Timber.i(mType + " - Null cursor!");
      }
    }
  }

  /**
   * Flips the current state, updates the buttons, then writes the new state to the provider, so
   * the UI changes before the insert.
   */
  private View.OnClickListener mFollowButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      boolean isFollowing = mIsPhoneMode ? !mIsFollowing : !mFollowButton.isSelected();
      setFollowing(isFollowing);
      updateFollowingStatus(isFollowing);
    }
  };

  /**
   * With no action bar nothing is configured. A null or empty title becomes "", the bar gets the
   * people colour through ActionBarDrawable, and the options menu is turned on.
   */
  private void configureActionBar(String screenTitle) {
    ActionBar actionBar = getActivity().getActionBar();
    if (actionBar != null) {
      screenTitle = TextUtils.isEmpty(screenTitle) ? "" : screenTitle;
      actionBar.setTitle(screenTitle);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(false);
      final int actionbarColor = getResources().getColor(R.color.action_bar_people);
      actionBar.setBackgroundDrawable(new ActionBarDrawable(mIsPhoneMode, actionbarColor, getResources().getDisplayMetrics()));
      setHasOptionsMenu(true);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.action_menu_person_detail, menu);
  }

  /**
   * Every menu item triggers a refresh and is reported as handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    refreshData();
    return true;
  }

  @Override
  public void onRefreshStarted(View view) {
    refreshData();
  }

  /*
   * Refresh data, e.g. on request from pull down or from the action bar
   */
  public void refreshData() {
    mLoadWrapper.refresh();
    mLoadWrapperFollowers.refresh();
    mLoadWrapperFollowing.refresh();

    // reload the stream if one is shown
    FragmentManager fragmentManager = getFragmentManager();
    Fragment streamFragment = fragmentManager.findFragmentById(R.id.stream_container);
    if (streamFragment instanceof ShareStreamFragment) {
      ((ShareStreamFragment) streamFragment).refreshStream();
    }

    // refresh the avatar image
    AvatarUtil.dumpImageCacheForPersonaId(mPersonaId);
    loadAvatar();
  }

  /**
   * Phone mode hides the loading indicator and shows the stream. The tablet layout shows the tabs,
   * attaches the tab adapter and returns to the saved page.
   */
  private void loadPublicViews() {

    if (mIsPhoneMode) {
      mProfileLoadingIndicator.setVisibility(View.INVISIBLE);
      mFragmentContainer.setVisibility(View.VISIBLE);
    } else if (mRadioGroup != null) {
      mRadioGroup.setVisibility(View.VISIBLE);
      mViewPager.setVisibility(View.VISIBLE);
      mViewPager.setAdapter(mTabsPagerAdapter);
      mViewPager.setCurrentItem(mSelectedPageIndex, false);
    }
  }

  /**
   * Phone mode hides the stream and shows the private-profile icon, with a follow button that is
   * hidden on your own profile. The message is the private_profile string formatted with the first
   * name, or with the generic user string when there is no user. The tablet layout hides the tabs,
   * sets their height to 0 and shows the single private page.
   */
  private void loadPrivateViews() {

    if (mIsPhoneMode) {
      mFragmentContainer.setVisibility(View.GONE);
      mPrivateFollowButton.setOnClickListener(mFollowButtonClickListener);
      mPrivateFollowButton.setVisibility(mIsMe ? View.GONE : View.VISIBLE);
      mPrivateProfileIcon.setVisibility(View.VISIBLE);

      User user = mProfile != null ? mProfile.getUser() : null;
      String message = getString(R.string.private_profile);

      String nameStr = user != null ? user.getFirstName() : getString(R.string.user);

      mLoadingIndicatorMessage.setText(String.format(message, nameStr));
    } else if (mRadioGroup != null) {
      mRadioGroup.setVisibility(View.INVISIBLE);
      mRadioGroup.getLayoutParams().height = 0;
      mViewPager.setVisibility(View.VISIBLE);
      mViewPager.setAdapter(new PrivatePagerAdapter(getChildFragmentManager()));
    }
  }

  /**
   * Null arguments give a null loader. The keys match the ones written in onActivityResult and in
   * the saved-state rebuild.
   */
  @Override
  public Loader<AvatarUploadLoader.AvatarUploadResponse> onCreateLoader(int id, Bundle args) {

    Loader<AvatarUploadLoader.AvatarUploadResponse> loader = null;

    if (args != null) {
      Uri imageUri = args.getParcelable("_keyProfilePicUri");
      String affinityId = args.getString("_keyProfileAffinityId");
      String imageName = args.getString("_keyProfilePicName");

      loader = AvatarUploadLoader.newInstance(getActivity(), imageUri, affinityId, imageName);
    }

    return loader;
  }

  @Override
  public void onLoaderReset(Loader<AvatarUploadLoader.AvatarUploadResponse> loader) {
  }

  /**
   * Always clears the progress UI. A successful upload reloads the avatar, clears the in-progress
   * flag and refreshes the profile. On failure the flag stays set, so a later save and restore
   * starts the upload again.
   */
  @Override
  public void onLoadFinished(Loader<AvatarUploadLoader.AvatarUploadResponse> loader, AvatarUploadLoader.AvatarUploadResponse response) {
    Timber.d("onLoadFinished: " + response);

    if (mIsPhoneMode) {
      getActivity().setProgressBarIndeterminateVisibility(false);
      mPullToRefreshLayout.setRefreshComplete();
    } else {
      mLoadingIndicator.setVisibility(View.INVISIBLE);
    }

    if (response.isUploadSuccessful) {
      loadAvatar();

      mIsAvatarChangeInProgress = false;
      mLoadWrapper.refresh();
    }
  }

  /**
   * Modal dialog without a title that cannot be cancelled. It signs out on a worker thread, then
   * starts MainActivity.
   */
  public static class SignOutFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.frag_sign_out, container, false);
      return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      setCancelable(false);
      getDialog().setCanceledOnTouchOutside(false);

      new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
          PearsonAccountManager.get().signOut(getActivity());
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          Intent intent = new Intent(getActivity(), MainActivity.class);
          // NEW_TASK together with CLEAR_TASK starts MainActivity as the root of a fresh task, so
          // the activities from before sign-out are gone from the back stack.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          startActivity(intent);
        }

      }.execute();
    }
  }
}
