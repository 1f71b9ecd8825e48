// Stand-in for the Tack Mobile support library (com.tack.android), which no registry serves:
// only the members this app calls.
package com.tack.android.model;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * The outcome of one request: the HTTP status, headers and connection, the parsed data and a
 * {@link ResultType}. Every field keeps its default (null / 0) until a fetcher sets it.
 */
public class DataResponseModel<T> {

    public static enum ResultType {
        /** A 2xx response whose body was processed. */
        SUCCESS,
        /** A non-2xx response; the body was not processed. */
        ERROR_HTTP,
        /** No response: the connection failed or broke while sending or reading. */
        ERROR_NETWORK,
        /** A 2xx response whose body could not be processed. */
        ERROR_DATA_PARSE_FAILED,
        /** Any other failure. */
        ERROR_UNKNOWN
    }

    /** The processed body; null unless the body was processed. */
    public T data;

    /** Null until the request finished one way or another. */
    public ResultType resultType;

    /** HTTP status code; 0 when no response was received. */
    public int responseCode;

    public String responseMessage;

    public Map<String, List<String>> headerFields;

    /** The connection the response came from; it is left open so headers stay readable. */
    public HttpURLConnection urlConnection;

    public DataResponseModel() {
    }
}
