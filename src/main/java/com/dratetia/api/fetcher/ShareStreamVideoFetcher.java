/*
 * Asks the server to resolve a video URL into attachment metadata: id, title, description,
 * thumbnail, type, href and src. fetch sends the video URL as the "url" parameter with the token
 * through an HttpUtil helper, and handleResponseStream reads the {data, status, code} envelope and
 * returns only data. handleFailure and saveData do nothing.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.HttpUtil;
import com.tack.android.http.HttpRequest;
import com.tack.android.model.DataResponseModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Get the information for a video media attachment to the server for use in a share post
 */
public class ShareStreamVideoFetcher implements IPearsonDataFetcher {

    private static final String HEADER_MANHATTAN_AUTH_KEY = "Cookie";
    private static final String HEADER_MANHATTAN_AUTH_VALUE_PART = "access_token=%s";

    private static final String URL_KEY = "url";

    public static class MediaVideoResponse {
        public String id;
        public String title;
        public String description;
        public String thumbnail;
        public String type;
        public String href;
        public String src;
    }

    /**
     * The reply envelope. Only data is passed on, and status and code are read but not used.
     */
    private static class Response {
        public MediaVideoResponse data;
        public String status;
        public int code;
    }

    private String mVideoUrl;
    private Uri mApiUrl;
    private String mAuthToken;

    public ShareStreamVideoFetcher( String authToken, String videoUrl ) {
        mAuthToken = authToken;
        mVideoUrl = videoUrl;
        mApiUrl = APIUtil.getShareStreamMediaVideoUrl();
    }

    @Override
    public DataResponseModel<MediaVideoResponse> fetch() {
        DataResponseModel<MediaVideoResponse> dataResponseModel = new DataResponseModel<MediaVideoResponse>();
        // Makes the request with the video URL under the "url" key and the token applied by the
        // helper.
        HttpRequest request = HttpUtil.makeRequestWithManhattanWithParameter(mApiUrl.toString(), mAuthToken, URL_KEY, mVideoUrl);

        // The body is read only for an ok() response. Otherwise the model is returned without
        // data, resultType or responseCode being set.
        if (request.ok()) {
            InputStream inputStream = request.stream();
            dataResponseModel.data = handleResponseStream(inputStream);
            // SUCCESS is set even when parsing returned null, so data must still be checked for
            // null.
            dataResponseModel.resultType = DataResponseModel.ResultType.SUCCESS;

            int responseCode = request.code();
            dataResponseModel.responseCode = responseCode;
        }
        return dataResponseModel;
    }

    private MediaVideoResponse handleResponseStream( InputStream inputStream ) {
        MediaVideoResponse mediaVideoResponse = null;

        try {
            final ObjectMapper mapper = new ObjectMapper();
            // Unknown fields are ignored, so extra keys in the envelope or in data do not fail the
            // parse.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            final Response response = mapper.readValue(inputStream, Response.class);
            mediaVideoResponse = response.data;
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether parsing succeeded or not.
            try {
                inputStream.close();
            } catch (IOException e) {
                //nothing to do
            }
        }
        return mediaVideoResponse;
    }

    @Override
    public void handleFailure() {
        //not used
    }

    @Override
    public ArrayList<ContentProviderOperation> saveData() {
        //not used
        return null;
    }
}
