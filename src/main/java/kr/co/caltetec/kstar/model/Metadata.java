package kr.co.caltetec.kstar.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the media metadata kinds; Media.MetadataDeserializer picks the subclass from "type". A
 * plain ObjectMapper, as the tester screen uses, builds this class itself.
 */
public class Metadata implements Parcelable {
    public Metadata() {
    }

    /**
     * Reads what writeToParcel writes (nothing); subclasses read their own fields after this.
     */
    protected Metadata(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
