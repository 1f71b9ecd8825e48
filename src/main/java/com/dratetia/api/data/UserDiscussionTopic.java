/*
 * Wraps a discussion topic as seen by one user, pairing the topic with its container details and
 * its response counts, and converts it between a Parcel, a flat database row and a Cursor. The
 * nested contract class flattens the DiscussionTopic, ContainerInfo and ResponseCount objects into
 * one row of the DiscussionTopic table in getContentValues and rebuilds them in fromCursor, so
 * those two methods, the schema and ALL_COLUMNS must name the same columns. Rows are keyed by
 * topic id and course id; the course id is passed in on save and is not read back into the object.
 * generateQueryArgs and blockingGetTopic are the two read paths: one returns arguments for the
 * caller to query with, the other queries the content resolver itself and returns the first match.
 */
package com.dratetia.api.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.lanrenix.util.OCUtil;
import com.dratetia.api.provider.PearsonContracts;
import com.tack.android.util.QueryArgs;

public class UserDiscussionTopic implements Parcelable {
    /*
     * Model
     */
    
    String id;
    /**
     * Both nested objects go through writeParcelable, so a parcel can carry them as null, but
     * getContentValues dereferences them and needs both set, along with topic's containerInfo.
     */
    DiscussionTopic topic;
    ResponseCount childResponseCounts;
    
    
    


    public String getId() {
        return id;
    }





    public void setId(String id) {
        this.id = id;
    }





    public DiscussionTopic getTopic() {
        return topic;
    }





    public void setTopic(DiscussionTopic topic) {
        this.topic = topic;
    }





    public ResponseCount getChildResponseCounts() {
        return childResponseCounts;
    }





    public void setChildResponseCounts(ResponseCount childResponseCounts) {
        this.childResponseCounts = childResponseCounts;
    }
    
    
    /**
     * True only when counts are present and at least one recent or unread response exists; for
     * example unread 0 and last-24-hour 3 gives true, while null counts give false.
     */
    public boolean isActive(){
        ResponseCount rc = getChildResponseCounts();
        return rc != null && (rc.getLast24HourResponseCount() > 0 || rc.getUnreadResponseCount() > 0);        
    }





    public UserDiscussionTopic(){}
    
    
    public UserDiscussionTopic (Parcel parcel){
        // Read order must match writeToParcel: id, then topic, then counts; each nested object is
        // loaded with its own class's loader.
        id = parcel.readString();
        topic = parcel.readParcelable(DiscussionTopic.class.getClassLoader());
        childResponseCounts = parcel.readParcelable(ResponseCount.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }





    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(topic, flags);
        dest.writeParcelable(childResponseCounts, flags);
        
    }
    
    public static final Parcelable.Creator<UserDiscussionTopic> CREATOR = new Creator<UserDiscussionTopic>() {

        public UserDiscussionTopic createFromParcel(Parcel source) {
            return new UserDiscussionTopic(source);
        }

        public UserDiscussionTopic[] newArray(int size) {
           return new UserDiscussionTopic[size];
        }
    };
    
    
    /*
     * Database Constants
     */
    
    public interface UserDiscussionTopicColumns{
        String USER_TOPIC_ID = "userTopicId";
        String USER_TOPIC_COURSE_ID = "userTopicCourseId";
        
        String DISCUSSION_TOPIC_ID = "discussionTopicId";
        String DISCUSSION_TOPIC_TITLE = "discussionTopicTitle";
        String DISCUSSION_TOPIC_DESCRIPTION = "discussionTopicDescription";
        String DISCUSSION_TOPIC_ORDER_NUMBER = "discussionTopicOrderNumber";
        
        String CONTAINER_INFO_CONTENT_ID = "containerContentId";
        String CONTAINER_INFO_CONTENT_TITLE = "containerContentTitle";
        String CONTAINER_INFO_CONTENT_ORDER_NUMBER = "containerContentOrderNumber";
        String CONTAINER_INFO_UNIT_TITLE = "containerUnitTitle";
        String CONTAINER_INFO_UNIT_NUMBER = "containerUnitNumber";
        String CONTAINER_INFO_UNIT_HEADER = "containerUnitHeader";
        String CONTAINER_INFO_COURSE_ID = "containerCourseId";
        String CONTAINER_INFO_COURSE_TITLE = "containerCourseTitle";
        
