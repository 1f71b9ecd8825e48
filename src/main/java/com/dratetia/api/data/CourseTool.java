/*
 * Models a course tool (a name, a list of links and a visibility flag) and keeps each course's
 * tool visibility in a SQLite table reached through a ContentResolver. CourseToolType turns
 * lowercase tool names into enum values and turns those values into display labels.
 * CourseToolContract turns a tool into ContentValues for insert, reads rows back into tools, and
 * builds query URIs and QueryArgs for a user and course. blockingIsCourseToolActiveForCourse ties
 * these together: it reads a course's rows, maps each stored name through courseToolTypeForName,
 * and reports the visibility of the first row that matches.
 */
package com.dratetia.api.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;
import com.tack.android.util.QueryArgs;

import java.util.ArrayList;

public class CourseTool {
    private String name;
    /**
     * Scanned by getMenuItemHREF, so it must be set before that call because it is iterated
     * without a null check.
     */
    private ArrayList<Link> links;
    /**
     * Filled from the stored visibility column by fromCursor; getContentValues takes visibility as
     * a separate argument instead of reading this field.
     */
    private boolean isVisible;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Link> getLinks() {
        return links;
    }

    public void setLinks(ArrayList<Link> links) {
        this.links = links;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    /**
     * Returns the href of the first link whose rel ends with "/rels/menus/menu-item", or null when
     * no link matches; the break means later matches are ignored. Each link's rel must be
     * non-null, since endsWith is called on it.
     */
    public String getMenuItemHREF() {
        String href = null;
        for (Link link : links) {
            String rel = link.getRel();
            if (rel.endsWith("/rels/menus/menu-item")) {
                href = link.getHref();
                break;
            }
        }

        return href;
    }

    /**
     * Splits the menu-item href at "/menu" and keeps only the piece after the first cut, with
     * "/menu" put back in front. For "/courses/7/menus/2/menuitems/9" the split gives
     * ["/courses/7", "s/2", "items/9"], so the result is "/menus/2"; anything from a second
     * "/menu" onward is dropped. Returns null when there is no menu-item link or when no text
     * follows "/menu".
     */
    public String getMenuAndItemSubpath() {
        String menuAndItemSubpath = null;

        String menuItemHref = getMenuItemHREF();
        String[] components = null;
        if (menuItemHref != null) {
            components = menuItemHref.split("/menu");
        }

        if (components != null && components.length > 1) {
            menuAndItemSubpath = "/menu" + components[1];
        }

        return menuAndItemSubpath;
    }

    public enum CourseToolType {
        Syllabus,
        CourseHome,
        Email,
        CourseAdmin,
        DocSharing,
        FileManager,
        ClassLive,
        Bookshelf,
        /** Course Home for social courses */
        SocialCourseHome,
        Collaborations,
        Scheduler,
        Gradebook,
        Submissions,
        DVScheduler,
        DVCAR,
        DVCAR_HideOutcomes,
        AssignmentCalendar;


        /**
         * Exact, case-sensitive match against lowercase names; "dvgradebook" and "dvsubmissions"
         * map to Gradebook and Submissions. A null name, an unknown name or a differently cased
         * name returns null, so callers must handle a null type.
         */
        public static CourseToolType courseToolTypeForName(String courseToolName) {
            CourseToolType type = null;

            if (courseToolName != null) {
                if (courseToolName.equals("syllabus")) {
                    type = Syllabus;
                } else if (courseToolName.equals("coursehome")) {
                    type = CourseHome;
                } else if (courseToolName.equals("email")) {
                    type = Email;
                } else if (courseToolName.equals("courseadmin")) {
                    type = CourseAdmin;
                } else if (courseToolName.equals("docsharing")) {
                    type = DocSharing;
                } else if (courseToolName.equals("filemanager")) {
                    type = FileManager;
                } else if (courseToolName.equals("classlive")) {
                    type = ClassLive;
                } else if (courseToolName.equals("bookshelf")) {
                    type = Bookshelf;
                } else if (courseToolName.equals("socialcoursehome")) {
                    type = SocialCourseHome;
                } else if (courseToolName.equals("collaborations")) {
                    type = Collaborations;
                } else if (courseToolName.equals("scheduler")) {
                    type = Scheduler;
                } else if (courseToolName.equals("dvgradebook")) {
                    type = Gradebook;
                } else if (courseToolName.equals("dvsubmissions")) {
                    type = Submissions;
                } else if (courseToolName.equals("dvscheduler")) {
                    type = DVScheduler;
                } else if (courseToolName.equals("dvcar")) {
                    type = DVCAR;
                } else if (courseToolName.equals("dvcarhideoutcomes")) {
                    type = DVCAR_HideOutcomes;
                } else if (courseToolName.equals("assignmentcalendar")) {
                    type = AssignmentCalendar;
                }
            }

            return type;
        }

        /**
         * Switching on a null type throws NullPointerException. DVCAR_HideOutcomes has no case and
         * yields null, and SocialCourseHome shares the "Course Home" label with CourseHome.
         */
        public static String courseToolHumanizedNameForType(CourseToolType type) {
            String humanizedName = null;

            switch (type) {
                case DocSharing:
                    humanizedName = "Doc Sharing";
                    break;
                case FileManager:
                    humanizedName = "File Manager";
                    break;
                case AssignmentCalendar:
                    humanizedName = "Assignment Calendar";
                    break;
                case Submissions:
                    humanizedName = "Submissions";
                    break;
                case CourseAdmin:
                    humanizedName = "Course Admin";
                    break;
                case Syllabus:
                    humanizedName = "Syllabus";
                    break;
                case CourseHome:
                    humanizedName = "Course Home";
                    break;
                case SocialCourseHome:
                    humanizedName = "Course Home";
                    break;
                case Gradebook:
                    humanizedName = "Gradebook";
                    break;
                case Email:
                    humanizedName = "Email";
                    break;
                case DVScheduler:
                    humanizedName = "DV Scheduler";
                    break;
                case DVCAR:
                    humanizedName = "DVCAR";
                    break;
                case ClassLive:
                    humanizedName = "Class Live";
                    break;
                case Collaborations:
                    humanizedName = "Collaborations";
                    break;
                case Scheduler:
                    humanizedName = "Scheduler";
                    break;
                case Bookshelf:
                    humanizedName = "Bookshelf";
                    break;
            }

            return humanizedName;
        }
    }

    public interface CourseToolColumns {

        public static final String COURSE_TOOL_NAME = "courseToolName";
        public static final String COURSE_TOOL_COURSE_ID = "courseToolCourseId";
        public static final String COURSE_TOOL_IS_VISIBLE = "courseToolIsVisible";
    }

    public static class CourseToolContract implements BaseColumns, CourseToolColumns {

        public static final String TABLE_NAME = "CourseTool";
        public static final String CONTENT_PATH = "courseTool";

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.courseTool";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.courseTool";

        public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();

        public static final String[] ALL_COLUMNS = new String[] {
                _ID,
                COURSE_TOOL_NAME,
                COURSE_TOOL_COURSE_ID,
                COURSE_TOOL_IS_VISIBLE,
        };

        /**
         * The UNIQUE pair with ON CONFLICT REPLACE means that inserting a tool name that already
         * exists for the same course removes the old row and writes the new one. Saving tools
         * again therefore updates their visibility instead of adding duplicates.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COURSE_TOOL_NAME + " STRING, "
                        + COURSE_TOOL_COURSE_ID + " INTEGER, "
                        + COURSE_TOOL_IS_VISIBLE + " INTEGER, "
                        + " UNIQUE (" + COURSE_TOOL_COURSE_ID + ", " + COURSE_TOOL_NAME + ")"
                        + " ON CONFLICT REPLACE"
                        + ")";

        /**
         * Visibility comes from the isVisible argument, not from tool.isVisible(), and is stored
         * as 1 or 0. The course id is put in the string form it is given. Links are not stored.
         */
        public static ContentValues getContentValues(CourseTool tool, String courseId, boolean isVisible) {
            ContentValues cv = new ContentValues();

            cv.put(COURSE_TOOL_NAME, tool.getName());
            cv.put(COURSE_TOOL_COURSE_ID, courseId);
            cv.put(COURSE_TOOL_IS_VISIBLE, isVisible ? 1 : 0);

            return cv;
        }

        /**
         * Restores only the name and the visibility, where any positive stored value counts as
         * visible; the course id and links stay unset. The cursor must be on a row and must
         * include both columns.
         */
        public static CourseTool fromCursor(Cursor cursor) {
            CourseTool courseTool = new CourseTool();

            courseTool.setName(cursor.getString(cursor.getColumnIndex(COURSE_TOOL_NAME)));
            courseTool.setVisible(cursor.getInt(cursor.getColumnIndex(COURSE_TOOL_IS_VISIBLE)) > 0);

            return courseTool;
        }

        /**
         * Adds userId and courseCampusId as query parameters to the base tool URI and leaves the
         * path unchanged.
         */
        public static Uri contentUriForUserAndCourse(String userId, String courseId) {
            return CONTENT_URI.buildUpon()
                    .appendQueryParameter("userId", userId)
                    .appendQueryParameter("courseCampusId", courseId)
                    .build();
        }

        // Tools without a stored row count as active
        public static boolean blockingIsCourseToolActiveForCourse(Context context, CourseToolType courseToolType, String courseId) {
            boolean isActive = true;

            ContentResolver cr = context.getContentResolver();

            // Runs synchronously on the calling thread and filters by course only. The type is
            // matched in Java below because rows hold raw names, which are mapped through
            // courseToolTypeForName.
            Cursor cursor = cr.query(CONTENT_URI, ALL_COLUMNS, COURSE_TOOL_COURSE_ID + "=?", new String[] { courseId }, null);
            try {
                // Walks the rows in the order the provider returns them; the first row whose name
                // maps to the requested type decides the result and ends the loop. Unknown names
                // map to null, so they are skipped unless the requested type is also null.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        CourseTool courseTool = fromCursor(cursor);

                        CourseToolType ct = CourseToolType.courseToolTypeForName(courseTool.getName());
                        if (ct == courseToolType) {
                            isActive = courseTool.isVisible();
                            break;
                        } else {
                            cursor.moveToNext();
                        }
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if mapping a row throws.
                cursor.close();
            }

            return isActive;
        }

        /**
         * Combines the parameterised URI with a selection on the course id column and a null sort
         * order. Both ids are turned into decimal strings, so 42 becomes "42".
         */
        public static QueryArgs generateQueryArgsForUserAndCourse(long userId, long courseCampusId) {
            Uri uri = contentUriForUserAndCourse(String.valueOf(userId), String.valueOf(courseCampusId));
            return new QueryArgs(uri, CourseTool.CourseToolContract.ALL_COLUMNS,
                    CourseTool.CourseToolContract.COURSE_TOOL_COURSE_ID + "=?", new String[] { String.valueOf(courseCampusId)}, null);
        }
    }
}
