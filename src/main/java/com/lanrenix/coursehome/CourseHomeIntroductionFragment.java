/*
 * Shows a course's introduction screen, with the title, code, greeting, instructors, teaching
 * assistants and the intro HTML, either as a frameless dialog or embedded. It reads the course and
 * user from the hosting activity's intent. onActivityCreated drives the flow: it starts a roster
 * query, shows an intro fetched synchronously, then queries the course items. From the first row's
 * content link it starts a second load whose result replaces the intro. Links tapped in the intro
 * are fetched by an HTTP file loader and handed to another app through a view intent. A static
 * flag reports whether an instance is open, and closing records per course that the intro was left
 * closed.
 */
package com.lanrenix.coursehome;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.view.InstructorView;
import com.lanrenix.view.OpenClassWebView;
import com.dratetia.api.data.Course;
import com.dratetia.api.data.CourseIntroduction;
import com.dratetia.api.data.CourseItem;
import com.dratetia.api.data.HttpFileLoaderInfo;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.HttpFileLoader;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.TextUtil;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;

import java.util.ArrayList;

public class CourseHomeIntroductionFragment extends DialogFragment implements ISheetFragment
{
	public static final String KEY_COURSE_INTRO_STATE = "courseIntroState";
	public static final String FRAG_KEY = "courseHomeIntroductionFragment";

	/**
	 * Set when the screen is set up and cleared by the close button or onDestroy. It is static, so
	 * every instance shares it and the most recent change wins.
	 */
	private static boolean hasActiveInstance = false;
	
	private Course mCourse;
	private ISheetListener mListener;

	private LinearLayout instructorContainer;
	private LinearLayout taContainer;
	private TextView courseTitleTextView;
	private TextView courseCodeTextView;
	private TextView welcomeTextView;
	private TextView instructorTextView;
	private TextView taTextView;
	private WebView contentWebView;
	/**
	 * Created in onActivityCreated before the course item query starts, because that query's
	 * callback calls loadCourseIntro, which uses this wrapper.
	 */
	private LoadWrapper mCourseIntroLoadWrapper;
	
	
	// Creates a new instance with the given arguments
	public static CourseHomeIntroductionFragment newInstance( Bundle bundle )
	{
		// Create a new dialog fragment
		CourseHomeIntroductionFragment courseIntroFragment = new CourseHomeIntroductionFragment();

		// Set the arguments in the fragment
		courseIntroFragment.setArguments( bundle );

		// Return the fragment to the caller
		return courseIntroFragment;		
	}
	
	// Called when a fragment is first instantiated
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// The frameless style is applied in onCreate because a DialogFragment's style has to be
		// set before its dialog is created.
		super.onCreate( savedInstanceState );

