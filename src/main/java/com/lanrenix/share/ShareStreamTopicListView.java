/*
 * Horizontal list that takes a gesture away from its children once the finger's total horizontal
 * travel reaches the system touch slop. It also asks a registered Callback to stop an enclosing
 * pager from scrolling for the length of each gesture. A down event resets tracking and disables
 * pager scrolling, move events add up travel, and up or cancel re-enables the pager.
 */
package com.lanrenix.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.lanrenix.util.HorizontalListView;
import com.lanrenix.util.IDragHandler;

public class ShareStreamTopicListView extends HorizontalListView implements
		IDragHandler
{

	public ShareStreamTopicListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ShareStreamTopicListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
		mTouchSlop = viewConfiguration.getScaledTouchSlop();
	}

	private int mTouchSlop;
	private boolean mIsDragging = false;
	/**
	 * Last sampled x; -1 until the first down event sets it.
	 */
	private int mTouchX = -1;
	private int mAbsTotalDragX = 0;
	private Callback mCallback;

	/**
	 * Registers a callback that is told when the pager may or may not scroll.
	 */
	public void setCallback(Callback callback)
	{
		mCallback = callback;
	}

	@Override
	public boolean canDrag(int dx, int x, int y)
	{
		//draggable unless the list sits at its start and dx is not negative
		if(mCurrentX != 0 ||
				dx < 0)
			return true;
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				mTouchX = (int) ev.getX();
				mAbsTotalDragX = 0;
				mIsDragging = false;
				if (mCallback != null)
					mCallback.disablePagerScroll();
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				int newTouchX = (int) ev.getX();
				int dx = Math.abs(mTouchX - newTouchX);
				mAbsTotalDragX += dx;
				// Latches: once total travel reaches the slop it stays true until the next down
				// event. For example, with a slop of 16, moves of 5, 6 and 7 pixels total 18 and
				// start intercepting.
				mIsDragging |= mAbsTotalDragX >= mTouchSlop;

				mTouchX = newTouchX;

				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			{
				if (mCallback != null)
					mCallback.enablePagerScroll();
				return mIsDragging;
			}
			default:
				return false;
		}
		return mIsDragging;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The re-enable is repeated here because, after this view intercepts or when no child
		// takes the down event, later events skip onInterceptTouchEvent, so its up branch would
		// not run.
		if (mCallback != null
				&& (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP))
		{
			mCallback.enablePagerScroll();
		}
		return super.dispatchTouchEvent(ev);
	}

	public interface Callback
	{
		public void disablePagerScroll();

		public void enablePagerScroll();
	}

}
