package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;
import com.tack.android.util.QueryArgs;

/**
 * Description for a thread
 *
 */
public class DiscussionThread implements Parcelable{

	/**
	 * Column names shared by the thread table and its contract.
	 */
	public interface DiscussionThreadColumns{
		/** The id of the thread */
		public static final String THREAD_ID = "discussionThreadId";
		/** The descriptive text for the thread */
		public static final String THREAD_INTRO_TEXT = "discussionIntroductoryText";
		/** The course id the thread originates from */
		public static final String THREAD_COURSE_ID = "discussionThreadCourseId";
	}
	
	// Parcelable implementation
	public static final Parcelable.Creator<DiscussionThread> CREATOR = 
		new Parcelable.Creator<DiscussionThread>() {
			public DiscussionThread createFromParcel(Parcel in) {
				return new DiscussionThread (in);
			}

			public DiscussionThread[] newArray(int size) {
				return new DiscussionThread[size];
			}
		};
		
	// Used by Parcelable
	public int describeContents() {
		return 0;
	}
	
	long id;
	String introductoryText;
	
	/**
	 * Gets the id of a thread. 
	 * @return
	 */ 
	public long getId() {
		return id;
	}
	/**
	 * Sets the id of a thread
	 * @param id Id for the thread
	 */
	public void setId(long id) {
		this.id = id;
	}
	/**
	 * Gets the introductory text to display in thread view
	 * @return Introductory text
	 */
	public String getIntroductoryText() {
		return introductoryText;
	}
	
	/**
	 * Sets the introductory text for the thread
	 * @param introductoryText Introductory text for the thread
	 */
	public void setIntroductoryText(String introductoryText) {
		this.introductoryText = introductoryText;
	}
	
	
	public DiscussionThread() {
	}

	/**
	 * Constructor for Parcel to create a DiscussionThread, do not use explicitly use this constructor
	 * @param in A parcel
	 */
	public DiscussionThread(Parcel in) {
		// Reads in the same order as writeToParcel writes. The course id is not parcelled because
		// the object holds no course id.
		id = in.readLong();
		introductoryText = in.readString();
	}

	public void  writeToParcel (Parcel dest,  int flags) {
		dest.writeLong(id);
		dest.writeString(introductoryText);
	}
	
	/**
	 * Contract class for interacting with the content provider.
	 * Unless you are modifying this file, you should only interact with the fields within this contract. 
	 */
	public static class DiscussionThreadContract implements BaseColumns, DiscussionThreadColumns{
		/**
		 * '#' is the UriMatcher wildcard for a numeric segment. Concrete URIs come from
		 * buildContentUri instead.
		 */
		public static final String CONTENT_PATH ="courses/#/threadedDiscussions.json";
		/** Mime type for a set of threads*/
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.discussionThread";
		/** Mime type for a single thread*/
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.discussionThread";
		/** SqLite database name */
		public static final String TABLE_NAME = "DiscussionThread";
		
		/** Used to create the discussion thread table*/
		public static final String SQL_CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME + " ("
				+ BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ THREAD_ID +" INTEGER, "
				+ THREAD_INTRO_TEXT+" STRING, "
				+ THREAD_COURSE_ID +" INTEGER, "
				+" UNIQUE(" + THREAD_ID + ", " + THREAD_COURSE_ID + ") ON CONFLICT REPLACE)"; 
		
		
		/**
		 * Builds a content uri for getting all discussion threads in a course
		 * @param courseId A valid course ID
		 * @return A content uri all threads
		 */
		public static Uri buildContentUri(String courseId){
			// For example, courseId "42" gives
			// BASE_CONTENT_URI/courses/42/threadedDiscussions.json.
			return PearsonContracts.BASE_CONTENT_URI.buildUpon()
				.appendPath("courses")
				.appendPath(courseId)
				.appendPath("threadedDiscussions.json")
				.build();
		}
		
		/**
		 * Builds a content uri for getting a single discussion thread in a course
		 * @param courseId A valid course ID
		 * @param threadId A valid threadId
		 * @return A content uri for a single thread 
		 */
		public static Uri buildContentUri(String courseId, String threadId){
			return PearsonContracts.BASE_CONTENT_URI.buildUpon()
				.appendPath("courses")
				.appendPath(courseId)
				.appendPath("threadedDiscussions.json")
				.appendPath(threadId)
				.build();
		}
		
		/**
		 * Builds a ContentValues object for a thread ready to be inserted into the database
		 * @param thread The thread to convert into content values
		 * @param courseId The course the thread came from 
		 * @return Content values for the table 
		 */
		public static ContentValues getContentValues(DiscussionThread thread, long courseId) {
			ContentValues values = new ContentValues();
			values.put(THREAD_ID, thread.id);
			values.put(THREAD_INTRO_TEXT, thread.introductoryText);
			// The course id comes from the argument because the thread object does not hold one.
			values.put(THREAD_COURSE_ID, courseId);
			
			return values;
		}
		
