/*
 * Holds a default institution name and stores it in the single-column AdminMe table. The name
 * exists in two places, inside the nested Data object and directly on AdminMe. getContentValues
 * reads the nested copy, while fromCursor fills only the direct field.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;

public class AdminMe
{
	/**
	 * Nested holder that getContentValues reads from; it must be set before that call.
	 */
	private Data data;
	private String defaultInstitutionName;

	public Data getData()
	{
		return data;
	}

	public void setData(Data data)
	{
		this.data = data;
	}

	/**
	 * Inner (non-static) class, so each instance belongs to an enclosing AdminMe and has to be
	 * created through one.
	 */
	public class Data
	{

		private String defaultInstitutionName;
	
		public String getDefaultInstitutionName() {
			return defaultInstitutionName;
		}
	
		public void setDefaultInstitutionName(String defaultInstitutionName) {
			this.defaultInstitutionName = defaultInstitutionName;
		}
		
	}

	public String getDefaultInstitutionName() {
		return defaultInstitutionName;
	}

	public void setDefaultInstitutionName(String defaultInstitutionName) {
		this.defaultInstitutionName = defaultInstitutionName;
	}
	
	
	public static class AdminMeContract implements BaseColumns, AdminMeColumns
    {


        public static final String TABLE_NAME = "AdminMe";

        public static final String CONTENT_PATH = "adminMe";
        public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_PATH)
                .build();

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api." + CONTENT_PATH;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api." + CONTENT_PATH;

        public static final String[] ALL_COLUMNS = {_ID, DEFAULT_INSTITUTION_NAME};

        /**
         * The name column is UNIQUE with no conflict clause, so under SQLite's default handling,
         * inserting a name that is already present fails instead of adding a second row.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DEFAULT_INSTITUTION_NAME + " STRING UNIQUE)";
                
        public static Uri contentUri() {
        	return CONTENT_URI;
        }

        public static ContentValues getContentValues(AdminMe adminMe)
        {
            ContentValues cv = new ContentValues();
            // Throws NullPointerException if data was never set.
            cv.put(DEFAULT_INSTITUTION_NAME, adminMe.getData().getDefaultInstitutionName());           
            return cv;
        }

        public static AdminMe fromCursor(Cursor cursor)
        {
        	AdminMe adminMe = new AdminMe();

        	// Sets only the direct field and leaves data null, so getData() on the result returns
        	// null.
        	adminMe.setDefaultInstitutionName(cursor.getString(cursor.getColumnIndex(DEFAULT_INSTITUTION_NAME)));
        	return adminMe;
        }
    }

	public interface AdminMeColumns
	{
		public static final String DEFAULT_INSTITUTION_NAME = "defualtIntstitutionName";
	}
}
