/*
 * Models a user record and moves it between three forms: the in-memory object, rows of a
 * content-provider table, and a Parcel. The nested contract defines the table schema, URIs and
 * projections. It turns objects into ContentValues and cursor rows back into objects, and runs
 * synchronous ContentResolver queries for one user, a course roster, or every user. Roster queries
 * use a projection that joins user columns with CourseRosterUserJoin columns, and the roster role,
 * when present, replaces the stored role. Saving first loads all stored users into lookup maps
 * keyed by affinity id and by user id, then builds a batch of insert or update operations. The
 * setters keep the affinity id and the userName/clientString pair filling each other in.
 */
package com.dratetia.api.data;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lanrenix.R;
import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.PrefsUtil;
import com.tack.android.util.QueryArgs;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Role strings are lowercased with toLowerCase() without a Locale, and this annotation keeps lint
 * from flagging that.
 */
@SuppressLint("DefaultLocale")
public class User implements Parcelable, Comparable<User> {

  public static final String USER_KEY = "user.userKey";

  /**
   * Holds the userId column value, not the table's autoincrement _ID; a value of 0 or less counts
   * as unset in getContentValues and in the id map.
   */
  private long id;
  private String userName;
  private String firstName;
  private String lastName;
  private String emailAddress;
  private String clientString;
  /**
   * Built as clientString + "_" + userName when unset, and split back into those two in
   * setAffinityId; it also serves as the persona id and the avatar key.
   */
  private String affinityId;
  private String roleType;
  private String avatar;

  private int sharingCount;
  private int followedCount;
  private int followerCount;
  private int groupCount;

  /**
   * Kept only in memory: it is written neither to ContentValues nor to the Parcel, so it is null
   * after reading from a cursor or a parcel.
   */
  private ArrayList<Link> links;

  /**
   * Holds the table schema, URIs, projections and all reads and writes for User; every query
   * method runs synchronously on the caller's thread.
   */
  public static class UserContract implements BaseColumns, UserColumns {

    /**
     * Both userId and affinityId are UNIQUE, so no two rows can share either value; the
     * placeholder from getContentValuesNullUser uses "0" for both, so at most one such row can be
     * stored.
     */
    public static final String SQL_CREATE_TABLE =
        "CREATE TABLE " + UserContract.TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + USER_ID + " INTEGER UNIQUE, "   //make sure 'userId' is unique to avoid dupes
            + USER_USERNAME + " STRING, "
            + USER_FIRSTNAME + " STRING, "
            + USER_LASTNAME + " STRING, "
            + USER_EMAIL_ADDRESS + " STRING, "
            + USER_CLIENT_STRING + " STRING, "
            + USER_AFFINITY_ID + " STRING UNIQUE, "
            + USER_ROLE_TYPE + " STRING, "
            + USER_AVATAR + " STRING, "
            + USER_SHARING_COUNT + " INTEGER, "
            + USER_FOLLOWED_COUNT + " INTEGER, "
            + USER_FOLLOWER_COUNT + " INTEGER, "
            + USER_GROUP_COUNT + " INTEGER"
            + ")";

    public static final String TABLE_NAME = "User";
    public static final String CONTENT_PATH = "user";

    // Short names of some User columns, used by joins that alias them with a table prefix
    // (e.g. "Author.firstname AS Authorfirstname").
    public static final String ROLETYPE = USER_ROLE_TYPE;
    public static final String FIRSTNAME = USER_FIRSTNAME;
    public static final String LASTNAME = USER_LASTNAME;
    public static final String AFFINITY_ID = USER_AFFINITY_ID;

    /**
     * The base content URI with the "user" path appended; the per-user and roster URIs below
     * extend it.
     */
    public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();
    public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api." + CONTENT_PATH;
    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api." + CONTENT_PATH;

    /**
     * Projection for plain user queries; fromCursor reads columns by name, so their order here
     * does not matter, but every column fromCursor reads must be present.
     */
    public static final String[] ALL_COLUMNS = {
        _ID,
        USER_ID,
        USER_USERNAME,
        USER_FIRSTNAME,
        USER_LASTNAME,
        USER_EMAIL_ADDRESS,
        USER_CLIENT_STRING,
        USER_AFFINITY_ID,
        USER_ROLE_TYPE,
        USER_AVATAR,
        USER_SHARING_COUNT,
        USER_FOLLOWED_COUNT,
        USER_FOLLOWER_COUNT,
        USER_GROUP_COUNT
    };

