/*
 * CourseItem holds one course entry, filled either from the item form, the reference form, or by
 * hand through its setters, and CourseItemContract maps it to and from a SQLite table row. setItem
 * and setItemReference copy fields out of the private nested holders and set a flag marking which
 * form was seen. getContentValues turns an object plus a caller-supplied course id into a row,
 * deriving the content href from the links. fromCursor rebuilds an object from a row, but it does
 * not restore links, the course id or the form flags.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;

import java.util.List;

/*
 * Data class that holds course item information.
 * Course items may be direct data objects (Item) or references (ItemReference).
 */
public class CourseItem {
	
	
	
	//Properties
		private long id;
		/**
		 * Header, display title, content type, title and links come from the item form via
		 * setItem; refId and scope come from the reference form.
		 */
		private String header;
		private String displayTitle;
		private String contentType;
		private String title;
		private List <Link> links;
		private long refId;
		private String scope; 
		/**
		 * These flags are set to true by setItem or setItemReference and no shown code resets
		 * them, so both can end up true on one object.
		 */
		private boolean item;
		private boolean itemReference;
		/**
		 * Only setContentHREF assigns this field, as fromCursor does; getContentValues ignores it
		 * and recomputes the href from the links.
		 */
		private String contentHREF;
			
	//"Nested" object classes
		private class ItemReference {
			/**
			 * The reference id is an int here and is widened to the outer long refId when copied.
			 */
			private int refId;
			private String scope;
			
			/**
			 * As a non-static inner class, ItemReference (and Item below) can only be constructed
			 * with an enclosing CourseItem instance.
			 */
			public ItemReference () {};
			
			public int getRefId() {
				return refId;
			}

			public void setRefId(int refId) {
				this.refId = refId;
			}

			public String getScope() {
				return scope;
			}

			public void setScope(String scope) {
				this.scope = scope;
			}
			
		}
		
		private class Item {
			private long id;
			private String header;
			private String displayTitle;
			private String contentType;
			private String title;
			private List <Link> links;
			
			public Item () {};
	
			public String getHeader() {
				return header;
			}
	
			public void setHeader(String header) {
				this.header = header;
			}
			
			public String getDisplayTitle() {
				return displayTitle;
			}
	
			public void setDisplayTitle(String displayTitle) {
				this.displayTitle = displayTitle;
			}
	
			public long getId() {
				return id;
			}
	
			public void setId(long id) {
				this.id = id;
			}
	
			public String getContentType() {
				return contentType;
			}
	
			public void setContentType(String contentType) {
				this.contentType = contentType;
			}
			
			public String getTitle() {
				return title;
			}
		
			public void setTitle(String title) {
				this.title = title;
			}
			
			public List <Link> getLinks() {
				return links;
			}
			
			public void setLinks(List <Link> links) {
				this.links = links;
			}
			
		}
		/**
		 * Copies only the reference fields; any item data already on this object is left as it
		 * was.
		 */
		public void setItemReference (ItemReference itemReference) {
			this.refId = itemReference.refId;
			this.scope = itemReference.scope;
			this.itemReference = true;
		}
		
		/**
		 * The links field ends up pointing to the same List object as the holder's, so later
		 * changes to that list show through here.
		 */
		public void setItem (Item item) {
			this.id = item.id;
			this.header = item.header;
			this.displayTitle = item.displayTitle;
			this.contentType = item.contentType;
			this.title = item.title;
			this.links = item.links;
			this.item = true;
		}
		
	//Methods
			public String getHeader() {
				return header;
			}
	
			public void setHeader(String header) {
				this.header = header;
			}
			
			public String getDisplayTitle() {
				return displayTitle;
			}
	
			public void setDisplayTitle(String displayTitle) {
				this.displayTitle = displayTitle;
			}
	
			public long getId() {
				return id;
			}
	
			public void setId(long id) {
				this.id = id;
			}
	
			public String getContentType() {
				return contentType;
			}
	
			public void setContentType(String contentType) {
				this.contentType = contentType;
			}
			
			/**
			 * contentType must be non-null or this throws; the match is case-sensitive, so
			 * "thread" gives false.
			 */
			public boolean isDiscussionItem () {
				//Discussion item content type is listed as "THREAD"
				if (this.contentType.equals("THREAD")) {
					return true;
				} else {
					return false;
				}
			}
			
			/**
			 * Same rule as isDiscussionItem: a null contentType throws, and only the exact string
			 * "IQT" gives true.
			 */
			public boolean isExamItem () {
				//Exam item content type is listed as "IQT"
				if (this.contentType.equals("IQT")) {
					return true;
				} else {
					return false;
				}
			}
			public String getTitle() {
				return title;
			}
		
			public void setTitle(String title) {
				this.title = title;
			}
			
			public List <Link> getLinks() {
				return links;
			}
			
			public void setLinks(List <Link> links) {
				this.links = links;
			}

			public long getRefId() {
				return refId;
			}

			public void setRefId(long refId) {
				this.refId = refId;
			}

			public String getScope() {
				return scope;
			}

			public void setScope(String scope) {
				this.scope = scope;
			}

			public String getContentHREF() {
				return contentHREF;
			}

			public void setContentHREF(String contentHREF) {
				this.contentHREF = contentHREF;
			}
	
	public static class CourseItemContract implements CourseItemColumns, BaseColumns {
		
		public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath("courseItem").build();
		
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.courseItem";
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.courseItem";
		
		public static final String CONTENT_PATH = "courseItem";
		
		public static final String TABLE_NAME = "CourseItem";
		
