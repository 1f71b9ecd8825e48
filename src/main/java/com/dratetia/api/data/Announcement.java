/*
 * Announcement rows move between SQLite, the content provider and Android parcels through this
 * model and its nested contract. AnnouncementContract holds the column names, the table DDL and
 * the URIs. getContentValues turns a model plus a caller-given course id into a row, and
 * fromCursor turns a row back into a model. The two QueryArgs builders select only announcements
 * whose display window contains the current time, newest start first. Parcel reading and writing
 * share one fixed field order.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;
import com.tack.android.util.QueryArgs;

import java.util.Calendar;

/**
 * Model of an Announcement object.
 * 
 */
public class Announcement implements Parcelable {

	public interface AnnouncementColumns {
		public static final String ANNOUNCEMENT_ID = "announcementId";
		public static final String SUBJECT = "subject";
		public static final String TEXT = "text";
		public static final String SUBMITTER = "submitter";
		public static final String START_DISPLAY_DATE = "startDisplayDate";
		public static final String END_DISPLAY_DATE = "endDisplayDate";
		public static final String COURSE_ID = "courseId";
		public static final String MARKED_AS_READ = "isMarkedRead";
	}

	public static class AnnouncementContract implements BaseColumns, AnnouncementColumns {

		public static final String TABLE_NAME = "Announcement";

		/**
		 * Rows are keyed by the pair of announcement id and course id. Inserting a pair that
		 * already exists replaces the old row, and the new row gets a fresh _ID. The same
		 * announcement id under two courses keeps two rows. Display dates are stored as epoch
		 * milliseconds.
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ AnnouncementColumns.ANNOUNCEMENT_ID + " INTEGER, " 
				+ AnnouncementColumns.SUBJECT + " STRING, " 
				+ AnnouncementColumns.TEXT + " STRING, " 
				+ AnnouncementColumns.SUBMITTER + " STRING, " 
				+ AnnouncementColumns.START_DISPLAY_DATE + " LONG, " 
				+ AnnouncementColumns.END_DISPLAY_DATE + " LONG, " 
				+ AnnouncementColumns.COURSE_ID + " INTEGER," 
				+ AnnouncementColumns.MARKED_AS_READ +  " INTEGER, UNIQUE(" + AnnouncementColumns.ANNOUNCEMENT_ID + "," + AnnouncementColumns.COURSE_ID + ")ON CONFLICT REPLACE)";

		public static final String CONTENT_PATH = "announcements";
		
		public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI
				.buildUpon().appendPath(CONTENT_PATH).build();

		/**
		 * Example: userId "u1" and courseId "42" give CONTENT_URI followed by
		 * ?userId=u1&courseCampusId=42. The course parameter is named after the Course campus-id
		 * column rather than an announcement column.
		 */
		public static Uri contentUriForUserAndCourse(String userId, String courseId) {
			return CONTENT_URI.buildUpon()
					.appendQueryParameter("userId", userId)
					.appendQueryParameter(Course.CourseColumns.COURSE_CAMPUS_ID, courseId)
					.build();
		}

		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.announcement";
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.announcement";

		public static final String[] ALL_COLUMNS = new String[] { BaseColumns._ID,
			ANNOUNCEMENT_ID,
			SUBJECT,
			TEXT,
			SUBMITTER,
			START_DISPLAY_DATE,
			END_DISPLAY_DATE,
			MARKED_AS_READ,
			COURSE_ID};
		
		/**
		 * The course id comes from the caller, not the model. isMarkedRead is the server's flag; an
		 * announcement without one is stored unread.
		 */
		public static ContentValues getContentValues(Announcement announcement, long mCourseId) {
			ContentValues cv = new ContentValues();
			cv.put(ANNOUNCEMENT_ID, announcement.id);
			cv.put(SUBJECT, announcement.subject);
			cv.put(TEXT, announcement.text);
			cv.put(SUBMITTER, announcement.submitter);
			cv.put(START_DISPLAY_DATE, announcement.startDisplayDate);
			cv.put(END_DISPLAY_DATE, announcement.endDisplayDate);
			cv.put(COURSE_ID, mCourseId);
			cv.put(MARKED_AS_READ, announcement.markedAsRead);
			return cv;
		}
		
