/*
 * Supplies the rows of an attachment-choice list, one row per AttachmentType in its list, each
 * showing a label and an icon. Rows are recycled through a ViewHolder kept in the view's tag. Each
 * row's minimum height is set to half the current height of a reference view supplied by the
 * caller.
 */
package com.lanrenix.util.attachment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenix.R;

import java.util.Arrays;
import java.util.List;

public class AttachmentTypeAdapter extends BaseAdapter {
    /**
     * Default choices when the two-argument constructor is used; Arrays.asList gives a fixed-size
     * list, so add or remove on it throws.
     */
    public List<AttachmentType> types = Arrays.asList(AttachmentType.CHOOSE_IMAGE, AttachmentType.CHOOSE_FILE);
    public Activity mActivity;
    public View heightView;

    public AttachmentTypeAdapter(Activity activity, View heightView) {
        this.heightView = heightView;
        mActivity = activity;
    }

    public AttachmentTypeAdapter(Activity activity, View heightView, List<AttachmentType> types){
        this.heightView = heightView;
        mActivity = activity;
        // The caller's list is stored directly, not copied, and its order sets the row order.
        this.types = types;
    }

    public enum AttachmentType {
        NO_ATTACHMENT,
        TAKE_IMAGE,
        CHOOSE_IMAGE,
        CHOOSE_FILE,
    }


    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public Object getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart; getItem(position) is how a caller
        // gets the chosen type.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        //if convertView is null, we need to inflate an attachment view and create a viewholder
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.view_attachment_selection, parent, false);

            holder = new ViewHolder();
            holder.attachmentTypeImageView = (ImageView) convertView.findViewById(R.id.attachment_type_image);
            holder.attachmentTypeTextView = (TextView) convertView.findViewById(R.id.attachment_type_title);

            convertView.setTag(holder);
        } else {
            // A recycled row may come from a NO_ATTACHMENT row whose icon was hidden, so
            // visibility is restored before the switch decides again.
            holder = (ViewHolder) convertView.getTag();
            holder.attachmentTypeImageView.setVisibility(View.VISIBLE);
        }

        AttachmentType attachmentType = (AttachmentType) getItem(position);
        String type = "";
        Drawable img = null;
        switch (attachmentType) {
            case NO_ATTACHMENT:
                type = "Don't Attach";
                // Only this case hides the icon; img stays null, so the image view is also cleared
                // below.
                holder.attachmentTypeImageView.setVisibility(View.GONE);
                break;
            case TAKE_IMAGE:
                type = "Take Image";
                img = mActivity.getResources().getDrawable(R.drawable.attachment_camera);
                break;
            case CHOOSE_IMAGE:
                type = "Choose Image";
                img = mActivity.getResources().getDrawable(R.drawable.attachment_image);
                break;
            case CHOOSE_FILE:
                type = "Choose File";
                img = mActivity.getResources().getDrawable(R.drawable.attachment_document);
                break;
        }

        holder.attachmentTypeTextView.setText(type);
        holder.attachmentTypeImageView.setImageDrawable(img);
        // Half the reference view's current height, e.g. 400 px gives a 200 px minimum; if the
        // reference view has not been laid out yet, its height is 0 and no minimum applies.
        convertView.setMinimumHeight((int) heightView.getHeight() / 2);

        return convertView;
    }

    private class ViewHolder {
        public ImageView attachmentTypeImageView;
        public TextView attachmentTypeTextView;
    }
}
