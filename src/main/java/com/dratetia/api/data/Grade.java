/*
 * Holds one student grade and its storage rules. GradeContract maps a Grade to ContentValues for
 * the Grade table and back through fromCursor. It also builds content URIs whose paths follow the
 * course and gradebook-item hierarchy, with the user id as a query parameter. A Grade also travels
 * through a Parcel with writeToParcel and the Parcel constructor, which must read fields in the
 * order they are written.
 */
package com.dratetia.api.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * Class that represents a grade for a student within a GradebookItem column.
 *
 */
public class Grade implements Parcelable {
	
	private long id;
	private float points;
	private String letterGrade;
	private String comments;
	private Calendar updatedDate; 
	private List<Link> links;
	private boolean isVisible;
	
	public Grade() {
		
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public float getPoints() {
		return points;
	}
	public void setPoints(float points) {
		this.points = points;
	}
	public String getLetterGrade() {
		return letterGrade;
	}
	public void setLetterGrade(String letterGrade) {
		this.letterGrade = letterGrade;
	}
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public Calendar getUpdatedDate() {
		return updatedDate;
	}
	public void setUpdatedDate(Calendar updatedDate) {
		this.updatedDate = updatedDate;
	}
	public List<Link> getLinks() {
		return links;
	}
	public void setLinks(List<Link> links) {
		this.links = links;
	}
	public boolean isVisible() {
		return isVisible;
	}
	public void setIsVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	/* Constructor used by the Parcelable interface.
	 */
	public Grade(Parcel parcel) {
		// Fields are read in writeToParcel's order: long, float, two strings, int. updatedDate and
		// links are not in the parcel, so they stay null here.
		this.id = parcel.readLong();
		this.points = parcel.readFloat();
		this.letterGrade = parcel.readString();
		this.comments = parcel.readString();
		this.isVisible = parcel.readInt() > 0;
	}
	
	public static class GradeContract implements BaseColumns, GradeColumns {
        public static final String TABLE_NAME = "Grade"; 
        
        public static final String CONTENT_TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pearson.api.grade";
        public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pearson.api.grade";
        
        public static final String CONTENT_NAME = "grades";
        private static final String COLLECTION_STRING = "courses/%s/grades";
        private static final String CONTENT_STRING = "courses/%s/gradebookItems/%s/grades";
        
        /**
         * Both placeholders are "#", so COLLECTION_PATH is "courses/#/grades" and CONTENT_PATH is
         * "courses/#/gradebookItems/#/grades", the form Android's UriMatcher reads as numeric
         * segments. The private format strings also feed buildContentUri with real ids.
         */
        private static final String COURSE = "#";
		private static final String GRADEBOOK_ITEM = "#";

        public static final String COLLECTION_PATH = String.format(COLLECTION_STRING, COURSE);
        public static final String CONTENT_PATH = String.format(CONTENT_STRING, COURSE, GRADEBOOK_ITEM);
        
        /**
         * Because of UNIQUE with ON CONFLICT REPLACE, inserting a grade whose id, course and
         * parent item match an existing row deletes that row and stores the new one with a fresh
         * _id. UPDATED_DATE holds epoch milliseconds.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ID + " STRING, " +
                POINTS + " FLOAT, " +
                LETTER_GRADE + " STRING, " +
                COMMENTS + " STRING, " +
                UPDATED_DATE + " LONG, " +
                IS_VISIBLE + " INTEGER, " +
                COURSE_ID + " INTEGER, " +
                PARENT_GRADEBOOK_ITEM_ID + " INTEGER, " +
                "UNIQUE(" + 
                ID+","+COURSE_ID+","+PARENT_GRADEBOOK_ITEM_ID+
                ")ON CONFLICT REPLACE"+
                ")";
        
        public static final String[] ALL_COLUMNS = new String[] {
                _ID, ID, POINTS , LETTER_GRADE , COMMENTS , UPDATED_DATE , IS_VISIBLE, COURSE_ID, PARENT_GRADEBOOK_ITEM_ID
        };
        
        public static Uri buildContentUri(long userId, long courseId) {

    		// For user 5 and course 42 the path is "courses/42/grades", and the result is the base
    		// URI plus "/courses/42/grades?userId=5".
    		String gradeCollectionPath = String.format(GradeContract.COLLECTION_STRING, String.valueOf(courseId));
    		return buildContentUri(gradeCollectionPath, userId);
    	}
    	
		public static Uri buildContentUri(long userId, long courseId, long gradebookItemId) {
			
			// For course 42 and item 7 the path is "courses/42/gradebookItems/7/grades", followed
			// by the userId parameter.
			String gradeCollectionPath = String.format(GradeContract.CONTENT_STRING, 
					String.valueOf(courseId), String.valueOf(gradebookItemId));
			return buildContentUri(gradeCollectionPath, userId);
		}
		
        public static Uri buildContentUri(String apiPath, long userId) {
        	// On Android File.separatorChar is '/', so this replace leaves the path as it is.
        	// appendEncodedPath adds it without escaping, so each segment must already be
        	// URI-safe.
        	String path = apiPath.replace('/', File.separatorChar);

        	return PearsonContracts.BASE_CONTENT_URI.buildUpon()
        			.appendEncodedPath(path)
        			.appendQueryParameter("userId", String.valueOf(userId + ""))
        			.build();
        }
    	
    	public static ContentValues getContentValues(Grade grade, long courseId, long parentGradebookItemId) {
    		ContentValues values = new ContentValues();
    		values.put(ID, grade.getId());
    		values.put(POINTS, grade.getPoints());
    		values.put(LETTER_GRADE, grade.getLetterGrade());
    		values.put(COMMENTS, grade.getComments());
    		// A null date leaves UPDATED_DATE out of the values, so a new row gets NULL there.
    		if (grade.getUpdatedDate() != null) {
    			values.put(UPDATED_DATE, grade.getUpdatedDate().getTimeInMillis());
    		}
    		values.put(IS_VISIBLE, grade.isVisible() ? 1 : 0);
    		values.put(COURSE_ID, courseId);
    		values.put(PARENT_GRADEBOOK_ITEM_ID, parentGradebookItemId);
    		return values;
    	}
    	
    	public static Grade fromCursor(Cursor cursor) {
    		Grade grade = new Grade();
    		// This reads id, points, letter grade, comments and visibility; UPDATED_DATE, course
    		// and parent item are not read back.
    		grade.setId(cursor.getLong(cursor.getColumnIndex(ID)));
    		grade.setPoints(cursor.getFloat(cursor.getColumnIndex(POINTS)));
    		grade.setLetterGrade(cursor.getString(cursor.getColumnIndex(LETTER_GRADE)));
    		grade.setComments(cursor.getString(cursor.getColumnIndex(COMMENTS)));
    		grade.setIsVisible(cursor.getInt(cursor.getColumnIndex(IS_VISIBLE)) > 0);
    		return grade;
    	}
    }
	
	public interface GradeColumns {
		public static final String ID = "gradeId";
		public static final String POINTS = "points";
		public static final String LETTER_GRADE = "letterGrade";
		public static final String COMMENTS = "comments";
		public static final String UPDATED_DATE = "updatedDate";
		public static final String COURSE_ID = "courseId";
		public static final String PARENT_GRADEBOOK_ITEM_ID = "parentGradebookItemId";
		public static final String IS_VISIBLE = "isVisible";

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeFloat(this.points);
		dest.writeString(this.letterGrade);
		dest.writeString(this.comments);
		dest.writeInt(this.isVisible ? 1 : 0);
	}
	
    /**
     * Android looks up this public static field named CREATOR to rebuild Grade objects and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<Grade> CREATOR = new Parcelable.Creator<Grade>() {
        @Override
        public Grade createFromParcel(Parcel in) {
            return new Grade(in);
        }

		@Override
		public Grade[] newArray(int size) {
			return new Grade[size];
		}
   };

}
