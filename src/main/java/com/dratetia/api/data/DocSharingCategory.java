package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;

public class DocSharingCategory implements Parcelable{
	private long id;
	private String title;
	private long courseId;	
	
	public DocSharingCategory(){}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getCourseId() {
		return courseId;
	}

	public void setCourseId(long courseId) {
		this.courseId = courseId;
	}
	
	/**
	 * Constructor for use by Parcel only
	 * @param in
	 */
	public DocSharingCategory(Parcel in)
	{
		// Reads in the order writeToParcel writes: id, courseId, then title.
		this.id = in.readLong();
		this.courseId = in.readLong();
		this.title = in.readString();		
	}
	
	public static final Parcelable.Creator<DocSharingCategory> CREATOR = 
		new Parcelable.Creator<DocSharingCategory>() {

			@Override
			public DocSharingCategory createFromParcel(Parcel in) {
				return new DocSharingCategory(in);
			}

			@Override
			public DocSharingCategory[] newArray(int size) {
				return new DocSharingCategory[size];
			}
		};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// This order must match the Parcel constructor.
		dest.writeLong(id);
		dest.writeLong(courseId);
		dest.writeString(title);
		
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Contract class for interacting with the content provider.
	 * Unless you are modifying this file, you should only interact with the fields within this contract. 
	 */
	public static class DocSharingCategoryContract implements BaseColumns, DocSharingCategoryColumns{
		public static final String CONTENT_PATH = "docSharingCategories";
		
		/** Uri for the content provider*/
		public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();
		
		/** Mime type for the content of a category*/
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.docSharingCategory";

		/** Mime type for a set of categories*/
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.docSharingCategory";

		/** SqLite database name */
		public static final String TABLE_NAME = "DocSharingCategories";
		
		/** Used to create the DocSharingCategories table*/
		public static final String SQL_CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME + " ("+ BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
			CATEGORY_ID + " STRING, " + 
			TITLE + " STRING, " + 
			COURSE_ID + " INTEGER, " + 
			"UNIQUE ("+				
				CATEGORY_ID + ", " + 
				COURSE_ID + ") ON CONFLICT REPLACE)";				
		
		/** Convenience array of all columns*/
		public static final String[] ALL_COLUMNS = new String[] {
			BaseColumns._ID,
			CATEGORY_ID,
			TITLE,
			COURSE_ID
		};
		
		/**
		 * Builds a content uri for a specific course
		 * @param p_courseId
		 * @return Uri for course specific categories.
		 */
		public static Uri contentUriForCourse(long p_courseId){
			// The course id appears both as a path segment and as a query parameter. For example,
			// 7 gives .../docSharingCategories/courses/7?courseId=7.
			return DocSharingCategoryContract.CONTENT_URI.buildUpon().appendPath("courses").appendPath(String.valueOf(p_courseId)).appendQueryParameter(COURSE_ID, String.valueOf(p_courseId)).build();
		}
		
		public static ContentValues getContentValues(DocSharingCategory docSharingCategory, long mCourseId) {
			ContentValues values = new ContentValues();
			
			values.put(CATEGORY_ID, docSharingCategory.id);
			values.put(TITLE, docSharingCategory.title);
			// The course id comes from the argument, not from the category's own courseId field.
			values.put(COURSE_ID, mCourseId);

			return values;
		}
		
		/**
		 * Instantiates a new DocSharingCategory using a cursor from the database.
		 * @param p_cursor Database cursor
		 * @return DocSharingCategory object
		 */
		public static DocSharingCategory fromCursor(Cursor p_cursor){

			// The cursor must include CATEGORY_ID, TITLE and COURSE_ID, e.g. by querying with
			// ALL_COLUMNS.
			DocSharingCategory docSharingCategory = new DocSharingCategory();
					
			docSharingCategory.id = p_cursor.getLong(p_cursor.getColumnIndex(CATEGORY_ID));
			docSharingCategory.title = p_cursor.getString(p_cursor.getColumnIndex(TITLE));
			docSharingCategory.courseId = p_cursor.getLong(p_cursor.getColumnIndex(COURSE_ID));

			return docSharingCategory;
		}		
 	}
	
	public interface DocSharingCategoryColumns{

		public static final String CATEGORY_ID = "categoryId";
		public static final String TITLE = "title";
		public static final String COURSE_ID = "courseId";
		
	}
}