		// create the fragment as a dialog
		setStyle( STYLE_NO_FRAME, R.style.OpenClassDialog );
	} 

	@Override
	public void setSheetListener( ISheetListener listener ) 
	{
		// Stored for the InstructorView rows built from the roster, which receive it as they are
		// created.
		mListener = listener;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View rootView = inflater.inflate( R.layout.frag_course_home_intro, container, false );

		instructorContainer = (LinearLayout) rootView.findViewById( R.id.instructor_container );
		taContainer = (LinearLayout) rootView.findViewById( R.id.ta_container );
		courseTitleTextView = (TextView) rootView.findViewById( R.id.intro_course_title );
		courseCodeTextView = (TextView) rootView.findViewById( R.id.intro_course_code );
		contentWebView = (WebView) rootView.findViewById( R.id.intro_content );
		welcomeTextView = (TextView) rootView.findViewById( R.id.intro_welcome_text );
		instructorTextView = (TextView) rootView.findViewById( R.id.intro_instructors );
		taTextView = (TextView) rootView.findViewById( R.id.intro_tas );
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		hasActiveInstance = true;
		
		boolean isPhone = OCUtil.isPhoneMode( getActivity() );
		
		// Set up the close button
		if ( getDialog() != null )
		{
			// getDialog() is null when the fragment is embedded rather than shown as a dialog, and
			// then the close button is hidden. Outside touches do not close the dialog, so the
			// close button is the way out.
			getDialog().setCanceledOnTouchOutside( false );

			// attach the close listener
			View viewById = (View) getView().findViewById( R.id.intro_close_button );
			viewById.setOnClickListener( new View.OnClickListener()
			{			
				@Override
				public void onClick( View view )
				{
					// Once the user closes the screen, then keep track
					setCourseIntroLastStateWasOpen( false );
					// Clearing the flag here as well as in onDestroy makes hasActiveInstance()
					// report false as soon as the back stack is popped.
					hasActiveInstance = false;
					
					getFragmentManager().popBackStackImmediate();				
				}
			});
				
		}
		else
		{
			View closeButton = getView().findViewById( R.id.intro_close_button );
			closeButton.setVisibility( View.GONE );
		}

		Intent intent = getActivity().getIntent();
		mCourse = intent.getParcelableExtra( "courseParcel" );
		User currentUser = intent.getParcelableExtra( "user.userKey" );

		// Without both parcels nothing is loaded and the web view is never configured, so the
		// views stay as inflated.
		if ( mCourse == null || currentUser == null )
			return;
			
		// The roster arrives in mCourseRosterLoaderListener, which splits users by role before
		// display.
		LoadWrapper rosterLoadWrapper = new LoadWrapper( this, savedInstanceState, mCourseRosterLoaderListener );

		QueryArgs rosterQueryArgs = new QueryArgs( User.UserContract.queryArgsForCourse( mCourse.getCampusId() ) );

		rosterLoadWrapper.start( rosterQueryArgs, true );
		
		// Fetched on this thread so an intro already stored can be shown at once; the intro load
		// started later may replace it.
		CourseIntroduction courseIntroduction = CourseIntroduction.CourseIntroductionContract.blockingGetCourseIntro( getActivity(), mCourse.getCampusId() );

		// configure the web view
		contentWebView.setWebViewClient( mWebviewClient );
		WebSettings settings = contentWebView.getSettings();
		settings.setLoadWithOverviewMode( true );
		settings.setUseWideViewPort( false );
		settings.setSupportZoom( true );

		// The greeting is filled only outside phone mode; on phones the text view keeps its layout
		// default.
		if ( isPhone == false )
			welcomeTextView.setText( String.format( getResources().getString( R.string.course_intro_welcome ), currentUser.getFirstName() ) );
		
		displayCourseData();
		displayIntroContent( courseIntroduction );
		
		// Load the first course item, whose content holds the course intro
		LoadWrapper courseItemLoader = new LoadWrapper( this, savedInstanceState, mCourseItemLoaderListener );
		
		mCourseIntroLoadWrapper = new LoadWrapper( this, savedInstanceState, mCourseIntroLoaderListener );
		
		String[] projection = CourseItem.CourseItemContract.ALL_COLUMNS;
		
		String selection = "courseItemCourseId=?";
		String[] selectionArgs = {  String.valueOf( mCourse.getCampusId() ) };
		String sortOrder = null;

		// Items are filtered by course id and returned in the provider's default order, so which
		// row comes first depends on that order.
		QueryArgs queryArgs = new QueryArgs( CourseItem.CourseItemContract.contentUriForUserAndCourse( String.valueOf( currentUser.getId() ), String.valueOf( mCourse.getCampusId() ) ), projection, selection, selectionArgs, sortOrder );
		courseItemLoader.start( queryArgs );
	}
	
	public static synchronized boolean hasActiveInstance()
	{
		return hasActiveInstance;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		hasActiveInstance = false;
	}
	
	private void setCourseIntroLastStateWasOpen( boolean wasIntroOpen )
	{
		if ( mCourse == null )
			return;

		// The key is the campus id followed by KEY_COURSE_INTRO_STATE; for example, campus id 42
		// gives "42courseIntroState".
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getActivity() );

		// Store whether the intro was last left open for this course
		sharedPref.edit().putBoolean( String.valueOf( mCourse.getCampusId() + KEY_COURSE_INTRO_STATE ), wasIntroOpen ).commit();
	}
	
	private LoadWrapper.LoadWrapperCursorListener mCourseItemLoaderListener = new LoadWrapper.LoadWrapperCursorListener()
	{
		@Override
		public void onCursorLoaded( Cursor cursor )
		{
			// Only the first row is used: its content link plus "/content.html" becomes the intro
			// address. For example, a link ending "/items/7" gives "/items/7/content.html".
			if ( cursor.moveToFirst() )
			{
				CourseItem item = CourseItem.CourseItemContract.fromCursor( cursor );
				String firstItemFullHref = item.getContentHREF() + "/content.html";
				
				loadCourseIntro( firstItemFullHref );
			}
		}
	};
	
	public void loadCourseIntro( String itemHref )
	{
		// Uses mCourse and mCourseIntroLoadWrapper, so it must not be called before
		// onActivityCreated has set both.
		QueryArgs queryArgs = CourseIntroduction.CourseIntroductionContract.getQueryArgs( mCourse.getCampusId(), itemHref );
		mCourseIntroLoadWrapper.start( queryArgs );
	}
	
	private LoadWrapper.LoadWrapperCursorListener mCourseIntroLoaderListener = new LoadWrapper.LoadWrapperCursorListener()
	{
		@Override
		public void onCursorLoaded( Cursor cursor )
		{
            // An empty result leaves the intro shown earlier from onActivityCreated on screen.
            if ( cursor.moveToFirst() )
            {
           		CourseIntroduction courseIntroduction = CourseIntroduction.CourseIntroductionContract.fromCursor( cursor );

   				displayIntroContent( courseIntroduction );
           		
           		cursor.close();
    	     }
		}
	};
	
	private LoadWrapper.LoadWrapperCursorListener mCourseRosterLoaderListener = new LoadWrapper.LoadWrapperCursorListener()
	{
		@Override
		public void onCursorLoaded( Cursor cursor )
		{
            if ( cursor.moveToFirst() )
            {
				ArrayList<User> instructors = new ArrayList<User>();
				ArrayList<User> tas = new ArrayList<User>();

				// Create the list of all instructors and tas for the course
 				while ( cursor.isAfterLast() == false ) 
				{   
 					User user = User.UserContract.fromCursor( cursor );
					// The role match ignores case, and users whose role is neither of these two
					// are left out of both lists.
					if ( user.getRoleType().equalsIgnoreCase( "prof" ) ) 
					{
						instructors.add( user ); 
					}
					else if ( user.getRoleType().equalsIgnoreCase( "tast" ) ) 
					{
						tas.add( user ); 
					}

					cursor.moveToNext();
				}

 				// Display course instructors and tas
				displayInstructorsAndTAs( instructors, tas );
				
				cursor.close();
            }
		}
	};
	
	// Display the list of instructors and TAs for the course.
	public void displayInstructorsAndTAs( ArrayList<User> instructors, ArrayList<User> tas )
	{
   		// The containers are cleared first, so a repeated roster delivery replaces the rows
   		// instead of appending to them.
   		instructorContainer.removeAllViews();
   		taContainer.removeAllViews();

		// Show the instructor(s)
		if ( instructors == null || instructors.isEmpty() )
		{
			// A null or empty list hides both the container and its heading.
			instructorContainer.setVisibility( View.GONE );
			instructorTextView.setVisibility( View.GONE );
		}
		else
		{
			instructorContainer.setVisibility( View.VISIBLE );
			instructorTextView.setVisibility( View.VISIBLE );
			for ( User cu : instructors ) 
			{
				// A failure building one row is swallowed, so that person is left out and the rest
				// are still shown.
				try
				{
				   InstructorView instructorView = new InstructorView( getActivity() );
				   instructorView.setUserAndListener( cu, mListener );
				   instructorContainer.addView( instructorView );
			   }
				catch ( Exception e ) {}
	      }
		}
		
		// Show the TA(s)
		if ( ( tas == null || tas.isEmpty() ) )
		{
			taContainer.setVisibility( View.GONE );
			taTextView.setVisibility( View.GONE );
		}
		else
		{
			taContainer.setVisibility( View.VISIBLE );
			taTextView.setVisibility( View.VISIBLE );
			for ( User ct : tas )
			{
				try
				{
			 	   InstructorView instructorView = new InstructorView( getActivity() );
				   instructorView.setUserAndListener( ct, mListener );
				   taContainer.addView( instructorView );
				}
				catch ( Exception e ) {} 
			}
		}
	}
	
	// Display the course title and course code 
	public void displayCourseData()
	{
		courseCodeTextView.setText( mCourse.getCode() );
		courseTitleTextView.setText( mCourse.getTitle() );
	}
	
	// Display the course intro content
	public void displayIntroContent( CourseIntroduction ci  )
	{ 
        // A null introduction or null content leaves the web view unchanged.
        if ( ci != null && ci.getCourseIntroduction() != null )
        {
        	String formattedHtml = TextUtil.getFormattedHtml( ci.getCourseIntroduction(), 14, "#333333" ); 

			// Give protocol-relative image sources an explicit scheme
			if ( formattedHtml.contains( "src=\"//www" ) )
				formattedHtml = formattedHtml.replace( "src=\"//www", "src=\"http://www" );
			
			// With a null base URL the page has no scheme to resolve "//" sources against, which
			// is why they are rewritten to http above.
			contentWebView.loadDataWithBaseURL( null, formattedHtml, "text/html", "utf-8", null );
        }
	} 
	
	private OpenClassWebView.OpenClassWebViewClient mWebviewClient = new OpenClassWebView.OpenClassWebViewClient()
	{
		@Override 
		public boolean shouldOverrideUrlLoading( WebView view, String url ) 
		{ 
			boolean overrideUrl = false;
			// When detached, this returns false so the web view handles the URL itself. Otherwise
			// the link is loaded through loader id 0.
			if ( isDetached() == false )  				
			{
				// Load the linked file and hand it to a viewer
				Bundle args = new Bundle();
				args.putString( "HTTP_FILE_URL", url );
				// restartLoader replaces any earlier loader with id 0, so only the latest tapped
				// link is opened; forceLoad starts the fetch immediately.
				getLoaderManager().restartLoader( 0, args, mHttpFileLoaderCallbacks ).forceLoad();

				overrideUrl = true;
			}

			return overrideUrl; 
		}
	};
	
	private LoaderManager.LoaderCallbacks<HttpFileLoaderInfo> mHttpFileLoaderCallbacks = new LoaderManager.LoaderCallbacks<HttpFileLoaderInfo>()
	{
		@Override
		public Loader<HttpFileLoaderInfo> onCreateLoader( int id, Bundle args )
		{
			HttpFileLoader loader = new HttpFileLoader( getActivity(), args.getString( "HTTP_FILE_URL" ) );

			return loader;
		}

		@Override
		public void onLoadFinished( Loader<HttpFileLoaderInfo> loader, HttpFileLoaderInfo fileLoaderInfo )
		{
			boolean isLaunched = false;
			if ( fileLoaderInfo != null )
			{
				try
				{
					Intent intent = new Intent( Intent.ACTION_VIEW );

					// A saved local copy is opened with its content type; otherwise only the
					// remote URL is given, and Android picks the handler from that alone.
					if ( fileLoaderInfo.getContentLocalUri() != null )
					{
						intent.setDataAndType( fileLoaderInfo.getContentLocalUri(), fileLoaderInfo.getContentType() );
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					else
						intent.setData( Uri.parse( fileLoaderInfo.getContentRemoteUrl().toString() ) );

					startActivity( intent );

					// Set launched state
					isLaunched = true;
				}
				// Failed to load in content viewer.
				catch ( ActivityNotFoundException ex )
				{
					isLaunched = false;
				}
			}

			// If the item could not be launched, an error occured pulling the item, the item was not supported
			if ( isLaunched == false )
			{
				// Reached both for a null load result and when no app handles the intent, so both
				// cases show the same message.
				Toast.makeText( getActivity(), "No Application Available to View File", Toast.LENGTH_SHORT ).show();
			}
		}

		@Override
		public void onLoaderReset( Loader<HttpFileLoaderInfo> loader )
		{
		}
	};
}
