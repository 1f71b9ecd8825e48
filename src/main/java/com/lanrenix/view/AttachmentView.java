/*
 * Shows one file attachment as a title plus an icon picked from the file name's extension,
 * inflated from view_attachment. setAttachment stores the attachment as an opaque object that
 * click handlers read back with getAttachment; the view never looks inside it.
 */
package com.lanrenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;

public class AttachmentView extends RelativeLayout {
    private ImageView attachmentImageView;
    private TextView attachmentTitleTextView;
    private Object attachment;
    
    /**
     * Callback contract for receiving clicks on a particular AttachmentView.
     */
    public interface AttachmentClickListener {
        public void onAttachmentViewClicked(AttachmentView view);
    }
    
    public AttachmentView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	setup();
	}

	public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public AttachmentView(Context context) {
        super(context);
        setup();
    }
    
    /**
     * Every constructor calls this. Inflating with attachToRoot true makes this RelativeLayout the
     * parent, so the findViewById calls below find the inflated children.
     */
    private void setup() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_attachment, this, true);
        
        attachmentTitleTextView = (TextView)findViewById(R.id.attachment_title);
        attachmentImageView = (ImageView)findViewById(R.id.attachment_image_view);
    }
        
    public void reset() {
        attachmentTitleTextView.setText("");
    }
    
    public void setAttachment(Object fileAttachment, String filename) {
        reset();
        this.attachment = fileAttachment;
        attachmentTitleTextView.setText(filename);
		String ext = OCUtil.getExtensionFromFileName(filename);
		int resId = OCUtil.getIconForExtension(ext);
		// A resource id that is not positive means there is no icon for the extension, so the
		// image is hidden rather than left showing an earlier icon.
		if(resId > 0) {
			attachmentImageView.setVisibility(VISIBLE);
			attachmentImageView.setImageResource(resId);
		} else {
			attachmentImageView.setVisibility(GONE);
		}
    }
    
    public Object getAttachment(){
        return this.attachment;
    }
}
