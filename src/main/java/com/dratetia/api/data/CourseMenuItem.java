/*
 * Models one entry of a course's navigation menu and converts it between three forms: an Android
 * Parcel for passing between components, a ContentValues row for a SQLite-backed content provider,
 * and a Cursor row read back from that provider. Each item carries link objects (a rel plus an
 * href). Methods scan these by rel to find the self path, the sub-menu href and the numeric parent
 * menu id. storeLinkValuesAsProperties copies the last two into plain fields, and only those
 * fields, not the links, reach the table. The nested contract class defines the table, its columns
 * and provider URIs, plus blocking helpers that query the visible items of one course in display
 * order, either at the top level or under one parent. A small comparator orders discussion threads
 * by the parent titles of their menu items.
 */
package com.dratetia.api.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.UriUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CourseMenuItem implements Parcelable {

    /**
     * Menu item id. Together with the course id it forms the table's unique key, so saving the
     * same pair again replaces the earlier row.
     */
    private long id;
    /**
     * Parent item id in its own column. The parent query helper filters on this column, not on
     * parentMenuItemId.
     */
    private long parentId;
    private boolean isDefault;
    private boolean isVisible;
    /**
     * Milliseconds since the epoch as parsed by setLastModified, or -1 when that text could not be
     * parsed.
     */
    private long lastModified;
    /**
     * Menu depth. The top-level query selects only rows whose level is 0.
     */
    private int level;
    private String title;
    private long subMenuId;
    /**
     * Free-text display rule. shouldShowInCourseMenu hides an item whose value contains "hidden",
     * while the SQL queries drop only rows whose value is exactly 'hidden'.
     */
    private String disposition;
    private String href;
    /**
     * Read by the link-scanning methods. The links are parcelled but never written to or read from
     * the table, so an item built by fromCursor has a null list.
     */
    private ArrayList<Link> links;
    /**
     * Sort key used by MenuItemComparator.
     */
    private String fullParentTitle;
    private int order;          // The order in which to display on the menu
    /**
     * Raised one at a time by incrementChildCount, as visibleChildCount is by
     * incrementVisibleChildCount. Within this class only the setters lower them, so a recount must
     * first set them to zero.
     */
    private int childCount;
    private int visibleChildCount;
    private String courseToolName;
    /**
     * Taken from the last path segment of the parent-menu link by storeLinkValuesAsProperties. It
     * keeps its previous value when no such link yields a number.
     */
    private long parentMenuItemId;
    private String submenuItemsHref;
    private long relatedCourseItemId;       // Set for menu items that are discussions or exams
    /**
     * These two flags make isDiscussionItem and isExamItem return true, and with them
     * isCourseTool, even when courseToolName is null.
     */
    private boolean relatedCourseItemIsDiscussionItem;
    private boolean relatedCourseItemIsExam;

    /**
     * Used by fromCursor, which then assigns fields directly. Every field starts at its Java
     * default (0, false or null).
     */
    public CourseMenuItem() {
    }

    /* Returns the href of the "self" link, or null if there is none.
     */
    public String getMenuItemHrefFromLink() {
        // The first link whose rel equals "self" exactly wins. links must be set, or the loop
        // throws NullPointerException.
        for (Link link : links) {
            if (link.getRel().equals("self")) {
                return link.getHref();
            }
        }

        return null;
    }

    /** Returns the /menu/... subpath to this menu item (from the Self Link Object). Doesn't include the hostname.
     */
    public String getMenuItemHrefMenuAndItemSubpath()
    {
        // Splits the self href at "/menu". For "x/api/menu/items/7" the pieces are "x/api" and
        // "/items/7", giving "/menu/items/7". The result is null when there is no self link, or
        // when nothing follows "/menu": split drops the trailing empty piece and leaves a single
        // element.
        String href = getMenuItemHrefFromLink();
        String path = null;

        if (href != null)
        {
            String[] components = href.split("/menu");
            if (components != null && components.length > 1) {
                path = "/menu" + components[1];
            }
        }

        return path;
    }

    /* Returns the href of the link whose rel ends with /rels/menus/sub-menu-items, or null if there is none.
    */
    public String getSubmenuItemsHrefFromLink() {
        // Matching by suffix accepts any prefix before "/rels/menus/sub-menu-items", and the first
        // matching link is used.
        for (Link link : links) {
            if (link.getRel().endsWith("/rels/menus/sub-menu-items")) {
                return link.getHref();
            }
        }

        return null;
    }

    public Long getParentMenuItemIdFromLink() {
        for (Link link : links) {
            // Only the first link with a parent-menu rel is examined. The break below ends the
            // search even when that link gave no id.
            if (link.getRel().endsWith("/rels/menus/parent-menu")) {
                String href = link.getHref();

                if (href != null) {
                    // Splitting "a/menus/42" on "/" leaves "42" as the last element. Trailing
                    // empty pieces are dropped, so "a/menus/42/" also yields "42". An href made
                    // only of slashes gives an empty array, and the method falls through to null.
                    String[] linkElements = href.split("/");

                    if (linkElements.length != 0) {
                        // The parent menu item id is the last path segment of the link
                        String parentMenuIdString = linkElements[linkElements.length - 1];
                        // A non-numeric last segment makes parseLong throw NumberFormatException,
                        // which reaches the caller.
                        return Long.parseLong(parentMenuIdString);
                    }
                }

                break;
            }
        }

        return null;
    }

    // Copies the sub-menu items href and the parent menu item id from the links into their fields
    public void storeLinkValuesAsProperties() {
        // Overwrites submenuItemsHref even with null, whereas parentMenuItemId below changes only
        // when a number was parsed. links must already be set.
        this.submenuItemsHref = getSubmenuItemsHrefFromLink();
        Long linkParentMenuItemId = getParentMenuItemIdFromLink();
        if (linkParentMenuItemId != null) {
            this.parentMenuItemId = linkParentMenuItemId;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Takes text rather than the long the getter returns, so fromCursor and the Parcel constructor
     * assign the field directly. The text must match "MM/d/yyyy h:mm:ss a" with an English AM/PM
     * marker. It is read in the device's default time zone, so the stored millis depend on that
     * zone.
     */
    public void setLastModified(String lastModified) {
        try {
            // A fresh formatter per call, since a SimpleDateFormat instance is not safe to share
            // between threads.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/d/yyyy h:mm:ss a", Locale.ENGLISH);
            final Date parsedTimestamp = sdf.parse(lastModified);
            this.lastModified = parsedTimestamp.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // A parse failure is logged and recorded as -1 instead of being thrown.
            this.lastModified = -1;
        }
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getSubMenuId() {
        return subMenuId;
    }

    public void setSubMenuId(long subMenuId) {
        this.subMenuId = subMenuId;
    }

    public ArrayList<Link> getLinks() {
        return links;
    }

    public void setLinks(ArrayList<Link> links) {
        this.links = links;
    }

    public String getCourseToolName() {
        return courseToolName;
    }

    public void setCourseToolName(String courseToolName) {
        this.courseToolName = courseToolName;
    }

    /**
     * A tool name, a discussion flag or an exam flag each makes the item a course tool.
     * isHTMLContentItem returns the exact opposite.
     */
    public boolean isCourseTool() {
        return courseToolName != null || this.isDiscussionItem() || this.isExamItem();
    }

    public boolean isDiscussionItem() {
        return this.isRelatedCourseItemDiscussionItem();
    }

    public boolean isExamItem() {
        return this.isRelatedCourseItemExam();
    }

    /**
     * courseToolName is passed as is, including null for discussion or exam items that have no
     * tool name.
     */
    public CourseTool.CourseToolType courseToolType() {
        return CourseTool.CourseToolType.courseToolTypeForName(courseToolName);
    }

    public String getDisposition() {
        return disposition;
    }

    public void setDisposition(String disposition) {
        this.disposition = disposition;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getFullParentTitle() {
        return fullParentTitle;
    }

    public void setFullParentTitle(String fullParentTitle) {
        this.fullParentTitle = fullParentTitle;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public int getVisibleChildCount() {
        return visibleChildCount;
    }

    public void setVisibleChildCount(int visibleChildCount) {
        this.visibleChildCount = visibleChildCount;
    }

    public long getParentMenuItemId() {
        return parentMenuItemId;
    }

    public void setParentMenuItemId(long parentMenuItemId) {
        this.parentMenuItemId = parentMenuItemId;
    }

    public void incrementChildCount() {
        this.childCount += 1;
    }

    public void incrementVisibleChildCount() {
        this.visibleChildCount += 1;
    }

    /**
     * Boxed, but never null here because it negates a primitive result.
     */
    public Boolean isHTMLContentItem() {
        return !isCourseTool();
    }

    public String getSubmenuItemsHref() {
        return submenuItemsHref;
    }

    public void setSubmenuItemsHref(String submenuItemsHref) {
        this.submenuItemsHref = submenuItemsHref;
    }

    public long getRelatedCourseItemId() {
        return relatedCourseItemId;
    }

    public void setRelatedCourseItemId(long relatedCourseItemId) {
        this.relatedCourseItemId = relatedCourseItemId;
    }

    public boolean isRelatedCourseItemDiscussionItem() {
        return relatedCourseItemIsDiscussionItem;
    }

    public void setRelatedCourseItemIsDiscussionItem(boolean relatedCourseItemIsDiscussionItem) {
        this.relatedCourseItemIsDiscussionItem = relatedCourseItemIsDiscussionItem;
    }

    public boolean isRelatedCourseItemExam() {
        return relatedCourseItemIsExam;
    }

    public void setRelatedCourseItemIsExam(boolean relatedCourseItemIsExam) {
        this.relatedCourseItemIsExam = relatedCourseItemIsExam;
    }

    /**
     * @return true only if the menu item is visible and its disposition does not contain "hidden".
     */

    public boolean shouldShowInCourseMenu() {
        // A null disposition counts as showable. contains is case-sensitive, so "Hidden" does not
        // hide the item, while any value containing "hidden" as a substring does.
        return this.isVisible() &&  (this.getDisposition() == null || !this.getDisposition().contains("hidden"));
    }

    /**
     * Compares DiscussionThread objects by the full parent title of the menu item mapped to each thread's id.
     */

    public static class MenuItemComparator implements Comparator<DiscussionThread> {
        /**
         * Keyed by thread id. compare looks up each thread's getId() here, so every compared
         * thread needs an entry with a non-null fullParentTitle, or compare throws
         * NullPointerException.
         */
        private HashMap<Long, CourseMenuItem> mCourseMenuHashMap;

        /**
         * Keeps the caller's map by reference, so later changes to that map affect comparisons.
         */
        public static MenuItemComparator newInstance(HashMap<Long, CourseMenuItem> courseMenuHashMap) {
            MenuItemComparator min = new MenuItemComparator();
            min.mCourseMenuHashMap = courseMenuHashMap;
            return min;
        }

        public int compare(DiscussionThread d1, DiscussionThread d2) {
            CourseMenuItem menuItem1 = mCourseMenuHashMap.get(d1.getId());
            CourseMenuItem menuItem2 = mCourseMenuHashMap.get(d2.getId());
            // String.compareTo orders by UTF-16 code units, so uppercase sorts before lowercase:
            // "Zeta" comes before "alpha". Equal titles return 0.
            return menuItem1.getFullParentTitle().compareTo(menuItem2.getFullParentTitle());
        }

    }

    //region Parcelable implementation

    public CourseMenuItem(Parcel parcel){
        // Reads fields in exactly the order writeToParcel writes them. There parentId follows
        // fullParentTitle rather than keeping declaration order, so a change to one method must be
        // mirrored in the other, or every later field is misread.
        id = parcel.readLong();
        // Booleans travel as the int 1 or 0.
        isDefault = parcel.readInt() == 1;
        isVisible = parcel.readInt() == 1;
        lastModified = parcel.readLong();
        level = parcel.readInt();
        title = parcel.readString();
        subMenuId = parcel.readLong();
        disposition = parcel.readString();
        href = parcel.readString();
        // readTypedList fills an existing list, so one is created first.
        links = new ArrayList<>();
        parcel.readTypedList(links, Link.CREATOR);
        fullParentTitle = parcel.readString();
        parentId = parcel.readLong();
        order = parcel.readInt();
        childCount = parcel.readInt();
        visibleChildCount = parcel.readInt();
        courseToolName = parcel.readString();
        submenuItemsHref = parcel.readString();
        parentMenuItemId = parcel.readLong();
        relatedCourseItemId = parcel.readLong();
        relatedCourseItemIsDiscussionItem = parcel.readInt() == 1;
        relatedCourseItemIsExam = parcel.readInt() == 1;
    }

    /**
     * Android rebuilds parcelled items through this CREATOR, using the Parcel constructor.
     */
    public static final Parcelable.Creator<CourseMenuItem> CREATOR
            = new Parcelable.Creator<CourseMenuItem>() {
        public CourseMenuItem createFromParcel(Parcel in) {
            return new CourseMenuItem(in);
        }

        public CourseMenuItem[] newArray(int size) {
            return new CourseMenuItem[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(isDefault ? 1 : 0);
        dest.writeInt(isVisible ? 1 : 0);
        dest.writeLong(lastModified);
        dest.writeInt(level);
        dest.writeString(title);
        dest.writeLong(subMenuId);
        dest.writeString(disposition);
        dest.writeString(href);
        // Each Link is written as a parcelable and read back with Link.CREATOR.
        dest.writeTypedList(links);
        dest.writeString(fullParentTitle);
        dest.writeLong(parentId);
        dest.writeInt(order);
        dest.writeInt(childCount);
        dest.writeInt(visibleChildCount);
        dest.writeString(courseToolName);
        dest.writeString(submenuItemsHref);
        dest.writeLong(parentMenuItemId);
        dest.writeLong(relatedCourseItemId);
        dest.writeInt(relatedCourseItemIsDiscussionItem ? 1 : 0);
        dest.writeInt(relatedCourseItemIsExam ? 1 : 0);
    }

//endregion

    public interface CourseMenuItemColumns {
        /**
         * Mixed into the contract together with BaseColumns, so _ID and these names are in scope
         * there without qualification. The course id column has no matching field; its value comes
         * from the courseId argument of getContentValues.
         */
        String COURSE_MENU_ITEM_ID = "courseMenuItemId";
        String COURSE_MENU_ITEM_PARENT_ID = "courseMenuItemParentId";
        String COURSE_MENU_ITEM_ISDEFAULT = "courseMenuItemIsDefault";
        String COURSE_MENU_ITEM_ISVISIBLE = "courseMenuItemIsVisible";
        String COURSE_MENU_ITEM_LASTMODIFIED = "courseMenuItemlastModified";
        String COURSE_MENU_ITEM_LEVEL = "courseMenuItemLevel";
        String COURSE_MENU_ITEM_TITLE = "courseMenuItemTitle";
        String COURSE_MENU_ITEM_SUBMENUID = "courseMenuItemSubMenuId";
        String COURSE_MENU_ITEM_COURSE_ID = "courseMenuItemCourseId";
        String COURSE_MENU_ITEM_DISPOSITION = "courseMenuItemDisposition";
        String COURSE_MENU_ITEM_HREF = "courseMenuItemHref";
        String COURSE_MENU_ITEM_FULL_PARENT_TITLE = "courseMenuItemFullParentTitle";
        String COURSE_MENU_ITEM_ORDER = "courseMenuItemOrder";
        String COURSE_MENU_ITEM_CHILD_COUNT = "courseMenuItemChildCount";
        String COURSE_MENU_ITEM_VISIBLE_CHILD_COUNT = "courseMenuItemVisibleChildCount";
        String COURSE_MENU_ITEM_TOOL_NAME = "courseMenuItemToolName";
        String COURSE_MENU_ITEM_PARENT_MENU_ID = "courseMenuItemParentMenuId";
        String COURSE_MENU_ITEM_SUBMENU_ITEMS_HREF = "courseMenuItemSubmenuItemsHref";
        String COURSE_MENU_ITEM_RELATED_COURSE_ITEM_ID = "courseMenuItemRelatedCourseItemId";
        String COURSE_MENU_ITEM_RELATED_COURSE_ITEM_IS_DISCUSSION = "courseMenuItemRelatedCourseItemIsDiscussion";
        String COURSE_MENU_ITEM_RELATED_COURSE_ITEM_IS_EXAM = "courseMenuItemRelatedCourseItemIsExam";
    }

    public static class CourseMenuItemContract implements BaseColumns, CourseMenuItemColumns {

        /**
         * COURSES_CONTENT_URI is the root for single-item URIs (base/courses/...). CONTENT_URI is
         * used for list queries (base/menuItems).
         */
        public static final Uri COURSES_CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath("courses").build();
        public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath("menuItems").build();
        public static final String CONTENT_PATH = "menuItems";
        /**
         * MIME types for multi-row and single-row cursors.
         */
        public static final String CONTENT_TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pearson.api.courseMenuItem";
        public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pearson.api.courseMenuItem";
        public static final String COURSES_CONTENT_PATH = "courses";
        /**
         * With the UNIQUE pair and ON CONFLICT REPLACE, inserting an existing (course id, menu
         * item id) pair deletes the old row and adds a new one with a new AUTOINCREMENT _ID.
         * TABLE_NAME is used before its declaration; this works because it is a compile-time
         * constant and its value is inlined.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + CourseMenuItemContract.TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COURSE_MENU_ITEM_ID + " INTEGER, " +
                COURSE_MENU_ITEM_PARENT_ID + " INTEGER, " +
                COURSE_MENU_ITEM_ISDEFAULT + " INTEGER, " +
                COURSE_MENU_ITEM_ISVISIBLE + " INTEGER, " +
                COURSE_MENU_ITEM_LASTMODIFIED + " INTEGER, " +
                COURSE_MENU_ITEM_LEVEL + " INTEGER, " +
                COURSE_MENU_ITEM_TITLE + " STRING, " +
                COURSE_MENU_ITEM_SUBMENUID + " INTEGER, " +
                COURSE_MENU_ITEM_COURSE_ID + " INTEGER, " +
                COURSE_MENU_ITEM_DISPOSITION + " STRING, " +
                COURSE_MENU_ITEM_HREF + " STRING, " +
                COURSE_MENU_ITEM_FULL_PARENT_TITLE + " STRING, " +
                COURSE_MENU_ITEM_ORDER + " INTEGER, " +
                COURSE_MENU_ITEM_CHILD_COUNT + " INTEGER, " +
                COURSE_MENU_ITEM_VISIBLE_CHILD_COUNT + " INTEGER, " +
                COURSE_MENU_ITEM_TOOL_NAME + " STRING, " +
                COURSE_MENU_ITEM_PARENT_MENU_ID + " INTEGER, " +
                COURSE_MENU_ITEM_SUBMENU_ITEMS_HREF + " STRING, " +
                COURSE_MENU_ITEM_RELATED_COURSE_ITEM_ID + " INTEGER, " +
                COURSE_MENU_ITEM_RELATED_COURSE_ITEM_IS_DISCUSSION + " INTEGER, " +
                COURSE_MENU_ITEM_RELATED_COURSE_ITEM_IS_EXAM + " INTEGER, " +
                " UNIQUE (" + COURSE_MENU_ITEM_COURSE_ID + ", " + COURSE_MENU_ITEM_ID + ") ON CONFLICT REPLACE)";
        public static final String TABLE_NAME = "CourseMenuItem";
        /**
         * The projection used by all three query helpers. fromCursor needs every column it reads
         * to be present, because getColumnIndex returns -1 for a missing one.
         */
        public static final String[] ALL_COLUMNS = {_ID, COURSE_MENU_ITEM_ID, COURSE_MENU_ITEM_PARENT_ID, COURSE_MENU_ITEM_ISDEFAULT, COURSE_MENU_ITEM_ISVISIBLE,
                COURSE_MENU_ITEM_LASTMODIFIED, COURSE_MENU_ITEM_LEVEL, COURSE_MENU_ITEM_TITLE, COURSE_MENU_ITEM_SUBMENUID, COURSE_MENU_ITEM_COURSE_ID,
                COURSE_MENU_ITEM_DISPOSITION, COURSE_MENU_ITEM_HREF, COURSE_MENU_ITEM_FULL_PARENT_TITLE, COURSE_MENU_ITEM_ORDER, COURSE_MENU_ITEM_CHILD_COUNT,
                COURSE_MENU_ITEM_VISIBLE_CHILD_COUNT, COURSE_MENU_ITEM_TOOL_NAME, COURSE_MENU_ITEM_PARENT_MENU_ID, COURSE_MENU_ITEM_SUBMENU_ITEMS_HREF,
                COURSE_MENU_ITEM_RELATED_COURSE_ITEM_ID, COURSE_MENU_ITEM_RELATED_COURSE_ITEM_IS_DISCUSSION, COURSE_MENU_ITEM_RELATED_COURSE_ITEM_IS_EXAM};

        /**
         * Builds base/menuItems?userId=...&courseCampusId=..., with Uri.Builder encoding the
         * values.
         */
        public static Uri contentUriForUserAndCourse(String userId, String courseId) {
            return CourseMenuItemContract.CONTENT_URI.buildUpon()
                    .appendQueryParameter("userId", userId)
                    .appendQueryParameter("courseCampusId", courseId)
                    .build();
        }

        public static Uri contentUriForCourseMenuItem(String campusCourseId, String courseMenuItemId) {
            // Passes null, so no sub-items query parameter is added.
            return CourseMenuItemContract.contentUriForCourseMenuItem(campusCourseId, courseMenuItemId, null);
        }

        public static Uri contentUriForCourseMenuItem(String campusCourseId, String courseMenuItemId, String subitemsHref) {
            // For course "12" and item "34" this gives base/courses/12/menuItems/34.
            Uri.Builder uriBuilder = CourseMenuItemContract.COURSES_CONTENT_URI.buildUpon()
                    .appendPath(campusCourseId)
                    .appendPath(CONTENT_PATH)
                    .appendPath(courseMenuItemId);

            // A non-empty subitemsHref is added as a query parameter named after the
            // submenu-items-href column. null and "" add nothing.
            if(!TextUtils.isEmpty(subitemsHref)){
                uriBuilder.appendQueryParameter(CourseMenuItemContract.COURSE_MENU_ITEM_SUBMENU_ITEMS_HREF, subitemsHref);
            }

            return uriBuilder.build();
        }

        public static Uri contentUriForCourseMenuItemsWithParentId(String courseMenuItemParentId) {
            // The parent id is sent as a query parameter keyed by the parent-id column name.
            return CourseMenuItemContract.CONTENT_URI.buildUpon()
                    .appendQueryParameter(COURSE_MENU_ITEM_PARENT_ID, courseMenuItemParentId)
                    .build();
        }

        /**
         * Fills every column except _ID, which AUTOINCREMENT assigns. courseId is a parameter
         * because the item holds no course id. Booleans go in as Boolean values and are stored as
         * 1 or 0, which matches fromCursor's "> 0" test. Links are not included.
         */
        public static ContentValues getContentValues(CourseMenuItem courseMenuItem, long courseId) {
            ContentValues cv = new ContentValues();
            cv.put(COURSE_MENU_ITEM_ID, courseMenuItem.id);
            cv.put(COURSE_MENU_ITEM_PARENT_ID, courseMenuItem.parentId);
            cv.put(COURSE_MENU_ITEM_ISDEFAULT, courseMenuItem.isDefault);
            cv.put(COURSE_MENU_ITEM_ISVISIBLE, courseMenuItem.isVisible);
            cv.put(COURSE_MENU_ITEM_LASTMODIFIED, courseMenuItem.lastModified);
            cv.put(COURSE_MENU_ITEM_LEVEL, courseMenuItem.level);
            cv.put(COURSE_MENU_ITEM_TITLE, courseMenuItem.title);
            cv.put(COURSE_MENU_ITEM_SUBMENUID, courseMenuItem.subMenuId);
            cv.put(COURSE_MENU_ITEM_COURSE_ID, courseId);
            cv.put(COURSE_MENU_ITEM_DISPOSITION, courseMenuItem.disposition);
            cv.put(COURSE_MENU_ITEM_HREF, courseMenuItem.href);
            cv.put(COURSE_MENU_ITEM_FULL_PARENT_TITLE, courseMenuItem.fullParentTitle);
            cv.put(COURSE_MENU_ITEM_ORDER, courseMenuItem.order);
            cv.put(COURSE_MENU_ITEM_CHILD_COUNT, courseMenuItem.childCount);
            cv.put(COURSE_MENU_ITEM_VISIBLE_CHILD_COUNT, courseMenuItem.visibleChildCount);
            cv.put(COURSE_MENU_ITEM_TOOL_NAME, courseMenuItem.courseToolName);
            cv.put(COURSE_MENU_ITEM_PARENT_MENU_ID, courseMenuItem.parentMenuItemId);
            cv.put(COURSE_MENU_ITEM_SUBMENU_ITEMS_HREF, courseMenuItem.submenuItemsHref);
            cv.put(COURSE_MENU_ITEM_RELATED_COURSE_ITEM_ID, courseMenuItem.relatedCourseItemId);
            cv.put(COURSE_MENU_ITEM_RELATED_COURSE_ITEM_IS_DISCUSSION, courseMenuItem.relatedCourseItemIsDiscussionItem);
            cv.put(COURSE_MENU_ITEM_RELATED_COURSE_ITEM_IS_EXAM, courseMenuItem.relatedCourseItemIsExam);
            return cv;
        }

        /**
         * Reads the current row without moving the cursor. _ID and the course id column are not
         * read back, and links stays null.
         */
        public static CourseMenuItem fromCursor(Cursor c) {
            CourseMenuItem courseMenuItem = new CourseMenuItem();
            courseMenuItem.id = c.getLong(c.getColumnIndex(COURSE_MENU_ITEM_ID));
            courseMenuItem.parentId = c.getLong(c.getColumnIndex(COURSE_MENU_ITEM_PARENT_ID));
            // Any positive stored int reads as true.
            courseMenuItem.isDefault = c.getInt(c.getColumnIndex(COURSE_MENU_ITEM_ISDEFAULT)) > 0;
            courseMenuItem.isVisible = c.getInt(c.getColumnIndex(COURSE_MENU_ITEM_ISVISIBLE)) > 0;
            courseMenuItem.lastModified = c.getLong(c.getColumnIndex(COURSE_MENU_ITEM_LASTMODIFIED));
            courseMenuItem.level = c.getInt(c.getColumnIndex(COURSE_MENU_ITEM_LEVEL));
            courseMenuItem.title = c.getString(c.getColumnIndex(COURSE_MENU_ITEM_TITLE));
            courseMenuItem.subMenuId = c.getLong(c.getColumnIndex(COURSE_MENU_ITEM_SUBMENUID));
            courseMenuItem.disposition = c.getString(c.getColumnIndex(COURSE_MENU_ITEM_DISPOSITION));
            courseMenuItem.href = c.getString(c.getColumnIndex(COURSE_MENU_ITEM_HREF));
            courseMenuItem.fullParentTitle = c.getString(c.getColumnIndex(COURSE_MENU_ITEM_FULL_PARENT_TITLE));
            courseMenuItem.order = c.getInt(c.getColumnIndex(COURSE_MENU_ITEM_ORDER));
            courseMenuItem.childCount = c.getInt(c.getColumnIndex(COURSE_MENU_ITEM_CHILD_COUNT));
            courseMenuItem.visibleChildCount = c.getInt(c.getColumnIndex(COURSE_MENU_ITEM_VISIBLE_CHILD_COUNT));
            courseMenuItem.courseToolName = c.getString(c.getColumnIndex(COURSE_MENU_ITEM_TOOL_NAME));
            courseMenuItem.parentMenuItemId = c.getLong(c.getColumnIndex(COURSE_MENU_ITEM_PARENT_MENU_ID));
            courseMenuItem.submenuItemsHref = c.getString(c.getColumnIndex(COURSE_MENU_ITEM_SUBMENU_ITEMS_HREF));
            courseMenuItem.relatedCourseItemId = c.getLong(c.getColumnIndex(COURSE_MENU_ITEM_RELATED_COURSE_ITEM_ID));
            courseMenuItem.relatedCourseItemIsDiscussionItem = c.getInt(c.getColumnIndex(COURSE_MENU_ITEM_RELATED_COURSE_ITEM_IS_DISCUSSION)) > 0;
            courseMenuItem.relatedCourseItemIsExam = c.getInt(c.getColumnIndex(COURSE_MENU_ITEM_RELATED_COURSE_ITEM_IS_EXAM)) > 0;
            return courseMenuItem;
        }

        /**
         * Runs the provider query synchronously on the calling thread and returns an empty list
         * when no rows match. String.valueOf turns a null id into the text "null" rather than
         * throwing.
         */
        public static ArrayList<CourseMenuItem> blockingGetCourseMenuItems(Context context, String campusUserId, String campusCourseId) {
            Uri uri = CourseMenuItem.CourseMenuItemContract
                    .contentUriForUserAndCourse(String.valueOf(campusUserId), String.valueOf(campusCourseId));

            String[] projection = CourseMenuItemContract.ALL_COLUMNS;
            // The placeholders are course id, level and visible, in that order, matching
            // selectionArgs. IS NOT 'hidden' also keeps rows whose disposition is NULL, which a
            // plain != comparison would drop.
            String selection = String.format("%s = ? AND %s = ? AND %s = ? AND %s IS NOT 'hidden'",
                    CourseMenuItemContract.COURSE_MENU_ITEM_COURSE_ID,
                    CourseMenuItemContract.COURSE_MENU_ITEM_LEVEL,
                    CourseMenuItemContract.COURSE_MENU_ITEM_ISVISIBLE,
                    CourseMenuItemContract.COURSE_MENU_ITEM_DISPOSITION);

            // top level menu items have a level of 0, is_visible column is 1
            String[] selectionArgs = {String.valueOf(campusCourseId), "0", "1"};
            // Items come back in ascending display order.
            String sortOrder = String.format("%s ASC", CourseMenuItemContract.COURSE_MENU_ITEM_ORDER);

            // The cursor is closed in the finally block, so it is released even if fromCursor
            // throws.
            Cursor c = context.getContentResolver()
                    .query(uri, projection, selection, selectionArgs, sortOrder);

            ArrayList<CourseMenuItem> items = new ArrayList<>();
            try {
                if (c.getCount() > 0) {
                    // The cursor starts before the first row, so moveToNext visits each row
                    // exactly once.
                    while (c.moveToNext()) {
                        CourseMenuItem item = fromCursor(c);
                        items.add(item);
                    }
                }
            } finally {
                c.close();
            }

            return items;
        }

        /**
         * Returns the matching item, or null when there is none. The unique key allows at most one
         * row per (item, course) pair, and only the first row is read. The URI is passed through
         * UriUtil.addDontSync before querying.
         */
        public static CourseMenuItem blockingGetCourseMenuItemByIdAndCourse(Context context, String menuItemId, String campusCourseId) {
            CourseMenuItem menuItem = null;
            Cursor c = context.getContentResolver().query(
                    UriUtil.addDontSync(CourseMenuItemContract.contentUriForCourseMenuItem(campusCourseId, menuItemId)),
                    CourseMenuItemContract.ALL_COLUMNS,
                    CourseMenuItemContract.COURSE_MENU_ITEM_ID + "=? AND " + CourseMenuItemContract.COURSE_MENU_ITEM_COURSE_ID + "=?",
                    new String[]{menuItemId, campusCourseId},
                    null);
            try {
                if (c.moveToFirst()) {
                    menuItem = CourseMenuItemContract.fromCursor(c);
                }
            } finally {
                c.close();
            }

            return menuItem;
        }

        /**
         * Lists the visible children of one parent in display order. Unlike the top-level query,
         * it does not filter on level.
         */
        public static ArrayList<CourseMenuItem> blockingGetCourseMenuItemsWithParentId(Context context,
                    String parentMenuItemId, String courseId) {
            Uri uri = CourseMenuItemContract
                    .contentUriForCourseMenuItemsWithParentId(String.valueOf(parentMenuItemId));

            String[] projection = CourseMenuItemContract.ALL_COLUMNS;
            // The placeholder order here is parent id, visible, course id, which differs from the
            // top-level query. selectionArgs follows this order, so reordering one without the
            // other mismatches the filter. The parent filter uses the parentId column, not the
            // parent-menu-id column.
            String selection = String.format("%s = ? AND %s = ? AND %s = ? AND %s IS NOT 'hidden'",
                    CourseMenuItemContract.COURSE_MENU_ITEM_PARENT_ID,
                    CourseMenuItemContract.COURSE_MENU_ITEM_ISVISIBLE,
                    CourseMenuItemContract.COURSE_MENU_ITEM_COURSE_ID,
                    CourseMenuItemContract.COURSE_MENU_ITEM_DISPOSITION);
            String[] selectionArgs = {String.valueOf(parentMenuItemId), "1", courseId};    // parent id, is_visible, course id
            String sortOrder = String.format("%s ASC", CourseMenuItemContract.COURSE_MENU_ITEM_ORDER);

            Cursor c = context.getContentResolver()
                    .query(uri, projection, selection, selectionArgs, sortOrder);

            // Same collection pattern as the top-level query: empty when nothing matches, and the
            // cursor is closed in the finally block.
            ArrayList<CourseMenuItem> items = new ArrayList<>();
            try {
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        CourseMenuItem item = fromCursor(c);
                        items.add(item);
                    }
                }
            } finally {
                c.close();
            }

            return items;
        }

    }

}
