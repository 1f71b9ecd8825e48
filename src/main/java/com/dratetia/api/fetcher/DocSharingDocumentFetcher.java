/*
 * Downloads the documents of one category within a course and converts them to content-provider
 * inserts. newInstance builds the request URL from both id strings and sets header authentication.
 * The constructor also parses those strings into mCourseId and mCategoryId. processData maps the
 * JSON body to a list, and onSaveData later reads it back through getResponse, emitting one insert
 * per non-null document tagged with both ids.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.DocSharingDocument;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

public class DocSharingDocumentFetcher extends PearsonDataFetcher<ArrayList<DocSharingDocument>> {

	/**
	 * Both ids are parsed from the strings given to the constructor; a non-numeric string throws
	 * NumberFormatException there, before any request is made.
	 */
	private final long mCourseId;
	private final long mCategoryId;
	
	public static DocSharingDocumentFetcher newInstance(Context context, Uri uri, String authToken, AsyncFetcher.ResponseHandler<ArrayList<DocSharingDocument>> responseHandler, String courseId, String categoryId) {
		final DataRequestModel requestModel = new DataRequestModel(APIUtil.getDocSharingDocumentsForCourseForCategory(courseId, categoryId));

		final DocSharingDocumentFetcher loader = new DocSharingDocumentFetcher(context, uri, requestModel, responseHandler, courseId, categoryId);
		
		loader.setAuthenticateViaHeader(authToken);
		
		return loader;
	}
	
	public DocSharingDocumentFetcher(Context context, Uri uri, DataRequestModel requestModel, AsyncFetcher.ResponseHandler<ArrayList<DocSharingDocument>> responseHandler, String courseId, String categoryId) {
		super(context, uri, requestModel, responseHandler);
		mCourseId = Long.parseLong(courseId);
		mCategoryId = Long.parseLong(categoryId);
	}
	
	@Override
	public ArrayList<DocSharingDocument> processData(BufferedInputStream inputStream) throws Exception {
		ObjectMapper objMapper = new ObjectMapper();
		// Unknown fields are ignored, so only the docSharingDocuments array in the body matters.
		objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		Response response = objMapper.readValue(inputStream, Response.class);
		
		// Null when the body lacks the docSharingDocuments field; onSaveData then returns null.
		return response.docSharingDocuments;
	}
	
	@Override
	protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
		DataResponseModel<ArrayList<DocSharingDocument>> responseModel = getResponse();
		
		if (responseModel.data == null) {
			return null;
		}

		final int totalPosts = responseModel.data.size();
		// The saveUri argument is not used here: every insert targets the sync form of the
		// contract's CONTENT_URI.
		final Uri uri = UriUtil.convertToSyncUri(DocSharingDocument.DocSharingDocumentContract.CONTENT_URI);
		final ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>(totalPosts);

		
		for (DocSharingDocument item : responseModel.data) {
			// Null entries are skipped, so the operation count can be below totalPosts.
			if (item != null) cpos.add(ContentProviderOperation.newInsert(uri).withValues(DocSharingDocument.DocSharingDocumentContract.getContentValues(item, mCourseId, mCategoryId)).build());
		}
		
		return cpos;
	}
	
	private static class Response {
		
		/**
		 * The public field name must match the JSON key for Jackson to fill it.
		 */
		public ArrayList<DocSharingDocument> docSharingDocuments;

	}


}
