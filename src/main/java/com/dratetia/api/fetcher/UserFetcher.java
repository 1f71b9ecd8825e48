/*
 * One fetcher serves two requests: the signed-in user ("me") or a course roster, chosen by whether
 * mCourseId is empty. processData and onSaveData both branch on that field, so the factory that
 * sets it decides the JSON shape and the rows written. In roster mode, users are grouped by role
 * code, and each group becomes course-user join inserts followed by user inserts. saveMe also
 * stores the user's id in preferences when the operation is built.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dratetia.api.data.User;
import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.PrefsUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;

import timber.log.Timber;

public class UserFetcher extends PearsonDataFetcher<ArrayList<User>> {
    private static final String TAG = "UserFetcher";
    /**
     * Null or empty selects "me" mode; only newInstanceCourseRoster sets it.
     */
    private String mCourseId;

    /**
     * Init User url
     */
    public static UserFetcher newInstance(Context context, Uri uri, String authToken) {
        final DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getUserUrl());
        final UserFetcher userFetcher = new UserFetcher(context, uri, dataRequestModel);
        userFetcher.setAuthenticateViaHeader(authToken);
        return userFetcher;
    }

    /**
     * Init User url for a course roster
     */
    public static UserFetcher newInstanceCourseRoster(Context context, Uri uri, String authToken, String courseId) {
        final DataRequestModel dataRequestModel = new DataRequestModel(APIUtil.getRosterForCourseURL(courseId));
        final UserFetcher userFetcher = new UserFetcher(context, uri, dataRequestModel);
        userFetcher.setAuthenticateViaHeader(authToken);
        userFetcher.setCourseId(courseId);
        return userFetcher;
    }

    public UserFetcher(Context context, Uri injectUri, DataRequestModel dataRequestModel) {
        // Built with no response handler.
        super(context, injectUri, dataRequestModel, null);
    }

    private void setCourseId(String courseId) {
        mCourseId = courseId;
    }

    @Override
    public ArrayList<User> processData(BufferedInputStream inputStream) throws Exception {
        final ArrayList<User> users;
        // The single "me" user is wrapped in a one-element list so that both modes return the same
        // type.
        if (TextUtils.isEmpty(mCourseId)) {
            final Response responseUser = getObjectMapper().readValue(inputStream, Response.class);
            users = new ArrayList<>(1);
            users.add(responseUser.me);
        } else {
            final ResponseRoster response = getObjectMapper().readValue(inputStream, ResponseRoster.class);
            users = response.roster;
        }
        return users;
    }

    @Override
    protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
        final Context c = getContext();
        final DataResponseModel<ArrayList<User>> response = getResponse();

        final ArrayList<ContentProviderOperation> cpos;
        // An empty user list is treated like missing data and yields null.
        if (response != null && response.data != null && !response.data.isEmpty()) {
            if (TextUtils.isEmpty(mCourseId)) {
                cpos = new ArrayList<>();
                cpos.add(saveMe(c, response.data.get(0)));
            } else {
                final ArrayList<User> allUsers = getResponse().data;

                final ArrayList<User> instructors = new ArrayList<>();
                final ArrayList<User> tas = new ArrayList<>();
                final ArrayList<User> students = new ArrayList<>();

                // Group all users by their roles
                cpos = new ArrayList<>(allUsers.size());
                // Role codes are matched ignoring case, so "PROF" counts as an instructor; any
                // other code leaves the user out of every list.
                for (User user : allUsers) {
                    if ("prof".equalsIgnoreCase(user.getRoleType())) {
                        instructors.add(user);
                    } else if ("tast".equalsIgnoreCase(user.getRoleType())) {
                        tas.add(user);
                    } else if ("stud".equalsIgnoreCase(user.getRoleType())) {
                        students.add(user);
                    } // other roles are skipped
                }

                // instructors
                if (!instructors.isEmpty()) {
                    // Groups are appended as instructors, then TAs, then students, and the
                    // operations keep that order.
                    cpos.addAll(saveRosterUsers(instructors, mCourseId, "prof"));
                }

                // tas
                if (!tas.isEmpty()) {
                    cpos.addAll(saveRosterUsers(tas, mCourseId, "tast"));
                }

                // students
                if (!students.isEmpty()) {
                    cpos.addAll(saveRosterUsers(students, mCourseId, "stud"));
                }
            }
        } else {
            cpos = null;
        }
        return cpos;
    }

    /**
     * Save the me User item and the Me User Id to preference so it can be used by the app
     */
    public static ContentProviderOperation saveMe(Context context, User me) {
        Timber.d("Saving ME User with id = " + me.getId());
        final Uri uri = UriUtil.convertToSyncUri(User.UserContract.CONTENT_URI);
        // The preference is written now, as the operation is built, not when the batch is applied.
        PrefsUtil.saveMeId(context, me.getId());
        final ArrayList<User> users = new ArrayList<>();
        users.add(me);
        // Only the first operation produced for the single user is returned.
        return (ContentProviderOperation) User.UserContract.saveUsersOperations(users, uri, context).get(0);
    }

    /**
     * Returns one join insert per user, followed by the operations that saveUsersOperations builds
     * for the same users.
     */
    public ArrayList<ContentProviderOperation> saveRosterUsers(ArrayList<User> users, String courseId, String roleType) {
        final ArrayList<ContentProviderOperation> cpos;
        final int size = users.size();
        final Uri rosterUserUri = UriUtil.convertToSyncUri(User.UserContract.CONTENT_URI);
        final Uri rosterUserJoinUri = UriUtil.convertToSyncUri(PearsonContracts.CourseUserJoinContract.CONTENT_URI);

        // Course/user join rows first, then the users themselves
        cpos = new ArrayList<>(size);
        for (User rosterUser : users) {
            // Overwrites each user's role with the lower-case code, so "PROF" becomes "prof"
            // before the user rows are built below.
            rosterUser.setRoleType(roleType);
            final ContentProviderOperation userJoinCourseOperation = ContentProviderOperation.newInsert(rosterUserJoinUri).withValues(
                    PearsonContracts.CourseUserJoinContract.getContentValues(rosterUser, courseId, roleType)).build();
            cpos.add(userJoinCourseOperation);
        }
        // For three users the list starts with three join inserts, followed by whatever
        // saveUsersOperations returns for them.
        cpos.addAll(User.UserContract.saveUsersOperations(users, rosterUserUri, getContext()));
        return cpos;
    }

    /**
     * Roster reply shape: a "roster" array of users.
     */
    private static class ResponseRoster {
        public ArrayList<User> roster;
    }

    /**
     * Single-user reply shape: a "me" object.
     */
    private static class Response {
        public User me;
    }
}