    /**
     * Projection for roster queries: _ID is aliased back to its bare name, user columns are
     * qualified with the User table name, and the three roster columns follow, with the roster
     * role last so fromCursor finds it at a positive index.
     */
    public static final String[] ALL_COLUMNS_COURSE_USER_JOIN = {
        UserContract.TABLE_NAME + "." + UserContract._ID + " AS " + UserContract._ID,
        UserContract.TABLE_NAME + "." + UserContract.USER_ID, // User.userId
        UserContract.TABLE_NAME + "." + UserContract.USER_USERNAME,
        UserContract.TABLE_NAME + "." + UserContract.USER_FIRSTNAME,
        UserContract.TABLE_NAME + "." + UserContract.USER_LASTNAME,
        UserContract.TABLE_NAME + "." + UserContract.USER_EMAIL_ADDRESS,
        UserContract.TABLE_NAME + "." + UserContract.USER_CLIENT_STRING,
        UserContract.TABLE_NAME + "." + UserContract.USER_AFFINITY_ID,
        UserContract.TABLE_NAME + "." + UserContract.USER_ROLE_TYPE,
        UserContract.TABLE_NAME + "." + UserContract.USER_AVATAR,
        UserContract.TABLE_NAME + "." + UserContract.USER_SHARING_COUNT,
        UserContract.TABLE_NAME + "." + UserContract.USER_FOLLOWED_COUNT,
        UserContract.TABLE_NAME + "." + UserContract.USER_FOLLOWER_COUNT,
        UserContract.TABLE_NAME + "." + UserContract.USER_GROUP_COUNT,
        "CourseRosterUserJoin.courseRosterCourseId",
        "CourseRosterUserJoin.courseRosterUserId",
        "CourseRosterUserJoin.courseRosterRoleType"
    };

    /**
     * An inner join on userId, so only users with at least one matching roster row appear in
     * results.
     */
    private static final String JOIN_TABLES = UserContract.TABLE_NAME +
        " INNER JOIN " +
        "CourseRosterUserJoin" +
        " ON (" +
        UserContract.TABLE_NAME + "." + UserContract.USER_ID +
        " = " +
        "CourseRosterUserJoin.courseRosterUserId" +
        ")";

    /**
     * For example courseId "42" gives CONTENT_URI/courses/42.
     */
    public static Uri contentUriForCourseRoster(String courseId) {
      return CONTENT_URI.buildUpon().appendPath("courses").appendPath(courseId).build();
    }

    /**
     * For example userId "7" gives CONTENT_URI/7.
     */
    public static Uri contentUriForUser(String userId) {
      return CONTENT_URI.buildUpon().appendPath(userId).build();
    }

    /**
     * Builds values for an insert or update. A null user, or one with neither a positive id nor an
     * affinity id, gets the placeholder values instead. Strings are put only when non-empty, so an
     * update leaves the stored values of empty fields untouched. The four counts are always
     * written, so a zero overwrites a stored count.
     */
    public static ContentValues getContentValues(User user) {
      ContentValues contentValues;
      if (user == null || (user.id <= 0 && TextUtils.isEmpty(user.getAffinityId()))) {
        contentValues = getContentValuesNullUser();
      } else {
        contentValues = new ContentValues();
        if (user.id > 0) {
          contentValues.put(USER_ID, user.id);
        }
        if (!TextUtils.isEmpty(user.affinityId)) {
          contentValues.put(USER_AFFINITY_ID, user.affinityId);
        }
        if (!TextUtils.isEmpty(user.userName)) {
          contentValues.put(USER_USERNAME, user.userName);
        }
        if (!TextUtils.isEmpty(user.firstName)) {
          contentValues.put(USER_FIRSTNAME, user.firstName);
        }
        if (!TextUtils.isEmpty(user.lastName)) {
          contentValues.put(USER_LASTNAME, user.lastName);
        }
        if (!TextUtils.isEmpty(user.emailAddress)) {
          contentValues.put(USER_EMAIL_ADDRESS, user.emailAddress);
        }
        if (!TextUtils.isEmpty(user.clientString)) {
          contentValues.put(USER_CLIENT_STRING, user.clientString);
        }
        if (!TextUtils.isEmpty(user.roleType)) {
          contentValues.put(USER_ROLE_TYPE, user.roleType);
        }
        if (!TextUtils.isEmpty(user.avatar)) {
          contentValues.put(USER_AVATAR, user.avatar);
        }
        contentValues.put(USER_SHARING_COUNT, user.sharingCount);
        contentValues.put(USER_FOLLOWED_COUNT, user.followedCount);
        contentValues.put(USER_FOLLOWER_COUNT, user.followerCount);
        contentValues.put(USER_GROUP_COUNT, user.groupCount);
      }
      return contentValues;
    }

