/*
 * Shows one course's gradebook items in a list that lives in a sheet-based screen.
 * onActivityCreated reads the user and course id from the activity's intent, styles the action
 * bar, sets up pull-to-refresh and starts two loaders: one reads the course's gradebook items into
 * the adapter, and one reads grades only to make the rows rebind when grades exist. Pulling to
 * refresh reloads both loaders, and tapping a row opens GradebookDetailFragment as a new sheet.
 * Saved state holds both loaders' state and the first visible row, which is applied once after the
 * first load.
 */
package com.lanrenix.gradebook;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.PullToRefreshUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.dratetia.api.data.Grade;
import com.dratetia.api.data.GradebookItem;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.LoadWrapper;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.util.ArrayList;

import timber.log.Timber;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class GradebookFragment extends Fragment implements AdapterView.OnItemClickListener, ISheetFragment,
		OnRefreshListener {
	
	private static final String TAG = "OC.GradebookFragment";

	public static final String FRAG_KEY = "gradebookFragment";
	private static final String KEY_LIST_POSITION = "_keyListPosition";

	/**
	 * Stays -1 when the intent has no courseCampusId, and then no adapter or loader is created.
	 */
	private long mCourseId = -1;
	/**
	 * Row to scroll to after the first successful item load; set to -1 once applied so later
	 * reloads leave the scroll alone.
	 */
	private int mPosition = 0;

	/**
	 * Used by onItemClick to push the detail sheet; it can come from setSheetListener or from the
	 * host activity.
	 */
	private ISheetListener mSheetListener;
	private PullToRefreshLayout mPullToRefreshLayout;
	private ListView mList;
	private View mEmptyStateView;

	/**
	 * Loads the gradebook items and drives the refresh indicator.
	 */
	private LoadWrapper mLoaderWrapper;
	/**
	 * Loads grades only as a signal for rows to query their own grade again.
	 */
	private LoadWrapper mGradeLoaderWrapper;
	private GradebookAdapter mAdapter;
	private User mMe;
	private boolean mIsPhoneMode;

	@Override
	public void setSheetListener(ISheetListener listener) {
		mSheetListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_gradebook, container, false);
		mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
		prepareEmptyStateView(view, inflater);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mList = (ListView) view.findViewById(android.R.id.list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mIsPhoneMode = OCUtil.isPhoneMode(getActivity());

		// A host activity that implements ISheetListener replaces any listener set earlier through
		// setSheetListener.
		if (getActivity() instanceof ISheetListener) {
			mSheetListener = (ISheetListener) getActivity();
		}

		ViewGroup view = (ViewGroup) getView();
		// Lets child views draw outside the root's bounds; invalidate then redraws the root with
		// that setting.
		view.setClipChildren(false);
		view.invalidate();

		// Grab previously saved position
		mPosition = savedInstanceState != null ? savedInstanceState.getInt(KEY_LIST_POSITION) : 0;

		// Grab data from intent, setup and build adapter.
		final Intent intent = getActivity().getIntent();
		mMe = intent.getParcelableExtra("user.userKey");
		mCourseId = intent.getLongExtra("courseCampusId", -1L);

		// Every step that follows needs a course, so without one the list gets no adapter, loaders
		// or click handling.
		if (mCourseId >= 0) {
			// Set the ActionBar title and icon
			final ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(getString(R.string.gradebook));
				actionBar.setIcon(getResources().getDrawable(R.drawable.header_gradebook));
				actionBar.setBackgroundDrawable(new ActionBarDrawable(mIsPhoneMode, getResources().getColor(
						R.color.gradebook_divider), getResources().getDisplayMetrics()));
			}

			PullToRefreshUtil.setupPullToRefresh(getActivity(), getResources().getColor(R.color.gradebook_divider),
					this, mPullToRefreshLayout);

			// The intent must carry the user extra whenever it carries a course id, because
			// mMe.getId() is called here and again for both content URIs.
			mAdapter = new GradebookAdapter(getActivity(), mCourseId, mMe.getId());
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(this);

			// Start both loaders: Gradebook items and Grades
			Uri contentUri = GradebookItem.GradebookItemContract.buildContentUri(mMe.getId(), mCourseId);
			String[] projection = GradebookItem.GradebookItemContract.ALL_COLUMNS;
			String selection = "courseId=?";
			String[] args = { String.valueOf(mCourseId) };
			QueryArgs queryArgs = new QueryArgs(contentUri, projection, selection, args, null);

			// Both wrappers get the same saved bundle and write into the same outState in
			// onSaveInstanceState.
			mLoaderWrapper = new LoadWrapper(this, savedInstanceState, mLoadWrapperListener);
			mLoaderWrapper.start(queryArgs, true);

			contentUri = Grade.GradeContract.buildContentUri(mMe.getId(), mCourseId);
			projection = Grade.GradeContract.ALL_COLUMNS;
			selection = "courseId=?";
			String[] gradeArgs = { String.valueOf(mCourseId) };
			// Asks for at most one grade row, since the grade listener only checks whether any row
			// came back.
			String sortOrder = "gradeId" + " ASC LIMIT 1";
			QueryArgs gradeQueryArgs = new QueryArgs(contentUri, projection, selection, gradeArgs, sortOrder);

			mGradeLoaderWrapper = new LoadWrapper(this, savedInstanceState, mGradeLoadWrapperListener);
			mGradeLoaderWrapper.start(gradeQueryArgs, true);
		}
	}

	/**
	 * Sets the empty view's icon and message once and hides its post button; nothing is set if the
	 * view or inflater is null.
	 */
	private void prepareEmptyStateView(View view, LayoutInflater inflater) {
		if (inflater != null && view != null) {
			mEmptyStateView = view.findViewById(R.id.empty_state_view);
			ImageView emptyStateIcon = (ImageView) mEmptyStateView.findViewById(R.id.empty_image_view);
			TextView emptyStateMessage = (TextView) mEmptyStateView.findViewById(R.id.empty_list_message);
			View button = mEmptyStateView.findViewById(R.id.empty_view_post_button);

			button.setVisibility(View.GONE);
			emptyStateIcon.setVisibility(View.VISIBLE);
			emptyStateMessage.setVisibility(View.VISIBLE);

			emptyStateIcon.setImageResource(R.drawable.course_gradebook);
			emptyStateMessage.setText(R.string.no_gradebook_item_for_course);
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the hidden view's layout space.
	 */
	private void showEmptyStateView() {
		mList.setVisibility(View.INVISIBLE);
		mEmptyStateView.setVisibility(View.VISIBLE);
	}

	private void showGradebookItems() {
		mEmptyStateView.setVisibility(View.INVISIBLE);
		mList.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRefreshStarted(View view) {
		refreshData();
	}

	/**
	 * Both wrappers exist only after the course branch of onActivityCreated, where pull-to-refresh
	 * is also set up.
	 */
	private void refreshData() {
		// The grades give each item its state, so they are refreshed with the items.
		mLoaderWrapper.refresh();
		mGradeLoaderWrapper.refresh();
	}

	/**
	 * Save state information
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The wrappers are null when there was no course id, hence the checks here and in
		// onDestroy.
		if (mLoaderWrapper != null) {
			mLoaderWrapper.saveInstanceState(outState);
		}

		if (mGradeLoaderWrapper != null) {
			mGradeLoaderWrapper.saveInstanceState(outState);
		}

		// Saves 0 if the list view was never found.
		outState.putInt(KEY_LIST_POSITION, mList != null ? mList.getFirstVisiblePosition() : 0);
	}

	@Override
	public void onDestroy() {

		if (mGradeLoaderWrapper != null) {
			mGradeLoaderWrapper.destroy();
		}

		if (mLoaderWrapper != null) {
			mLoaderWrapper.destroy();
		}

		super.onDestroy();
	}

	/**
	 * Handle item click in list
	 */
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {

		Bundle args = new Bundle();
		// The adapter position maps straight to a GradebookItem; the course id goes into the
		// sheet's arguments as a String.
		GradebookItem gradebookItem = mAdapter.getItem(position);

		args.putParcelable("com.lanrenix.gradebook.keyGradebookItem", gradebookItem);
		args.putString("com.lanrenix.gradebook.keyGradebookCourseId", String.valueOf(mCourseId));
		SheetDescriptor desc = new SheetDescriptor(GradebookDetailFragment.class, args);

		// Needs mSheetListener to be set by this point, either by the host activity or through
		// setSheetListener.
		mSheetListener.addSheetFragment(desc);
	}

	/**
	 * Receives the gradebook items and drives the pull-to-refresh indicator
	 */
	private LoadWrapper.LoadWrapperListener mLoadWrapperListener = new LoadWrapper.LoadWrapperListener() {

		@Override
		public void onCursorLoaded(Cursor cursor) {

			// A null cursor counts as zero rows and leads to the empty state.
			int count = 0;

			if (cursor != null) {
				count = cursor.getCount();
			}

			Timber.d("Parsing GradebookItems :: count = " + count);

			// Sized to the row count so the list does not grow while the cursor is copied.
			ArrayList<GradebookItem> items = new ArrayList<GradebookItem>(count);

			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					items.add(GradebookItem.GradebookItemContract.fromCursor(cursor));
					cursor.moveToNext();
				}
			}

			// The cursor is closed here once its rows are copied into GradebookItem objects, so
			// the adapter keeps no reference to it.
			if (cursor != null) {
				cursor.close();
			}

			// An empty result shows the empty state but leaves the adapter's earlier data in
			// place.
			if (count > 0) {
				mAdapter.updateData(items);

				// For example, a saved position of 12 scrolls the list to row 12 on the first
				// load, and then -1 stops a later refresh from jumping back there.
				if (mPosition != -1) {
					mList.setSelectionFromTop(mPosition, 0);
					mPosition = -1;
				}

				showGradebookItems();
			} else {
				showEmptyStateView();
			}
		}

		@Override
		public void onFetchStart() {
			// Only the items loader drives the refresh indicator; the grade listener's fetch
			// callbacks do nothing.
			mPullToRefreshLayout.setRefreshing(true);
		}

		@Override
		public void onFetchEnded() {
			mPullToRefreshLayout.setRefreshComplete();
		}

	};

	private LoadWrapper.LoadWrapperListener mGradeLoadWrapperListener = new LoadWrapper.LoadWrapperListener() {

		@Override
		public void onCursorLoaded(Cursor cursor) {
			// The grade rows are never read; a count above zero only means that grades exist for
			// the course.
			if (cursor.getCount() > 0) {
				// Notifying a change makes the list rebind its rows, so each row view queries its grade
				// again.
				mAdapter.notifyDataSetChanged();
			}

			cursor.close();
		}

		@Override
		public void onFetchStart() {
		}

		@Override
		public void onFetchEnded() {
		}

	};

}
