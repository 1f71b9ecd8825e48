/*
 * Shows one course's submission baskets as a list grouped under section headers, and opens a
 * detail sheet when a regular row is tapped. onActivityCreated reads the course id and current
 * user from the activity intent, then starts a LoadWrapper with the basket join query. The loader
 * listener turns each cursor into a filtered, sorted list of SubmissionsVO, inserts header
 * entries, and switches between the list and an empty-state view. The adapter reads the shared
 * mSubmissionVo field directly, so each rebuild of that list is followed by notifyDataSetChanged.
 * Pull-to-refresh, the radio group callback and onDestroy all act on the same LoadWrapper.
 */
package com.lanrenix.submissions;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.PullToRefreshUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.LogUtils;
import com.dratetia.api.vo.SubmissionsVO;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.util.ArrayList;
import java.util.Collections;

import timber.log.Timber;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class SubmissionsFragment extends Fragment implements RadioGroup.OnCheckedChangeListener,
		AdapterView.OnItemClickListener, ISheetFragment, OnRefreshListener {

	public static final String FRAG_KEY = "com.lanrenix.submissions.SherlockFragment";
	private static final String TAG = LogUtils.makeLogTag(SubmissionsFragment.class);

	private PullToRefreshLayout mPullToRefreshLayout;
	private ListView mList;
	private View mEmptyStateView;
	private boolean mIsPhoneMode;

	private ISheetListener mSheetListener;

	/**
	 * Created only when both the course id and the current user are present; otherwise it stays
	 * null.
	 */
	SubmissionsAdapter mAdapter;
	/**
	 * -1 marks a missing course id and stops setup in onActivityCreated.
	 */
	long mCourseId = -1;
	QueryArgs mBasketArgs;
	LoadWrapper mBasketLoadWrapper;
	/**
	 * Shared by the loader callback and the adapter; it is replaced by a new list on every load
	 * and again when headers are inserted, never edited in place.
	 */
	ArrayList<SubmissionsVO> mSubmissionVo;
	User mMe;
	/**
	 * Read from the fragment arguments under the same key that mMe is read from in the intent.
	 */
	User mUser;

	@Override
	public void setSheetListener(ISheetListener listener) {
		mSheetListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.frag_submissions, container, false);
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
		if (getActivity() instanceof ISheetListener) {
			mSheetListener = (ISheetListener) getActivity();
		}

		// Turning off child clipping lets child views draw outside this container's bounds;
		// invalidate forces a redraw with the new setting.
		ViewGroup view = ((ViewGroup) getView());
		view.setClipChildren(false);
		view.invalidate();

		final Intent intent = getActivity().getIntent();
		// The default of -1 stands for a missing extra and is checked just below.
		mCourseId = intent.getLongExtra("courseCampusId", -1);
		mMe = intent.getParcelableExtra("user.userKey");

		// Both values are required; without them no adapter or loader is created and only an error
		// is logged.
		if (mCourseId != -1 && mMe != null) {
			final ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(getString(R.string.submissions_title));
				actionBar.setIcon(getResources().getDrawable(R.drawable.header_submissions));
				final int color = getResources().getColor(R.color.action_bar_submissions);
				actionBar.setBackgroundDrawable(new ActionBarDrawable(mIsPhoneMode, color, getResources().getDisplayMetrics()));
				// Pull-to-refresh is wired inside the action bar check, so it is only set up when
				// the activity has an action bar.
				PullToRefreshUtil.setupPullToRefresh(getActivity(), color, this, mPullToRefreshLayout);
			}

			// The adapter constructor replaces mSubmissionVo with an empty list, so the list shows
			// nothing until the first cursor arrives.
			mAdapter = new SubmissionsAdapter(getActivity());
			mList.setOnItemClickListener(this);
			mList.setAdapter(mAdapter);

			final String courseId = String.valueOf(mCourseId);
			mUser = getArguments().getParcelable("user.userKey");
			// Compares mMe's id against the course's instructor list; the flag is forwarded to the
			// detail sheet on every tap.
			mUserIsInstructor = checkIsInstructor(mMe.getId());

			mBasketArgs = PearsonContracts.DropboxBasketJoinContract.queryArgsForDropboxBasketJoinQuery(courseId,
					String.valueOf(mMe.getId()));

			// The wrapper is given savedInstanceState and reports through mBasketLoadListener,
			// which drives all list and spinner updates.
			mBasketLoadWrapper = new LoadWrapper(this, savedInstanceState,
					mBasketLoadListener);
			mBasketLoadWrapper.start(mBasketArgs);
		} else {
			Timber.e("SubmissionsFragment requires a courseId & userId in its arguments");
		}
	}

	/**
	 * Set in onActivityCreated and read in onItemClick.
	 */
	private boolean mUserIsInstructor;
	private LoadWrapper.LoadWrapperListener mBasketLoadListener = new LoadWrapper.LoadWrapperListener() {
		@Override
		public void onCursorLoaded(Cursor data) {
			Timber.d("DropboxLoadListener onCursorLoaded");

			// Counts only the rows kept, so it can be zero even when the cursor has rows.
			int count = 0;
			// A fresh list per cursor means a reload never appends to earlier results.
			mSubmissionVo = new ArrayList<SubmissionsVO>(data.getCount());
			// iterate over the cursor
			if (data.moveToFirst()) {
				while (!data.isAfterLast()) {
					// generate the vo
					String contentType = data.getString(data
							.getColumnIndex("courseItemContentType"));
					long examId = data.getLong(data
							.getColumnIndex("examRefId"));
					// A positive examRefId marks the row as an exam.
					boolean isExam = examId > 0;
					// Example: a non-assessment content type with examRefId 0 is kept; the same
					// row with examRefId 12 is skipped.
					if (!SubmissionsVO.isAssessmentContentType(contentType) && !isExam) {
						mSubmissionVo.add(PearsonContracts.generateSubmissionVO(data));
						count++;
					}
					// Without this advance the loop never reaches isAfterLast.
					data.moveToNext();
				}
			}

			if (count > 0) {
				// Sorting comes first so rows sharing a header path sit next to each other before
				// createSectionHeaders compares neighbours.
				Collections.sort(mSubmissionVo, new SubmissionsVO.SubmissionsVOComparator());
				createSectionHeaders();
				mAdapter.notifyDataSetChanged();
				showSubmissions();
			} else {
				// Still needed because mSubmissionVo now points to a new empty list; the empty
				// state is shown only when the wrapper reports no fetch to come.
				mAdapter.notifyDataSetChanged();
				if (!mBasketLoadWrapper.willFetch()) {
					showEmptyStateView();
				}
			}
		}

		@Override
		public void onFetchStart() {
			mPullToRefreshLayout.setRefreshing(true);
		}

		@Override
		public void onFetchEnded() {
			mPullToRefreshLayout.setRefreshComplete();
		}
	};

	/**
	 * If either argument is null nothing is set up and mEmptyStateView stays null.
	 */
	private void prepareEmptyStateView(View containerView, LayoutInflater inflater) {
		if (inflater != null && containerView != null) {
			mEmptyStateView = containerView.findViewById(R.id.empty_state_view);

			ImageView mEmptyStateIcon = (ImageView) mEmptyStateView.findViewById(R.id.empty_image_view);
			TextView mEmptyStateMessage = (TextView) mEmptyStateView.findViewById(R.id.empty_list_message);

			// Remove posts button
			View removePostsButton = mEmptyStateView.findViewById(R.id.empty_view_post_button);
			removePostsButton.setVisibility(View.GONE);

			mEmptyStateIcon.setVisibility(View.VISIBLE);
			mEmptyStateMessage.setVisibility(View.VISIBLE);

			mEmptyStateIcon.setImageResource(R.drawable.course_submissions);
			mEmptyStateMessage.setText(R.string.no_submissions_for_course);
		}
	}

	private void showEmptyStateView() {
		// INVISIBLE rather than GONE keeps the list's layout space while the empty view shows.
		mList.setVisibility(View.INVISIBLE);
		mEmptyStateView.setVisibility(View.VISIBLE);
	}

	private void showSubmissions() {
		mEmptyStateView.setVisibility(View.INVISIBLE);
		mList.setVisibility(View.VISIBLE);
	}

	/**
	 * Linear scan of the course instructors; returns false when the list is empty or no id
	 * matches.
	 */
	private boolean checkIsInstructor(long userId) {
		ArrayList<User> list = User.UserContract.blockingGetInstructorsForCourse(getActivity(), String.valueOf(mCourseId));
		for (User instructor : list) {
			if (instructor.getId() == userId) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Null when setup was skipped; destroy then start reloads with the same query arguments.
		if (mBasketLoadWrapper != null) {
			mBasketLoadWrapper.destroy();
			mBasketLoadWrapper.start(mBasketArgs);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header rows are disabled through isEnabled, so ListView delivers clicks only for regular
		// cells.
		SubmissionsVO mSubmissionsVO = mAdapter.getItem(position);
		Bundle args = new Bundle();
		args.putParcelable("com.lanrenix.submissions.keySubmissionsVO",
				mSubmissionsVO);
		args.putBoolean("com.lanrenix.submissions.keyCurrentUserIsInstructor", mUserIsInstructor);
		SheetDescriptor desc = new SheetDescriptor(
				SubmissionsDetailFragment.class, args);

		// With no listener, neither set directly nor taken from the activity, a tap does nothing.
		if (mSheetListener != null) {
			mSheetListener.addSheetFragment(desc);
		}
	}

	/**
	 * Reads the enclosing fragment's mSubmissionVo rather than holding its own copy.
	 */
	private class SubmissionsAdapter extends BaseAdapter {

		private Context mContext;

		public SubmissionsAdapter(Context context) {
			mContext = context;
			mSubmissionVo = new ArrayList<SubmissionsVO>();
		}

		@Override
		public int getCount() {
			return mSubmissionVo.size();
		}

		@Override
		public SubmissionsVO getItem(int position) {
			return mSubmissionVo.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so it changes whenever the list is rebuilt.
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// only item cells are clickable, not section headers
			return getItem(position).cellType == SubmissionsVO.STATE_REGULAR_CELL;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Only SubmissionsItemView instances are returned below, so a recycled view always
			// casts.
			SubmissionsItemView itemView = (SubmissionsItemView) convertView;
			if (itemView == null) {
				itemView = new SubmissionsItemView(mContext);
			}
			itemView.setDropboxBasket(getItem(position));
			return itemView;
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		refreshData();
	}

	private void refreshData() {
		// The spinner is driven by onFetchStart and onFetchEnded in the load listener.
		mBasketLoadWrapper.refresh();
	}

	/**
	 * Rebuilds the list with a header entry before each run of equal header paths, e.g. paths A,
	 * A, B become header A, A, A, header B, B. Assessment items are dropped here too, but the
	 * neighbour test still compares against the original list, including dropped items.
	 */
	public void createSectionHeaders() {
		ArrayList<SubmissionsVO> submissionsVO = new ArrayList<SubmissionsVO>();
		for (int index = 0; index < mSubmissionVo.size(); index++) {
			SubmissionsVO item = mSubmissionVo.get(index);
			if (!item.isAssessment()) {
				boolean needsSeparator = determineIsHeader(index, mSubmissionVo);
				if (needsSeparator) {
					SubmissionsVO submissionVO = new SubmissionsVO(item.getHeaderPath());
					submissionsVO.add(submissionVO);
				}
				submissionsVO.add(item);
			}
		}
		mSubmissionVo = submissionsVO;
	}

	// determine whether or not a view is a header
	// by checking whether the item above the view
	// is in a different section
	public boolean determineIsHeader(int position,
			ArrayList<SubmissionsVO> items) {
		// Position 0 always starts a section, and paths are compared ignoring case, so "Unit 1"
		// and "unit 1" share one header.
		return position == 0
				|| !items.get(position).getHeaderPath()
						.equalsIgnoreCase(items.get(position - 1).getHeaderPath());
	}

	@Override
	public void onDestroy() {
		// Released before super so the loader stops delivering to a destroyed view.
		if (mBasketLoadWrapper != null) {
			mBasketLoadWrapper.destroy();
		}
		super.onDestroy();
	}
}
