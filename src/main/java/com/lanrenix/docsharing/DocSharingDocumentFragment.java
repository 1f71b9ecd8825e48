/*
 * Shows the documents of one doc-sharing category as a list sorted newest first, and lets the user
 * open a download dialog for a document or post a new file. The category arrives as a parcelable
 * under the "categoryId" argument. onActivityCreated uses it to style the action bar, build the
 * content query and start a LoadWrapper, which reports back through onFetchStart, onCursorLoaded
 * and onFetchEnded. onCursorLoaded turns the cursor into DocSharingDocument objects, hands them to
 * the inner adapter and switches between the list, empty-state and loading views. The views found
 * in onCreateView and onViewCreated must exist before onActivityCreated, because it toggles them
 * at once.
 */
package com.lanrenix.docsharing;

import android.app.ActionBar;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.PullToRefreshUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.lanrenix.posts.PostFragment;
import com.dratetia.api.data.DocSharingCategory;
import com.dratetia.api.data.DocSharingDocument;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.LogUtils;
import com.dratetia.api.util.TextUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import timber.log.Timber;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class DocSharingDocumentFragment extends Fragment implements LoadWrapper.LoadWrapperListener,
		AdapterView.OnItemClickListener, ISheetFragment, OnRefreshListener {

	public static final String FRAG_KEY = "docSharingDocumentFragment";
	/**
	 * Tag for the post dialog; showPostDialog looks it up to remove an earlier instance before
	 * showing a new one.
	 */
	private static final String POST_DIALOG_TAG = "com.lanrenix.share.DocSharingDocument#PostDialog";
	/**
	 * Tag of the download dialog that is shown in the child fragment manager when a row is tapped.
	 */
	private static final String DOWNLOADER_TAG = "DocSharingDocumentDownloaderFragmentTag";
	public static final String TAG = LogUtils
			.makeLogTag(DocSharingDocumentFragment.class);
	/**
	 * Receives new sheets; it is set by setSheetListener or, failing that, taken from the host
	 * activity in onViewCreated.
	 */
	private ISheetListener mSheetListener;
	private LoadWrapper mLoaderWrapper;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Built once in onActivityCreated and reused by every loadDocSharingData call.
	 */
	private QueryArgs mQueryArgs;
	private DocSharingDocumentAdapter mAdapter;
	private ListView mListView;
	private View mEmptyStatePostButton;
	private TextView mEmptyStateMessage;
	private View mEmptyStateView;
	private ImageView mEmptyStateIcon;
	/**
	 * Set in onActivityCreated; it picks the action bar background and decides whether the
	 * add-file menu item gets a custom button.
	 */
	private boolean mIsPhoneMode;

	@Override
	public void setSheetListener(ISheetListener sheetListener) {
		mSheetListener = sheetListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_doc_sharing_document,
				container, false);
		// Done here rather than in onViewCreated so the empty-state views exist before
		// onActivityCreated calls showProgressBar.
		prepareEmptyStateView(view, inflater);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = (ListView) view.findViewById(android.R.id.list);
		mPullToRefreshLayout = (PullToRefreshLayout) view
				.findViewById(R.id.ptr_layout);
		Activity parentActivity = getActivity();
		// Falls back to the activity only when no listener was injected earlier, so an explicit
		// setSheetListener call takes precedence.
		if (mSheetListener == null && parentActivity instanceof ISheetListener)
			mSheetListener = (ISheetListener) parentActivity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mIsPhoneMode = OCUtil.isPhoneMode(getActivity());
		// The list stays hidden until the first cursor arrives; with no category argument nothing
		// is loaded, so this state remains.
		showProgressBar();
		// The key holds the whole DocSharingCategory parcelable, as put there by
		// DocSharingFragment.onItemClick, not a numeric id.
		DocSharingCategory courseDocSharingCategory = getArguments()
				.getParcelable("categoryId");
		if (courseDocSharingCategory != null) {
			// The options menu with the add-file action is offered only once a category is known.
			setHasOptionsMenu(true);
			ActionBar actionBar = getActivity().getActionBar();

			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setIcon(getResources().getDrawable(
						R.drawable.header_docsharing));
				actionBar.setTitle(TextUtil
						.getStrippedHTML(courseDocSharingCategory.getTitle()));
				// The same divider color is used for the action bar background and for the
				// pull-to-refresh setup below.
				int divideColor = getResources().getColor(
						R.color.doc_sharing_divider);

				actionBar.setBackgroundDrawable(new ActionBarDrawable(
						mIsPhoneMode, divideColor, getResources()
								.getDisplayMetrics()));

				// Pull-to-refresh is wired only inside this branch, so without an action bar this
				// fragment gives the layout no refresh listener.
				PullToRefreshUtil.setupPullToRefresh(getActivity(),
						divideColor, this, mPullToRefreshLayout);

			}
			// Created before the query and adapter so that loadDocSharingData, called at the end
			// of this block, has a wrapper to start.
			mLoaderWrapper = new LoadWrapper(this, savedInstanceState, this);
			String[] projection = DocSharingDocument.DocSharingDocumentContract.ALL_COLUMNS;
			// Rows are filtered by category id, and the URI itself is scoped to both the course id
			// and the category id.
			String selection = "categoryId=?";
			String[] selectionArgs = { String.valueOf(courseDocSharingCategory
					.getId()) };
			mQueryArgs = new QueryArgs(
					UriUtil.addForceSync(DocSharingDocument.DocSharingDocumentContract
							.contentUriForCourse(
									courseDocSharingCategory.getCourseId(),
									courseDocSharingCategory.getId())),
					projection, selection, selectionArgs, null);
			mAdapter = new DocSharingDocumentAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			loadDocSharingData();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item 0 of the inflated menu is treated as the add-file action; on phones it keeps its
		// normal look and is handled by onOptionsItemSelected.
		inflater.inflate(R.menu.action_menu_doc_sharing, menu);
		if (!mIsPhoneMode) {
			MenuItem menuItem = menu.getItem(0);
			Button customButton = new Button(getActivity());
			customButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.button_transparent_blue));
			customButton.setText(getString(R.string.doc_sharing_add_file));
			customButton.setTextColor(getResources().getColor(
					R.color.action_bar_doc_sharing));

			// 20dp is converted to pixels for the current density, e.g. 40px at density 2.0; the
			// 4dp drawable gap below becomes 8px the same way.
			int paddingInPixels = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
							.getDisplayMetrics());
			customButton.setPadding(paddingInPixels, 0, paddingInPixels, 0);
			customButton.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.header_plus_purple), null, null,
					null);
			int compoundDrawablePaddingInPixels = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
							getResources().getDisplayMetrics());
			customButton
					.setCompoundDrawablePadding(compoundDrawablePaddingInPixels);

			// The height matches the action bar, so the button fills it vertically.
			int heightInPixels = (int) getResources().getDimension(
					R.dimen.actionbar_height);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					heightInPixels);
			customButton.setLayoutParams(params);

			// A custom action view does not route clicks through onOptionsItemSelected, so the
			// button opens the dialog itself.
			customButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPostDialog();
				}
			});
			menuItem.setActionView(customButton);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The method returns true for every item, not only for the add-file one.
		if (item.getItemId() == R.id.add_new_document) {
			showPostDialog();
		}
		return true;
	}

	private void prepareEmptyStateView(View rootView, LayoutInflater mLayInflater) {

		// Returns early on null input, which leaves every empty-state field unset.
		if (mLayInflater == null || rootView == null) {
			return;
		}
		mEmptyStateView = rootView.findViewById(R.id.empty_state_view);
		mEmptyStateIcon = (ImageView) mEmptyStateView
				.findViewById(R.id.empty_image_view);
		mEmptyStateMessage = (TextView) mEmptyStateView
				.findViewById(R.id.empty_list_message);
		mEmptyStatePostButton = mEmptyStateView
				.findViewById(R.id.empty_view_post_button);
		// The empty state here has no post button; files are added through the options menu
		// instead.
		mEmptyStatePostButton.setVisibility(View.GONE);
		mEmptyStateIcon.setImageResource(R.drawable.course_docsharing);
		mEmptyStateMessage.setText(R.string.no_files_added_yet);
	}

	/**
	 * Loading state: the empty-state container is visible but its icon and message are hidden.
	 */
	private void showProgressBar() {
		mListView.setVisibility(View.INVISIBLE);
		mEmptyStateMessage.setVisibility(View.GONE);
		mEmptyStateIcon.setVisibility(View.GONE);
		mEmptyStateView.setVisibility(View.VISIBLE);
	}

	private void showEmptyStateView() {
		// INVISIBLE rather than GONE keeps the list's layout space while it is hidden.
		mListView.setVisibility(View.INVISIBLE);
		mEmptyStateMessage.setVisibility(View.VISIBLE);
		mEmptyStateIcon.setVisibility(View.VISIBLE);
		mEmptyStateView.setVisibility(View.VISIBLE);
	}

	private void showFileList() {
		mEmptyStateView.setVisibility(View.INVISIBLE);
		mListView.setVisibility(View.VISIBLE);
	}

	public void loadDocSharingData() {
		// Needs onActivityCreated to have built both the wrapper and the query first.
		mLoaderWrapper.start(mQueryArgs, true);
	}

	@Override
	public void onDestroy() {
		// It is null when no category argument was given, because the wrapper is created only in
		// that branch.
		if (mLoaderWrapper != null) {
			mLoaderWrapper.destroy();
			mLoaderWrapper = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCursorLoaded(Cursor c) {
		// Stays 0 for a null cursor, so the empty state shows and the adapter keeps its previous
		// list.
		int count = 0;
		if (c != null) {
			count = c.getCount();
			Timber.d("Cursor loaded: " + count);
			ArrayList<DocSharingDocument> list = new ArrayList<>(count);
			try {
				// Walks every row from the first, and the contract's fromCursor converts each row
				// while the cursor is on it.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					list.add(DocSharingDocument.DocSharingDocumentContract.fromCursor(c));
					c.moveToNext();
				}
			} finally {
				// The cursor is closed after copying, so the adapter never holds it.
				c.close();
			}
			// Reached only with a non-null cursor; the list is sorted inside updateData.
			mAdapter.updateData(list);
		}
		if (count > 0){
			showFileList();
		}else{
			showEmptyStateView();
		}
	}
	
	@Override
	public void onFetchStart() {
		// The indicator follows the LoadWrapper's fetch callbacks rather than onRefreshStarted.
		mPullToRefreshLayout.setRefreshing(true);
	}

	@Override
	public void onFetchEnded() {
		mPullToRefreshLayout.setRefreshComplete();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The document is taken by position from the adapter, whose order is the sorted order
		// shown on screen.
		DocSharingDocumentDownloadFragment docSharingDocumentDownloaderFragment = DocSharingDocumentDownloadFragment
				.newInstance(mAdapter.getItem(position));
		// The dialog is shown through the child fragment manager, so this fragment owns it.
		docSharingDocumentDownloaderFragment.show(getChildFragmentManager(),
				DOWNLOADER_TAG);
	}

	public void showPostDialog() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Any dialog already under the tag is removed in the same transaction, so repeated taps do
		// not stack dialogs; the back-stack entry lets Back dismiss it.
		Fragment prev = fm.findFragmentByTag(POST_DIALOG_TAG);
		if (prev != null)
			ft.remove(prev);
		ft.addToBackStack(null);

		// The post fragment gets this fragment's arguments, category included, and this fragment
		// as its target with the post request code.
		final DocSharingPostFragment frag = DocSharingPostFragment
				.newInstance(getArguments());
		frag.setTargetFragment(this, PostFragment.REQUEST_CODE_POST);
		frag.show(ft, POST_DIALOG_TAG);
	}

	/**
	 * Holds the documents in upload-time order and binds each one to a DocSharingDocumentView.
	 */
	private class DocSharingDocumentAdapter extends BaseAdapter {
		private ArrayList<DocSharingDocument> documents = new ArrayList<DocSharingDocument>();
		// Newest uploads first
		private Comparator<DocSharingDocument> mComparator = new Comparator<DocSharingDocument>() {
			// rhs is compared to lhs to reverse the natural order: with lhs uploaded at 100 and
			// rhs at 200 the result is positive, so the 200 document comes first.
			public int compare(DocSharingDocument lhs, DocSharingDocument rhs) {
				return Long.valueOf(rhs.getUploadedTime()).compareTo(
						lhs.getUploadedTime());
			}
		};

		public DocSharingDocumentAdapter() {
		}

		public void updateData(ArrayList<DocSharingDocument> data) {
			// The caller's list is kept and sorted in place, not copied.
			documents = data;
			Collections.sort(documents, mComparator);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return documents.size();
		}

		@Override
		public DocSharingDocument getItem(int position) {
			return documents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View gridView, ViewGroup parent) {
			// A recycled row is reused; setDocument skips rebinding when it is given the same
			// document object.
			DocSharingDocumentView docSharingDocumentView = (DocSharingDocumentView) gridView;
			if (docSharingDocumentView == null) {
				docSharingDocumentView = new DocSharingDocumentView(
						getActivity());
			}

			docSharingDocumentView.setDocument(getItem(position));
			return docSharingDocumentView;
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		// A pull gesture asks the LoadWrapper to refresh; progress then shows through onFetchStart
		// and onFetchEnded.
		refreshData();
	}

	private void refreshData() {
		mLoaderWrapper.refresh();
	}
}
