package com.dratetia.api.loader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.dratetia.api.data.HttpFileLoaderInfo;
import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.HttpUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.http.HttpRequest;
import com.tack.android.util.TackUtil;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import timber.log.Timber;

/**
 * Downloads the file at a URL (a link or download from a web view) into the app's attachment
 * storage, so a viewer app can open it. The request carries the cookies the web view holds for the
 * URL. Like other AsyncTaskLoaders it only runs on forceLoad.
 *
 * The result is null when the download fails.
 */
public class HttpFileLoader extends AsyncTaskLoader<HttpFileLoaderInfo> {

	/** Bundle key of the URL for {@link Callback}. */
	public static final String KEY_HTTP_FILE_URL = "HTTP_FILE_URL";

	private final String mUrl;

	public interface Listener {
		void onFileLoaded(HttpFileLoaderInfo fileInfo);

		void onFileFailed(HttpFileLoaderInfo fileInfo);
	}

	public HttpFileLoader(Context context, String url) {
		super(context);
		mUrl = url;
	}

	@Override
	public HttpFileLoaderInfo loadInBackground() {
		InputStream is = null;
		OutputStream os = null;
		try {
			URL remoteUrl = new URL(mUrl);

			HttpRequest request = HttpRequest.get(mUrl).userAgent(HttpUtil.USER_AGENT);
			String cookie = CookieManager.getInstance().getCookie(mUrl);
			if (!TextUtils.isEmpty(cookie)) {
				request.header("Cookie", cookie);
			}
			if (request.code() / 100 != 2) {
				Timber.e("File download failed with code " + request.code() + " : " + mUrl);
				return null;
			}

			String contentType = request.contentType();
			if (contentType != null && contentType.indexOf(';') >= 0) {
				contentType = contentType.substring(0, contentType.indexOf(';')).trim();
			}
			if (TextUtils.isEmpty(contentType)) {
				String extension = MimeTypeMap.getFileExtensionFromUrl(mUrl);
				contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			}
			String contentDisposition = request.getConnection().getHeaderField("Content-Disposition");
			String fileName = URLUtil.guessFileName(mUrl, contentDisposition, contentType);

			// Written straight to the file the provider serves for the attachment URI; a
			// FileOutputStream also truncates an earlier, longer download of the same name.
			Uri localUri = PearsonContracts.AttachmentContract.getAttachmentUri(Uri.encode(fileName));
			is = request.stream();
			os = new FileOutputStream(UriUtil.getUriFile(localUri, getContext()));
			// Closes both streams.
			TackUtil.streamToStream(is, os);
			is = null;
			os = null;

			HttpFileLoaderInfo info = new HttpFileLoaderInfo();
			info.setContentRemoteUrl(remoteUrl);
			info.setContentLocalUri(localUri);
			info.setContentType(contentType);
			return info;
		} catch (Exception e) {
			Timber.e(e, "File download failed : " + mUrl);
			return null;
		} finally {
			HttpUtil.closeQuietly(is);
			HttpUtil.closeQuietly(os);
		}
	}

	/**
	 * Loader callbacks that create an HttpFileLoader for the bundle's KEY_HTTP_FILE_URL, open the
	 * downloaded file in a viewer app, and then tell the listener.
	 */
	public static class Callback implements LoaderManager.LoaderCallbacks<HttpFileLoaderInfo> {

		private final Context mContext;
		private final Listener mListener;

		public Callback(Context context, Listener listener) {
			mContext = context;
			mListener = listener;
		}

		@Override
		public Loader<HttpFileLoaderInfo> onCreateLoader(int id, Bundle args) {
			return new HttpFileLoader(mContext, args.getString(KEY_HTTP_FILE_URL));
		}

		@Override
		public void onLoadFinished(Loader<HttpFileLoaderInfo> loader, HttpFileLoaderInfo fileLoaderInfo) {
			boolean isLaunched = false;
			if (fileLoaderInfo != null) {
				try {
					// The local copy is handed to the viewer with its content type.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(fileLoaderInfo.getContentLocalUri(), fileLoaderInfo.getContentType());
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					mContext.startActivity(intent);
					isLaunched = true;
				} catch (ActivityNotFoundException ex) {
					isLaunched = false;
				}
			}

			if (!isLaunched) {
				Toast.makeText(mContext, "No Application Available to View File", Toast.LENGTH_SHORT).show();
			}

			if (mListener != null) {
				if (isLaunched) {
					mListener.onFileLoaded(fileLoaderInfo);
				} else {
					mListener.onFileFailed(fileLoaderInfo);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<HttpFileLoaderInfo> loader) {
		}
	}
}
