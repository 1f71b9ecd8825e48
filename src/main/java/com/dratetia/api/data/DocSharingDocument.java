/*
 * Models one shared document and carries it between Android components, a SQLite table and a
 * content-provider loader. Documents come from two places: createDocSharingDocumentForPost builds
 * a local, dirty record for upload, and DocSharingDocumentContract.fromCursor rebuilds one from a
 * table row. getContentValues turns a document back into a row keyed by category, course and
 * document id. The Parcel constructor and writeToParcel must read and write the fields in the same
 * order. generateLoader hands a UI a CursorLoader over the rows for one course and category.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.dratetia.api.provider.DirtyColumns;
import com.dratetia.api.provider.PearsonContracts;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A plain bean whose setters are also used by the factory, by fromCursor and by the Parcel
 * constructor, so each field can be filled from any of these sources.
 */
public class DocSharingDocument implements Parcelable {
    /**
     * Holds the document id; documents built by createDocSharingDocumentForPost get a negative
     * value taken from the clock.
     */
    private long id;
    private String fileName;
    private String fileDescription;
    private long uploadedTime;
    private int downloadCount;
    private long fileSize;
    private boolean isSharedWithInstructorOnly;
    private DocSharingSubmitter submitter;
    private long parentCourseId;
    private long parentCategoryId;
    /**
     * Only set through setContent, which also copies the first link's href into contentUrl; this
     * field is not written to the parcel or the table.
     */
    private Content content;
    private String contentUrl;
    private Uri localFilePath;
    /**
     * True for documents created locally for posting; stored in the DIRTY column and restored by
     * fromCursor.
     */
    private boolean isDirty;

    public DocSharingDocument() {
    }

