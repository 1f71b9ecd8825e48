/*
 * List screen offering the device's accounts, first those of type com.lanrenix.account and then
 * Google accounts, under a non-selectable header, plus a button to add a new account. onAttach
 * requires the host to implement AddAccountInterface; onViewCreated loads both account arrays, and
 * the inner adapter reads those same arrays to count and return rows. Picking a row or the button
 * asks the host for the Google or the in-app sign-in form; when neither account type exists, the
 * host is asked for the in-app form straight away.
 */
package com.lanrenix.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrenix.R;

public class AccountChooserFragment extends ListFragment {

    private AddAccountInterface mListener;
    private AccountChooserAdapter accountChooserAdapter;
    /**
     * Filled in onViewCreated and read by the adapter, which is created only after both arrays are
     * set.
     */
    Account ocAccounts[];
    Account googleAccounts[];

    public static AccountChooserFragment newInstance() {
        return new AccountChooserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_account_chooser, container, false);
        view.findViewById(R.id.add_new_button).setOnClickListener(addButtonClickListener);
        //if header is needed
        ListView list = (ListView) view.findViewById(android.R.id.list);
        View header = inflater.inflate(R.layout.view_sign_in_accounts_header, null, false);
        // The header is not selectable and takes list position 0, which is why onListItemClick
        // subtracts one.
        list.addHeaderView(header, null, false);
        list.setHeaderDividersEnabled(false);
        list.setSelectionAfterHeaderView();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AccountManager am = AccountManager.get(getActivity());
        ocAccounts = am.getAccountsByType("com.lanrenix.account");
        googleAccounts = am.getAccountsByType("com.google");
        // With no accounts of either type there is nothing to choose, so the host is asked for the
        // in-app form with null options and no adapter is set.
        if (ocAccounts.length == 0 && googleAccounts.length == 0) {
            mListener.showOpenClassForm(null);
        } else {
            accountChooserAdapter = new AccountChooserAdapter(getActivity());
            setListAdapter(accountChooserAdapter);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // onAttach runs before onCreateView and onViewCreated, so mListener is set when
            // onViewCreated uses it; a host without the interface fails here with a clearer
            // message.
            mListener = (AddAccountInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AccountChooserListener");
        }
    }

    public View.OnClickListener addButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                Bundle args = new Bundle();
                // KEY_ADD_TO_STACK asks that the form go on the back stack when it replaces the
                // current fragment.
                args.putBoolean(AddAccountInterface.KEY_ADD_TO_STACK, true);
                mListener.showOpenClassForm(args);
            }
        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mListener != null) {
            // the list header takes position 0
            Account account = accountChooserAdapter.getItem(position - 1);
            Bundle options = new Bundle();
            options.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            options.putBoolean(AddAccountInterface.KEY_ADD_TO_STACK, true);
            // Any type other than com.google goes to the in-app form; either form gets the account
            // name through KEY_ACCOUNT_NAME.
            if (account.type.equals("com.google")) {
                mListener.showGoogleForm(options);
            } else {
                mListener.showOpenClassForm(options);
            }
        }
    }

    /**
     * Stores no items of its own: count and items come from the fragment's two arrays, so it must
     * not be built before they are loaded.
     */
    private class AccountChooserAdapter extends ArrayAdapter<Account> {

        final LayoutInflater inflater;

        public AccountChooserAdapter(Context context) {
            super(context, R.layout.item_sign_in_account, R.id.title);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return ocAccounts.length + googleAccounts.length;
        }

        @Override
        public Account getItem(int position) {
            // In-app accounts fill the first positions and Google accounts follow. Example: with 2
            // in-app and 3 Google accounts, position 1 gives ocAccounts[1] and position 3 gives
            // googleAccounts[1].
            return position < ocAccounts.length ? ocAccounts[position] : googleAccounts[position - ocAccounts.length];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one and writes the account name into its title
            // view.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.item_sign_in_account, parent, false);
            }
            Account account = getItem(position);
            if (account != null) {
                ((TextView) view.findViewById(R.id.title)).setText(account.name);
            }
            return view;
        }
    }
}