    /**
     * Placeholder row for a missing user: id and affinity id "0", name "Invalid User"; every other
     * column is left out.
     */
    public static ContentValues getContentValuesNullUser() {
      ContentValues cv = new ContentValues();
      cv.put(USER_ID, "0");
      cv.put(USER_AFFINITY_ID, "0");
      cv.put(USER_FIRSTNAME, "Invalid");
      cv.put(USER_LASTNAME, "User");
      return cv;
    }

    /**
     * Reads the current row into a new User; the caller positions the cursor and keeps ownership
     * of it. Fields are assigned directly, bypassing the setters, so no affinity id is derived and
     * the role is not lowercased. _ID is not read.
     */
    public static User fromCursor(Cursor cursor) {
      User user = new User();
      user.id = cursor.getLong(cursor.getColumnIndex(USER_ID));
      user.userName = cursor.getString(cursor.getColumnIndex(USER_USERNAME));
      user.firstName = cursor.getString(cursor.getColumnIndex(USER_FIRSTNAME));
      user.lastName = cursor.getString(cursor.getColumnIndex(USER_LASTNAME));
      user.emailAddress = cursor.getString(cursor.getColumnIndex(USER_EMAIL_ADDRESS));
      user.clientString = cursor.getString(cursor.getColumnIndex(USER_CLIENT_STRING));
      user.affinityId = cursor.getString(cursor.getColumnIndex(USER_AFFINITY_ID));
      user.roleType = cursor.getString(cursor.getColumnIndex(USER_ROLE_TYPE));
      // get the course roster role type if it exists and set the role type on user
      if (cursor.getColumnIndex("courseRosterRoleType") > 0) {
        user.roleType = cursor.getString(cursor.getColumnIndex("courseRosterRoleType"));
      }
      user.avatar = cursor.getString(cursor.getColumnIndex(USER_AVATAR));
      user.sharingCount = cursor.getInt(cursor.getColumnIndex(USER_SHARING_COUNT));
      user.followedCount = cursor.getInt(cursor.getColumnIndex(USER_FOLLOWED_COUNT));
      user.followerCount = cursor.getInt(cursor.getColumnIndex(USER_FOLLOWER_COUNT));
      user.groupCount = cursor.getInt(cursor.getColumnIndex(USER_GROUP_COUNT));

      return user;
    }

    /**
     * Delegates with the id as decimal text, e.g. 42 becomes "42".
     */
    public static QueryArgs queryArgsForCourse(long courseId) {
      return queryArgsForCourse(String.valueOf(courseId));
    }

    /**
     * Packs the roster URI, the join projection, a selection on the roster course id with its
     * single argument, and no sort order, for a caller that runs the query later.
     */
    public static QueryArgs queryArgsForCourse(String courseId) {
      return new QueryArgs(
          contentUriForCourseRoster(courseId),
          ALL_COLUMNS_COURSE_USER_JOIN,
          "CourseRosterUserJoin.courseRosterCourseId=?",
          new String[]{String.valueOf(courseId)},
          null);
    }

    /**
     * Build a query for several tables joined together to link a user
     * to their course roster.
     *
     * @param projection - Columns you want returned in the query
     * @param selection  - Where clause, Don't include the "WHERE" keyword
     * @param sortOrder  - Column to sort data by. Don't include the "ORDER BY" keyword
     * @return The SELECT statement for perform the query
     */
    public static String buildJoinQuery(String[] projection, String selection, String sortOrder) {
      // Passes distinct as true, so duplicate result rows collapse; group by, having and limit are
      // all null.
      return SQLiteQueryBuilder.buildQueryString(true, JOIN_TABLES, projection, selection, null, null, sortOrder, null);
    }

