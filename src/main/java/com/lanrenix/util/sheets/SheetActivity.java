/*
 * Hosts one sheet fragment per activity instance. createSheetActivityIntent packs the fragment
 * class name, its argument bundle, the user and a course id into an intent. onCreate turns that
 * intent back into a fragment inside the frame layout and registers this activity as the
 * fragment's sheet listener. Pushing a sheet starts another instance with the same user and
 * course, and popping the top sheet finishes this one, so the activity back stack acts as the
 * sheet stack. The setContentView overrides record the content view so setupSheetLayout can attach
 * a SheetLayout to it.
 */
package com.lanrenix.util.sheets;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanrenix.R;
import com.dratetia.api.data.User;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;
import com.tackmobile.sheets.SheetLayout;
import com.tackmobile.sheets.SimpleSheetFragmentAdapter;

import timber.log.Timber;

public class SheetActivity extends FragmentActivity implements ISheetListener {

    private static final String TAG = "SheetActivity";

    public static final String KEY_CLASS = "sheetClass";
    public static final String KEY_ARGS = "sheetArgs";

    public static final boolean USE_SHEET_LAYOUT = false;

    private SimpleSheetFragmentAdapter mSheetAdapter;
    private SheetLayout mSheetLayout;
    private View mContentView;

    /**
     * Both extras come from the descriptor: the canonical class name lets onCreate re-create the
     * fragment by name, and args becomes that fragment's argument bundle.
     */
    public static Intent createSheetActivityIntent(Context context, SheetDescriptor descriptor, User user, long campusCourseId) {
    	Intent intent = new Intent(context, SheetActivity.class);
    	intent.putExtra(KEY_CLASS, descriptor.clazz.getCanonicalName());
        intent.putExtra(KEY_ARGS, descriptor.args);
        intent.putExtra("user.userKey", user);
        intent.putExtra("courseCampusId", campusCourseId);
       
        return intent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        Bundle args = getIntent().getExtras();
        FragmentManager manager = getSupportFragmentManager();
        // The layout is only inflated when both the class and args extras are present; without
        // them the activity opens with no content.
        if(args != null && args.containsKey(KEY_CLASS) && args.containsKey(KEY_ARGS)) {
        	 setContentView(R.layout.activity_sheet);
             // After a configuration change the fragment manager restores the earlier fragment, so
             // skipping this block prevents a second copy being added on top of it.
             if(manager.findFragmentById(R.id.frame_layout) == null) {
                 String fragname = args.getString(KEY_CLASS);

                 // class loader used when unparcelling the nested args bundle
                 args.setClassLoader(Bundle.class.getClassLoader());
                 Bundle fragargs = args.getBundle(KEY_ARGS);

                 // Fragment.instantiate loads the class by name and sets fragargs as the new
                 // fragment's arguments; a name that does not resolve fails here.
                 Fragment fragment = Fragment.instantiate(this, fragname, fragargs);
                 if(fragment instanceof ISheetFragment) {
                     ((ISheetFragment)fragment).setSheetListener(this);
                 }
                 manager.beginTransaction().add(R.id.frame_layout, fragment).commit();
                // The action bar is set up only on first creation, with home shown as up and an
                // empty title; onOptionsItemSelected finishes the activity when home is tapped.
                ActionBar mActionBar = getActionBar();
                
                if (mActionBar != null) {
                    mActionBar.setHomeButtonEnabled(true);
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                    mActionBar.setTitle("");     
                }
             }
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        mContentView = view;
    }

    /**
     * Like the two-argument overload, this records the view so setupSheetLayout has a container to
     * add the SheetLayout to.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        mContentView = view;
    }
    
    /**
     * Builds the sheet layout on first call and returns true when both layout and adapter exist,
     * or false when setup fails.
     */
    private boolean validateSheetLayout() {
        boolean result = false;

        if(mSheetLayout == null || mSheetAdapter == null) {
            result = setupSheetLayout();
        }else {
            result = true;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean consumed = false;
    	switch(item.getItemId()) {
        case android.R.id.home:
            finish();
            consumed = true;
            break;
        default:
        	consumed = super.onOptionsItemSelected(item);
        }
    	return consumed;
    }
    
    /**
     * The SheetLayout fills the content view, and its adapter uses this activity's support
     * fragment manager. This succeeds only when the content view is a ViewGroup; otherwise it logs
     * an error and returns false.
     */
    private boolean setupSheetLayout() {
        boolean result = false;

        if(mContentView instanceof ViewGroup) {
            mSheetLayout = new SheetLayout(this);
            ViewGroup.LayoutParams lp = mSheetLayout.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            ((ViewGroup)mContentView).addView(mSheetLayout, lp);

            mSheetAdapter = new SimpleSheetFragmentAdapter(this, getSupportFragmentManager());
            mSheetLayout.setAdapter(mSheetAdapter);
            result = true;
        }else {
            Timber.e("Can't use SheetLayout with a SheetActivity content view that does not extend ViewGroup");
        }

        return result;
    }

	/**
	 * The new activity gets the same user and course as this one; a missing course id is passed on
	 * as -1.
	 */
	@Override
	public void addSheetFragment(SheetDescriptor sheet) {
		User user = getIntent().getParcelableExtra("user.userKey");
		long currentCourseId = getIntent().getLongExtra("courseCampusId", -1);
		startActivity(createSheetActivityIntent(this, sheet, user, currentCourseId));
	}
	
	/**
	 * A sheet is a whole activity here, so closing the top sheet means finishing this activity.
	 */
	@Override
	public void popTopSheetFragment() {
		finish();
	}

	/**
	 * Popping every sheet at once is not handled; callers get an UnsupportedOperationException.
	 */
	@Override
	public void popAllSheets() {
		throw new UnsupportedOperationException();
	}

}
