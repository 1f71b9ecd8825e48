/*
 * Models a comment on a blog entry and maps it to the "ShareComment" table, where the author is
 * stored only by affinity id. createCommentPost builds a new comment locally with a time-based id
 * and the dirty flag set. getContentValues writes that flag as 1 or 0 in the "dirty" column. Rows
 * are read through a LEFT OUTER JOIN with the User table, so fromCursor expects a row produced
 * with ALL_COLUMNS_JOIN and rebuilds the author from the joined User columns.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dratetia.api.provider.DirtyColumns;
import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.UriUtil;
import com.tack.android.util.QueryArgs;

import java.util.Calendar;

public class ShareComment {


	private String id;
	private String blogEntryId;
	private String blogId;
	private long createdAt;
	private User author;
	private String content;
	private int version;
	private Boolean isDirty = false;
	/**
	 * Starts the comment at version 0 and marked dirty. Both the id and createdAt come from
	 * System.currentTimeMillis() in two separate calls, so the id is the creation time as decimal
	 * text and may differ from createdAt by a millisecond.
	 */
	public static ShareComment createCommentPost(String comment, String blogEntryId,
			String blogId, User author) {
		ShareComment shareComment = new ShareComment();
		shareComment.setContent(comment);
		shareComment.setAuthor(author);
		shareComment.createdAt = System.currentTimeMillis();
		shareComment.blogEntryId = blogEntryId;
		shareComment.version = 0;
		shareComment.blogId = blogId;
		shareComment.id = String.valueOf(System.currentTimeMillis());
		shareComment.setIsDirty(true);
		return shareComment;
	}
	
	public ShareComment() {
	}
	
	public String getBlogEntryId() {
		return blogEntryId;
	}
	public void setBlogEntryId(String blogEntryId) {
		this.blogEntryId = blogEntryId;
	}
	public User getAuthor() {
		return author;
	}
	public void setAuthor(User author) {
		this.author = author;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public String getBlogId() {
		return blogId;
	}
	public void setBlogId(String blogId) {
		this.blogId = blogId;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	/**
	 * Stores only the calendar's epoch milliseconds; the calendar's time zone is not kept.
	 */
	public void setCreatedAt(Calendar createdAtCalendar) {
		this.createdAt = createdAtCalendar.getTimeInMillis();
	}
	
	public void setIsDirty(Boolean isDirty){
		this.isDirty = isDirty;
	}

	public Boolean getIsDirty(){
		return isDirty;
	}

	public interface ShareCommentColumns {
		String COMMENT_BLOG_ENTRY_ID = "commentBlogEntryId";
		String COMMENT_AUTHOR_ID = "commentAuthorId";
		String COMMENT_CONTENT = "commentContent";
		String COMMENT_VERSION = "commentVersion";
		String COMMENT_BLOG_ID = "commentBlogId";
		String COMMENT_CREATED_AT_DATE = "commentCreatedAtDate";
		String COMMENT_ID = "commentId";
	}

	public static class ShareCommentContract implements BaseColumns, ShareCommentColumns, DirtyColumns {

		public static final String TABLE_NAME = "ShareComment";
		/**
		 * COMMENT_ID is UNIQUE, so each comment id has at most one row. createdAt is stored as
		 * epoch milliseconds and "dirty" as 0 or 1.
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ COMMENT_ID + " STRING UNIQUE, "
				+ COMMENT_BLOG_ENTRY_ID + " STRING, "
				+ COMMENT_AUTHOR_ID + " STRING, "
				+ COMMENT_CONTENT + " STRING, "
				+ COMMENT_VERSION + " INTEGER, "
				+ COMMENT_BLOG_ID + " STRING, "
				+ COMMENT_CREATED_AT_DATE + " LONG, "
				+ "dirty" + " INTEGER"
				+ ")";
		
		public static final String CONTENT_PATH = "shareComment";
		public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api." + CONTENT_PATH;
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api." + CONTENT_PATH;

		public static final String[] ALL_COLUMNS = {
			_ID,
			COMMENT_BLOG_ENTRY_ID,
			COMMENT_AUTHOR_ID,
			COMMENT_CONTENT,
			COMMENT_VERSION,
			COMMENT_BLOG_ID,
			COMMENT_CREATED_AT_DATE,
			COMMENT_ID,
		};

		/**
		 * Columns are qualified with table names because the join also brings in User. _ID is
		 * aliased back to the plain "_id" so the result column keeps that name. "dirty" is
		 * included here because fromCursor reads it.
		 */
		public static final String[] ALL_COLUMNS_JOIN = {
			TABLE_NAME + "." + _ID + " AS " + _ID, 
			TABLE_NAME + "." + COMMENT_BLOG_ENTRY_ID, 
			TABLE_NAME + "." + COMMENT_AUTHOR_ID, 
			TABLE_NAME + "." + COMMENT_BLOG_ID,
			TABLE_NAME + "." + COMMENT_CONTENT, 
			TABLE_NAME + "." + COMMENT_CREATED_AT_DATE, 
			TABLE_NAME + "." + COMMENT_ID, 
			TABLE_NAME + "." + COMMENT_VERSION,
			TABLE_NAME + "." + "dirty",
			
			"User.userId",
			"User.affinityId",
			"User.avatar",
			"User.firstname",
			"User.lastname",
			"User.sharingCount",
			"User.followedCount",
			"User.followerCount",
			"User.groupCount",
			"User.roleType",
			"User.username",
			"User.email",
			"User.clientString"
		};

		/**
		 * Ascending creation time puts the oldest comment first.
		 */
		private static final String DEFAULT_SORT = COMMENT_CREATED_AT_DATE  + " ASC";
		/**
		 * The LEFT OUTER JOIN keeps comments whose author id matches no User.affinityId, with the
		 * User columns null on those rows. The join key matches what getContentValues stores as
		 * the author id.
		 */
		private static final String JOIN_TABLES = TABLE_NAME + 
				 " LEFT OUTER JOIN User ON (" + 
				 TABLE_NAME + "." + COMMENT_AUTHOR_ID + " = User.affinityId)";


		/**
		 * A null author is stored as an empty author id. isDirty is unboxed to produce 1 or 0, so
		 * it must not be null here. _ID is left out so the database assigns it.
		 */
		public static ContentValues getContentValues(ShareComment comment) {
			ContentValues cv = new ContentValues();
			cv.put(COMMENT_BLOG_ENTRY_ID, comment.blogEntryId);
			cv.put(COMMENT_AUTHOR_ID, comment.author != null ? comment.author.getAffinityId(): "");
			cv.put(COMMENT_CONTENT, comment.content);
			cv.put(COMMENT_VERSION, comment.version);
			cv.put(COMMENT_BLOG_ID, comment.blogId);
			cv.put(COMMENT_ID, comment.id);
			cv.put(COMMENT_CREATED_AT_DATE, comment.createdAt);
			cv.put("dirty", comment.isDirty ? 1:0);
			return cv;
		}


		/**
		 * Reads the cursor's current row by column name and passes the same cursor to
		 * User.UserContract.fromCursor for the author. The row must therefore carry the joined
		 * User columns, as ALL_COLUMNS_JOIN supplies. isDirty is true only when the stored value
		 * is exactly 1.
		 */
		public static ShareComment fromCursor(Cursor cursor) {
			ShareComment comment = new ShareComment();
			comment.blogEntryId = cursor.getString(cursor.getColumnIndex(COMMENT_BLOG_ENTRY_ID));
			comment.author = User.UserContract.fromCursor(cursor);
			comment.content = cursor.getString(cursor.getColumnIndex(COMMENT_CONTENT));
			comment.version = cursor.getInt(cursor.getColumnIndex(COMMENT_VERSION));
			comment.blogId = cursor.getString(cursor.getColumnIndex(COMMENT_BLOG_ID));
			comment.id = cursor.getString(cursor.getColumnIndex(COMMENT_ID));
			comment.createdAt = cursor.getLong(cursor.getColumnIndex(COMMENT_CREATED_AT_DATE));
			comment.isDirty = cursor.getInt(cursor.getColumnIndex("dirty")) == 1;
			return comment;
		}

		/**
		 * whereClause goes into the SQL text as given, with no argument binding. The query is
		 * DISTINCT over the join, sorted by DEFAULT_SORT, with no grouping, having or limit.
		 */
		public static String buildJoinQuery(String whereClause) {
			return SQLiteQueryBuilder.buildQueryString(true, JOIN_TABLES, ALL_COLUMNS_JOIN, whereClause, null, null ,DEFAULT_SORT, null);
		}
		
		/**
		 * Filters on the blog entry id twice: as a URI query parameter and as the bound selection
		 * "commentBlogEntryId=?". The URI is then passed through UriUtil.addForceSync, and results
		 * use DEFAULT_SORT.
		 */
		public static QueryArgs getQueryArgs(String shareId) {
			Uri uri = CONTENT_URI.buildUpon().appendQueryParameter(COMMENT_BLOG_ENTRY_ID, shareId).build();
			return new QueryArgs(UriUtil.addForceSync(uri), ALL_COLUMNS, COMMENT_BLOG_ENTRY_ID + "=?", new String[] { shareId }, DEFAULT_SORT);
		}
	}
}
