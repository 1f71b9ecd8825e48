/*
 * Course rows are mapped between SQLite, the content provider and parcels by this model and its
 * nested CourseContract. The contract supplies the DDL, plain and table-qualified column lists,
 * and a QueryArgs builder keyed by campus id. Its blocking helpers query the ContentResolver on
 * the calling thread, convert each row with fromCursor and close the cursor. The campus id is the
 * key in the table constraint and in every lookup, and dates travel as epoch milliseconds. Parcel
 * writing and reading share one fixed field order.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.Html;

import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.UriUtil;
import com.tack.android.util.QueryArgs;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Model of a Course object.
 * 
 */
public class Course implements Parcelable {

	public interface CourseColumns {
		public static final String EXTRA_COURSE = "courseParcel";
		public static final String COURSE_MANHATTAN_ID = "courseManahattanId";
		public static final String COURSE_CAMPUS_ID = "courseCampusId";
		public static final String COURSE_TITLE = "courseTitle";
		public static final String COURSE_CODE = "courseCode";
		public static final String COURSE_GROUP_ID = "courseGroupId";
		public static final String COURSE_URL = "courseUrl";
		public static final String COURSE_START_DATE = "courseStartDate";
		public static final String COURSE_INTRO_URL = "courseIntroUrl";
		public static final String COURSE_INSTRUCTOR_NAMES = "courseInstructorNames";
		public static final String COURSE_END_DATE = "courseEndDate";
	}

	public static class CourseContract implements BaseColumns, CourseColumns {

		public static final String TABLE_NAME = "Course";

		/**
		 * Campus id is UNIQUE with no conflict clause. A re-insert of an existing campus id
		 * therefore fails under SQLite's default abort rule rather than replacing the row.
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ CourseColumns.COURSE_CAMPUS_ID + " INTEGER UNIQUE, " 
				+ CourseColumns.COURSE_MANHATTAN_ID + " STRING, " 
				+ CourseColumns.COURSE_TITLE + " STRING, " 
				+ CourseColumns.COURSE_CODE + " STRING, " 
				+ CourseColumns.COURSE_GROUP_ID + " STRING, " 
				+ CourseColumns.COURSE_URL + " STRING, "  
				+ CourseColumns.COURSE_INSTRUCTOR_NAMES + " STRING, " 
				+ CourseColumns.COURSE_START_DATE + " INTEGER, " 
				+ CourseColumns.COURSE_END_DATE + " INTEGER)";

		public static final String CONTENT_NAME = "courses";
		public static final String CONTENT_PATH = CONTENT_NAME;

		public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI
				.buildUpon().appendPath(CONTENT_PATH).build();

		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.course";
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.course";
		
		public static final String[] ALL_COLUMNS = new String[] { 
			BaseColumns._ID, 
			COURSE_MANHATTAN_ID,
			COURSE_CAMPUS_ID,
			COURSE_TITLE,
			COURSE_CODE, 
			COURSE_START_DATE,
			COURSE_END_DATE,
			COURSE_GROUP_ID, 
			COURSE_URL, 
			COURSE_INSTRUCTOR_NAMES
		};
	
		//used for joins so that columns lose their ambiguity
		public static final String[] JOIN_COLUMNS = new String[] { 
			TABLE_NAME+"."+BaseColumns._ID, 
			TABLE_NAME+"."+COURSE_MANHATTAN_ID,
			TABLE_NAME+"."+COURSE_CAMPUS_ID,
			TABLE_NAME+"."+COURSE_TITLE,
			TABLE_NAME+"."+COURSE_CODE,
			TABLE_NAME+"."+COURSE_GROUP_ID,
			TABLE_NAME+"."+COURSE_URL,
			TABLE_NAME+"."+COURSE_INSTRUCTOR_NAMES,
			TABLE_NAME+"."+COURSE_START_DATE,
			TABLE_NAME+"."+COURSE_END_DATE
	};
	
		/**
		 * The model's id field is not written, because rows are identified by campus id. Dates go
		 * in as the millisecond longs set by setStartDate and setEndDate, and they are 0 when
		 * never set.
		 */
		public static ContentValues getContentValues(Course course) {
			ContentValues cv = new ContentValues();
			cv.put(COURSE_MANHATTAN_ID, course.manhattanId);
			cv.put(COURSE_CAMPUS_ID, course.campusId);
			cv.put(COURSE_TITLE, course.title);
			cv.put(COURSE_CODE, course.code);
			cv.put(COURSE_START_DATE, course.startDate);
			cv.put(COURSE_END_DATE, course.endDate);
			cv.put(COURSE_GROUP_ID, course.groupId);
			cv.put(COURSE_URL, course.url);
			cv.put(COURSE_INSTRUCTOR_NAMES, course.instructorNames);
			return cv;
		}
		
		/**
		 * The campus id appears twice: as a query parameter on the URI passed through
		 * UriUtil.addForceSync, and as the bound argument of the selection. Example: 42 gives the
		 * selection courseCampusId=? with argument "42" and no sort order.
		 */
		public static QueryArgs getQueryArgs(long campusId) {
			return new QueryArgs(
					UriUtil.addForceSync(CONTENT_URI.buildUpon()
							.appendQueryParameter(COURSE_CAMPUS_ID, String.valueOf(campusId)).build()), 
							ALL_COLUMNS,
							COURSE_CAMPUS_ID + "=?", new String[] { String.valueOf(campusId) }, null);
		}
		
