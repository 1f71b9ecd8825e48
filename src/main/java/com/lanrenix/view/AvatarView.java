/*
 * Shows a person's avatar and, when clicked, asks a sheet listener to open a PersonDetailFragment
 * for that persona. Setting a persona id starts an asynchronous load through AvatarUtil. The load
 * uses an auth token cached in a static field that every instance shares; if no token can be
 * found, the view shows a missing-avatar image instead. Clicks lead to handleClick, which opens
 * the detail sheet only when clicks are enabled, a listener is set and the persona id is not
 * empty.
 */
package com.lanrenix.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lanrenix.R;
import com.lanrenix.persondetail.PersonDetailFragment;
import com.lanrenix.util.AvatarUtil;
import com.dratetia.api.account.PearsonAccountManager;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

public class AvatarView extends ImageView implements View.OnClickListener{
	private boolean shouldOverrideClick;
	private ISheetListener mListener;
	public static String AVATAR_EVENT = "com.pearson.ecollege.openclass.view.AvatarEvent";
	public static String ACTION_AVATAR_CHANGED = "com.lanrenix.view.ACTION_AVATAR_CHANGED";
	private String mPersonaId;
	/**
	 * Static, so once one instance finds a token every other instance reuses it; while it is still
	 * null, each new persona id triggers another lookup.
	 */
	private static String mAuthToken;
	
    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	init(context);
	}

	public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AvatarView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
    	// Layout previews in edit mode skip the account lookup and the click wiring.
    	if(!isInEditMode()) {
	   	    setPersonaIdAndListener(null, null);
	   	    setOnClickListener(this);
    	}
    }
        
    private boolean findToken() {
    	mAuthToken = PearsonAccountManager.get().findAuthToken(getContext());
    	return mAuthToken != null;
    }
    
    public void setIsClickEnabled(boolean isClickable){
    	// Stored inverted: disabling clicks sets shouldOverrideClick to true, and handleClick then
    	// does nothing.
    	shouldOverrideClick = !isClickable;
	}
   
    public String getPersonaId() {
		return mPersonaId;
	}
	
    public void setPersonaId(String personaId) {
    	setPersonaIdAndListener(personaId, mListener);
    }
    
    public void setPersonaIdAndListener(String personaId, ISheetListener listener) {
    	setPersonaIdAndListener(personaId, listener, false);
    }
    
    private void setPersonaIdAndListener(String personaId, ISheetListener listener, boolean force) {
    	setSheetListener(listener);
    	// Reloads only on the first id, on a change of id ignoring case, or when forced; going
    	// from "ab12" to "AB12" keeps the current image.
    	if(mPersonaId == null || !mPersonaId.equalsIgnoreCase(personaId) || force) {
    		mPersonaId = personaId;
    		// findToken runs only when no token is cached yet, and a failed lookup shows the
    		// missing-avatar image.
    		if(mAuthToken == null && !findToken()) {
    			setImageResource(R.drawable.missing_avatar);
    		} else {
    			// A transparent placeholder clears the previous person's image while the new
    			// avatar loads.
    			setImageResource(android.R.color.transparent);
                AvatarUtil.asyncLoadAvatar(personaId, mAuthToken, this);
    		}
    	}
    }
    
    
    public void setSheetListener(ISheetListener sheetListener){
       this.mListener = sheetListener;
    }
    
    private void handleClick() {
    	// This condition is true exactly when clicks are enabled and a listener is set.
    	if((!shouldOverrideClick || mListener == null) && mListener != null){
	    	if(!TextUtils.isEmpty(mPersonaId)){
	    		Bundle sheetFragmentBundle = new Bundle();
	    		sheetFragmentBundle.putString("personaId", mPersonaId);
				
				SheetDescriptor newSheet =
		        		new SheetDescriptor(PersonDetailFragment.class, sheetFragmentBundle);
				
				mListener.addSheetFragment(newSheet);
	    	}
    	} 
    }
    
    @Override
    public void onClick(View view) {
        handleClick();
    }
}
