/*
 * Lists the doc-sharing categories of one course and opens a DocSharingDocumentFragment sheet for
 * the category the user taps. The course id comes from the host activity's intent extra
 * "courseCampusId". onActivityCreated uses it to style the action bar, set up pull-to-refresh,
 * build the category query and start a LoadWrapper. Loaded rows reach onCursorLoaded, which fills
 * the inner adapter and switches between the list, empty-state and loading views. Each row's view
 * holder keeps its category, so a tap can pass that category on through the sheet listener.
 */
package com.lanrenix.docsharing;

import android.app.ActionBar;
import android.app.Activity;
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
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.PullToRefreshUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.dratetia.api.data.DocSharingCategory;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.LogUtils;
import com.dratetia.api.util.TextUtil;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.util.ArrayList;

import timber.log.Timber;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class DocSharingFragment extends Fragment implements LoadWrapper.LoadWrapperListener,
		AdapterView.OnItemClickListener, ISheetFragment, OnRefreshListener {

	public static final String FRAG_KEY = "docSharingFragment";
	private static final String TAG = LogUtils
			.makeLogTag(DocSharingFragment.class);
	private ListView mList;
	private LoadWrapper mLoaderWrapper;
	private PullToRefreshLayout mPullToRefreshLayout;
	private DocSharingCategoryAdapter mAdapter;
	private QueryArgs mQueryArgs;
	/**
	 * Set by setSheetListener or taken from the activity in onViewCreated; while it is null,
	 * tapping a category does nothing.
	 */
	private ISheetListener mSheetListener;
	private boolean mIsPhoneMode;
	private View mEmptyStateView;
	private TextView mEmptyStateMessage;
	private ImageView mEmptyStateIcon;

	@Override
	public void setSheetListener(ISheetListener sheetListener) {
		mSheetListener = sheetListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = (View) inflater.inflate(R.layout.frag_doc_sharing,
				container, false);
		mPullToRefreshLayout = (PullToRefreshLayout) view
				.findViewById(R.id.ptr_layout);
		mList = (ListView) view.findViewById(android.R.id.list);
		// The list, the refresh layout and the empty-state views are all found here, before
		// onActivityCreated uses them.
		prepareEmptyStateView(view, inflater);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Activity parentActivity = getActivity();
		if (mSheetListener == null && parentActivity instanceof ISheetListener)
			mSheetListener = (ISheetListener) parentActivity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mIsPhoneMode = OCUtil.isPhoneMode(getActivity());
		showProgressBar();
		// -1 is the fallback when the extra is missing; any negative id skips all setup and leaves
		// the loading state shown.
		long courseCampusId = getActivity().getIntent().getLongExtra("courseCampusId", -1);
		if (courseCampusId >= 0) {
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(getResources().getString(R.string.doc_sharing_title));
				actionBar.setIcon(getResources().getDrawable(
						R.drawable.header_docsharing));
				actionBar.setBackgroundDrawable(new ActionBarDrawable(
						mIsPhoneMode, getResources().getColor(
								R.color.doc_sharing_divider), getResources()
								.getDisplayMetrics()));
			}
			// Unlike the action bar styling above, pull-to-refresh is set up even when there is no
			// action bar.
			PullToRefreshUtil.setupPullToRefresh(getActivity(), getResources()
					.getColor(R.color.action_bar_doc_sharing), this,
					mPullToRefreshLayout);

			mLoaderWrapper = new LoadWrapper(this, savedInstanceState, this);
			String[] projection = DocSharingCategory.DocSharingCategoryContract.ALL_COLUMNS;
			String selection = "courseId=?";
			// Rows are filtered by course id, and the URI is also scoped to that course.
			String[] selectionArgs = { String.valueOf(courseCampusId) };
			// Unlike the document screen, this URI is not passed through UriUtil.addForceSync.
			mQueryArgs = new QueryArgs(
					DocSharingCategory.DocSharingCategoryContract
							.contentUriForCourse(courseCampusId), projection,
					selection, selectionArgs, null);
			mAdapter = new DocSharingCategoryAdapter();
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(this);
			loadDocSharingData();
		}

	}

	private void prepareEmptyStateView(View rootView,
			LayoutInflater mLayInflater) {

		// Returns early on null input, which leaves the empty-state fields unset.
		if (mLayInflater == null || rootView == null) {
			return;
		}
		mEmptyStateView = rootView.findViewById(R.id.empty_state_view);
		mEmptyStateIcon = (ImageView) mEmptyStateView
				.findViewById(R.id.empty_image_view);
		mEmptyStateMessage = (TextView) mEmptyStateView
				.findViewById(R.id.empty_list_message);
		// The post button is hidden, because this screen offers no way to add categories.
		mEmptyStateView.findViewById(R.id.empty_view_post_button).setVisibility(View.GONE);
		mEmptyStateIcon.setImageResource(R.drawable.course_docsharing);
		mEmptyStateMessage.setText(R.string.no_doc_sharing_category_yet);
	}

	/**
	 * Loading state: the container is visible but its icon and message are hidden.
	 */
	private void showProgressBar() {
		mList.setVisibility(View.INVISIBLE);
		mEmptyStateMessage.setVisibility(View.GONE);
		mEmptyStateIcon.setVisibility(View.GONE);
		mEmptyStateView.setVisibility(View.VISIBLE);
	}

	private void showEmptyStateView() {
		mList.setVisibility(View.INVISIBLE);
		mEmptyStateMessage.setVisibility(View.VISIBLE);
		mEmptyStateIcon.setVisibility(View.VISIBLE);
		mEmptyStateView.setVisibility(View.VISIBLE);
	}

	private void showCategoryList() {
		mEmptyStateView.setVisibility(View.INVISIBLE);
		mList.setVisibility(View.VISIBLE);
	}

	public void loadDocSharingData() {
		mLoaderWrapper.start(mQueryArgs, true);
	}

	@Override
	public void onCursorLoaded(Cursor c) {
		// Stays 0 for a null cursor, so the empty state shows and the adapter keeps its previous
		// list.
		int count = 0;
		if (c != null) {
			count = c.getCount();
			Timber.d("Cursor loaded: " + count);
			ArrayList<DocSharingCategory> list = new ArrayList<DocSharingCategory>(
					count);
			try {
				// moveToFirst returns false on an empty cursor, so the loop is skipped and the
				// adapter gets an empty list.
				if (c.moveToFirst()){
					while (!c.isAfterLast()) {
						list.add(DocSharingCategory.DocSharingCategoryContract.fromCursor(c));
						c.moveToNext();
					}
				}
			} finally {
				// Closed after copying, so the adapter holds only the built objects.
				c.close();
			}
			mAdapter.updateData(list);
		}
		if (count > 0) {
			showCategoryList();
		} else {
			showEmptyStateView();
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		refreshData();
	}

	@Override
	public void onFetchStart() {
		mPullToRefreshLayout.setRefreshing(true);
	}

	@Override
	public void onFetchEnded() {
		mPullToRefreshLayout.setRefreshComplete();
	}

	private void refreshData() {
		mLoaderWrapper.refresh();
	}

	@Override
	public void onDestroy() {
		if (mLoaderWrapper != null) {
			mLoaderWrapper.destroy();
			mLoaderWrapper = null;
		}
		super.onDestroy();
	}

	/**
	 * A view holder stored as a row's tag; besides the title view it carries the bound category,
	 * which onItemClick reads instead of asking the adapter.
	 */
	public class ViewTag {
		public DocSharingCategory mCategory;
		public TextView mTitleTextView;

		public ViewTag(View view) {
			mTitleTextView = (TextView) view.findViewById(R.id.category_title);
		}
	}

	private class DocSharingCategoryAdapter extends BaseAdapter {
		private ArrayList<DocSharingCategory> categories = new ArrayList<DocSharingCategory>();

		public DocSharingCategoryAdapter() {
		}

		/**
		 * Keeps the caller's list and its row order; unlike the document adapter, it does no
		 * sorting.
		 */
		public void updateData(ArrayList<DocSharingCategory> data) {
			categories = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public DocSharingCategory getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Only newly inflated rows get a ViewTag; recycled rows already carry one, and setData
			// relies on that.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_doc_sharing_category, parent, false);
				view.setTag(new ViewTag(view));
			}

			setData(view, getItem(position));
			return view;
		}

		private void setData(View view, DocSharingCategory category) {
			ViewTag tag = (ViewTag) view.getTag();
			// The title goes through TextUtil.getStrippedHTML, as the document screen does with
			// its action bar title.
			tag.mTitleTextView.setText(TextUtil.getStrippedHTML(category
					.getTitle()));
			tag.mCategory = category;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The category comes from the tapped row's tag, which setData last set for this position.
		ViewTag tag = (ViewTag) view.getTag();
		DocSharingCategory courseCampusDocSharingCategory = tag.mCategory;
		Bundle mSheetArgs = new Bundle();
		// The full category parcelable is stored under "categoryId", the key
		// DocSharingDocumentFragment reads in onActivityCreated.
		mSheetArgs.putParcelable("categoryId",
				courseCampusDocSharingCategory);
		SheetDescriptor desc = new SheetDescriptor(
				DocSharingDocumentFragment.class, mSheetArgs);
		// Without a sheet listener the descriptor is built but no sheet is opened.
		if (mSheetListener != null) {
			mSheetListener.addSheetFragment(desc);
		}
	}
}
