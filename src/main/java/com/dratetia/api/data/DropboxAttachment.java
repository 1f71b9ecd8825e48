/*
 * Holds one file attachment of a dropbox message and maps it between a database row (ContentValues
 * out, Cursor in), an Android Parcel and content provider queries. createAttachment builds a
 * locally made attachment flagged dirty with a local file Uri. getContentValues writes it with the
 * course, basket and message ids it belongs to, and fromCursor reads it back by column name. The
 * blocking helpers query the provider on the calling thread and close their cursor before
 * returning. The local file Uri travels as its string form in both the table and the parcel.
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

import java.util.ArrayList;

/**
 * Data Object for a Dropbox Attachment
 */
public class DropboxAttachment implements Parcelable
{
	private long id;
	private String name;
	private String contentUrl;
	/**
	 * Set to true by createAttachment; stored as 1 or 0 in both the table and the parcel, and read
	 * back as true only for exactly 1.
	 */
	private boolean isDirty;
	private Uri localFilePath;

	public static DropboxAttachment createAttachment(String attachmentName, Uri localPath)
	{
		DropboxAttachment attachment = new DropboxAttachment();

		// Negative temporary id marks a locally created attachment
		attachment.id = -System.currentTimeMillis();
		attachment.name = attachmentName;
		attachment.contentUrl = null;
		attachment.isDirty = true;
		attachment.localFilePath = localPath;

		return attachment;
	}

/**
 * Content Provider Contract
 */
public static class DropboxAttachmentContract implements BaseColumns, DropboxAttachmentColumns
{
	public static final String TABLE_NAME             = "DropboxAttachment";
	public static final String CONTENT_PATH           = "dropboxAttachment";
	public static final String CONTENT_TYPE_DIR       = "vnd.android.cursor.dir/vnd.pearson.api." + CONTENT_PATH;
	public static final String CONTENT_TYPE_ITEM      = "vnd.android.cursor.item/vnd.pearson.api." + CONTENT_PATH;
	public static final Uri    CONTENT_URI            = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();

	/**
	 * Returns the content Uri for a list of dropbox attachments for the specified course
	 */
	public static Uri contentUriForCourse(long course, long basketId, long messageId)
	{
		// All three ids become query parameters on the flat content Uri, e.g. course 5, basket 9
		// and message 12 give
		// .../dropboxAttachment?attachmentCourseId=5&attachmentParentBasketId=9&attachmentParentMessageId=12.
		return CONTENT_URI.buildUpon()
			.appendQueryParameter(ATTACHMENT_COURSE_ID, String.valueOf(course))
			.appendQueryParameter(ATTACHMENT_PARENT_BASKET_ID, String.valueOf(basketId))
			.appendQueryParameter(ATTACHMENT_PARENT_MESSAGE_ID, String.valueOf(messageId))
			.build();
	}

	/**
	 * With SQLite's ON CONFLICT REPLACE, inserting a row whose course, message, basket and
	 * attachment ids all match an existing row deletes that row and stores the new one, so
	 * re-inserting an attachment updates it instead of failing.
	 */
	public static final String SQL_CREATE_TABLE =
	"CREATE TABLE " +
	TABLE_NAME + " (" +
	_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	ATTACHMENT_ID + " INTEGER, " +
	ATTACHMENT_NAME + " STRING, " +
	ATTACHMENT_CONTENT_URL + " STRING, " +
	ATTACHMENT_COURSE_ID + " INTEGER, " +
	ATTACHMENT_PARENT_BASKET_ID + " INTEGER, " +
	ATTACHMENT_PARENT_MESSAGE_ID + " INTEGER, " +
	ATTACHMENT_IS_DIRTY  + " INTEGER, " +
	ATTACHMENT_LOCAL_PATH  + " STRING, " +
	"UNIQUE(" + ATTACHMENT_COURSE_ID + "," + ATTACHMENT_PARENT_MESSAGE_ID + "," +
	ATTACHMENT_PARENT_BASKET_ID + "," + ATTACHMENT_ID + ")ON CONFLICT REPLACE)";

	/**
	 * ContentValues version of the passed attachment
	 */
	public static ContentValues getContentValues(DropboxAttachment dropboxAttachment, long course, long basketId, long messageId)
	{
		// The course, basket and message ids come from the arguments because the attachment object
		// does not hold them; together with the attachment id they form the unique key.
		ContentValues cv = new ContentValues();
		cv.put(ATTACHMENT_ID, dropboxAttachment.id);
		cv.put(ATTACHMENT_NAME, dropboxAttachment.name);
		cv.put(ATTACHMENT_CONTENT_URL, dropboxAttachment.contentUrl);
		cv.put(ATTACHMENT_COURSE_ID, course);
		cv.put(ATTACHMENT_PARENT_BASKET_ID, basketId);
		cv.put(ATTACHMENT_PARENT_MESSAGE_ID, messageId);
		cv.put(ATTACHMENT_IS_DIRTY, dropboxAttachment.isDirty ? 1 : 0);
		Uri localFilePath = dropboxAttachment.getLocalFilePath();
		// A null local path is stored as SQL NULL, which fromCursor turns back into a null Uri.
		cv.put(ATTACHMENT_LOCAL_PATH, localFilePath == null ? null : localFilePath.toString());

		return cv;
	}

	public static final String[] ALL_COLUMNS =
	{
	_ID,
	ATTACHMENT_ID,
	ATTACHMENT_NAME,
	ATTACHMENT_CONTENT_URL,
	ATTACHMENT_COURSE_ID,
	ATTACHMENT_PARENT_BASKET_ID,
	ATTACHMENT_PARENT_MESSAGE_ID,
	ATTACHMENT_IS_DIRTY,
	ATTACHMENT_LOCAL_PATH
	};

