/*
 * Models a follow relation between two users and holds the SQLite and content-provider contract
 * for the Follow table. FollowContract builds content URIs keyed by one user's affinity id, turns
 * ids and dirty flags into ContentValues rows, reads rows back into FollowObject through
 * fromCursor, and builds QueryArgs and SQL join strings that pair Follow rows with User rows. The
 * dirty flags are stored as 0 or 1 and held in FollowObject as booleans. Both QueryArgs helpers
 * leave out any row whose unfollow flag is set.
 */
package com.dratetia.api.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.UriUtil;
import com.tack.android.util.QueryArgs;

public class FollowObject {

	/**
	 * fromCursor sets both dirty flags to true when the stored integer is above 0, so a NULL
	 * column reads as false.
	 */
	private boolean isDirtyFollow;
	private boolean isDirtyUnfollow;
	private String userThatIsFollowingId;
	private String userBeingFollowedId;
	
	public boolean isDirtyFollow() {
		return isDirtyFollow;
	}
	public void setDirtyFollow(boolean isDirtyFollow) {
		this.isDirtyFollow = isDirtyFollow;
	}
	public boolean isDirtyUnfollow() {
		return isDirtyUnfollow;
	}
	public void setDirtyUnfollow(boolean isDirtyUnfollow) {
		this.isDirtyUnfollow = isDirtyUnfollow;
	}
	public String getUserBeingFollowedId() {
		return userBeingFollowedId;
	}
	public void setUserBeingFollowedId(String userBeingFollowedId) {
		this.userBeingFollowedId = userBeingFollowedId;
	}
	public String getUserThatIsFollowingId() {
		return userThatIsFollowingId;
	}
	public void setUserThatIsFollowingId(String userThatIsFollowingId) {
		this.userThatIsFollowingId = userThatIsFollowingId;
	}
	
	public interface FollowColumns {
		String USER_BEING_FOLLOWED_AFFINITY_ID = "userBeingFollowedAffinityId";
	    String USER_THAT_IS_FOLLOWING_AFFINITY_ID = "userThatIsFollowingUserId";
	    String IS_DIRTY_FOLLOW = "isDirtyFollow";
	    String IS_DIRTY_UNFOLLOW = "isDirtyUnfollow";
	    /**
	     * COMBINED_IDS is the followed id, a "|" and then the follower id, and it is the column the
	     * table keeps unique per pair.
	     */
	    String COMBINED_IDS = "userCombinedIds";
	}
	
	public static class FollowContract implements BaseColumns, FollowColumns {
		public static final String TABLE_NAME = "Follow";
		
		public static final String CONTENT_PATH_USER_BEING_FOLLOWED = "userBeingFollowed";
		public static final String CONTENT_PATH_USER_THAT_IS_FOLLOWING = "userThatIsFollowing";
		
