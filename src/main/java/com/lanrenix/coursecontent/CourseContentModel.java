/*
 * Holds a user id and a course id, rebuilds them from a Parcel, and writes them back in the same
 * order, which is what lets instances travel in bundles and intents. Both menu item lookups return
 * null.
 */
package com.lanrenix.coursecontent;

import android.os.Parcel;
import android.os.Parcelable;

import com.dratetia.api.data.CourseMenuItem;

import java.util.ArrayList;

public class CourseContentModel implements CourseContentControl {
    private final long mUserId;
    private final long mCourseId;

    public static CourseContentModel newInstance(long userId, long courseId) {
        // Static factory; the constructor is private, so only this factory and CREATOR create
        // instances.
        return new CourseContentModel(userId, courseId);
    }

    private CourseContentModel(long userId, long courseId) {
        mUserId = userId;
        mCourseId = courseId;
    }

    @Override
    public ArrayList<CourseMenuItem> getMenuItems() {
        return null;
    }

    @Override
    public ArrayList<CourseMenuItem> getMenuItems(long parentId) {
        return null;
    }

    //
    // Parcelable
    //

    private CourseContentModel(Parcel parcel) {
        // Read order must match the write order in writeToParcel: user id first, then course id.
        mUserId = parcel.readLong();
        mCourseId = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mUserId);
        dest.writeLong(mCourseId);
    }

    /**
     * Required by Android to rebuild instances from a Parcel through the private parcel
     * constructor.
     */
    public static final Parcelable.Creator<CourseContentModel> CREATOR = new Parcelable.Creator<CourseContentModel>() {
        @Override
        public CourseContentModel createFromParcel(Parcel in) {
            return new CourseContentModel(in);
        }

        @Override
        public CourseContentModel[] newArray(int size) {
            return new CourseContentModel[size];
        }
    };
}