    /**
     * Looks up the signed-in user by the id from PrefsUtil. A negative id skips the query and
     * returns null, null is also returned when no row matches, and only the first row is used.
     */
    public static User blockingGetMe(Context context) {
      User user = null;
      long meId = PrefsUtil.getMeId(context);
      if (meId >= 0) {
        String userId = String.valueOf(meId);
        Uri userUri = contentUriForUser(userId);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(userUri, ALL_COLUMNS, USER_ID + "=?", new String[]{userId}, null);
        try {
          if (cursor.moveToFirst()) {
            user = fromCursor(cursor);
          }
        } finally {
          // Closing in finally releases the cursor even if fromCursor throws.
          cursor.close();
        }
      }
      return user;
    }

    /**
     * Same lookup as blockingGetMe for a given id: the id goes into both the URI path and the
     * selection argument, and null is returned when nothing matches.
     */
    public static User blockingGetUserForId(Context context, String userId) {
      User user = null;
      Uri userUri = User.UserContract.contentUriForUser(userId);
      ContentResolver resolver = context.getContentResolver();
      Cursor userCursor = resolver.query(userUri, User.UserContract.ALL_COLUMNS, User.UserContract.USER_ID + "=?", new String[]{String.valueOf(userId)}, null);
      try {
        if (userCursor.moveToFirst()) {
          user = User.UserContract.fromCursor(userCursor);
        }
      } finally {
        userCursor.close();
      }
      return user;
    }

    /**
     * These three wrappers pass the stored role codes, so only roster rows whose role equals the
     * code exactly, such as "stud", are returned.
     */
    public static ArrayList<User> blockingGetStudentsForCourse(Context context, String courseId) {
      return blockingGetUsersForCourseAndRole(context, courseId, RoleType.STUDENT);
    }

    public static ArrayList<User> blockingGetInstructorsForCourse(Context context, String courseId) {
      return blockingGetUsersForCourseAndRole(context, courseId, RoleType.INSTRUCTOR);
    }

    public static ArrayList<User> blockingGetTAsForCourse(Context context, String courseId) {
      return blockingGetUsersForCourseAndRole(context, courseId, RoleType.TEACHING_ASSISTANT);
    }

    /**
     * Returns the course's users whose roster role equals roleType exactly as stored. It never
     * returns null and gives an empty list when nothing matches. For example courseId "42" with
     * RoleType.STUDENT selects with arguments {"42", "stud"}.
     */
    public static ArrayList<User> blockingGetUsersForCourseAndRole(Context context, String courseId, String roleType) {
      Uri courseUri = User.UserContract.contentUriForCourseRoster(courseId);
      ContentResolver resolver = context.getContentResolver();

      Cursor userCursor = resolver.query(courseUri,
          User.UserContract.ALL_COLUMNS_COURSE_USER_JOIN,
          "courseRosterCourseId=?" + " AND " + "courseRosterRoleType=?",
          new String[]{courseId, roleType},
          null);

      try {
        if (userCursor.moveToFirst()) {
          // Pre-sized to the row count; the loop walks from the first row until isAfterLast,
          // adding one User per row.
          ArrayList<User> userArrayList = new ArrayList<>(userCursor.getCount());
          while (!userCursor.isAfterLast()) {
            userArrayList.add(fromCursor(userCursor));
            userCursor.moveToNext();
          }
          return userArrayList;
        } else {
          return new ArrayList<>();
        }
      } finally {
        userCursor.close();
      }
    }

    /**
     * Like blockingGetUsersForCourseAndRole without the role filter; each returned User carries
     * its roster role for this course.
     */
    public static ArrayList<User> blockingGetUsersForCourse(Context context, String courseId) {
      Uri courseUri = User.UserContract.contentUriForCourseRoster(courseId);
      ContentResolver resolver = context.getContentResolver();
      Cursor userCursor = resolver.query(courseUri,
          User.UserContract.ALL_COLUMNS_COURSE_USER_JOIN,
          "courseRosterCourseId=?",
          new String[]{courseId},
          null);

      try {
        if (userCursor.moveToFirst()) {
          ArrayList<User> userArrayList = new ArrayList<>(userCursor.getCount());
          while (!userCursor.isAfterLast()) {
            userArrayList.add(fromCursor(userCursor));
            userCursor.moveToNext();
          }
          return userArrayList;
        } else {
          return new ArrayList<>();
        }
      } finally {
        userCursor.close();
      }
    }

