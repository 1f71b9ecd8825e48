/*
 * Feeds an ExpandableListView with groups of courses: each group row shows a title, and each child
 * row shows a course title and a thumbnail picked from the user's persona id and the course's
 * campus id. setData replaces the groups and supplies the user that child rows read, so it has to
 * come before child rows are bound. Each time a child row is bound it registers a one-shot
 * pre-draw listener, which sizes the course image to the row's height and fades it in over a
 * random duration. Expanding a group collapses the one expanded before it, and the course whose
 * campus id equals the current campus id cannot be selected.
 */
package com.lanrenix.dashboard;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.CourseImageUtil;
import com.dratetia.api.data.Course;
import com.dratetia.api.data.User;

import java.util.ArrayList;

public class DashboardNavigationAdapter extends BaseExpandableListAdapter {

    /**
     * One instance serves one row view; it detaches itself on the first pre-draw after it is
     * added, so each registration runs updateImageSize once, when the row has been measured and
     * laid out.
     */
    public static class NavigationItemPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        private static final Interpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();
        private static final boolean ANIMATE = true;

        private View mView;

        public static NavigationItemPreDrawListener getInstance(View view) {
            NavigationItemPreDrawListener listener = new NavigationItemPreDrawListener();
            listener.mView = view;
            return listener;
        }

        /**
         * Copies the row's measured height into the image's layout height, maximum height and
         * minimum height, so the image is exactly as tall as the row; for a row 96 px high, all
         * three become 96.
         */
        public void updateImageSize() {
            ImageView imageView = (ImageView) mView.findViewById(R.id.course_image);
            final int imageHeight = mView.getHeight();
            imageView.getLayoutParams().height = imageHeight;
            imageView.setMaxHeight(imageHeight);
            imageView.setMinimumHeight(imageHeight);

            if (ANIMATE) {
                imageView.setAlpha(0f);

                // Math.random() lies in [0, 1), so the duration runs from 0 to 599 ms; a value of
                // 0.5 gives 300 ms, which staggers when the rows fade in.
                final int duration = (int) (600 * Math.random());
                ObjectAnimator imageAlphaAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 1f);
                imageAlphaAnimator.setDuration(duration);
                imageAlphaAnimator.setInterpolator(INTERPOLATOR);
                imageAlphaAnimator.start();
            }
        }

        @Override
        public boolean onPreDraw() {
            // Removing the listener before doing any work keeps it from running on every later
            // frame; returning true lets the current draw go ahead.
            mView.getViewTreeObserver().removeOnPreDrawListener(this);
            updateImageSize();
            return true;
        }
    }

    /**
     * A titled group of courses; getChildrenCount and getChild read the course list directly, so
     * it must be set before the group is shown.
     */
    public static class DashboardGroup {
        private ArrayList<Course> courses;
        private String groupTitle;

        public ArrayList<Course> getCourses() {
            return courses;
        }

        public void setCourses(ArrayList<Course> courses) {
            this.courses = courses;
        }

        public String getGroupTitle() {
            return groupTitle;
        }

        public void setGroupTitle(String groupTitle) {
            this.groupTitle = groupTitle;
        }
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Starts empty, so getGroupCount is 0 until setData hands over a list; setData keeps the
     * caller's list reference.
     */
    private ArrayList<DashboardGroup> groups;
    private ExpandableListView mListView;
    /**
     * Campus id of the current course, used by isChildSelectable; the two-argument constructor
     * passes -1.
     */
    private long mCurrentCampusId;
    private User mMe;
    /**
     * Starts at 0, so the first expansion of any other group also asks group 0 to collapse.
     */
    private int lastExpandedGroupPosition;

    public DashboardNavigationAdapter(Context context, ExpandableListView listView) {
        this(context, listView, -1);
    }

    public DashboardNavigationAdapter(Context context, ExpandableListView listView, long campusId) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mListView = listView;
        mCurrentCampusId = campusId;
        groups = new ArrayList<DashboardGroup>();
    }

    public void setData(ArrayList<DashboardGroup> groups, User me) {
        this.groups = groups;
        this.mMe = me;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<Course> courses = groups.get(groupPosition).getCourses();
        return courses.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Recycled rows keep the NavTag made on first inflation, so findViewById runs only once
        // per row view.
        if (convertView == null) {
            convertView =  mInflater.inflate(R.layout.item_course_list, parent, false);
            convertView.setTag(new NavTag(convertView));
        }
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.course_image);
        if (imageView != null) {
            // The image stays at zero height until the pre-draw listener sets it to the row's
            // height, so a recycled row never shows its old image size.
            imageView.getLayoutParams().height = 0;
        }

        final NavTag tag = (NavTag) convertView.getTag();

        final Course course = (Course) getChild(groupPosition, childPosition);
        tag.titleText.setText(course.getTitle());
        // Needs the user from setData; the drawable depends on the user's persona id together with
        // the course's campus id.
        final int courseDrawable = CourseImageUtil.getCourseImageThumbnailDrawableId(mContext, mMe.getPersonaId(), course.getCampusId());

        tag.courseImage.setImageResource((courseDrawable));

        // to get list items to flow in, add pre-draw listener
        final ViewTreeObserver observer = convertView.getViewTreeObserver();
        // A new listener is added on every bind; since each one removes itself after its first
        // pre-draw, none of them builds up on a recycled row.
        observer.addOnPreDrawListener(NavigationItemPreDrawListener.getInstance(convertView));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getCourses().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView =  mInflater.inflate(R.layout.item_course_group, parent, false);
            convertView.setTag(new NavTag(convertView));
        }

        final NavTag tag = (NavTag) convertView.getTag();

        final DashboardGroup group = (DashboardGroup) getGroup(groupPosition);
        tag.titleText.setText(group.getGroupTitle());

        // group rows show no course image
        tag.courseImage.setVisibility(View.INVISIBLE);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // A null or non-Course child counts as selectable; for an adapter built with campus 42, a
        // course with campus id 42 returns false and every other course returns true.
        final Object object = getChild(groupPosition, childPosition);
        final Course course = (object != null && object instanceof Course) ? (Course) object : null;
        boolean isCurrentCourse = course != null && course.getCampusId() == mCurrentCampusId;
        return !isCurrentCourse;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Keeps at most one group expanded; collapsing a group that is not expanded changes
        // nothing, and the new position is recorded only after super has handled the expansion.
        if (groupPosition != lastExpandedGroupPosition) {
            mListView.collapseGroup(lastExpandedGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        lastExpandedGroupPosition = groupPosition;
    }

    private static class NavTag {
        public final TextView titleText;
        public final ImageView courseImage;

        public NavTag(View v) {
            titleText = (TextView) v.findViewById(R.id.title);
            courseImage = (ImageView) v.findViewById(R.id.course_image);
        }
    }

}
