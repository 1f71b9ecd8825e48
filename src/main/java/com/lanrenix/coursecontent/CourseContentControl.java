/*
 * Parcelable source of course menu items, listed either without an argument or for a given course
 * campus id.
 */
package com.lanrenix.coursecontent;

import android.os.Parcelable;

import com.dratetia.api.data.CourseMenuItem;

import java.util.ArrayList;

public interface CourseContentControl extends Parcelable{
    public ArrayList<CourseMenuItem> getMenuItems();
    public ArrayList<CourseMenuItem> getMenuItems(long courseCampusId);
}
