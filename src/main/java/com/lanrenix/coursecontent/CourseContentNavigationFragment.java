package com.lanrenix.coursecontent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrenix.R;
import com.dratetia.api.data.CourseMenuItem;
import com.dratetia.api.data.User;
import com.dratetia.api.util.LogUtils;

import java.util.ArrayList;
import java.util.Stack;

/**
 * This is used as the menu navigation fragment for the course content tool combined
 * view.
 *
 * This will hold the viewpager and submenu list fragments
 */
public class CourseContentNavigationFragment extends Fragment {

    private static final String TAG = LogUtils.makeLogTag(CourseContentNavigationFragment.class);

    public static final String FRAG_KEY = CourseContentNavigationFragment.class.getName();
    private static final String BUNDLE_KEY_MENU_LEVELS = "Menu Levels";
    protected ViewPager mViewPager;
    private CourseContentSubmenuFragment.Callback mCallback;
    protected long courseId;
    protected User mMe;
    /**
     * Navigation stack. The bottom entry is the base level with parentId 0, and each level becomes
     * one pager page, so the top of the stack is always the last page. The base level is never
     * popped.
     */
    protected Stack<MenuLevel> mMenuLevels;
    private CourseMenuItem mItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_course_navigation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewPager = (ViewPager) view.findViewById(R.id.pager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // This extra has to be present: getUserId and every submenu page read the user id from it.
        mMe = getActivity().getIntent().getParcelableExtra("user.userKey");

        // if our host activity implements the proper callback, use it
        if (getActivity() instanceof CourseContentSubmenuFragment.Callback) {
            mCallback = (CourseContentSubmenuFragment.Callback) getActivity();
        } else {
            // otherwise use a dummy callback that does nothing
            mCallback = new CourseContentSubmenuFragment.Callback() {
                @Override
                public void onCourseMenuItemSelected(CourseMenuItem courseMenuItem) {
                    // do nothing
                }
            };
        }

        mMenuLevels = new Stack<>();
        // Restores the levels saved in onSaveInstanceState. A Stack iterates bottom to top, so
        // addAll rebuilds the same order, e.g. [0, 12, 40].
        if (savedInstanceState != null) {
            final ArrayList<MenuLevel> levels = (ArrayList<MenuLevel>) savedInstanceState.get
                    (BUNDLE_KEY_MENU_LEVELS);
            mMenuLevels.addAll(levels);
        } else {
            // On a fresh start there is only the base level, whose parentId 0 lists the top menu.
            mMenuLevels.push(new CourseContentNavigationFragment.MenuLevel());
        }

        // The adapter is set only after mMenuLevels exists, because getCount and getItem read it.
        final MenuAdapter adapter = new MenuAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);

