package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;
import com.tack.android.util.QueryArgs;

/**
 * A person's profile ("data" of the profile reply). The user itself is stored in the User table;
 * the Profile row refers to it by the user's affinity id.
 */
public class Profile implements Parcelable {

	private User user;
	private ProfileRules profileRules;
	private String aboutMe;
	private String skype;
	private String phone;
	private String website;
	private String degree;
	private String program;
	private String concentration;
	private String jobTitle;
	private String employer;

	public Profile() {
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public ProfileRules getProfileRules() {
		return profileRules;
	}

	public void setProfileRules(ProfileRules profileRules) {
		this.profileRules = profileRules;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}

	public String getSkype() {
		return skype;
	}

	public void setSkype(String skype) {
		this.skype = skype;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getDegree() {
		return degree;
	}

	public void setDegree(String degree) {
		this.degree = degree;
	}

	public String getProgram() {
		return program;
	}

	public void setProgram(String program) {
		this.program = program;
	}

	public String getConcentration() {
		return concentration;
	}

	public void setConcentration(String concentration) {
		this.concentration = concentration;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getEmployer() {
		return employer;
	}

	public void setEmployer(String employer) {
		this.employer = employer;
	}

	/**
	 * Column names as created by PearsonAPIDatabase (including the spelling of ABOUT_ME).
	 */
	public interface ProfileColumns {
		String PROFILE_SHARE_AUTHOR_ID = "profileShareAuthorId";
		String PROFILE_ABOUT_ME = "profileAbooutMe";
		String PROFILE_SKYPE = "profileSkype";
		String PROFILE_PHONE = "profilePhone";
		String PROFILE_WEBSITE = "profileWebsite";
		String PROFILE_DEGREE = "profileDegree";
		String PROFILE_PROGRAM = "profileProgram";
		String PROFILE_CONCENTRATION = "profileConcentration";
		String PROFILE_JOB_TITLE = "profileJobTitle";
		String PROFILE_EMPLOYER = "profileEmployer";
		String PROFILE_NOTIFICATIONS = "profileNotifications";
		String PROFILE_PROFILE_IS_SHARED = "profileProfileIsShared";
		String PROFILE_STATUS_IS_SHARED = "profileStatusIsShared";
	}

	public static class ProfileContract implements BaseColumns, ProfileColumns {

		public static final String TABLE_NAME = "Profile";
		public static final String CONTENT_PATH = "profile";
		public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api." + CONTENT_PATH;
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api." + CONTENT_PATH;

		public static final String[] ALL_COLUMNS = {
			_ID,
			PROFILE_SHARE_AUTHOR_ID,
			PROFILE_ABOUT_ME,
			PROFILE_SKYPE,
			PROFILE_PHONE,
			PROFILE_WEBSITE,
			PROFILE_DEGREE,
			PROFILE_PROGRAM,
			PROFILE_CONCENTRATION,
			PROFILE_JOB_TITLE,
			PROFILE_EMPLOYER,
			PROFILE_NOTIFICATIONS,
			PROFILE_PROFILE_IS_SHARED,
			PROFILE_STATUS_IS_SHARED
		};

		/**
		 * _ID is aliased back to its bare name so that getColumnIndex(_ID) still finds the profile's
		 * id after the join. The User columns let User.UserContract.fromCursor read the user from
		 * the same row.
		 */
		public static final String[] ALL_COLUMNS_JOIN = {
			TABLE_NAME + "." + _ID + " AS " + _ID,
			TABLE_NAME + "." + PROFILE_SHARE_AUTHOR_ID,
			TABLE_NAME + "." + PROFILE_ABOUT_ME,
			TABLE_NAME + "." + PROFILE_SKYPE,
			TABLE_NAME + "." + PROFILE_PHONE,
			TABLE_NAME + "." + PROFILE_WEBSITE,
			TABLE_NAME + "." + PROFILE_DEGREE,
			TABLE_NAME + "." + PROFILE_PROGRAM,
			TABLE_NAME + "." + PROFILE_CONCENTRATION,
			TABLE_NAME + "." + PROFILE_JOB_TITLE,
			TABLE_NAME + "." + PROFILE_EMPLOYER,
			TABLE_NAME + "." + PROFILE_NOTIFICATIONS,
			TABLE_NAME + "." + PROFILE_PROFILE_IS_SHARED,
			TABLE_NAME + "." + PROFILE_STATUS_IS_SHARED,

			"User.userId",
			"User.affinityId",
			"User.avatar",
			"User.firstname",
			"User.lastname",
			"User.sharingCount",
			"User.followedCount",
			"User.followerCount",
			"User.groupCount",
			"User.roleType",
			"User.username",
			"User.email",
			"User.clientString"
		};

		/**
		 * LEFT OUTER JOIN keeps a profile whose user is not stored (e.g. the private stub saved on a
		 * 403); its User columns come back null.
		 */
		private static final String JOIN_TABLES = TABLE_NAME +
				" LEFT OUTER JOIN User ON (" +
				TABLE_NAME + "." + PROFILE_SHARE_AUTHOR_ID + " = User.affinityId)";

		/**
		 * Keyed by the user's affinity id. Missing rules are written as not shared.
		 */
		public static ContentValues getContentValues(Profile profile) {
			ContentValues cv = new ContentValues();
			cv.put(PROFILE_SHARE_AUTHOR_ID, profile.user != null ? profile.user.getAffinityId() : null);
			cv.put(PROFILE_ABOUT_ME, profile.aboutMe);
			cv.put(PROFILE_SKYPE, profile.skype);
			cv.put(PROFILE_PHONE, profile.phone);
			cv.put(PROFILE_WEBSITE, profile.website);
			cv.put(PROFILE_DEGREE, profile.degree);
			cv.put(PROFILE_PROGRAM, profile.program);
			cv.put(PROFILE_CONCENTRATION, profile.concentration);
			cv.put(PROFILE_JOB_TITLE, profile.jobTitle);
			cv.put(PROFILE_EMPLOYER, profile.employer);
			boolean profileShared = profile.profileRules != null && profile.profileRules.isProfileIsShared();
			boolean statusShared = profile.profileRules != null && profile.profileRules.isStatusIsShared();
			cv.put(PROFILE_PROFILE_IS_SHARED, profileShared ? 1 : 0);
			cv.put(PROFILE_STATUS_IS_SHARED, statusShared ? 1 : 0);
			return cv;
		}

		/**
		 * Expects a row of the User join (buildJoinQuery). The user and the rules are always
		 * built; a user with no stored row gets at least the profile's affinity id.
		 */
		public static Profile fromCursor(Cursor cursor) {
			Profile profile = new Profile();
			String shareAuthorId = cursor.getString(cursor.getColumnIndex(PROFILE_SHARE_AUTHOR_ID));
			profile.aboutMe = cursor.getString(cursor.getColumnIndex(PROFILE_ABOUT_ME));
			profile.skype = cursor.getString(cursor.getColumnIndex(PROFILE_SKYPE));
			profile.phone = cursor.getString(cursor.getColumnIndex(PROFILE_PHONE));
			profile.website = cursor.getString(cursor.getColumnIndex(PROFILE_WEBSITE));
			profile.degree = cursor.getString(cursor.getColumnIndex(PROFILE_DEGREE));
			profile.program = cursor.getString(cursor.getColumnIndex(PROFILE_PROGRAM));
			profile.concentration = cursor.getString(cursor.getColumnIndex(PROFILE_CONCENTRATION));
			profile.jobTitle = cursor.getString(cursor.getColumnIndex(PROFILE_JOB_TITLE));
			profile.employer = cursor.getString(cursor.getColumnIndex(PROFILE_EMPLOYER));

			ProfileRules rules = new ProfileRules();
			rules.setProfileIsShared(cursor.getInt(cursor.getColumnIndex(PROFILE_PROFILE_IS_SHARED)) == 1);
			rules.setStatusIsShared(cursor.getInt(cursor.getColumnIndex(PROFILE_STATUS_IS_SHARED)) == 1);
			profile.profileRules = rules;

			User user = User.UserContract.fromCursor(cursor);
			if (user.getAffinityId() == null) {
				user.setAffinityId(shareAuthorId);
			}
			profile.user = user;
			return profile;
		}

		/**
		 * selection is inserted as given; its values must be bound through the query's
		 * selectionArgs.
		 */
		public static String buildJoinQuery(String selection) {
			return SQLiteQueryBuilder.buildQueryString(true, JOIN_TABLES, ALL_COLUMNS_JOIN, selection, null, null, null, null);
		}

		/**
		 * The persona id goes both into the URI query parameter, which tells the data service
		 * whose profile to fetch, and into the selection argument.
		 */
		public static QueryArgs queryArgsForPersonaId(String personaId) {
			Uri uri = CONTENT_URI.buildUpon().appendQueryParameter(PROFILE_SHARE_AUTHOR_ID, personaId).build();
			return new QueryArgs(uri, ALL_COLUMNS_JOIN, TABLE_NAME + "." + PROFILE_SHARE_AUTHOR_ID + "=?", new String[] { personaId }, null);
		}
	}

	/**
	 * Must read in the order writeToParcel writes. User and rules are nested Parcelables and may
	 * be null.
	 */
	public Profile(Parcel parcel) {
		aboutMe = parcel.readString();
		skype = parcel.readString();
		phone = parcel.readString();
		website = parcel.readString();
		degree = parcel.readString();
		program = parcel.readString();
		concentration = parcel.readString();
		jobTitle = parcel.readString();
		employer = parcel.readString();
		user = parcel.readParcelable(User.class.getClassLoader());
		profileRules = parcel.readParcelable(ProfileRules.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(aboutMe);
		dest.writeString(skype);
		dest.writeString(phone);
		dest.writeString(website);
		dest.writeString(degree);
		dest.writeString(program);
		dest.writeString(concentration);
		dest.writeString(jobTitle);
		dest.writeString(employer);
		dest.writeParcelable(user, flags);
		dest.writeParcelable(profileRules, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
		public Profile createFromParcel(Parcel in) {
			return new Profile(in);
		}

		public Profile[] newArray(int size) {
			return new Profile[size];
		}
	};
}
