/*
 * Shows a course's header image and drives a fading, parallax action bar above it. setup stores
 * the persona and course ids and loads the image through the shared ImageLoader, using a URL from
 * CourseImageUtil. getHeaderHelper must be called after setup and creates one HeaderHelper per
 * view on first use. The helper starts the action bar background fully transparent. On each scroll
 * it fades the background in over the first 300 px, fades the shadow out by the same amount, and
 * shifts the header up by a quarter of the scroll.
 */
package com.lanrenix.view;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanrenix.R;
import com.lanrenix.util.CourseImageUtil;
import com.dratetia.api.util.LogUtils;

public class CourseHeaderImageView extends ImageView {
	private static final int DEFAULT_BACKGROUND = R.color.course_home_header_default_background;
	
	private String mPersonaId;
	/**
	 * A value of -1 means setup has not run yet; both loadBackgroundImage and getHeaderHelper
	 * check for it.
	 */
	private long mCourseId = -1;
	private HeaderHelper mHeaderHelper;
	
	public CourseHeaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(DEFAULT_BACKGROUND);
	}
	
	public CourseHeaderImageView(Context context, AttributeSet attrs, int def) {
		// The style argument is ignored; this delegates to the two-argument constructor, which
		// sets the default background.
		this(context, attrs);
	}
	
	public void setup(String personaId, long courseId) {
		mCourseId = courseId;
		mPersonaId = personaId;
		
		setScaleType(ScaleType.FIT_XY);
		loadBackgroundImage();
	}
	
	private void loadBackgroundImage() {
        // Nothing is loaded until a course id and a non-empty persona id are both set, so the
        // default background color shows until then.
        if(mCourseId != -1 && !TextUtils.isEmpty(mPersonaId)) {
            String imageUrl = CourseImageUtil.getCourseImageUrl(getContext(), mPersonaId, mCourseId);
            ImageLoader il = ImageLoader.getInstance();
            il.displayImage(imageUrl, this);
        }
    }
	
	public HeaderHelper getHeaderHelper(ActionBar actionBar, Drawable actionbarBackground, Drawable shadow) {
		if(mCourseId == -1 || TextUtils.isEmpty(mPersonaId)) {
			throw new IllegalStateException("Must call setup before requesting header helper");
		}
		
		// Later calls return the first helper even if they pass a different action bar or
		// different drawables.
		if(mHeaderHelper == null) {
			mHeaderHelper = HeaderHelper.create(actionBar, actionbarBackground, this, shadow);
		}
		return mHeaderHelper;
	}
	
	public static class HeaderHelper {
		private static final String TAG = LogUtils.makeLogTag(HeaderHelper.class);
		
		private static final int FULL_ALPHA = 255;
		private static final float SCROLL_RANGE = 300;
		
		private int mCurrentAlpha = 0;
		private final ActionBar mActionBar;
		private final View mHeader;
		private final Drawable mShadow;
		private final Drawable mActionbarBackground;
		
		private HeaderHelper(ActionBar actionBar, Drawable actionbarBackground, View header, Drawable shadow) {
			mActionBar = actionBar;
			mHeader = header;
			mShadow = shadow;
			mActionbarBackground = actionbarBackground;
			
			mActionbarBackground.setAlpha(0);
			// The callback passes invalidations on by setting the drawable on the action bar
			// again, so alpha and color changes show up there.
			mActionbarBackground.setCallback(mCallback);
			mActionBar.setBackgroundDrawable(mActionbarBackground);
		}
		
		static HeaderHelper create(ActionBar actionBar, Drawable actionbarBackground, View header, Drawable shadow) {
			return new HeaderHelper(actionBar, actionbarBackground, header, shadow);
		}

		public int getCurrentAlpha() {
			return mCurrentAlpha;
		}
		
		public void onScrollChanged(int scrollY) {
			// At scrollY 150 the fraction is 0.5, which gives a background alpha of 127 and a
			// shadow alpha of 128. At 300 px or more the fraction is capped at 1, which gives 255
			// and 0.
			final float scrollRangePercent = Math.min(scrollY / SCROLL_RANGE, 1);
			mCurrentAlpha = (int) Math.min((scrollRangePercent * FULL_ALPHA), FULL_ALPHA);
			
			// Negative scroll values, such as overscroll, would give a negative alpha; this clamps
			// them to 0.
			mCurrentAlpha = Math.max(mCurrentAlpha, 0);
			final int invAlpha = FULL_ALPHA - mCurrentAlpha;

			mActionbarBackground.setAlpha(mCurrentAlpha);
			mShadow.setAlpha(invAlpha);
			// Setting the background drawable again makes the action bar pick up the new alpha.
			mActionBar.setBackgroundDrawable(mActionbarBackground);
			addParallaxEffect(scrollY);
		}
		
		public void setBackgroundAlpha(int alpha) {
			mActionbarBackground.setAlpha(alpha);
			mActionBar.setBackgroundDrawable(mActionbarBackground);
		}

	    // paralax the header
	    private static final float sDamping = 0.25f;
	    private void addParallaxEffect(int scrollPosition) {
	        // The header moves at a quarter of the scroll speed: a scroll of 200 sets a top margin
	        // of -50.
	        final int s = (int) (scrollPosition * sDamping);
	        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mHeader.getLayoutParams();
	        lp.setMargins(0, -s, 0, 0);
	        // The layout params must be set again to trigger a new layout with the changed margin.
	        mHeader.setLayoutParams(lp);
	    }
	    
	    private final Drawable.Callback mCallback = new Drawable.Callback() {
			@Override
			public void invalidateDrawable(Drawable who) {
				mActionBar.setBackgroundDrawable(who);
			}

			@Override
			public void scheduleDrawable(Drawable who, Runnable what, long when) {}

			@Override
			public void unscheduleDrawable(Drawable who, Runnable what) {}
	    };
	}
}
