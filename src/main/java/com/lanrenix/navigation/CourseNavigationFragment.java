/*
 * Builds the navigation drawer that lists the user's courses, split into current and past groups,
 * and forwards course, profile and dashboard taps to its host. Views are inflated in onCreateView,
 * then onActivityCreated resolves the host callback, reads the user and course id from the
 * activity's intent, and attaches the phone-only header and the adapter. It then starts a
 * LoadWrapper query whose result arrives in onCursorLoaded, which sorts courses into the two
 * groups and hands them to the adapter. In phone mode, onStart loads the avatar, and that bitmap
 * is also blurred into the header background.
 */
package com.lanrenix.navigation;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.lanrenix.R;
import com.lanrenix.dashboard.DashboardActivity;
import com.lanrenix.dashboard.DashboardNavigationAdapter;
import com.lanrenix.util.AvatarUtil;
import com.lanrenix.util.OCUtil;
import com.lanrenix.view.AvatarDrawable;
import com.dratetia.api.data.Course;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.IntentUtil;
import com.tack.android.util.AsyncTask;
import com.tack.android.util.ConfigUtil;

import java.util.ArrayList;

public class CourseNavigationFragment extends Fragment implements LoadWrapper.LoadWrapperCursorListener, ExpandableListView.OnChildClickListener {

    /**
     * Not read anywhere in this class; the user comes from the intent extra "user.userKey"
     * instead.
     */
    private static final String KEY_USER = "keyUser";

    private DashboardNavigationAdapter adapter;
    private ExpandableListView listView;
    private LoadWrapper loaderWrapper;
    private ImageView avatar;
    private ProgressBar foregroundLoadingIndicator;

    private ImageView blurredHeaderImageView;

    /**
     * Inflated for every layout, but it is only attached to the list when mIsPhoneMode is true.
     */
    private View headerViewPhone;

    private boolean mIsPhoneMode;

    /**
     * Implemented by the host activity; when it is not, onActivityCreated installs a no-op
     * instance, so the click handlers can call mCallback without null checks.
     */
    public interface Callback {
        public void navigateToCourse(Course course);

        public void closeMe(View view);

        public void navigateToProfile(User me);
    }

    private Callback mCallback;

