package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.dratetia.api.data.CourseIntroduction;
import com.dratetia.api.util.UriUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;
import com.tack.android.util.TackUtil;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A subclass of {@link PearsonDataFetcher} for fetching and saving a course introduction text object.
 * <p/>
 * In addition to the base member variables, this class stores the courseId for use when
 * saving the data to the DB.
 *
 * @see PearsonDataFetcher
 * @see AsyncFetcher
 * @see DataFetcher
 * @see PearsonDataFetcher
 * @see DataResponseModel
 * @see DataRequestModel
 */
public class CourseIntroductionFetcher extends PearsonDataFetcher<String> {

    /**
     * Course id that the saved introduction row is tagged with.
     */
    private long mCourseId;

    /**
     * Creates and initializes a new CourseIntroductionFetcher
     * @param context Android Context
     * @param saveUri Content URI to save the response to
     * @param authToken AuthToken required for authenticating the request
     * @param courseId The course ID the introduction text is to be loaded from
     * @param introductionHref The introduction href from the course data
     * @return A CourseIntroductionFetcher that loads and saves for the course specified by <code>courseId</code>
     */
    public static CourseIntroductionFetcher newInstance(Context context, Uri saveUri, String authToken,
                                                        String courseId, String introductionHref) {

        // introductionHref is used as given, with UseSourceDomain=true appended as a query
        // parameter.
        DataRequestModel requestModel = new DataRequestModel(Uri.parse(introductionHref).buildUpon()
                .appendQueryParameter("UseSourceDomain", "true").build());
        // No response handler is passed here. courseId must parse as a long, or
        // NumberFormatException is thrown.
        CourseIntroductionFetcher courseIntroductionFetcher = new CourseIntroductionFetcher(context, saveUri, requestModel, null,
                Long.parseLong(courseId));
        courseIntroductionFetcher.setAuthenticateViaHeader(authToken);
        return courseIntroductionFetcher;
    }

    /**
     * Creates and initializes a new CourseIntroductionFetcher
     * @param context Android Context
     * @param saveUri Content URI to save the response to
     * @param requestModel The request model class that encapsulates the URI being loaded
     * @param responseHandler The handler used to deliver data back to it's sender
     * @param courseId The course ID the introduction text is to be loaded from
     */
    public CourseIntroductionFetcher(Context context, Uri saveUri, DataRequestModel requestModel,
                                     AsyncFetcher.ResponseHandler<String> responseHandler, long courseId) {

        super(context, saveUri, requestModel, responseHandler);
        mCourseId = courseId;
    }

    @Override
    public String processData(BufferedInputStream inputStream) throws Exception {

        // The body is kept as raw text and is not parsed as JSON.
        String text = TackUtil.convertStreamToString(inputStream);
        return text;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {

        // Null when there is no response or no text. An empty body is still non-null and is saved
        // as one insert.
        ArrayList<ContentProviderOperation> cpos = null;
        DataResponseModel<String> response = getResponse();
        if(response != null && response.data != null) {

            // Wrapped in a CourseIntroduction so the contract can map the text together with the
            // course id.
            CourseIntroduction courseIntroduction = new CourseIntroduction();
            courseIntroduction.setCourseIntroduction(response.data);

            // the Uri in this block is the prefix with the syncadapter = true param.
            Uri prefix = UriUtil.convertToSyncUri(CourseIntroduction.CourseIntroductionContract.CONTENT_URI);
            ContentValues contentValues = CourseIntroduction.CourseIntroductionContract.getContentValues(courseIntroduction, mCourseId);
            ContentProviderOperation operation = ContentProviderOperation.newInsert(prefix).withValues(contentValues).build();

            cpos = new ArrayList<ContentProviderOperation>(Arrays.asList(operation));
        }

        return cpos;
    }
}
