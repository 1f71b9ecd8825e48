/*
 * Models an upcoming event that can be passed between Android components as a Parcelable, ordered
 * by its time, and stored in a content-provider table. The title setters turn HTML input into
 * plain text before it is kept. The nested contract defines the table schema and maps items to
 * ContentValues and back from a Cursor. It also builds QueryArgs that filter rows by event time
 * and, optionally, by course, always sorted by time ascending.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.Html;

import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.DateUtil;
import com.tack.android.util.QueryArgs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class UpcomingEventItem implements Parcelable, Comparable<UpcomingEventItem> {
	//Common properties
	private long id;
	private String category;
	private String titleHeading;
	private String title;
	private String type;
	private When when;
	private ArrayList<Link> links;
	private long courseId;
	private CourseMenuItem courseMenuItem;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTitleHeading() {
		return titleHeading;
	}

	/**
	 * Html.fromHtml decodes entities and drops tags, so "A &amp; B" is stored as "A & B";
	 * fromCursor assigns fields directly, so stored text is not converted a second time.
	 */
	public void setTitleHeading(String titleHeading) {
		//Convert from HTML to plain-text
		this.titleHeading = Html.fromHtml(titleHeading).toString();		
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		//Convert from HTML to plain-text
		this.title = Html.fromHtml(title).toString();		
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public When getWhen() {
		return when;
	}

	public void setWhen(When when) {
		this.when = when;
	}

	public ArrayList<Link> getLinks() {
		return links;
	}

	public void setLinks(ArrayList<Link> links) {
		this.links = links;
	}

	public long getCourseId() {
		return courseId;
	}

	/**
	 * The boxed Long is unboxed on assignment, so passing null throws a NullPointerException.
	 */
	public void setCourseId(Long courseId) {
		this.courseId = courseId;
	}

	public CourseMenuItem getCourseMenuItem() {
		return courseMenuItem;
	}

	public void setCourseMenuItem(CourseMenuItem courseMenuItem) {
		this.courseMenuItem = courseMenuItem;
	}

	// Extracts the course id following "courses/" in the first link's href
	public long getCourseIdFromLinks() {
		// Needs a non-empty links list; an empty list throws IndexOutOfBoundsException.
		Link link = links.get(0);
		String uri = link.getHref();
		String startPath = "courses/";
		if (uri.indexOf(startPath) != -1) {
			uri = uri.substring(uri.indexOf(startPath));
			uri = uri.substring(startPath.length());
			if (uri.indexOf("/") != -1) {
				uri = uri.substring(0, uri.indexOf("/"));
			}
		}
		return Long.parseLong(uri);
	}

	//Constructor
	public UpcomingEventItem() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; the two methods must change
	 * together. when, links, courseId and courseMenuItem are not carried through the parcel and
	 * stay at their defaults.
	 */
	public UpcomingEventItem(Parcel parcel) {
		this.id = parcel.readLong();
		this.category = parcel.readString();
		this.titleHeading = parcel.readString();
		this.title = parcel.readString();
		this.type = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.category);
		dest.writeString(this.titleHeading);
		dest.writeString(this.title);
		dest.writeString(this.type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<UpcomingEventItem> CREATOR = new Creator<UpcomingEventItem>() {

		@Override
		public UpcomingEventItem createFromParcel(Parcel source) {
			return new UpcomingEventItem(source);
		}

		@Override
		public UpcomingEventItem[] newArray(int size) {
			return new UpcomingEventItem[size];
		}
	};

	// Sorting the list
	@Override
	public int compareTo(UpcomingEventItem another) {
		// Orders by the When time value, earlier events first; equal times compare as 0. Both
		// items need a non-null when.
		Date date = new Date(this.getWhen().getTime());
		Date anotherDate = new Date(another.getWhen().getTime());
		return date.compareTo(anotherDate);
	}

	/**
	 * Delegates to the natural ordering so callers that need a Comparator get the same
	 * earliest-first order.
	 */
	public static class UpcomingEventItemComparator implements Comparator<UpcomingEventItem> {
		@Override
		public int compare(UpcomingEventItem obj1, UpcomingEventItem obj2) {
			return obj1.compareTo(obj2);
		}
	}

	/**
	 * Column names shared by the schema, the projection, ContentValues and the cursor lookups.
	 */
	public interface UpcomingEventItemColumns {
		String UPCOMING_ID = "upcomingId";
		String UPCOMING_CATEGORY = "category";
		String UPCOMING_TITLE_HEADING = "titleHeading";
		String UPCOMING_TITLE = "title";
		String UPCOMING_TYPE = "type";
		String UPCOMING_WHEN = "upcomingWhen";
		String UPCOMING_COURSE_ID = "upcomingCourseId";
	}

	public static class UpcomingEventItemContract implements BaseColumns, UpcomingEventItemColumns {

		/**
		 * CONTENT_PATH is declared below but is a compile-time constant, so it is inlined here; if
		 * it became a non-constant value it would still be null when this line runs.
		 */
		public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(UpcomingEventItemContract.CONTENT_PATH).build();
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.upcomingEventItem";
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.upcomingEventItem";
		/**
		 * Every query built below uses this sort, so results come back earliest first.
		 */
		public static final String DEFAULT_SORT = UpcomingEventItemColumns.UPCOMING_WHEN + " ASC";
		public static final String TABLE_NAME = "UpcomingEventItems";
		public static final String CONTENT_PATH = "upcomingEventItem";

		/**
		 * The UNIQUE clause with ON CONFLICT REPLACE makes inserting an event with the same id,
		 * course id and type delete the old row and insert the new one, giving it a fresh _ID.
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ UpcomingEventItemColumns.UPCOMING_ID + " INTEGER, "
				+ UpcomingEventItemColumns.UPCOMING_CATEGORY + " STRING, "
				+ UpcomingEventItemColumns.UPCOMING_TITLE_HEADING + " STRING, "
				+ UpcomingEventItemColumns.UPCOMING_TITLE + " STRING, "
				+ UpcomingEventItemColumns.UPCOMING_TYPE + " STRING, "
				+ UpcomingEventItemColumns.UPCOMING_WHEN + " INTEGER, "
				+ UpcomingEventItemColumns.UPCOMING_COURSE_ID + " INTEGER, "
				+ "UNIQUE(" + UpcomingEventItemColumns.UPCOMING_ID + "," + UpcomingEventItemColumns.UPCOMING_COURSE_ID + "," + UpcomingEventItemColumns.UPCOMING_TYPE + ")ON CONFLICT REPLACE"
				+ ")";

		/**
		 * fromCursor looks columns up by name, so their order here does not matter, but each
		 * column it reads must be present; _ID is returned but not copied into the item.
		 */
		public static final String[] ALL_COLUMNS = {
				_ID, 
				UpcomingEventItemColumns.UPCOMING_ID,
				UpcomingEventItemColumns.UPCOMING_CATEGORY,
				UpcomingEventItemColumns.UPCOMING_TITLE,
				UpcomingEventItemColumns.UPCOMING_TITLE_HEADING,
				UpcomingEventItemColumns.UPCOMING_TYPE,
				UpcomingEventItemColumns.UPCOMING_WHEN,
				UpcomingEventItemColumns.UPCOMING_COURSE_ID
		};

		public static String getDefaultSelection() {
			// The lower bound is inclusive, so an event whose time equals the threshold is still
			// returned.
			return UpcomingEventItemColumns.UPCOMING_WHEN + " >=?";
		}

		public static String getDefaultCourseSelection() {
			// Placeholder order is course id then time, matching getDefaultCourseSelectionArgs.
			return UpcomingEventItemColumns.UPCOMING_COURSE_ID + " =? AND " + UpcomingEventItemColumns.UPCOMING_WHEN + " >=? ";
		}

		public static String[] getDefaultSelectionArgs() {
			// The threshold is computed when this is called, so each QueryArgs captures the time
			// at which it was built.
			return new String[] { String.valueOf(DateUtil.getTimeWithoutGmtBias(0L)) };
		}

		public static String[] getDefaultCourseSelectionArgs(String courseId) {
			return new String[] { courseId, String.valueOf(DateUtil.getTimeWithoutGmtBias(0L)) };
		}

		public static ContentValues getContentValues(final UpcomingEventItem eventItem) {
			ContentValues values = new ContentValues();
			values.put(UpcomingEventItemColumns.UPCOMING_ID, eventItem.getId());
			values.put(UpcomingEventItemColumns.UPCOMING_CATEGORY, eventItem.getCategory());
			values.put(UpcomingEventItemColumns.UPCOMING_TITLE_HEADING, eventItem.getTitleHeading());
			values.put(UpcomingEventItemColumns.UPCOMING_TITLE, eventItem.getTitle());
			values.put(UpcomingEventItemColumns.UPCOMING_TYPE, eventItem.getType());
			// The stored course id comes from the first link's href, not from the courseId field,
			// so when must be set and links must be non-empty before this runs.
			values.put(UpcomingEventItemColumns.UPCOMING_WHEN, eventItem.getWhen().getTime());
			values.put(UpcomingEventItemColumns.UPCOMING_COURSE_ID, eventItem.getCourseIdFromLinks());
			return values;
		}

		public static UpcomingEventItem fromCursor(final Cursor cursor) {
			UpcomingEventItem eventItem = new UpcomingEventItem();
			// The cursor must contain these named columns, as a query using ALL_COLUMNS does.
			eventItem.id = cursor.getLong(cursor.getColumnIndex(UpcomingEventItemColumns.UPCOMING_ID));
			eventItem.category = cursor.getString(cursor.getColumnIndex(UpcomingEventItemColumns.UPCOMING_CATEGORY));
			eventItem.titleHeading = cursor.getString(cursor.getColumnIndex(UpcomingEventItemColumns.UPCOMING_TITLE_HEADING));
			eventItem.title = cursor.getString(cursor.getColumnIndex(UpcomingEventItemColumns.UPCOMING_TITLE));
			eventItem.type = cursor.getString(cursor.getColumnIndex(UpcomingEventItemColumns.UPCOMING_TYPE));
			eventItem.when = new When(cursor.getLong(cursor.getColumnIndex(UpcomingEventItemColumns.UPCOMING_WHEN)));
			// links and courseMenuItem are not stored in the table, so items read back here have
			// them as null.
			eventItem.courseId = cursor.getLong(cursor.getColumnIndex(UpcomingEventItemColumns.UPCOMING_COURSE_ID));
			return eventItem;
		}

		public static QueryArgs getQueryArgs() {
			return new QueryArgs(CONTENT_URI, ALL_COLUMNS, getDefaultSelection(), getDefaultSelectionArgs(), DEFAULT_SORT);
		}

		public static QueryArgs getQueryArgsForCourse(String courseId) {
			return new QueryArgs(CONTENT_URI, ALL_COLUMNS, getDefaultCourseSelection(), getDefaultCourseSelectionArgs(courseId), DEFAULT_SORT);
		}

		public static QueryArgs getQueryArgsBetweenDates(Date startDate, Date endDate) {			
			// Both bounds are inclusive; with start 1000 and end 2000, rows whose when is 1000 or
			// 2000 are included.
			final String selection = UPCOMING_WHEN + " >=? AND " + UPCOMING_WHEN + " <=?";
			final String[] selectionArgs = new String[] {
					String.valueOf(startDate.getTime()),
					String.valueOf(endDate.getTime())
			};
			return new QueryArgs(CONTENT_URI, ALL_COLUMNS, selection, selectionArgs, DEFAULT_SORT);
		}

		public static QueryArgs getQueryArgsForCourseBetweenDates(String courseId, Date startDate, Date endDate) {
			// Arguments follow the placeholder order: course id, then start time, then end time.
			final String selection = UPCOMING_COURSE_ID + " =? AND " + UPCOMING_WHEN + " >=? AND " + UPCOMING_WHEN + " <=?";
			final String[] selectionArgs = new String[] {
					courseId,
					String.valueOf(startDate.getTime()),
					String.valueOf(endDate.getTime())
			};
			return new QueryArgs(CONTENT_URI, ALL_COLUMNS, selection, selectionArgs, DEFAULT_SORT);
		}
	}

}
