/*
 * Holds one actor of an activity stream entry (reference id, role, title and object type) and maps
 * it to and from the ActivityStreamActor SQLite table. The nested contract supplies the table
 * name, content URI, MIME types, column list and CREATE TABLE statement. getContentValues turns an
 * actor into row values, and fromCursor reads one back by column name. The column names come from
 * the nested columns interface, which the contract implements so that they resolve unqualified.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;

public class ActivityStreamActor {
    private String referenceId;
    private String role;
    private String title;
    private String objectType;

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /**
     * Implements BaseColumns for _ID and the columns interface, so both sets of names are in scope
     * here and through the contract for callers.
     */
    public static class ActivityStreamActorContract implements BaseColumns, ActivityStreamActorColumns {
        public static final String TABLE_NAME = "ActivityStreamActor";
        public static final String CONTENT_PATH = "activityStreamActor";
        public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_PATH)
                .build();
        /**
         * MIME types in Android's content provider form: the dir type is for a set of rows and the
         * item type is for a single row.
         */
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api." + CONTENT_PATH;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api." + CONTENT_PATH;
        /**
         * Projection of this table alone, including its own _ID.
         */
        public static final String[] ALL_COLUMNS = {_ID
                , ACTOR_REFERENCE_ID
                , ACTOR_ROLE
                , ACTOR_TITLE
                , ACTOR_OBJECT_TYPE
        };

        // @formatter:off
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ACTOR_REFERENCE_ID + " STRING UNIQUE, "
                + ACTOR_ROLE + " STRING, "
                + ACTOR_TITLE + " STRING, "
                + ACTOR_OBJECT_TYPE + " STRING"
                + " )";
        // @formatter:on

        public static ContentValues getContentValues(ActivityStreamActor aas, ContentValues cv) {
            // Overwrites these four keys in the caller's ContentValues and returns the same
            // instance; other keys already in it are kept. _ID is never put, so the database
            // assigns it. The reference id column is UNIQUE with no conflict clause, so under
            // SQLite's default handling a plain insert of an existing reference id fails.
            cv.put(ACTOR_REFERENCE_ID, aas.referenceId);
            cv.put(ACTOR_ROLE, aas.role);
            cv.put(ACTOR_TITLE, aas.title);
            cv.put(ACTOR_OBJECT_TYPE, aas.objectType);
            return cv;
        }

        public static ActivityStreamActor fromCursor(Cursor cursor) {
            ActivityStreamActor aas = new ActivityStreamActor();
            // Looks up each column by name, so this reads this table's own cursor and the joined
            // item cursor alike, whatever the column order.
            aas.referenceId = cursor.getString(cursor.getColumnIndex(ACTOR_REFERENCE_ID));
            aas.role = cursor.getString(cursor.getColumnIndex(ACTOR_ROLE));
            aas.title = cursor.getString(cursor.getColumnIndex(ACTOR_TITLE));
            aas.objectType = cursor.getString(cursor.getColumnIndex(ACTOR_OBJECT_TYPE));
            return aas;
        }
    }

    public interface ActivityStreamActorColumns {
        String ACTOR_REFERENCE_ID = "actorReferenceId";
        String ACTOR_ROLE = "actorRole";
        String ACTOR_TITLE = "actorTitle";
        String ACTOR_OBJECT_TYPE = "actorObjectType";
    }

}
