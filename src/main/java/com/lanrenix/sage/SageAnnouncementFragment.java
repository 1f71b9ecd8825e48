/*
 * Shows a compact card for the first announcement returned by a loader query. The query is scoped
 * to a course when the activity intent carries a positive courseCampusId. onActivityCreated starts
 * the LoadWrapper only when fragment arguments exist. onCursorLoaded copies every row into
 * Announcement objects, and setupViews then fills the card, or hides the whole fragment when there
 * are none. Tapping the card opens a detail sheet for that announcement, and the list button opens
 * the full list, both through the ISheetListener; the host activity replaces that listener if it
 * implements the interface.
 */
package com.lanrenix.sage;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.announcements.AnnouncementsDetailFragment;
import com.lanrenix.announcements.AnnouncementsFragment;
import com.dratetia.api.data.Announcement;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.DateUtil;
import com.dratetia.api.util.TextUtil;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.util.ArrayList;

public class SageAnnouncementFragment extends Fragment implements LoadWrapper.LoadWrapperCursorListener, ISheetFragment {

	private View mView;
	private ISheetListener mListener;

	private TextView mTitleTextView;
	private TextView mSubmitterTextView;
	private TextView mDateTextView;
	private TextView mContentTextView;
	private LoadWrapper mLoadWrapper = null;

	private ImageView mDetailLinkButton;
	private Button mListLinkButton;

	private Announcement mAnnouncement;

	@Override
	public void setSheetListener(ISheetListener listener) {
		this.mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.frag_sage_announcement, container,
				false);

		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Get views
		mTitleTextView = (TextView) view.findViewById(R.id.announcements_title);
		mSubmitterTextView = (TextView) view
				.findViewById(R.id.announcements_submitter);
		mDateTextView = (TextView) view.findViewById(R.id.announcements_date);
		mContentTextView = (TextView) view
				.findViewById(R.id.announcements_content);

		this.mDetailLinkButton = (ImageView) view
				.findViewById(R.id.announcements_detail_link);
		this.mListLinkButton = (Button) view.findViewById(R.id.announcements_link);

		// Set clickListeners
		this.mListLinkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAnnouncementList();
			}
		});

		View announcementContainer = (View) view
				.findViewById(R.id.announcements_details);
		announcementContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showAnnouncementDetail();
			}
		});

		// Start by hiding all
		setChildVisibility(View.GONE);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The root stays invisible until setupViews has data, so the empty layout is not shown
		// while the load runs.
		mView.setVisibility(View.INVISIBLE);

		if (getActivity() instanceof ISheetListener) {
			this.mListener = (ISheetListener) getActivity();
		}

		Bundle args = getArguments();
		if (args != null) {

			// The course id comes from the activity intent, not from the fragment arguments; -1 or
			// any other non-positive value falls back to the unscoped query.
			long courseCampusId = getActivity().getIntent().getLongExtra("courseCampusId", -1);
			QueryArgs queryArgs;
			if (courseCampusId > 0) {
				queryArgs = Announcement.AnnouncementContract.generateQueryArgsForCourseId(courseCampusId);
			} else {
				queryArgs = Announcement.AnnouncementContract.generateQueryArgs();
			}

			// Started only on this path and released in onDestroy, which nulls the field so
			// destroy is not called twice.
			mLoadWrapper = new LoadWrapper(this, savedInstanceState, this);
			mLoadWrapper.start(queryArgs, true);

		} else {
			// no arguments, hide the view
			getView().setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {

		if (mLoadWrapper != null) {
			mLoadWrapper.destroy();
			mLoadWrapper = null;
		}

		super.onDestroy();
	}

	@Override
	public void onCursorLoaded(Cursor data) {
		// The current announcement is cleared first, so a reload that returns no rows leaves
		// mAnnouncement null.
		ArrayList<Announcement> announcements = new ArrayList<Announcement>();
		mAnnouncement = null;

		if (data.moveToFirst()) {
			while (!data.isAfterLast()) {
				announcements.add(Announcement.AnnouncementContract.fromCursor(data));
				data.moveToNext();
			}
		}
		// The cursor is closed here once all rows are copied, so it must not be used after this
		// call.
		data.close();

		this.setupViews(announcements);

	}

	private void setupViews(ArrayList<Announcement> announcements) {

		// Only the first announcement is displayed; the others only affect the count on the list
		// button.
		if (announcements.size() > 0) {

			this.setChildVisibility(View.VISIBLE);

			this.mAnnouncement = announcements.get(0);

			this.mTitleTextView.setText(TextUtil.getStrippedHTML(mAnnouncement.getSubject()));
			this.mSubmitterTextView.setText(mAnnouncement.getSubmitter());

			// The date line is the bullet string followed by the friendly form of the start
			// display date.
			String date = getString(R.string.bullet);
			date += DateUtil.getSubmissionsFriendlyDate(mAnnouncement.getStartDisplayDate());
			this.mDateTextView.setText(date);
			
			// The body is hidden when the text is null or empty, and a null text becomes an empty
			// string before Html.fromHtml.
			mContentTextView.setVisibility(TextUtils.isEmpty(mAnnouncement.getText())
					? View.GONE : View.VISIBLE);
			this.mContentTextView.setText(Html.fromHtml(mAnnouncement.getText() == null ? "" : mAnnouncement.getText()));

			// Reveals the root that onActivityCreated made invisible.
			this.mView.setVisibility(View.VISIBLE);
			this.getView().setVisibility(View.VISIBLE);

		} else {
			// With no announcements, both the fragment root and its children are hidden.
			this.getView().setVisibility(View.GONE);
			this.setChildVisibility(View.GONE);
		}

		// Assign View visibility
		this.mListLinkButton.setVisibility(announcements.size() >= 2 ? View.VISIBLE:View.GONE);
		
		// The list button appears only with two or more announcements; for example, 3 rows gives
		// "View all 3 announcements". This runs after the branch, so it overrides the VISIBLE set
		// by setChildVisibility.
		this.mListLinkButton.setText(String.format("View all %s announcements", announcements.size()));

	}

	private void showAnnouncementList() {

		// Build sheet descriptor
		SheetDescriptor descriptor = new SheetDescriptor(
				AnnouncementsFragment.class, getArguments());

		// The listener is null unless setSheetListener was called or the activity implements
		// ISheetListener; in that case the tap does nothing.
		if (mListener != null) {
			mListener.addSheetFragment(descriptor);
		}
	}

	private void showAnnouncementDetail() {

		// Build sheet descriptor
		Bundle arguments = getArguments() != null? getArguments(): new Bundle();
		// When arguments exist, the parcel is written into the fragment's own arguments bundle
		// rather than a copy.
		arguments.putParcelable("announcementParcel", mAnnouncement);
		SheetDescriptor descriptor = new SheetDescriptor(
				AnnouncementsDetailFragment.class, arguments);
		mListener.addSheetFragment(descriptor);
	}

	/**
	 * Applies one visibility to every child view except the title and the clickable card
	 * container.
	 */
	private void setChildVisibility(int visibility) {
		
		this.mSubmitterTextView.setVisibility(visibility);
		this.mDateTextView.setVisibility(visibility);
		this.mContentTextView.setVisibility(visibility);
		this.mDetailLinkButton.setVisibility(visibility);
		this.mListLinkButton.setVisibility(visibility); 
		
	}
}
