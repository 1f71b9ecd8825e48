/*
 * Declares three calls a fetcher exposes: run the request, build content provider operations from
 * its result, and react to a failure.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;

import com.tack.android.model.DataResponseModel;

import java.util.ArrayList;

public interface IPearsonDataFetcher {

	public DataResponseModel<?> fetch();

	public ArrayList<ContentProviderOperation> saveData();

	public void handleFailure();

}
