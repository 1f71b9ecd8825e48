/*
 * Uploads one attachment as a multipart/form-data POST over HttpURLConnection and parses the JSON
 * reply into MediaResponse. The token is sent as an access_token cookie. fetch writes the whole
 * input stream as a single part named "attachment" and closes that stream, so each instance
 * supports one upload. handleFailure and saveData do nothing.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.HttpUtil;
import com.tack.android.model.DataResponseModel;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Post a media attachment to the server for use in a share post
 */
public class ShareStreamMediaPostFetcher implements IPearsonDataFetcher {

    /**
     * Together with the next constant, this produces the header Cookie: access_token=<URL-encoded
     * token>.
     */
    private static final String HEADER_MANHATTAN_AUTH_KEY = "Cookie";
    private static final String HEADER_MANHATTAN_AUTH_VALUE_PART = "access_token=%s";
    private String lineEnd = "\r\n";
    private String twoHyphens = "--";
    /**
     * The multipart boundary. The file bytes must not contain this sequence, or the server would
     * split the part early.
     */
    private String boundary = "0xKhTmLbOuNdArY";
    /**
     * Every attachment is declared as generic binary, whatever its filename.
     */
    private String mimeType = "application/octet-stream";

    private String mApiUrl;
    private InputStream mInputStream;
    private String mFileName;

    private final String mAuthToken;

    public static class MediaResponse {
        public int statusCode;
        public String type;
        public String uri;
    }

    /**
     * The instance takes the stream over, and fetch closes it.
     */
    public ShareStreamMediaPostFetcher( String authToken, InputStream inputStream, String fileName ) {
        mAuthToken = authToken;
        mFileName = fileName;
        mInputStream = inputStream;
        mApiUrl = APIUtil.getShareStreamMediaPostUrl().toString();
    }

    @Override
    public DataResponseModel<MediaResponse> fetch() {
        DataResponseModel<MediaResponse> dataResponseModel = new DataResponseModel<MediaResponse>();

        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        try {
            final URL connectURL = new URL(mApiUrl);

            conn = (HttpURLConnection) connectURL.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.addRequestProperty(HEADER_MANHATTAN_AUTH_KEY, String.format(HEADER_MANHATTAN_AUTH_VALUE_PART, URLEncoder.encode(mAuthToken, "UTF-8")));
            dos = new DataOutputStream(conn.getOutputStream());

            // Body layout: "--boundary" CRLF, part headers, a blank line, the file bytes, CRLF,
            // then "--boundary--" CRLF to end the form.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.write(("Content-Disposition: form-data; name=\"attachment\";filename=\"" + mFileName + "\"" + lineEnd + "Content-Type: " + mimeType + lineEnd).getBytes("UTF-8"));
            dos.writeBytes(lineEnd);

            // Copying continues until the end of the stream; bytes are sent in chunks of at most
            // 1024.
            int maxBufferSize = 1024;

            byte[] buffer = new byte[maxBufferSize];

            // read returns -1 at end of stream, which ends the copy loop.
            int bytesRead = mInputStream.read(buffer, 0, maxBufferSize);

            // read the file
            while (bytesRead != -1) {
                dos.write(buffer, 0, bytesRead);
                bytesRead = mInputStream.read(buffer, 0, maxBufferSize);
            }

            // send multipart form data necessary after file data...
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // The stream is closed here once fully copied, and closed again quietly in the finally
            // block.
            mInputStream.close();

            dos.flush();

            // Responses from the server (code and message)
            final int serverResponseCode = conn.getResponseCode();
            conn.getResponseMessage();

            dos.close();

            // For an error status, HttpURLConnection throws IOException here. That exception is
            // caught below, so SUCCESS is never set in that case.
            InputStream responseStream = conn.getInputStream();

            dataResponseModel.data = handleResponseStream(responseStream);

            // A reply that does not parse yields ERROR_DATA_PARSE_FAILED, and responseCode is left
            // unset.
            if (dataResponseModel.data == null) {
                dataResponseModel.resultType = DataResponseModel.ResultType.ERROR_DATA_PARSE_FAILED;
                return dataResponseModel;
            }

            //set the value for the return model
            dataResponseModel.resultType = DataResponseModel.ResultType.SUCCESS;

            dataResponseModel.responseCode = serverResponseCode;
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            // The stream, the input and the connection are released on every path, including after
            // an early return.
            HttpUtil.closeQuietly(dos);
            HttpUtil.closeQuietly(mInputStream);
            if (conn != null) {
                conn.disconnect();
            }
        }

        return dataResponseModel;
    }

    private MediaResponse handleResponseStream( InputStream inputStream ) {
        MediaResponse mediaResponse = null;
        try {
            final ObjectMapper mapper = new ObjectMapper();
            // Unknown fields are ignored, so only statusCode, type and uri are bound. This reply
            // is read as a flat object, not a data envelope.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mediaResponse = mapper.readValue(inputStream, MediaResponse.class);

        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The response stream is closed whether parsing succeeded or not, and a failed close
            // is ignored.
            try {
                inputStream.close();
            } catch (IOException e) {

            }
        }
        return mediaResponse;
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
