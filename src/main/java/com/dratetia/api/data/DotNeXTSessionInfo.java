/*
 * Holds one session record for a user and course: a session token, an auth token, created and
 * expiration times, and three cookie header strings. The record moves between components as a
 * Parcelable, with writeToParcel and the Parcel constructor using the same field order.
 * DotNeXTSessionInfoContract maps records to a table with at most one row per course and user
 * pair. getContentValues writes a row, and blockingGetDotNextSessionTokenForUserAndCourse queries
 * the provider on the calling thread and rebuilds the first matching row with fromCursor.
 * isExpired lets callers decide whether a stored session must be replaced.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;

import java.util.Date;

/**
 * A bean with boxed-Long setters and primitive getters, filled from a cursor, from a parcel or by
 * callers.
 */
public class DotNeXTSessionInfo implements Parcelable {
	
	private long id;
	private long courseId;
	private long userId;
	private String sessionToken;
	private String authToken;
	private long created;
	/**
	 * isExpired compares this value with the current time in epoch seconds, so it is treated as
	 * seconds, not milliseconds.
	 */
	private long expiration;
	private String dotNextSessionCookieHeader;
	private String dotNextActiveSessionCookieHeader;
	private String dotNextSessionIdCookieHeader;

	public DotNeXTSessionInfo() {
	}

	public long getId() {
		return id;
	}

	/**
	 * Each Long setter unboxes into a primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(Long created) {
		this.created = created;
	}

	public long getExpiration() {
		return expiration;
	}

	public void setExpiration(Long expiration) {
		this.expiration = expiration;
	}

	public String getDotNextSessionCookieHeader() {
		return dotNextSessionCookieHeader;
	}

	public void setDotNextSessionCookieHeader(String dotNextSetCookieHeader) {
		this.dotNextSessionCookieHeader = dotNextSetCookieHeader;
	}
	
	public String getDotNextActiveSessionCookieHeader() {
		return dotNextActiveSessionCookieHeader;
	}

	public void setDotNextActiveSessionCookieHeader(String dotNextActiveSessionCookieHeader) {
		this.dotNextActiveSessionCookieHeader = dotNextActiveSessionCookieHeader;
	}

	public String getDotNextSessionIdCookieHeader() {
		return dotNextSessionIdCookieHeader;
	}

	public void setDotNextSessionIdCookieHeader(String dotNextSessionIdCookieHeader) {
		this.dotNextSessionIdCookieHeader = dotNextSessionIdCookieHeader;
	}

	public long getCourseId() {
		return courseId;
	}

	public void setCourseId(Long courseId) {
		this.courseId = courseId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * Reports a session as expired 600 seconds before its stored expiration, so callers can
	 * refresh it early. For example, an expiration of 10000 gives an adjusted expiry of 9400; a
	 * current time of 9400 seconds returns true, and 9399 returns false. An unset expiration of 0
	 * always reads as expired.
	 */
	public boolean isExpired() {
		long minExpiryBufferInSeconds = 600;
		long now = new Date().getTime() / 1000;
		long adjustedExpiry = getExpiration() - minExpiryBufferInSeconds;
		return now >= adjustedExpiry;
	}

	/**
	 * Lists every field, including both tokens and all three cookie headers.
	 */
	@Override
	public String toString() {
		return "DotNeXTSessionInfo [id=" + id + ", courseId=" + courseId + ", userId=" + userId + ", sessionToken=" + sessionToken + ", authToken=" + authToken + ", created=" + created + ", expiration=" + expiration + ", dotNextActiveSessionCookieHeader=" + dotNextActiveSessionCookieHeader + ", dotNextSessionIdCookieHeader=" + dotNextSessionIdCookieHeader + ", dotNextSessionCookieHeader=" + dotNextSessionCookieHeader + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match the read order in the Parcel constructor; the three cookie
	 * headers go in active, id, session order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(courseId);
		dest.writeLong(userId);
		dest.writeString(sessionToken);
		dest.writeString(authToken);
		dest.writeLong(created);
		dest.writeLong(expiration);
		dest.writeString(dotNextActiveSessionCookieHeader);
		dest.writeString(dotNextSessionIdCookieHeader);
		dest.writeString(dotNextSessionCookieHeader);
	}
	
	/**
	 * Creator the parcel machinery uses to rebuild records through the Parcel constructor.
	 */
	public static final Parcelable.Creator<DotNeXTSessionInfo> CREATOR = new Parcelable.Creator<DotNeXTSessionInfo>() {
        @Override
        public DotNeXTSessionInfo createFromParcel(Parcel parcel) {
            return new DotNeXTSessionInfo(parcel);
        }

        @Override
        public DotNeXTSessionInfo[] newArray(int i) {
            return new DotNeXTSessionInfo[i];
        }
    };
    
