/*
 * Turns a list of gradebook items into list rows, inserting a header row before each run of items
 * that share a parent title. updateData sorts the items, rebuilds the GradebookVO row list and
 * notifies the list. Every other method reads that row list by position.
 */
package com.lanrenix.gradebook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dratetia.api.data.GradebookItem;

import java.util.ArrayList;
import java.util.Collections;

public class GradebookAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<GradebookItem> mGradebookItems;
    private ArrayList<GradebookVO> mGradebookVOs = new ArrayList<GradebookVO>();
    private long mCourseId;
    private long mUserId;

    public GradebookAdapter(Context context, long courseId, long userId) {
        mContext = context;
        mCourseId = courseId;
        mUserId = userId;
    }

    /**
     * The passed list is sorted in place with GradebookItemComparator before the rows are built,
     * so the caller's list is reordered.
     */
    public void updateData(ArrayList<GradebookItem> gradebookItems) {
        mGradebookItems = gradebookItems;
        Collections.sort(mGradebookItems, new GradebookItem.GradebookItemComparator());
        mGradebookVOs = createGradebookVOs(mGradebookItems);

        mGradebookItems = gradebookItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGradebookVOs.size();
    }

    @Override
    public GradebookItem getItem(int position) {
        return mGradebookVOs.get(position).item;
    }

    @Override
    public long getItemId(int position) {
        // Row position serves as the id, so an id changes whenever updateData shifts the rows.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only regular rows whose item reports graded are clickable. Header rows and ungraded
        // items are not, and a null item counts as ungraded.
        boolean isEnabled = false;

        GradebookVO itemVO = mGradebookVOs.get(position);
        boolean isGraded = ((itemVO.item != null) ? itemVO.item.getIsGraded() : false);
        // cell type 1 is an item row
        boolean isItem = itemVO.cellType == GradebookVO.STATE_REGULAR_CELL;
        if (isGraded && isItem) {
            isEnabled = true;
        }

        return isEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Recycled views are cast straight to GradebookItemView because every row this adapter
        // makes is one. The same view shows either a header title or item data.
        GradebookItemView itemView = (GradebookItemView) convertView;
        if (convertView == null) {
            itemView = new GradebookItemView(mContext);
        }

        GradebookVO itemVO = mGradebookVOs.get(position);
        // cell type 0 is a section header
        if (itemVO.cellType == GradebookVO.STATE_HEADER_CELL) {
            itemView.setHeaderTitle(itemVO.headerTitle);
        } else {
            itemView.setData(itemVO.item, mCourseId, mUserId);
        }

        return itemView;
    }

    /**
     * Example: items with parent titles A, A, B give five rows: header A, item, item, header B,
     * item.
     */
    public ArrayList<GradebookVO> createGradebookVOs(ArrayList<GradebookItem> gradebookItems) {
        ArrayList<GradebookVO> vos = new ArrayList<GradebookVO>();

        for (int i=0; i<gradebookItems.size(); i++) {
            GradebookItem item = gradebookItems.get(i);

            boolean needsSeparator = determineIsHeader(i, gradebookItems);
            if (needsSeparator) {
                GradebookVO vo = new GradebookVO(item.getFullParentTitle());
                vos.add(vo);
            }
            vos.add(new GradebookVO(item));
        }

        return vos;
    }

    /**
     * The first item always starts a section. A later item starts one when its parent title
     * differs from the previous item's, ignoring case, so "Unit 1" and "unit 1" share a header.
     */
    public boolean determineIsHeader(int position, ArrayList<GradebookItem> items) {
        boolean isHeader = false;

        if (position == 0) {
            isHeader = true;
        } else {
            GradebookItem item = items.get(position);
            GradebookItem previousItem = items.get(position - 1);
            return !item.getFullParentTitle().equalsIgnoreCase(previousItem.getFullParentTitle());
        }
        return isHeader;
    }
}
