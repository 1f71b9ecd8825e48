package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.CourseMenuItem;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

/**
 * A subclass of {@link PearsonDataFetcher} for fetching and saving a list of {@link CourseMenuItem }objects.
 * This class does not add any member variables to the base class.
 *
 * @see PearsonDataFetcher
 * @see AsyncFetcher
 * @see DataFetcher
 * @see ResponseHandler
 * @see PearsonDataFetcher
 * @see DataResponseModel
 * @see DataRequestModel
 */
public class CourseMenuItemFetcher extends PearsonDataFetcher<ArrayList<CourseMenuItem>> {

    /**
     * Creates a new CourseMenuItemFetcher an initializes the HTTP request with the Authorization header
     * @param context Android Context
     * @param saveUri Content URI to save the response to
     * @param authToken AuthToken required for authenticating the request
     * @param responseHandler The handler used to deliver data back to it's sender
     * @param url The URL of the submenu items to fetch.  If null an empty URL is used.
     * @return A PearsonDataFetcher<ArrayList<CourseMenuItem>> for the submenu item at the specified URL
     */
    public static CourseMenuItemFetcher newInstance(Context context, Uri saveUri, String authToken,
                                                    AsyncFetcher.ResponseHandler<ArrayList<CourseMenuItem>> responseHandler,
                                                    String url) {

        // A null url is replaced with an empty string
        Uri uri = Uri.parse((url == null ? "" : url));
        DataRequestModel requestModel = new DataRequestModel(uri);
        CourseMenuItemFetcher courseMenuItemFetcher = new CourseMenuItemFetcher(context, saveUri, requestModel, responseHandler);
        courseMenuItemFetcher.setAuthenticateViaHeader(authToken);
        return courseMenuItemFetcher;
    }

    /**
     * Creates a new CourseMenuItemFetcher
     * @param context Android Context
     * @param saveUri Content URI to save the response to
     * @param requestModel The request model class that encapsulates the URI being loaded
     * @param responseHandler The handler used to deliver data back to it's sender
     */
    public CourseMenuItemFetcher(Context context, Uri saveUri, DataRequestModel requestModel,
                                 AsyncFetcher.ResponseHandler<ArrayList<CourseMenuItem>> responseHandler) {

        super(context, saveUri, requestModel, responseHandler);
    }

    @Override
    protected ArrayList<CourseMenuItem> processData(BufferedInputStream inputStream) throws Exception {

        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Items come from the "items" field. If that field is missing, or the body is JSON null,
        // the result is null and onSaveData saves nothing.
        SubmenuItemsResponse response = mapper.readValue(inputStream, SubmenuItemsResponse.class);
        ArrayList<CourseMenuItem> courseMenuItems = (response != null ? response.items : null);
        return courseMenuItems;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {

        // Null when there is no response or no items.
        ArrayList<ContentProviderOperation> cpos = null;
        DataResponseModel<ArrayList<CourseMenuItem>> response = getResponse();
        if (response != null && response.data != null) {

            ArrayList<CourseMenuItem> courseMenuItems = response.data;
            cpos = new ArrayList<ContentProviderOperation>(response.data.size());

            for (CourseMenuItem item : courseMenuItems) {

                // Runs before the ContentValues are built, the same order CourseDataFetcher uses
                // for menu items.
                item.storeLinkValuesAsProperties();
                // Submenu rows get course id 0, and this method sets no order, parent or child
                // counts, unlike the menu pass in CourseDataFetcher.
                ContentValues contentValues = CourseMenuItem.CourseMenuItemContract.getContentValues(item, 0L);
                // Rows go to saveUri itself, not to a sync adapter Uri.
                ContentProviderOperation operation = ContentProviderOperation.newInsert(saveUri).withValues(contentValues).build();
                cpos.add(operation);
            }
        }
        return cpos;
    }

    /**
     * Inner class representing an array of submenu items
     */
    public static class SubmenuItemsResponse {

        /**
         * The class is public static with a public field so Jackson can create and fill it from
         * the "items" array.
         */
        public ArrayList<CourseMenuItem> items;
    }
}
