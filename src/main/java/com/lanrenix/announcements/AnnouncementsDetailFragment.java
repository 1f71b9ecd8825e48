/*
 * Shows one announcement, handed in through the fragment arguments, as a detail sheet. The action
 * bar gets the plain-text subject, a bold submitter with a friendly date, and the announcements
 * icon and colour. The body HTML is rendered in a WebView. The WebView found in onViewCreated is
 * used in onActivityCreated, which the fragment lifecycle calls after the view is created. A sheet
 * listener comes from setSheetListener, or else from the host activity.
 */
package com.lanrenix.announcements;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.dratetia.api.data.Announcement;
import com.dratetia.api.util.DateUtil;
import com.dratetia.api.util.TextUtil;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;

public class AnnouncementsDetailFragment extends Fragment implements ISheetFragment {
	
	/**
	 * AnnouncementsFragment.onItemClick stores the clicked Announcement under this key before
	 * adding this fragment as a sheet.
	 */
	public final static String ANNOUNCEMENT_PARCEL = "announcementParcel";

	// Listeners
	private ISheetListener mSheetListener;
	
	// Views
	private WebView webView;
	
	@Override
	public void setSheetListener(ISheetListener sheetListener) {
		mSheetListener = sheetListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_announcements_detail, container, false);
		
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Kept in a field because the content is only loaded later, in onActivityCreated.
		webView = (WebView) view.findViewById(R.id.announcements_detail_webview);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only used to pick the style of the action bar background drawable.
		boolean mIsPhoneMode = OCUtil.isPhoneMode(getActivity());
		
		// getArguments() must be non-null here; if no announcement is under the key, the action
		// bar and WebView are left untouched.
		Announcement mAnnouncement = getArguments().getParcelable(ANNOUNCEMENT_PARCEL);
		if(mAnnouncement != null) {
			
			Activity parentActivity = getActivity();
			// The host activity is only a fallback, so a listener set earlier through
			// setSheetListener wins.
			if(mSheetListener == null && parentActivity instanceof ISheetListener) {
				mSheetListener = (ISheetListener) parentActivity;	
			}
			
			// Actionbar things of course
			ActionBar actionBar = getActivity().getActionBar();
			if(actionBar != null) {
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				// The subject may hold HTML tags, which are stripped because the title shows the
				// string as is.
				actionBar.setTitle(TextUtil.getStrippedHTML(mAnnouncement.getSubject()));
				// Built as HTML so Html.fromHtml makes the submitter bold: submitter S gives
				// "<b>S</b>  • " followed by the friendly start display date.
				String subtitleString = "<b>"+mAnnouncement.getSubmitter()+"</b>  \u2022 "+
						DateUtil.getAnnouncementsFriendlyDate(mAnnouncement.getStartDisplayDate());
				actionBar.setSubtitle(Html.fromHtml(subtitleString));
				actionBar.setIcon(getResources().getDrawable(R.drawable.header_announcements));
	            actionBar.setBackgroundDrawable(new ActionBarDrawable(mIsPhoneMode,
	            		getResources().getColor(R.color.action_bar_announcements),
	            		getResources().getDisplayMetrics()));
			}
			
			// The body is passed to TextUtil with font size 16 and colour #333333 for display.
			String formattedHTML = TextUtil.getFormattedHtml(mAnnouncement.getText(), 16, "#333333");
			
			// loadDataWithBaseURL takes the HTML string without the encoding loadData needs; base
			// and history URLs are null.
			webView.loadDataWithBaseURL(null, formattedHTML, "text/html", "utf-8", null);
		}
	}

}
