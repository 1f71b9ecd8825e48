/*
 * Shows a person's profile: the about-me text as a list header, with contact and career fields
 * listed beneath it, or an empty-state message when there is nothing to show. The profile arrives
 * either ready-made as a parcelable argument or from a cursor that LoadWrapper loads for a persona
 * id, and both paths end in updateData. onViewCreated must build the header and adapter before
 * onActivityCreated starts loading, because updateData writes into them. In phone mode the
 * fragment also drives the activity's action bar title, its indeterminate progress spinner and an
 * avatar view; in other modes it uses an in-layout progress bar.
 */
package com.lanrenix.persondetail;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.lanrenix.view.AvatarView;
import com.dratetia.api.data.Profile;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.TextUtil;
import com.tack.android.util.QueryArgs;

import java.util.ArrayList;

public class PersonDetailAboutFragment extends ListFragment implements LoadWrapper.LoadWrapperCursorListener {

    private AboutAdapter mAdapter;
    private TextView mAboutView;
    private View mEmptyContainer;
    private TextView mEmptyProfileMessage;
    private AvatarView mAvatarView;
    private LoadWrapper mLoadWrapper;
    private String mPersonaId;
    private Profile mProfile;
    private boolean mIsPhoneMode;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here, before onViewCreated, because every later step branches on this flag to
        // choose between action-bar UI and in-layout UI.
        mIsPhoneMode = OCUtil.isPhoneMode(getActivity());
        return inflater.inflate(R.layout.frag_person_detail_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // Only phone mode looks up the avatar view, so mAvatarView stays null in other modes;
        // setupEmptyViews touches it only when mIsPhoneMode is set.
        if (mIsPhoneMode) {
            // The title starts with an empty name and is refreshed once the profile's user is
            // known.
            configureActionBar("");
            activity.setProgressBarIndeterminateVisibility(true);
            // Setup avatar
            mAvatarView = (AvatarView) view.findViewById(R.id.avatar_view);
        }

        // Progress bar
        mProgressBar = (ProgressBar) view.findViewById(R.id.loading_indicator);

        // Empty
        mEmptyContainer = (View) view.findViewById(R.id.empty);
        mEmptyProfileMessage = (TextView) view.findViewById(R.id.empty_about_message);

        // The header is added before setListAdapter, the order that ListView on older platform
        // versions requires for header views.
        setupListHeader();

        mAdapter = new AboutAdapter(getActivity());

        getListView().setItemsCanFocus(false);
        getListView().setHapticFeedbackEnabled(false);
        setListAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // A parcelled profile takes precedence over a persona id. With neither argument nothing is
        // loaded, and the progress indicators stay visible.
        if ((args != null) && args.containsKey("com.lanrenix.PROFILE_KEY")) {
            // Set up data from arguments
            mProfile = args.getParcelable("com.lanrenix.PROFILE_KEY");
            updateData();
        } else if ((args != null) && args.containsKey("personaId")) {
            mPersonaId = args.getString("personaId");

            // Setup LoadWrapper for loaders
            QueryArgs queryArgs = Profile.ProfileContract.queryArgsForPersonaId(mPersonaId);
            // The fragment is both the loader host and the cursor listener, so results arrive in
            // onCursorLoaded.
            mLoadWrapper = new LoadWrapper(this, savedInstanceState, this);
            mLoadWrapper.start(queryArgs);
        }
    }

