/*
 * Displays one share comment as a row: the author's name in bold followed by the comment text in
 * the comment colour, a friendly creation date, and the author's avatar. Every constructor
 * inflates the same layout into this view and caches its child views. setShareCommentAndListener
 * clears the row before filling it, so a reused row shows no leftover data. The listener is passed
 * on to the avatar.
 */
package com.lanrenix.share;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.view.AvatarView;
import com.dratetia.api.data.ShareComment;
import com.dratetia.api.data.User;
import com.dratetia.api.util.DateUtil;
import com.dratetia.api.util.TextUtil;
import com.tackmobile.sheets.ISheetListener;

public class ShareDetailCommentView extends RelativeLayout {

    private TextView         mCommentorAndCommentTextView;
    private TextView         mCommentDateTextView;
    private AvatarView        mAvatarView;

    private ShareComment mComment;
    private ISheetListener    mListener;

    public ShareDetailCommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public ShareDetailCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ShareDetailCommentView(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        // Inflating with this view as root attaches the layout's children directly to it, so the
        // findViewById calls below search them.
        View.inflate(getContext(), R.layout.view_share_detail_comment_item, this);
        mCommentorAndCommentTextView = (TextView) findViewById(R.id.share_commentor_and_comment);
        mCommentDateTextView = (TextView) findViewById(R.id.share_comment_date);
        mAvatarView = (AvatarView) findViewById(R.id.avatar_image);
    }

    /**
     * Clears the texts, the avatar and the comment, so getShareComment returns null afterwards.
     * The listener field is left unchanged.
     */
    public void reset() {
        mCommentorAndCommentTextView.setText("");
        mCommentDateTextView.setText("");
        mAvatarView.setPersonaIdAndListener(null, null);
        mComment = null;
    }

    /**
     * The comment must have an author and a creation time, since both are read right after reset.
     */
    public void setShareCommentAndListener(ShareComment comment,
                                      ISheetListener listener) {
        reset();
        mComment                = comment;
        mListener               = listener;
        mCommentorAndCommentTextView.setText(buildCommentString());

        mCommentDateTextView.setText(DateUtil.getGradebookFriendlyDate(mComment.getCreatedAt()));

        User user = mComment.getAuthor();
        mAvatarView.setPersonaIdAndListener(
                user.getAffinityId(),
                mListener
        );

    }

    public ShareComment getShareComment() {
        return mComment;
    }


    /**
     * Builds the author name, a space, then the content. For author A B and content Hi, the text
     * is A B Hi. Bold covers indices 0 to 3 (A B), and the colour span covers 3 to 6 (the space
     * and Hi).
     */
    private Spanned buildCommentString() {
        Context context = getContext();
        String authorName = TextUtil.fullname(getResources(), mComment.getAuthor());
        SpannableString span = new SpannableString(authorName + " " + mComment.getContent());
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        span.setSpan(boldSpan, 0, authorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int stringColor = context.getResources().getColor(R.color.share_comment_content);
        ForegroundColorSpan dateColorSpan = new ForegroundColorSpan(stringColor);
        // The colour span is inclusive at its end, so text inserted at the end of the string would
        // also take the colour.
        span.setSpan(dateColorSpan, authorName.length(), span.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return span;
    }

}
