/*
 * Builds Intents that open a given activity with a User attached as an extra, optionally adding a
 * Course object or a course id; the course overloads call the base method first and then add their
 * own extra, so every intent carries the user.
 */
package com.dratetia.api.util;

import android.content.Context;
import android.content.Intent;

import com.dratetia.api.data.Course;
import com.dratetia.api.data.User;

public  final class IntentUtil {

    public static Intent createIntent(Context context, Class activity,
                                      User user, boolean singleInstance) {
        Intent intent = new Intent(context, activity)
                .putExtra("user.userKey"  , user);
        // Reorder-to-front brings an existing instance of the activity forward instead of stacking
        // a new one.
        if (singleInstance) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        return intent;
    }

    public static Intent createIntent(Context context, Class activity,
                                      User user, Course course, boolean singleInstance) {
        return createIntent(context,activity,user,singleInstance)
                .putExtra("courseParcel", course);
    }

    public static Intent createIntent(Context context, Class activity,
                                      User user, long courseId, boolean singleInstance) {
        return createIntent(context,activity,user,singleInstance)
                .putExtra("courseCampusId", courseId);
    }

    private IntentUtil() {

    }

}