        String RESPONSE_COUNT_TOTAL = "responseCountTotal";
        String RESPONSE_COUNT_UNREAD = "responseCountUnread";
        String RESPONSE_COUNT_PERSONAL = "responseCountPersonal";
        String RESPONSE_COUNT_LAST_24_HOUR = "responseCountLast24Hour";
    }
    
    @SuppressWarnings("unused")
    public static class UserDiscussionTopicContract implements BaseColumns, UserDiscussionTopicColumns{
        public static final String TABLE_NAME = "DiscussionTopic";
        
        /**
         * ON CONFLICT REPLACE on the topic id and course id pair means saving a topic already
         * stored for that course replaces its row, while the same topic id under another course
         * keeps a separate row.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE "+
                TABLE_NAME+" ("+
                _ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                USER_TOPIC_ID + " INTEGER, "+
                USER_TOPIC_COURSE_ID + " INTEGER, "+
                DISCUSSION_TOPIC_ID + " INTEGER, "+
                DISCUSSION_TOPIC_TITLE + " STRING, "+
                DISCUSSION_TOPIC_DESCRIPTION + " STRING, "+
                DISCUSSION_TOPIC_ORDER_NUMBER + " INTEGER, "+
                CONTAINER_INFO_CONTENT_ID + " INTEGER, "+
                CONTAINER_INFO_CONTENT_TITLE + " STRING, "+
                CONTAINER_INFO_CONTENT_ORDER_NUMBER + " INTEGER, "+
                CONTAINER_INFO_UNIT_TITLE + " STRING, "+
                CONTAINER_INFO_UNIT_NUMBER + " INTEGER, "+
                CONTAINER_INFO_UNIT_HEADER + " STRING, "+
                CONTAINER_INFO_COURSE_ID + " INTEGER, "+
                CONTAINER_INFO_COURSE_TITLE + " STRING, "+
                RESPONSE_COUNT_TOTAL + " INTEGER, "+
                RESPONSE_COUNT_UNREAD + " INTEGER, "+
                RESPONSE_COUNT_PERSONAL + " INTEGER, "+
                RESPONSE_COUNT_LAST_24_HOUR + " INTEGER, "+
                " UNIQUE("+USER_TOPIC_ID+", "+USER_TOPIC_COURSE_ID+") "+
                "ON CONFLICT REPLACE"+
                ")";
        
        
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api.userDiscussionTopic";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api.userDiscussionTopic";
        
        public static final String CONTENT_PATH = "userDiscussionTopic";
        /**
         * Orders topics by their order number, lowest first; generateQueryArgs passes it as the
         * sort.
         */
        public static final String DEFAULT_SORT = DISCUSSION_TOPIC_ORDER_NUMBER + " ASC";
        
        /**
         * Resolves to BASE_CONTENT_URI/userDiscussionTopic; generateQueryArgs adds query
         * parameters to it and blockingGetTopic queries it as is.
         */
        public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_PATH)
                .build();
        
        /**
         * Lists every table column, so fromCursor finds each column it looks up by name.
         */
        public static final String[] ALL_COLUMNS = {
            _ID,
            USER_TOPIC_ID, 
            USER_TOPIC_COURSE_ID,
            DISCUSSION_TOPIC_ID, 
            DISCUSSION_TOPIC_TITLE,
            DISCUSSION_TOPIC_DESCRIPTION, 
            DISCUSSION_TOPIC_ORDER_NUMBER, 
            CONTAINER_INFO_CONTENT_ID,
            CONTAINER_INFO_CONTENT_TITLE, 
            CONTAINER_INFO_CONTENT_ORDER_NUMBER, 
            CONTAINER_INFO_UNIT_TITLE,
            CONTAINER_INFO_UNIT_NUMBER, 
            CONTAINER_INFO_UNIT_HEADER, 
            CONTAINER_INFO_COURSE_ID,
            CONTAINER_INFO_COURSE_TITLE, 
            RESPONSE_COUNT_TOTAL, 
            RESPONSE_COUNT_UNREAD, 
            RESPONSE_COUNT_PERSONAL,
            RESPONSE_COUNT_LAST_24_HOUR,
        };
        
        
        