		/**
		 * Columns are looked up by name, so the cursor must contain every column read here, and
		 * ALL_COLUMNS provides them. _ID is not read into the model.
		 */
		public static Course fromCursor(Cursor cursor) {
			Course course = new Course();
			course.campusId = cursor.getLong(cursor.getColumnIndex(COURSE_CAMPUS_ID));
			course.title = cursor.getString(cursor.getColumnIndex(COURSE_TITLE));
			course.manhattanId = cursor.getString(cursor.getColumnIndex(COURSE_MANHATTAN_ID));
			course.code = cursor.getString(cursor.getColumnIndex(COURSE_CODE));
			course.startDate = cursor.getLong(cursor.getColumnIndex(COURSE_START_DATE));
			course.endDate = cursor.getLong(cursor.getColumnIndex(COURSE_END_DATE));
			course.groupId = cursor.getString(cursor.getColumnIndex(COURSE_GROUP_ID));
			course.url = cursor.getString(cursor.getColumnIndex(COURSE_URL));
			course.instructorNames = cursor.getString(cursor.getColumnIndex(COURSE_INSTRUCTOR_NAMES));
			return course;
		}
		
		//get all courses//
		public static ArrayList<Course> blockingGetCourses(Context context) {
			// Runs on the calling thread and returns every stored course sorted by title from A to
			// Z. An empty table gives an empty list, not null. The finally block closes the cursor
			// even if conversion throws.
			ArrayList<Course> courses = new ArrayList<Course>();
			Cursor cursor = context.getContentResolver().query(CONTENT_URI,
					ALL_COLUMNS, null, null, CourseColumns.COURSE_TITLE + " ASC");
			try {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						courses.add(Course.CourseContract.fromCursor(cursor));
						cursor.moveToNext();
					}
				}
			} finally {
				cursor.close();
			}
			return courses;
		}
		
		//Only get courses that have an endDate greater than the current time, or that have no set value for endDate.//
		public static ArrayList<Course> blockingGetActiveCourses(Context context) {
			// Filtering happens in memory after every row is loaded, not in SQL. A course is kept
			// when its end date is after now or is 0, the value a Course carries when no end date
			// was set. Example: with now 1000, end 1500 and end 0 are kept, while end 1000 and end
			// 900 are dropped.
			long nowTime = System.currentTimeMillis();
			ArrayList<Course> courses = new ArrayList<Course>();
			Cursor cursor = context.getContentResolver().query(CONTENT_URI,
					ALL_COLUMNS, null, null, CourseColumns.COURSE_TITLE + " ASC");
			try {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						Course obj = Course.CourseContract.fromCursor(cursor);
						if((obj.getEndDate() > nowTime)||(obj.getEndDate()==0)){courses.add(obj);}
						cursor.moveToNext();
					}
				}
			} finally {
				cursor.close();
			}
			return courses;
		}
		
		
		/**
		 * Looks up a course by a campus id passed as a string and returns the first matching row,
		 * or null when none matches. Because the campus id is UNIQUE, at most one row can match.
		 */
		public static Course blockingGetCourseForCourseId(Context context,
				String courseId) {
			Course course = null;
			Cursor cursor = context.getContentResolver().query(CONTENT_URI,
					ALL_COLUMNS, COURSE_CAMPUS_ID + "=?",
					new String[] { (courseId) }, null);
			try {
				if (cursor.moveToFirst()) {
					course = CourseContract.fromCursor(cursor);
				}
			} finally {
				cursor.close();
			}
			return course;
		}
	}

	private String id;
	private String manhattanId;
	private long campusId;
	private String title;
	private String code;
	private long startDate;
	private long endDate;
	private String groupId;
	private String url;
	private String instructorNames;

	
	public Course() {}
	
	public void setId(String id){ 
		this.manhattanId = id;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// Title text is treated as HTML, so tags are dropped and entities decoded: "Math &amp;
		// Science" is stored as "Math & Science". Rows read through fromCursor bypass this setter.
		this.title = Html.fromHtml(title).toString();
	}

	public String getInstructorNames() {
		return instructorNames;
	}

	public void setInstructorNames(String instructorNames) {
		this.instructorNames = instructorNames;
	}

	public String getManhattanId() {
		return manhattanId;
	}

	public void setManhattanId(String id) {
		this.manhattanId = id;
	}

	public long getCampusId() {
		return campusId;
	}

	public void setCampusId(long campusId) {
		this.campusId = campusId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(Calendar startDate) {
		// Stored as epoch milliseconds, as is the end date below, and a null Calendar throws.
		this.startDate = startDate.getTimeInMillis();
	}
	
	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(Calendar endDate) {
		this.endDate = endDate.getTimeInMillis();
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	// Parcelable Data
	public Course(Parcel parcel) {
		// Reads must follow writeToParcel's order field for field, beginning with manhattanId. A
		// new field has to be added at the same position in both methods.
		manhattanId = parcel.readString();
		campusId = parcel.readLong();
		title = parcel.readString();
		code = parcel.readString();
		startDate = parcel.readLong();
		endDate = parcel.readLong();
		groupId = parcel.readString();
		url = parcel.readString();
		instructorNames = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(manhattanId);
		dest.writeLong(campusId);
		dest.writeString(title);
		dest.writeString(code);
		dest.writeLong(startDate);
		dest.writeLong(endDate);
		dest.writeString(groupId);
		dest.writeString(url);
		dest.writeString(instructorNames);	
	}

	public static final Parcelable.Creator<Course> CREATOR = new Parcelable.Creator<Course>() {
		public Course createFromParcel(Parcel in) {
			return new Course(in);
		}

		public Course[] newArray(int size) {
			return new Course[size];
		}
	};
}