    private User mMe;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, and so its adapter and loader wrapper, across
        // configuration changes instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_dashboard_navigation, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.listview);
        listView.setVerticalScrollBarEnabled(false);
        foregroundLoadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator_foreground);

        // The header is inflated with attachToRoot false because it is later added through
        // addHeaderView rather than as a child of the container.
        headerViewPhone = inflater.inflate(R.layout.view_dashboard_navigation_header, container, false);
        if(headerViewPhone != null) {
            avatar = (ImageView) headerViewPhone.findViewById(R.id.avatar_view);
            blurredHeaderImageView = (ImageView) headerViewPhone.findViewById(R.id.blurred_header_image);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When the launching intent lacks this extra, -1 is passed to the adapter.
        long courseId = getActivity().getIntent().getLongExtra("courseCampusId", -1);

        if (getActivity() instanceof Callback) {
            mCallback = (Callback) getActivity();
        } else {
            mCallback = new Callback() {
                @Override
                public void navigateToCourse(Course course) {

                }
                @Override
                public void closeMe(View view) {

                }

                @Override
                public void navigateToProfile(User me) {

                }
            };
        }

        mIsPhoneMode = OCUtil.isPhoneMode(getActivity());

        // May be null; loadAvatar then returns without loading anything, and navigateToProfile
        // receives null.
        mMe = (User) getActivity().getIntent().getParcelableExtra("user.userKey");

        if(mIsPhoneMode) {
            // Passing false makes the header row unselectable, so taps reach only the listeners
            // set on its inner views.
            listView.addHeaderView(headerViewPhone, null, false);

            View headerDashboard = headerViewPhone.findViewById(R.id.dashboard);

            // Inside DashboardActivity the host is asked to close the drawer; elsewhere
            // DashboardActivity is started with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance
            // in the task is reused and the activities above it are removed.
            headerDashboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(getActivity() instanceof DashboardActivity)
                    {
                        mCallback.closeMe(getView());
                    }
                    else
                    {
                        Intent intent = IntentUtil.createIntent(getActivity(), DashboardActivity.class, mMe, true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            });

            View headerAvatar = headerViewPhone.findViewById(R.id.profile);
            if(headerAvatar != null) {
                headerAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.navigateToProfile(mMe);
                    }
                });
            }
        }

        adapter = new DashboardNavigationAdapter(getActivity(), listView, courseId);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);

        //loads the courses from the content provider
        loaderWrapper = new LoadWrapper(this, savedInstanceState, this);
        // Rows arrive sorted by title, and onCursorLoaded appends them in cursor order, so each
        // group stays alphabetical.
        loaderWrapper.start(Course.CourseContract.CONTENT_URI, Course.CourseContract.ALL_COLUMNS, null, null, "courseTitle ASC");

    }

    @Override
    public void onStart() {
        super.onStart();


        if(mIsPhoneMode) {
            // Runs on every start, so the avatar and blurred header are reloaded whenever the
            // fragment becomes visible again.
            loadAvatar();
        }
    }

    private void loadBackgroundImage(final Bitmap sourceBmp)
    {
        // When hasV17 is false or the fragment is detached, no blur is produced and the header
        // gets a transparent background instead.
        if( !ConfigUtil.hasV17() || getActivity() == null)
        {
            setDefaultBackgroundImage();

            return;
        }

        // Captured before the task runs, so the background work does not call getActivity while
        // the fragment may be detaching.
        final Activity activity = getActivity();

        new AsyncTask<Bitmap, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Bitmap... bitmaps) {
                Bitmap bmpOut = OCUtil.createBlurredImage(bitmaps[0], activity);
                return bmpOut;
            }

            @Override
            protected void onPostExecute(Bitmap bitmapOut) {
                blurredHeaderImageView.setImageBitmap(bitmapOut);
            }
        }.execute(sourceBmp);
    }

    /**
     * Any exception thrown while resolving the color is swallowed, so a detached fragment leaves
     * the header unchanged.
     */
    private void setDefaultBackgroundImage()
    {
        try {
            blurredHeaderImageView.setBackgroundColor(getResources().getColor(R.color.transparent));
        } catch (Exception e) {
            return;
        }
    }

    private void loadAvatar() {
        // The mIsPhoneMode check repeats onStart's guard, so a call from elsewhere also does
        // nothing on tablets.
        if (avatar == null || mMe == null || !mIsPhoneMode) {
            return;
        }

        Uri uri = APIUtil.getAvatarForIdURL(mMe.getPersonaId());

        ImageLoader.getInstance().displayImage(uri.toString(), avatar, AvatarUtil.displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                if (view != null && view instanceof ImageView) {
                    //wrap the bitmap in an avatar drawable
                    ((ImageView) view).setImageDrawable(new AvatarDrawable(loadedImage));
                }

                // The same downloaded bitmap drives both the round avatar and the blurred header;
                // if loading fails, neither is updated.
                loadBackgroundImage(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        listView.invalidateViews();
        // Redraws the rows on return to the screen, for example to refresh the highlighted course.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        loaderWrapper.saveInstanceState(outState);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Group 0 holds current courses and group 1 past ones; returning true marks the click as
        // handled.
        mCallback.navigateToCourse((Course)adapter.getChild(groupPosition, childPosition));
        return true;
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {

        // Hidden first so that a reload with results clears any spinner left by an earlier empty
        // cursor.
        showForegroundProgress(false);

        ArrayList<DashboardNavigationAdapter.DashboardGroup> data = new ArrayList<DashboardNavigationAdapter.DashboardGroup>();
        long now = System.currentTimeMillis();
        DashboardNavigationAdapter.DashboardGroup current = new DashboardNavigationAdapter.DashboardGroup();
        current.setGroupTitle(getResources().getString(R.string.current_courses));
        current.setCourses(new ArrayList<Course>());
        DashboardNavigationAdapter.DashboardGroup past = new DashboardNavigationAdapter.DashboardGroup();
        past.setGroupTitle(getResources().getString(R.string.past_courses));
        past.setCourses(new ArrayList<Course>());

        // With no rows the adapter keeps its old data, and the spinner shows only if the wrapper
        // will make a network request.
        if(cursor.getCount() <= 0)
        {
            //cursor is empty, no courses at all
            if(loaderWrapper.willFetch())
            {
                //only display foreground progress bar if nw request will go out
                //if we are caching, we don't want to show a progress bar
                showForegroundProgress(true);
            }
        }
        else if (cursor.moveToFirst())
        {
            Course course;

            while(!cursor.isAfterLast())
            {
                course = Course.CourseContract.fromCursor(cursor);
                // An end date of 0 counts as current. For example, with now = 1000, end 500 goes
                // to past, while end 0 and end 2000 go to current.
                if (course.getEndDate() <= now && course.getEndDate() != 0) {
                    past.getCourses().add(course);
                } else {
                    current.getCourses().add(course);
                }

                cursor.moveToNext();
            }

            cursor.close();


            // Current is added first, so expandGroup(0) opens current courses and past courses
            // start collapsed.
            data.add(current);
            data.add(past);

            adapter.setData(data, mMe);
            listView.expandGroup(0);
        }


    }

    private void showForegroundProgress(boolean visible)
    {
        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the list does not
        // shift when it toggles.
        int visibility = visible? View.VISIBLE : View.INVISIBLE;

        foregroundLoadingIndicator.setVisibility(visibility);

    }
}
