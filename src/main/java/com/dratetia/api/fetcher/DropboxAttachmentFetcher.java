/*
 * Fetches the attachments of one message inside a basket of a course and converts them to
 * content-provider inserts. newInstance parses the three id strings to longs for the constructor,
 * passes the original strings to the URL builder, and then sets header authentication. processData
 * maps the JSON body to a list, and onSaveData reads it back through getResponse and tags every
 * row with all three ids.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.DropboxAttachment;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

public class DropboxAttachmentFetcher extends PearsonDataFetcher<ArrayList<DropboxAttachment>> {

	/**
	 * Set only in the constructor; each stored row carries these three ids.
	 */
	private long mCourseId;
	private long mBasketId;
	private long mMessageId;
	
	public static DropboxAttachmentFetcher newInstance(Context context, Uri uri, String authToken, AsyncFetcher.ResponseHandler<ArrayList<DropboxAttachment>> responseHandler, String courseId, String basketId, String messageId) {
		final DataRequestModel requestModel = new DataRequestModel(APIUtil.getDropboxAttachmentUrl(courseId, basketId, messageId));

		// Parsing happens here, so a non-numeric id throws NumberFormatException before any
		// fetcher exists.
		final DropboxAttachmentFetcher loader = new DropboxAttachmentFetcher(context, uri, requestModel, responseHandler, Long.parseLong(courseId), Long.parseLong(basketId), Long.parseLong(messageId));
		
		loader.setAuthenticateViaHeader(authToken);
		
		return loader;
	}
	
	public DropboxAttachmentFetcher(Context context, Uri uri, DataRequestModel requestModel, AsyncFetcher.ResponseHandler<ArrayList<DropboxAttachment>> responseHandler, long courseId, long basketId, long messageId) {
		super(context, uri, requestModel, responseHandler);
		
		mCourseId = courseId;
		mBasketId = basketId;
		mMessageId = messageId;
	}
	
	@Override
	public ArrayList<DropboxAttachment> processData(BufferedInputStream inputStream) throws Exception {
		ObjectMapper objMapper = new ObjectMapper();
		// Unknown fields are ignored, so only the attachments array is read from the body.
		objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		Response response = objMapper.readValue(inputStream, Response.class);
		
		return response.attachments;
	}
	
	@Override
	protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
		DataResponseModel<ArrayList<DropboxAttachment>> responseModel = getResponse();
		
		// Guards a missing response as well as a null list, and returns no operations in either
		// case.
		if (responseModel == null || responseModel.data == null) return null;
		
		// As in the document fetcher, inserts go to the sync form of the contract's CONTENT_URI
		// and saveUri is not used.
		final Uri uri = UriUtil.convertToSyncUri(DropboxAttachment.DropboxAttachmentContract.CONTENT_URI);
		final ArrayList<DropboxAttachment> attachments = responseModel.data;
		final int totalAttachments = attachments.size();
		final ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>(totalAttachments);
		
		for (DropboxAttachment item : attachments) {
			// Entries are passed on without a null check, so one operation is built per list
			// element.
			cpos.add(ContentProviderOperation.newInsert(uri).withValues(DropboxAttachment.DropboxAttachmentContract.getContentValues(item, mCourseId, mBasketId, mMessageId)).build());
		}
		
		return cpos;
	}
	
	private static class Response {
		public ArrayList<DropboxAttachment> attachments;
	}
}
