/*
 * Represents one schedule item made of ids, a title, two flags, a level and a previous reference
 * id. It travels between components as a Parcelable and is stored in the "ScheduleItems" table.
 * writeToParcel and the Parcel constructor must keep the same field order, and CREATOR rebuilds
 * items from that layout. The nested ScheduleItemContract defines a schema keyed per course and
 * builds course-filtered URIs and query arguments. It also converts items to ContentValues and
 * back from Cursor rows, storing the booleans as 1 or 0.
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

public class ScheduleItem implements Parcelable {

	private long id;
	private long contextid;
	private long refid;
	private String title;
	private boolean isschedulable;
	private boolean isscheduled;
	private int level;
	private long previousRefId;

	public ScheduleItem() {
	}
	
	public long getId() {
		return id;
	}


	public void setId(long id) {
		this.id = id;
	}


	public long getContextid() {
		return contextid;
	}


	public void setContextid(long contextid) {
		this.contextid = contextid;
	}


	public long getRefid() {
		return refid;
	}


	public void setRefid(long refid) {
		this.refid = refid;
	}


	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public boolean isIsschedulable() {
		return isschedulable;
	}


	public void setIsschedulable(boolean isschedulable) {
		this.isschedulable = isschedulable;
	}


	public boolean isIsscheduled() {
		return isscheduled;
	}


	public void setIsscheduled(boolean isscheduled) {
		this.isscheduled = isscheduled;
	}


	public int getLevel() {
		return level;
	}


	public void setLevel(int level) {
		this.level = level;
	}


	public long getPreviousRefId() {
		return previousRefId;
	}


	public void setPreviousRefId(long previousRefId) {
		this.previousRefId = previousRefId;
	}


	/**
	 * The field order here mirrors writeToParcel exactly: three longs, the title string, two ints
	 * used as flags, the level int, then previousRefId. Reordering either side would misread every
	 * field after the change. The flags are true for any value above 0.
	 */
	public ScheduleItem(Parcel parcel) {
		id = parcel.readLong();
		contextid = parcel.readLong();
		refid = parcel.readLong();
		title = parcel.readString();
		isschedulable = parcel.readInt() > 0;
		isscheduled = parcel.readInt() > 0;
		level = parcel.readInt();
		previousRefId = parcel.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(contextid);
		dest.writeLong(refid);
		dest.writeString(title);
		dest.writeInt(isschedulable ? 1 : 0);
		dest.writeInt(isscheduled ? 1 : 0);
		dest.writeInt(level);
		dest.writeLong(previousRefId);
	}

	public static final Parcelable.Creator<ScheduleItem> CREATOR = new Parcelable.Creator<ScheduleItem>() {
		public ScheduleItem createFromParcel(Parcel in) {
			return new ScheduleItem(in);
		}

		public ScheduleItem[] newArray(int size) {
			return new ScheduleItem[size];
		}
	};
	
	public interface ScheduleItemColumns {
		String ITEM_ID = "scheduleItemId";
		String ITEM_CONTEXT_ID = "scheduleItemContextId";
		String ITEM_REF_ID = "scheduleItemRefId";
		String ITEM_TITLE = "scheduleItemTitle";
		String ITEM_IS_SCHEDULABLE = "scheduleItemSchedulable";
		String ITEM_IS_SCHEDULED = "scheduleItemScheduled";
		String ITEM_LEVEL = "scheduleItemLevel";
		String ITEM_PREVIOUS_REF_ID = "scheduleItemPreviousRefId";
		String ITEM_COURSE_ID = "scheduleItemCourseId";
	}

	public static class ScheduleItemContract implements BaseColumns, ScheduleItemColumns {

		public static final String TABLE_NAME = "ScheduleItems";
		/**
		 * UNIQUE(ITEM_ID, ITEM_COURSE_ID) with ON CONFLICT REPLACE means inserting an item whose
		 * id already exists for the same course removes the old row and inserts the new one, so
		 * saving a course's items again updates them instead of duplicating them. The same item id
		 * under another course is kept as a separate row.
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
				  _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ ITEM_ID + " INTEGER, "
				+ ITEM_CONTEXT_ID + " INTEGER, "
				+ ITEM_REF_ID + " INTEGER, "
				+ ITEM_TITLE + " STRING, "
				+ ITEM_IS_SCHEDULABLE + " INTEGER, "
				+ ITEM_IS_SCHEDULED + " INTEGER, "
				+ ITEM_LEVEL + " INTEGER, "
				+ ITEM_PREVIOUS_REF_ID + " INTEGER, "
				+ ITEM_COURSE_ID + " INTEGER, "
				+ "UNIQUE("+ ITEM_ID  + "," + ITEM_COURSE_ID + ")" + "ON CONFLICT REPLACE"
				+ ")";

		public static final String CONTENT_PATH = "scheduleItem";
		public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api." + CONTENT_PATH;
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api." + CONTENT_PATH;

		/**
		 * This projection is used by queryArgsForCourseQuery. It includes _ID and ITEM_COURSE_ID,
		 * which fromCursor does not copy into the item.
		 */
		public static final String[] ALL_COLUMNS = {
				  _ID,
				  ITEM_ID,
				  ITEM_CONTEXT_ID,
				  ITEM_REF_ID,
				  ITEM_TITLE,
				  ITEM_IS_SCHEDULABLE,
				  ITEM_IS_SCHEDULED,
				  ITEM_LEVEL,				
				  ITEM_PREVIOUS_REF_ID,	
				  ITEM_COURSE_ID,
				};

		/**
		 * Attaches the course id as a query parameter; for example courseId "42" gives
		 * ".../scheduleItem?scheduleItemCourseId=42".
		 */
		public static Uri contentUriForCourse(String courseId) {
			return CONTENT_URI.buildUpon().appendQueryParameter(ITEM_COURSE_ID, courseId).build();
		}

		/**
		 * The course id is not a field of ScheduleItem, so the caller supplies it here. It is
		 * written to ITEM_COURSE_ID, which together with ITEM_ID forms the table's unique key.
		 * Both booleans are written as 1 or 0.
		 */
		public static ContentValues getContentValues(ScheduleItem item, long courseId) {
			ContentValues cv = new ContentValues();
			cv.put(ITEM_ID, item.id);
			cv.put(ITEM_CONTEXT_ID, item.contextid);
			cv.put(ITEM_REF_ID, item.refid);
			cv.put(ITEM_TITLE, item.title);
			cv.put(ITEM_IS_SCHEDULABLE, item.isschedulable ? 1 : 0);
			cv.put(ITEM_IS_SCHEDULED, item.isscheduled ? 1 : 0);
			cv.put(ITEM_LEVEL, item.level);
			cv.put(ITEM_PREVIOUS_REF_ID, item.previousRefId);
			cv.put(ITEM_COURSE_ID, courseId);
			return cv;
		}



		/**
		 * Shorthand with an empty prefix, for cursors whose columns carry the plain ScheduleItems
		 * names.
		 */
		public static ScheduleItem fromCursor(Cursor cursor) {
			return fromCursor(cursor,"");
		}

		/**
		 * tableName is prepended to each column name with no separator, so the caller must include
		 * any separator itself; the prefix "s_" looks up "s_scheduleItemId". Reads the cursor's
		 * current row, and each flag is true for any value above 0.
		 */
		public static ScheduleItem fromCursor(Cursor cursor,String tableName) {
			ScheduleItem item = new ScheduleItem();
			item.id = cursor.getLong(cursor.getColumnIndex(tableName+ITEM_ID));
			item.contextid = cursor.getLong(cursor.getColumnIndex(tableName+ITEM_CONTEXT_ID));
			item.refid = cursor.getLong(cursor.getColumnIndex(tableName+ITEM_REF_ID));
			item.title = cursor.getString(cursor.getColumnIndex(tableName+ITEM_TITLE));
			item.isschedulable = cursor.getInt(cursor.getColumnIndex(tableName+ITEM_IS_SCHEDULABLE)) > 0;
			item.isscheduled = cursor.getInt(cursor.getColumnIndex(tableName+ITEM_IS_SCHEDULED)) > 0;
			item.level = cursor.getInt(cursor.getColumnIndex(tableName+ITEM_LEVEL));
			item.previousRefId = cursor.getLong(cursor.getColumnIndex(tableName+ITEM_PREVIOUS_REF_ID));
			return item;
		}

		/**
		 * Pairs the course URI with every column and the selection "scheduleItemCourseId=?" bound
		 * to courseId, and passes null as the final argument.
		 */
		public static QueryArgs queryArgsForCourseQuery(String courseId) {
			return new QueryArgs(contentUriForCourse(courseId), ALL_COLUMNS, ITEM_COURSE_ID + "=?", new String[] { courseId }, null);
		}

	}
}