    /**
     * Reads the fields in the order writeToParcel writes them; any change must be made on both
     * sides.
     */
    public DotNeXTSessionInfo(Parcel p) {
    	id = p.readLong();
    	courseId = p.readLong();
    	userId = p.readLong();
    	sessionToken = p.readString();
    	authToken = p.readString();
    	created = p.readLong();
    	expiration = p.readLong();
    	dotNextActiveSessionCookieHeader = p.readString();
    	dotNextSessionIdCookieHeader = p.readString();
    	dotNextSessionCookieHeader = p.readString();
    }
    
    /**
     * Column names shared by the projection, the table definition, the ContentValues keys and
     * fromCursor.
     */
    public interface DotNeXTSessionInfoColumns {
    	public static final String DOT_NEXT_SESSION_COURSE_ID = "dotNextSessionCourseId";
    	public static final String DOT_NEXT_SESSION_USER_ID = "dotNextSessionUserId";
        public static final String DOT_NEXT_SESSION_SESSION_TOKEN = "dotNextSessionSessionId";
        public static final String DOT_NEXT_SESSION_AUTH_TOKEN = "dotNextSessionAuthToken";
        public static final String DOT_NEXT_SESSION_CREATED = "dotNextSessionCreated";
        public static final String DOT_NEXT_SESSION_EXPIRATION = "dotNextSessionExpiration";
        public static final String DOT_NEXT_SESSION_COOKIE_HEADER = "dotNextSessionCookieHeader";
        public static final String DOT_NEXT_SESSION_ID_COOKIE_HEADER = "dotNextSessionIdCookieHeader";
        public static final String DOT_NEXT_ACTIVE_SESSION_COOKIE_HEADER = "dotNextActiveSessionCookieHeader";
    }
	
	public static class DotNeXTSessionInfoContract implements BaseColumns, DotNeXTSessionInfoColumns {
		public static final String TABLE_NAME = "DotNextSessionInfos";
		
		public static final String CONTENT_PATH = "dotNextSessionTokens";
		public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();
        /**
         * Only a directory content type is defined for this path.
         */
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.dotNextSessionInfo";
        
        public static final String[] ALL_COLUMNS = new String[] { _ID, DOT_NEXT_SESSION_COURSE_ID, DOT_NEXT_SESSION_USER_ID, DOT_NEXT_SESSION_SESSION_TOKEN, DOT_NEXT_SESSION_AUTH_TOKEN, DOT_NEXT_SESSION_CREATED, DOT_NEXT_SESSION_EXPIRATION, DOT_NEXT_SESSION_COOKIE_HEADER, DOT_NEXT_SESSION_ID_COOKIE_HEADER, DOT_NEXT_ACTIVE_SESSION_COOKIE_HEADER };
        
        /**
         * The UNIQUE constraint on course and user with ON CONFLICT REPLACE keeps one row per
         * pair: storing a second session for course 42 and user 7 replaces the first row, and that
         * row gets a new _ID.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
        		_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        		DOT_NEXT_SESSION_COURSE_ID + " INTEGER, " +
        		DOT_NEXT_SESSION_USER_ID + " INTEGER, " +
        		DOT_NEXT_SESSION_SESSION_TOKEN + " STRING, " +
        		DOT_NEXT_SESSION_AUTH_TOKEN + " STRING, " +
        		DOT_NEXT_SESSION_CREATED + " INTEGER, " +
        		DOT_NEXT_SESSION_EXPIRATION + " INTEGER, " +
        		DOT_NEXT_SESSION_COOKIE_HEADER + " STRING," +
        		DOT_NEXT_SESSION_ID_COOKIE_HEADER + " STRING," +
        		DOT_NEXT_ACTIVE_SESSION_COOKIE_HEADER + " STRING, " +
        		"UNIQUE (" + DOT_NEXT_SESSION_COURSE_ID + ", " + DOT_NEXT_SESSION_USER_ID + ") ON CONFLICT REPLACE" +
        		")";
        
        /**
         * Puts the user id and the course id on the URI as the userId and courseCampusId
         * parameters, so user 7 and course 42 give the base URI followed by
         * ?userId=7&courseCampusId=42.
         */
        public static Uri contentUriForUserAndCourse(String userId, String courseId) {
        	return CONTENT_URI.buildUpon().appendQueryParameter("userId", userId)
        			.appendQueryParameter("courseCampusId", courseId)
        			.build();
        }
        
