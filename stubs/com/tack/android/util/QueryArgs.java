// Stand-in for the Tack Mobile support library (com.tack.android), which no registry serves:
// only the members this app calls.
package com.tack.android.util;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The arguments of one ContentResolver query, kept together so they can be passed around and
 * put into a Bundle. Any field but {@link #uri} may be null.
 */
public class QueryArgs implements Parcelable {

    public Uri uri;
    public String[] projection;
    public String selection;
    public String[] selectionArgs;
    public String sortOrder;

    public QueryArgs(Uri uri, String[] projection, String selection, String[] selectionArgs,
                     String sortOrder) {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    /** Copies all five arguments; the arrays are copied too. */
    public QueryArgs(QueryArgs other) {
        this(other.uri,
                other.projection == null ? null : other.projection.clone(),
                other.selection,
                other.selectionArgs == null ? null : other.selectionArgs.clone(),
                other.sortOrder);
    }

    private QueryArgs(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        projection = in.createStringArray();
        selection = in.readString();
        selectionArgs = in.createStringArray();
        sortOrder = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeStringArray(projection);
        dest.writeString(selection);
        dest.writeStringArray(selectionArgs);
        dest.writeString(sortOrder);
    }

    public static final Parcelable.Creator<QueryArgs> CREATOR = new Parcelable.Creator<QueryArgs>() {
        @Override
        public QueryArgs createFromParcel(Parcel in) {
            return new QueryArgs(in);
        }

        @Override
        public QueryArgs[] newArray(int size) {
            return new QueryArgs[size];
        }
    };
}
