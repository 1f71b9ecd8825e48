// Stand-in for the Tack Mobile support library (com.tack.android), which no registry serves:
// only the members this app calls.
package com.tack.android.loader;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;
import com.tack.android.model.DataResponseModel.ResultType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Runs the HTTP request described by a {@link DataRequestModel} synchronously on the calling
 * thread and turns a 2xx response body into data through {@link #processData}.
 * Subclasses may adjust the request through {@link #prepareUri}, {@link #openURLConnection} and
 * {@link #prepareRequestHeaders}.
 */
public abstract class AsyncFetcher<T> {

    private static final String TAG = "AsyncFetcher";

    /** Receives the response at the end of {@link AsyncFetcher#execute()}. */
    public static interface ResponseHandler<T> {
        void onResponse(DataResponseModel<T> response);
    }

    protected DataRequestModel mDataRequestModel;

    private final Context mContext;

    private final ResponseHandler<T> mResponseHandler;

    private DataResponseModel<T> mResponse;

    public AsyncFetcher(Context context, DataRequestModel request, ResponseHandler<T> handler) {
        mContext = context;
        mDataRequestModel = request;
        mResponseHandler = handler;
    }

    public Context getContext() {
        return mContext;
    }

    /** The model produced by the last {@link #execute()}, or null before the first one. */
    public DataResponseModel<T> getResponse() {
        return mResponse;
    }

    /**
     * Runs the request and returns its outcome. Never returns null and never throws: failures
     * are reported through a non-SUCCESS {@link DataResponseModel#resultType}, with
     * {@link DataResponseModel#responseCode} left at 0 when no response was received.
     */
    public DataResponseModel<T> execute() {
        DataResponseModel<T> response = new DataResponseModel<T>();
        try {
            Uri uri = prepareUri(mDataRequestModel.requestURI);
            HttpURLConnection connection = openURLConnection(new URL(uri.toString()));
            prepareRequestHeaders(connection, mDataRequestModel);

            byte[] body = mDataRequestModel.getPostDataBytes();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            response.responseCode = connection.getResponseCode();
            response.responseMessage = connection.getResponseMessage();
            response.headerFields = connection.getHeaderFields();
            response.urlConnection = connection;

            if (response.responseCode / 100 == 2) {
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                try {
                    response.data = processData(in);
                    response.resultType = ResultType.SUCCESS;
                } catch (Exception e) {
                    Log.w(TAG, "Processing the response of " + uri + " failed", e);
                    response.data = null;
                    response.resultType = ResultType.ERROR_DATA_PARSE_FAILED;
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            } else {
                Log.w(TAG, "Request " + uri + " answered " + response.responseCode + " "
                        + response.responseMessage);
                response.resultType = ResultType.ERROR_HTTP;
            }
        } catch (IOException e) {
            Log.w(TAG, "Request failed: " + e);
            response.resultType = ResultType.ERROR_NETWORK;
        } catch (Exception e) {
            Log.w(TAG, "Request failed", e);
            response.resultType = ResultType.ERROR_UNKNOWN;
        }

        mResponse = response;
        if (mResponseHandler != null) {
            mResponseHandler.onResponse(response);
        }
        return response;
    }

    /** Returns the URI actually requested; by default the request model's URI unchanged. */
    protected Uri prepareUri(Uri uri) {
        return uri;
    }

    /** Opens (without connecting) the connection for the request URL. */
    protected HttpURLConnection openURLConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Sets the request method and, if the model has one, the Content-Type header. Runs before
     * anything is sent, so overrides may add more headers after calling super.
     */
    protected void prepareRequestHeaders(HttpURLConnection request, DataRequestModel model)
            throws ProtocolException {
        request.setRequestMethod(model.requestType.name());
        String contentType = model.getContentType();
        if (contentType != null) {
            request.setRequestProperty("Content-Type", contentType);
        }
    }

    /**
     * Turns the raw body of a 2xx response into data. The stream is closed by the caller
     * afterwards. Any exception marks the response {@link ResultType#ERROR_DATA_PARSE_FAILED}.
     */
    protected abstract T processData(BufferedInputStream in) throws Exception;
}