        /**
         * Runs the provider query on the calling thread and returns the first matching row as a
         * record, or null when no row matches. The selection arguments list course before user to
         * match the order of the placeholders in the format string.
         */
        public static DotNeXTSessionInfo blockingGetDotNextSessionTokenForUserAndCourse(Context context, String userId, String courseId) {
            Uri uri = contentUriForUserAndCourse(String.valueOf(userId), String.valueOf(courseId));
            
            String[] projection = DotNeXTSessionInfo.DotNeXTSessionInfoContract.ALL_COLUMNS;
            String selection = String.format("%s = ? AND %s = ?", DotNeXTSessionInfo.DotNeXTSessionInfoContract.DOT_NEXT_SESSION_COURSE_ID, DotNeXTSessionInfo.DotNeXTSessionInfoContract.DOT_NEXT_SESSION_USER_ID);
            String[] selectionArgs = new String[] { courseId, userId };
            DotNeXTSessionInfo dotNextSessionInfo = null;

            Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            try {
    			if (cursor.getCount() > 0) {
    				// Moves the cursor from before-first onto the first row, which fromCursor then
    				// reads.
    				cursor.moveToNext();
    				dotNextSessionInfo = DotNeXTSessionInfo.DotNeXTSessionInfoContract.fromCursor(cursor);
    			} 
            } finally {
            	// Closing in finally releases the cursor even when fromCursor throws.
            	cursor.close();
            }
            
            return dotNextSessionInfo;
        }
        
        /**
         * The 7 is only an initial capacity; the map grows to hold the nine values. The id is not
         * written, so the table assigns _ID itself.
         */
        public static ContentValues getContentValues(DotNeXTSessionInfo dotNextSessionInfo) {
            ContentValues cv = new ContentValues(7);
            cv.put(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_COURSE_ID, dotNextSessionInfo.courseId);
            cv.put(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_USER_ID, dotNextSessionInfo.userId);
            cv.put(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_SESSION_TOKEN, dotNextSessionInfo.sessionToken);
            cv.put(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_AUTH_TOKEN, dotNextSessionInfo.authToken);
            cv.put(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_CREATED, dotNextSessionInfo.created);
            cv.put(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_EXPIRATION, dotNextSessionInfo.expiration);
            cv.put(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_COOKIE_HEADER, dotNextSessionInfo.dotNextSessionCookieHeader);
            cv.put(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_ID_COOKIE_HEADER, dotNextSessionInfo.dotNextSessionIdCookieHeader);
            cv.put(DotNeXTSessionInfoContract.DOT_NEXT_ACTIVE_SESSION_COOKIE_HEADER, dotNextSessionInfo.dotNextActiveSessionCookieHeader);
            return cv;
        }
        
        /**
         * Reads the cursor's current row, so the caller must position the cursor first. The id is
         * never set and stays 0, even when _ID is in the projection.
         */
        public static DotNeXTSessionInfo fromCursor(Cursor cursor) {
        	DotNeXTSessionInfo dotNextSessionInfo = new DotNeXTSessionInfo();
        	dotNextSessionInfo.setCourseId(cursor.getLong(cursor.getColumnIndex(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_COURSE_ID)));
        	dotNextSessionInfo.setUserId(cursor.getLong(cursor.getColumnIndex(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_USER_ID)));
        	dotNextSessionInfo.setSessionToken(cursor.getString(cursor.getColumnIndex(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_SESSION_TOKEN)));
        	dotNextSessionInfo.setAuthToken(cursor.getString(cursor.getColumnIndex(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_AUTH_TOKEN)));
        	dotNextSessionInfo.setCreated(cursor.getLong(cursor.getColumnIndex(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_CREATED)));
        	dotNextSessionInfo.setExpiration(cursor.getLong(cursor.getColumnIndex(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_EXPIRATION)));
        	dotNextSessionInfo.setDotNextSessionCookieHeader(cursor.getString(cursor.getColumnIndex(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_COOKIE_HEADER)));
        	dotNextSessionInfo.setDotNextSessionIdCookieHeader(cursor.getString(cursor.getColumnIndex(DotNeXTSessionInfoContract.DOT_NEXT_SESSION_ID_COOKIE_HEADER)));
        	dotNextSessionInfo.setDotNextActiveSessionCookieHeader(cursor.getString(cursor.getColumnIndex(DotNeXTSessionInfoContract.DOT_NEXT_ACTIVE_SESSION_COOKIE_HEADER)));
            return dotNextSessionInfo;
        }
	}
}
