/*
 * Shows one level of the course menu: a header with the parent item's title and a list of that
 * parent's children, with taps forwarded to a Callback. onViewCreated reads ids and flags from the
 * host intent and the fragment arguments and binds the views. onActivityCreated then picks the
 * callback and loads data through displayData, which relies on those views. The loaded items and
 * the checked row are saved in the instance state, so a recreated fragment reuses the list instead
 * of querying it again.
 */
package com.lanrenix.coursecontent;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrenix.R;
import com.dratetia.api.data.CourseMenuItem;
import com.dratetia.api.data.User;

import java.util.ArrayList;

/**
 * The fragment displays the submenu for the course content screen. It gets displayed by the
 * {@link CourseContentNavigationFragment} which hosts 1 or more of these fragments.
 */
public class CourseContentSubmenuFragment extends Fragment implements AdapterView.OnItemClickListener{

    /**
     * Argument flag that the navigation adapter sets only on the last page of its stack. Only a
     * fragment carrying it writes the action bar title.
     */
    public static final String DISPLAYED_SUBMENU = "isTheDisplayedSubmenu";

    private static final String LIST_DATA = "_listData";

    public static final String FRAG_KEY = CourseContentSubmenuFragment.class.getName();
    /**
     * Key for the list's checked row; a restore without it reads -1.
     */
    public static final String SELECTION_KEY = CourseContentSubmenuFragment.class.getName() +
            "_selection_key";

    private Callback mCallback;
    private long mCourseId;
    private User mMe;
    private long mParentItemId;
    private ListView mListView;
    private ImageView mImageView;
    private TextView mTitleTextView;
    private CourseMenuItemAdapter mAdapter;
    private boolean mUserIsInstructor = false;
    private CourseMenuItem mParent;
    private boolean mIsDisplayedSubmenu = false;
    private boolean mIsTablet;
    private ArrayList<CourseMenuItem> mItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_course_submenu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Intent i = getActivity().getIntent();
        mCourseId = i.getLongExtra("courseCampusId", -1);
        mMe = i.getParcelableExtra("user.userKey");

        Bundle args = getArguments();
        // A missing argument reads as 0, which displayData treats as the root level.
        mParentItemId = args.getLong("courseMenuItemParentId");
        mIsDisplayedSubmenu = args.getBoolean(DISPLAYED_SUBMENU);

        // The instructor flag comes from the activity intent's sheetArgs bundle, not from this
        // fragment's arguments, and stays false when absent.
        Bundle bundle = getActivity().getIntent().getBundleExtra("sheetArgs");
        if (bundle != null && bundle.containsKey("isInstructorForCourse")) {
            mUserIsInstructor = bundle.getBoolean("isInstructorForCourse", false);
        }

        mListView = (ListView)view.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setSelector(R.drawable.course_menu_background);
        mImageView = (ImageView)view.findViewById(R.id.course_content_header_icon);

        mTitleTextView = (TextView)view.findViewById(R.id.course_content_title);
        mTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // mParent stays null when no parent was loaded, as on a fresh root level, so the
                // title tap then does nothing.
                if (mParent != null) {
                    mCallback.onCourseMenuItemSelected(mParent);
                }

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Resources res = getResources();
        Configuration config = res.getConfiguration();
        // A smallest width of 600dp or more counts as a tablet; the flag is only handed to the
        // adapter.
        mIsTablet = config.smallestScreenWidthDp >= 600;
        Activity activity = getActivity();
        // if our host activity implements the proper callback, use it
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            // otherwise use a dummy callback that does nothing
            mCallback = new DummyCallback();
        }


        // -1 means no checked row and is passed straight on to setItemChecked, the same value
        // clearSelection uses.
        int position = -1;
        ArrayList<CourseMenuItem> items = null;
        if(savedInstanceState != null)
        {
            position = savedInstanceState.getInt(SELECTION_KEY, -1);
            items = savedInstanceState.getParcelableArrayList(LIST_DATA);
        }
        displayData(position, items);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // getCheckedItemPosition gives -1 when no row is checked. mItems may be null if the query
        // returned nothing, in which case a restore queries again.
        savedInstanceState.putInt(SELECTION_KEY, mListView.getCheckedItemPosition());
        savedInstanceState.putParcelableArrayList(LIST_DATA, mItems);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mCallback = null;
    }





    public interface Callback {
        void onCourseMenuItemSelected(CourseMenuItem courseMenuItem);
    }

    private static class DummyCallback implements Callback {

        @Override
        public void onCourseMenuItemSelected(CourseMenuItem courseMenuItem) {
            // do nothing
        }
    }
    /**
     * Called by the navigation fragment before it changes levels. The null check covers a fragment
     * whose view does not exist yet.
     */
    public void clearSelection(){
        if (mListView != null) {
            mListView.setItemChecked(-1, true);
        }
    }

    /**
     * Example: a fresh root page (parent id 0, no saved items) loads the course's menu items for
     * the user and course and leaves mParent unset. A page for parent 42 loads item 42 as its
     * parent plus its children. A restored page for 42 reloads the parent but reuses the saved
     * children. A new adapter is built on every call.
     */
    private void displayData(int selection, ArrayList<CourseMenuItem> items){
        mAdapter = new CourseMenuItemAdapter(getActivity(), mUserIsInstructor, mIsTablet);
        mListView.setAdapter(mAdapter);
        mItems = items;
        if(mParentItemId == 0 && items == null) {
            mItems = CourseMenuItem.CourseMenuItemContract.blockingGetCourseMenuItems(getActivity(),
                    String.valueOf(mMe.getId()), String.valueOf(mCourseId));
        } else {
            mParent = CourseMenuItem.CourseMenuItemContract.
                    blockingGetCourseMenuItemByIdAndCourse(getActivity(),
                            String.valueOf(mParentItemId), String.valueOf(mCourseId));
            if(mItems == null) {
                mItems = CourseMenuItem.CourseMenuItemContract.
                        blockingGetCourseMenuItemsWithParentId(getActivity(),
                                String.valueOf(mParentItemId), String.valueOf(mCourseId));
            }
        }
        displayParent();
        if(mItems != null) {
            mAdapter.setItems(mItems);
        }

        mListView.setItemChecked(selection, true);
    }

    /**
     * Falls back to the generic course content title when there is no parent. The action bar is
     * only written by the displayed submenu, so pager pages for lower levels do not overwrite the
     * visible title.
     */
    private void displayParent() {
        String title = getString(R.string.course_content_title);
        if(mParent != null){
            mImageView.setVisibility(View.GONE);
            mTitleTextView.setText(mParent.getTitle());
            title = mParent.getTitle();
        }

        ActionBar actionBar = getActivity().getActionBar();
        if(actionBar != null && mIsDisplayedSubmenu) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // this causes a callback to our parent activity
        CourseMenuItem selectedItem = mAdapter.getItem(position);
        // ListView does not report taps on rows the adapter marks disabled, so only enabled items
        // reach the callback.
        mCallback.onCourseMenuItemSelected(selectedItem);
    }
}
