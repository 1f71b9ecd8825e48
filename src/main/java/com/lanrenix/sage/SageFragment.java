/*
 * Hosts the sage panel for either the dashboard or a course home activity, chosen by the
 * activity's type, and fills it with child fragments. onActivityCreated resolves the HomeContainer
 * and the mIsDashSage flag and adjusts the header and spacer in phone mode. setupSageItems then
 * commits one transaction that places the upcoming fragment, the announcements fragment on course
 * home only, and the unboxing card on the dashboard only, when it is due. When a HomeContainer
 * exists, the calendar button toggles its slide direction and the container's slide callbacks
 * switch the button drawable's level. The date label shows today's date.
 */
package com.lanrenix.sage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.coursehome.CourseHomeActivity;
import com.lanrenix.dashboard.DashboardActivity;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.homecontainer.HomeContainer;
import com.lanrenix.view.NotifyingScrollView;
import com.dratetia.api.data.User;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SageFragment extends Fragment implements ISheetFragment, SageUnboxingFragment.IUnboxingCardDismissListener{

	private View mView;
	private HomeContainer mHomeContainer;
	private ISheetListener mListener;
	private ImageButton mCalendarButton;
	private TextView mDateText;

	private NotifyingScrollView mScrollView;

	private boolean mIsDashSage; // Flag if it is dashboard sage or not.

	/**
	 * Drawable levels for the calendar button: 0 after the container slides left, 1 after it
	 * slides right.
	 */
	private static final int LEVEL_CALENDAR = 0;
	private static final int LEVEL_CALENDAR_BACK = 1;
	private boolean mIsPhoneMode;
	private Fragment mUnboxingFragment;

	public static SageFragment newInstance(Bundle args) {
		SageFragment f = new SageFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void setSheetListener(ISheetListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.frag_sage, container, false);
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mCalendarButton = (ImageButton) view.findViewById(R.id.calendar_button);
		mDateText = (TextView) view.findViewById(R.id.date_text_view);
		mScrollView = (NotifyingScrollView) view.findViewById(R.id.course_sage_scroll_view);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mIsPhoneMode = OCUtil.isPhoneMode(getActivity());

		// Resolved only once. If the activity is neither type, mHomeContainer stays null,
		// mIsDashSage stays false, and the calendar button gets no handler.
		if (mHomeContainer == null) {

			if (getActivity() instanceof DashboardActivity) {

				mHomeContainer = ((DashboardActivity) getActivity())
						.getHomeContainer();
				mIsDashSage = true;

			} else if(getActivity() instanceof CourseHomeActivity){

				mHomeContainer = ((CourseHomeActivity) getActivity())
						.getHomeContainer();
				mIsDashSage = false;

			}
		}

		// Phone mode hides the sage header. The scroll listener is hooked up only when the
		// arguments carry a courseCampusId other than -1 and a non-empty affinityId, and the
		// activity implements the listener.
		if (mIsPhoneMode){ 
			
			mView.findViewById(R.id.sage_header).setVisibility(View.GONE);
			Bundle fragArgs = getArguments();
			if (fragArgs != null) {
				long courseCampusId = fragArgs.getLong("courseCampusId", -1);
				String personaId = fragArgs.getString("affinityId");

				if (courseCampusId != -1 && !TextUtils.isEmpty(personaId)) {

					// hook up notifying scrollview
					if (getActivity() instanceof NotifyingScrollView.OnScrollChangedListener) {
						mScrollView.setOnScrollChangedListener((NotifyingScrollView.OnScrollChangedListener) getActivity());
					}

				}
			}
			
			// hide the sage spacer
			View sageSpacer = mView.findViewById(R.id.course_home_sage_spacer);
			// The spacer keeps its space in the layout but is not drawn; on the dashboard its
			// height is set to the action bar height dimension.
			sageSpacer.setVisibility(View.INVISIBLE);
			if (mIsDashSage) {
				
				// set spacer to match height of home container's actionbar
				float actionBarHeight = this.getResources().getDimension(R.dimen.actionbar_height);
				sageSpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) actionBarHeight));
			}
		}
		// Must run after mIsDashSage is set, because that flag decides which child fragments are
		// added.
		setupSageItems();

		if (mHomeContainer != null) {
			mHomeContainer.setListener(mContainerListener);
			setupHomeContainer();
		}

	}

	/**
	 * Keeps the calendar icon's drawable level in step with the container's slide direction.
	 */
	private HomeContainer.HomeContainerListener mContainerListener = new HomeContainer.HomeContainerListener() {

		@Override
		public void onSlideLeft() {
			mCalendarButton.getDrawable().setLevel(LEVEL_CALENDAR);
		}

		@Override
		public void onSlideRight() {
			mCalendarButton.getDrawable().setLevel(LEVEL_CALENDAR_BACK);
		}
	};
	
	/**
	 * Overridden with an empty body and no super call, so nothing is written to the saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	private void setupSageItems() {

		FragmentManager fm = getActivity().getSupportFragmentManager();
		Bundle fragArgs;
		// One arguments bundle is shared by every child fragment; an empty one is used when none
		// was given.
		if (getArguments() != null) {
			fragArgs = getArguments();
		} else {
			fragArgs = new Bundle();
		}
		// handle upcoming
		SageUpcomingFragment upcomingSageFragment = new SageUpcomingFragment();
		upcomingSageFragment.setArguments(fragArgs);
		upcomingSageFragment.setSheetListener(mListener);
		
		// handle announcements
		FragmentTransaction ft = fm.beginTransaction();
		if (!mIsDashSage) {
			SageAnnouncementFragment announcementsSageFragment = new SageAnnouncementFragment();
			announcementsSageFragment.setArguments(fragArgs);
			announcementsSageFragment.setSheetListener(mListener);
			ft.replace(R.id.announcements_container, announcementsSageFragment);
		}else {
			getView().findViewById(R.id.announcements_container).setVisibility(View.GONE);
		}
		
		// handle unboxing
		Activity parentActivity = getActivity(); 
		// The unboxing card needs a user in the activity intent, dashboard mode and a true
		// shouldShowCard; otherwise onDismiss hides its container at once.
		User currentUser = (User)getActivity().getIntent().getParcelableExtra("user.userKey");
		if (currentUser != null && mIsDashSage && SageUnboxingFragment.shouldShowCard(parentActivity, currentUser.getPersonaId())) {
			mUnboxingFragment = new SageUnboxingFragment();
			ft.replace(R.id.unboxing_container, mUnboxingFragment);
			((SageUnboxingFragment)mUnboxingFragment).setDismissListener(this);
		} else {
			this.onDismiss();
		}
		
		// add upcoming and commit
		ft.replace(R.id.upcoming_container, upcomingSageFragment);
		// A single commit applies all the replacements together.
		ft.commit();
	}

	private void setupHomeContainer() {

		if (mCalendarButton != null) {
			mCalendarButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles the container: slides right when it is currently slid left,
					// otherwise slides left.
					if (mHomeContainer.isSlideLeft()) {
						mHomeContainer.slideRight();
					} else {
						mHomeContainer.slideLeft();
					}
				}
			});
		}

		if(mDateText != null){
			// Formats today in the default locale as the full weekday name, the full month name
			// and an unpadded day number.
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d");
			mDateText.setText(sdf.format(new Date()));
		}
	}

	/**
	 * Also called directly from setupSageItems when no card is shown, so the unboxing container is
	 * hidden in either case; the view must already exist at that point.
	 */
	@Override
	public void onDismiss() {
		// Hide the unboxing container view
		getView().findViewById(R.id.unboxing_container).setVisibility(View.GONE);
	}
}