    /**
     * Reads every row of the user table in provider order; an empty table gives an empty list.
     */
    public static ArrayList<User> blockingGetAllUsers(Context context) {

      Uri usersUri = User.UserContract.CONTENT_URI;
      ContentResolver resolver = context.getContentResolver();
      Cursor userCursor = resolver.query(usersUri,
          User.UserContract.ALL_COLUMNS, null, null, null);

      try {
        if (userCursor.moveToFirst()) {
          ArrayList<User> userArrayList = new ArrayList<>(userCursor.getCount());
          while (!userCursor.isAfterLast()) {
            userArrayList.add(fromCursor(userCursor));
            userCursor.moveToNext();
          }
          return userArrayList;
        } else {
          return new ArrayList<>();
        }
      } finally {
        userCursor.close();
      }
    }

    /**
     * Indexes all stored users two ways for saveUsersOperations. Rows with a null affinity id stay
     * out of the affinity map, and rows with an id of 0 or less stay out of the id map. Both maps
     * share the same User objects, and when two rows share a key the later row wins.
     */
    public static UserMaps blockingGetAllUsersMap(Context context) {
      Uri usersUri = User.UserContract.CONTENT_URI;
      ContentResolver resolver = context.getContentResolver();
      Cursor userCursor = resolver.query(usersUri,
          User.UserContract.ALL_COLUMNS, null, null, null);

      try {
        if (userCursor.moveToFirst()) {
          HashMap<String, User> usersAffinityMap = new HashMap<>(userCursor.getCount());
          HashMap<Long, User> usersIdMap = new HashMap<>(userCursor.getCount());
          while (!userCursor.isAfterLast()) {
            User user = fromCursor(userCursor);

            if (user.getAffinityId() != null) {
              usersAffinityMap.put(user.affinityId, user);
            }

            if (user.getId() > 0) {
              usersIdMap.put(user.getId(), user);
            }

            userCursor.moveToNext();
          }

          UserMaps userMaps = new UserMaps(usersAffinityMap, usersIdMap);
          return userMaps;
        } else {
          return new UserMaps();
        }
      } finally {
        userCursor.close();
      }
    }

    /**
     * Builds, but does not apply, one operation per input user: an update matched by affinity id
     * if that id is stored, otherwise an update matched by user id if that id is stored, otherwise
     * an insert. The caller must apply the batch. For example, with stored affinity ids {"c1_u1"},
     * input users "c1_u1" and "c1_u2" (id 9, not stored) give one update and one insert.
     */
    public static ArrayList<ContentProviderOperation> saveUsersOperations(ArrayList<User> users, Uri userUri, Context context) {
      ArrayList<ContentProviderOperation> usersOperations = new ArrayList<>(users.size());

      try {
        // The maps are a snapshot taken once, so two input users with the same new key both become
        // inserts.
        UserMaps userMaps = blockingGetAllUsersMap(context);
        HashMap<String, User> usersAffinityMap = userMaps.getUserAffinityMap();
        HashMap<Long, User> usersIdMap = userMaps.getUserIdMap();

        // A null element throws at user.getAffinityId(); the empty catch then ends the loop and
        // only the operations built before it are returned.
        for (User user : users) {
          ContentValues contentValues = getContentValues(user);
          if (usersAffinityMap.containsKey(user.getAffinityId())) {
            usersOperations.add(ContentProviderOperation.newUpdate(userUri)
                .withValues(contentValues)
                .withSelection(UserContract.USER_AFFINITY_ID + " =?",
                    new String[]{user.getAffinityId()})
                .build());
          } else if (usersIdMap.containsKey(user.getId())) {
            usersOperations.add(ContentProviderOperation.newUpdate(userUri)
                .withValues(contentValues)
                .withSelection(UserContract.USER_ID + " =?",
                    new String[]{String.valueOf(user.getId())})
                .build());
          } else {
            usersOperations.add(ContentProviderOperation.newInsert(userUri)
                .withValues(contentValues)
                .build());
          }
        }
      } catch (Exception e) {

      }

      return usersOperations;
    }

    /**
     * Holder for the two lookup maps; it keeps the given maps by reference, and the no-argument
     * form starts with two empty maps.
     */
    public static class UserMaps {
      private HashMap<String, User> mUserAffinityMap;
      private HashMap<Long, User> mUserIdMap;

      public UserMaps() {
        mUserAffinityMap = new HashMap<>();
        mUserIdMap = new HashMap<>();
      }

      public UserMaps(HashMap<String, User> userAffinityMap, HashMap<Long, User> userIdMap) {
        mUserAffinityMap = userAffinityMap;
        mUserIdMap = userIdMap;
      }

