/*
 * Uploads one input stream to the temp-file endpoint as a single multipart/form-data POST and
 * parses the JSON reply into a TempFile. fetch writes the multipart body by hand in this order:
 * the opening boundary, the part headers, a blank line, the raw bytes copied in 1024-byte chunks,
 * and the closing boundary. It then reads the status code and passes the response stream to
 * handleResponseStream, which maps it with Jackson. saveData returns null and handleFailure does
 * nothing, so fetch is the only call that does work. fetch reads the stream given to the
 * constructor to its end and closes it, so each instance serves a single upload.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.TempFile;
import com.dratetia.api.util.APIUtil;
import com.tack.android.model.DataResponseModel;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

public class TempFilePostFetcher implements IPearsonDataFetcher {
    public static final String HEADER_AUTH_KEY = "X-Authorization";
    /**
     * Format pattern for the auth header value: a token "abc" becomes "Access_Token
     * access_token=abc".
     */
    public static final String HEADER_AUTH_VALUE_PART = "Access_Token access_token=%s";
    private String lineEnd = "\r\n";
    private String twoHyphens = "--";
    /**
     * Separates multipart parts: it goes into the Content-Type header as is, and into the body
     * prefixed by two hyphens.
     */
    private String boundary = "0xKhTmLbOuNdArY";
    private String mimeType = "application/octet-stream";
    private final String mAuthToken;
    private InputStream mInputStream;
    private String mFileName;
    private String mApiUrl;

    public TempFilePostFetcher(String authToken, InputStream inputStream, String fileName) {
        mAuthToken = authToken;
        mInputStream = inputStream;
        mFileName = fileName;
        // The upload URL is resolved once, when the fetcher is built.
        mApiUrl = APIUtil.getTempFileUrl().toString();

    }

    @Override
    public ArrayList<ContentProviderOperation> saveData() {
        // An upload produces no content-provider rows to apply.
        return null;
    }

    @Override
    public void handleFailure() {

    }

    @Override
    public DataResponseModel<TempFile> fetch() {
        HttpURLConnection conn;
        TempFile returnedTempFile = null;
        DataResponseModel<TempFile> responseModel = new DataResponseModel<>();

        int serverResponseCode = 0;
        int bytesRead;
        byte[] buffer;
        int maxBufferSize = (int) (1024) * 1;
        String urlString = mApiUrl;

        try {
            //------------------ CLIENT REQUEST
            // open a URL connection
            URL connectURL = new URL(urlString);
            // Open a HTTP  connection to  the URL
            conn = (HttpURLConnection) connectURL.openConnection();
            conn.setDoInput(true); // Allow Inputs
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Builds the auth header from the token given to the constructor.
            conn.addRequestProperty(HEADER_AUTH_KEY, String.format(HEADER_AUTH_VALUE_PART, mAuthToken));


            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // Opening delimiter, e.g. "--0xKhTmLbOuNdArY\r\n".
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            String cd = "Content-Disposition: form-data; name=\"attachment\";" + "filename=\"" + mFileName + "\"" + lineEnd
                    + "Content-Type: " + mimeType + lineEnd;

            // Written as UTF-8 bytes rather than with writeBytes, which keeps only the low byte of
            // each char and would corrupt a non-ASCII file name.
            dos.write(cd.getBytes("UTF-8"));
            // The empty line ends the part headers; the file bytes start right after it.
            dos.writeBytes(lineEnd);

            // create a buffer of maximum size
            buffer = new byte[maxBufferSize];

            // read file and write it into form, until the end of the stream
            bytesRead = mInputStream.read(buffer, 0, maxBufferSize);

            // read returns -1 at end of stream, which ends the copy; a 3000-byte file goes out as
            // chunks of 1024, 1024 and 952 bytes.
            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bytesRead = mInputStream.read(buffer, 0, maxBufferSize);
            }
            dos.writeBytes(lineEnd);
            // Closing delimiter has two trailing hyphens, marking the last part.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // close the file stream
            mInputStream.close();
            dos.flush();

            //------------------ read the SERVER RESPONSE
            serverResponseCode = conn.getResponseCode();
            conn.getResponseMessage();

            // HttpURLConnection throws IOException here for error statuses such as 404, so those
            // end in the catch below without SUCCESS.
            InputStream is = conn.getInputStream();
            returnedTempFile = handleResponseStream(is);
            conn.getHeaderField("Location");

            dos.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Each failure returns the untouched model: data is null, no response code is set, and
            // resultType is not SUCCESS.
            return responseModel;
        } catch (ProtocolException e) {
            e.printStackTrace();
            return responseModel;
        } catch (IOException e) {
            e.printStackTrace();
            return responseModel;
        }

        // Marked SUCCESS even when the reply could not be parsed and returnedTempFile is null.
        responseModel.data = returnedTempFile;
        responseModel.resultType = DataResponseModel.ResultType.SUCCESS;
        responseModel.responseCode = serverResponseCode;

        return responseModel;
    }


    private TempFile handleResponseStream(InputStream is) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Extra JSON fields are ignored instead of failing the whole mapping.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            Response response = objectMapper.readValue(is, Response.class);
            // Only the first element of tempFiles is used; a reply without that field yields null.
            return response.tempFiles != null ? response.tempFiles.get(0) : null;
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The response stream is closed whether parsing succeeded or failed.
                is.close();
            } catch (IOException e) {
                // ignored
            }
        }
        return null;
    }


    /**
     * Mirrors the top-level JSON object, whose "tempFiles" array Jackson fills through the public
     * field.
     */
    private static class Response {
        public ArrayList<TempFile> tempFiles;
    }
}
