/*
 * Carries one exam's ids, title, description and availability window through a Parcel,
 * ContentValues and a Cursor row. The exam object holds no course. getContentValues takes the
 * course id as an argument and writes it into the row, and queryArgsForCourseQuery later selects
 * rows by that same column. Dates are epoch milliseconds that can be set from a Calendar or a
 * long, and the two restrict flags travel as ints in parcels.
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
 * Exam object
 * Each exam must be mapped to a course 
 * Course information is not included in Exam object 
 * 
 */
public class Exam implements Parcelable {	
	/**
	 * Exam id; together with the course id it forms the table's unique key.
	 */
	private long id;
	private long refId;
	private String title;
	private String description;
	/**
	 * Start of availability in epoch milliseconds; the end value below uses the same unit.
	 */
	private long startAvailableDateUtc;
	private boolean restrictBefore;
	private long endAvailableDateUtc;
	private boolean restrictAfter;
	public Exam() {}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public long getRefId() {
		return refId;
	}
	public void setRefId(long refId) {
		this.refId = refId;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public long getStartAvailableDateUtc() {
		return startAvailableDateUtc;
	}
	/**
	 * Keeps only the Calendar's millisecond instant. The Long variant sets the same field from a
	 * raw value.
	 */
	public void setStartAvailableDateUtc(Calendar startAvailableDateUtcCalendar) {
		this.startAvailableDateUtc = startAvailableDateUtcCalendar.getTimeInMillis();
	}

	public void setStartAvailableDateUtcLong(long startAvailableDateUtcLong) {
		this.startAvailableDateUtc = startAvailableDateUtcLong;
	}
	
	public boolean isRestrictBefore() {
		return restrictBefore;
	}
	public void setRestrictBefore(boolean restrictBefore) {
		this.restrictBefore = restrictBefore;
	}

	public long getEndAvailableDateUtc() {
		return endAvailableDateUtc;
	}
	public void setEndAvailableDateUtc(Calendar endAvailableDateUtcCalendar) {
		this.endAvailableDateUtc = endAvailableDateUtcCalendar.getTimeInMillis();
	}

	public void setEndAvailableDateUtcLong(long endAvailableDateUtcLong) {
		this.endAvailableDateUtc = endAvailableDateUtcLong;
	}
	
	public boolean isRestrictAfter() {
		return restrictAfter;
	}
	public void setRestrictAfter(boolean restrictAfter) {
		this.restrictAfter = restrictAfter;
	}
	
	/**
	 * Reads in the same order writeToParcel writes. A boolean comes back true for any int above
	 * zero.
	 */
	public Exam(Parcel in) {
		id = in.readLong();
		refId = in.readLong();
		title = in.readString();
		description = in.readString();
		startAvailableDateUtc = in.readLong();
		restrictBefore = in.readInt() > 0;
		endAvailableDateUtc = in.readLong();
		restrictAfter = in.readInt() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeLong(refId);
		out.writeString(title);
		out.writeString(description);
		out.writeLong(startAvailableDateUtc);
		out.writeInt(restrictBefore ? 1 : 0);
		out.writeLong(endAvailableDateUtc);
		out.writeInt(restrictAfter ? 1 : 0);
	}
	
    public static final Parcelable.Creator<Exam> CREATOR = new Parcelable.Creator<Exam>() {
        public Exam createFromParcel(Parcel in) {
            return new Exam(in);
        }

        public Exam[] newArray(int size) {
            return new Exam[size];
        }
    };	
	
    public static class ExamContract implements BaseColumns, ExamColumns {
        /** URI path */
    	public static final String CONTENT_PATH = "exam";

        /**
         * UNIQUE on exam id and course id with ON CONFLICT REPLACE means that reinserting an exam
         * for the same course replaces its row. The same exam id under another course is kept as a
         * separate row.
         */
        public static final String SQL_CREATE_TABLE =
        	    "CREATE TABLE " + ExamContract.TABLE_NAME + " (" 
        		//BaseColumns
        		+ ExamContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        		//Exam Columns
        	    + ExamContract.EXAM_ID + " INTEGER, "
        	    + ExamContract.EXAM_REFID + " INTEGER, "
        	    + ExamContract.EXAM_TITLE + " STRING, "
        	    + ExamContract.EXAM_DESCRIPTION + " STRING, "
        	    + ExamContract.EXAM_STARTAVAILABLEDATEUTC + " INTEGER, "
        	    + ExamContract.EXAM_RESTRICTBEFORE + " INTEGER, "
        	    + ExamContract.EXAM_ENDAVAILABLEDATEUTC + " INTEGER, "
        	    + ExamContract.EXAM_RESTRICTAFTER + " INTEGER, "
        	    + ExamContract.EXAM_COURSE_ID + " INTEGER, "
        	    + "UNIQUE (" + ExamContract.EXAM_ID +", " + ExamContract.EXAM_COURSE_ID + ") ON CONFLICT REPLACE)";
        
        /** Content Uri */
        public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();

        /** Table name */
        public static final String TABLE_NAME = "Exam";
        
        /** various content type */
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.exam";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.exam";
       
        /** List of all columns in the table */
        public static final String[] ALL_COLUMNS = { 
        	ExamContract._ID,
        	ExamContract.EXAM_ID, 
        	ExamContract.EXAM_REFID,
        	ExamContract.EXAM_TITLE, 
        	ExamContract.EXAM_DESCRIPTION, 
        	ExamContract.EXAM_STARTAVAILABLEDATEUTC, 
        	ExamContract.EXAM_RESTRICTBEFORE, 
        	ExamContract.EXAM_ENDAVAILABLEDATEUTC, 
        	ExamContract.EXAM_RESTRICTAFTER,
        	ExamContract.EXAM_COURSE_ID};
        
        /**
         * Appends userId and courseCampusId as query parameters to CONTENT_URI, e.g. user 7 and
         * course 12 give .../exam?userId=7&courseCampusId=12; the path stays exam.
         */
        public static Uri contentUriForUserAndCourse(String userId, String courseCampusId) {
            return CONTENT_URI.buildUpon()
            		.appendQueryParameter("userId", userId)
            		.appendQueryParameter("courseCampusId", courseCampusId)
            		.build();
        }
        
        /**
         * Creates a ContentValues object for the given exam. In the ContentValues instance, field names
         * are mapped to column names.
         * 
         * @param exam
         *            Object to store in the database.
         * @param courseId
         *            Course the exam belongs to.
         * @return ContentValues that can be inserted into the database
         */
        public static ContentValues getContentValues(Exam exam, long courseId) {
        	ContentValues cv = new ContentValues();
    		cv.put(ExamContract.EXAM_ID, exam.getId());
    		cv.put(ExamContract.EXAM_REFID, exam.getRefId());
        	cv.put(ExamContract.EXAM_TITLE, exam.getTitle());
        	cv.put(ExamContract.EXAM_DESCRIPTION, exam.getDescription());
        	cv.put(ExamContract.EXAM_STARTAVAILABLEDATEUTC, exam.getStartAvailableDateUtc());
        	// Booleans are put as Boolean values, and fromCursor reads these columns as numbers,
        	// treating anything above zero as true.
        	cv.put(ExamContract.EXAM_RESTRICTBEFORE, exam.isRestrictBefore());
        	cv.put(ExamContract.EXAM_ENDAVAILABLEDATEUTC, exam.getEndAvailableDateUtc());
        	cv.put(ExamContract.EXAM_RESTRICTAFTER, exam.isRestrictAfter());
            // The course id comes only from this argument, since Exam has no course field.
            cv.put(ExamContract.EXAM_COURSE_ID, courseId);
            return cv;
        }
    	
    	/**
    	 * An empty prefix reads the bare column names listed in ALL_COLUMNS.
    	 */
    	public static Exam fromCursor(Cursor c) {
    		return fromCursor(c, "");
    	}
    	
        /**
         * Each column name is prefix concatenated with the exam column, e.g. prefix x reads
         * xexamId, so prefix must be non-null. Neither _ID nor the course id is read, so the
         * returned Exam carries no course.
         */
        public static Exam fromCursor(Cursor c, String prefix) {
        	Exam exam = new Exam();
        	exam.id = c.getLong(c.getColumnIndex(prefix.concat(ExamContract.EXAM_ID)));
        	exam.refId = c.getLong(c.getColumnIndex(prefix.concat(ExamContract.EXAM_REFID)));
        	exam.title = c.getString(c.getColumnIndex(prefix.concat(ExamContract.EXAM_TITLE)));
        	exam.description = c.getString(c.getColumnIndex(prefix.concat(ExamContract.EXAM_DESCRIPTION)));
        	exam.startAvailableDateUtc = c.getLong(c.getColumnIndex(prefix.concat(ExamContract.EXAM_STARTAVAILABLEDATEUTC)));
        	exam.restrictBefore = c.getLong(c.getColumnIndex(prefix.concat(ExamContract.EXAM_RESTRICTBEFORE))) > 0;
        	exam.endAvailableDateUtc = c.getLong(c.getColumnIndex(prefix.concat(ExamContract.EXAM_ENDAVAILABLEDATEUTC)));
        	exam.restrictAfter = c.getLong(c.getColumnIndex(prefix.concat(ExamContract.EXAM_RESTRICTAFTER))) > 0;
        	return exam;
        }

    	/**
    	 * Create generic query to retrieve {@link Exam} objects for a course id.
    	 * @param courseId Course id of {@link Course}.
    	 * @param userId User id of {@link User}.
    	 * @return QueryArgs object for generic query
    	 */
    	public static QueryArgs queryArgsForCourseQuery(String courseId, String userId) {
    		//Build Uri and query args
	    	Uri uri = contentUriForUserAndCourse(userId, courseId); 
	    	// The course id is bound as a string placeholder. The same value is also sent in the
	    	// URI as the courseCampusId parameter.
	    	String selection = ExamContract.EXAM_COURSE_ID + "=?";
	    	String[] selectionArgs = new String[] {courseId};
	    	// No sort order is passed, so the query states no ordering of its own.
	    	String sortBy = null;
	    	return new QueryArgs(uri, ALL_COLUMNS, selection, selectionArgs, sortBy);
    	}
    }

    /**
     * Constants for columns in exams.
     */
    public interface ExamColumns {

    	/**
    	 * Column names shared by the schema, ALL_COLUMNS and the Cursor and ContentValues
    	 * conversions.
    	 */
    	public static final String EXAM_ID = "examId";
	    public static final String EXAM_REFID = "examRefId";	    	
	    public static final String EXAM_TITLE = "examTitle";
	    public static final String EXAM_DESCRIPTION = "examDescription";
	    public static final String EXAM_STARTAVAILABLEDATEUTC = "examStartAvailableDateUtc";
	    public static final String EXAM_RESTRICTBEFORE = "examRestrictBefore";
	    public static final String EXAM_ENDAVAILABLEDATEUTC = "examEndAvailableDateUtc";
	    public static final String EXAM_RESTRICTAFTER = "examRestrictAfter";
	    public static final String EXAM_COURSE_ID = "examCourseId";
    }
}
