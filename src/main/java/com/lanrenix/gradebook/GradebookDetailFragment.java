/*
 * Shows one gradebook item's grade: points over possible points, the letter grade, comments, and a
 * graded or not-graded action bar subtitle. The item and course id come from the arguments or
 * saved state, and the user comes from the hosting activity's intent. onActivityCreated then
 * starts a force-synced LoadWrapper query for the matching grade. Its listener stores the first
 * row in mGrade and re-renders, while fetch start and end drive the pull-to-refresh indicator.
 * updateDetails runs many times and shows placeholders until a grade has loaded.
 */
package com.lanrenix.gradebook;

import android.app.ActionBar;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.PullToRefreshUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.dratetia.api.data.Grade;
import com.dratetia.api.data.GradebookItem;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.UriUtil;
import com.tack.android.util.QueryArgs;
import com.tack.android.util.TackUtil;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class GradebookDetailFragment extends Fragment implements ISheetFragment, OnRefreshListener {

    public static final String KEY_GRADEBOOK_ITEM = "com.lanrenix.gradebook.keyGradebookItem";
    public static final String KEY_GRADEBOOK_COURSE_ID = "com.lanrenix.gradebook.keyGradebookCourseId";

    private boolean mIsPhoneMode;

    private GradebookItem mGradebookItem;
    private Grade mGrade;
    private User mMe;
    private String mCourseId;

    private TextView mCommentsTextView;
    private TextView mPointsTextView;
    private TextView mLetterGradeTextView;

    private LoadWrapper mGradeLoaderWrapper;

    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * Only the first cursor row is used. An empty cursor leaves the previous grade and views
     * unchanged, and the cursor is closed in both cases.
     */
    private LoadWrapper.LoadWrapperListener mGradeLoaderWrapperListener = new LoadWrapper.LoadWrapperListener() {
        @Override
        public void onCursorLoaded(Cursor data) {
            if (data.moveToFirst()) {
                mGrade = Grade.GradeContract.fromCursor(data);
                updateDetails();
            }
            data.close();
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

    @Override
    public void setSheetListener(ISheetListener sheetListener) {
        // nothing to do
    }

    public static GradebookDetailFragment newInstance(Bundle args) {
        GradebookDetailFragment frag = new GradebookDetailFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment, and
     * newInstance attaches the arguments.
     */
    public GradebookDetailFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_gradebook_detail, container, false);

        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCommentsTextView = (TextView) view.findViewById(R.id.grade_comments);
        mPointsTextView = (TextView) view.findViewById(R.id.grade_points);
        mLetterGradeTextView = (TextView) view.findViewById(R.id.grade_letter);

        // The views must be found before this call because restoreState calls updateDetails, which
        // writes to them. On first creation savedInstanceState is null, so nothing is restored
        // here.
        restoreState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIsPhoneMode = OCUtil.isPhoneMode(getActivity());

        ViewGroup view = (ViewGroup) getView();
        view.setClipChildren(false);
        view.invalidate();

        // The user's id is needed to build the grade URI below.
        mMe = getActivity().getIntent().getParcelableExtra("user.userKey");

        // The arguments supply the item and course id the first time, and after recreation the
        // saved bundle does.
        if(savedInstanceState == null)
            restoreState(getArguments());
        else
            restoreState(savedInstanceState);

        // setupActionBar reads the item's title, so it runs after state is restored.
        setupActionBar();
        updateDetails();

        if (mGradebookItem != null) {
            // The course id and item id are strings parsed with Long.parseLong, so both must be
            // decimal numbers. The same strings also fill the selection arguments.
            Uri uri = Grade.GradeContract.buildContentUri(mMe.getId(), Long.parseLong(mCourseId), Long.parseLong(mGradebookItem.getId()));
            String[] projection = Grade.GradeContract.ALL_COLUMNS;
            String selection = "courseId=? AND parentGradebookItemId=?";
            String[] selectionArgs = new String[] { mCourseId, mGradebookItem.getId() };

            QueryArgs gradeQueryArgs = new QueryArgs(
                    UriUtil.addForceSync(uri),
                    projection,
                    selection,
                    selectionArgs,
                    null
            );

            mGradeLoaderWrapper = new LoadWrapper(this, savedInstanceState, mGradeLoaderWrapperListener);
            mGradeLoaderWrapper.start(gradeQueryArgs, true);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs again after onActivityCreated, and a null bundle changes nothing.
        restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The wrapper exists only when an item was set, hence the null check. Clearing the field
        // stops a second destroy.
        if (mGradeLoaderWrapper != null) {
            mGradeLoaderWrapper.destroy();
            mGradeLoaderWrapper = null;
        }
    }

    /**
     * Only the item and course id are saved. The grade is reloaded by the query after recreation.
     */
    private void saveState(Bundle outState) {
        if (outState != null) {
            outState.putParcelable(KEY_GRADEBOOK_ITEM, mGradebookItem);
            outState.putString(KEY_GRADEBOOK_COURSE_ID, mCourseId);
        }
    }

    private void restoreState(Bundle inState) {
        if (inState != null) {
            mGradebookItem = inState.getParcelable(KEY_GRADEBOOK_ITEM);
            mCourseId = inState.getString(KEY_GRADEBOOK_COURSE_ID);

            updateDetails();
        }
    }

    private void updateDetails() {
        if (mGradebookItem != null) {
            // A missing grade means not graded: points show as "--" over the possible points, the
            // letter grade shows "--", and the comments are empty.
            Boolean isGraded = (mGrade != null);
            mPointsTextView.setText((isGraded ? mGrade.getPoints() : "--") + "/" + TackUtil.removeExtraDecimals(mGradebookItem.getPointsPossible()));
            mLetterGradeTextView.setText(isGraded ? mGrade.getLetterGrade() : "--");
            mCommentsTextView.setText(isGraded ? mGrade.getComments() : "");

            ActionBar ab = getActivity().getActionBar();
            if (ab != null) {
                // The subtitle is built as HTML so the graded or not-graded string shows bold in a
                // fixed color.
                String gradedText = "<font color=\"#38b449\"><b>" + getResources().getString(isGraded ? R.string.gradedbook_detail_graded : R.string.not_graded) + "</b></font>";
                ab.setSubtitle(Html.fromHtml(gradedText));
            }
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getActivity().getActionBar();

        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(getResources().getDrawable(R.drawable.header_gradebook));

            int color = getResources().getColor(R.color.action_bar_gradebook);
            actionBar.setBackgroundDrawable(new ActionBarDrawable(mIsPhoneMode, color, getResources().getDisplayMetrics()));

            // This fragment is passed as the refresh listener, but onRefreshStarted does nothing.
            // The indicator moves only with the loader's fetch callbacks.
            PullToRefreshUtil.setupPullToRefresh(getActivity(), color, this, mPullToRefreshLayout);

            actionBar.setTitle(mGradebookItem.getTitle());
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // do nothing
    }
}
