/*
 * Holds one dropbox basket of a course and converts it between a Parcel, ContentValues for the
 * DropboxBasket table, and a Cursor row read by column name. The nested contract names the table,
 * its MIME types and schema, and builds a per-course content Uri. Setters keep derived state in
 * step: setTitle strips HTML, and setAssociatedItem copies the item's id and type into their own
 * fields. Only the plain fields travel through the parcel and the table; the AssociatedItem object
 * itself is held in memory.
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

/**
 * Data object for a DropboxBasket
 */
public class DropboxBasket implements Parcelable
{
	private long id;
	private String title;
	private boolean enabled;
	private boolean shareWithStudent;
	private long basketCourseId;
	private long associatedItemId;
	private String associatedItemType;
	/**
	 * Set only by setAssociatedItem; it is null after fromCursor or unparceling, where only its id
	 * and type are restored.
	 */
	private AssociatedItem associatedItem;

	public DropboxBasket()
	{
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		// Html.fromHtml parses the markup and toString drops styling, so a title such as "A &amp;
		// B" is stored as "A & B".
		this.title = Html.fromHtml(title).toString();
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isShareWithStudent()
	{
		return shareWithStudent;
	}

	public void setShareWithStudent(boolean shareWithStudent)
	{
		this.shareWithStudent = shareWithStudent;
	}

	public long getBasketCourseId()
	{
		return basketCourseId;
	}

	public void setBasketCourseId(long basketCourseId)
	{
		this.basketCourseId = basketCourseId;
	}

	public long getAssociatedItemId()
	{
		return associatedItemId;
	}

	public void setAssociatedItemId(long associatedItemId)
	{
		this.associatedItemId = associatedItemId;
	}

	public String getAssociatedItemType()
	{
		return associatedItemType;
	}

	public void setAssociatedItemType(String associatedItemType)
	{
		this.associatedItemType = associatedItemType;
	}

	public void setAssociatedItem(AssociatedItem item)
	{
		// The item must be non-null; its id and type are copied so they survive storage and
		// parceling.
		this.associatedItemId = item.getId();
		this.associatedItemType = item.getType();
		this.associatedItem = item;
	}

	public AssociatedItem getAssociatedItem()
	{
		return associatedItem;
	}

	/**
	 * Reads in the same order writeToParcel writes; booleans arrive as 1 or 0 and read as true for
	 * any positive value.
	 */
	public DropboxBasket(Parcel parcel)
	{
		id = parcel.readLong();
		title = parcel.readString();
		enabled = parcel.readInt() > 0;
		shareWithStudent = parcel.readInt() > 0;
		basketCourseId = parcel.readLong();
		associatedItemId = parcel.readLong();
		associatedItemType = parcel.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(shareWithStudent ? 1 : 0);
		dest.writeLong(basketCourseId);
		dest.writeLong(associatedItemId);
		dest.writeString(associatedItemType);
	}

	public static final Parcelable.Creator<DropboxBasket> CREATOR = new Parcelable.Creator<DropboxBasket>()
	{

		@Override
		public DropboxBasket createFromParcel(Parcel source)
		{
			return new DropboxBasket(source);
		}

		@Override
		public DropboxBasket[] newArray(int size)
		{
			return new DropboxBasket[size];
		}
	};

	/**
	 * Content Provider Contract
	 */
	public static class DropboxBasketContract implements BaseColumns, DropboxBasketColumns
	{
		public static final String TABLE_NAME        = "DropboxBasket";
		/**
		 * The # segment is where contentUriForCourse places the course value.
		 */
		public static final String CONTENT_PATH      = "courses/#/dropboxBaskets";
		public static final String CONTENT_TYPE_DIR  = "vnd.android.cursor.dir/vnd.pearson.api.dropboxBasket";
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.dropboxBasket";

		/**
		 * Returns the content Uri for a list of dropbox baskets for the specified course
		 */
		public static Uri contentUriForCourse(String course, String userId)
		{
			// The course appears twice, as a path segment and as the basketCourseId query
			// parameter, e.g. course "42" and user "7" give
			// .../courses/42/dropboxBaskets?basketCourseId=42&userId=7.
			return PearsonContracts.BASE_CONTENT_URI.buildUpon()
			                       .appendPath("courses")
			                       .appendPath(course)
			                       .appendPath("dropboxBaskets")
			                       .appendQueryParameter(BASKET_COURSE_ID, course)
			                       .appendQueryParameter("userId", userId)
			                       .build();
		}

		/**
		 * With SQLite's ON CONFLICT REPLACE, inserting a basket whose basket id and course id
		 * match an existing row replaces that row, so one basket id may appear once per course.
		 */
		public static final String SQL_CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + " (" +
		_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		BASKET_ID + " INTEGER, " +
		BASKET_TITLE + " STRING, " +
		BASKET_IS_ENABLED + " INTEGER, " +
		BASKET_SHARE_WITH_STUDENT + " INTEGER, " +
		BASKET_ASSOCIATED_ITEM_ID + " INTEGER, " +
		BASKET_ASSOCIATED_ITEM_TYPE + " STRING, " +
		BASKET_COURSE_ID + " INTEGER, " +
		"UNIQUE(" + BASKET_ID + "," + BASKET_COURSE_ID + ")ON CONFLICT REPLACE)";

		/**
		 * ContentValues version of the passed basket
		 */
		public static ContentValues getContentValues(DropboxBasket dropboxBasket, long courseId)
		{
			ContentValues cv = new ContentValues();
			cv.put(BASKET_ID, dropboxBasket.id);
			cv.put(BASKET_TITLE, dropboxBasket.title);
			cv.put(BASKET_IS_ENABLED, dropboxBasket.isEnabled() ? 1 : 0);
			cv.put(BASKET_SHARE_WITH_STUDENT, dropboxBasket.shareWithStudent ? 1 : 0);
			// The course column comes from the argument, not from the object's basketCourseId
			// field.
			cv.put(BASKET_COURSE_ID, courseId);
			cv.put(BASKET_ASSOCIATED_ITEM_ID, dropboxBasket.associatedItemId);
			cv.put(BASKET_ASSOCIATED_ITEM_TYPE, dropboxBasket.associatedItemType);

			return cv;
		}

		public static final String[] ALL_COLUMNS =
		{
		_ID,
		BASKET_ID,
		BASKET_TITLE,
		BASKET_IS_ENABLED,
		BASKET_SHARE_WITH_STUDENT,
		BASKET_COURSE_ID,
		BASKET_ASSOCIATED_ITEM_ID,
		BASKET_ASSOCIATED_ITEM_TYPE
		};

		public static DropboxBasket fromCursor(Cursor cursor)
		{
			DropboxBasket dropboxBasket = new DropboxBasket();
			// Columns are looked up by name, so the cursor's projection must include all of them,
			// as ALL_COLUMNS does; _ID is not read.
			dropboxBasket.id = cursor.getLong(cursor.getColumnIndex(BASKET_ID));
			// Assigned directly, so setTitle's HTML conversion is not run again on stored text.
			dropboxBasket.title = cursor.getString(cursor.getColumnIndex(BASKET_TITLE));
			dropboxBasket.enabled = cursor.getInt(cursor.getColumnIndex(BASKET_IS_ENABLED)) > 0;
			dropboxBasket.shareWithStudent = cursor.getInt(cursor.getColumnIndex(BASKET_SHARE_WITH_STUDENT)) > 0;
			dropboxBasket.basketCourseId = cursor.getLong(cursor.getColumnIndex(BASKET_COURSE_ID));
			dropboxBasket.associatedItemId = cursor.getLong(cursor.getColumnIndex(BASKET_ASSOCIATED_ITEM_ID));
			dropboxBasket.associatedItemType = cursor.getString(cursor.getColumnIndex(BASKET_ASSOCIATED_ITEM_TYPE));

			return dropboxBasket;
		}
	}

	public interface DropboxBasketColumns
	{
		public static final String BASKET_ID = "basketId";
		public static final String BASKET_TITLE = "basketTitle";
		public static final String BASKET_IS_ENABLED = "basketIsEnabled";
		public static final String BASKET_SHARE_WITH_STUDENT = "basketShareWithStudent";
		public static final String BASKET_COURSE_ID = "basketCourseId";
		public static final String BASKET_ASSOCIATED_ITEM_ID = "basketAssociatedItemId";
		public static final String BASKET_ASSOCIATED_ITEM_TYPE = "basketAssociatedItemType";
	}
}
