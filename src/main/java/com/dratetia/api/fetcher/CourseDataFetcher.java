/*
 * Fetches one course's full data bundle as JSON and turns it into a batch of sync-adapter inserts
 * for announcements, exams, course items, menu items, tools, roster users and the user's course
 * info. `processData` parses the stream, and `onSaveData` then reads that parsed response through
 * `getResponse()`. `onSaveData` first indexes tools, course items and exams, then walks the menu
 * items in order to link them to those records and to build their parent/child tree, and only
 * after that builds the menu and tool rows that depend on those links. Roster users are grouped by
 * role, and `saveRosterUsers` turns each group into course-user join rows plus user rows.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.Announcement;
import com.dratetia.api.data.CourseItem;
import com.dratetia.api.data.CourseMenuItem;
import com.dratetia.api.data.CourseTool;
import com.dratetia.api.data.Exam;
import com.dratetia.api.data.User;
import com.dratetia.api.data.UserCourseInfo;
import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.responses.CourseData;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.loader.AsyncFetcher;
import com.tack.android.model.DataRequestModel;
import com.tack.android.model.DataResponseModel;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/**
 * A subclass of {@link PearsonDataFetcher} for fetching and saving a course data object.
 * <p/>
 * In addition to the base member variables, this class stores the courseId and userId for use when
 * saving the data to the DB.
 *
 * @see PearsonDataFetcher
 * @see AsyncFetcher
 * @see DataFetcher
 * @see PearsonDataFetcher
 * @see DataResponseModel
 * @see DataRequestModel
 */
public class CourseDataFetcher extends PearsonDataFetcher<CourseData> {

  /**
   * The user and course ids tag the saved rows and build the URI for the user-course info row.
   */
  private long mUserId;
  private long mCourseId;
  private Context mContext;

  /**
   * `courseId` and `userId` must be decimal numbers: `Long.parseLong` throws
   * `NumberFormatException` otherwise. The URL helper takes them as (userId, courseId), while the
   * constructor takes (courseId, userId).
   */
  public static CourseDataFetcher newInstance(Context context, Uri saveUri, String authToken,
                                       AsyncFetcher.ResponseHandler<CourseData> responseHandler,
                                       String courseId, String userId) {

    DataRequestModel requestModel = new DataRequestModel(APIUtil.getCourseDataForCourseURL(userId, courseId));
    CourseDataFetcher courseDataFetcher = new CourseDataFetcher(context, saveUri, requestModel, responseHandler, Long.parseLong(courseId), Long.parseLong(userId));
    courseDataFetcher.setAuthenticateViaHeader(authToken);
    return courseDataFetcher;
  }

  /**
   * Creates a new CourseDataFetcher
   * @param context Android Context
   * @param saveUri Content URI to save the response to
   * @param requestModel The request model class that encapsulates the URI being loaded
   * @param responseHandler The handler used to deliver data back to it's sender
   * @param courseId The course ID
   * @param userId The user ID
   */
  public CourseDataFetcher(Context context, Uri saveUri, DataRequestModel requestModel,
                           AsyncFetcher.ResponseHandler<CourseData> responseHandler, long courseId, long userId) {

    super(context, saveUri, requestModel, responseHandler);
    mCourseId = courseId;
    mUserId = userId;
    mContext = context;
  }

