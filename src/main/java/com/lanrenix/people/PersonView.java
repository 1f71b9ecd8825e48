/*
 * Draws one list row, either a person with avatar, name, role and follow toggle, or a section
 * header label, switched by setIsHeader. setMe must be called before setPerson and before the
 * follow button is used, because both read the viewing user. Toggling the button updates its image
 * at once and inserts a dirty follow or unfollow record for the viewing user through the content
 * resolver.
 */
package com.lanrenix.people;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.view.AvatarView;
import com.dratetia.api.data.FollowObject;
import com.dratetia.api.data.User;
import com.dratetia.api.util.TextUtil;
import com.tackmobile.sheets.ISheetListener;

/**
 * Simple widget to display a person, or a section header, in a list.
 */
public class PersonView extends RelativeLayout {

	private AvatarView mAvatarView;
	private TextView mNameText;
	private TextView mNameTextCenter;
	private TextView mRoleText;
	private ImageButton mFollowButton;
	private User mUser;
	private TextView mPersonSeparator;
	/**
	 * Set from the shown user in setPerson. The fragment reads it to open the detail sheet, and
	 * followButtonClicked sends it as the followed person.
	 */
	private String personaId;
	private User mMe;
	private Context mContext;
	private RelativeLayout contentContainer;
	private View mSeparatorLine;
	private View mDividerBottom;

	public PersonView(Context context) {
		super(context);
		init(context);
	}

	public PersonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PersonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Inflates into this layout itself, so the lookups below find the child views.
		inflate(context, R.layout.view_person, this);
		mContext = context;
		mAvatarView = (AvatarView) findViewById(R.id.avatar_view);
		mNameText = (TextView) findViewById(R.id.person_name_text);
		mNameTextCenter = (TextView) findViewById(R.id.person_name_text_center);
		mRoleText = (TextView) findViewById(R.id.person_role_text);
		mFollowButton = (ImageButton) findViewById(R.id.following_button);
		mPersonSeparator = (TextView) findViewById(R.id.item_separator);
		contentContainer = (RelativeLayout) findViewById(R.id.content_container);
		
		mFollowButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selected state means "following", so a click passes its opposite. Example: a
				// selected button leads to followButtonClicked(false), which unfollows.
				followButtonClicked(!mFollowButton.isSelected());
			}
		});
		// Keeps the button from taking focus, which in a ListView row would stop the row's own
		// item clicks.
		mFollowButton.setFocusable(false);
		mSeparatorLine = findViewById(R.id.item_separator_line);
		mDividerBottom = findViewById(R.id.divider_bottom);
		
	}
	
	public void setPersonaId(String personaId) {
		this.personaId = personaId;
	}
	
	public String getPersonaId() {
		return personaId;
	}

	public void setPerson(User user, boolean showRole, ISheetListener listener) {
		
		try {
			mUser = user;
			String name = TextUtil.fullname(getResources(), user.getFirstName(), user.getLastName());
			mNameText.setText(name);
			mNameTextCenter.setText(name);
			mRoleText.setText(user.getRoleStringId());
			mAvatarView.setPersonaIdAndListener(user.getPersonaId(), listener);
			setPersonaId(user.getPersonaId());
			// With a role, the top name and the role text show. Without one, only the centred name
			// shows and the role takes no space.
			if(showRole){
				mNameText.setVisibility(View.VISIBLE);
				mNameTextCenter.setVisibility(View.INVISIBLE);
				mRoleText.setVisibility(View.VISIBLE);
			}else{		
				mNameText.setVisibility(View.INVISIBLE);
				mNameTextCenter.setVisibility(View.VISIBLE);
				mRoleText.setVisibility(View.GONE);
			}	
			

			// The follow button is hidden on the viewer's own row, matched by affinity id ignoring
			// case.
			if(mMe.getAffinityId().equalsIgnoreCase(mUser.getAffinityId()))
				mFollowButton.setVisibility(View.GONE);
			else
				mFollowButton.setVisibility(View.VISIBLE);

		} catch (Exception e){}
		// TODO This mUser should probably be moved higher up
		
	}
	
	public User getPerson() {
		return mUser;
	}

	public void setFollowing(boolean following) {
		// The selected state and the image are set together: green when following, grey otherwise.
		mFollowButton.setSelected(following);
		// For some reason, it is necessary to reset the image
		// when this is programatically set.
		Resources res = mContext.getResources(); 
		Drawable drawable;
		if (following) {
			drawable = res.getDrawable(R.drawable.follow_green);					
		} else {
			drawable = res.getDrawable(R.drawable.follow_grey);
		}
		mFollowButton.setImageDrawable(drawable);
	}
	
	public void setMe(User me){
		mMe = me;
	}
	
	private void followButtonClicked(boolean isClickedOn) {
		
		setFollowing(isClickedOn);
		
		// The viewer's persona id is used here, both for the URI and as the follower in the
		// values.
		String myAffinity = mMe.getPersonaId();
		
		ContentResolver cr = mContext.getContentResolver();
		// The dirty follow and dirty unfollow flags are always opposite, so each click records
		// exactly one pending change.
		cr.insert(FollowObject.FollowContract.contentUriForUserThatIsFollowing(myAffinity), 
		          FollowObject.FollowContract.getContentValuesIsDirty(personaId, myAffinity, isClickedOn, !isClickedOn));
		
		FollowObject fo = new FollowObject();
		fo.setDirtyFollow(isClickedOn);
		fo.setDirtyUnfollow(!isClickedOn);

	}
	
	public void setIsHeader(boolean isHeader, String sectionHeader){
		// Each branch sets all four views, so a recycled row switches fully between header and
		// person modes.
		if(isHeader){
			mPersonSeparator.setText(sectionHeader);
			contentContainer.setVisibility(View.GONE);
			mPersonSeparator.setVisibility(View.VISIBLE);
			mSeparatorLine.setVisibility(View.VISIBLE);
			mDividerBottom.setVisibility(View.GONE);
		}else{
			contentContainer.setVisibility(View.VISIBLE);
			mPersonSeparator.setVisibility(View.GONE);
			mSeparatorLine.setVisibility(View.GONE);
			mDividerBottom.setVisibility(View.VISIBLE);
		}
	}
}
