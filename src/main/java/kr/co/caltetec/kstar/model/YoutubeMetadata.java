/*
 * Carries a YouTube item's video id, title, description, duration and publish time on top of the
 * base Metadata. These fields move through an Android Parcel: writeToParcel writes the base fields
 * first and then these five, and the Parcel constructor, reached through CREATOR, reads them back
 * in that same order.
 */
package kr.co.caltetec.kstar.model;

import android.os.Parcel;
import android.os.Parcelable;

public class YoutubeMetadata extends Metadata {
    public String videoId;
    public String title;
    public String description;
    public int duration;
    public String publishedAt;

    public YoutubeMetadata() {
        super();
    }

    public static final Parcelable.Creator<YoutubeMetadata> CREATOR = new Parcelable.Creator<YoutubeMetadata>() {
        @Override
        public YoutubeMetadata createFromParcel(Parcel in) {
            return new YoutubeMetadata(in);
        }

        @Override
        public YoutubeMetadata[] newArray(int size) {
            return new YoutubeMetadata[size];
        }
    };

    /**
     * Must read super first and then each field in exactly the order writeToParcel writes it; a
     * Parcel has no field names, so any mismatch shifts every later value.
     */
    protected YoutubeMetadata(Parcel in) {
        super(in);
        videoId = in.readString();
        title = in.readString();
        description = in.readString();
        duration = in.readInt();
        publishedAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(duration);
        dest.writeString(publishedAt);
    }
}
