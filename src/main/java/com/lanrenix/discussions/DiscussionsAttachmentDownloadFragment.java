/*
 * Dialog that gets one discussion attachment and opens it with an app the user picks. newInstance
 * stores the attachment in the arguments. When the activity is created, the fragment reads the
 * attachment and an auth token and dismisses itself if either is missing. Otherwise it starts a
 * loader that reuses a saved local file or downloads the file into the public Downloads directory
 * and records its path in the database. When the loader finishes, the file opens through a chooser
 * and the dialog closes.
 */
package com.lanrenix.discussions;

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
import com.dratetia.api.data.DiscussionResponseAttachment;
import com.dratetia.api.util.HttpUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.http.HttpRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

public class DiscussionsAttachmentDownloadFragment extends DialogFragment {
    private static final String TAG = "DiscussionsAttachmentDownloadFragment";


    private static final String KEY_ATTACHMENT = "attachment";


    private DiscussionResponseAttachment mAttachment;
    ProgressBar mProgressBar;
    boolean mMaxSet;
    private String mAuthToken;

    /**
     * The attachment travels as a Parcelable argument, so it is restored if the fragment is
     * recreated.
     */
    public static DiscussionsAttachmentDownloadFragment newInstance(DiscussionResponseAttachment attachment) {
        DiscussionsAttachmentDownloadFragment f = new DiscussionsAttachmentDownloadFragment();
        Bundle b = new Bundle();
        b.putParcelable(KEY_ATTACHMENT, attachment);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_attachment_downloader, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        getDialog().setTitle(getString(R.string.fetching_attachment));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back press cancels the dialog, but touches outside it do not.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(false);
        Bundle args = getArguments();
        if(args != null) {
            mAttachment  = args.getParcelable(KEY_ATTACHMENT);
        }

        PearsonAccountManager pam = PearsonAccountManager.get();
        mAuthToken = pam.findAuthToken(getActivity());

        // An empty or missing token closes the dialog without any request.
        if (mAttachment == null || TextUtils.isEmpty(mAuthToken)) {
            dismiss();
        } else {
            // AsyncTaskLoader does not start loading on its own unless onStartLoading is
            // overridden, so forceLoad is needed to begin the download.
            getLoaderManager().initLoader(0, null, mCallbacks).forceLoad();
        }
    }

    LoaderManager.LoaderCallbacks<Uri> mCallbacks = new LoaderManager.LoaderCallbacks<Uri>() {
        @Override
        public Loader<Uri> onCreateLoader(int i, Bundle bundle) {
            return new AsyncTaskLoader<Uri>(getActivity()) {
                @Override
                public Uri loadInBackground() {
                    Uri attachmentUri = null;
                    DiscussionResponseAttachment attachment = mAttachment;
                    try {
                        attachmentUri = attachment.getLocalFileLocation();
                        if (attachmentUri == null) {
                            File fileDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            File file = new File(fileDirectory, attachment.getName());
                            String basePath = fileDirectory.getCanonicalPath();
                            // Resolving the canonical path catches names that leave Downloads; a
                            // name such as "../x" resolves outside the directory and is rejected
                            // before any request is made.
                            if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                                throw new IOException("Invalid attachment name: " + attachment.getName());
                            }

                            HttpRequest request = HttpUtil.makeBasicAuthRequest(attachment.getLocation(), mAuthToken);
                            BufferedInputStream is = request.buffer();
                            FileOutputStream os = HttpUtil.openDownloadTarget(file, request, is);
                            // Copies 256 bytes at a time until read returns -1 at end of stream.
                            byte[] buffer = new byte[256];
                            int length;
                            try {
                                while ((length = is.read(buffer)) != -1) {
                                    os.write(buffer, 0, length);
                                }
                            } finally {
                                os.flush();
                                os.close();
                                is.close();
                            }
                            attachment.setLocalFileLocation(Uri.parse("file://" + file.getAbsolutePath()));
                            //save local file uri to database
                            Uri uri = UriUtil.convertToSyncUri(DiscussionResponseAttachment.DiscussionResponseAttachmentContract.CONTENT_URI);
                            ContentValues cv = new ContentValues();
                            cv.put("attachmentLocalPath", attachment.getLocalFileLocation().toString());
                            ContentResolver cr = getActivity().getContentResolver();
                            // Stores the local path on every attachment row with the same content
                            // URL, so later opens reuse the file instead of downloading it again.
                            cr.update(uri, cv, "attachmentContentUrl=?", new String[]{attachment.getLocation()});

                            attachmentUri = attachment.getLocalFileLocation();
                        }
                    } catch (Exception ex) {
                        while (true) {
                            Timber.e(ex, "Download Failed");
                            try {
                                break;
                            } catch (Exception e) {
                                ex = e;
                            }
                        }
                    }

                    return attachmentUri;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Uri> uriLoader, Uri uri) {
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String mimeType = UriUtil.guessMimeTypeForUri(getActivity(), uri);
                intent.setDataAndType(uri, mimeType);
                getActivity().startActivity(Intent.createChooser(intent, getString(R.string.open_with)));
            }
            dismiss();
        }

        @Override
        public void onLoaderReset(Loader<Uri> uriLoader) {

        }
    };
}