      public HashMap<String, User> getUserAffinityMap() {
        return mUserAffinityMap;
      }

      public void setUserAffinityMap(HashMap<String, User> userAffinityMap) {
        mUserAffinityMap = userAffinityMap;
      }

      public HashMap<Long, User> getUserIdMap() {
        return mUserIdMap;
      }

      public void setUserIdMap(HashMap<Long, User> userPersonaMap) {
        mUserIdMap = userPersonaMap;
      }
    }
  }

  /**
   * Column names shared by the schema, the ContentValues keys and the cursor reads.
   */
  public interface UserColumns {
    String USER_ID = "userId";
    String USER_USERNAME = "username";
    String USER_FIRSTNAME = "firstname";
    String USER_LASTNAME = "lastname";
    String USER_EMAIL_ADDRESS = "email";
    String USER_CLIENT_STRING = "clientString";
    String USER_AFFINITY_ID = "affinityId";
    String USER_ROLE_TYPE = "roleType";
    String USER_AVATAR = "avatar";
    String USER_SHARING_COUNT = "sharingCount";
    String USER_FOLLOWED_COUNT = "followedCount";
    String USER_FOLLOWER_COUNT = "followerCount";
    String USER_GROUP_COUNT = "groupCount";
  }

  /**
   * Lowercase role codes as stored and compared; getRoleStringId and isStaff compare against them,
   * and AUDIT has no label of its own there.
   */
  public interface RoleType {
    String INSTRUCTOR = "prof";
    String STUDENT = "stud";
    String TEACHING_ASSISTANT = "tast";
    String AUDIT = "audit";
  }

