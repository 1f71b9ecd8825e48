package com.lanrenix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanrenix.R;

/**
 * A class for managing the features related to course image.
 */
public final class CourseImageUtil {

    /**
     * A simple array holding all Drawable resource ids of all available course images.
     */
    public static final int[] sImages = new int[] {
            R.drawable.course_cover_01,
            R.drawable.course_cover_02,
            R.drawable.course_cover_03,
            R.drawable.course_cover_05,
            R.drawable.course_cover_06
    };

    /**
     * A simple array holding all Drawable resource ids of all available course image thumbnails.
     */
    public static final int[] sImagesThumbnails = new int[] {
            R.drawable.course_cover_thumb_01,
            R.drawable.course_cover_thumb_02,
            R.drawable.course_cover_thumb_03,
            R.drawable.course_cover_thumb_05,
            R.drawable.course_cover_thumb_06
    };

    /**
     * A simple array holding all Drawable resource ids of all available course image dash size.
     */
    public static final int[] sImagesDashboard = new int[] {
            R.drawable.course_cover_dash_01,
            R.drawable.course_cover_dash_02,
            R.drawable.course_cover_dash_03,
            R.drawable.course_cover_dash_05,
            R.drawable.course_cover_dash_06
    };

    /**
     * The index of the last drawable resource id, from {@linkplain #sImages} associated
     * to a course.
     */
    private static int currentImageIndex = -1;

    /**
     * Returns the Drawable resource id stored for a course, or associates and returns the next
     * available course image if none valid is stored.
     *
     * @param context     A Context instance used to access resources and shared preferences.
     * @param personaId   The Persona ID of current user.
     * @param contextId   The context ID of the course on which the action is performed.
     *
     * @return An integer representing the Drawable resource id of the course image.
     */
    public static int getCourseImageDrawableId(Context context, String personaId, long contextId) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        String key = keyForCourse(personaId, contextId);
        // -1 marks "nothing stored"; app resource ids are positive, so it never passes
        // validateDrawable.
        int drawableId = sharedPreferences.getInt(key, -1);

        // A stored id missing from sImages is replaced too, e.g. one whose resource id changed
        // between builds.
        if (!validateDrawable(drawableId)) {
            // Covers rotate through sImages: with five images, the sixth course without a stored
            // cover gets the first one again.
            drawableId = getNextDefault();
            // apply() writes to disk asynchronously, but the in-memory preferences already hold
            // the value, so the next call for this course returns the same id.
            sharedPreferences.edit().putInt(key, drawableId).apply();
        }

        return drawableId;
    }

    /**
     * Returns the course image as a "drawable://" url usable by the image loader.
     */
    public static String getCourseImageUrl(Context context, String personaId, long contextId) {
        int drawableId = getCourseImageDrawableId(context, personaId, contextId);
        return "drawable://" + drawableId;
    }

    /**
     * Used to set the Drawable resource id associated to a course image. But it is possible
     * that this method not set the desired resource id, if this one is not in the list of
     * available resource ids.

     * @param context      A Context instance used to access resources and shared preferences.
     * @param personaId    The Persona ID of current user.
     * @param contextId    The context ID of the course on which the action is performed.
     * @param drawableId   The Drawable resource id which is about to be associated to a new course
     *                     image.
     */
    public static void setCourseImageDrawableId(Context context,
            String personaId,
            long contextId,
            int drawableId) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        String key = keyForCourse(personaId, contextId);

        // Ids not in sImages are ignored silently and any stored choice stays.
        if (validateDrawable(drawableId)) {
            sharedPreferences.edit().putInt(key, drawableId).apply();
        }
    }

    public static int getCourseImageThumbnailDrawableId(Context context,
                                                        String personaId,
                                                        long ctxId) {
        int drawableId = getCourseImageDrawableId(context, personaId, ctxId);
        // Uses the cover's index in sImages to pick from sImagesDashboard, so both arrays must
        // keep the same length and order.
        return sImagesDashboard[getDrawableLocationInArray(drawableId)];
    }

    /**
     * Checks whether or not a Drawable resource id is available in the list of available
     * course image ids.
     *
     * @param drawableId   The Drawable resource id which is about to be checked for validating
     *                     association to a course image url.
     *
     * @return True if the resource id is available or false otherwise.
     */
    private static boolean validateDrawable(int drawableId) {
        boolean result = false;

        for (int id : sImages) {
            if (id == drawableId) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Index of drawableId in sImages, or 0 when it is absent, so unknown ids map to the first
     * entry.
     */
    private static int getDrawableLocationInArray(int drawableId) {
        int result = 0;

        for(int i=0; i<sImages.length; i++)
        {
            if(sImages[i] ==drawableId)
            {
                result = i;
                break;
            }
        }

        return result;
    }


    /**
     * Method for computing the key used in association with a course, so it can persist in
     * {@linkplain SharedPreferences}.
     *
     * @param personaId    The Persona ID of current user.
     * @param contextId    The context ID of the course on which the action is performed.
     */
    private static String keyForCourse(String personaId, long contextId) {
        if (TextUtils.isEmpty(personaId)) {
            // The key does not depend on the persona id.
        }

        // The key depends only on contextId, so all personas on the device share one cover per
        // course; contextId 42 gives "CourseImageUtil-42".
        return "CourseImageUtil-" + contextId;
    }

    /**
     * Method for retrieving the next available default course image in the list.
     */
    private static int getNextDefault() {
        // currentImageIndex is static and not persisted, so rotation starts again from the first
        // image after a process restart.
        currentImageIndex++;

        // Starting from -1, the first call yields index 0; the < 0 check also recovers after int
        // overflow.
        if (currentImageIndex >= sImages.length || currentImageIndex < 0) {
            currentImageIndex = 0;
        }

        return sImages[currentImageIndex];
    }

    /**
     * Private constructor.
     */
    private CourseImageUtil() {

    }

}
