package com.lanrenix.docsharing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lanrenix.R;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.DocSharingDocument;
import com.dratetia.api.util.HttpUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.http.HttpRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Dialog fragment for downloading documents to storage.
 * 
 */
public class DocSharingDocumentDownloadFragment extends DialogFragment {

	/**
	 * Bundle key for this fragment's attachment.
	 */
	public static final String KEY_ATTACHMENT = "attachment";
	
	private static final String TAG = DocSharingDocumentDownloadFragment.class.getSimpleName();
	
	private String mAuthToken;
	private DocSharingDocument mDocument;
	boolean mMaxSet;
	ProgressBar mProgressBar;
	
	/*
	 * Callbacks for using the loader to download the attachment.
	 */
	LoaderManager.LoaderCallbacks<Uri> mCallbacks = new LoaderManager.LoaderCallbacks<Uri>() {
		
		@Override
		public Loader<Uri> onCreateLoader(int id, Bundle args) {
			return new AsyncTaskLoader<Uri>(getActivity()) {
				
				@Override
				public Uri loadInBackground() {
					
					DocSharingDocument attachment = mDocument;
					// check to see if we can get the file locally
					Uri uri =  mDocument.getLocalFilePath();
					if (uri != null) {
						// Files from the app's own provider authority are returned as they are,
						// without an existence check.
						if (uri.getAuthority() != null 
								&& uri.getAuthority().equals("com.lanrenix.authority")) {
							// it's come in from offline storage 
							return uri;
						} else {
							// try a normal from
							String filePath = uri.getPath();
							if (!TextUtils.isEmpty(filePath)) {
								File check = new File(filePath);
								// A stored file path is reused only while the file still exists;
								// otherwise the document is downloaded again.
								if (check.exists()) {
									return uri;
								}
							}
						}
					}

					// cool..now try to download it
					try {
						File destinationFolder = Environment.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DOWNLOADS);
						
						File destination = new File(destinationFolder, mDocument.getFileName());
						String folderPath = destinationFolder.getCanonicalPath();
						if (!folderPath.endsWith(File.separator)) {
							folderPath += File.separator;
						}
						// Canonical paths resolve ".." and links, so a file name cannot place the
						// download outside Downloads. The trailing separator stops a sibling
						// folder sharing the prefix from passing.
						if (!destination.getCanonicalPath().startsWith(folderPath)) {
							throw new IOException("File name resolves outside of the download folder");
						}

						HttpRequest result = HttpUtil.makeBasicAuthRequest(attachment.getContentUrl(), 
								mAuthToken);
						
						BufferedInputStream bufferedInputStream = result.buffer();
						// An existing file with the same name is overwritten.
						FileOutputStream fileOutputStream = HttpUtil.openDownloadTarget(destination, result, bufferedInputStream);
						int c = -1;
						
						// scratch space for buffering file transfer
						byte[] buf = new byte[256];
						// The finally closes both streams even when a read or write throws.
						try {
							while ((c = bufferedInputStream.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, c);
							}
						} finally {
							fileOutputStream.flush();
							fileOutputStream.close();
							bufferedInputStream.close();
						}
						
						// build a file uri pointing at the downloaded file
						uri = new Uri.Builder()
							.scheme("file")
							.path(destination.getAbsolutePath())
							.build();
						// set this local file path for access later
						attachment.setLocalFilePath(uri);
						
						// update the DB
						uri = UriUtil.convertToSyncUri(DocSharingDocument.DocSharingDocumentContract.CONTENT_URI);
						ContentValues values = new ContentValues();
						// The stored value is the file URI, and rows are matched on the document's
						// content URL.
						values.put("localFilePath", attachment.getLocalFilePath().toString());
						ContentResolver resolver = getActivity().getContentResolver();
						resolver.update(uri, values, "webUrlPath=?", 
								new String[] {mDocument.getContentUrl()});
						
						// The uri variable briefly held the provider URI, so it is reset to the
						// downloaded file.
						uri = attachment.getLocalFilePath();
						
					} catch (Exception e) {
						// it failed...probably no prompt the user?
						Timber.e(e, "Download Failed");
						// Any failure, including the path check, returns null; onLoadFinished then
						// only dismisses.
						uri = null;
					}
					return uri;
				}
				
			};
		}
		
		@Override
		public void onLoadFinished(Loader<Uri> loader, Uri uri) {
			// The dialog is dismissed whether or not a viewer was started.
			if (uri != null) {
				// punt to a VIEW activity
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String mimeType = UriUtil.guessMimeTypeForUri(getActivity(), uri);
				
				intent.setDataAndType(uri, mimeType);
				
				// new intent to open the file
				getActivity().startActivity(Intent.createChooser(intent, 
						getString(R.string.open_with)));
			}
			dismiss();
		}

		@Override
		public void onLoaderReset(Loader<Uri> loader) {

		}

	};
	
	/**
	 * Returns a new instance of this fragment using the given {@link DocSharingDocument DocSharingDocument} as the 
	 * argument to download.
	 * @param attachment to download
	 * @return new instance of this fragment
	 */
	public static DocSharingDocumentDownloadFragment newInstance(DocSharingDocument attachment) {
		DocSharingDocumentDownloadFragment frag = new DocSharingDocumentDownloadFragment();
		Bundle args = new Bundle();
		args.putParcelable(KEY_ATTACHMENT, attachment);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_attachment_downloader, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		getDialog().setTitle(R.string.fetching_attachment);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setCancelable(true);
		// The dialog can be closed with back but not by touching outside it.
		getDialog().setCanceledOnTouchOutside(false);
		Bundle b = getArguments();
		if (b != null) {
			// get the persistent reference of the attachemnt
			mDocument = b.getParcelable(KEY_ATTACHMENT);
		}
		
		// no matter what, the auth token will have to be used
		PearsonAccountManager accountManager = PearsonAccountManager.get();
		mAuthToken = accountManager.findAuthToken(getActivity());
		
		// Without a document or an auth token, the dialog closes and no loader is started.
		// Otherwise forceLoad is needed because this AsyncTaskLoader does not start itself.
		if (mDocument == null || TextUtils.isEmpty(mAuthToken)) {
			dismiss();
		} else {
			// yeah...let's fetch the Attachment
			getLoaderManager().initLoader(0, null, mCallbacks)
				.forceLoad();
		}
		
	}
	
}
