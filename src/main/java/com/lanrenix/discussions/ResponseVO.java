package com.lanrenix.discussions;

import android.os.Parcel;
import android.os.Parcelable;

import com.dratetia.api.data.DiscussionResponse;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * This is a "View Object" class. Simple container with all necessary information to render a
 * single cell in the Discussion's response tree.
 */
public class ResponseVO implements Parcelable {
    DiscussionResponse response;

    int unreadResponses = 0;
    int totalResponses = 0;
    int instResponses = 0;
    int userResponses = 0;

    // the most recent post date for this node
    long mostRecentPostDate = -1;

    // indicates whether this node's children are visible in the tree UI
    boolean expanded;
    int level;

    TreeMap<Long, DiscussionResponse> children;
    // orders negative keys (unsent posts, -time of posting) after all others, the oldest first
    Comparator<Long> mChildrenComparator = new Comparator<Long>() {
        @Override
        public int compare(Long lhs, Long rhs) {
            return ((lhs < 0) != (rhs < 0)) ? ((lhs < 0) ? 1 : -1) : (lhs < 0 ? rhs.compareTo(lhs) : lhs.compareTo(rhs));
        }
    };
    boolean hasFetchedAttachments;

    // always true for objects restored from a parcel
    boolean hasBeenCounted;

    // DEFAULT CONSTRUCTOR
    public ResponseVO() {
        children = new TreeMap<>(mChildrenComparator);
    }


    // PARCELER

    private ResponseVO(Parcel parcel) {
        children = new TreeMap<>(mChildrenComparator);

        // Read order must match writeToParcel field for field.
        response = parcel.readParcelable(DiscussionResponse.class.getClassLoader());
        unreadResponses = parcel.readInt();
        totalResponses = parcel.readInt();
        instResponses = parcel.readInt();
        userResponses = parcel.readInt();
        mostRecentPostDate = parcel.readLong();
        expanded = parcel.readByte() == 1;
        level = parcel.readInt();
        hasFetchedAttachments = parcel.readByte() == 1;
        // we set hasBeenCounted as true for objects recreated with serialization
        hasBeenCounted = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // children and hasBeenCounted are not written. A restored object has an empty children map
        // and hasBeenCounted true.
        dest.writeParcelable(response, flags);
        dest.writeInt(unreadResponses);
        dest.writeInt(totalResponses);
        dest.writeInt(instResponses);
        dest.writeInt(userResponses);
        dest.writeLong(mostRecentPostDate);
        dest.writeByte((byte) (expanded ? 1 : 0));
        dest.writeInt(level);
        dest.writeByte((byte) (hasFetchedAttachments ? 1 : 0));
    }

    public static final Parcelable.Creator<ResponseVO> CREATOR
            = new Parcelable.Creator<ResponseVO>() {

        @Override
        public ResponseVO createFromParcel(Parcel source) {
            return new ResponseVO(source);
        }

        @Override
        public ResponseVO[] newArray(int size) {
            // A negative size yields an empty array instead of throwing.
            return new ResponseVO[Math.max(size, 0)];
        }
    };
}
