/*
 * Collects a username and password, signs in through loader 0, and reports the new account to the
 * host activity. The sign-in button is enabled only while both fields hold text and the network is
 * connected, and this is rechecked on each keystroke, network change and resume. mIsSigningIn,
 * mIsNewAccount and mUserName are saved with the instance state. After recreation the loading
 * screen therefore returns, and onLoadFinished still accepts the result that initLoader reconnects
 * to. On failure, an account that did not exist before the attempt is removed, and the error code
 * picks the message shown.
 */
package com.lanrenix.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrenix.R;
import com.lanrenix.util.NetworkUtil;
import com.dratetia.api.account.PearsonAccountManager;

public class AddOpenClassAccountFragment extends Fragment implements
		TextWatcher, LoaderManager.LoaderCallbacks<Bundle> , NetworkUtil.INetworkStateChangeListener {
	
	/**
	 * Instance-state keys for mUserName, mIsSigningIn and mIsNewAccount.
	 */
	private static final String KEY_USER_NAME = "keyUserName";
	private static final String KEY_IS_SIGNING_IN = "isSigningIn";
	private static final String KEY_IS_NEW_ACCOUNT = "keyIsNewAccount";
	
	private EditText usernameEditText;
	private EditText passwordEditText;
	private Button signInButton;
	private TextView loadingMessage;
	private View loadingContainer;
	private View formContainer;
	private AddAccountInterface mListener;
	private NetworkUtil.NetworkStateChangeReceiver mStateChangeListener;
	
	/**
	 * True from launching the loader until its result is handled; onLoadFinished ignores any
	 * result that arrives while this is false.
	 */
	private boolean mIsSigningIn = false;
	/**
	 * Whether the account was absent before this attempt; a failure removes the account only in
	 * that case.
	 */
	private boolean mIsNewAccount = false;
	/**
	 * Name from the last submitted attempt, kept so onAccountAddFail can rebuild the Account even
	 * after recreation.
	 */
	private String mUserName;
	
	public static AddOpenClassAccountFragment newInstance(Bundle args){
	    AddOpenClassAccountFragment frag = new AddOpenClassAccountFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_sign_in_open_class, container,
				false);	

		return v;  
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		usernameEditText = (EditText) view.findViewById(R.id.username_edit);
		passwordEditText = (EditText) view.findViewById(R.id.password_edit);
		signInButton = (Button) view.findViewById(R.id.sign_in_button);
		formContainer = view.findViewById(R.id.sign_in_form_container);
		loadingContainer = view.findViewById(R.id.loading_container);
		loadingMessage = ((TextView) view.findViewById(R.id.loading_message));
		
		usernameEditText.addTextChangedListener(this);
		passwordEditText.addTextChangedListener(this);	
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSignInClicked();
			}
		});
		
		View signInGoogleButton = view.findViewById(R.id.sign_in_google_button);
		signInGoogleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSignInGoogleClicked();
			}
		});
		
		Bundle args = getArguments();
		// Prefills only on first creation, so a recreated form keeps what the user had typed.
		if(args != null && savedInstanceState == null) {
			String username = args.getString("authAccount");
			if (!TextUtils.isEmpty(username))
				usernameEditText.setText(username);
		} 
		
		if(savedInstanceState != null) {
			mIsSigningIn = savedInstanceState.getBoolean(KEY_IS_SIGNING_IN);
			mIsNewAccount = savedInstanceState.getBoolean(KEY_IS_NEW_ACCOUNT, false);
			mUserName = savedInstanceState.getString(KEY_USER_NAME);
			// A sign-in was still running when the state was saved, so the loading screen is shown
			// again.
			if(mIsSigningIn) {
				setStatusLoading(getString(R.string.signing_in));
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        LoaderManager lm = getLoaderManager();
		// Reconnects to a loader that is already running after recreation, so its result still
		// reaches onLoadFinished.
		lm.initLoader(0, null, this);
	}	

	@Override
	public void onAttach(Activity parentActivity) {
		super.onAttach(parentActivity);
		try {
			mListener = (AddAccountInterface) parentActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(parentActivity.toString()
					+ " must implement AccountChooserListener");
		}
		mStateChangeListener = NetworkUtil.registerNetworkStateChangeReceiver(getActivity(), this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Inputs or connectivity may have changed while the fragment was paused, so the button is
		// brought back in line.
		validateForm();
		onNetworkStateChange();
	}
	
	@Override
    public void onDetach() {
        super.onDetach();
        NetworkUtil.unregisterNetworkStateChangeReceiver(getActivity(), mStateChangeListener);
    }
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean(KEY_IS_SIGNING_IN, mIsSigningIn);
		state.putBoolean(KEY_IS_NEW_ACCOUNT, mIsNewAccount);
		state.putString(KEY_USER_NAME, mUserName);
	}

	public void setStatusDefault() {
		// Validates first so the restored form's button reflects the current inputs and
		// connectivity.
		validateForm();
		formContainer.setVisibility(View.VISIBLE);
		loadingContainer.setVisibility(View.INVISIBLE);
	}

	/**
	 * The keyboard is hidden only while the fragment is attached and has a view. The button is
	 * disabled so a second attempt cannot start during loading.
	 */
	public void setStatusLoading(String status) {
		if (getActivity() != null && getView() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}

		signInButton.setEnabled(false);
		formContainer.setVisibility(View.INVISIBLE);
		loadingContainer.setVisibility(View.VISIBLE);
		loadingMessage.setText(status);
	}

	public void onSignInClicked() {
		setStatusLoading(getString(R.string.signing_in));

		mUserName = usernameEditText.getText().toString();
		String password = passwordEditText.getText().toString();

		if (!TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(password)) {
			// The account type string matches the one used by the web sign-in flow.
			Account account = new Account(mUserName, "com.lanrenix.account");

			Bundle bundle = new Bundle();

			// Checked before the loader starts, so it reflects the accounts present before this
			// attempt.
			mIsNewAccount = !PearsonAccountManager.get().accountExists(getActivity(), account);

			bundle.putParcelable("accountKey", account);
			bundle.putString("passwordKey", password);

			LoaderManager lm = getLoaderManager();
			// restartLoader replaces any earlier sign-in with one built from this bundle, and
			// forceLoad starts it.
			lm.restartLoader(0, bundle, this).forceLoad();

			mIsSigningIn = true;
		}

	}

	public void onSignInGoogleClicked() {
		if (mListener != null) {
			mListener.showGoogleForm(null);
		}
	}

	public void onAccountAdded(Account account, String authToken, String refreshToken) {
		if (mListener != null) {
			mListener.onAccountAdded(account, authToken, refreshToken);
		}
	}

	/**
	 * removeAccount runs asynchronously with no callback here, so the outcome of the removal is
	 * not checked.
	 */
	public void onAccountAddFail(Bundle result) {
		if (mIsNewAccount) {
			Account account = new Account(mUserName, "com.lanrenix.account");
			AccountManager am = AccountManager.get(getActivity());
			am.removeAccount(account, null, null);
			mIsNewAccount = false;
		}

		// Remote, network and invalid-response codes give the network message, and bad arguments
		// gives the sign-in message. Any other code, or no code at all, keeps the unknown error.
		int errorMsg = R.string.error_unknown;
		if (result.containsKey(AccountManager.KEY_ERROR_CODE)) {
			switch (result.getInt(AccountManager.KEY_ERROR_CODE)) {
			case AccountManager.ERROR_CODE_REMOTE_EXCEPTION:
			case AccountManager.ERROR_CODE_NETWORK_ERROR:
			case AccountManager.ERROR_CODE_INVALID_RESPONSE:
				errorMsg = R.string.error_network_problem;
				break;
			case AccountManager.ERROR_CODE_BAD_ARGUMENTS:
				errorMsg = R.string.error_unable_to_signin;
				break;
			}
		}

		Toast toast = Toast.makeText(getActivity(), errorMsg,
				Toast.LENGTH_LONG);
		toast.show();
		setStatusDefault();
	}

	/**
	 * Returns true only when the button exists, both fields have text and the network is
	 * connected. Before the button exists it changes nothing and returns false.
	 */
	public boolean validateForm() {
		boolean valid = false;
		
		if (signInButton != null) {
			if (usernameEditText == null || passwordEditText == null ||
					TextUtils.isEmpty(usernameEditText.getText()) ||
					TextUtils.isEmpty(passwordEditText.getText()) ||
					!NetworkUtil.isConnected(getActivity())) {
				signInButton.setEnabled(false);
			} else {
				signInButton.setEnabled(true);
				valid = true;
			}
		}
		
		return valid;
	}
	
	@Override
	public Loader<Bundle> onCreateLoader(int i, Bundle bundle) {
		return new SignInLoader(getActivity(), bundle);
	}

	@Override
	public void onLoaderReset(Loader<Bundle> bundleLoader) {
	}

	@Override
	public void onLoadFinished(Loader<Bundle> bundleLoader, Bundle bundle) {
		// Because the flag is cleared before handling, a second delivery of the same result, such
		// as when initLoader reconnects, is ignored.
		if (!mIsSigningIn) {
			return;
		}
		mIsSigningIn = false;
		// Success needs the "authtoken" key and a non-empty cached token for the current account;
		// the tokens passed on are the cached ones.
		if (bundle.containsKey("authtoken")) {
			PearsonAccountManager pam = PearsonAccountManager.get();
			Account account = pam.getCurrentAccount(getActivity());
			String authToken = pam.getCachedAuthToken(getActivity(), account);
			String refreshToken = pam.getCachedRefreshToken(getActivity(), account);
			if (!TextUtils.isEmpty(authToken)) {
				onAccountAdded(account, authToken, refreshToken);
			} else {
				onAccountAddFail(bundle);
			}
		} else {
			onAccountAddFail(bundle);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Revalidates on every change in either field.
		validateForm();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onNetworkStateChange() {
		// Connectivity is one of validateForm's conditions, so a network change re-runs it.
		validateForm();
	}
}
