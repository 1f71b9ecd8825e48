/*
 * A base fetcher that extends AsyncFetcher with ways to authenticate requests and to turn a parsed
 * response into content provider operations. The setters choose a mode: a token in a header or a
 * cookie, a token query parameter, and for some calls a TLS trust store loaded from app resources.
 * prepareUri, openURLConnection and prepareRequestHeaders read those flags as the connection is
 * built. Subclasses parse the body in processData and build operations in onSaveData, which
 * saveData calls with the save Uri converted to its sync form.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrenix.R;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import timber.log.Timber;

public abstract class PearsonDataFetcher<T> extends AsyncFetcher<T> implements IPearsonDataFetcher {

    private static final String TAG = "API.PearsonDataFetcher";

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_CONTENT_TYPE_VALUE = "multipart/form-data; boundary=%s";
    private static final String HEADER_AUTH_KEY = "X-Authorization";
    private static final String HEADER_AUTH_VALUE_PART = "Access_Token access_token=%s";
    private static final String PARAM_SOURCE_DOMAIN = "UseSourceDomain";

    private static final String HEADER_MANHATTAN_AUTH_KEY = "Cookie";
    private static final String HEADER_MANHATTAN_AUTH_VALUE_PART = "access_token=%s";

    /**
     * The default query key for setAuthenticateViaParams; the two-argument overload replaces it.
     */
    private static final String PARAM_AUTH_KEY = "Authorization";

    private Uri mSaveUri;

    private boolean mAuthViaHeader = false;

    private boolean mAuthViaParams = false;

    private boolean mUseSourceDomain = false;

    private boolean mAuthViaManhattan = false;

    private boolean mAuthViaGrandcentral = false;

    private String mAuthToken;

    private String mAuthTokenKey = PARAM_AUTH_KEY;

    private String mRequestHeaderBoundary = null;

    public PearsonDataFetcher(Context context, Uri saveUri, DataRequestModel dataRequestModel,
                              ResponseHandler<T> handler) {
        super(context, dataRequestModel, handler);
        mSaveUri = saveUri;
    }

    public void setAuthenticateViaHeader(String authToken) {
        mAuthToken = authToken;
        mAuthViaHeader = true;
    }

    public void setAuthenticateViaParams(String authToken) {
        mAuthToken = authToken;
        mAuthViaParams = true;
    }

    /**
     * The one-argument call leaves the key untouched, so the key is overwritten here afterwards.
     */
    public void setAuthenticateViaParams(String authTokenKey, String authToken) {
        setAuthenticateViaParams(authToken);
        mAuthTokenKey = authTokenKey;
    }

    public void setAuthenticateViaManhattanHeader(String authToken) {
        // Manhattan mode still needs mAuthViaHeader set, because prepareRequestHeaders checks that
        // flag before it chooses the cookie form.
        setAuthenticateViaHeader(authToken);
        mAuthViaManhattan = true;
    }

    public void setAuthenticateViaGrandcentral(String authToken) {
        // Always sends the token as a token query parameter. The custom trust store is used only
        // when APIUtil.USE_PQA is true.
        setAuthenticateViaParams("token", authToken);
        if (APIUtil.USE_PQA) {
            mAuthViaGrandcentral = true;
        }
    }

    public void setUseSourceDomain(boolean shouldUseSourceDomain) {
        mUseSourceDomain = shouldUseSourceDomain;
    }

    public void setHeaderBoundary(String boundary) {
        mRequestHeaderBoundary = boundary;
    }

    @Override
    protected Uri prepareUri(Uri uri) {
        // The source-domain parameter is appended before the token, so with both set and the key
        // token, a Uri gains ?UseSourceDomain=true&token=abc.
        if (mUseSourceDomain)
            uri = uri.buildUpon().appendQueryParameter(PARAM_SOURCE_DOMAIN, "true").build();
        if (mAuthViaParams)
            uri = uri.buildUpon().appendQueryParameter(mAuthTokenKey, mAuthToken).build();
        return uri;
    }

    @Override
    protected HttpURLConnection openURLConnection(URL url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // All three conditions must hold: an https URL, an HTTPS connection object and
        // Grandcentral mode. Other connections keep the platform defaults.
        if (url.getProtocol().equalsIgnoreCase("https") && urlConnection instanceof HttpsURLConnection && mAuthViaGrandcentral) {
            SSLContext sslContext = acceptCert(R.raw.grandcentral_store, "<keystore-password>");
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
            ((HttpsURLConnection) urlConnection).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        return urlConnection;
    }

    /**
     * Builds a TLS context whose trust managers come from the BKS keystore in the given raw
     * resource. If loading or initialising fails, it logs the error and returns null.
     */
    private SSLContext acceptCert(int rawCertID, String secret) {
        SSLContext sslContext = null;
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = getContext().getResources().openRawResource(rawCertID);
            try {
                trusted.load(in, secret.toCharArray());
            } finally {
                // Closing in finally releases the resource stream even when the keystore fails to
                // load.
                in.close();
            }
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(trusted);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
        } catch (Exception e) {
            Timber.d("Error inserting keystore to allow Manhattan cert. Manhattan requests will likely fail.");
        }
        return sslContext;
    }

    @Override
    protected void prepareRequestHeaders(HttpURLConnection request, DataRequestModel dataModel) throws ProtocolException {
        // Base headers go first. The auth and boundary headers are then added with
        // addRequestProperty, which adds to existing values rather than replacing them.
        super.prepareRequestHeaders(request, dataModel);
        // No auth header is sent when the token is null, even if header mode was chosen.
        if (mAuthViaHeader && mAuthToken != null) {
            if (mAuthViaManhattan) {
                try {
                    // The token is URL-encoded for the cookie, so "a b" becomes access_token=a+b.
                    // If encoding throws, no cookie is added.
                    request.addRequestProperty(HEADER_MANHATTAN_AUTH_KEY, String.format(HEADER_MANHATTAN_AUTH_VALUE_PART, URLEncoder.encode(mAuthToken, "UTF-8")));
                } catch (Exception e) {
                }
            } else {
                // Plain header mode sends X-Authorization: Access_Token access_token=<token>
                // without encoding the token.
                request.addRequestProperty(HEADER_AUTH_KEY, String.format(HEADER_AUTH_VALUE_PART, mAuthToken));
            }
        }
        if (mRequestHeaderBoundary != null) {
            // For the boundary xyz, the header reads multipart/form-data; boundary=xyz.
            request.addRequestProperty(HEADER_CONTENT_TYPE, String.format(HEADER_CONTENT_TYPE_VALUE, mRequestHeaderBoundary));
        }
    }

    /**
     * Returns a new mapper on each call, so a subclass can register modules on it without
     * affecting other fetchers.
     */
    protected ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }


    @Override
    public DataResponseModel<T> fetch() {
        return execute();
    }

    @Override
    public ArrayList<ContentProviderOperation> saveData() {
        // Subclasses receive the sync form of the save Uri, not the stored one.
        Uri saveUri = UriUtil.convertToSyncUri(mSaveUri);
        return onSaveData(saveUri);
    }

    public void saveData(ContentResolver cr) {
        try {
            // Applies the operations as one batch under the app's authority. Remote and apply
            // errors are logged, not rethrown.
            cr.applyBatch("com.lanrenix.authority", saveData());
        } catch (RemoteException e) {
            Timber.e(e.getMessage());
        } catch (OperationApplicationException e) {
            Timber.e(e.getMessage());
        }
    }

    @Override
    public void handleFailure() {
        onHandleFailure();
    }

    /**
     * Does nothing by default; subclasses override it to react to a failed request.
     */
    protected void onHandleFailure() {
    }

    protected abstract ArrayList<ContentProviderOperation> onSaveData(Uri saveUri);

    public Uri getSaveUri() {
        return mSaveUri;
    }

    public static class NullHostNameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            Timber.i("Approving certificate for " + hostname);
            return true;
        }
    }
}
