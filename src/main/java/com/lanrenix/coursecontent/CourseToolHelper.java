/*
 * Decides which course menu items can be opened and builds the sheet descriptor that opens them.
 * Both methods test for discussion items first and otherwise switch on the item's course tool
 * type. The two do not cover the same cases: a Syllabus item passes the support check but gets no
 * descriptor, and an item with no tool type is supported but also gets none.
 */
package com.lanrenix.coursecontent;

import android.os.Bundle;

import com.lanrenix.discussions.DiscussionsListFragment;
import com.lanrenix.docsharing.DocSharingFragment;
import com.lanrenix.gradebook.GradebookFragment;
import com.lanrenix.submissions.SubmissionsFragment;
import com.dratetia.api.data.CourseMenuItem;
import com.dratetia.api.data.CourseTool;
import com.tackmobile.sheets.SheetDescriptor;

public class CourseToolHelper
{
    
    /**
     * Order matters here: a discussion item is accepted even if it would also count as an exam,
     * and exams are rejected before the tool type is read. For example, a Gradebook item returns
     * false when isInstructor is true and true otherwise, and any tool type without a case is
     * rejected.
     */
    public static boolean courseMenuItemToolIsSupported( CourseMenuItem cmi, boolean isInstructor )
    {
        if ( cmi.isDiscussionItem() == true )
            return true;

        if ( cmi.isExamItem() == true )
            return false;

        // Submissions and Gradebook are only supported for students.
        // Items without a tool type are treated as supported.
        CourseTool.CourseToolType toolType = cmi.courseToolType();
        if ( toolType != null )
        {
            switch ( toolType )
            {
                case Syllabus:
                    return true;
                case DocSharing:
                    return true;
                case Submissions:
                    if ( isInstructor == true )
                        return false;
                    return true;
                case Gradebook:
                    if ( isInstructor == true )
                        return false;
                    return true;
                default:
                    return false;
            }
        }
        return true;
    }
    
    /**
     * Returns null when the item is not a discussion and its tool type is null or has no case
     * below (Syllabus included), so callers must check for null before opening a sheet.
     */
    public static SheetDescriptor sheetDescriptorForCourseMenuItem( CourseMenuItem cmi, Bundle args )
    {
        SheetDescriptor sd = null;
        final float sheetWidth = 0.75f;

        // A passed-in bundle is copied, so the caller's bundle does not gain the keys below.
        args = args == null ? new Bundle() : new Bundle( args );

        // Whichever descriptor is built receives this bundle, so its sheet is asked for a 0.75
        // width fraction.
        args.putFloat( "com.tackmobile.sheets.KEY_SHEET_WIDTH", sheetWidth );

        if ( cmi.isDiscussionItem() == true )
        {
            // The discussion list reads the thread id, title and mode from these keys; the thread
            // id comes from the menu item's related course item id.
            long threadId = cmi.getRelatedCourseItemId();
            args.putLong( "discussionThreadId", threadId );
            String title = cmi.getTitle(); 
            args.putString( "courseMenuItemTitle", title ); 
            int mode = 0;
            args.putInt( "com.lanrenix.discussions.DiscussionsListFragment#KeyMode", mode );
            sd = new SheetDescriptor( DiscussionsListFragment.class, args );
        }
        else     
        {
            CourseTool.CourseToolType toolType = cmi.courseToolType();
            if ( toolType != null )
            {
                switch ( toolType )
                {
                    case DocSharing:
                        sd = new SheetDescriptor( DocSharingFragment.class, args );
                        break;
                    case Submissions:
                        sd = new SheetDescriptor( SubmissionsFragment.class, args );
                        break;
                    case Gradebook:
                        sd = new SheetDescriptor( GradebookFragment.class, args );
                        break;
                    default:
                        break;
                }
            }
        }    

        return sd;
    }
 
}
