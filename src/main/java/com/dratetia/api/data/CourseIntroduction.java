/*
 * Course introduction text is cached in its own table, one row per course id, and read back
 * through the content provider. getQueryArgs builds a query whose URI passes through
 * UriUtil.addForceSync and also carries the introduction URL. blockingGetCourseIntro reads the
 * cached text synchronously through fromCursor.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.UriUtil;
import com.tack.android.util.QueryArgs;

/**
 * Model of a CourseIntroduction object.
 * 
 */
public class CourseIntroduction {

	public interface CourseIntroductionColumns {
		public static final String COURSE_ID = "courseIdCourseIntro";
		public static final String COURSE_INTRO = "courseIntro";
		public static final String COURSE_INTRO_URL = "courseIntroUrl";
	}

	public static class CourseIntroductionContract implements BaseColumns, CourseIntroductionColumns {

		public static final String TABLE_NAME = "CourseIntroduction";

		/**
		 * The text column is declared BLOB but is written and read as a String. Course id is
		 * UNIQUE with no conflict clause, so a second insert for the same course fails rather than
		 * replacing the row.
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ CourseIntroductionColumns.COURSE_ID + " INTEGER UNIQUE, " 
				+ CourseIntroductionColumns.COURSE_INTRO + " BLOB)";

		public static final String CONTENT_PATH = "courseIntro";

		public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI
				.buildUpon().appendPath(CONTENT_PATH).build();
		
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.courseIntro";
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.courseIntro";
	
		public static final String[] ALL_COLUMNS = new String[] { 
			BaseColumns._ID, 
			COURSE_ID, 
			COURSE_INTRO 
		};
		
		public static ContentValues getContentValues(CourseIntroduction courseIntro, long courseId) {
			ContentValues cv = new ContentValues();
			cv.put(COURSE_ID, courseId);
			cv.put(COURSE_INTRO, courseIntro.courseIntroduction);
			return cv;
		}
		
		/**
		 * The introduction URL travels only as a URI query parameter, and the table has no column
		 * for it, so the selection filters on course id alone.
		 */
		public static QueryArgs getQueryArgs(long courseId, String courseIntroUrl) {
			return new QueryArgs(
					UriUtil.addForceSync(CONTENT_URI.buildUpon()
							.appendQueryParameter(COURSE_ID, String.valueOf(courseId))
							.appendQueryParameter(COURSE_INTRO_URL, courseIntroUrl)
							.build()),
							ALL_COLUMNS,
							COURSE_ID + "=?", new String[] { String.valueOf(courseId) }, null);
		}

		public static CourseIntroduction fromCursor(Cursor cursor) {
			CourseIntroduction courseIntro = new CourseIntroduction();
			// Only the text is read, and the course id column is not kept on the model.
			courseIntro.courseIntroduction = cursor.getString(cursor.getColumnIndex(COURSE_INTRO));
			return courseIntro;
		}
		
		//get the introduction for a course //
		public static CourseIntroduction blockingGetCourseIntro(Context context, long courseId) {
			CourseIntroduction intro = null;
			Cursor cursor = context.getContentResolver().query(CONTENT_URI,
					ALL_COLUMNS, COURSE_ID + "=?",
					new String[] { String.valueOf(courseId) }, null);
			try {
				if (cursor.moveToFirst()) {
					intro = CourseIntroductionContract.fromCursor(cursor);
				}
			} finally {
				cursor.close();
			}
			return intro;
		}
	}

	private String courseIntroduction;

	public String getCourseIntroduction() {
		return courseIntroduction;
	}

	public void setCourseIntroduction(String courseIntroduction) {
		this.courseIntroduction = courseIntroduction;
	}

}
