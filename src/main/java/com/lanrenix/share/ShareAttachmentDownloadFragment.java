/*
 * Shows a dialog that fetches a share attachment and then offers to open it. The attachment comes
 * in through the arguments bundle. A background loader starts only when both the attachment and an
 * auth token are present. The loader reuses a local copy when one exists. Otherwise it downloads
 * the file into the public Downloads folder, records the new local path in the share stream
 * content provider, and returns a file URI. When loading ends, a non-null URI goes to an app
 * chooser for viewing, and the dialog dismisses itself in every case.
 */
package com.lanrenix.share;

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
import com.dratetia.api.data.Media;
import com.dratetia.api.data.ShareStreamItem;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.HttpUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.http.HttpRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

public class ShareAttachmentDownloadFragment extends DialogFragment {
    private static final String TAG = "SubmissionsAttachmentDownloadFragment";
    public static final String KEY_ATTACHMENT = "attachment";

    private Media mAttachment;
    private String mAuthToken;
    ProgressBar mProgressBar;

    /**
     * Create a new instance of ShareAttachmentDownloadFragment
     *
     * @param attachment the attachment to download and open
     */
    public static ShareAttachmentDownloadFragment newInstance(Media attachment) {

        ShareAttachmentDownloadFragment f = new ShareAttachmentDownloadFragment();

        // Supply parameters as an argument.
        Bundle args = new Bundle();
        // The attachment travels in the arguments bundle, which the framework keeps when the
        // fragment is re-created. onActivityCreated reads it back under the same key.
        args.putParcelable(KEY_ATTACHMENT, attachment);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 lets the dialog use the default theme for the normal style.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_attachment_downloader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup progress bar
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);

        getDialog().setTitle(R.string.fetching_attachment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A back press can cancel the dialog, but a touch outside it cannot.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(false);
        Bundle args = getArguments();
        if(args != null)
            mAttachment = args.getParcelable(KEY_ATTACHMENT);

        PearsonAccountManager pam = PearsonAccountManager.get();
        mAuthToken = pam.findAuthToken(getActivity());
        // Downloading needs both the attachment and a non-empty token. If either is missing, the
        // dialog closes at once without loading anything.
        if(mAttachment != null && !(TextUtils.isEmpty(mAuthToken))) {
            // Loader id 0 is the only loader here. forceLoad is needed because a plain
            // AsyncTaskLoader does not start loading by itself when it is initialised.
            getLoaderManager().initLoader(0, null, mCallbacks).forceLoad();
        } else {
            dismiss();
        }
    }

    LoaderManager.LoaderCallbacks<Uri> mCallbacks = new LoaderManager.LoaderCallbacks<Uri>() {
        @Override
        public Loader<Uri> onCreateLoader(int id, Bundle bundle) {
            return new AsyncTaskLoader<Uri>(getActivity()) {

                @Override
                public Uri loadInBackground() {
                    Uri localAttachmentUri = null;
                    Media attachment = mAttachment;

                    // A known local path is returned as it is in two cases: when it belongs to the
                    // app's provider authority, or when it names a file that still exists on disk.
                    // Anything else, including a path to a deleted file, falls through to a fresh
                    // download.
                    localAttachmentUri = attachment.getLocalFilePath();
                    if(localAttachmentUri != null) {
                        if(localAttachmentUri.getAuthority() != null && localAttachmentUri.getAuthority().equals("com.lanrenix.authority")) {
                            // It is already fetched nothing to do.
                            return localAttachmentUri;
                        } else {
                            String path = localAttachmentUri.getPath();
                            if (!TextUtils.isEmpty(path)) {
                                File file = new File(path);
                                if (file.exists()) {
                                    // It exists on a file location nothing needs to be done
                                    return localAttachmentUri;
                                }
                            }
                        }
                    }

                    try {
                        File dir = Environment.getExternalStoragePublicDirectory
                                (Environment.DIRECTORY_DOWNLOADS);

                        File localFile = new File(dir, attachment.getFilename());
                        String dirPath = dir.getCanonicalPath();
                        // Both paths are made canonical, and a trailing separator is added so that
                        // only true children match. With the folder /sdcard/Download, a name of
                        // ../x.pdf resolves to /sdcard/x.pdf and is rejected. A sibling such as
                        // /sdcard/Download2/x.pdf also fails the prefix test. The IOException
                        // lands in the catch below, so the loader returns null.
                        if (!dirPath.endsWith(File.separator))
                            dirPath = dirPath + File.separator;
                        if (!localFile.getCanonicalPath().startsWith(dirPath))
                            throw new IOException("Attachment filename resolves outside the download folder");

                        String uri;
                        // The server URI is preferred over the URL. If both are null, the contains
                        // check below throws, and the catch turns the result into null.
                        if (attachment.getUri() == null)
                            uri = attachment.getUrl();
                        else
                            uri = attachment.getUri();

                        // Relative paths are resolved against the share attachment endpoint
                        if (!uri.contains("http"))
                            uri = APIUtil.getShareAttachmentUrl(uri);

                        // The request is authenticated with the token read in onActivityCreated.
                        HttpRequest request = HttpUtil.makeBasicAuthRequestWithManhattanAuth(
                                uri,
                                mAuthToken);
                        BufferedInputStream inputStream = request.buffer();
                        FileOutputStream fos = HttpUtil.openDownloadTarget(localFile, request, inputStream);
                        byte buffer[] = new byte[256];
                        try {
                            int count;
                            // Copies in chunks of up to 256 bytes. read returns -1 at the end of
                            // the stream, and only the count bytes filled by each read are
                            // written.
                            while ((count = inputStream.read(buffer)) != -1) {
                                fos.write(buffer, 0, count);
                            }
                        } finally {
                            // The finally block flushes and closes the file and the network stream
                            // even when a read or write fails. That failure still reaches the
                            // outer catch.
                            fos.flush();
                            fos.close();
                            inputStream.close();
                        }

                        // The saved copy is described by a file-scheme URI built from the absolute
                        // path, which is also stored back on the attachment object.
                        localAttachmentUri = new Uri.Builder().scheme(ContentResolver.SCHEME_FILE).path(localFile.getAbsolutePath()).build();
                        attachment.setLocalFilePath(localAttachmentUri);
                        Uri shareUri = UriUtil.convertToSyncUri(ShareStreamItem.ShareStreamItemContract.CONTENT_URI);
                        ContentValues cv = new ContentValues();
                        cv.put("shareStreamMediaLocalFilePath", attachment.getLocalFilePath().toString());
                        ContentResolver cr = getActivity().getContentResolver();
                        // Rows whose media URI equals the attachment's URI get the new local path,
                        // so the stored item records where the file was saved.
                        cr.update(shareUri, cv, "shareStreamMediaUri=?",
                                new String[]{attachment.getUri()});
                        localAttachmentUri = attachment.getLocalFilePath();
                    } catch (Exception e) {
                        // Any failure, whether from the path check, the network, the file system
                        // or the provider update, is logged and reported as a null result.
                        Timber.e(e, "Download Failed");
                        localAttachmentUri = null;
                    }
                    return localAttachmentUri;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Uri> loader, Uri uri) {
            // A null result opens nothing, and the dialog still closes below.
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // The MIME type is guessed from the URI so the chooser can offer apps that view
                // this kind of file.
                String mimeType = UriUtil.guessMimeTypeForUri(getActivity(), uri);

                intent.setDataAndType(uri, mimeType);
                getActivity().startActivity(Intent.createChooser(intent,
                        getString(R.string.open_with)));
            }
            dismiss();
        }

        @Override
        public void onLoaderReset(Loader<Uri> loader) {
        }
    };
}
