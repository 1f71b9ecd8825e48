package com.dratetia.api.util;

import com.tack.android.http.HttpRequest;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Utility class for configuring HttpRequests.
 */
public final class HttpUtil {

    /**
     * Value sent is "Access_Token access_token=" followed by the token; a null token is formatted
     * as the text "null".
     */
    public static final String HEADER_AUTH_KEY = "X-Authorization";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * The boundary put here must be the one used to split the body bytes.
     */
    public static final String HEADER_CONTENT_TYPE_VALUE = "multipart/form-data; boundary=%s";
    public static final String HEADER_AUTH_VALUE_PART = "Access_Token access_token=%s";
    public static final String USER_AGENT = "Android";

    /**
     * Second copy of the token, sent as a cookie with the token URL-encoded.
     */
    private static final String HEADER_MANHATTAN_AUTH_KEY = "Cookie";
    private static final String HEADER_MANHATTAN_AUTH_VALUE_PART = "access_token=%s";

    private HttpUtil() {
    } // prevent instantiation

    /**
     * Closes c, if any, ignoring what closing throws.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Opens the file a download is written to. An error answer is not the file, so when the
     * request's answer is not OK, or the file can't be opened, the response stream is closed and
     * an exception is thrown: nothing is saved.
     */
    public static FileOutputStream openDownloadTarget(File target, HttpRequest request, Closeable response)
            throws IOException {
        try {
            if (!request.ok()) {
                throw new IOException("HTTP " + request.code());
            }
            return new FileOutputStream(target);
        } catch (IOException e) {
            response.close();
            throw e;
        }
    }

    /**
     * Shared base method for initiating a get request.
     *
     * @param url The String url to GET data from.
     * @return An HttpRequest.
     */
    public static HttpRequest makeRequest(String url) {
        // Gzip is advertised and uncompress(true) is set, so callers read a decompressed body.
        return HttpRequest.get(url)
                .acceptJson()
                .acceptGzipEncoding()
                .uncompress(true)
                .userAgent(USER_AGENT);
    }

    /**
     * Shared base method for initiating a post request.
     *
     * @param url The String url to POST the data to.
     * @return An HttpRequest.
     */
    public static HttpRequest postRequest(String url) {
        return HttpRequest.post(url)
                .acceptJson()
                .acceptGzipEncoding()
                .uncompress(true)
                .userAgent(USER_AGENT);
    }

    /**
     * Shared base method for initiating a put request.
     *
     * @param url The String url to PUT data from.
     * @return An HttpRequest.
     */
    public static HttpRequest putRequest(String url) {
        return HttpRequest.put(url)
                .acceptJson()
                .acceptGzipEncoding()
                .uncompress(true)
                .userAgent(USER_AGENT);
    }

    /**
     * Initiates a get request carrying the authorization header.
     *
     * @param url   The String url to GET data from.
     * @param token A String representing the oAuthToken.
     * @return An HttpRequest.
     */
    public static HttpRequest makeRequest(String url, String token) {
        return makeRequest(url)
                .header(
                        HEADER_AUTH_KEY,
                        String.format(HEADER_AUTH_VALUE_PART, token));

    }

    /**
     * Shared base method for initiating a post request with form data.
     *
     * @param url       The String url to POST the form data to.
     * @param token     A String representing the oAuthToken.
     * @param formData The bytes of the form data.
     * @return An HttpRequest.
     */
    public static HttpRequest postRequest(String url, String token, byte[] formData) {
        // Headers must be set before send, which starts writing the body.
        return postRequest(url)
                .header(HEADER_AUTH_KEY, String.format(HEADER_AUTH_VALUE_PART, token))
                .send(formData);
    }

