/*
 * Shows a short private-profile notice inside a fragment. onCreateView inflates the layout,
 * onViewCreated caches the text view, and onActivityCreated reads the Profile from the arguments
 * and fills in the user's first name.
 */
package com.lanrenix.persondetail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrenix.R;
import com.dratetia.api.data.Profile;
import com.dratetia.api.data.User;

/**
 * Holds UI elements and logic for the private profile display.
 *
 */
public class PersonPrivateFragment extends Fragment {
  private Profile mProfile;

  private TextView mPrivateTextView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_person_private, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mPrivateTextView = (TextView) view.findViewById(R.id.private_text_view);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Requires arguments holding a Profile under this key; the fragment does not check for missing
    // arguments.
    mProfile = getArguments().getParcelable("com.lanrenix.PROFILE_KEY");
    User user = mProfile.getUser();

    String privateString = getResources().getString(R.string.private_profile);

    // The string resource is a format pattern, and the user's first name fills its placeholder.
    mPrivateTextView.setText(String.format(privateString, user.getFirstName()));
  }
}
