/*
 * Shows one file attached to a post as a row of type icon, file name and remove button, and keeps
 * those views in step with the held uri. Each constructor inflates the row and wires the button
 * through setup, which ends in updateViews, so a new view starts hidden. setUri stores the uri,
 * works out a display name and calls updateViews, which shows or hides the whole view from
 * hasAttachment.
 */
package com.lanrenix.view;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.attachment.AttachmentsUtil;

/**
 * The file attached to a post being written: type icon, file name and a remove button. It is
 * visible only while it holds a file; removing the file hides it and tells the listener.
 */
public class PostAttachmentView extends LinearLayout {

    /**
     * Called only by the remove button, after it has cleared the attachment; a direct setUri(null)
     * does not call it.
     */
    public interface RemoveAttachmentListener {
        public void onAttachmentRemoved();
    }

    private ImageView mTypeImageView;
    private TextView mNameTextView;
    private Uri mFileUri;
    private String mFileName;
    private RemoveAttachmentListener mListener;

    public PostAttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public PostAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public PostAttachmentView(Context context) {
        super(context);
        setup();
    }

    /**
     * Runs after super in every constructor, so getContext() is set; attachToRoot true adds the
     * layout's children straight into this LinearLayout.
     */
    private void setup() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_post_attachment, this, true);
        setOrientation(HORIZONTAL);

        mTypeImageView = (ImageView) findViewById(R.id.post_attachment_type_image);
        mNameTextView = (TextView) findViewById(R.id.post_attachment_name);
        ImageButton removeButton = (ImageButton) findViewById(R.id.post_attachment_remove_button);
        removeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first means the listener already sees getFileUri() null and the view
                // gone.
                setUri(null);
                if (mListener != null) {
                    mListener.onAttachmentRemoved();
                }
            }
        });

        // No uri is held yet, so this hides the view from the start.
        updateViews();
    }

    public void setListener(RemoveAttachmentListener listener) {
        mListener = listener;
    }

    /**
     * Attaches the file at a content:// or file:// uri; null removes the attachment.
     */
    public void setUri(Uri uri) {
        mFileUri = uri;
        // Reset first so a name from an earlier uri never outlives it.
        mFileName = null;
        if (uri != null && !isInEditMode()) {
            mFileName = AttachmentsUtil.getFilename(getContext(), uri);
            if (TextUtils.isEmpty(mFileName)) {
                mFileName = uri.getLastPathSegment();
            }
        }
        updateViews();
    }

    /**
     * @return the attached file's uri, null when there is none
     */
    public Uri getFileUri() {
        return mFileUri;
    }

    /**
     * Can be null while a file is attached, when neither lookup found a name or in the layout
     * editor.
     */
    public String getFileName() {
        return mFileName;
    }

    public boolean hasAttachment() {
        return mFileUri != null;
    }

    private void updateViews() {
        if (hasAttachment()) {
            // A null name becomes empty so the text view and the extension lookup both get a
            // string.
            String name = mFileName != null ? mFileName : "";
            mNameTextView.setText(name);
            mTypeImageView.setImageResource(OCUtil.getIconForExtension(OCUtil.getExtensionFromFileName(name)));
            setVisibility(VISIBLE);
        } else {
            mNameTextView.setText("");
            mTypeImageView.setImageDrawable(null);
            // GONE rather than INVISIBLE, so the empty row takes no space.
            setVisibility(GONE);
        }
    }
}
