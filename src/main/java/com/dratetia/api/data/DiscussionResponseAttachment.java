package com.dratetia.api.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;

import java.util.ArrayList;

public class DiscussionResponseAttachment implements Parcelable{

	public interface DiscussionResponseAttachmentColumns{
		public static final String ATTACHMENT_ID = "attachmentId";
		public static final String ATTACHMENT_NAME = "attachmentName";
		public static final String ATTACHMENT_CONTENT_URL = "attachmentContentUrl";
		public static final String ATTACHMENT_IS_DIRTY = "attachmentIsDirty";
		public static final String ATTACHMENT_LOCAL_PATH= "attachmentLocalPath";
		public static final String ATTACHMENT_PARENT_THREAD_ID = "attachmentParentThreadId";
		public static final String ATTACHMENT_PARENT_TOPIC_ID = "attachmentParentTopicId";
		public static final String ATTACHMENT_PARENT_RESPONSE_ID = "attachmentParentResponseId";
		public static final String ATTACHMENT_COURSE_ID = "attachmentCourseId";
		
	}
	
	
	/**
	 * Builds a dirty DiscussionResponseAttachment ready for posting.  Sets id to the negated timestamp in milliseconds.
	 * ID will be set to server value once the attachment is posted
	 * @param name
	 * @param localPath
	 * @param courseId
	 * @param p_threadId
	 * @param p_topicId
	 * @param p_responseId
	 * @return DiscussionResponseAttachment
	 */
	public static DiscussionResponseAttachment createAttachment(String name, Uri localPath, long courseId, long p_threadId, long p_topicId, long p_responseId){
		
	
		
		DiscussionResponseAttachment attachment = new DiscussionResponseAttachment();
		// The id is the negated current time in milliseconds, so an unposted attachment always has
		// a negative id. For example, at 1,700,000,000,000 ms the id is -1,700,000,000,000. Two
		// attachments made in the same millisecond under the same parents get the same id, so the
		// table's ON CONFLICT REPLACE keeps only the later row.
		attachment.id = -System.currentTimeMillis();
		// There is no server location until updateDiscussionResponseAttachmentPost runs.
		attachment.location = null;
		attachment.name = name;
		attachment.isDirty = true;
		attachment.localFileLocation = localPath;
		attachment.courseId = courseId;
		attachment.threadId = p_threadId;
		attachment.topicId = p_topicId;
		attachment.responseId = p_responseId;
		
		return attachment;
	}
	
	/**
	 * Updates The attachment after a created post is sucessfully sent to the server.	 
	 * @param p_locationUrl
	 */
	public void updateDiscussionResponseAttachmentPost(String p_locationUrl){
	
		// The id is the text after the last '/', e.g. ".../attachments/12345" gives 12345. With no
		// '/', lastIndexOf returns -1 and the whole string is parsed. A null url or a non-numeric
		// tail throws before isDirty or location change, so a failed update leaves the attachment
		// dirty with its temporary id.
		String idFromUrl = p_locationUrl.substring(p_locationUrl.lastIndexOf('/')+1);
		id = Long.parseLong(idFromUrl);
		isDirty = false;
		this.location = p_locationUrl;
		
	}
	
	private long id;
	private String name;
	private Content content;
	private boolean isDirty;
	private Uri localFileLocation;
	private String location;
	
	private long courseId;
	private long threadId;
	private long topicId;
	private long responseId;
	
	public DiscussionResponseAttachment(){}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Copies the content's location into location. A null content leaves location as it was.
	 */
	public void setContent(Content content) {
		this.content = content;
		if(content != null)
			location = content.location;
	}

	public boolean isDirty() {
		return isDirty;
	}

	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	public Uri getLocalFileLocation() {
		return localFileLocation;
	}

