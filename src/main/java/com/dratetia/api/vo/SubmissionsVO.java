package com.dratetia.api.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.dratetia.api.data.ActivityStreamItem;
import com.dratetia.api.data.ActivityStreamObject;
import com.dratetia.api.data.DropboxBasket;
import com.dratetia.api.data.DropboxMessage;
import com.dratetia.api.data.Exam;

import java.util.Comparator;

/**
 * A list entry of the submissions list that is either a section header, holding headerTitle, or
 * a dropbox basket with its latest activity; cellType tells which.
 *
 * Baskets are grouped by their state: graded (the latest activity is a grade), submitted (the
 * basket has a message or a submission activity) or not submitted.
 */
public class SubmissionsVO implements Parcelable {

	public static final int STATE_HEADER_CELL = 0;
	public static final int STATE_REGULAR_CELL = 1;

	public static final String HEADER_NOT_SUBMITTED = "Not Submitted";
	public static final String HEADER_SUBMITTED = "Submitted";
	public static final String HEADER_GRADED = "Graded";

	/**
	 * Course item content types of assessments (tests and quizzes), compared ignoring case.
	 */
	private static final String[] ASSESSMENT_CONTENT_TYPES = { "IQT", "EXAM", "QUIZ", "TEST", "ASSESSMENT" };

	public String courseItemContentType;
	public int cellType;
	public String headerTitle;

	private DropboxBasket dropboxBasket;
	private Exam exam;
	private DropboxMessage dropboxMessage;
	/** The two values of the joined ActivityStreamItem that are used (it is not Parcelable). */
	private long activityPostedTime;
	private String activityObjectType;

	public SubmissionsVO(String headerPath) {
		cellType = STATE_HEADER_CELL;
		headerTitle = headerPath;
	}

	/**
	 * Any of exam, activity and message may be null.
	 */
	public SubmissionsVO(DropboxBasket dropboxBasket, Exam exam, ActivityStreamItem activityStreamItem,
			DropboxMessage dropboxMessage) {
		cellType = STATE_REGULAR_CELL;
		this.dropboxBasket = dropboxBasket;
		this.exam = exam;
		this.dropboxMessage = dropboxMessage;
		if (activityStreamItem != null) {
			activityPostedTime = activityStreamItem.getPostedTimeLong();
			ActivityStreamObject object = activityStreamItem.getObject();
			activityObjectType = object != null ? object.getObjectType() : null;
		}
	}

	public static boolean isAssessmentContentType(String courseItemContentType) {
		if (courseItemContentType == null) {
			return false;
		}
		for (String type : ASSESSMENT_CONTENT_TYPES) {
			if (type.equalsIgnoreCase(courseItemContentType)) {
				return true;
			}
		}
		return false;
	}

	public boolean isAssessment() {
		return isAssessmentContentType(courseItemContentType);
	}

	public DropboxBasket getDropboxBasket() {
		return dropboxBasket;
	}

	/**
	 * The basket title for an item, the header text for a header.
	 */
	public String getTitle() {
		if (cellType == STATE_HEADER_CELL) {
			return headerTitle;
		}
		return dropboxBasket != null ? dropboxBasket.getTitle() : null;
	}

	/**
	 * The section key: a header's own title, or one of the HEADER_* values for an item.
	 */
	public String getHeaderPath() {
		if (cellType == STATE_HEADER_CELL) {
			return headerTitle;
		}
		switch (getSectionRank()) {
		case 2:
			return HEADER_GRADED;
		case 1:
			return HEADER_SUBMITTED;
		default:
			return HEADER_NOT_SUBMITTED;
		}
	}

	/**
	 * 0 = not submitted, 1 = submitted, 2 = graded. Sections are listed in this order.
	 */
	private int getSectionRank() {
		String objectType = activityObjectType != null ? activityObjectType.toLowerCase() : "";
		if (objectType.contains("grade")) {
			return 2;
		}
		if (objectType.contains("submission") || getMessageDate() > 0) {
			return 1;
		}
		return 0;
	}

	private long getMessageDate() {
		return dropboxMessage != null ? dropboxMessage.getDate() : 0;
	}

	/**
	 * The time of the latest activity or message, 0 when there is none.
	 */
	private long getLastActivityTime() {
		return Math.max(activityPostedTime, getMessageDate());
	}

	/**
	 * Orders items by section (not submitted, submitted, graded), so items with the same header
	 * path sit together; inside a section the latest activity comes first, then by title.
	 */
	public static class SubmissionsVOComparator implements Comparator<SubmissionsVO> {
		@Override
		public int compare(SubmissionsVO lhs, SubmissionsVO rhs) {
			int result = lhs.getSectionRank() - rhs.getSectionRank();
			if (result != 0) {
				return result;
			}
			long lhsTime = lhs.getLastActivityTime();
			long rhsTime = rhs.getLastActivityTime();
			if (lhsTime != rhsTime) {
				return lhsTime > rhsTime ? -1 : 1;
			}
			String lhsTitle = lhs.getTitle() != null ? lhs.getTitle() : "";
			String rhsTitle = rhs.getTitle() != null ? rhs.getTitle() : "";
			return lhsTitle.compareToIgnoreCase(rhsTitle);
		}
	}

	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	SubmissionsVO(Parcel parcel) {
		cellType = parcel.readInt();
		headerTitle = parcel.readString();
		courseItemContentType = parcel.readString();
		dropboxBasket = parcel.readParcelable(DropboxBasket.class.getClassLoader());
		exam = parcel.readParcelable(Exam.class.getClassLoader());
		dropboxMessage = parcel.readParcelable(DropboxMessage.class.getClassLoader());
		activityPostedTime = parcel.readLong();
		activityObjectType = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(cellType);
		dest.writeString(headerTitle);
		dest.writeString(courseItemContentType);
		dest.writeParcelable(dropboxBasket, flags);
		dest.writeParcelable(exam, flags);
		dest.writeParcelable(dropboxMessage, flags);
		dest.writeLong(activityPostedTime);
		dest.writeString(activityObjectType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SubmissionsVO> CREATOR = new Parcelable.Creator<SubmissionsVO>() {
		@Override
		public SubmissionsVO createFromParcel(Parcel source) {
			return new SubmissionsVO(source);
		}

		@Override
		public SubmissionsVO[] newArray(int size) {
			return new SubmissionsVO[size];
		}
	};
}
