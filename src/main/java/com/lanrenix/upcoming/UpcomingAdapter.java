/*
 * Turns a list of upcoming event items into ListView rows, inserting a date header before each run
 * of items that fall on the same day. updateData copies and sorts the items, then createUpcomingVO
 * walks them, using determineIsHeader and itemsAreSameDate to start a header whenever the day
 * changes and counting that day's course items for it. getView renders headers and regular rows
 * from the resulting UpcomingVO list, and getPosition maps an item back to the row of its header
 * for scrolling. The two reusable Calendar fields are overwritten by every date comparison.
 */
package com.lanrenix.upcoming;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.dratetia.api.data.UpcomingEventItem;
import com.dratetia.api.data.When;
import com.dratetia.api.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UpcomingAdapter extends BaseAdapter {
	private ArrayList<UpcomingEventItem> mUpcomingItems = new ArrayList<UpcomingEventItem>();
	/**
	 * Flattened display rows, headers and item rows in order; getCount, getItem, getView and
	 * getPosition all read this list, not mUpcomingItems.
	 */
	private ArrayList<UpcomingVO> mUpcomingVOs = new ArrayList<UpcomingVO>();

	private Context mContext;
	private boolean isCourse;
	/**
	 * Despite the Id suffix, these hold resolved color values from getColor, which is why they go
	 * straight into setTextColor and setBackgroundColor.
	 */
	private int mDueHighlightColorId;
	private int mUpcomingColorId;
	private int mUpcomingBgColorId;
	private int mTermStartColorId;

    /**
     * Scratch calendars for itemsAreSameDate; each call overwrites both, so no comparison result
     * depends on an earlier call.
     */
    private Calendar cal1 = Calendar.getInstance();
    private Calendar cal2 = Calendar.getInstance();

	public UpcomingAdapter(Context context, boolean isCourse) {
		super();
		mContext = context;
		this.isCourse = isCourse;
		mDueHighlightColorId = mContext.getResources().getColor(R.color.upcoming_date_today);
		mUpcomingColorId = mContext.getResources().getColor(R.color.upcoming_date);
		mUpcomingBgColorId = mContext.getResources().getColor(R.color.upcoming_items_due);
		mTermStartColorId = mContext.getResources().getColor(R.color.upcoming_term_start);
	}

	public void updateData(List<UpcomingEventItem> items) {
		// Copies the list so the sort below does not reorder the caller's list.
		mUpcomingItems = new ArrayList<UpcomingEventItem>(items);

		// re-sort on the UpcomingEventItem
		Collections.sort(mUpcomingItems, new UpcomingEventItem.UpcomingEventItemComparator());

		// Rows must be built after sorting, because a header is started only when an item's day
		// differs from the previous item's.
		mUpcomingVOs = createUpcomingVO(mUpcomingItems);

		// update the adapter/view
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mUpcomingVOs.size();
	}

	@Override
	public UpcomingVO getItem(int position) {
		return mUpcomingVOs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Menu items are attached later by the fragment's menu-item load, so in course mode rows
		// stay disabled until that load has run.
		UpcomingVO upcomingVO = getItem(position);

        // items with id -1 are generated course start/end entries
        boolean generatedItem = upcomingVO.item != null && upcomingVO.item.getId() == -1L;

		// only non-header cells (cellType 1) with a menu item are clickable, and only in course mode
		return !(!isCourse || generatedItem) && (upcomingVO.cellType == UpcomingVO.STATE_REGULAR_CELL && upcomingVO.item != null && upcomingVO.item.getCourseMenuItem() != null);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UpcomingViewHolder holder;
		boolean isDueToday;
		long itemId;

		// Inflates and looks up child views only for a new row; a recycled row reuses the holder
		// kept in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(this.mContext).inflate(R.layout.item_upcoming_list, parent, false);

			holder = new UpcomingViewHolder();
			holder.separator = (RelativeLayout) convertView.findViewById(R.id.separator);
			holder.contentContainer = (RelativeLayout) convertView.findViewById(R.id.content_container);
			holder.headerDate = (TextView) convertView.findViewById(R.id.header_date);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.pathOrCourse = (TextView) convertView.findViewById(R.id.path_or_course);
			holder.headerBarView = convertView.findViewById(R.id.header_left_view);
			holder.headerItemCount = (TextView) convertView.findViewById(R.id.header_item_count);
			holder.headerToday = (TextView) convertView.findViewById(R.id.header_today);
			holder.dotView = convertView.findViewById(R.id.color_view);

			convertView.setTag(holder);
		} else {
			holder = (UpcomingViewHolder) convertView.getTag();
		}

        // Set on every bind because the view may be recycled.
        convertView.setVisibility(View.VISIBLE);

        UpcomingVO upcomingVO = getItem(position);

		// cellType 0 is a date header
		if (upcomingVO.cellType == UpcomingVO.STATE_HEADER_CELL) {

			// The header keeps the raw event time, so it goes through the same getTimeInGmt
			// conversion as the item comparisons, keeping the header's day and its today check
			// consistent with the grouping.
			long time = DateUtil.getTimeInGmt(upcomingVO.headerDate);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);
			isDueToday = DateUtil.isToday(calendar);

			// The pattern gives the full weekday name, the full month name and the unpadded day of
			// month.
			holder.headerDate.setText(DateFormat.format("EEEE, MMMM d", new Date(time)).toString());
			holder.separator.setVisibility(View.VISIBLE);
			holder.contentContainer.setVisibility(View.GONE);
			// Other days hide the Today label with INVISIBLE rather than GONE, so the label still
			// takes its space and the header layout does not shift.
			if (isDueToday) {
				holder.headerDate.setTextColor(mDueHighlightColorId);
				holder.headerBarView.setBackgroundColor(mDueHighlightColorId);
				// headerSubItemCount only counts items with a course id above zero, so generated
				// course start and end entries never add to the shown total.
				holder.headerItemCount.setText(" \u2022 " + Long.toString(upcomingVO.headerSubItemCount) + " Items Due");
				holder.headerToday.setVisibility(View.VISIBLE);
				holder.headerToday.setText("Today");
			} else {
				holder.headerDate.setTextColor(mUpcomingColorId);
				holder.headerBarView.setBackgroundColor(mUpcomingBgColorId);
				holder.headerItemCount.setText(Long.toString(upcomingVO.headerSubItemCount) + " Items Due");
				holder.headerToday.setVisibility(View.INVISIBLE);
				holder.headerToday.setText("");
			}
		} else {
			holder.separator.setVisibility(View.GONE);
			holder.contentContainer.setVisibility(View.VISIBLE);
			holder.title.setText(upcomingVO.item.getTitle());
			itemId = upcomingVO.item.getId();

			// Negative ids mark generated course start and end entries; they hide the second line
			// in course mode and below are always drawn with the today highlight.
			if (itemId < 0) {
				holder.pathOrCourse.setVisibility(View.GONE);
			}

			if (isDueToday(upcomingVO.item) || itemId < 0) {
				holder.dotView.setBackgroundResource(R.drawable.upcoming_item_circle_today);
				holder.title.setTextColor(mDueHighlightColorId);
			} else {
				holder.dotView.setBackgroundResource(R.drawable.upcoming_item_circle);
				holder.title.setTextColor(mUpcomingColorId);
			}

			// Outside course mode the second line shows the title heading, which for generated
			// entries is the course title; in course mode the parent path is set but the line is
			// kept hidden.
			if (!isCourse) {
				holder.pathOrCourse.setText(upcomingVO.item.getTitleHeading());
                holder.pathOrCourse.setVisibility(View.VISIBLE);
			} else if (upcomingVO.item.getCourseMenuItem() != null) {
				holder.pathOrCourse.setText(upcomingVO.item.getCourseMenuItem().getFullParentTitle());
				holder.pathOrCourse.setVisibility(View.GONE);

                if (TextUtils.isEmpty(holder.title.getText())) {

                }
			}
		}

		// adjust padding at top of first item
		if ((position == 0) && (upcomingVO.cellType == UpcomingVO.STATE_HEADER_CELL)) {
			convertView.setPadding(convertView.getPaddingLeft(), 0, convertView.getPaddingRight(), convertView.getPaddingBottom());
		} else if (upcomingVO.cellType == UpcomingVO.STATE_HEADER_CELL) {
			// 34 is in pixels, since setPadding takes pixels; every branch sets the top padding
			// because a recycled view keeps whatever the previous bind left.
			convertView.setPadding(convertView.getPaddingLeft(), 34, convertView.getPaddingRight(), convertView.getPaddingBottom());
		} else {
			convertView.setPadding(convertView.getPaddingLeft(), 0, convertView.getPaddingRight(), convertView.getPaddingBottom());
		}
		
		return convertView;
	}

	/**
	 * A missing item, a missing When or a time of -1 or below all count as not due today.
	 */
	private boolean isDueToday(UpcomingEventItem item) {
		boolean isDueToday = false;
		When when = item != null ? item.getWhen() : null;
		long time = when != null ? when.getTime() : -1;
		if (time > -1) {
			Calendar aCalendar = Calendar.getInstance();
			aCalendar.setTimeInMillis(DateUtil.getTimeInGmt(time));
			isDueToday = DateUtil.isToday(aCalendar);
		}
		return isDueToday;
	}

	/**
	 * Position 0 is always a header; any later item is one only when its day differs from the item
	 * before it, which relies on the list being sorted and every item having a When.
	 */
	public boolean determineIsHeader(int position, ArrayList<UpcomingEventItem> items) {
		if (position == 0 || !itemsAreSameDate(items.get(position), items.get(position - 1))) {
			return true;
		} else {
			return false;
		}
	}

	public boolean itemsAreSameDate(UpcomingEventItem item1, UpcomingEventItem item2) {

		// Both times pass through getTimeInGmt before the day comparison, the same conversion used
		// for headers and the today checks.
		cal1.setTimeInMillis(DateUtil.getTimeInGmt(item1.getWhen().getTime()));
		cal2.setTimeInMillis(DateUtil.getTimeInGmt(item2.getWhen().getTime()));

		return DateUtil.isSameDay(cal1, cal2);
	}

	/**
	 * Returns the index of the header row above the first item matching on id, course id and
	 * case-insensitive title. For rows [header, A, B, header, C], matching C gives 3. With no
	 * match it returns the last header index seen, or 0 when the list is empty. Generated entries
	 * all share id -1 and course id -1, so only their titles tell them apart.
	 */
	public int getPosition(UpcomingEventItem incomingItem) {
		int lastHeaderPosition = 0;
		UpcomingVO upcomingVO;
		UpcomingEventItem anItem;

		for (int i = 0; i < mUpcomingVOs.size(); i++) {
			upcomingVO = mUpcomingVOs.get(i);
			if (upcomingVO.cellType == UpcomingVO.STATE_HEADER_CELL) {
				lastHeaderPosition = i;
			} else {
				anItem = upcomingVO.item;
				if ((incomingItem.getId() == anItem.getId()) && (incomingItem.getCourseId() == anItem.getCourseId()) && incomingItem.getTitle().equalsIgnoreCase(anItem.getTitle())) {
					return lastHeaderPosition;
				}
			}
		}

		return lastHeaderPosition;
	}	
	
	private static class UpcomingViewHolder {
		public RelativeLayout separator;
		public RelativeLayout contentContainer;
		public TextView headerDate;
		public TextView title;
		public TextView pathOrCourse;
		public TextView headerItemCount;
        public TextView headerToday;
		public View headerBarView;
		public View dotView;
	}
	
	/**
	 * Adds a header before each item that starts a new day, then the item row itself. Items on
	 * days D1, D1, D2 give: header D1, item, item, header D2, item.
	 */
	public ArrayList<UpcomingVO> createUpcomingVO(ArrayList<UpcomingEventItem> items) {
		boolean needsSeparator;
		ArrayList<UpcomingVO> upcomingVOs = new ArrayList<UpcomingVO>();
		int subItemCount;
        UpcomingVO upcomingVO;
        UpcomingEventItem item;

		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);
			needsSeparator = determineIsHeader(i, items);
			if (needsSeparator) {
				subItemCount = 0;

				// iterate over remaining items and count items that have the same date and are within a course
				for (int j = i; (j < items.size()) && itemsAreSameDate(item, items.get(j)); j++) {
					// Generated start and end entries have course id -1, so a day with two course
					// items and one course start entry gets a count of 2.
					if (items.get(j).getCourseId() > 0L) {
						subItemCount++;
					}
				}

				// separator has the same date and sub item count
				upcomingVO = new UpcomingVO(item.getWhen().getTime(), subItemCount);
				upcomingVOs.add(upcomingVO);
			}
			upcomingVOs.add(new UpcomingVO(item));
		}

		return upcomingVOs;
	}
}
