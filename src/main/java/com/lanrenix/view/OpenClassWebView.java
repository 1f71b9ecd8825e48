package com.lanrenix.view;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.HttpUtil;
import com.tack.android.http.HttpRequest;

/**
 * A WebView that, once given the user's auth token, loads https resources of the API's host with
 * the token in the authorization header, so protected images and files in posted content show.
 * This needs an OpenClassWebViewClient (or a subclass), which is set by default.
 */
public class OpenClassWebView extends WebView {

    private volatile String mAuthToken;

    public OpenClassWebView(Context context) {
        super(context);
        init();
    }

    public OpenClassWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OpenClassWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            setWebViewClient(new OpenClassWebViewClient());
        }
    }

    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    /**
     * Fetches https requests to the API's host of an OpenClassWebView that has a token itself, with
     * the token in the authorization header. Anything else loads normally.
     */
    public static class OpenClassWebViewClient extends WebViewClient {

        public OpenClassWebViewClient() {
            super();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            String token = view instanceof OpenClassWebView ? ((OpenClassWebView) view).getAuthToken() : null;
            if (!TextUtils.isEmpty(token) && URLUtil.isHttpsUrl(url)
                    && APIUtil.getUserUrl().getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                try {
                    HttpRequest request = HttpUtil.makeBasicAuthRequest(url, token);
                    String contentType = request.contentType();
                    return new WebResourceResponse(mimeType(contentType), charset(contentType), request.stream());
                } catch (HttpRequest.HttpRequestException e) {
                    // Not reachable this way; let the WebView try the request itself.
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * "text/html; charset=UTF-8" gives "text/html".
         */
        private static String mimeType(String contentType) {
            if (contentType == null) {
                return null;
            }
            int semicolon = contentType.indexOf(';');
            return (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim();
        }

        /**
         * "text/html; charset=UTF-8" gives "UTF-8"; null when there is no charset parameter.
         */
        private static String charset(String contentType) {
            if (contentType == null) {
                return null;
            }
            for (String param : contentType.split(";")) {
                String p = param.trim();
                if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                    return p.substring(8).replace("\"", "").trim();
                }
            }
            return null;
        }
    }
}
