package com.lanrenix.util;

import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.dratetia.api.account.PearsonAccountManager;
import com.tack.android.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * This class is used by {@linkplain com.nostra13.universalimageloader.core.ImageLoader}
 * instances to download an avatar, while adding the required auth token to the header.
 */
public class AvatarDownloader extends BaseImageDownloader {

    /**
     * The token goes into a Cookie header instead of an Authorization header.
     */
    private static final String HEADER_MANHATTAN_AUTH_KEY        =
            "Cookie";
    private static final String HEADER_MANHATTAN_AUTH_VALUE_PART =
            "access_token=%s";

    /**
     * @param context Application context
     */
    public AvatarDownloader(Context context) {
        super(context);
    }

    /**
     * @param context        Application context
     * @param connectTimeout Maximum time in millis to have an open connection
     * @param readTimeout    Maximum time in millis to wait for input stream to be returned.
     */
    public AvatarDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }

    /**
     * Retrieves {@linkplain java.io.InputStream} of an image by appending the auth token to the
     * request header. Returns null when no auth token is available.
     *
     * @param imageUri Image URI
     * @param extra    Auxiliary object passed along by the image loader; can be null
     *
     * @return {@linkplain java.io.InputStream} of image, or null
     *
     * @throws java.io.IOException         if some I/O error occurs during network request or if no
     *                                     InputStream could be created for URL.
     */
    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        // With no auth token, no request is made and null is returned to the image loader.
        InputStream result;

        String token = PearsonAccountManager.get().findAuthToken(context);
        if (TextUtils.isEmpty(token)) {
            result = null;
        } else {
            // The token is URL-encoded as UTF-8 first, so '=' or ';' inside it cannot break the
            // cookie; e.g. token "a=b" is sent as "access_token=a%3Db".
            result = HttpRequest
                    .get(new URL(imageUri))
                    .header(HEADER_MANHATTAN_AUTH_KEY,
                            String.format(HEADER_MANHATTAN_AUTH_VALUE_PART,
                                    URLEncoder.encode(token, "UTF-8")))
                    .stream();
        }

        return result;
    }
}
