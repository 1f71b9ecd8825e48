/*
 * Downloads the category list of one course and turns it into content-provider insert operations.
 * newInstance builds the request from the course id string and sets the auth token as a header
 * before the fetcher is used. processData maps the JSON body into a list, and onSaveData later
 * reads that list back through getResponse, building one insert per non-null item tagged with
 * mCourseId.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.DocSharingCategory;
import com.dratetia.api.util.APIUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

public class DocSharingCategoryFetcher extends PearsonDataFetcher<ArrayList<DocSharingCategory>> {
	
	/**
	 * Parsed once in the constructor so each saved row carries the course as a number; a
	 * non-numeric id string makes the constructor throw NumberFormatException.
	 */
	private final long mCourseId;
	
	public static DocSharingCategoryFetcher newInstance(Context context, Uri uri, String authToken, AsyncFetcher.ResponseHandler<ArrayList<DocSharingCategory>> responseHandler, String courseId) {
		final DataRequestModel requestModel = new DataRequestModel(APIUtil.getDocSharingCategoriesForCourseURL(courseId));

		final DocSharingCategoryFetcher loader = new DocSharingCategoryFetcher(context, uri, requestModel, responseHandler, courseId);
		
		loader.setAuthenticateViaHeader(authToken);
		
		return loader;
	}
	
	public DocSharingCategoryFetcher(Context context, Uri uri, DataRequestModel requestModel, AsyncFetcher.ResponseHandler<ArrayList<DocSharingCategory>> responseHandler, String courseId) {
		super(context, uri, requestModel, responseHandler);
		mCourseId = Long.parseLong(courseId);
	}
	
	@Override
	public ArrayList<DocSharingCategory> processData(BufferedInputStream inputStream) throws Exception {
		ObjectMapper objMapper = new ObjectMapper();
		// Unknown JSON fields are ignored, so only the docSharingCategories array is read and
		// extra fields in the body do not fail the parse.
		objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		Response response = objMapper.readValue(inputStream, Response.class);
		
		// If the body has no docSharingCategories field, Jackson leaves it unset and this returns
		// null.
		return response.docSharingCategories;
	}
	
	@Override
	protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
		DataResponseModel<ArrayList<DocSharingCategory>> responseModel = getResponse();
		
		// A null list, such as from a body without the array, yields null instead of an empty
		// operation list.
		if (responseModel.data == null) {
			return null;
		}

		final int totalPosts = responseModel.data.size();
		
		// Sized to the item count, but null items are skipped, so the list can end up holding
		// fewer operations than that.
		final ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>(totalPosts);
		
		for (DocSharingCategory item : responseModel.data) {
			// Each insert goes to the saveUri argument, whereas the document fetcher ignores its
			// argument and uses a sync URI.
			if (item != null) cpos.add(ContentProviderOperation.newInsert(saveUri).withValues(DocSharingCategory.DocSharingCategoryContract.getContentValues(item, mCourseId)).build());
		}
		
		return cpos;
	}

	/**
	 * Jackson target for the response body; the public field name must match the JSON key for the
	 * list to be filled.
	 */
	private static class Response {
		
		public ArrayList<DocSharingCategory> docSharingCategories;

	}
}
