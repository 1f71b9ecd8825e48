/*
 * Shows a course's discussion threads as one list, grouped under section headers, inside a stack
 * of sheet fragments. In onActivityCreated it reads the course ID from the launching intent,
 * builds a LoadWrapper and the adapter, and starts a thread query unless the loader already
 * reports data. The cursor callback keeps threads whose menu item is visible and not marked
 * hidden, sorts them using their menu items, and puts a header cell before each change of parent
 * title, then hands the result to the adapter. Tapping a regular cell pushes a
 * DiscussionsListFragment sheet, and the up button pops the top sheet.
 */
package com.lanrenix.discussions;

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
import android.widget.TextView;

import com.lanrenix.R;
import com.dratetia.api.data.CourseMenuItem;
import com.dratetia.api.data.DiscussionThread;
import com.dratetia.api.loader.LoadWrapper;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DiscussionsThreadsFragment extends Fragment implements ISheetFragment{
    public static final String FRAG_KEY = "com.lanrenix.discussions.DiscussionsThreadsFragment";

    /**
     * Set by the host through setSheetListener, or in onActivityCreated from the activity when it
     * implements ISheetListener; the second assignment replaces the first.
     */
    private ISheetListener mSheetListener;
    private LoadWrapper mDiscussionThreadsLoader;

    DiscussionThreadAdapter mThreadAdapter;

    private ListView mList;

    /**
     * Stays -1 until onActivityCreated reads the extra, and stays -1 when the intent has no such
     * extra; that value still reaches the query as the string "-1".
     */
    long mCourseId = -1;

    @Override
    public void setSheetListener(ISheetListener iSheetListener) {
        mSheetListener = iSheetListener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_discussions_threads, container, false);
        ImageView upButtonImageView = (ImageView) view.findViewById(R.id.discussions_up_button);
        upButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // The pop goes through the sheet listener's stack, not the fragment manager.
                mSheetListener.popTopSheetFragment();
            }
        });
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is looked up here because onViewCreated runs before onActivityCreated, which
        // sets its adapter and click listener.
        mList = (ListView)getView().findViewById(R.id.thread_list);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getActivity() instanceof ISheetListener){
            // A listener the activity provides replaces one given earlier through
            // setSheetListener.
            mSheetListener = (ISheetListener) getActivity();
        }

        ((ViewGroup)getView()).setClipChildren(false);

        // get the current course ID
        Intent intent = getActivity().getIntent();
        mCourseId = intent.getLongExtra("courseCampusId", -1);

        // create loaders
        mDiscussionThreadsLoader = new LoadWrapper(this, savedInstanceState, mThreadsLoaderListener);

        // create adapters
        mThreadAdapter = new DiscussionThreadAdapter(getActivity());
        mList.setAdapter(mThreadAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the adapter's VO list directly, so header rows take positions
                // too.
                DiscussionsThreadVO threadVO = mThreadAdapter.getItem(position);
                // 1 = thread item cell
                if(threadVO.cellType == DiscussionsThreadVO.STATE_REGULAR_CELL){
                    Bundle args = new Bundle();
                    // The regular cell's VO is handed to the new sheet as a Parcelable, along with
                    // mode 0.
                    args.putParcelable("com.perasoned.ecollege.openclass.discussions.DiscussionsThreadVO", threadVO);
                    args.putInt("com.lanrenix.discussions.DiscussionsListFragment#KeyMode", 0);
                    SheetDescriptor desc = new SheetDescriptor(DiscussionsListFragment.class, args);
                    // Without a listener the tap is silently dropped.
                    if(mSheetListener != null){
                        mSheetListener.addSheetFragment(desc);
                    }
                }
            }
        });

        // fetch our thread data if nothing has been loaded yet
        if(mDiscussionThreadsLoader.currentDataState() == 0){
            // The course ID is passed as text, so the default of -1 becomes "-1".
            QueryArgs threadQueryArgs = DiscussionThread.DiscussionThreadContract.generateQueryArgs(String.valueOf(mCourseId));
            mDiscussionThreadsLoader.start(threadQueryArgs, true);
        }
    }


    /**
     * Runs on every cursor delivery and builds a fresh VO list, so repeated loads replace rows
     * rather than append them.
     */
    LoadWrapper.LoadWrapperCursorListener mThreadsLoaderListener = new LoadWrapper.LoadWrapperCursorListener(){
        @Override
        public void onCursorLoaded(Cursor cursor) {

            // put all of the applicable threads in our array list
            ArrayList<DiscussionThread> threads = new ArrayList<>(cursor.getCount());
            // If two rows share a thread ID, the later row's menu item wins.
            HashMap<Long, CourseMenuItem> courseMenuItemHashMap = new HashMap<>();

            try{
                // An empty cursor skips the loop, and the adapter then receives an empty list.
                if(cursor.moveToFirst()){
                    while(!cursor.isAfterLast()){
                        DiscussionThread thread = DiscussionThread.DiscussionThreadContract.fromCursor(cursor);
                        // Thread and menu item are both parsed from the same row, so each row must
                        // carry the columns of both.
                        CourseMenuItem menuItem = CourseMenuItem.CourseMenuItemContract.fromCursor(cursor);

                        // Course menu item is a 1-to-1 relationship with thread,
                        // so keep track of the menu item by the thread ID,
                        // for easy lookup later
                        courseMenuItemHashMap.put(thread.getId(), menuItem);

                        // The disposition is compared ignoring case; a null disposition counts as
                        // not hidden, because equalsIgnoreCase(null) returns false.
                        boolean enabledAndVisible =
                                !"hidden".equalsIgnoreCase(menuItem.getDisposition());
                        // Threads filtered out here keep their map entry, but the sort and the VO
                        // loop look up only the threads kept in the list.
                        if(menuItem.isVisible() && enabledAndVisible){
                            threads.add(thread);
                        }
                        cursor.moveToNext();
                    }
                }
            } finally{
                // The cursor is closed in finally even if parsing throws, and the rest of the
                // callback then does not run.
                cursor.close();
            }

            // sort the list by order index
            Collections.sort(threads, CourseMenuItem.MenuItemComparator.newInstance(courseMenuItemHashMap));

            //create our VOs
            // at the same time, dump in our header
            ArrayList<DiscussionsThreadVO> vos = new ArrayList<>(threads.size());
            // Starting at null guarantees a header before the first thread, since
            // equalsIgnoreCase(null) is false.
            String prevMenuTitle = null;
            for(DiscussionThread thread : threads){
                CourseMenuItem currMenuItem = courseMenuItemHashMap.get(thread.getId());
                String currMenuTitle = currMenuItem.getFullParentTitle();
                // A header is added only when the title differs, ignoring case, from the previous
                // thread's; titles A, A, B give header A, thread, thread, header B, thread, while
                // an order of A, B, A would repeat header A.
                if(!currMenuTitle.equalsIgnoreCase(prevMenuTitle)){
                    vos.add(new DiscussionsThreadVO(currMenuTitle));
                }

                // Each regular cell carries the thread and its own menu title, which getView
                // shows.
                vos.add(new DiscussionsThreadVO(thread, currMenuItem.getTitle()));

                prevMenuTitle = currMenuTitle;
            }
            // add the VOs to our adapter
            mThreadAdapter.updateData(vos);
        }
    };


    /**
     * This adapter controls all of the data for the main Discussions Browse screen
     */
    public static class DiscussionThreadAdapter extends BaseAdapter {
        /**
         * Null until the first updateData; getCount then returns 0 and getItem returns null.
         */
        private ArrayList<DiscussionsThreadVO> mThreadVOs;
        private final LayoutInflater mInflater;

        public DiscussionThreadAdapter(Context context){
            mInflater = LayoutInflater.from(context);
        }

        public void updateData(ArrayList<DiscussionsThreadVO> threadVOs){
            // The list is kept by reference, and notifyDataSetChanged makes the ListView re-query
            // count and rows.
            mThreadVOs = threadVOs;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (mThreadVOs != null) ? mThreadVOs.size() : 0;
        }

        @Override
        public DiscussionsThreadVO getItem(int position) {
            // Positions at or past the end give null.
            return (mThreadVOs != null && mThreadVOs.size() > position) ? mThreadVOs.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The ID is just the row position, so it follows the row, not the thread.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            DiscussionsThreadVO vo = getItem(position);
            // Header rows report disabled, so the ListView neither highlights them nor delivers
            // clicks for them.
            return (vo.cellType == DiscussionsThreadVO.STATE_REGULAR_CELL);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ThreadTag tag;
            // One layout serves both cell types, so any recycled view can be reused without
            // checking its type.
            if(view == null){
                view = mInflater.inflate(R.layout.item_discussions_thread, parent, false);
                tag = new ThreadTag(view);
                view.setTag(tag);
            } else{
                tag = (ThreadTag) view.getTag();
            }

            DiscussionsThreadVO threadVO = getItem(position);
            // 0 = header cell
            if(threadVO.cellType == DiscussionsThreadVO.STATE_HEADER_CELL){
                // Both views have their visibility set on every bind, because a recycled view may
                // last have shown the other cell type.
                tag.contentLayout.setVisibility(View.GONE);
                tag.headerTitle.setVisibility(View.VISIBLE);
                tag.headerTitle.setText(threadVO.header);
            } else{
                tag.contentLayout.setVisibility(View.VISIBLE);
                tag.headerTitle.setVisibility(View.GONE);

                // Only the title is bound for regular cells.
                tag.title.setText(threadVO.title);
            }
            return view;
        }


        /**
         * Utility class for view holder pattern
         */
        final class ThreadTag{
            public View contentLayout;
            public TextView title;
            public TextView headerTitle;
            public View headerSeparator;

            public ThreadTag(View root){
                contentLayout = root.findViewById(R.id.content_layout);
                title = (TextView) root.findViewById(R.id.discussion_navigation_title);

                headerTitle = (TextView) root.findViewById(R.id.discussion_header_title);
                headerSeparator = root.findViewById(R.id.discussion_header_separator);
            }
        }
    }
}
