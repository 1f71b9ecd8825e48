/*
 * Holds one gradebook item of a course with its storage and transfer rules. GradebookItemContract
 * maps items to ContentValues for the GradebookItem table, reads them back with fromCursor and
 * builds course-scoped content URIs carrying the user id. writeToParcel and the Parcel constructor
 * copy every field through a Parcel in one fixed order. Items sort by full parent title through
 * compareTo, which GradebookItemComparator also uses.
 */
package com.dratetia.api.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;

import java.io.File;
import java.util.Comparator;

/**
 * Class that represents an item of interest inside a student's 
 * gradable course.
 *
 */
public class GradebookItem implements Parcelable, Comparable<GradebookItem> {
	
	private String id;
	private String title;
	private String type;
	/**
	 * isGraded travels in the parcel but has no table column.
	 */
	private boolean isGraded;
	private boolean isGradable;
	private boolean extraCredit;
	private int level;
	private boolean includeInTotal;
	private float pointsPossible;
	/**
	 * This value is stored in the FULL_TITLE column and is the sort key for compareTo.
	 */
	private String fullParentTitle;

	public GradebookItem() {
		
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean getIsGraded() {
		return isGraded;
	}

	public void setIsGraded(boolean isGraded) {
		this.isGraded = isGraded;
	}

	public boolean getIsGradable() {
		return isGradable;
	}

	public void setIsGradable(boolean isGradable) {
		this.isGradable = isGradable;
	}

	public boolean getExtraCredit() {
		return extraCredit;
	}

	public void setExtraCredit(boolean extraCredit) {
		this.extraCredit = extraCredit;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean getIncludeInTotal() {
		return includeInTotal;
	}

	public void setIncludeInTotal(boolean includeInTotal) {
		this.includeInTotal = includeInTotal;
	}

	public float getPointsPossible() {
		return pointsPossible;
	}

	public void setPointsPossible(float pointsPossible) {
		this.pointsPossible = pointsPossible;
	}
	

	public String getFullParentTitle() {
		return fullParentTitle;
	}

	public void setFullParentTitle(String fullHeaderTitle) {
		this.fullParentTitle = fullHeaderTitle;
	}

	/* Constructor used by the Parcelable interface.
	 */
	public GradebookItem(Parcel parcel) {
		// Reads must follow writeToParcel's order exactly: three strings, five ints, one float,
		// then a string. The booleans travel as 1 or 0.
		this.id = parcel.readString();
		this.title = parcel.readString();
		this.type = parcel.readString();
		this.isGraded = parcel.readInt() > 0;
		this.isGradable = parcel.readInt() > 0;
		this.extraCredit = parcel.readInt() > 0;
		this.level = parcel.readInt();
		this.includeInTotal = parcel.readInt() > 0;
		this.pointsPossible = parcel.readFloat();
		this.fullParentTitle = parcel.readString();
	}
	
	public static class GradebookItemContract implements BaseColumns, GradebookItemColumns {
        public static final String TABLE_NAME = "GradebookItem"; 
        
        public static final String CONTENT_NAME = "gradebookItems";
        private static final String COLLECTION_STRING = "courses/%s/gradebookItems";
        private static final String CONTENT_STRING = "courses/%s/gradebookItems/%s";
        
        /**
         * With both placeholders "#", COLLECTION_PATH is "courses/#/gradebookItems" and
         * CONTENT_PATH is "courses/#/gradebookItems/#", the form Android's UriMatcher reads as
         * numeric segments.
         */
        private static final String COURSE = "#";
		private static final String GRADEBOOK_ITEM = "#";
		
        public static final String CONTENT_TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pearson.api.gradebookItem";
        public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pearson.api.gradebookItem";
        
        public static final String COLLECTION_PATH = String.format(COLLECTION_STRING, COURSE);
        public static final String CONTENT_PATH = String.format(CONTENT_STRING, COURSE, GRADEBOOK_ITEM);
        
        /**
         * ON CONFLICT REPLACE on (gradebookId, courseId) makes a second insert of the same item in
         * the same course delete the old row and store the new one with a new _id. ID is declared
         * STRING, which SQLite gives NUMERIC affinity, so id text that looks like a number is
         * stored as a number.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ID + " STRING, " +
                TYPE + " STRING, " +
                TITLE + " STRING, " +
                IS_GRADABLE + " INTEGER, " +
                EXTRA_CREDIT + " INTEGER, " +
                LEVEL + " INTEGER, " +
                INCLUDE_IN_TOTAL + " INTEGER, " +
                COURSE_ID + " INTEGER," + 
                POINTS_POSSIBLE + " FLOAT, " + 
                FULL_TITLE + " STRING, " +
                "UNIQUE(" + ID+","+COURSE_ID+")ON CONFLICT REPLACE"
                + ")";
 
        public static final String[] ALL_COLUMNS = new String[] {
                _ID, ID, TYPE , TITLE , IS_GRADABLE , EXTRA_CREDIT , LEVEL , INCLUDE_IN_TOTAL , COURSE_ID, POINTS_POSSIBLE, FULL_TITLE
        };
        
        public static Uri buildContentUri(String apiPath, long userId) {
        	// File.separatorChar is '/' on Android, so the path passes through unchanged and is
        	// added unescaped. For "courses/42/gradebookItems" and user 5, the result is the base
        	// URI plus "/courses/42/gradebookItems?userId=5".
        	String path = apiPath.replace('/', File.separatorChar);
        	return PearsonContracts.BASE_CONTENT_URI.buildUpon()
        			.appendEncodedPath(path)
        			.appendQueryParameter("userId", String.valueOf(userId))
        			.build();
        }
    	
		public static Uri buildContentUri(long userId, long courseId) {
			
			String gradebookItemCollectionPath = String.format(GradebookItemContract.COLLECTION_STRING, 
					String.valueOf(courseId));
			return buildContentUri(gradebookItemCollectionPath, userId);
		}
    	
    	public static ContentValues getContentValues(GradebookItem gItem, long courseId) {
    		ContentValues values = new ContentValues();
    		// Booleans go in as 1 or 0. courseId comes from the caller because the item holds no
    		// course, and isGraded is not written.
    		values.put(ID, gItem.getId());
    		values.put(TYPE, gItem.getType());
    		values.put(TITLE, gItem.getTitle());
    		values.put(IS_GRADABLE, gItem.getIsGradable() ? 1 : 0);
    		values.put(EXTRA_CREDIT, gItem.getExtraCredit() ? 1 : 0);
    		values.put(LEVEL, gItem.getLevel());
    		values.put(INCLUDE_IN_TOTAL, gItem.getIncludeInTotal() ? 1 : 0);
    		values.put(COURSE_ID, courseId);
    		values.put(POINTS_POSSIBLE, gItem.getPointsPossible());
    		values.put(FULL_TITLE, gItem.getFullParentTitle());
    		return values;
    	}
    	
    	public static GradebookItem fromCursor(Cursor cursor) {
    		GradebookItem gradebookItem = new GradebookItem();
    		// Each flag is true only for a stored value above 0, so NULL reads as false. isGraded
    		// is not read and stays false.
    		gradebookItem.setId(cursor.getString(cursor.getColumnIndex(ID)));
    		gradebookItem.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
    		gradebookItem.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
    		gradebookItem.setIsGradable(cursor.getInt(cursor.getColumnIndex(IS_GRADABLE)) > 0);
    		gradebookItem.setExtraCredit(cursor.getInt(cursor.getColumnIndex(EXTRA_CREDIT)) > 0);
    		gradebookItem.setLevel(cursor.getInt(cursor.getColumnIndex(LEVEL)));
    		gradebookItem.setIncludeInTotal(cursor.getInt(cursor.getColumnIndex(INCLUDE_IN_TOTAL)) > 0);
    		gradebookItem.setPointsPossible(cursor.getFloat(cursor.getColumnIndex(POINTS_POSSIBLE)));
    		gradebookItem.setFullParentTitle(cursor.getString(cursor.getColumnIndex(FULL_TITLE)));
    		return gradebookItem;
    	}
    	
    }
	
	public interface GradebookItemColumns {
		public static final String ID = "gradebookId";
		public static final String TYPE = "type";
		public static final String TITLE = "title";
		public static final String IS_GRADABLE = "isGradable";
		public static final String EXTRA_CREDIT = "extraCredit";
		public static final String LEVEL = "level";
		public static final String INCLUDE_IN_TOTAL = "includeInTotal";
		public static final String COURSE_ID = "courseId";
		public static final String POINTS_POSSIBLE = "pointsPossible";
		public static final String FULL_TITLE = "fullTitle";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Parcel carries no field names, so a new field must be written here and read in the
		// constructor at the same position.
		dest.writeString(this.id);
		dest.writeString(this.title);
		dest.writeString(this.type);
		dest.writeInt(this.isGraded ? 1 : 0);
		dest.writeInt(this.isGradable ? 1 : 0);
		dest.writeInt(this.extraCredit ? 1 : 0);
		dest.writeInt(this.level);
		dest.writeInt(this.includeInTotal ? 1 : 0);
		dest.writeFloat(this.pointsPossible);
		dest.writeString(this.fullParentTitle);
	}
	
    /**
     * Android looks up this public static CREATOR field to rebuild GradebookItem objects and
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<GradebookItem> CREATOR = new Parcelable.Creator<GradebookItem>() {
        @Override
        public GradebookItem createFromParcel(Parcel in) {
            return new GradebookItem(in);
        }

		@Override
		public GradebookItem[] newArray(int size) {
			return new GradebookItem[size];
		}
   };

	/**
	 *	Compares GradebookItems by their full parent title.
	 *	@param another - GradebookItem to compare the full parent title to
	 */
	@Override
	public int compareTo(GradebookItem another) {
		
		// String.compareTo orders by UTF-16 code unit and is case-sensitive, so "Zeta" sorts
		// before "alpha". A null title on either item throws NullPointerException.
		return getFullParentTitle().compareTo(another.getFullParentTitle());
		
	}
	
	/**
	 * Comparator that delegates to the items' compareTo() method
	 */
	public static class GradebookItemComparator implements Comparator<GradebookItem> {
		@Override
		public int compare(GradebookItem lhs, GradebookItem rhs) {
			// This gives the same order as compareTo, for APIs such as Collections.sort that take
			// a Comparator.
			return lhs.compareTo(rhs);
		}
	}
}