		public static Announcement fromCursor(Cursor cursor) {
			Announcement announcement = new Announcement();
			// Columns are looked up by name, so the cursor must contain every column read here,
			// and ALL_COLUMNS provides them. The model has no course field, so COURSE_ID is not
			// read back.
			announcement.id = cursor.getLong(cursor.getColumnIndex(ANNOUNCEMENT_ID));
			announcement.subject = cursor.getString(cursor.getColumnIndex((SUBJECT)));
			announcement.text = cursor.getString(cursor.getColumnIndex((TEXT)));
			announcement.submitter = cursor.getString(cursor.getColumnIndex((SUBMITTER)));
			announcement.startDisplayDate = cursor.getLong(cursor.getColumnIndex((START_DISPLAY_DATE)));
			announcement.endDisplayDate = cursor.getLong(cursor.getColumnIndex((END_DISPLAY_DATE)));
			// Any stored value above 0 counts as read, and 0 or below counts as unread.
			announcement.markedAsRead = cursor.getInt(cursor.getColumnIndex(MARKED_AS_READ))>0;
			return announcement;
		}

		public static QueryArgs generateQueryArgsForCourseId(Long courseId) {
			// The current time is read once and bound to both placeholders, so a row matches when
			// start <= now <= end. Example: with now 1000, start 900 and end 1100 match, but start
			// 1200 or end 950 does not. An end date of 0 never matches. Results are ordered by
			// start date, newest first.
			String now = String.valueOf(System.currentTimeMillis());
			return new QueryArgs(CONTENT_URI, ALL_COLUMNS, String.format(
					"%s=? AND %s <= ? AND %s >= ?", 
					COURSE_ID,
					START_DISPLAY_DATE,
					END_DISPLAY_DATE
					), 
					new String[] { String.valueOf(courseId),now,now },
					START_DISPLAY_DATE + " DESC");
		}

		/**
		 * Uses the same display window as generateQueryArgsForCourseId but does not filter by
		 * course.
		 */
		public static QueryArgs generateQueryArgs() {
			String now = String.valueOf(System.currentTimeMillis());
			return new QueryArgs(CONTENT_URI, ALL_COLUMNS, String.format("%s <= ? AND %s >= ?", START_DISPLAY_DATE, END_DISPLAY_DATE),
					new String[] { now,now },
					START_DISPLAY_DATE + " DESC");			
		}
	}


	private long id;
	private String subject;
	private String text;
	private String submitter;
	private long startDisplayDate;
	private long endDisplayDate;
	/**
	 * This is boxed and stays null on a default-constructed instance until it is set.
	 * writeToParcel writes a null value as unread.
	 */
	private Boolean markedAsRead;
	
	
	public Announcement() {}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getSubmitter() {
		return submitter;
	}

	public void setSubmitter(String submitter) {
		this.submitter = submitter;
	}

	public long getStartDisplayDate() {
		return startDisplayDate;
	}
	
	/**
	 * Calendar input is stored as epoch milliseconds, the same unit the query builders compare
	 * against System.currentTimeMillis. A null Calendar throws.
	 */
	public void setStartDisplayDate(Calendar startDisplayDate) {
		this.startDisplayDate =  startDisplayDate.getTimeInMillis();
	}

	public long getEndDisplayDate() {
		return endDisplayDate;
	}

	public void setEndDisplayDate(Calendar endDisplayDate) {
		this.endDisplayDate = endDisplayDate.getTimeInMillis();
	}

	public Boolean getMarkedAsRead() {
		return markedAsRead;
	}

	public void setMarkedAsRead(Boolean markedAsRead) {
		this.markedAsRead = markedAsRead;
	}

	// Parcelable Data
	public Announcement(Parcel parcel) {
		// Reads must follow writeToParcel's order exactly: id, subject, text, submitter, start,
		// end, then the read flag. The flag arrives as an int, so a parcelled announcement always
		// has a non-null markedAsRead.
		id = parcel.readLong();
		subject = parcel.readString();
		text = parcel.readString();
		submitter = parcel.readString();
		startDisplayDate = parcel.readLong();
		endDisplayDate = parcel.readLong();
		markedAsRead = parcel.readInt() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(subject);
		dest.writeString(text);
		dest.writeString(submitter);
		dest.writeLong(startDisplayDate);
		dest.writeLong(endDisplayDate);
		dest.writeInt(markedAsRead != null && markedAsRead ? 1 : 0);
	}

	public static final Parcelable.Creator<Announcement> CREATOR = new Parcelable.Creator<Announcement>() {
		public Announcement createFromParcel(Parcel in) {
			return new Announcement(in);
		}

		public Announcement[] newArray(int size) {
			return new Announcement[size];
		}
	};
}