		/**
		 * Converts a cursor into an in memory object
		 * @param cursor Cursor for a thread
		 * @return Instance of the a thread 
		 */
		public static DiscussionThread fromCursor(Cursor cursor){
			DiscussionThread dcT = new DiscussionThread();
			// The thread's course id column is not read back into the object.
			dcT.id = cursor.getLong(cursor.getColumnIndex(THREAD_ID));
			dcT.introductoryText = cursor.getString(cursor.getColumnIndex(THREAD_INTRO_TEXT));
			
			return dcT;
		}
		
		/** Convenience array of all columns*/
		public static final String[] ALL_COLUMNS = new String[] {
			_ID,
			THREAD_ID,
			THREAD_INTRO_TEXT,
			THREAD_COURSE_ID,
		};
		
		
		
		
		public static QueryArgs generateQueryArgs(String courseId){
			// The course id appears both as a URI path segment and as the selection argument bound
			// to the course id column.
			QueryArgs qa = new QueryArgs(buildContentUri(courseId),
							ALL_COLUMNS,
							THREAD_COURSE_ID+"=?",
							new String[]{courseId},
							null);
			
			return qa;
		}
		
		/**
		 * Builds a query args object for a single thread
		 * @param courseId A valid course Id
		 * @param threadId A valid thread Id
		 * @return
		 */
		public static QueryArgs generateQueryArgsForSingleThread(String courseId, String threadId){
			QueryArgs qa = new QueryArgs(buildContentUri(courseId, threadId), 
							ALL_COLUMNS, 
							THREAD_COURSE_ID+"=? AND "+THREAD_ID+"=?", 
							new String[]{courseId, threadId}, 
							null);
			return qa;
		}
		
		//Tables for the join query.  If columns are appearing multiple times, be explicit about the table they are coming from
		private static final String JOIN_TABLES = TABLE_NAME+ " LEFT OUTER JOIN "+
				"CourseItem ON (" +
				TABLE_NAME+"."+THREAD_ID+"= CourseItem.courseItemId) AND (" +
				TABLE_NAME+"."+THREAD_COURSE_ID+" = CourseItem.courseItemCourseId) "+
				
				"LEFT OUTER JOIN CourseMenuItem ON (" +
				"CourseItem.courseItemRefId = CourseMenuItem.courseMenuItemId) AND (" +
				"CourseItem.courseItemCourseId = CourseMenuItem.courseMenuItemCourseId)";
		
		/**
		 * Every column is table-qualified because both joined tables carry course id columns. The
		 * thread's _ID is aliased back to _id so cursor consumers that look up _id still find it.
		 */
		public static final String[] ALL_COLUMNS_JOIN = new String[]{
			TABLE_NAME+"."+BaseColumns._ID+" AS "+BaseColumns._ID,
			TABLE_NAME+"."+THREAD_ID,
			TABLE_NAME+"."+THREAD_INTRO_TEXT,
			TABLE_NAME+"."+THREAD_COURSE_ID,
			"CourseItem.courseItemContentType",
			"CourseItem.courseItemCourseId",
			"CourseItem.courseItemDisplayTitle",
			"CourseItem.courseItemHeader",
			"CourseItem.courseItemId",
			"CourseItem.courseItemRefId",
			"CourseItem.courseItemScope",
			"CourseItem.courseItemTitle",
			"CourseMenuItem.courseMenuItemCourseId",
			"CourseMenuItem.courseMenuItemId",
			"CourseMenuItem.courseMenuItemIsDefault",
			"CourseMenuItem.courseMenuItemIsVisible",
			"CourseMenuItem.courseMenuItemlastModified",
			"CourseMenuItem.courseMenuItemLevel",
			"CourseMenuItem.courseMenuItemSubMenuId",
			"CourseMenuItem.courseMenuItemTitle",
			"CourseMenuItem.courseMenuItemDisposition",
			"CourseMenuItem.courseMenuItemFullParentTitle",
			"CourseMenuItem.courseMenuItemChildCount",
			"CourseMenuItem.courseMenuItemVisibleChildCount",
			"CourseMenuItem.courseMenuItemOrder",
			"CourseMenuItem.courseMenuItemParentId",
			"CourseMenuItem.courseMenuItemHref",
			"CourseMenuItem.courseMenuItemSubmenuItemsHref",
			"CourseMenuItem.courseMenuItemParentMenuId",
			"CourseMenuItem.courseMenuItemToolName",
			"CourseMenuItem.courseMenuItemRelatedCourseItemId",
			"CourseMenuItem.courseMenuItemRelatedCourseItemIsDiscussion",
			"CourseMenuItem.courseMenuItemRelatedCourseItemIsExam"
		};
		/**
		 * Builds a query using a join to retrieve the course item information for a discussion thread.
		 * @param p_selection The where clause you want to use to refine the choice of parents.  Use ? for any search terms
		 * @return A query using a join that includes courseItem information
		 */
		public static String buildJoinQuery(String p_selection){
			
			// Builds SQL text only, with DISTINCT and no grouping, ordering or limit. Any '?' in
			// p_selection must be bound by the caller when it runs the query. A null selection
			// produces no WHERE clause.
			return SQLiteQueryBuilder.buildQueryString(
					true, 
					JOIN_TABLES, 
					ALL_COLUMNS_JOIN, 
					p_selection, 
					null, 
					null, 
					null, 
					null);
		}
		
	}
	
}