        Intent i = getActivity().getIntent();
        setCourseId(i.getLongExtra("courseCampusId", -1));
        Bundle args = i.getBundleExtra("sheetArgs");
        if(args != null && args.containsKey("courseMenuItemId")){
            String id = args.getString("courseMenuItemId");
            CourseMenuItem item = CourseMenuItem.CourseMenuItemContract.
                    blockingGetCourseMenuItemByIdAndCourse(getActivity(), id, String.valueOf(courseId));
            // The deep link from sheetArgs is applied only on first creation; after a restore the
            // saved stack already holds its levels.
            if(savedInstanceState == null) {
                // A parentId above 0 means the item is not in the top menu, so its parent's level
                // is pushed to show it among its siblings before it is selected.
                if(item.getParentId() > 0) {
                    pushMenuLevel(item.getParentId());
                }

                mCallback.onCourseMenuItemSelected(item);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The top of the stack is the last page: three levels show page 2.
        mViewPager.setCurrentItem(mMenuLevels.size() - 1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After this, calls that touch mViewPager (back, selection, setEnabled) are valid only
        // once a new view exists.
        mCallback = null;
        mViewPager = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        final ArrayList<MenuLevel> levels = new ArrayList<>(mMenuLevels.size());
        levels.addAll(mMenuLevels);
        outState.putParcelableArrayList(BUNDLE_KEY_MENU_LEVELS, levels);
        super.onSaveInstanceState(outState);

    }

    /**
     * Takes the user back to the level above their current one
     *
     * @return true  when it traversed backwards false when there is no where to go
     */
    public boolean onBackPressed() {
        boolean back = false;
        if (canGoBack()) {
            // Returns true only when a level was actually popped; with just the base level left it
            // returns false.
            back = courseMenuBackPressed() != POP_FAILED;
        }
        return back;
    }




    /**
     * Called whenever a menu item was selected
     * @param courseMenuItem the course menu item that has been selected
     */
    public void onCourseMenuItemSelected(CourseMenuItem courseMenuItem) {
        // The check is by reference, so reselecting the same instance is ignored but an equal,
        // separate object is handled again. Only items with visible children change the stack;
        // leaf items are just remembered.
        if (courseMenuItem != null && mItem != courseMenuItem) {
            mItem = courseMenuItem;
            final long itemId = mItem.getId();
            final boolean hasChildren = mItem.getVisibleChildCount() > 0;

            if (hasChildren) {
                //turn off current selection
                clearCurrentSelection();

                // check if we are already on a level associated with this item
                boolean moveBackToExistingLevel = false;
                for (MenuLevel level : mMenuLevels) {
                    // Once any level's parentId equals itemId the flag stays true, so the loop
                    // tells whether the item already has a level anywhere on the stack.
                    if (!moveBackToExistingLevel && level.parentId != itemId) {
                        // keep searching until we find a match
                    } else {
                        moveBackToExistingLevel = true;
                    }
                }

                if (moveBackToExistingLevel) {
                    // Drops the levels above the existing one and rebuilds the pager.
                    popToMenuLevel(itemId, true);
                } else {
                    // check if the current displayed submenu list is anything less than the last submenu in the stack
                    final int currentPagerPosition = mViewPager.getCurrentItem();
                    final int stackSize = mMenuLevels.size();

                    // The user has paged back from the top. Levels above the viewed page are
                    // dropped first so the new level follows it: stack [0, 12, 40] viewed at page
                    // 1 becomes [0, 12], then [0, 12, itemId].
                    if (currentPagerPosition < stackSize - 1) {
                        // this means we've back to a previous submenu list and any submenus the stack
                        // may have started should be cleared
                        final MenuLevel menuAtSelectedLevel = mMenuLevels.get(currentPagerPosition);
                        // No rebuild here, since pushMenuLevel rebuilds right after.
                        popToMenuLevel(menuAtSelectedLevel.parentId, false);
                    }
                    // if the item is associated with a submenu then add that submenu to the stack
                    pushMenuLevel(itemId);
                }
            }
        }
    }


    public boolean canGoBack() {
        // if there is more than one menu level on the stack it can be popped
        return mMenuLevels.size() > 1;
    }

    /**
     * Negative, so it cannot be mistaken for a real parentId, including the base level's 0.
     */
    public static final long POP_FAILED = -2;

    /**
     * This method will pop the top of the menu level stack
     * @return the parent ID of the new top menu level, or {@link #POP_FAILED} if nothing was popped
     */
    public long courseMenuBackPressed() {

        clearCurrentSelection();

        // check if the current displayed submenu list is anything less than the last submenu in the stack
        final int currentPagerPosition = mViewPager.getCurrentItem();
        final int stackSize = mMenuLevels.size();

        // Same trimming as in onCourseMenuItemSelected, then one more level is popped, so back
        // goes one above the viewed page. From [0, 12, 40], viewing page 2 returns 12 and viewing
        // page 1 returns 0.
        if (currentPagerPosition < stackSize - 1) {
            // this means we've back to a previous submenu list and any submenus the stack
            // may have started should be cleared
            final MenuLevel menuAtSelectedLevel = mMenuLevels.get(currentPagerPosition);
            popToMenuLevel(menuAtSelectedLevel.parentId, false);
        }

        // next defer to a normal pop method for the menu level stack
        long backTo = POP_FAILED;
        if (popMenuLevel()) {
            final MenuLevel currentLevel = mMenuLevels.lastElement();
            backTo = currentLevel.parentId;
        }

        return backTo;
    }

    public void setEnabled(boolean enabled) {
        mViewPager.setEnabled(enabled);
        mViewPager.setClickable(enabled);
        mViewPager.setFocusable(enabled);
    }

    public long getCourseId() {
        return courseId;
    }

    public void setCourseId(long courseId) {
        this.courseId = courseId;
    }

    public long getUserId() {
        // Requires mMe, read from the intent in onActivityCreated.
        return mMe.getId();
    }


    /**
     * One stack entry, identified by the id of the menu item whose children it lists.
     * writeToParcel and the Parcel constructor must keep the same fields in the same order.
     */
    public static class MenuLevel implements Parcelable {

        public final long parentId; // IDs have an implicit value of 0

        public MenuLevel() {
            parentId = 0;
        }

        public MenuLevel(long parentId) {
            this.parentId = parentId;
        }

        public MenuLevel(Parcel parcel) {
            parentId = parcel.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(parentId);
        }

        public static final Creator<MenuLevel> CREATOR = new Creator<MenuLevel>() {
            @Override
            public MenuLevel createFromParcel(Parcel in) {
                return new MenuLevel(in);
            }

            @Override
            public MenuLevel[] newArray(int size) {
                // A negative size gives an empty array instead of throwing.
                return new MenuLevel[Math.max(0, size)];
            }
        };
    }

    /**
     * Rebuilds the pager and scrolls to the new top page.
     */
    public void pushMenuLevel(long parentMenuItemId) {
        mMenuLevels.push(new MenuLevel(parentMenuItemId));
        updateList();
    }


    /**
     * Returns false, changing nothing, when only the base level remains.
     */
    public boolean popMenuLevel() {
        boolean popped = true;
        if (mMenuLevels.size() > 1) { // don't pop the base
            mMenuLevels.pop();
            updateList();
        } else {
            popped = false;
        }
        return popped;
    }

    /**
     * Pops until the top level's parentId equals menuItemId, so that id must be on the stack. With
     * update false only the adapter is notified, for callers that rebuild afterwards.
     */
    public void popToMenuLevel(long menuItemId, boolean update) {
        MenuLevel level = mMenuLevels.lastElement();
        while (level != null && level.parentId != menuItemId) {
            mMenuLevels.pop();
            level = mMenuLevels.lastElement();
        }
        if (update) {
            updateList();
        } else {
            PagerAdapter adapter = mViewPager.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replacing the adapter recreates every page from the current stack, so DISPLAYED_SUBMENU
     * marks the new top page, and the pager then scrolls to it.
     */
    public void updateList() {
        // create new adapter
        final MenuAdapter adapter = new MenuAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        int position = mMenuLevels.size() - 1;
        mViewPager.setCurrentItem(position, true);
    }

    public void clearCurrentSelection() {
        MenuAdapter adapter = (MenuAdapter) mViewPager.getAdapter();
        // instantiateItem returns the page already held at the top position or creates it. The top
        // level's list is cleared even when the user has paged back.
        CourseContentSubmenuFragment navFragment = (CourseContentSubmenuFragment)adapter.instantiateItem(mViewPager, mMenuLevels.size() - 1);
        if(navFragment != null) {
            navFragment.clearSelection();
        }
    }

    /**
     * One CourseContentSubmenuFragment per stack level; the page index equals the stack index.
     */
    private class MenuAdapter extends FragmentStatePagerAdapter {

        /**
         * Constructor
         *
         * @param fm The fragment manager to use
         */
        public MenuAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setData(){
            notifyDataSetChanged();
        }

        /**
         * Creates the submenu fragment for the menu level at the given position.
         *
         * @param position The item in the sub menu level.
         * @return A {@link CourseContentSubmenuFragment} listing the children of that level's parent.
         */
        @Override
        public Fragment getItem(int position) {
            final MenuLevel menuLevel = mMenuLevels.get(position);
            long parentId =  menuLevel.parentId;
            long userId = getUserId();

            // Fill the args Bundle.
            Bundle args = getArguments() != null ? new Bundle(getArguments()) : null;
            if (null == args){
                args = new Bundle();
            }
            args.putLong("userId", userId);
            args.putLong("courseMenuItemParentId", parentId);
            // Only the last page, the top of the stack, is flagged as the displayed submenu.
            if(position == getCount() - 1) {
                args.putBoolean(CourseContentSubmenuFragment.DISPLAYED_SUBMENU, true);
            }

            // Create and pass along the fragment.
            CourseContentSubmenuFragment fragment = new CourseContentSubmenuFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop and recreate all pages, so no
            // page outlives a popped level.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // mMenuLevels is null until onActivityCreated creates it.
            return mMenuLevels == null ? 0 : mMenuLevels.size();
        }
    }
}