  public User() {

  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getUserName() {
    return userName;
  }

  /**
   * Setting the name may complete the affinity id once clientString is also set.
   */
  public void setUserName(String userName) {
    this.userName = userName;
    buildAffinityId();
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  /**
   * A null part is joined as the text "null", e.g. first name "Ann" with no last name gives "Ann
   * null".
   */
  @Deprecated
  public String getFullName() {
    return firstName + " " + lastName;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public String getClientString() {
    return clientString;
  }

  public void setClientString(String clientString) {
    this.clientString = clientString;
    buildAffinityId();
  }

  /**
   * Fills affinityId only while it is empty and both parts are present: clientString "c1" and
   * userName "u1" give "c1_u1". An existing affinity id is never rebuilt, so later changes to
   * either part leave it as it was.
   */
  private void buildAffinityId() {
    if (TextUtils.isEmpty(affinityId) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(clientString)) {
      affinityId = clientString + "_" + userName;
    }
  }

  /**
   * Set the affinity id. If the username and clientString are not set yet
   * then set them based on the affinity id.
   */
  public void setAffinityId(String affinityId) {
    this.affinityId = affinityId;

    // Splits only when a part is missing, and only a value with exactly one underscore is used.
    // "c1_u1" sets clientString "c1" and userName "u1", while "a_b_c" splits into three and leaves
    // both fields alone. When the split applies, both fields are overwritten, including one that
    // was already set.
    if (!TextUtils.isEmpty(affinityId) && (TextUtils.isEmpty(userName) || TextUtils.isEmpty(clientString))) {
      String[] split = affinityId.split("_");
      if (split.length == 2) {
        clientString = split[0];
        userName = split[1];
      }
    }
  }

  /**
   * Returns the stored affinity id, for example "c1_u1" as built from clientString and userName,
   * or null when it has not been set.
   */
  public String getAffinityId() {
    return affinityId;
  }

  /**
   * Persona id and affinity id are one value, and both persona accessors go through the affinity
   * id.
   */
  public void setPersonaId(String personaId) {
    setAffinityId(personaId);
  }

  public String getPersonaId() {
    return getAffinityId();
  }

  /**
   * Never returns null; an unset role reads as an empty string.
   */
  public String getRoleType() {
    return roleType != null ? roleType : "";
  }

  /**
   * Lowercases so that mixed-case input such as "PROF" matches RoleType.INSTRUCTOR; null becomes
   * an empty string.
   */
  public void setRoleType(String roleType) {
    if (roleType != null) {
      this.roleType = roleType.toLowerCase();
    } else {
      this.roleType = "";
    }
  }

  public String getAvatar() {
    return avatar;
  }

  public void setAvatar(String avatar) {
    this.avatar = avatar;
  }

  public int getSharingCount() {
    return sharingCount;
  }

  public void setSharingCount(int sharingCount) {
    this.sharingCount = sharingCount;
  }

  public int getFollowedCount() {
    return followedCount;
  }

  public void setFollowedCount(int followedCount) {
    this.followedCount = followedCount;
  }

  public int getFollowerCount() {
    return followerCount;
  }

  public void setFollowerCount(int followerCount) {
    this.followerCount = followerCount;
  }

  public int getGroupCount() {
    return groupCount;
  }

  public void setGroupCount(int groupCount) {
    this.groupCount = groupCount;
  }

  public ArrayList<Link> getLinks() {
    return links;
  }

  public void setLinks(ArrayList<Link> links) {
    this.links = links;
  }

  /**
   * Maps the lowercased role to a string resource. getRoleType never yields null, so the "?"
   * fallback is not reached, and an empty, audit or unrecognized role gives unknown_role.
   */
  public int getRoleStringId() {
    String roleType = getRoleType() == null ? "?" : getRoleType().toLowerCase();

    if (RoleType.INSTRUCTOR.equals(roleType)) {
      return R.string.instructor;
    } else if (RoleType.STUDENT.equals(roleType)) {
      return R.string.student;
    } else if (RoleType.TEACHING_ASSISTANT.equals(roleType)) {
      return R.string.teaching_assistant;
    } else {
      return R.string.unknown_role;
    }
  }

  /**
   * True only for the instructor and teaching-assistant codes, compared after lowercasing.
   */
  public boolean isStaff() {
    String roleType = getRoleType() == null ? "?" : getRoleType().toLowerCase();

    return (RoleType.INSTRUCTOR.equals(roleType) || RoleType.TEACHING_ASSISTANT.equals(roleType));
  }

  /**
   * Orders by last name, then first name, both ignoring case, so "smith" and "Smith" tie and fall
   * through to first names. A null argument sorts before this user, and a null last or first name
   * sorts before a present one.
   */
  @Override
  public int compareTo(User user) {
    // sort by last name, then first name
    if (user == null) {
      return 1;
    } else if (getLastName() == null) {
      return -1;
    } else if (user.getLastName() == null) {
      return 1;
    } else {
      int compare = getLastName().compareToIgnoreCase(user.getLastName());
      if (compare == 0) {
        if (getFirstName() == null) {
          return -1;
        } else if (user.getFirstName() == null) {
          return 1;
        } else {
          return getFirstName().compareToIgnoreCase(user.getFirstName());
        }
      }
      return compare;
    }
  }

  /**
   * Builds the avatar URI from the affinity id; a user without one passes null to the avatar
   * contract.
   */
  public Uri getAvatarUri() {
    return Avatar.AvatarContract.contentUriForAffinityId(getPersonaId());
  }

  // region Parcelable

  public static final Creator<User> CREATOR = new Creator<User>() {
    // Rebuilds a User through the Parcel constructor, which reads the fields in the order
    // writeToParcel wrote them.
    public User createFromParcel(Parcel p) {
      return new User(p);
    }

    public User[] newArray(int size) {
      return new User[size];
    }
  };

  /**
   * Reads the fields in exactly the order writeToParcel writes them, so a new field must be added
   * at the same position in both. links is not carried over and stays null.
   */
  public User(Parcel p) {
    this.id = p.readLong();
    this.userName = p.readString();
    this.firstName = p.readString();
    this.lastName = p.readString();
    this.emailAddress = p.readString();
    this.clientString = p.readString();
    this.affinityId = p.readString();
    this.roleType = p.readString();
    this.avatar = p.readString();
    this.sharingCount = p.readInt();
    this.followedCount = p.readInt();
    this.followerCount = p.readInt();
    this.groupCount = p.readInt();
  }

  /**
   * No file descriptors are written, so the flags are 0.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Writes the raw fields, including a null roleType when unset, so the copy matches the original
   * except for links.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(this.id);
    dest.writeString(this.userName);
    dest.writeString(this.firstName);
    dest.writeString(this.lastName);
    dest.writeString(this.emailAddress);
    dest.writeString(this.clientString);
    dest.writeString(this.affinityId);
    dest.writeString(this.roleType);
    dest.writeString(this.avatar);
    dest.writeInt(this.sharingCount);
    dest.writeInt(this.followedCount);
    dest.writeInt(this.followerCount);
    dest.writeInt(this.groupCount);
  }

  // endregion
}