    /**
     *
     * @param name the name of the document submitter
     * @param courseId the course the document was shared with
     * @param categoryId the category of the document
     * @param uri the local file path of the document to be shared
     * @param size the file size
     * @param isObserverOnly true if only the instructor should be able to see this shared document
     * @return a DocSharingDocument prepared to be POSTed to the server
     */
    public static DocSharingDocument createDocSharingDocumentForPost(final String description, final String name, final long courseId, final long categoryId,
                                                                     final String filename, final Uri uri, final long size, final boolean isObserverOnly) {
        final DocSharingDocument doc = new DocSharingDocument();
        // The id is the negated current time in milliseconds, so a clock reading of 5000 gives id
        // -5000; documents created in different milliseconds get different ids, and this id
        // becomes DOCUMENT_ID in the table's unique key.
        doc.setId(-System.currentTimeMillis());
        doc.setFileName(filename);
        doc.setFileDescription(description);
        // Upload time is stamped as epoch milliseconds at creation, the same unit
        // setUploadedTime(Calendar) stores.
        doc.setUploadedTimeMillis(System.currentTimeMillis());
        doc.setDownloadCount(0);
        doc.setFileSize(size);
        doc.setIsSharedWithInstructorOnly(isObserverOnly);
        doc.setLocalFilePath(uri);
        doc.setParentCategoryId(categoryId);
        doc.setParentCourseId(courseId);
        // Marks the new document as dirty, so its row carries DIRTY set when written through
        // getContentValues.
        doc.setDirty(true);
        final DocSharingSubmitter submitter = new DocSharingSubmitter();
        submitter.setName(name);
        doc.setSubmitter(submitter);
        return  doc;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public long getUploadedTime() {
        return uploadedTime;
    }

    /**
     * Converts the Calendar to epoch milliseconds; a null Calendar throws NullPointerException.
     */
    public void setUploadedTime(Calendar uploadedTime) {
        this.uploadedTime = uploadedTime.getTimeInMillis();
    }

    public void setUploadedTimeMillis(long milli) {
        this.uploadedTime = milli;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Boolean getIsSharedWithInstructorOnly() {
        return isSharedWithInstructorOnly;
    }

    /**
     * Unboxes the argument into a primitive field, so passing null throws NullPointerException.
     */
    public void setIsSharedWithInstructorOnly(Boolean isSharedWithInstructorOnly) {
        this.isSharedWithInstructorOnly = isSharedWithInstructorOnly;
    }

    public DocSharingSubmitter getSubmitter() {
        return submitter;
    }

    public void setSubmitter(DocSharingSubmitter submitter) {
        this.submitter = submitter;
    }

    public Content getContent() {
        return content;
    }

    /**
     * Sets contentUrl from the first link only when the list is non-empty and that href is
     * non-null; otherwise contentUrl keeps its earlier value. A null content throws
     * NullPointerException on the getLinks call.
     */
    public void setContent(Content content) {
        this.content = content;
        if (content.getLinks() != null && !content.getLinks().isEmpty()) {
            Link l = content.getLinks().get(0);
            if (l.getHref() != null) {
                contentUrl = l.getHref();
            }
        }
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String serverUrlPath) {
        this.contentUrl = serverUrlPath;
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

    public long getParentCourseId() {
        return parentCourseId;
    }

    public void setParentCourseId(long parentCourseId) {
        this.parentCourseId = parentCourseId;
    }

    public long getParentCategoryId() {
        return parentCategoryId;
    }

    public void setParentCategoryId(long parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }

    /**
     * Creator the Android parcel machinery uses to rebuild documents through the Parcel
     * constructor below.
     */
    public static final Parcelable.Creator<DocSharingDocument> CREATOR = new Parcelable.Creator<DocSharingDocument>() {
        @Override
        public DocSharingDocument createFromParcel(Parcel parcel) {
            return new DocSharingDocument(parcel);
        }

        @Override
        public DocSharingDocument[] newArray(int i) {
            return new DocSharingDocument[i];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field. Booleans travel as ints, where any value above zero means
     * true.
     */
    public DocSharingDocument(Parcel parcel) {
        this.id = parcel.readLong();
        this.fileName = parcel.readString();
        this.fileDescription = parcel.readString();
        this.fileSize = parcel.readLong();
        this.uploadedTime = parcel.readLong();
        this.downloadCount = parcel.readInt();
        this.isSharedWithInstructorOnly = parcel.readInt() > 0;
        this.submitter = parcel.readParcelable(DocSharingSubmitter.class.getClassLoader());
        String localPath = parcel.readString();
        // A null string written for a missing Uri comes back as a null Uri instead of being
        // parsed.
        this.localFilePath = localPath != null ? Uri.parse(localPath) : null;
        this.contentUrl = parcel.readString();
        this.isDirty = parcel.readInt() > 0;
        this.parentCategoryId = parcel.readLong();
        this.parentCourseId = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract the Parcel constructor depends on; content is not
     * written, so only contentUrl survives parceling.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(fileName);
        parcel.writeString(fileDescription);
        parcel.writeLong(fileSize);
        parcel.writeLong(uploadedTime);
        parcel.writeInt(downloadCount);
        parcel.writeInt(isSharedWithInstructorOnly ? 1 : 0);
        // The submitter is written with its own Parcelable code and read back with
        // DocSharingSubmitter's class loader.
        parcel.writeParcelable(submitter, i);
        parcel.writeString(localFilePath != null ? localFilePath.toString() : null);
        parcel.writeString(contentUrl);
        parcel.writeInt(isDirty ? 1 : 0);
        parcel.writeLong(parentCategoryId);
        parcel.writeLong(parentCourseId);

    }

    /**
     * Holds the link list from which setContent takes the first href.
     */
    private class Content {
        private ArrayList<Link> links;

        public Content() {
        }

        public ArrayList<Link> getLinks() {
            return links;
        }

        public void setLinks(ArrayList<Link> links) {
            this.links = links;
        }
    }

    /**
     * Column names shared by the contract's projection, table definition, ContentValues keys and
     * cursor lookups.
     */
    public interface DocSharingDocumentColumns {
        public static final String DOCUMENT_ID = "id";
        public static final String FILE_NAME = "fileName";
        public static final String FILE_DESCRIPTION = "fileDescription";
        public static final String UPLOADED_TIME = "uploadedTime";
        public static final String DOWNLOAD_COUNT = "downloadCount";
        public static final String FILE_SIZE = "fileSize";
        public static final String INSTRUCTOR_ONLY = "instructorOnly";
        public static final String SUBMITTER_ID = "submitterId";
        public static final String SUBMITTER_NAME = "submitterName";
        public static final String COURSE_ID = "courseId";
        public static final String CATEGORY_ID = "categoryId";
        public static final String CONTENT_URL = "webUrlPath";
        public static final String LOCAL_FILE_PATH = "localFilePath";
    }

    /**
     * Ties the column names to one table and one provider path, and holds the static helpers that
     * move documents in and out of that table.
     */
    public static class DocSharingDocumentContract implements BaseColumns, DocSharingDocumentColumns, DirtyColumns {
        public static final String TABLE_NAME = "DocSharingDocuments";

        public static final String CONTENT_PATH = "docSharingDocuments";
        /**
         * Appends the docSharingDocuments segment to the provider's base URI; contentUriForCourse
         * adds query parameters to this.
         */
        public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api." + CONTENT_PATH;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api." + CONTENT_PATH;

        /**
         * Projection used by generateLoader; fromCursor finds every column it reads in this list
         * by name.
         */
        public static final String[] ALL_COLUMNS = new String[]{_ID, DOCUMENT_ID, FILE_NAME, FILE_DESCRIPTION, UPLOADED_TIME, DOWNLOAD_COUNT,
                FILE_SIZE, INSTRUCTOR_ONLY, SUBMITTER_ID, COURSE_ID, CATEGORY_ID, SUBMITTER_NAME, CONTENT_URL, LOCAL_FILE_PATH, DIRTY };

        /**
         * The UNIQUE constraint with ON CONFLICT REPLACE means writing a row with the same
         * category, course and document id as an existing row replaces that row. For example, a
         * second write for category 3, course 12, document 7 replaces the first instead of adding
         * a new row.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DOCUMENT_ID + " STRING, " +
                FILE_NAME + " STRING, " +
                FILE_DESCRIPTION + " STRING, " +
                UPLOADED_TIME + " LONG, " +
                DOWNLOAD_COUNT + " INTEGER, " +
                FILE_SIZE + " LONG, " +
                INSTRUCTOR_ONLY + " INTEGER, " +
                SUBMITTER_ID + " STRING, " +
                COURSE_ID + " INTEGER, " +
                CATEGORY_ID + " INTEGER, " +
                SUBMITTER_NAME + " STRING, " +
                CONTENT_URL + " STRING, " +
                LOCAL_FILE_PATH + " STRING, " +
                DIRTY + " INTEGER, " +
                "UNIQUE (" + CATEGORY_ID + ", " + COURSE_ID + ", " + DOCUMENT_ID + ") ON CONFLICT REPLACE" +
                ")";

        /**
         * Adds courseId and then categoryId as query parameters, so course 12 and category 3 give
         * the base URI followed by ?courseId=12&categoryId=3.
         */
        public static Uri contentUriForCourse(long courseId, long categoryId) {
            return CONTENT_URI.buildUpon().appendQueryParameter("courseId", String.valueOf(courseId))
                    .build().buildUpon().appendQueryParameter("categoryId", String.valueOf(categoryId)).build();
        }

        /**
         * Course and category are taken from the arguments, not from the document's parent ids, so
         * the caller decides which unique-key group the row joins. Submitter name and local path
         * are put only when present; otherwise those keys are left out of the values.
         */
        public static ContentValues getContentValues(DocSharingDocument docSharingDocument, long mCourseId, long mCategoryId) {
            ContentValues cv = new ContentValues();
            cv.put(DOCUMENT_ID, docSharingDocument.getId());
            cv.put(FILE_NAME, docSharingDocument.getFileName());
            cv.put(FILE_DESCRIPTION, docSharingDocument.getFileDescription());
            cv.put(UPLOADED_TIME, docSharingDocument.getUploadedTime());
            cv.put(DOWNLOAD_COUNT, docSharingDocument.getDownloadCount());
            cv.put(FILE_SIZE, docSharingDocument.getFileSize());
            cv.put(INSTRUCTOR_ONLY, docSharingDocument.getIsSharedWithInstructorOnly() ? 1 : 0);
            if (docSharingDocument.getSubmitter() != null) {
                cv.put(SUBMITTER_NAME, docSharingDocument.getSubmitter().getName());
            }
            cv.put(COURSE_ID, mCourseId);
            cv.put(CATEGORY_ID, mCategoryId);

            cv.put(CONTENT_URL, docSharingDocument.getContentUrl());

            if (docSharingDocument.getLocalFilePath() != null) {
                cv.put(LOCAL_FILE_PATH, docSharingDocument.getLocalFilePath().toString());
            }

            // Stored from the boolean field; fromCursor reads it back as an int greater than zero.
            cv.put(DIRTY, docSharingDocument.isDirty);
            return cv;
        }

        /**
         * Reads the cursor's current row without moving it, so the caller must position the cursor
         * first. A submitter is always attached, even when its name is null. The contentUrl and
         * local path are set only when their columns are non-null. _ID is not read.
         */
        public static DocSharingDocument fromCursor(Cursor cursor) {
            DocSharingDocument document = new DocSharingDocument();
            document.setId(cursor.getLong(cursor.getColumnIndex(DOCUMENT_ID)));
            document.setFileName(cursor.getString(cursor.getColumnIndex(FILE_NAME)));
            document.setFileDescription(cursor.getString(cursor.getColumnIndex(FILE_DESCRIPTION)));
            document.setUploadedTimeMillis(cursor.getLong(cursor.getColumnIndex(UPLOADED_TIME)));
            document.setDownloadCount(cursor.getInt(cursor.getColumnIndex(DOWNLOAD_COUNT)));
            document.setFileSize(cursor.getLong(cursor.getColumnIndex(FILE_SIZE)));
            document.setIsSharedWithInstructorOnly(cursor.getInt(cursor.getColumnIndex(INSTRUCTOR_ONLY)) > 0);
            DocSharingSubmitter submitter = new DocSharingSubmitter();
            submitter.setName(cursor.getString(cursor.getColumnIndex(SUBMITTER_NAME)));
            document.setSubmitter(submitter);
            if (cursor.getString(cursor.getColumnIndex(CONTENT_URL)) != null) {
                document.setContentUrl(cursor.getString(cursor.getColumnIndex(CONTENT_URL)));
            }
            if (cursor.getString(cursor.getColumnIndex(LOCAL_FILE_PATH)) != null) {
                document.setLocalFilePath(Uri.parse(cursor.getString(cursor.getColumnIndex(LOCAL_FILE_PATH))));
            }

            document.setDirty(cursor.getInt(cursor.getColumnIndex(DIRTY)) > 0);

            // The parent ids come from the row's category and course columns, which
            // getContentValues filled from its arguments.
            document.setParentCategoryId(cursor.getLong(cursor.getColumnIndex(DocSharingDocumentColumns.CATEGORY_ID)));
            document.setParentCourseId(cursor.getLong(cursor.getColumnIndex(DocSharingDocumentColumns.COURSE_ID)));
            return document;
        }

        /**
         * Filters twice: once through the URI query parameters and once through the selection. The
         * selection arguments list category before course to match the order of the placeholders.
         */
        public static CursorLoader generateLoader(Context context, long courseId, long categoryId) {
            return new CursorLoader(context, contentUriForCourse(courseId, categoryId),
                    ALL_COLUMNS, CATEGORY_ID + "=? AND " + COURSE_ID + "=?", new String[]{String.valueOf(categoryId), String.valueOf(courseId)}, null);
        }
    }
}
