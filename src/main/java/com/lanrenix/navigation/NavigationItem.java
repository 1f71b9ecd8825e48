/*
 * Describes one entry of the course tool menu: its label, icon, color, numeric id and the key of
 * the fragment that shows it. The five TOOL_ constants are the prebuilt entries, made through the
 * private constructor. Items travel between components as Parcelables: writeToParcel and the
 * Parcel constructor use the same field order, and CREATOR rebuilds instances from that stream.
 */
package com.lanrenix.navigation;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanrenix.R;
import com.lanrenix.coursecontent.CourseContentNavigationFragment;

/**
 * A representation of an item in the course navigation menu.
 *
 */
public final class NavigationItem
        implements Parcelable{
    /**
     * Ids 1, 3 and 7 are deprecated and have no TOOL_ constant here; the active ids are 2, 4, 5, 6
     * and 8.
     */
    @Deprecated
    public static final int NAV_ID_UPCOMING = 1;

    public static final int NAV_ID_SUBMISSIONS = 2;

    @Deprecated
    public static final int NAV_ID_DISCUSSIONS = 3;

    public static final int NAV_ID_GRADEBOOK = 4;

    public static final int NAV_ID_PEOPLE = 5;

    public static final int NAV_ID_DOCSHARING = 6;

    @Deprecated
    public static final int NAV_ID_ANNOUNCEMENTS = 7;

    public static final int NAV_ID_COURSE_CONTENT = 8;

    /**
     * String resource for this item's label.
     */
    public int labelResId;

    /**
     * Whether this item can be navigated to.
     */
    public boolean isNavigable;

    /**
     * Identifier for this navigation item.
     */
    public int id;

    /**
     * Key of the fragment that handles this nav item
     */
    public String fragmentKey;


    /**
     * The icon id for this course related tool
     */
    public int iconId;

    /**
     * The resource id color representation of this item
     */
    public int colorId;

    /**
     * Private, so outside this class new items come only from a Parcel; all values are Android
     * resource ids except the id and the fragment key.
     */
    private NavigationItem(int pLabelResId, boolean pIsNavigable, int pNavigationId, String pFragmentKey, int pIconId, int pColorId) {
        labelResId = pLabelResId;
        isNavigable = pIsNavigable;
        id = pNavigationId;
        fragmentKey = pFragmentKey;
        iconId = pIconId;
        colorId = pColorId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other garbles every field after the change.
     */
    public NavigationItem(Parcel in)
    {
        labelResId = in.readInt();
        // The boolean is stored as an int because writeToParcel writes 1 for true and 0 for false.
        isNavigable = in.readInt() == 1;
        id = in.readInt();
        fragmentKey = in.readString();
        iconId = in.readInt();
        colorId = in.readInt();

    }


    /**
     * Uses the fragment's own key constant, while the other tools name their fragment key with a
     * string literal.
     */
    public static final NavigationItem TOOL_CONTENT = new NavigationItem(R.string.course_tool_content, true, NavigationItem.NAV_ID_COURSE_CONTENT, CourseContentNavigationFragment.FRAG_KEY,  R.drawable.course_content, R.color.dark_purple);
    public static final NavigationItem TOOL_SUBMISSIONS = new NavigationItem(R.string.course_tool_submissions, true, NavigationItem.NAV_ID_SUBMISSIONS, "com.lanrenix.submissions.SherlockFragment", R.drawable.course_submissions, R.color.dark_orange);
    public static final NavigationItem TOOL_GRADEBOOK	  = new NavigationItem(R.string.course_tool_gradebook, true, NavigationItem.NAV_ID_GRADEBOOK, "gradebookFragment", R.drawable.course_gradebook, R.color.dark_green);
    public static final NavigationItem TOOL_DOCSHARING	= new NavigationItem(R.string.course_tool_doc_sharing, true, NavigationItem.NAV_ID_DOCSHARING, "docSharingFragment", R.drawable.course_docsharing, R.color.dark_purple);
    public static final NavigationItem TOOL_PEOPLE      = new NavigationItem(R.string.course_tool_people, true, NavigationItem.NAV_ID_PEOPLE, "com.lanrenix.coursehome.PeopleFragment", R.drawable.course_people, R.color.dark_red);

    @Override
    public int describeContents() {
        // Zero because the item carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(labelResId);
        out.writeInt(isNavigable? 1:0);
        out.writeInt(id);
        out.writeString(fragmentKey);
        out.writeInt(iconId);
        out.writeInt(colorId);
    }

    /**
     * Required by Parcelable; Android uses it to recreate items and item arrays from a Parcel.
     */
    public static final Creator<NavigationItem> CREATOR = new Creator<NavigationItem>() {
        @Override
        public NavigationItem createFromParcel(Parcel in) {
            return new NavigationItem(in);
        }

        @Override
        public NavigationItem[] newArray(int size) {
            return new NavigationItem[size];
        }
    };
}