    /**
     * Shared method for initiating a post request with form data.
     *
     * @param url The String url to POST the form data to.
     * @param token A String representing the oAuthToken.
     * @param formData The bytes of the multipart form data.
     * @param boundary A multipart boundary to split the form data.
     * @return An HttpRequest.
     */
    public static HttpRequest postRequest(String url, String token, byte[] formData,
                                          String boundary) {
        // Only this overload sets Content-Type; the base POST and the other overloads leave it
        // unset.
        return postRequest(url)
                .header(HEADER_AUTH_KEY, String.format(HEADER_AUTH_VALUE_PART, token))
                .header(HEADER_CONTENT_TYPE, String.format(HEADER_CONTENT_TYPE_VALUE, boundary))
                .send(formData);
    }

    /**
     * Shared method for initiating a put request with data.
     * @param url The String url to PUT data to.
     * @param token A String representing the oAuthToken.
     * @param formData The bytes of the form data.
     * @return An HttpRequest.
     */
    public static HttpRequest putRequest(String url, String token, byte[] formData) {
        return putRequest(url)
                .header(HEADER_AUTH_KEY, String.format(HEADER_AUTH_VALUE_PART, token))
                .send(formData);
    }

    /**
     * Initiates a plain get request carrying only the authorization header.
     * @param url The String to GET data from.
     * @param token A String representing the oAuthToken.
     * @return An HttpRequest.
     */
    public static HttpRequest makeBasicAuthRequest(String url, String token) {
        // Unlike makeRequest, this sends no JSON Accept header and no gzip request, so the
        // response comes as the server sends it.
        return HttpRequest.get(url)
                .userAgent(USER_AGENT)
                .header(HEADER_AUTH_KEY, String.format(HEADER_AUTH_VALUE_PART, token));
    }

    /**
     * Initiates a plain get request carrying the authorization header and
     * the token as a cookie.
     * @param url The String to GET data from.
     * @param token A String representing the oAuthToken.
     * @return An HttpRequest.
     */
    public static HttpRequest makeBasicAuthRequestWithManhattanAuth(String url, String token) {

        // UTF-8 must be supported by every Java platform. The catch only satisfies the checked
        // exception, and its request carries no cookie.
        try {
            //instead of including the token in url, use the cookie for the token
            //in the request header.
            return HttpRequest.get(url)
                    .userAgent(USER_AGENT)
                    .header(HEADER_AUTH_KEY, String.format(HEADER_AUTH_VALUE_PART, token))
                    .header(HEADER_MANHATTAN_AUTH_KEY, 
                            String.format(HEADER_MANHATTAN_AUTH_VALUE_PART, 
                                          URLEncoder.encode(token, "UTF-8")));
        }
        catch(UnsupportedEncodingException e) {
            return HttpRequest.get(url)
                    .userAgent(USER_AGENT)
                    .header(HEADER_AUTH_KEY, String.format(HEADER_AUTH_VALUE_PART, token));
        }
    }

    /**
     * Initiates a get request with one query parameter, carrying the authorization
     * header and the token as a cookie.
     * @param url The String to GET data from.
     * @param token A String representing the oAuthToken.
     * @param paramName A String representing a name of parameter.
     * @param paramValue A String representing a value of the parameter.
     * @return An HttpRequest.
     */
    public static HttpRequest makeRequestWithManhattanWithParameter(String url, String token,
                                                                    String paramName, String paramValue ) {
        try {
            //instead of including the token in url, use the cookie for the token
            //in the request header.
            return HttpRequest.get(url, false, paramName, paramValue)
                    .userAgent(USER_AGENT)
                    .header(HEADER_AUTH_KEY, String.format(HEADER_AUTH_VALUE_PART, token))
                    .header(HEADER_MANHATTAN_AUTH_KEY,
                            String.format(HEADER_MANHATTAN_AUTH_VALUE_PART,
                                    URLEncoder.encode(token, "UTF-8")));
        }
        catch(UnsupportedEncodingException e) {
            // This path drops both the cookie and the query parameter.
            return HttpRequest.get(url)
                    .userAgent(USER_AGENT)
                    .header(HEADER_AUTH_KEY, String.format(HEADER_AUTH_VALUE_PART, token));
        }
    }

}
