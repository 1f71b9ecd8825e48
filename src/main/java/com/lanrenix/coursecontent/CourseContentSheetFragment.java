/*
 * Hosts a course web view fragment and a course navigation fragment as child fragments inside one
 * relative layout. When the activity is created it reads the course id and user from the host
 * intent and settles whether the user is an instructor. It then adds each child only when the
 * child fragment manager has none in that container. The same arguments bundle is handed to both
 * children. The sheet listener comes from the host activity when it implements the interface, or
 * from setSheetListener, and is dropped with the view.
 */
package com.lanrenix.coursecontent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanrenix.R;
import com.dratetia.api.data.User;
import com.dratetia.api.data.UserCourseInfo;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;

@Deprecated
public class CourseContentSheetFragment extends Fragment implements ISheetFragment {

    public static final String FRAG_KEY = CourseContentSheetFragment.class.getName();

    protected long mCourseId;
    protected User mMe;
    protected boolean mUserIsInstructor;
    private CourseContentNavigationFragment mNavigationFragment;
    private CourseContentWebViewFragment mWebviewFragment;
    private ISheetListener sheetListener;

    public CourseContentSheetFragment() {
    }

    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() instanceof ISheetListener) {
            sheetListener = (ISheetListener) getActivity();
        }
        return (RelativeLayout) inflater.inflate(R.layout.frag_course_content, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FragmentManager fm = getChildFragmentManager();

        Intent i = getActivity().getIntent();
         // Defaults to -1 when the extra is missing, which later skips the instructor lookup.
         mCourseId = i.getLongExtra("courseCampusId", -1);
        mMe = i.getParcelableExtra("user.userKey");

        Bundle args = getArguments();
        // Requires non-null fragment arguments. An explicit flag wins over the lookup. With no
        // flag and a course or user id that is not positive, the instructor flag keeps its default
        // of false.
        if (args.containsKey("isInstructorForCourse")) {
            mUserIsInstructor = args.getBoolean("isInstructorForCourse", false);
        } else if ((mCourseId > 0) && (mMe.getId() > 0)) {
            mUserIsInstructor = UserCourseInfo.UserCourseInfoContract.
                    blockingGetUserInfoForCourse(getActivity(), String.valueOf(mMe.getId()),
                            String.valueOf(mCourseId)).isUserIsInstructorForCourse();
        }
        //Must populate child fragments if and only if newly created.
        mWebviewFragment = (CourseContentWebViewFragment) fm.findFragmentById(R.id.web_container);
        // After a recreation the fragment manager restores the children itself, so the lookup
        // finds them; adding again here would stack a duplicate in the container.
        if (mWebviewFragment == null) {
            mWebviewFragment = new CourseContentWebViewFragment();
            mWebviewFragment.setArguments(args);

            fm.beginTransaction()
                    .add(R.id.web_container, mWebviewFragment)
                    .commit();

        }

        mNavigationFragment = (CourseContentNavigationFragment) fm.findFragmentById(R.id.nav_container);
        if (mNavigationFragment == null) {
            mNavigationFragment = new CourseContentNavigationFragment();
            mNavigationFragment.setArguments(args);

            fm.beginTransaction()
                    .add(R.id.nav_container, mNavigationFragment)
                    .commit();

        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the child and listener references so the sheet holds nothing tied to the
        // destroyed view or the activity.
        mNavigationFragment = null;
        mWebviewFragment = null;
        sheetListener = null;
    }

    @Override
    public void setSheetListener(ISheetListener listener) {
        sheetListener = listener;
    }

}