	public void setLocalFileLocation(Uri localFileLocation) {
		this.localFileLocation = localFileLocation;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public long getCourseId() {
		return courseId;
	}

	public void setCourseId(long courseId) {
		this.courseId = courseId;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public long getResponseId() {
		return responseId;
	}

	public void setResponseId(long responseId) {
		this.responseId = responseId;
	}
	public static final Parcelable.Creator<DiscussionResponseAttachment> CREATOR = 
			new Parcelable.Creator<DiscussionResponseAttachment>() {

				@Override
				public DiscussionResponseAttachment createFromParcel(Parcel p_in) {
					return new DiscussionResponseAttachment(p_in);
				}

				@Override
				public DiscussionResponseAttachment[] newArray(int p_size) {
					return new DiscussionResponseAttachment[p_size];
				}
			};
	
	/**
	 * Constructor for use by Parcel only
	 * @param in
	 */
	public DiscussionResponseAttachment(Parcel in)
	{
		// Fields are read in exactly the order writeToParcel writes them. Reordering one side
		// without the other shifts every later field.
		id = in.readLong();
		name = in.readString();
		// After unparcelling, content is never null. A null content was written as "", so
		// content.location comes back as "" rather than null.
		content = new Content();
		content.location = in.readString(); 
		location = in.readString();
		// Uri's class loader is used so the parcelled Uri can be rebuilt. A null Uri written by
		// writeParcelable reads back as null.
		localFileLocation = in.readParcelable(Uri.class.getClassLoader());
		courseId = in.readLong();
		threadId = in.readLong();
		topicId = in.readLong();
		responseId = in.readLong();
		
		isDirty = in.readInt() == 1;
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p_dest, int p_flags) 
	{
		p_dest.writeLong(id);
		p_dest.writeString(name);
		// A missing content is written as "", never null. The constructor depends on this to fill
		// a fresh Content.
		p_dest.writeString(content!=null?content.location:"");
		p_dest.writeString(location);
		p_dest.writeParcelable(localFileLocation, p_flags);
		p_dest.writeLong(courseId);
		p_dest.writeLong(threadId);
		p_dest.writeLong(topicId);
		p_dest.writeLong(responseId);
		
		p_dest.writeInt(isDirty?1:0);
		
	}
	
	
	/**
	 * Contract class for interacting with the content provider.
	 * Unless you are modifying this file, you should only interact with the fields within this contract. 
	 */
	public static class DiscussionResponseAttachmentContract implements BaseColumns, DiscussionResponseAttachmentColumns{
		/**
		 * This path segment names both the content URI and the MIME types below.
		 */
		public static final String CONTENT_PATH ="discussionResponseAttachment";
		
		/** Uri for the content provider*/
		public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();
		/** Mime type for the content of an attachment*/
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api." + CONTENT_PATH;

		/** Mime type for a set of attachments*/
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api." + CONTENT_PATH;

		/** SqLite database name */
		public static final String TABLE_NAME = "DiscussionResponseAttachment";
		
		/** Used to create the attachment table */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME + " ("+ BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
				ATTACHMENT_ID +" INTEGER, "+
				ATTACHMENT_NAME +" STRING, "+
				ATTACHMENT_CONTENT_URL + " STRING, " +
				ATTACHMENT_PARENT_THREAD_ID +" INTEGER, " +
				ATTACHMENT_PARENT_TOPIC_ID +" INTEGER, " +
				ATTACHMENT_PARENT_RESPONSE_ID +" INTEGER, " +
				ATTACHMENT_COURSE_ID +" INTEGER, " +
				ATTACHMENT_IS_DIRTY +" INTEGER, " +
				ATTACHMENT_LOCAL_PATH+ " STRING, " +
				"UNIQUE("+
					ATTACHMENT_COURSE_ID +"," +
					ATTACHMENT_PARENT_THREAD_ID +"," +
					ATTACHMENT_PARENT_TOPIC_ID +"," +
					ATTACHMENT_PARENT_RESPONSE_ID +"," +
					ATTACHMENT_ID +")ON CONFLICT REPLACE)";
		
		
		/** Convenience array of all columns*/
		public static final String[] ALL_COLUMNS = new String[] {
			_ID,
			ATTACHMENT_ID,
			ATTACHMENT_NAME,
			ATTACHMENT_CONTENT_URL,
			ATTACHMENT_PARENT_THREAD_ID,
			ATTACHMENT_PARENT_TOPIC_ID,
			ATTACHMENT_PARENT_RESPONSE_ID,
			ATTACHMENT_COURSE_ID,
			ATTACHMENT_IS_DIRTY,
			ATTACHMENT_LOCAL_PATH
		};
		
		/**
		 * Builds a content uri for the attachments of a specific response in a course
		 * @param p_threadId
		 * @param p_topicId
		 * @param p_responseId
		 * @param p_courseId
		 * @return Uri for the response specific attachments.
		 */
		public static Uri contentUriForCourse(long p_threadId, long p_topicId, long p_responseId, long p_courseId){
			// The parent ids go in as query parameters keyed by their column names. Note the
			// argument order is thread, topic, response, course, not the order other methods use.
			return CONTENT_URI.buildUpon()
					.appendQueryParameter(ATTACHMENT_PARENT_THREAD_ID, String.valueOf(p_threadId))
					.appendQueryParameter(ATTACHMENT_PARENT_TOPIC_ID, String.valueOf(p_topicId))
					.appendQueryParameter(ATTACHMENT_PARENT_RESPONSE_ID, String.valueOf(p_responseId))
					.appendQueryParameter(ATTACHMENT_COURSE_ID, String.valueOf(p_courseId)).build();
		}
		
		/**
		 * The parent ids stored come from the arguments. The attachment's own courseId, threadId,
		 * topicId and responseId fields are not used here.
		 */
		public static ContentValues getContentValues(DiscussionResponseAttachment p_attachment, long p_courseId, long p_threadId, long p_topicId, long p_responseId) {
			ContentValues values = new ContentValues();
			values.put(ATTACHMENT_ID, p_attachment.id);
			values.put(ATTACHMENT_NAME, p_attachment.name);
			values.put(ATTACHMENT_CONTENT_URL, p_attachment.location);
			values.put(ATTACHMENT_PARENT_THREAD_ID, p_threadId);
			values.put(ATTACHMENT_PARENT_TOPIC_ID, p_topicId);
			values.put(ATTACHMENT_PARENT_RESPONSE_ID, p_responseId);
			values.put(ATTACHMENT_COURSE_ID, p_courseId);
			// Stored as 1 or 0; fromCursor treats only 1 as dirty.
			values.put(ATTACHMENT_IS_DIRTY, p_attachment.isDirty?1:0);
			
			Uri localUri = p_attachment.getLocalFileLocation();
			
			// A null Uri is stored as SQL NULL, and fromCursor turns NULL back into a null Uri.
			values.put(ATTACHMENT_LOCAL_PATH, localUri==null?null:localUri.toString());
			return values;
		}
		
		/**
		 * Instantiates a new attachment using a cursor from the database.  
		 * @param p_cursor Database cursor positioned on ONE ATTACHMENT
		 * @return new interpretation of  the database row
		 */
		public static DiscussionResponseAttachment fromCursor(Cursor p_cursor){
			// The cursor must contain every column read below, e.g. by querying with ALL_COLUMNS.
			// Only location is set; content stays null.
			DiscussionResponseAttachment attachment = new DiscussionResponseAttachment();
			
			
			attachment.id = p_cursor.getLong(p_cursor.getColumnIndex(ATTACHMENT_ID));
			
			attachment.name = p_cursor.getString(p_cursor.getColumnIndex(ATTACHMENT_NAME));
			attachment.location = p_cursor.getString(p_cursor.getColumnIndex(ATTACHMENT_CONTENT_URL));
			attachment.isDirty = p_cursor.getInt(p_cursor.getColumnIndex(ATTACHMENT_IS_DIRTY)) == 1;
			String localUri = p_cursor.getString(p_cursor.getColumnIndex(ATTACHMENT_LOCAL_PATH));
			attachment.localFileLocation = localUri==null?null:Uri.parse(localUri);
			attachment.courseId = p_cursor.getLong(p_cursor.getColumnIndex(ATTACHMENT_COURSE_ID));
			attachment.threadId = p_cursor.getLong(p_cursor.getColumnIndex(ATTACHMENT_PARENT_THREAD_ID));
			attachment.topicId = p_cursor.getLong(p_cursor.getColumnIndex(ATTACHMENT_PARENT_TOPIC_ID));
			attachment.responseId = p_cursor.getLong(p_cursor.getColumnIndex(ATTACHMENT_PARENT_RESPONSE_ID));
			
			
			return attachment;
		} 
		
		/**
		 * Makes a blocking query and returns an arraylist of attachments for a response
		 * @param p_context A context
		 * @param p_courseId ID of the course the response is under
		 * @param p_threadId ID of the thread the response is under
		 * @param p_topicId ID of the topic the response is under
		 * @param p_responseId ID of the response to find attachments for
		 * @return All attachments for a given response
		 */
		public static ArrayList<DiscussionResponseAttachment> blockingGetAttachmentsForResponse(Context p_context, long p_courseId, long p_threadId, long p_topicId, long p_responseId)
		{
			
			String courseId = String.valueOf(p_courseId);
			String threadId = String.valueOf(p_threadId);
			String topicId = String.valueOf(p_topicId);
			String responseId = String.valueOf(p_responseId);
			ContentResolver resolver = p_context.getContentResolver();
			// This runs synchronously on the calling thread. The selection arguments are bound in
			// the order course, thread, topic, response.
			Cursor cursor = resolver.query(
					CONTENT_URI, 
					ALL_COLUMNS, 
					ATTACHMENT_COURSE_ID+"=? AND "+
					ATTACHMENT_PARENT_THREAD_ID+"=? AND "+
					ATTACHMENT_PARENT_TOPIC_ID+"=? AND "+
					ATTACHMENT_PARENT_RESPONSE_ID+"=?", 
					new String[]{courseId, threadId, topicId, responseId}, 
					null);
			
			
			// Sized to the row count; with no rows an empty list is returned.
			ArrayList<DiscussionResponseAttachment> attachmentList = new ArrayList<DiscussionResponseAttachment>(cursor.getCount());
			
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					attachmentList.add(fromCursor(cursor));
					cursor.moveToNext();
				}
			}
			
			cursor.close();
			return attachmentList;
		}
		
		/**
		 * Makes a blocking query and returns the attachment with the given id
		 * @param p_context A context
		 * @param p_attachmentId ID of the attachment 
		 * @return attachment, or null if none was found
		 */
		public static DiscussionResponseAttachment blockingGetAttachmentsForAttachment(Context p_context, long p_attachmentId)
		{
			
			String attachmentId = String.valueOf(p_attachmentId);
			
			ContentResolver resolver = p_context.getContentResolver();
			// Matches on the attachment id alone, across all courses and parents. With several
			// matches, the first row in the provider's default order is returned.
			Cursor cursor = resolver.query(
					CONTENT_URI, 
					ALL_COLUMNS, 
					ATTACHMENT_ID +" =?", 
					new String[]{attachmentId}, 
					null);
			
			DiscussionResponseAttachment attachment = null;
			if(cursor.moveToFirst()){
				attachment = fromCursor(cursor);
			}
			cursor.close();
			return attachment;
		}
		
	}
	public static class Content{
		public String location;
	}
}
