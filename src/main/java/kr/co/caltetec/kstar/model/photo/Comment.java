package kr.co.caltetec.kstar.model.photo;

import android.os.Parcel;
import android.os.Parcelable;

import kr.co.caltetec.kstar.model.KStarUser;
import kr.co.caltetec.kstar.model.Model;

/**
 * One comment of an article.
 */
public class Comment implements Model, Parcelable {
    public String id;
    public KStarUser writer;
    public String comment;
    public String createdAt;

    public Comment() {
    }

    @Override
    public String getUniqueID() {
        return id;
    }

    /**
     * The writer is merged in place when both copies have one.
     */
    @Override
    public void updateWithNewerModel(Model newer) {
        Comment n = (Comment) newer;
        comment = n.comment;
        createdAt = n.createdAt;
        if (writer != null && n.writer != null) {
            writer.updateWithNewerModel(n.writer);
        } else {
            writer = n.writer;
        }
    }

    protected Comment(Parcel in) {
        id = in.readString();
        writer = (KStarUser) in.readValue(KStarUser.class.getClassLoader());
        comment = in.readString();
        createdAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeValue(writer);
        dest.writeString(comment);
        dest.writeString(createdAt);
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
