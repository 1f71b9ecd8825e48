/*
 * A list row that shows either a section header or one gradebook item's title with its graded
 * state. setData clears the previous binding, shows the item as "Not Graded" and starts a
 * background lookup of this item's grade through the content resolver. When the lookup returns a
 * grade and was not cancelled, setGrade switches the row to "Graded". reset cancels any running
 * lookup; it runs on every rebind and on detach, so a recycled row does not show a grade from an
 * earlier item.
 */
package com.lanrenix.gradebook;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.dratetia.api.data.Grade;
import com.dratetia.api.data.GradebookItem;
import com.dratetia.api.util.UriUtil;
import com.tack.android.util.QueryArgs;

public class GradebookItemView extends RelativeLayout {
	static final String TAG = "SubmissionsItemView";

	private long mCourseId = -1L;
	private long mUserId = -1L;

	private TextView mTitleTextView;
	private TextView mDateTextView;
	private TextView mSeparator;
	@SuppressWarnings("unused")
	private Uri mUri;
	private GradebookItem mGradebookItem;
	private Grade mGrade;
	private ProgressBar mProgressBar;

	/**
	 * At most one lookup at a time; null when no lookup is running.
	 */
	AsyncTask<QueryArgs, Void, Grade> mGradeTask;

	public GradebookItemView(Context context) {
		super(context);
		setup();
	}

	public GradebookItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public GradebookItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		inflate(getContext(), R.layout.item_gradebook, this);

		mSeparator = (TextView) findViewById(R.id.grade_item_separator);
		mTitleTextView = (TextView) findViewById(R.id.grade_item_title);
		mDateTextView = (TextView) findViewById(R.id.grade_item_date);

		this.setBackgroundColor(getResources().getColor(R.color.white));
	}

	/**
	 * Returns the row to item mode: it clears the stored grade, hides the header text and cancels
	 * any pending lookup, but leaves the row's text and colours as they were.
	 */
	public void reset() {
		setGrade(null);
		mSeparator.setVisibility(View.GONE);
		mDateTextView.setVisibility(View.VISIBLE);
		mTitleTextView.setVisibility(View.VISIBLE);

		if (mGradeTask != null) {
			mGradeTask.cancel(true);
			mGradeTask = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		reset();
	}

	public void setData(GradebookItem item, long courseId, long userId) {
		// Runs before the new item is stored, so the old item's lookup is cancelled before a new
		// one starts.
		reset();

		mGradebookItem = item;
		mCourseId = courseId;
		mUserId = userId;

		mTitleTextView.setText(mGradebookItem.getTitle());
		mDateTextView.setVisibility(View.VISIBLE);

		// The row shows "Not Graded" until the lookup sets a grade.
		setGradeDetails(null, mGradebookItem.getPointsPossible(), null);
		startGradeTask(item);
	}

	/**
	 * Header mode hides the title and date; a later setData brings them back through reset.
	 */
	public void setHeaderTitle(String headerTitle) {
		mSeparator.setText(headerTitle);
		mSeparator.setVisibility(View.VISIBLE);
		mDateTextView.setVisibility(View.GONE);
		mTitleTextView.setVisibility(View.GONE);
		this.setBackgroundColor(getResources().getColor(R.color.white));

	}

	/**
	 * A null grade only clears the field and leaves the displayed state unchanged.
	 */
	public void setGrade(Grade grade) {
		mGrade = grade;
		if (mGrade != null) {
			setGradeDetails(String.valueOf(grade.getPoints()), mGradebookItem.getPointsPossible(),
					grade.getLetterGrade());
		}
	}

	public Grade getGrade() {
		return mGrade;
	}

	public void setGradeDetails(String pointsAchieved, float pointsPossible, String letterGrade) {
		// Graded if either value is non-null; for example ("8.0", 10, null) shows "Graded" in
		// bold, and (null, 10, null) shows "Not Graded".
		boolean isGraded = (pointsAchieved != null || letterGrade != null);
		int color;
		if (isGraded) {
			mDateTextView.setText("Graded");
			color = getResources().getColor(R.color.gradebook_graded_text);
			mDateTextView.setTypeface(null, Typeface.BOLD);
			mTitleTextView.setTextColor(getResources().getColor(R.color.list_item_title));
		} else {
			mDateTextView.setText("Not Graded");
			color = getResources().getColor(R.color.gradebook_ungraded_text);
			mDateTextView.setTypeface(null, Typeface.NORMAL);
			mTitleTextView.setTextColor(color);
		}

		mDateTextView.setTextColor(color);
		// Stores the computed state on the item object itself as well as showing it.
		mGradebookItem.setIsGraded(isGraded);

	}

	private void startGradeTask(GradebookItem gradebookItem) {
		// The item id must be a numeric string, or parseLong throws NumberFormatException.
		Uri contentUri = Grade.GradeContract.buildContentUri(mUserId, mCourseId, Long.parseLong(gradebookItem.getId()));
		contentUri = UriUtil.addDontSync(contentUri);
		String[] projection = Grade.GradeContract.ALL_COLUMNS;
		String selection = "courseId=? AND parentGradebookItemId=?";

		String[] args = { String.valueOf(mCourseId), gradebookItem.getId() };
		QueryArgs queryArgs = new QueryArgs(contentUri, projection, selection, args, null);

		mGradeTask = new AsyncTask<QueryArgs, Void, Grade>() {
			@Override
			protected Grade doInBackground(QueryArgs... params) {
				QueryArgs args = params[0];
				Grade grade = null;
				ContentResolver cr = GradebookItemView.this.getContext().getContentResolver();
				Cursor cursor = cr.query(args.uri, args.projection, args.selection, args.selectionArgs, null);

				// Only the first matching row is used, and with no rows the result is null.
				if (cursor.moveToFirst()) {
					grade = Grade.GradeContract.fromCursor(cursor);
				}
				cursor.close();

				return grade;
			}

			@Override
			protected void onPostExecute(Grade result) {
				// Drops the result of a cancelled lookup, or of one that found no grade, so the
				// row keeps "Not Graded".
				if (!isCancelled() && result != null) {
					setGrade(result);
				}
			}
		};

		mGradeTask.execute(queryArgs);
	}
}