        /**
         * Gets content values for the discussion topic; the course id is also used to build
         * the stored topic description.
         */
        public static ContentValues getContentValues(UserDiscussionTopic userTopic, long courseId){
            ContentValues cv = new ContentValues();
            
            // getId() returns a String while the column is declared INTEGER; SQLite's integer
            // affinity stores numeric text as a number, and fromCursor reads it back with
            // getString.
            cv.put(USER_TOPIC_ID, userTopic.getId());
            cv.put(USER_TOPIC_COURSE_ID, courseId);
            
            // Every value from here on is read through topic, topic.containerInfo or
            // childResponseCounts, so any of them being null ends the call with a
            // NullPointerException.
            cv.put(DISCUSSION_TOPIC_ID, userTopic.topic.id);
            cv.put(DISCUSSION_TOPIC_TITLE, userTopic.topic.title);
            // Only the description goes through OCUtil; the row keeps whatever that call returns
            // rather than the raw description, and fromCursor hands the stored text back
            // unchanged.
            cv.put(DISCUSSION_TOPIC_DESCRIPTION, OCUtil.hackCurrentCourseDiscussionsTopicDescription(userTopic.topic.description, courseId));
            cv.put(DISCUSSION_TOPIC_ORDER_NUMBER, userTopic.topic.orderNumber);
            
            
            cv.put(CONTAINER_INFO_CONTENT_ID, userTopic.topic.containerInfo.contentItemID);
            cv.put(CONTAINER_INFO_CONTENT_TITLE, userTopic.topic.containerInfo.contentItemTitle);
            cv.put(CONTAINER_INFO_CONTENT_ORDER_NUMBER,userTopic.topic.containerInfo.contentItemOrderNumber);
            
            cv.put(CONTAINER_INFO_UNIT_TITLE, userTopic.topic.containerInfo.unitTitle);
            cv.put(CONTAINER_INFO_UNIT_NUMBER, userTopic.topic.containerInfo.unitNumber);
            cv.put(CONTAINER_INFO_UNIT_HEADER, userTopic.topic.containerInfo.unitHeader);
            
            cv.put(CONTAINER_INFO_COURSE_ID, userTopic.topic.containerInfo.courseID);
            cv.put(CONTAINER_INFO_COURSE_TITLE, userTopic.topic.containerInfo.courseTitle);
            
            
            // The counts are stored as they are at save time, so a topic read back later reports
            // isActive from these stored values.
            cv.put(RESPONSE_COUNT_TOTAL, userTopic.childResponseCounts.totalResponseCount);
            cv.put(RESPONSE_COUNT_UNREAD, userTopic.childResponseCounts.unreadResponseCount);
            cv.put(RESPONSE_COUNT_PERSONAL, userTopic.childResponseCounts.personalResponseCount);
            cv.put(RESPONSE_COUNT_LAST_24_HOUR, userTopic.childResponseCounts.last24HourResponseCount);
            
            
            return cv;
        }
        
