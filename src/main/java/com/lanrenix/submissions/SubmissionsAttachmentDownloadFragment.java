/*
 * Dialog that shows a progress view while a background loader turns a submission attachment into a
 * local Uri, then offers that Uri to other apps through a chooser and closes. The loader reuses a
 * cached location when it points to this app's provider or to a file that still exists. Otherwise
 * it downloads the file with basic auth into the public Downloads folder and records the new path
 * on the attachment and in the attachment content provider. newInstance puts the attachment in the
 * arguments, which onActivityCreated reads together with the account token before starting the
 * loader.
 */
package com.lanrenix.submissions;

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
import com.dratetia.api.data.DropboxAttachment;
import com.dratetia.api.util.HttpUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.http.HttpRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

public class SubmissionsAttachmentDownloadFragment extends DialogFragment
{
    public static final String KEY_ATTACHMENT = "attachment";
    private static final String TAG = SubmissionsAttachmentDownloadFragment.class.getSimpleName();

    ProgressBar mProgressBar;

    private DropboxAttachment mAttachment;

    private String mAuthToken;

    boolean mMaxSet;

    public static SubmissionsAttachmentDownloadFragment newInstance(DropboxAttachment attachment)
    {
        SubmissionsAttachmentDownloadFragment f = new SubmissionsAttachmentDownloadFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ATTACHMENT, attachment);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Theme 0 lets the dialog pick its default theme for the normal style.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.frag_attachment_downloader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        getDialog().setTitle(R.string.fetching_attachment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Back can cancel the dialog, but a tap outside it cannot.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(false);

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            mAttachment = bundle.getParcelable(KEY_ATTACHMENT);
        }
        
        PearsonAccountManager pam = PearsonAccountManager.get();
        mAuthToken = pam.findAuthToken(getActivity());

        // Without an attachment or a token there is nothing to fetch, so the dialog closes before
        // any loader starts.
        if (mAttachment == null || TextUtils.isEmpty(mAuthToken))
        {
            dismiss();
            return;
        }

        // forceLoad is needed because a plain AsyncTaskLoader does not begin loading on its own
        // when started.
        getLoaderManager().initLoader(0, null, mCallbacks).forceLoad();
    }

    LoaderManager.LoaderCallbacks<Uri> mCallbacks = new LoaderManager.LoaderCallbacks<Uri>()
    {

        @Override
        public Loader<Uri> onCreateLoader(int id, Bundle args)
        {
            return new AsyncTaskLoader<Uri>(getActivity())
            {
                @Override
                public Uri loadInBackground()
                {
                    DropboxAttachment attachment = mAttachment;
                    Uri uri = null;
                    
                    // check if there is a content provider Uri (file already downloaded to local
                    // location)
                    uri = mAttachment.getLocalFilePath();
                    // A cached Uri with the app's own authority is returned as is. Any other
                    // cached Uri is returned only if its path names a file that still exists;
                    // otherwise the code falls through and downloads again.
                    if (uri != null)
                    {
                        // just return the content provider Uri
                        // if the ContentProvider is from our application
                        if (uri.getAuthority() != null
                                && uri.getAuthority().equals(
                                        "com.lanrenix.authority"))
                        {
                            return uri;
                        }

                        //check to see if the local file still exists
                        String filePath = uri.getPath();
                        if (!TextUtils.isEmpty(filePath))
                        {
                            File file = new File(filePath);
                            if (file.exists())
                                return uri;
                        }
                    }
                    
                    try
                    {
                        // download
                        File directory = Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        // The name must resolve strictly inside Downloads. A name with ".." that
                        // climbs out throws, and so does an empty name, because it resolves to
                        // Downloads itself and lacks the trailing separator; both end in a null
                        // result.
                        File targetFile = new File(directory, attachment.getName());
                        if (!targetFile.getCanonicalPath().startsWith(
                                directory.getCanonicalPath() + File.separator))
                        {
                            throw new IOException("Attachment name resolves outside "
                                    + directory.getAbsolutePath());
                        }

                        HttpRequest request = HttpUtil.makeBasicAuthRequest(
                                attachment.getContentUrl(),
                                mAuthToken);
                        BufferedInputStream inStream = request.buffer();
                        FileOutputStream outputStream = HttpUtil.openDownloadTarget(targetFile, request, inStream);
                        // Copies 256 bytes at a time until read returns -1. The finally block
                        // closes both streams even when a read or write fails, and that failure
                        // still reaches the catch below.
                        byte[] buffer = new byte[256];
                        try
                        {
                            int bytesRead = 0;
                            while ((bytesRead = inStream.read(buffer)) != -1)
                            {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }
                        finally
                        {
                            outputStream.flush();
                            outputStream.close();
                            inStream.close();
                        }

                        uri = new Uri.Builder()
                                .scheme(ContentResolver.SCHEME_FILE)
                                .path(targetFile.getAbsolutePath()).build();

                        // cache it
                        attachment.setLocalFilePath(uri);
                        // Writes the file Uri string into attachmentLocalPath of every row whose
                        // attachmentContentUrl equals this attachment's URL.
                        Uri dropboxAttachmentUri = UriUtil
                                .convertToSyncUri(DropboxAttachment.DropboxAttachmentContract.CONTENT_URI);
                        ContentValues vals = new ContentValues();
                        vals.put("attachmentLocalPath", attachment
                                .getLocalFilePath().toString());
                        ContentResolver cr = getActivity().getContentResolver();
                        cr.update(dropboxAttachmentUri, vals,
                                "attachmentContentUrl=?",
                                new String[] {
                                    attachment.getContentUrl()
                                });
                        uri = attachment.getLocalFilePath();
                    }
                    catch (Exception e)
                    {
                        // Any failure, including the path check above, is logged and turned into a
                        // null Uri, which onLoadFinished treats as nothing to open.
                        Timber.e(e, "Download Failed");
                        uri = null;
                    }

                    return uri;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Uri> loader, Uri uri)
        {
            // The MIME type is guessed from the Uri so the chooser lists apps that can view it.
            // The dialog is dismissed whether or not a Uri came back.
            if (uri != null)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String type = UriUtil.guessMimeTypeForUri(getActivity(), uri);
                intent.setDataAndType(uri,
                        type);
                getActivity().startActivity(
                        Intent.createChooser(intent, getString(R.string.open_with)));
            }
            dismiss();
        }

        // Nothing from the loader result is kept in fields, so there is nothing to release.
        @Override
        public void onLoaderReset(Loader<Uri> loader)
        {

        }
    };

}