		public static final Uri CONTENT_URI_USER_BEING_FOLLOWED = 
				PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH_USER_BEING_FOLLOWED).build();
		public static final Uri CONTENT_URI_USER_THAT_IS_FOLLOWING = 
				PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH_USER_THAT_IS_FOLLOWING).build();
		
		public static final String CONTENT_TYPE_DIR_USER_BEING_FOLLOWED = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pearson.api.userBeingFollowed";
	    public static final String CONTENT_TYPE_ITEM_USER_BEING_FOLLOWED = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pearson.api.userBeingFollowed";
	    public static final String CONTENT_TYPE_DIR_USER_THAT_IS_FOLLOWING = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pearson.api.userThatIsFollowing";
	    public static final String CONTENT_TYPE_ITEM_USER_THAT_IS_FOLLOWING = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pearson.api.userThatIsFollowing";
	    
	    /**
	     * COMBINED_IDS is UNIQUE with no conflict clause, so SQLite rejects a second row for the
	     * same followed/follower pair under its default ABORT rule unless the insert names another
	     * conflict algorithm.
	     */
	    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
	        _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	        USER_BEING_FOLLOWED_AFFINITY_ID + " STRING, " +
	        USER_THAT_IS_FOLLOWING_AFFINITY_ID + " STRING, " +
	        IS_DIRTY_FOLLOW + " INTEGER, " +
	        IS_DIRTY_UNFOLLOW + " INTEGER, " +
	        COMBINED_IDS + " STRING UNIQUE)";
	    
	    //Columns--------------------------
	    public static final String[] ALL_COLUMNS = new String[] {
	        _ID, USER_BEING_FOLLOWED_AFFINITY_ID, USER_THAT_IS_FOLLOWING_AFFINITY_ID, IS_DIRTY_FOLLOW, IS_DIRTY_UNFOLLOW, COMBINED_IDS};
	    
	    // User columns followed by the Follow columns for the joined queries
	    public static final String[] ALL_COLUMNS_USER_JOIN = new String[] {
	    	"User.userId", "User.username", "User.firstname", "User.lastname", 
	    	"User.email", "User.clientString", "User.affinityId", "User.roleType", 
	    	"User.avatar", "User.sharingCount", "User.followedCount", 
	    	"User.followerCount", "User.groupCount", 
	    	TABLE_NAME + "." +  _ID + " AS " + _ID, TABLE_NAME + "." +  USER_BEING_FOLLOWED_AFFINITY_ID,
	    	TABLE_NAME + "." + USER_THAT_IS_FOLLOWING_AFFINITY_ID, TABLE_NAME + "." + IS_DIRTY_FOLLOW,
	    	TABLE_NAME + "." + IS_DIRTY_UNFOLLOW};
	    	
	    //UriBuilders--------------------------
	    public static Uri contentUriForUserBeingFollowed(String affinityId) {
	    	// The query key is the column name. For affinity id "42" this gives the base URI, then
	    	// "/userBeingFollowed?userBeingFollowedAffinityId=42", with the value encoded by
	    	// Uri.Builder.
	    	return CONTENT_URI_USER_BEING_FOLLOWED.buildUpon()
	    			.appendQueryParameter(USER_BEING_FOLLOWED_AFFINITY_ID, affinityId)
	    			.build();
	    }
	    
	    public static Uri contentUriForUserThatIsFollowing(String affinityId) {
	    	// This has the same shape with the follower column as key, so "42" gives
	    	// ".../userThatIsFollowing?userThatIsFollowingUserId=42", because that is the
	    	// constant's value.
	    	return CONTENT_URI_USER_THAT_IS_FOLLOWING.buildUpon()
	    			.appendQueryParameter(USER_THAT_IS_FOLLOWING_AFFINITY_ID, affinityId)
	    			.build();
	    }
	    
	    //ContentValues-----------------------
	    public static ContentValues getContentValues(String userBeingFollowedAffinityId, String userThatIsFollowingAffinityId) {
	    	// Builds a row with both dirty flags cleared to 0. For example, followed "12" and
	    	// follower "7" give COMBINED_IDS "12|7", and followed "1" and follower "27" give "1|27".
	    	ContentValues cv = new ContentValues();
	    	cv.put(USER_THAT_IS_FOLLOWING_AFFINITY_ID, userThatIsFollowingAffinityId);
	    	cv.put(USER_BEING_FOLLOWED_AFFINITY_ID, userBeingFollowedAffinityId);
	    	cv.put(COMBINED_IDS, userBeingFollowedAffinityId + "|" + userThatIsFollowingAffinityId);
	    	cv.put(IS_DIRTY_FOLLOW, 0);
	    	cv.put(IS_DIRTY_UNFOLLOW, 0);
	    	return cv;
	    }
	    
	    /**
	     * The caller sets the flags here, and each is written as 1 for true and 0 for false.
	     * COMBINED_IDS is built as in getContentValues, so rows from both methods collide under
	     * the UNIQUE rule for the same pair.
	     */
	    public static ContentValues getContentValuesIsDirty(String userBeingFollowedAffinityId, String userThatIsFollowingAffinityId, boolean isDirtyFollow, boolean isDirtyUnfollow) {
	    	ContentValues cv = new ContentValues();
	    	cv.put(FollowContract.USER_THAT_IS_FOLLOWING_AFFINITY_ID, userThatIsFollowingAffinityId);
	    	cv.put(FollowContract.USER_BEING_FOLLOWED_AFFINITY_ID, userBeingFollowedAffinityId);
	    	cv.put(FollowContract.IS_DIRTY_FOLLOW, isDirtyFollow ? 1 : 0);
	    	cv.put(FollowContract.IS_DIRTY_UNFOLLOW, isDirtyUnfollow ? 1 : 0);
	    	cv.put(FollowContract.COMBINED_IDS, userBeingFollowedAffinityId + "|" + userThatIsFollowingAffinityId);
	    	return cv;
	    }
	    
	    //Cursor Conversion-------------------------------
	    public static FollowObject fromCursor(Cursor cursor) {
	    	// Only the two ids and the two flags are read, by column name; _id and COMBINED_IDS
	    	// are not read.
	    	FollowObject followObject = new FollowObject();
	    	followObject.setUserThatIsFollowingId(cursor.getString(
	    			cursor.getColumnIndex(FollowObject.FollowContract.USER_THAT_IS_FOLLOWING_AFFINITY_ID)));
    		followObject.setUserBeingFollowedId(cursor.getString(
	    			cursor.getColumnIndex(FollowObject.FollowContract.USER_BEING_FOLLOWED_AFFINITY_ID)));
    		followObject.setDirtyFollow(cursor.getInt(cursor.getColumnIndex(FollowObject.FollowContract.IS_DIRTY_FOLLOW)) > 0);
    		followObject.setDirtyUnfollow(cursor.getInt(cursor.getColumnIndex(FollowObject.FollowContract.IS_DIRTY_UNFOLLOW)) > 0);
    		return followObject;
	    }
	    
	    //QueryArgs-----------------
	    public static QueryArgs queryArgsForUserBeingFollowed(String userBeingFollowedAffinityId) {
	    	// For id "42" the selection is "Follow.userBeingFollowedAffinityId=? AND
	    	// Follow.isDirtyUnfollow=?" with arguments "42" and "0", so pairs flagged for unfollow
	    	// are left out. The URI first passes through UriUtil.addForceSync, and the last
	    	// argument is null.
	    	return new QueryArgs(UriUtil.addForceSync(contentUriForUserBeingFollowed(userBeingFollowedAffinityId)), ALL_COLUMNS, TABLE_NAME 
	    			+ "." + USER_BEING_FOLLOWED_AFFINITY_ID + "=? AND " + TABLE_NAME 
	    			+ "." + IS_DIRTY_UNFOLLOW+ "=?", new String[] {userBeingFollowedAffinityId, String.valueOf(0)}, null);
	    }
	    
	    public static QueryArgs queryArgsForUserThatIsFollowing(String userThatIsFollowingId) {
	    	// This mirrors the followed-user query on the follower column: it matches
	    	// userThatIsFollowingUserId and requires isDirtyUnfollow to be 0.
	    	return new QueryArgs(UriUtil.addForceSync(contentUriForUserThatIsFollowing(userThatIsFollowingId)), ALL_COLUMNS, TABLE_NAME 
	    			+ "." + USER_THAT_IS_FOLLOWING_AFFINITY_ID + "=? AND " + TABLE_NAME 
	    			+ "." + IS_DIRTY_UNFOLLOW+ "=?", new String[] {userThatIsFollowingId, String.valueOf(0)}, null);
	    }
	    	    
	    //JoinQueries--------------------------
	    public static String buildUserBeingFollowedJoinQuery(String[] projection, String selection, String sortOrder) {
	    	// The result is a SELECT DISTINCT over Follow joined to User where the followed user's
	    	// affinity id equals User.affinityId, so each row carries that user's profile beside
	    	// the Follow columns. The selection goes in as is, with any ? left for the caller to
	    	// bind. There is no GROUP BY, HAVING or LIMIT. Follow._id is aliased to _id so the
	    	// result has the plain _id column that Android's CursorAdapter needs.
	    	return SQLiteQueryBuilder.buildQueryString(
	    			true,
	    			  TABLE_NAME + " INNER JOIN User ON (" + TABLE_NAME + "." + USER_BEING_FOLLOWED_AFFINITY_ID + " = " 
	  	    			+ "User.affinityId"
	    			  + ")",
	    			ALL_COLUMNS_USER_JOIN,
	    			selection, null, null, sortOrder, null);
	    }
	    public static String buildUserThatIsFollowingJoinQuery(String[] projection, String selection, String sortOrder) {
	    	// This is the same query joined on the follower's id, so each row carries the profile
	    	// of the user doing the following.
	    	return SQLiteQueryBuilder.buildQueryString(
	    			true,
	    			  TABLE_NAME + " INNER JOIN User ON (" + TABLE_NAME + "." + USER_THAT_IS_FOLLOWING_AFFINITY_ID + " = " 
	  	    			+ "User.affinityId"
	    			  + ")",
	    			ALL_COLUMNS_USER_JOIN,
	    			selection, null, null, sortOrder, null);
	    }
	}
}
