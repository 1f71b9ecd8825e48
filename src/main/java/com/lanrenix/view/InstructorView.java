/*
 * Inflates its row layout into itself once at construction, holds the user and sheet listener
 * given by setUserAndListener, and uses them on a tap. The caller binds the data; this view shows
 * the name, passes the persona id to the avatar, and on click asks the listener to open a
 * PersonDetailFragment sheet for that persona id.
 */
package com.lanrenix.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.persondetail.PersonDetailFragment;
import com.dratetia.api.data.User;
import com.dratetia.api.util.TextUtil;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

/**
 * One instructor or teaching assistant in the course introduction: avatar and full name. A tap
 * anywhere on it opens the person's detail sheet.
 */
public class InstructorView extends LinearLayout implements View.OnClickListener {

    private AvatarView mAvatarView;
    private TextView mNameText;
    private User mUser;
    private ISheetListener mListener;

    public InstructorView(Context context) {
        super(context);
        init(context);
    }

    public InstructorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors end here, so every instance has its child views looked up and itself set
     * as its own click listener.
     */
    private void init(Context context) {
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.view_instructor, this);
        mAvatarView = (AvatarView) findViewById(R.id.avatar_view);
        mNameText = (TextView) findViewById(R.id.person_name_text);
        setOnClickListener(this);
    }

    /**
     * The user must not be null, since its names and persona id are read at once; the same
     * listener also goes to the avatar.
     */
    public void setUserAndListener(User user, ISheetListener listener) {
        mUser = user;
        mListener = listener;
        mNameText.setText(TextUtil.fullname(getResources(), user.getFirstName(), user.getLastName()));
        mAvatarView.setPersonaIdAndListener(user.getPersonaId(), listener);
    }

    @Override
    public void onClick(View view) {
        // A tap before setUserAndListener, or for a user whose persona id is null or empty, does
        // nothing.
        if (mListener != null && mUser != null && !TextUtils.isEmpty(mUser.getPersonaId())) {
            Bundle args = new Bundle();
            args.putString("personaId", mUser.getPersonaId());
            mListener.addSheetFragment(new SheetDescriptor(PersonDetailFragment.class, args));
        }
    }
}