        /**
         * Rebuilds the nested objects from the flat row by column name and always creates a topic,
         * a container and a counts object, so a result from here never has null nested parts; _ID
         * and USER_TOPIC_COURSE_ID are not read back.
         */
        public static UserDiscussionTopic fromCursor(Cursor cursor){
            UserDiscussionTopic udt = new UserDiscussionTopic();
                        
            udt.id = cursor.getString(cursor.getColumnIndex(USER_TOPIC_ID));
            
            DiscussionTopic dt = new DiscussionTopic();
            dt.id = cursor.getLong(cursor.getColumnIndex(DISCUSSION_TOPIC_ID));
            dt.title = cursor.getString(cursor.getColumnIndex(DISCUSSION_TOPIC_TITLE));
            dt.description = cursor.getString(cursor.getColumnIndex(DISCUSSION_TOPIC_DESCRIPTION));
            dt.orderNumber = cursor.getInt(cursor.getColumnIndex(DISCUSSION_TOPIC_ORDER_NUMBER));
            
            ContainerInfo ci = new ContainerInfo();
            ci.contentItemID = cursor.getLong(cursor.getColumnIndex(CONTAINER_INFO_CONTENT_ID));
            ci.contentItemTitle = cursor.getString(cursor.getColumnIndex(CONTAINER_INFO_CONTENT_TITLE));
            ci.contentItemOrderNumber = cursor.getLong(cursor.getColumnIndex(CONTAINER_INFO_CONTENT_ORDER_NUMBER));
            ci.unitTitle = cursor.getString(cursor.getColumnIndex(CONTAINER_INFO_UNIT_TITLE));
            ci.unitNumber = cursor.getLong(cursor.getColumnIndex(CONTAINER_INFO_UNIT_NUMBER));
            ci.unitHeader = cursor.getString(cursor.getColumnIndex(CONTAINER_INFO_UNIT_HEADER));
            ci.courseID = cursor.getLong(cursor.getColumnIndex(CONTAINER_INFO_COURSE_ID));
            ci.courseTitle = cursor.getString(cursor.getColumnIndex(CONTAINER_INFO_COURSE_TITLE));
            
            dt.containerInfo = ci;
            
            udt.topic = dt;
            
                        
            ResponseCount rc = new ResponseCount();
            rc.totalResponseCount = cursor.getLong(cursor.getColumnIndex(RESPONSE_COUNT_TOTAL));
            rc.unreadResponseCount = cursor.getLong(cursor.getColumnIndex(RESPONSE_COUNT_UNREAD));
            rc.personalResponseCount = cursor.getLong(cursor.getColumnIndex(RESPONSE_COUNT_PERSONAL));
            rc.last24HourResponseCount = cursor.getLong(cursor.getColumnIndex(RESPONSE_COUNT_LAST_24_HOUR));
            
            udt.childResponseCounts = rc;
            
            return udt;            
        }
        
        /**
         * Filters on the course id and the container's content id, not the topic id, and sorts by
         * DEFAULT_SORT. With courseId "42" and threadId "9" the URI becomes
         * BASE_CONTENT_URI/userDiscussionTopic?userTopicCourseId=42&forceFetch=true and the
         * selection args are ["42", "9"]; the query parameters reach the provider alongside the
         * selection.
         */
        public static QueryArgs generateQueryArgs(String courseId, String threadId){
            final Uri uri = CONTENT_URI.buildUpon()
                .appendQueryParameter(USER_TOPIC_COURSE_ID, courseId)
                .appendQueryParameter("forceFetch", "true")
                .build();
            
            final String selection = USER_TOPIC_COURSE_ID+"=? AND "+CONTAINER_INFO_CONTENT_ID+"=?";
            
            final QueryArgs qArgs = new QueryArgs(uri, ALL_COLUMNS, selection, new String[]{courseId, threadId}, DEFAULT_SORT);
            
            return qArgs;
        }
        
        
        /**
         * Matches on DISCUSSION_TOPIC_ID rather than USER_TOPIC_ID, runs synchronously, maps only
         * the first row and returns null when nothing matches.
         */
        public static UserDiscussionTopic blockingGetTopic(Context context, String courseId, String topicId){
            UserDiscussionTopic topic = null;
            
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(
                    CONTENT_URI,                                               //Uri
                    ALL_COLUMNS,                                               //Columns
                    USER_TOPIC_COURSE_ID + "=?" + " AND "+DISCUSSION_TOPIC_ID +"=?",     //Where clause
                    new String[]{courseId, topicId},                          //Where clause args
                    null                                                       //Sort (null == default)
            );
            try{
                if(cursor.moveToFirst()){
                    topic = UserDiscussionTopic.UserDiscussionTopicContract.fromCursor(cursor);
                }
            }finally{
                // Closing in finally releases the cursor even if mapping the row throws.
                cursor.close();
            }
            
            
            return topic;
        }
    }
}