		/**
		 * The UNIQUE pair with ON CONFLICT REPLACE means saving the same item id again for the
		 * same course replaces the old row, while the same item id under another course id gets
		 * its own row.
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" 
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ COURSE_ITEM_ID + " INTEGER, "
				+ COURSE_ITEM_HEADER + " STRING, " 
				+ COURSE_ITEM_DISPLAYTITLE + " STRING, " 
				+ COURSE_ITEM_CONTENTTYPE + " STRING, " 
				+ COURSE_ITEM_TITLE + " STRING, "
				+ COURSE_ITEM_REFID + " INTEGER, "
				+ COURSE_ITEM_SCOPE + " STRING, "
				+ COURSE_ITEM_COURSE_ID + " INTEGER, "
				+ COURSE_ITEM_CONTENT_HREF + " STRING, "
				+ "UNIQUE (" + COURSE_ITEM_ID + ", " + COURSE_ITEM_COURSE_ID + ") ON CONFLICT REPLACE)";
			
		public static final String[] ALL_COLUMNS = {
			_ID,  
			COURSE_ITEM_ID, 
			COURSE_ITEM_HEADER, 
			COURSE_ITEM_DISPLAYTITLE, 
			COURSE_ITEM_CONTENTTYPE, 
			COURSE_ITEM_TITLE,
			COURSE_ITEM_REFID,
			COURSE_ITEM_SCOPE,
			COURSE_ITEM_COURSE_ID,
			COURSE_ITEM_CONTENT_HREF};
		
		//Helpers
		public static Uri contentUriForUserAndCourse (String userId, String courseId) {
			// The result is CONTENT_URI with ?userId=<userId>&courseCampusId=<courseId> appended,
			// in that order.
			return CONTENT_URI.buildUpon().appendQueryParameter("userId", userId).appendQueryParameter("courseCampusId", courseId).build();
		}
		
		/**
		 * The course id is taken from the argument because CourseItem has no such field; the
		 * item's links must be non-null since getContentHrefFromLinks iterates over them.
		 */
		public static ContentValues getContentValues (CourseItem courseItem, long courseId) {
			ContentValues cv = new ContentValues();
			
			cv.put(COURSE_ITEM_ID, courseItem.getId());
			cv.put(COURSE_ITEM_HEADER, courseItem.getHeader());
			cv.put(COURSE_ITEM_DISPLAYTITLE, courseItem.getDisplayTitle());
			cv.put(COURSE_ITEM_CONTENTTYPE, courseItem.getContentType());
			cv.put(COURSE_ITEM_TITLE, courseItem.getTitle());
			cv.put(COURSE_ITEM_REFID, courseItem.getRefId());
			cv.put(COURSE_ITEM_SCOPE, courseItem.getScope());
			cv.put(COURSE_ITEM_COURSE_ID, courseId);
			cv.put(COURSE_ITEM_CONTENT_HREF, getContentHrefFromLinks(courseItem.getLinks()));
			
			return cv;
		}
		
		/**
		 * Takes the rel text after its last '/', so "a/b/content" gives "content"; with no slash
		 * lastIndexOf is -1 and the whole rel is compared, so "Content" also matches. The first
		 * match wins, and an empty list or no match returns the empty string.
		 */
		public static String getContentHrefFromLinks (List <Link> links) {
			String contentHref = "";
			
			for(Link link:links) {
				String linkType = link.getRel().substring(link.getRel().lastIndexOf('/') + 1);
				
				if (linkType.equalsIgnoreCase("content")) {
					contentHref = link.getHref();
					break;
				}
			}
			
			return contentHref;
		}

		/**
		 * Columns are looked up by name, so the cursor's projection must include every one read
		 * here; links, the course id and the form flags are not restored, leaving getLinks
		 * returning null.
		 */
		public static CourseItem fromCursor (Cursor cursor) {
			CourseItem courseItem = new CourseItem ();
			
			courseItem.setId(cursor.getLong(cursor.getColumnIndex(COURSE_ITEM_ID)));
			courseItem.setHeader(cursor.getString(cursor.getColumnIndex(COURSE_ITEM_HEADER)));
			courseItem.setDisplayTitle(cursor.getString(cursor.getColumnIndex(COURSE_ITEM_DISPLAYTITLE)));
			courseItem.setContentType(cursor.getString(cursor.getColumnIndex(COURSE_ITEM_CONTENTTYPE)));
			courseItem.setTitle(cursor.getString(cursor.getColumnIndex(COURSE_ITEM_TITLE)));
			courseItem.setRefId(cursor.getLong(cursor.getColumnIndex(COURSE_ITEM_REFID)));
			courseItem.setScope(cursor.getString(cursor.getColumnIndex(COURSE_ITEM_SCOPE)));
			courseItem.setContentHREF(cursor.getString(cursor.getColumnIndex(COURSE_ITEM_CONTENT_HREF)));
			
			return courseItem;
		}
	
	}
	
	/**
	 * The contract implements this interface so the column names can be used there unqualified.
	 */
	public interface CourseItemColumns {
		public static final String COURSE_ITEM_ID = "courseItemId";
		public static final String COURSE_ITEM_HEADER = "courseItemHeader";
		public static final String COURSE_ITEM_DISPLAYTITLE = "courseItemDisplayTitle";
		public static final String COURSE_ITEM_CONTENTTYPE = "courseItemContentType";
		public static final String COURSE_ITEM_TITLE = "courseItemTitle";
		public static final String COURSE_ITEM_REFID = "courseItemRefId";
		public static final String COURSE_ITEM_SCOPE = "courseItemScope";
		public static final String COURSE_ITEM_COURSE_ID = "courseItemCourseId";
		public static final String COURSE_ITEM_CONTENT_HREF = "courseItemContentHREF";
	}

}
