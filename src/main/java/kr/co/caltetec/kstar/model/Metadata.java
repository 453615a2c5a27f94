package kr.co.caltetec.kstar.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the media metadata kinds; Media.MetadataDeserializer picks the subclass from "type".
 */
public abstract class Metadata implements Parcelable {
    public String type;

    public Metadata() {
    }

    /**
     * Reads what writeToParcel writes; subclasses read their own fields after this.
     */
    protected Metadata(Parcel in) {
        type = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
    }
}
