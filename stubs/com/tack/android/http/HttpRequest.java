// Stand-in for the Tack Mobile support library (com.tack.android), which no registry serves:
// only the members this app calls. It hands the work on to
// com.github.kevinsawicki:http-request (com.github.kevinsawicki.http.HttpRequest).
package com.tack.android.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Fluent HTTP client over HttpURLConnection. Headers may be set until the body is sent or the
 * response is read; reading the code or body finishes sending the request. No method declares a
 * checked exception: I/O failures surface as {@link HttpRequestException}.
 */
public class HttpRequest {

    /** Unchecked wrapper of the IOException behind a failed request. */
    public static class HttpRequestException extends RuntimeException {

        public HttpRequestException(IOException cause) {
            super(cause);
        }

        @Override
        public IOException getCause() {
            return (IOException) super.getCause();
        }
    }

    private final com.github.kevinsawicki.http.HttpRequest mRequest;

    private HttpRequest(com.github.kevinsawicki.http.HttpRequest request) {
        mRequest = request;
    }

    private static HttpRequestException wrap(
            com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
        return new HttpRequestException(e.getCause());
    }

    public static HttpRequest get(CharSequence url) {
        try {
            return new HttpRequest(com.github.kevinsawicki.http.HttpRequest.get(url));
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    public static HttpRequest get(URL url) {
        try {
            return new HttpRequest(com.github.kevinsawicki.http.HttpRequest.get(url));
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /**
     * GET of baseUrl with the name/value pairs in params appended as a URL-encoded query string.
     * With encode true the base URL is encoded too; with false it is used as given.
     */
    public static HttpRequest get(CharSequence baseUrl, boolean encode, Object... params) {
        try {
            return new HttpRequest(
                    com.github.kevinsawicki.http.HttpRequest.get(baseUrl, encode, params));
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    public static HttpRequest post(CharSequence url) {
        try {
            return new HttpRequest(com.github.kevinsawicki.http.HttpRequest.post(url));
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    public static HttpRequest put(CharSequence url) {
        try {
            return new HttpRequest(com.github.kevinsawicki.http.HttpRequest.put(url));
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /** Sets the Accept header. */
    public HttpRequest accept(String accept) {
        try {
            mRequest.accept(accept);
            return this;
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /** Sets Accept: application/json. */
    public HttpRequest acceptJson() {
        try {
            mRequest.acceptJson();
            return this;
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /** Sets Accept-Encoding: gzip. */
    public HttpRequest acceptGzipEncoding() {
        try {
            mRequest.acceptGzipEncoding();
            return this;
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /** When true, a gzip Content-Encoding response is decompressed by stream, buffer and body. */
    public HttpRequest uncompress(boolean uncompress) {
        mRequest.uncompress(uncompress);
        return this;
    }

    public HttpRequest userAgent(String userAgent) {
        try {
            mRequest.userAgent(userAgent);
            return this;
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /** Sets a request header, replacing any earlier value. */
    public HttpRequest header(String name, String value) {
        try {
            mRequest.header(name, value);
            return this;
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /** Writes the bytes to the request body; set headers first. */
    public HttpRequest send(byte[] body) {
        try {
            mRequest.send(body);
            return this;
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /** Writes the text, as UTF-8, to the request body; set headers first. */
    public HttpRequest send(String body) {
        try {
            mRequest.send(body);
            return this;
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /**
     * Writes the entries as a URL-encoded form body and sets Content-Type to
     * application/x-www-form-urlencoded; charset=UTF-8.
     */
    public HttpRequest form(Map<?, ?> values) {
        try {
            mRequest.form(values);
            return this;
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /** The response status code; finishes sending the request first. */
    public int code() {
        try {
            return mRequest.code();
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /** True if the status is 200 OK. */
    public boolean ok() {
        return code() == HttpURLConnection.HTTP_OK;
    }

    /** True if the status is 201 Created. */
    public boolean created() {
        return code() == HttpURLConnection.HTTP_CREATED;
    }

    /** The whole response as text, in the charset of the Content-Type (UTF-8 if none). */
    public String body() {
        try {
            return mRequest.body();
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /**
     * The response body stream (for a status of 400 or more, the error stream). The caller
     * closes it.
     */
    public InputStream stream() {
        try {
            return mRequest.stream();
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /** {@link #stream()} wrapped in a buffer. The caller closes it. */
    public BufferedInputStream buffer() {
        try {
            return mRequest.buffer();
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    public HttpURLConnection getConnection() {
        try {
            return mRequest.getConnection();
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /** The response Content-Type header value. */
    public String contentType() {
        try {
            return mRequest.contentType();
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }

    /** The response Content-Encoding header value. */
    public String contentEncoding() {
        try {
            return mRequest.contentEncoding();
        } catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
            throw wrap(e);
        }
    }
}
