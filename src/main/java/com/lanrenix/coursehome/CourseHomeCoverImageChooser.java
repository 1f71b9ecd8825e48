/*
 * Lets the user pick a course cover image from a fixed grid of thumbnails and stores the choice
 * per persona and course through CourseImageUtil. setCoverImageAndListener must be called before
 * use: it records the course, persona and listener, and reads the stored image as both the
 * selected and the original choice. Tapping a thumbnail saves and reports it at once. Done keeps
 * it as the new original, while Cancel writes the original back, reports it and dismisses. The
 * inner adapter draws thumbnails sized from the screen width and marks the one matching the
 * selection.
 */
package com.lanrenix.coursehome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanrenix.R;
import com.lanrenix.util.CourseImageUtil;
import com.tack.android.util.ConfigUtil;

public class CourseHomeCoverImageChooser extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Full-size drawable ids; the adapter's thumbnail array is read with the same indices, so a
	 * grid position maps to the entry here at that position.
	 */
	private final static int[] sImageIds = CourseImageUtil.sImages; 

	private CoverImageListener mListener;
	private CoverImageAdapter mAdapter;

	private GridView mGridView;
	/**
	 * Drawable id of the current choice, compared against sImageIds when each grid cell is drawn.
	 */
	private int mSelectedImage;
	/**
	 * Choice restored by Cancel; it is replaced only when Done is pressed.
	 */
	private int mOriginalImage;
	
	private long mCourseId;
	private String mPersonaId;
	
	public interface CoverImageListener
	{
		void onUpdateCoverImage( int imageId );
		void onDismiss();
	}

	public CourseHomeCoverImageChooser( Context context ) 
	{
		super( context );
		init( context );
	}

	public CourseHomeCoverImageChooser( Context context, AttributeSet attrs ) 
	{
		super( context, attrs );
		init( context );
	}

	public CourseHomeCoverImageChooser( Context context, AttributeSet attrs, int defStyle ) 
	{
		super( context, attrs, defStyle );
		init( context );
	}
	
	private void init( Context context ) 
	{
		// In a layout editor's edit mode, inflation, listeners, the adapter and the preload are
		// all skipped, leaving mGridView and mAdapter null.
		if ( isInEditMode() == false )
		{
			// inflate the layout into this view
			LayoutInflater inflater = LayoutInflater.from( context );
			inflater.inflate( R.layout.view_cover_image_chooser, this, true );

			mGridView = (GridView) findViewById( R.id.gridview );

			// attach listeners
			findViewById( R.id.button_cancel ).setOnClickListener( this );
			findViewById( R.id.button_done ).setOnClickListener( this );

			// add the models
			mAdapter = new CoverImageAdapter( context );
			mGridView.setAdapter( mAdapter );

			mGridView.setOnItemClickListener( this );
			
			// background
			setBackgroundResource( R.color.course_image_chooser_background );
			
			// preload the cover images
			for ( int i = 0; i < sImageIds.length; i ++ )
			{
				// Asks the image loader to fetch each full-size image up front, with no listener
				// for the result.
				ImageLoader.getInstance().loadImage( "@drawable://" + sImageIds[ i ], null );
			}

		}
	}

	public void setCoverImageAndListener( long courseId, CoverImageListener listener, String personaId )
	{
		mListener = listener;
		mCourseId = courseId;
		mPersonaId = personaId;
		
		// Both fields start from the stored value, so a Cancel with no tap in between restores and
		// re-saves the same image.
		mSelectedImage = mOriginalImage = CourseImageUtil.getCourseImageDrawableId( getContext(), personaId, mCourseId );
		
		// Delay requesting the focus and selection until the next animation frame.
		ViewCompat.postOnAnimation( mGridView, new Runnable() 
		{
			@Override
			public void run() 
			{
				// getPosition returns -1 when the stored id is not among sImageIds. The selection
				// is applied again after requestFocusFromTouch, so it is the last call that sets
				// it.
				int index = mAdapter.getPosition( mSelectedImage );
				
				GridView view = mGridView;
				view.setSelection( index );
				view.requestFocusFromTouch();
				view.setSelection( index );
			}
		});
	}
	
	public void show()
	{
	}
		
	public void updateCoverImage( int image )
	{
		if ( mListener != null )
			mListener.onUpdateCoverImage( image );
	}
	
	public void cancel()
	{
		// Because tapping a thumbnail already saved it, Cancel must write the original back as
		// well as report it to the listener before dismissing.
		mSelectedImage = mOriginalImage;
		updateCoverImage( mSelectedImage );
		CourseImageUtil.setCourseImageDrawableId( getContext(), mPersonaId, mCourseId, mSelectedImage );
		dismiss();
	}
	
	public void dismiss()
	{
		if ( mListener != null )
			mListener.onDismiss();
	}
	
	@Override
	public void onClick( View view ) 
	{
		// Only the cancel and done buttons get this listener in init, so every other id here is
		// the Done button, which commits the current choice.
		switch ( view.getId() )
		{			
			case R.id.button_cancel:
				cancel();
				break;
				
			default:
				CourseImageUtil.setCourseImageDrawableId( getContext(), mPersonaId, mCourseId, mSelectedImage );
				
				// Making the committed choice the new original means a later Cancel restores this
				// image rather than the one read at setup.
				mOriginalImage = mSelectedImage;

				dismiss();
				break;
		}
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		// The grid position indexes the full-size array directly; this relies on the thumbnails
		// being in the same order. The choice is saved before Done is pressed.
		mSelectedImage = CourseImageUtil.sImages[ position ];
		CourseImageUtil.setCourseImageDrawableId( getContext(), mPersonaId, mCourseId, mSelectedImage );
		// Redrawing the cells lets recycled views update their selected and activated state to the
		// new choice.
		mAdapter.notifyDataSetChanged();
		if ( mListener != null ) 	
			mListener.onUpdateCoverImage( mSelectedImage );
	}
	

	/**
	 * Adapter for the cover image view
	 */
	class CoverImageAdapter extends BaseAdapter
	{
		/**
		 * Cells are 3.4 times as wide as they are tall.
		 */
		private final float WIDTH_HEIGHT_RATIO = 3.4f;
		private final Context mContext;
		private final int mDimenWidth;
		private final int mDimenHeight;
		/**
		 * While a thumbnail loads, the dark grey colour resource is shown as a stub.
		 */
		private final DisplayImageOptions opts = new DisplayImageOptions.Builder()
		.cloneFrom(DisplayImageOptions.createSimple())
		.showStubImage(R.color.dark_grey)
		.build();

		public final int[] images;

		private CoverImageAdapter( Context c ) 
		{
			mContext = c;

			// Store the drawableIds from CourseImageUtil, which are smaller drawable thumbnails
			images = CourseImageUtil.sImagesThumbnails;

			// calculate the width based on screen dimens
			Resources resources = getResources();
			DisplayMetrics displayMetrics = resources.getDisplayMetrics();
			final float screenWidth = displayMetrics.widthPixels;
			final float columns = (float) getResources().getInteger( R.integer.image_chooser_columns );
			int dpi = 10;
			// Padding is 10 dp on each side of every column, which gives columns + 1 gaps. For
			// example, at 1080 px wide, density 3 and 3 columns: 10 × 3 × 4 = 120 px.
			final float totalDpPadding = ( dpi * displayMetrics.density ) * ( 1 + columns );

			// calculate the dimens
			mDimenWidth = (int) ( ( screenWidth - totalDpPadding ) / columns );
			// Continuing the example: width = (1080 − 120) / 3 = 320 px, and height = (int)(320 /
			// 3.4) = 94 px.
			mDimenHeight = (int) ( mDimenWidth / WIDTH_HEIGHT_RATIO );
		}

		/**
		 * Linear search over the full-size image ids, whose order matches the thumbnails; returns
		 * -1 when the id is not in that array.
		 */
		public int getPosition( int drawableId )
		{
			for ( int i = 0; i < sImageIds.length; i ++ )
			{
				if ( sImageIds[ i ] == drawableId )
					return i;
			}
			return -1;
		}

		@Override
		public int getCount() 
		{
			return images.length;
		}

		@Override
		public Integer getItem( int position ) 
		{
			return images[ position ];
		} 

		@Override
		public long getItemId( int position ) 
		{
			return position;
		} 

		@SuppressLint( "NewApi" )
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) 
		{
			final int img = images[ position ];
			final ImageView iv;

			View view;

			// Newly inflated views are fully marked when selected. Recycled views have their
			// selected and activated state updated to match the current choice.
			if ( convertView == null ) 
			{  
				// if it's not recycled
				LayoutInflater inflater = LayoutInflater.from( mContext );
				view = inflater.inflate( R.layout.item_image_chooser, parent, false );

				view.setLayoutParams( new AbsListView.LayoutParams( mDimenWidth, mDimenHeight ) );

				// mark the selected image
				iv = (ImageView) view.findViewById( R.id.image );
				
				// Only a freshly inflated cell that matches the selection is clicked, focused and
				// given the selected drawable state. The hasV11 check guards setActivated, which
				// exists from API level 11.
				if ( mSelectedImage == sImageIds[ position ] )
				{
					// perform the click
					view.performClick();
					view.setSelected( true );
					view.getBackground().setState( SELECTED_STATE_SET );
					view.requestFocus();

					if ( ConfigUtil.hasV11() )
						view.setActivated( true );
				}
			}
			else 
			{
				view = convertView;
				iv = (ImageView) view.findViewById( R.id.image );

				// Recycled cells are both cleared and set, so a cell reused from the old choice
				// loses its mark.
				final boolean selected = mSelectedImage == sImageIds[ position ];
				view.setSelected( selected );
				if ( ConfigUtil.hasV11() )
					view.setActivated( selected );
			}
		
			// retrieve the image
			ImageLoader.getInstance().displayImage( "drawable://" + img, iv, opts );

			return view;
		}
	}
	
}
