/*
 * Renders a welcome card that greets the user from the activity intent by first name and offers a
 * profile-image action and a close button. shouldShowCard reads per-persona flags from the
 * activity's private preferences. markAsDismissed writes those flags when the close button is
 * tapped, so a persona sees the card again only after CURRENT_APP_VERSION rises above the stored
 * value. The host registers a dismiss listener, which is notified before the flags are saved. Taps
 * on the profile action open a person-detail sheet and are throttled by a flag that a Handler
 * clears 500 ms later.
 */
package com.lanrenix.sage;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.persondetail.PersonDetailFragment;
import com.dratetia.api.data.User;
import com.dratetia.api.util.LogUtils;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

/**
 * Renders the unboxing welcome card shown to first time users, with 
 * suggestions on how they can use the app.
 */
public class SageUnboxingFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Stored on dismissal; raising this value makes the card show again for personas who dismissed
	 * it at a lower version.
	 */
	private static final int CURRENT_APP_VERSION = 2;
	private static final String KEY_PREF_APP_VERSION = "_keyUBAppVersionNumber";
	private static final String KEY_PREF_IS_DISMISSED = "_keyUBHasCardDismissed";
	private static final String TAG = LogUtils.makeLogTag(SageUnboxingFragment.class);
	
	private View mUpdateProfileImageContainer;
	private View mTakeATourContainer;
	private View mCloseButton;
	private TextView mWelcomeText;

	private IUnboxingCardDismissListener mDismissListener;
	
	private ISheetListener mSheetListener;
	private User mCurrentUser;
	
	public interface IUnboxingCardDismissListener {
		public void onDismiss();
	}
	
	/**
	 * Created when the fragment is constructed; it runs the task that clears the throttle flag.
	 */
	private Handler mEventClearHandler = new Handler();
	private boolean isClickEventInProgress = false;
	// Clears the click-in-progress flag
	private Runnable mEventFlagClearTask = new Runnable() {
		
		@Override
		public void run() {
			isClickEventInProgress = false;
		}
	};

	public static boolean shouldShowCard(Activity parentActivity, String personaId) {
		
		// getPreferences uses a file tied to the calling activity's class, so the card state is
		// kept per activity as well as per persona.
		SharedPreferences preferences = parentActivity.getPreferences(Activity.MODE_PRIVATE);
		boolean hasUserDismissedUBCard = preferences.getBoolean(prepareKey(personaId, KEY_PREF_IS_DISMISSED), false);
		int storedAppVersion = preferences.getInt(prepareKey(personaId, KEY_PREF_APP_VERSION), -1);
		
		// Shows unless the card was dismissed with a stored version of at least
		// CURRENT_APP_VERSION. For example, a persona who never dismissed it reads false and -1,
		// giving true; after a dismissal at version 2 it reads true and 2, giving false.
		return !hasUserDismissedUBCard || storedAppVersion < CURRENT_APP_VERSION;
	}

	/**
	 * Keys are per persona; for example, the dismissed key with persona p1 gives
	 * "_keyUBHasCardDismissed-p1", and a null persona is formatted as "null".
	 */
	private static String prepareKey(String personaId, String key) {
		return String.format("%s-%s", key, personaId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_unboxing, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mUpdateProfileImageContainer = (View) view.findViewById(R.id.unboxing_update_profile_image_container);
		mTakeATourContainer = (View) view.findViewById(R.id.unboxing_take_a_tour_container);
		mWelcomeText = (TextView) view.findViewById(R.id.welcome_text);
		mCloseButton = view.findViewById(R.id.close_button);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mUpdateProfileImageContainer.setOnClickListener(this);
		mTakeATourContainer.setOnClickListener(this);
		mCloseButton.setOnClickListener(this);
		
		Activity parentActivity = getActivity(); 
		mCurrentUser = (User)getActivity().getIntent().getParcelableExtra("user.userKey");
		
		// Without a user, the greeting is formatted with an empty name.
		String userName = (mCurrentUser != null)? mCurrentUser.getFirstName() : "";
		String welcomeString = this.getResources().getString(R.string.unboxing_welcome_user);
		mWelcomeText.setText(String.format(welcomeString, userName));

		// Assign the sheet listener (used for navigation)
		if (parentActivity instanceof ISheetListener) {
			mSheetListener = (ISheetListener) parentActivity;
		}
		
	}

	@Override
	public void onClick(View v) {
		
		// Handle submitting actions by checking for nulls and preventing multiple click events.
		if (v == mUpdateProfileImageContainer) {
			synchronized (this) {
				// All three conditions must hold, otherwise the tap is ignored; this includes any
				// repeat tap within 500 ms of the last handled one.
				if (mCurrentUser != null && mSheetListener != null && !isClickEventInProgress) {
					// set isClickEventInProgress flag which will be cleared after the click event is handled
					isClickEventInProgress = true;
					Bundle args = new Bundle();
					args.putString("personaId", mCurrentUser.getPersonaId());
					args.putInt("com.lanrenix.personDetail.action",
							PersonDetailFragment.Action.ChangeProfileImage.getId());
					SheetDescriptor desc = new SheetDescriptor(
							PersonDetailFragment.class, args);
					mSheetListener.addSheetFragment(desc);
					// Clear the isClickEventInProgress flag after 500 ms
					mEventClearHandler.postDelayed(mEventFlagClearTask, 500);
				}
			}
		} else if (v == mTakeATourContainer) {
			// no action
		} else if (v == mCloseButton) {
			// Dismissal is saved only when a dismiss listener is set, and only when a current user
			// supplies the persona id.
			if (mDismissListener != null) {
				mDismissListener.onDismiss();
				if (mCurrentUser != null) {
					this.markAsDismissed();
				}
			}
		}

	}
	
	public void markAsDismissed() {

		SharedPreferences preferences = getActivity().getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		// mCurrentUser must be non-null here; onClick checks this before calling.
		String personaId = mCurrentUser.getPersonaId();
		editor.putInt(prepareKey(personaId, KEY_PREF_APP_VERSION), CURRENT_APP_VERSION);
		editor.putBoolean(prepareKey(personaId, KEY_PREF_IS_DISMISSED), true);
		
		// commit writes both values synchronously before returning.
		editor.commit();
	}
	
	/**
	 * The listener is told first on close, and SageFragment uses it to hide the card's container.
	 */
	public void setDismissListener(IUnboxingCardDismissListener dismissListener) {
		this.mDismissListener = dismissListener;
	}
}
