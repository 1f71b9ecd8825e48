/*
 * Uploads a local image to the avatar endpoint of an affinity id as a single multipart part, then
 * reports the server's status code, message and headers in a response model. fetch does all of the
 * work in one pass: it opens the connection, writes the part headers, copies the image bytes from
 * the content resolver, writes the closing boundary and reads the reply. saveData and
 * handleFailure do nothing, because there is nothing to persist locally.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.HttpUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.model.DataResponseModel;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Uploads a local image as the avatar via a multipart form POST.
 * The mime type is guessed from the image uri.
 **/
public class AvatarPostFetcher implements IPearsonDataFetcher {
    private String mUploadUrl;
    private String mAuthToken;
    private Uri mLocalImageUri;
    private Context mContext;

    private static final String HEADER_AUTH_KEY = "X-Authorization";
    private static final String HEADER_AUTH_VALUE_PART = "Access_Token access_token=%s";
    private static final String HEADER_AUTH_COOKIE_KEY = "Cookie";
    private static final String HEADER_AUTH_COOKIE_VALUE_PART = "access_token=%s";

    public AvatarPostFetcher(String authToken, String affinityId, Uri localImageUri, Context context){
        // The upload URL is resolved once, at construction, from the affinity id.
        mUploadUrl = APIUtil.getAvatarPostForIdURL(affinityId).toString();
        mAuthToken = authToken;
        mLocalImageUri = localImageUri;
        mContext = context;
    }

    @Override
    public DataResponseModel<String> fetch() {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "0xKhTmLbOuNdArY";

        String mimeType = UriUtil.guessMimeTypeForUri(mContext, mLocalImageUri);

        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        InputStream inputStream = null;
        try
        {
            URL connectURL = new URL(mUploadUrl);
            conn = (HttpURLConnection)connectURL.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The token is sent twice, raw in the X-Authorization header and UTF-8 URL-encoded
            // inside a Cookie header.
            conn.addRequestProperty(HEADER_AUTH_KEY, String.format(HEADER_AUTH_VALUE_PART, mAuthToken));
            conn.setRequestProperty(HEADER_AUTH_COOKIE_KEY, String.format(HEADER_AUTH_COOKIE_VALUE_PART, URLEncoder.encode(mAuthToken, "UTF-8")));


            dos = new DataOutputStream( conn.getOutputStream() );
            // The part opens with "--", the boundary and CRLF, followed by its own headers.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            // The part's filename is fixed; only its Content-Type follows the guessed mime type.
            dos.writeBytes("Content-Disposition: form-data; name=\"" + "avatar" + "\";filename=\"" +
                    "test.jpg" + "\"" + lineEnd + "Content-Type: " + mimeType + lineEnd);

            // This empty line ends the part headers; the bytes that follow are the file body.
            dos.writeBytes(lineEnd);

            inputStream = mContext.getContentResolver().openInputStream(mLocalImageUri);

            int maxBufferSize = 1024;
            // At most 1024 bytes per chunk, read until the end of the stream.
            int bufferSize = maxBufferSize;

            byte[] byteBuffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = inputStream.read(byteBuffer, 0, bufferSize);

            // read returns -1 at end of stream, which ends the loop.
            while (bytesRead > 0)
            {
                dos.write(byteBuffer, 0, bytesRead);
                bytesRead = inputStream.read(byteBuffer, 0, bufferSize);

            }

            // send multipart form data necesssary after file data...
            dos.writeBytes(lineEnd);
            // The trailing "--" after the boundary marks the end of the whole multipart body.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // close streams
            inputStream.close();

            dos.flush();

            // ------------------ read the SERVER RESPONSE
            int serverResponseCode = conn.getResponseCode();
            // getResponseCode sends the request and waits for the reply, so it must follow the
            // complete body write.
            String serverResponseMessage = conn.getResponseMessage();


            dos.close();

            // data carries the local image URI, not the server body. resultType is SUCCESS
            // whatever the status code, so callers must inspect responseCode.
            DataResponseModel<String> model = new DataResponseModel<String>();
            model.data = mLocalImageUri.toString();
            model.resultType = DataResponseModel.ResultType.SUCCESS;
            model.responseCode = serverResponseCode;
            // The header fields are read before the finally block disconnects the connection.
            model.headerFields = conn.getHeaderFields();
            model.responseMessage = serverResponseMessage;

            return model;

        }catch (MalformedURLException ex)
        {
            Timber.e(ex, "URL error: " + ex.getMessage());
        }catch (IOException ioe)
        {
            Timber.e(ioe, "IO error: " + ioe.getMessage());
        }finally
        {
            // Runs on success and failure alike, closing both streams quietly and releasing the
            // connection.
            HttpUtil.closeQuietly(inputStream);
            HttpUtil.closeQuietly(dos);
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Reached only after a MalformedURLException or an IOException, which have already been
        // logged.
        return null;
    }

    @Override
    public ArrayList<ContentProviderOperation> saveData() {
        return null;
    }

    @Override
    public void handleFailure() {

    }
}
