/*
 * Avatar records are kept in an SQLite table reached through a content URI, and AvatarContract
 * holds the column names, the DDL and the conversion helpers. getContentValues builds a row from
 * loose values rather than from an Avatar. fromCursor rebuilds an Avatar from a row and turns the
 * stored path string back into a Uri.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;

/**
 * Avatar model object. Contains info about an avatar.
 * 
 */
public class Avatar {
	
	public static interface AvatarColumns {
		public static final String AVATAR_AFFINITY_ID = "avatarAffinityId";
		public static final String AVATAR_NAME = "avatarName";
		public static final String AVATAR_IS_DIRTY = "avatarIsDirty";
		public static final String AVATAR_LOCAL_PATH = "avatarLocalPath";
	}

	public static class AvatarContract implements BaseColumns, AvatarColumns {
	
		public static final String TABLE_NAME = "Avatar";
	
		/**
		 * The affinity id is UNIQUE with no conflict clause. Inserting a second row with an
		 * existing affinity id therefore fails under SQLite's default abort rule instead of
		 * replacing the row.
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ AvatarColumns.AVATAR_AFFINITY_ID + " STRING UNIQUE, " 
			+ AvatarColumns.AVATAR_NAME + " STRING, "
			+ AvatarColumns.AVATAR_LOCAL_PATH + " STRING, "
			+ AvatarColumns.AVATAR_IS_DIRTY + " INTEGER)";
	
		public static final String CONTENT_PATH = "avatar";
		
		public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI
				.buildUpon().appendPath(CONTENT_PATH).build();
		
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.avatar";
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.avatar";
	
		public static final String[] ALL_COLUMNS = new String[] { BaseColumns._ID, AVATAR_AFFINITY_ID, AVATAR_NAME, AVATAR_IS_DIRTY, AVATAR_LOCAL_PATH };
		
		/**
		 * Appends the affinity id as a path segment, so "abc" gives CONTENT_URI followed by /abc.
		 */
		public static Uri contentUriForAffinityId(String affinityId) {
			return CONTENT_URI.buildUpon().appendPath(affinityId).build();
		}
		
		public static ContentValues getContentValues(String affinityId, String avatarName, String avatarLocalPath, boolean isDirty) {
			ContentValues cv = new ContentValues();
			cv.put(AVATAR_AFFINITY_ID, affinityId);
			cv.put(AVATAR_NAME, avatarName);
			cv.put(AVATAR_LOCAL_PATH, avatarLocalPath);
			// The dirty flag is stored as 1 or 0 because SQLite has no boolean type.
			cv.put(AVATAR_IS_DIRTY, isDirty?1:0);
			return cv;
		}
		
		public static Avatar fromCursor(Cursor cursor) {
			Avatar avatar = new Avatar();
			avatar.setAffinityId(cursor.getString(cursor.getColumnIndex(AvatarColumns.AVATAR_AFFINITY_ID)));
			avatar.setName(cursor.getString(cursor.getColumnIndex(AvatarColumns.AVATAR_NAME)));
			// Only a stored 1 reads as dirty, and any other value, such as 2, reads as clean.
			avatar.setDirty(cursor.getInt(cursor.getColumnIndex(AvatarColumns.AVATAR_IS_DIRTY))== 1?true:false);
			String localFilePath = cursor.getString(cursor.getColumnIndex(AvatarColumns.AVATAR_LOCAL_PATH));
			// A NULL path stays null instead of being parsed, so callers must check
			// getLocalFilePath before using it.
			avatar.setLocalFilePath(localFilePath==null?null:Uri.parse(localFilePath));
			return avatar;
		}
	
	}

	private String affinityId;
	private String name;
	private Uri localFilePath;
	private boolean isDirty;
	
	public String getAffinityId() {
		return affinityId;
	}
	public void setAffinityId(String affinityId) {
		this.affinityId = affinityId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public Uri getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(Uri localFilePath) {
		this.localFilePath = localFilePath;
	}

	public boolean isDirty() {
		return isDirty;
	}

	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

}
