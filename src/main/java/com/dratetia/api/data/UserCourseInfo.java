/*
 * Holds one user's role in one course and converts it between three forms: an Android Parcel, a
 * ContentValues row for the UserCourseInfo table, and a Cursor row read back from that table. The
 * nested contract class owns the table schema, the provider URI layout and the queries, and its
 * static helpers read and write the outer class's private fields directly. Rows are keyed by the
 * course and user pair, so saving the same pair again replaces the earlier row.
 * blockingGetUserInfoForCourse ties the pieces together: it builds the URI, queries the content
 * resolver and maps the first matching row through fromCursor.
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

import com.dratetia.api.provider.PearsonContracts;
import com.tack.android.util.QueryArgs;

public class UserCourseInfo implements Parcelable {
    private long courseId;
    private long userId;
    /**
     * Kept as a boolean in memory but written as 1 or 0 to both the parcel and the database, and
     * read back as true for any value above zero.
     */
    private boolean userIsInstructorForCourse;
    private String roleTypeForCourse;
    
    public long getCourseId() {
        return courseId;
    }
    public void setCourseId(long courseId) {
        this.courseId = courseId;
    }
    public long getUserId() {
        return userId;
    }
    public void setUserId(long userId) {
        this.userId = userId;
    }
    
    
    
    public boolean isUserIsInstructorForCourse() {
        return userIsInstructorForCourse;
    }
    public void setUserIsInstructorForCourse(boolean userIsInstructorForCourse) {
        this.userIsInstructorForCourse = userIsInstructorForCourse;
    }
    public String getRoleTypeForCourse() {
        return roleTypeForCourse;
    }
    public void setRoleTypeForCourse(String roleTypeForCourse) {
        this.roleTypeForCourse = roleTypeForCourse;
    }
    
    
    
    public UserCourseInfo(){}
    
    /*
     * Parcel Implementation 
     */
    
    public UserCourseInfo(Parcel parcel){
        // Fields are read in the exact order writeToParcel writes them; changing one side without
        // the other shifts every later value.
        courseId = parcel.readLong();
        userId = parcel.readLong();
        userIsInstructorForCourse = parcel.readInt() > 0;
        roleTypeForCourse = parcel.readString();
    }
    
    
    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(courseId);
        dest.writeLong(userId);
        dest.writeInt(userIsInstructorForCourse ? 1 : 0);
        dest.writeString(roleTypeForCourse);
    }
    
    public static final Parcelable.Creator<UserCourseInfo> CREATOR = new Creator<UserCourseInfo>() {

        public UserCourseInfo createFromParcel(Parcel source) {
            return new UserCourseInfo(source);
        }

        public UserCourseInfo[] newArray(int size) {
           return new UserCourseInfo[size];
        }
    };
    
    public interface UserCourseInfoColumns{
        String COURSE_ID = "courseInfoId";
        String USER_ID = "userInfoId";
        String IS_INSTRUCTOR_FOR_COURSE = "isInstructorForCourse";
        String ROLE_TYPE_FOR_COURSE = "roleTypeForCourse";
    }
    
    public static class UserCourseInfoContract implements BaseColumns, UserCourseInfoColumns{
        public static final String TABLE_NAME = "UserCourseInfo";
        
        /**
         * UNIQUE with ON CONFLICT REPLACE means inserting a row for a course and user pair that
         * already exists deletes the old row first, so the pair stays unique; because
         * getContentValues supplies no _ID, the replacement row gets a new one.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE "+
                TABLE_NAME+" ("+
                  _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
                  COURSE_ID + " INTEGER, "+
                  USER_ID + " INTEGER, "+
                  ROLE_TYPE_FOR_COURSE + " STRING, "+
                  IS_INSTRUCTOR_FOR_COURSE + " INTEGER, " +
                  "UNIQUE("+COURSE_ID+","+USER_ID+")" +
                "ON CONFLICT REPLACE"+
                ")";
        
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.userCourseInfo";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.userCourseInfo";
        
        /**
         * The two # positions line up with the course id and user id segments, in that order, that
         * contentUriForUserAndCourse appends.
         */
        public static final String CONTENT_PATH = "courses/#/users/#/userCourseInfo";
        
        public static final String[] ALL_COLUMNS ={_ID,COURSE_ID,USER_ID,IS_INSTRUCTOR_FOR_COURSE,ROLE_TYPE_FOR_COURSE};
        
        /**
         * The parameters come user first, but the path puts the course segment first: userId "7"
         * and courseId "42" give BASE_CONTENT_URI/courses/42/users/7/userCourseInfo.
         */
        public static Uri contentUriForUserAndCourse (String userId, String courseId){
            return PearsonContracts.BASE_CONTENT_URI.buildUpon()
                    .appendPath("courses")
                    .appendPath(courseId)
                    .appendPath("users")
                    .appendPath(userId)
                    .appendPath("userCourseInfo")
                    .build();
        }
        
        /**
         * Builds the same URI and selection that blockingGetUserInfoForCourse queries with, packed
         * for a caller that runs the query itself; the selection args list the course id before
         * the user id to match the order of the placeholders.
         */
        public static QueryArgs generateQueryArgsForUserAndCourse(long userId, long courseId){
            Uri contentUri = contentUriForUserAndCourse(String.valueOf(userId), String.valueOf(courseId));
            
            return new QueryArgs(
                contentUri,
                ALL_COLUMNS,
                COURSE_ID+" =? AND "+USER_ID+" =?",
                new String[]{String.valueOf(courseId), String.valueOf(userId)},
                        null
            );
        }
        
        /**
         * Omits _ID, so the database assigns it on insert.
         */
        public static ContentValues getContentValues(UserCourseInfo userCourseInfo){
            ContentValues cv = new ContentValues();
            
            cv.put(COURSE_ID, userCourseInfo.courseId);
            cv.put(USER_ID, userCourseInfo.userId);
            cv.put(IS_INSTRUCTOR_FOR_COURSE, userCourseInfo.userIsInstructorForCourse ? 1:0);
            cv.put(ROLE_TYPE_FOR_COURSE, userCourseInfo.roleTypeForCourse);
            
            return cv;
        }
        
        /**
         * Looks columns up by name, so the projection may order them freely, but the cursor must
         * hold all four columns and be positioned on a row; _ID is not read.
         */
        public static UserCourseInfo fromCursor(Cursor cursor){
            UserCourseInfo uci = new UserCourseInfo();
            uci.courseId = cursor.getLong(cursor.getColumnIndex(COURSE_ID));
            uci.userId = cursor.getLong(cursor.getColumnIndex(USER_ID));
            uci.roleTypeForCourse = cursor.getString(cursor.getColumnIndex(ROLE_TYPE_FOR_COURSE));
            uci.userIsInstructorForCourse = cursor.getInt(cursor.getColumnIndex(IS_INSTRUCTOR_FOR_COURSE)) > 0;
            
            return uci;
        }
        
        /**
         * Checks the database for the given user / course info for roles
         */
        public static UserCourseInfo blockingGetUserInfoForCourse(Context context, String userId, String courseId){
            UserCourseInfo info = null;
            
            final Uri uri = contentUriForUserAndCourse(userId, courseId);
            
            ContentResolver cr = context.getContentResolver();
            // Runs synchronously on the calling thread; only the first matching row is mapped, and
            // null is returned when the cursor is empty.
            Cursor cursor = cr.query(
                    uri,                                //URI
                    ALL_COLUMNS,                        //Projection
                    COURSE_ID +" =? AND "+USER_ID+" =?", //Selection
                    new String[]{String.valueOf(courseId), String.valueOf(userId)},      //Selection Args
                    null                                //Sort
            );
            try{
                if(cursor.moveToFirst()){
                    info = fromCursor(cursor);
                }
            }finally{
                // Closing in finally releases the cursor even if mapping the row throws.
                cursor.close();
            }
            return info;
            
            
        }
        
        
    }
}