  @Override
  public CourseData processData(BufferedInputStream inputStream) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    // Unknown JSON properties are ignored, so extra server fields do not fail the parse, but
    // malformed JSON still throws out of this method.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    CourseData courseData = mapper.readValue(inputStream, CourseData.class);
    return courseData;
  }

  @Override
  protected ArrayList<ContentProviderOperation> onSaveData(Uri saveUri) {
    // Stays null when there is no response or no parsed data, so nothing is written in that case.
    ArrayList<ContentProviderOperation> cpos = null;

    DataResponseModel<CourseData> response = getResponse();
    if (response != null && response.data != null) {

      // The Uris in this block are converted to sync adapter Uris (syncadapter = true param).
      Uri prefix = UriUtil.convertToSyncUri(Announcement.AnnouncementContract.CONTENT_URI);
      Uri examPrefix = UriUtil.convertToSyncUri(Exam.ExamContract.CONTENT_URI);
      Uri toolPrefix = UriUtil.convertToSyncUri(CourseTool.CourseToolContract.CONTENT_URI);
      Uri itemPrefix = UriUtil.convertToSyncUri(CourseItem.CourseItemContract.CONTENT_URI);
      Uri menuItemPrefix = UriUtil.convertToSyncUri(CourseMenuItem.CourseMenuItemContract.CONTENT_URI);
      // Unlike the other prefixes, this URI is specific to the stored user and course ids.
      Uri userCourseInfoPrefix = UriUtil.convertToSyncUri(UserCourseInfo.UserCourseInfoContract.contentUriForUserAndCourse(String.valueOf(mUserId), String.valueOf(mCourseId)));

      Announcement[] announcements = response.data.getAnnouncements();
      Exam[] exams = response.data.getExams();
      CourseTool[] tools = response.data.getTools();
      CourseItem[] items = response.data.getItems();
      CourseMenuItem[] menuItems = response.data.getMenuItems();
      User[] users = response.data.getRoster();
      UserCourseInfo userCourseInfo = response.data.getUserCourseInfo();

      int toolSize = tools == null ? 0 : tools.length;
      int itemSize;
      int examSize;

      itemSize = items == null ? 0 : items.length;
      examSize = exams == null ? 0 : exams.length;

      // Keyed by each tool's menu-and-item subpath, so the menu pass can match a menu item's href
      // to its tool.
      HashMap<String, CourseTool> courseToolsByMenuAndItemSubpath = new HashMap<String, CourseTool>(toolSize);
      // Despite its name, this map is keyed by tool name. When several menu items match the same
      // tool, the last one in menu order wins.
      HashMap<String, CourseMenuItem> courseMenuItemsByToolsHREF = new HashMap<String, CourseMenuItem>(toolSize);
      // Keyed by refId, because the menu pass looks up both course items and exams by the menu
      // item's id.
      HashMap<Long, CourseItem> courseItemsByRefId = new HashMap<Long, CourseItem>(itemSize);
      HashMap<Long, Exam> examsByRefId = new HashMap<Long, Exam>(examSize);
      // Only an initial capacity: roster groups add a join row plus user rows per user, and the
      // user-course info adds one more, so the list may grow past this.
      int size = (announcements == null ? 0 : announcements.length) + examSize + toolSize + itemSize + (menuItems == null ? 0 : menuItems.length) + 1 /* 1 for the course */;
      if (users != null) {
          size += users.length;
      }
      cpos = new ArrayList<ContentProviderOperation>(size);

      if (announcements != null) {
        for (Announcement announcement : announcements) {
          if (announcement != null) {
            // Null announcement entries are skipped, so they add no row.
            ContentValues contentValues = Announcement.AnnouncementContract.getContentValues(announcement, mCourseId);
            ContentProviderOperation operation = ContentProviderOperation.newInsert(prefix).withValues(contentValues).build();
            cpos.add(operation);
          }
        }
      }

      if (exams != null) {
        for (Exam exam : exams) {
          ContentValues contentValues = Exam.ExamContract.getContentValues(exam, mCourseId);
          ContentProviderOperation operation = ContentProviderOperation.newInsert(examPrefix).withValues(contentValues).build();
          cpos.add(operation);
          // Indexed after its insert is built, so the menu pass can flag menu items that point at
          // an exam with no matching course item.
          examsByRefId.put(exam.getRefId(), exam);
        }
      }

      if (tools != null) {
        for (CourseTool tool : tools) {
          String selfHREF = tool.getMenuAndItemSubpath();
          courseToolsByMenuAndItemSubpath.put(selfHREF, tool);
        }
      }

      if (items != null) {
        for (CourseItem item : items) {
          ContentValues contentValues = CourseItem.CourseItemContract.getContentValues(item, mCourseId);
          ContentProviderOperation operation = ContentProviderOperation.newInsert(itemPrefix).withValues(contentValues).build();
          cpos.add(operation);
          courseItemsByRefId.put(item.getRefId(), item);
        }
      }


      // Counts only non-null menu items, so order values stay contiguous even when the array holds
      // nulls.
      int position = 0;
      Stack<CourseMenuItem> stack = null;
      if (menuItems != null) {
        for (CourseMenuItem courseMenuItem : menuItems) {
          if (courseMenuItem != null) {
            // Called before the href is read, since the href and id used below come from the
            // stored link values.
            courseMenuItem.storeLinkValuesAsProperties();
            String href = courseMenuItem.getMenuItemHrefMenuAndItemSubpath();

            if (href != null && courseToolsByMenuAndItemSubpath.containsKey(href)) {
              CourseTool courseTool = courseToolsByMenuAndItemSubpath.get(href);
              String courseToolName = courseTool.getName();
              courseMenuItem.setCourseToolName(courseToolName);
              courseMenuItemsByToolsHREF.put(courseMenuItem.getCourseToolName(), courseMenuItem);
            }

            // A course item match takes precedence; the exam map is consulted only when no course
            // item has this refId.
            CourseItem item = courseItemsByRefId.get(courseMenuItem.getId());
            if (item != null) {
              courseMenuItem.setRelatedCourseItemId(item.getId());
              courseMenuItem.setRelatedCourseItemIsDiscussionItem(item.isDiscussionItem());
              courseMenuItem.setRelatedCourseItemIsExam(item.isExamItem());
            }
            else {
              Exam exam = examsByRefId.get(courseMenuItem.getId());
              if (exam != null) {
                courseMenuItem.setRelatedCourseItemIsExam(true);
              }
            }

            // Items come in display order with a level per item, and a stack of ancestors is kept.
            // A level-0 item starts a new stack, so the first non-null item must be level 0, or
            // `stack` is still null here.
            courseMenuItem.setOrder(position);
            if (courseMenuItem.getLevel() == 0) {
              stack = new Stack<CourseMenuItem>();
              courseMenuItem.setFullParentTitle(courseMenuItem.getTitle());
            } else {
              //Greater than 0
              CourseMenuItem last = stack.peek();
              // Stack.peek throws on an empty stack rather than returning null. When the top is
              // shallower, the current item becomes its child and its child counts are bumped.
              if (last != null) {
                if (last.getLevel() < courseMenuItem.getLevel()) {
                  courseMenuItem.setParentId(last.getId());
                  last.incrementChildCount();
                  if (courseMenuItem.shouldShowInCourseMenu()) {
                    last.incrementVisibleChildCount();
                  }
                }
              }

              // Pops siblings and deeper items until the top is shallower, and parents the item to
              // that ancestor. Example with levels A0, B1, C2, D1: D pops C, then pops B, then
              // finds A (0 < 1), so D's parent is A and A's child count becomes 2.
              while (last != null && courseMenuItem.getLevel() <= last.getLevel()) {
                last = stack.pop();
                last = stack.peek();
                if (courseMenuItem.getLevel() > last.getLevel()) {
                  courseMenuItem.setParentId(last.getId());
                  last.incrementChildCount();
                  if (courseMenuItem.shouldShowInCourseMenu()) {
                    last.incrementVisibleChildCount();
                  }
                }
              }
              // A level-1 item's path is just its parent's title. Deeper items extend the parent's
              // path, so C under A > B gets "A > B".
              if (courseMenuItem.getLevel() == 1) {
                courseMenuItem.setFullParentTitle(last.getTitle());
              } else {
                courseMenuItem.setFullParentTitle(last.getFullParentTitle() + " > " + last.getTitle());
              }
            }

            // Pushed after linking so that later, deeper items can find it as their parent.
            stack.push(courseMenuItem);
            position += 1;
          }
        }
      }

      // Menu rows are built in a second pass because the tree pass changes parent ids and child
      // counts of earlier items after they were visited.
      if (menuItems != null) {
        for (CourseMenuItem menuItem : menuItems) {
          if (menuItem == null) {
            continue;
          }
          ContentValues contentValues = CourseMenuItem.CourseMenuItemContract.getContentValues(menuItem, mCourseId);
          ContentProviderOperation operation = ContentProviderOperation.newInsert(menuItemPrefix).withValues(contentValues).build();
          cpos.add(operation);
        }


      }
        if (tools != null) {
        for (CourseTool tool : tools) {
          String self = tool.getName();
          CourseMenuItem menuItemForTool = courseMenuItemsByToolsHREF.get(self);
          // A tool is shown on the tab bar only if a visible menu item was linked to it by name in
          // the menu pass, which is why tools are inserted after that pass.
          boolean showOnTabBar = menuItemForTool != null && menuItemForTool.isVisible();
          ContentValues contentValues = CourseTool.CourseToolContract.getContentValues(tool, String.valueOf(mCourseId), showOnTabBar);
          ContentProviderOperation operation = ContentProviderOperation.newInsert(toolPrefix).withValues(contentValues).build();
          cpos.add(operation);
        }
      }
        if (users != null) {
            ArrayList<User> rosterUsers = new ArrayList<User>(Arrays.asList(users));
            ArrayList<User> rosterInstructorUsers = new ArrayList<User>();
            ArrayList<User> rosterTAUsers = new ArrayList<User>();
            ArrayList<User> rosterStudentUsers = new ArrayList<User>();

            Iterator<User> rosterIter = rosterUsers.iterator();
            while (rosterIter.hasNext()) {
                User rosterUser = rosterIter.next();
                // Role matching ignores case. Users whose role is none of the three values get no
                // roster rows.
                if ("prof".equalsIgnoreCase(rosterUser.getRoleType())) {
                    rosterInstructorUsers.add(rosterUser);
                } else if ("tast".equalsIgnoreCase(rosterUser.getRoleType())) {
                    rosterTAUsers.add(rosterUser);
                } else if ("stud".equalsIgnoreCase(rosterUser.getRoleType())) {
                    rosterStudentUsers.add(rosterUser);
                }
            }
            // Groups are saved in a fixed order: instructors, then TAs, then students. Empty
            // groups add nothing.
            if (!rosterInstructorUsers.isEmpty()) {
                ArrayList<ContentProviderOperation> rosterUsersOperations = saveRosterUsers(rosterInstructorUsers, String.valueOf(mCourseId), "prof");
                cpos.addAll(rosterUsersOperations);
            }
            if (!rosterTAUsers.isEmpty()) {
                ArrayList<ContentProviderOperation> rosterUsersOperations = saveRosterUsers(rosterTAUsers, String.valueOf(mCourseId), "tast");
                cpos.addAll(rosterUsersOperations);
            }
            if (!rosterStudentUsers.isEmpty()) {
                ArrayList<ContentProviderOperation> rosterUsersOperations = saveRosterUsers(rosterStudentUsers, String.valueOf(mCourseId), "stud");
                cpos.addAll(rosterUsersOperations);
            }
        }
      // Inserted last, at the URI built from this fetcher's user and course ids.
      if(userCourseInfo != null) {
          ContentValues contentValues = UserCourseInfo.UserCourseInfoContract.getContentValues(userCourseInfo);
          ContentProviderOperation operation = ContentProviderOperation.newInsert(userCourseInfoPrefix).withValues(contentValues).build();
          cpos.add(operation);
      }

    }

    // Returns null when there is no response or its data is null, otherwise the full ordered
    // batch.
    return cpos;
  }
  /**
   * Builds one course-user join insert per user, followed by whatever
   * `User.UserContract.saveUsersOperations` returns for the same list.
   */
  public ArrayList<ContentProviderOperation> saveRosterUsers (ArrayList<User> rosterUsers, String courseID, String roleType) {

      int userCount = rosterUsers.size();
      Uri userUri = UriUtil.convertToSyncUri(User.UserContract.CONTENT_URI);
      Uri userCourseJoinUri = UriUtil.convertToSyncUri(PearsonContracts.CourseUserJoinContract.CONTENT_URI);
      ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>(userCount);

      // Save the relationship between User and the selected course (model entity join)
      Iterator<User> it = rosterUsers.iterator();
      while (it.hasNext()) {
          User user = it.next();
          // Overwrites each user's role with the canonical lowercase value, so the user rows saved
          // below carry the same role string as the join rows.
          user.setRoleType(roleType);
          ContentValues contentValues = PearsonContracts.CourseUserJoinContract.getContentValues(user, courseID, roleType);
          ContentProviderOperation operation = ContentProviderOperation.newInsert(userCourseJoinUri).withValues(contentValues).build();
          cpos.add(operation);
      }

      // Save User list
      ArrayList<ContentProviderOperation> saved = User.UserContract.saveUsersOperations(rosterUsers, userUri, getContext());
      cpos.addAll(saved);
      return cpos;
  }
}
