/*
 * Carries a lighter notification payload that passes between components as a Parcelable. It builds
 * the sender's profile image URL from a caller-given host and senderImage.fileName. It also strips
 * the brace markers from the message to give plain notification text. updateWithNewerModel is
 * empty, so a MemDB merge leaves the cached instance unchanged.
 */
package kr.co.caltetec.kstar.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class PartialNews implements Model,
        Parcelable {

    public String id;
    public String senderId;
    public String senderNick;
    public Media senderImage;
    public String photoId;
    public String comment;
    public String message;

    public PartialNews() {
        super();
    }

    /**
     * Field order must match writeToParcel; senderImage goes through readValue, so a null written
     * by writeValue survives the round trip.
     */
    protected PartialNews(Parcel in) {
        id = in.readString();
        senderId = in.readString();
        senderNick = in.readString();
        senderImage = (Media)in.readValue(Media.class.getClassLoader());
        photoId = in.readString();
        comment = in.readString();
        message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(senderId);
        dest.writeString(senderNick);
        dest.writeValue(senderImage);
        dest.writeString(photoId);
        dest.writeString(comment);
        dest.writeString(message);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<PartialNews> CREATOR = new Parcelable.Creator<PartialNews>() {
        @Override
        public PartialNews createFromParcel(Parcel in) {
            return new PartialNews(in);
        }

        @Override
        public PartialNews[] newArray(int size) {
            return new PartialNews[size];
        }
    };

    @Override
    public String getUniqueID() {
        return id;
    }

    @Override
    public void updateWithNewerModel(Model newer) {
    }

    /**
     * Returns an empty string rather than null when there is no image; otherwise any path already
     * in host is replaced by senderImage.fileName.
     */
    public String getProfileImageLink(String host) {
        String s;

        if (senderImage == null) {
            s = "";
        } else {
            Uri.Builder b = Uri.parse(host).buildUpon();
            b.path(senderImage.fileName);
            s = b.build().toString();
        }

        return s;
    }

    public String getNotificationText() {
        // Removes every brace character, so "{Kim} liked" becomes "Kim liked"; a null message
        // stays null.
        return (message == null) ? null : message.replace("{", "").replace("}", "");
    }
}
