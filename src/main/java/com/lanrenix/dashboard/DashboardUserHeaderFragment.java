/*
 * Header fragment that shows the signed-in user's avatar and name, the default institution name
 * and an unread notification badge. onActivityCreated reads the user from the host activity's
 * intent, resolves the click callback and the sheet listener, and then starts two loaders; their
 * cursor listeners fill in the institution name and the unread count. Between onResume and onPause
 * a local broadcast receiver reloads the avatar when it changes, and onDestroy releases both
 * loaders.
 */
package com.lanrenix.dashboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.lanrenix.R;
import com.lanrenix.util.AvatarUtil;
import com.lanrenix.view.AvatarDrawable;
import com.lanrenix.view.AvatarView;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.AdminMe;
import com.dratetia.api.data.Notification;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.LogUtils;
import com.dratetia.api.util.TextUtil;
import com.tackmobile.sheets.ISheetListener;

import timber.log.Timber;

public class DashboardUserHeaderFragment extends Fragment {
    private static final String TAG = LogUtils.makeLogTag(DashboardUserHeaderFragment.class);

    /**
     * onSaveInstanceState stores the user under this key, while onActivityCreated takes the user
     * from the intent extra.
     */
    private static final String KEY_USER = "keyUser";


    /**
     * A host activity implementing this handles taps on the notification badge; with any other
     * host the taps do nothing.
     */
    public interface Callback {
        public void onNotificationButtonClicked();
    }

    private User mMe;
    private AvatarView mAvatar;
    private TextView mUserNameTextView;
    private DashboardNotificationView mHeaderNotificationCount;
    private TextView mInstitutionNameTextView;

    private Callback mCallback;
    private LoadWrapper institutionLoadWrapper;
    private LoadWrapper notificationLoadWrapper;

    /** Receive new notification updates */
    private LoadWrapper.LoadWrapperCursorListener mNotificationLoaderWrapperListener =
            new LoadWrapper.LoadWrapperCursorListener() {
                @Override
                public void onCursorLoaded(Cursor cursor) {
                    // The badge shows the number of rows in the unread query, and the cursor is
                    // closed here once counted; a null cursor shows 0.
                    if (cursor != null) {
                        int count = cursor.getCount();
                        mHeaderNotificationCount.setCount(count);
                        cursor.close();
                    } else {
                        mHeaderNotificationCount.setCount(0);
                    }
                }
            };

    private LoadWrapper.LoadWrapperCursorListener mInstitutionLoaderWrapperListener =
            new LoadWrapper.LoadWrapperCursorListener() {
                @Override
                public void onCursorLoaded(Cursor cursor) {
                    // Only the first row is read; an empty cursor leaves the institution name as
                    // it was.
                    if (cursor.moveToFirst()) {
                        final AdminMe adminMe = AdminMe.AdminMeContract.fromCursor(cursor);
                        mInstitutionNameTextView.setText(adminMe.getDefaultInstitutionName());
                    }
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_dashboard_user_header, container, false);

        mAvatar = (AvatarView) v.findViewById(R.id.avatar);
        mUserNameTextView = (TextView) v.findViewById(R.id.user_name);
        mInstitutionNameTextView = (TextView) v.findViewById(R.id.institution_name);
        mHeaderNotificationCount = (DashboardNotificationView) v.findViewById(R.id.notification_unread_count);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // May be null, and then the avatar and the name are left unset.
        mMe = getActivity().getIntent().getParcelableExtra("user.userKey");

        if (getActivity() instanceof Callback) {
            mCallback = (Callback) getActivity();
        } else {
            // A no-op fallback lets the click handler call mCallback without a null check.
            mCallback = new Callback() {
                @Override
                public void onNotificationButtonClicked() {

                }
            };
        }

        Activity parentActivity = getActivity();
        // A listener given earlier through setSheetListener is kept; the activity is used only
        // when none was set.
        if (mSheetListener == null && parentActivity instanceof ISheetListener) {
            mSheetListener = (ISheetListener) parentActivity;
        }

        // The click is bound to the holder inside the badge, the same view whose background
        // setCount changes.
        mHeaderNotificationCount.findViewById(R.id.header_notification_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onNotificationButtonClicked();
            }
        });

        if (mMe != null) {

            mAvatar.setPersonaIdAndListener(mMe.getAffinityId(), mSheetListener);
            mUserNameTextView.setText(TextUtil.fullname(getResources(), mMe));
        }

        // initialize loader for institution
        institutionLoadWrapper = new LoadWrapper(this, savedInstanceState, mInstitutionLoaderWrapperListener);
        // Queries every AdminMe column with no selection or sort order.
        institutionLoadWrapper.start(AdminMe.AdminMeContract.CONTENT_URI,
                AdminMe.AdminMeContract.ALL_COLUMNS, null, null, null);

        notificationLoadWrapper = new LoadWrapper(this, savedInstanceState, mNotificationLoaderWrapperListener);
        notificationLoadWrapper.start(Notification.NotificationContract.generateQueryArgsUnread(), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // Unregistering first keeps a second onResume from adding the receiver twice;
        // LocalBroadcastManager ignores the removal of a receiver that is not registered.
        lbm.unregisterReceiver(mAvatarChangeReceiver);
        lbm.registerReceiver(mAvatarChangeReceiver, new IntentFilter("com.lanrenix.AVATAR_CHANGE"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(mAvatarChangeReceiver);
    }

    private BroadcastReceiver mAvatarChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("_keyProfileAffinityId");
            Timber.i("Received avatar change broadcast: " + id);
            // A null or empty affinity id is ignored; otherwise the avatar is loaded with the
            // account's auth token and replaces the drawable once loading completes.
            if (!TextUtils.isEmpty(id)) {
                AvatarUtil.asyncLoadAvatar(id, PearsonAccountManager.get().findAuthToken(getActivity()), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mAvatar.setImageDrawable(new AvatarDrawable(loadedImage));
                    }
                });
            }
        }
    };


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_USER, mMe);
        // Only the notification loader writes its state into the bundle.
        if (notificationLoadWrapper != null) {
            notificationLoadWrapper.saveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each wrapper is destroyed and then nulled, so the null checks here and in
        // onSaveInstanceState skip it afterwards.
        if (notificationLoadWrapper != null) {
            notificationLoadWrapper.destroy();
            notificationLoadWrapper = null;
        }
        if (institutionLoadWrapper != null) {
            institutionLoadWrapper.destroy();
            institutionLoadWrapper = null;
        }
    }

    /**
     * Listener handed to the avatar view
     */
    private ISheetListener mSheetListener;

    /**
     * Must be called before onActivityCreated for this listener to override the activity and reach
     * the avatar view.
     */
    public void setSheetListener(ISheetListener sheetListener) {
        mSheetListener = sheetListener;
    }


}
