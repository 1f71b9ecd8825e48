/*
 * Downloads a course's gradebook items, reads them from the gradebookItems array of a JSON object,
 * and turns them into insert operations for the content provider. newInstance builds the request
 * from the course id and sends the token in a header. The base fetcher calls processData on the
 * body, and then onSaveData walks the returned list in order. It uses a stack of ancestors to give
 * each item a title path built from the items above it, and inserts only gradable items, tagged
 * with the numeric course id.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.GradebookItem;
import com.dratetia.api.util.APIUtil;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Stack;

public class GradebookItemFetcher extends PearsonDataFetcher<ArrayList<GradebookItem>> {

    public static GradebookItemFetcher newInstance(Context context, final Uri saveUri, String authToken, ResponseHandler<ArrayList<GradebookItem>> handler, String courseId) {
        DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getGradebookItemsForCourseURL(courseId));
        GradebookItemFetcher gradebookItemsForCourseFetcher = new GradebookItemFetcher(context, saveUri, dataRequestModel, handler, courseId);
        gradebookItemsForCourseFetcher.setAuthenticateViaHeader(authToken);
        return gradebookItemsForCourseFetcher;
    }

    private final long mCourseId;

    public GradebookItemFetcher(Context context, Uri saveUri, DataRequestModel dataRequestModel, ResponseHandler<ArrayList<GradebookItem>> handler, String courseId) {
        super(context, saveUri, dataRequestModel, handler);
        // Long.parseLong throws NumberFormatException for a non-numeric id, so construction fails
        // before any request is made.
        mCourseId = Long.parseLong(courseId);
    }

    @Override
    public ArrayList<GradebookItem> processData(BufferedInputStream bis) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Unknown properties are ignored. If the body has no gradebookItems key, the field stays
        // null and null is returned, which onSaveData treats as nothing to save.
        Response response = mapper.readValue(bis, Response.class);
        return response.gradebookItems;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
        DataResponseModel<ArrayList<GradebookItem>> responseModel = getResponse();
        // The result is null, not an empty list, when there is no data.
        ArrayList<ContentProviderOperation> gradebookItemInserts = responseModel.data == null ? null : new ArrayList<ContentProviderOperation>(responseModel.data.size());
        if (responseModel.data != null) {
            // Holds the chain from the last top-level item down to the previous item, so items are
            // read in depth-first order with their levels.
            Stack<GradebookItem> ancestors = null;
            for (GradebookItem item : responseModel.data) {
                if (item != null) {
                    // A top-level item is its own title path, and the stack starts afresh with it.
                    if (item.getLevel() == 0) {
                        item.setFullParentTitle(item.getTitle());
                        // Reset Parent Hierarchy, since the next item is top level
                        ancestors = new Stack<>();
                    } else {
                        GradebookItem parentItem = ancestors.peek();
                        // Pops items at the same or a deeper level until the top is this item's
                        // parent. Example: with levels A0, B1, C2 and then D1, C and B are popped
                        // and A remains, so D gets the path A.
                        while (parentItem != null && item.getLevel() <= parentItem.getLevel()) {
                            // already consumed stack item pop
                            ancestors.pop();
                            parentItem = ancestors.peek();
                        }
                        // Children of a top-level item reuse its path, and deeper items append the
                        // parent's title, so C under B under A gets "A > B".
                        if (parentItem.getLevel() == 0) {
                            item.setFullParentTitle(parentItem.getFullParentTitle());
                        } else {
                            item.setFullParentTitle(parentItem.getFullParentTitle() + " > " + parentItem.getTitle());
                        }
                    }
                    // Every item is pushed, gradable or not, so non-gradable headings still appear
                    // in their descendants' paths.
                    ancestors.push(item);
                    if (item.getIsGradable()) {
                        gradebookItemInserts.add(ContentProviderOperation.newInsert(saveUri)
                                .withValues(GradebookItem.GradebookItemContract.getContentValues(item, mCourseId)).build());
                    }
                }
            }
        }
        return gradebookItemInserts;
    }

    private static class Response {
        public ArrayList<GradebookItem> gradebookItems;
    }

}
