/*
 * Fetches the baskets of one course and converts them to content-provider inserts. newInstance
 * parses the course id string to a long for the constructor, passes the string to the URL builder,
 * and then sets header authentication. processData maps the JSON body to a list that onSaveData
 * later reads back through getResponse, inserting every entry at the given saveUri tagged with
 * mCourseId.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.DropboxBasket;
import com.dratetia.api.util.APIUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

public class DropboxBasketFetcher extends PearsonDataFetcher<ArrayList<DropboxBasket>> {

	/**
	 * Set in the constructor and written into every saved row.
	 */
	private long mCourseId;
	
	public static DropboxBasketFetcher newInstance(Context context, Uri uri, String authToken, AsyncFetcher.ResponseHandler<ArrayList<DropboxBasket>> responseHandler, String courseId) {
		final DataRequestModel requestModel = new DataRequestModel(APIUtil.getDropboxBasketsForCourseURL(courseId));

		// A non-numeric course id throws NumberFormatException here, before the fetcher is built.
		final DropboxBasketFetcher loader = new DropboxBasketFetcher(context, uri, requestModel, responseHandler, Long.parseLong(courseId));
		
		loader.setAuthenticateViaHeader(authToken);
		
		return loader;
	}
	
	public DropboxBasketFetcher(Context context, Uri uri, DataRequestModel requestModel, AsyncFetcher.ResponseHandler<ArrayList<DropboxBasket>> responseHandler, long courseId) {
		super(context, uri, requestModel, responseHandler);
		
		mCourseId = courseId;
	}
	
	@Override
	public ArrayList<DropboxBasket> processData(BufferedInputStream inputStream) throws Exception {
		ObjectMapper objMapper = new ObjectMapper();
		// Unknown fields are ignored, so only the dropboxBaskets array is read.
		objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		Response response = objMapper.readValue(inputStream, Response.class);
		
		// Null when the body has no dropboxBaskets field, which makes onSaveData return null.
		return response.dropboxBaskets;
	}
	
	@Override
	protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
		DataResponseModel<ArrayList<DropboxBasket>> responseModel = getResponse();
		
		// Covers both a missing response and a null list.
		if (responseModel == null || responseModel.data == null) return null;
		
		final ArrayList<DropboxBasket> baskets = responseModel.data;
		final int totalBaskets = baskets.size();
		final ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>(totalBaskets);
		
		for (DropboxBasket item : baskets) {
			// Inserts target the saveUri argument, as in the category fetcher, and entries are not
			// null-checked.
			cpos.add(ContentProviderOperation.newInsert(saveUri).withValues(DropboxBasket.DropboxBasketContract.getContentValues(item, mCourseId)).build());
		}
		
		return cpos;
	}
	
	private static class Response {
		public ArrayList<DropboxBasket> dropboxBaskets;
	}
}
