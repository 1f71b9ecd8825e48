/*
 * Header row for composing a submission message, showing the current user's avatar. It inflates
 * its layout when constructed and is bound through setMeAndListener.
 */
package com.lanrenix.submissions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.lanrenix.R;
import com.lanrenix.view.AvatarView;
import com.dratetia.api.data.User;
import com.tackmobile.sheets.ISheetListener;

public class SubmissionsPostMessageView extends RelativeLayout {

	private AvatarView avatarView;

	public SubmissionsPostMessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public SubmissionsPostMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public SubmissionsPostMessageView(Context context) {
		super(context);
		setup();
	}

	private void setup() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_submissions_post_message_item, this,
				true);
		avatarView = (AvatarView) findViewById(R.id.avatar_image);
	}

	public void setMeAndListener(User me, ISheetListener listener) {
		// Passes the user's affinity id and the sheet listener to the avatar view.
		avatarView.setPersonaIdAndListener(me.getAffinityId(), listener);
	}

}