    private void configureActionBar(String firstName) {
        getActivity();
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            // A null or empty name is replaced by "", so the formatted title never contains the
            // text null.
            String aboutUserTitle = getString(R.string.about_user,
                    TextUtils.isEmpty(firstName) ? "" : firstName);
            actionBar.setTitle(aboutUserTitle);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(getResources().getDrawable(R.drawable.header_people));
            actionBar.setBackgroundDrawable(new ActionBarDrawable(
                    mIsPhoneMode,
                    getResources().getColor(R.color.action_bar_people),
                    getResources().getDisplayMetrics()));
        }
    }

    /**
     * Called once a profile is available or known to be absent. It first stops whichever progress
     * indicator the mode uses, then shows one of three states: the invalid-profile message, the
     * empty-about message via setupEmptyViews, or the header plus the field list.
     */
    public void updateData() {
        if (mIsPhoneMode) {
            // Hide progress indicator in action bar
            getActivity().setProgressBarIndeterminateVisibility(false);
        } else {
            // Hide progress bar
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        if (mProfile == null) {
            mEmptyProfileMessage.setText(R.string.invalid_profile);
            getListView().setVisibility(View.INVISIBLE);
            mEmptyContainer.setVisibility(View.VISIBLE);
        } else {
            String aboutMe = mProfile.getAboutMe();
            User user = mProfile.getUser();
            // A profile with no about-me text takes the empty path even if it has phone or job
            // fields, so those fields are not listed.
            if (TextUtils.isEmpty(aboutMe)) {
                setupEmptyViews(user);
            } else {
                mAboutView.setText(aboutMe);
                updateAdapterData(mProfile);
                getListView().setVisibility(View.VISIBLE);
                mEmptyContainer.setVisibility(View.GONE);
            }
            if (mIsPhoneMode) {
                // Despite the variable name, the title receives the value returned by
                // TextUtil.fullname for the user.
                String firstName = TextUtil.fullname(getResources(), user);
                configureActionBar(firstName);
            }
        }

    }

    public void setupListHeader() {
        mAboutView = new TextView(getActivity());
        mAboutView.setTextAppearance(getActivity(), R.style.PersonDetail_About_ListHeader);
        int padding = getResources().getDimensionPixelSize(R.dimen.profile_about_header_padding_bottom);
        mAboutView.setPadding(padding, padding, padding, padding);
        // Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in the
        // about text tappable.
        mAboutView.setAutoLinkMask(Linkify.ALL);
        getListView().addHeaderView(mAboutView);
    }

    /**
     * Builds the rows in a fixed display order. Each non-empty field appends its label string
     * resource id to keys and maps that id to the value in values. ArrayList.add always returns
     * true, so inside the condition it only performs the append. For example, a profile with only
     * a phone and an employer yields keys [about_phone, about_employer] and two rows.
     */
    public void updateAdapterData(Profile aProfile) {
        ArrayList<Integer> keys = new ArrayList<Integer>(7);
        SparseArray<String> values = new SparseArray<String>(7);

        if (!TextUtils.isEmpty(aProfile.getPhone()) && keys.add(R.string.about_phone)) {
            values.put(R.string.about_phone, aProfile.getPhone());
        }
        if (!TextUtils.isEmpty(aProfile.getWebsite()) && keys.add(R.string.about_website)) {
            values.put(R.string.about_website, aProfile.getWebsite());
        }
        if (!TextUtils.isEmpty(aProfile.getDegree()) && keys.add(R.string.about_degree)) {
            values.put(R.string.about_degree, aProfile.getDegree());
        }
        if (!TextUtils.isEmpty(aProfile.getProgram()) && keys.add(R.string.about_program)) {
            values.put(R.string.about_program, aProfile.getProgram());
        }
        if (!TextUtils.isEmpty(aProfile.getConcentration())
                && keys.add(R.string.about_concentration)) {
            values.put(R.string.about_concentration, aProfile.getConcentration());
        }
        if (!TextUtils.isEmpty(aProfile.getJobTitle()) && keys.add(R.string.about_job_title)) {
            values.put(R.string.about_job_title, aProfile.getJobTitle());
        }
        if (!TextUtils.isEmpty(aProfile.getEmployer()) && keys.add(R.string.about_employer)) {
            values.put(R.string.about_employer, aProfile.getEmployer());
        }

        // Remove the divider if there is no data in the list.
        if ((keys == null) || (keys.size() == 0)) {
            getListView().setDividerHeight(0);
        }
        mAdapter.updateData(keys, values);
    }

    public void setupEmptyViews(User aUser) {
        String firstName = aUser != null ? aUser.getFirstName() : null;
        String format;

        // The unknown-user format is chosen when there is no first name; the same String.format
        // call then serves both formats.
        if (TextUtils.isEmpty(firstName)) {
            format = getResources().getString(R.string.empty_profile_unknown_user);
        } else {
            format = getResources().getString(R.string.empty_profile);
        }
        mEmptyProfileMessage.setText(String.format(format, firstName));
        if (mIsPhoneMode) {
            // The avatar is set only in phone mode and only when the user has a persona id.
            String personaId = aUser != null ? aUser.getPersonaId() : null;

            // setup avatar
            if (personaId != null) {
                mAvatarView.setPersonaIdAndListener(personaId, null);
            }
        }

        getListView().setVisibility(View.INVISIBLE);
        mEmptyContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        try {
            // An empty cursor leaves the screen unchanged, with the progress indicators still
            // showing. The finally block closes the cursor in every case.
            if (cursor.moveToFirst()) {
                mProfile = Profile.ProfileContract.fromCursor(cursor);
                updateData();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Each row is a label id taken from keys, and values maps that id to its text, so getView
     * looks up both the label and the text with the same key.
     */
    class AboutAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private ArrayList<Integer> keys;
        private SparseArray<String> values;

        AboutAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reports zero rows until updateData supplies keys.
            return keys != null ? keys.size() : 0;
        }

        @Override
        public Integer getItem(int position) {
            return keys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows reuse their AboutTag holder, so findViewById runs only when a row is
            // first inflated.
            if (view == null) {
                view = mInflater.inflate(R.layout.item_person_detail_about, parent, false);
                view.setTag(new AboutTag(view));
            }

            final AboutTag tag = (AboutTag) view.getTag();
            final int key = getItem(position);
            tag.title.setText(getString(key));
            tag.content.setText(values.get(key));

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are read-only, so none can be clicked or selected.
            return false;
        }

        /**
         * Update data and the listview.
         *
         * @param keys Keys which are value Resource IDs
         * @param values Values for the Keys
         */
        public void updateData(ArrayList<Integer> keys, SparseArray<String> values) {
            // The lists are stored by reference; updateAdapterData builds new lists on each call
            // rather than changing these.
            this.keys = keys;
            this.values = values;

            notifyDataSetChanged();
        }
    }

    /**
     * View holder kept in each row's tag.
     */
    class AboutTag {
        public TextView title;
        public TextView content;

        AboutTag(final View view) {
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
        }
    }
}