	public static DropboxAttachment fromCursor(Cursor cursor)
	{
		DropboxAttachment dropboxAttachment = new DropboxAttachment();
		// Columns are found by name, so any cursor passed here must carry every column read below,
		// as ALL_COLUMNS does; the row's _ID is not copied into the object.
		dropboxAttachment.id = cursor.getLong(cursor.getColumnIndex(ATTACHMENT_ID));
		dropboxAttachment.name = cursor.getString(cursor.getColumnIndex(ATTACHMENT_NAME));
		dropboxAttachment.contentUrl = cursor.getString(cursor.getColumnIndex(ATTACHMENT_CONTENT_URL));
		dropboxAttachment.isDirty = cursor.getInt(cursor.getColumnIndex(ATTACHMENT_IS_DIRTY)) == 1;
		//Convert to Uri
		String localPath = cursor.getString(cursor.getColumnIndex(ATTACHMENT_LOCAL_PATH));
		dropboxAttachment.localFilePath = localPath == null ? null : Uri.parse(localPath);

		return dropboxAttachment;
	}

	/**
	 * Blocking helper to query for all attachments for the passed message id
	 * @param context - the current context
	 * @param messageId - the message id for the attachements
	 */
	public static ArrayList<DropboxAttachment> blockingGetAttachmentsForMessage(Context context, long messageId)
	{
		ContentResolver resolver = context.getContentResolver();
		// Filters on the parent message id alone, so every attachment with that message id is
		// returned whatever its course or basket.
		Cursor cursor = resolver.query(CONTENT_URI,
		ALL_COLUMNS,
		DropboxAttachmentColumns.ATTACHMENT_PARENT_MESSAGE_ID + " = ?",
		new String[]{String.valueOf(messageId)},
		null);

		// Presized to the row count; no matching rows yield an empty list.
		ArrayList<DropboxAttachment> attachments = new ArrayList<DropboxAttachment>(cursor.getCount());

		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
		{
			attachments.add(DropboxAttachment.DropboxAttachmentContract.fromCursor(cursor));
		}

		cursor.close();
		return attachments;
	}

	/**
	 * Blocking helper to retrieve the attachment for an attachmentId
	 * @param context - the current context
	 * @param id - the attachment id for the attachment
	 */
	public static DropboxAttachment blockingGetAttachmentForAttachment(Context context, long id)
	{
		DropboxAttachment attachment = null;
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(CONTENT_URI, ALL_COLUMNS, ATTACHMENT_ID + " =?", new String[]{String.valueOf(id)}, null);

		// Returns null when no row matches; if several rows share the attachment id under
		// different course, basket or message ids, only the first is used.
		if (cursor.moveToFirst()) {
			attachment = (fromCursor(cursor));
		}
		cursor.close();
		return attachment;
	}
}

/**
 * The SQL schema, ContentValues keys and cursor lookups all use these strings, so renaming one
 * changes the table layout.
 */
public interface DropboxAttachmentColumns
{
	public static final String ATTACHMENT_ID               = "attachmentId";
	public static final String ATTACHMENT_NAME             = "attachmentName";
	public static final String ATTACHMENT_CONTENT_URL      = "attachmentContentUrl";
	public static final String ATTACHMENT_COURSE_ID        = "attachmentCourseId";
	public static final String ATTACHMENT_PARENT_BASKET_ID = "attachmentParentBasketId";
	public static final String ATTACHMENT_PARENT_MESSAGE_ID = "attachmentParentMessageId";
	public static final String ATTACHMENT_IS_DIRTY			= "attachmentIsDirty";
	public static final String ATTACHMENT_LOCAL_PATH		= "attachmentLocalPath";

}

public long getId()
{
	return id;

}

public void setId(long id)
{
	this.id = id;
}

public String getName()
{
	return name;

}

public void setName(String name)
{
	this.name = name;
}

public String getContentUrl()
{
	return contentUrl;
}

public void setContentUrl(String contentUrl)
{
	this.contentUrl = contentUrl;
}

public boolean isDirty()
{
	return isDirty;
}

public void setDirty(boolean dirty)
{
	this.isDirty = dirty;
}

public Uri getLocalFilePath()
{
	return localFilePath;
}

public void setLocalFilePath(Uri filePath)
{
	this.localFilePath = filePath;
}

	public DropboxAttachment()
	{
	}

	/**
	 * Reads fields in the exact order writeToParcel writes them. The local Uri is carried in its
	 * full string form, and a null path stays null.
	 */
	public DropboxAttachment(Parcel in)
	{
		this.id = in.readLong();
		this.name = in.readString();
		this.contentUrl = in.readString();
		isDirty = in.readInt() == 1;
		String localPath = in.readString();
		localFilePath = localPath == null ? null : Uri.parse(localPath);
	}

@Override
public int describeContents()
{
	return 0;
}

	/**
	 * Writes fields in the order the Parcel constructor reads them; a new field must go at the
	 * same position in both.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
		{
			out.writeLong(this.id);
			out.writeString(this.name);
			out.writeString(this.contentUrl);
			out.writeInt(isDirty ? 1 : 0);
			out.writeString(getLocalFilePath() == null ? null : getLocalFilePath().toString());
		}

		/**
		 * Android rebuilds attachments from a parcel through this public static CREATOR field.
		 */
		public static final Parcelable.Creator<DropboxAttachment> CREATOR = new Parcelable.Creator<DropboxAttachment>()
		{

			@Override
			public DropboxAttachment createFromParcel(Parcel source)
		{
		return new DropboxAttachment(source);
	}

	@Override
	public DropboxAttachment[] newArray(int size)
	{
		return new DropboxAttachment[size];
	}
};
}
