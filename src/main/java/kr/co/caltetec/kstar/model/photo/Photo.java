/*
 * Photo is a Parcelable post model holding content, an image, author, celeb, counts, a like flag
 * and a media list, with identity based only on id. Changes to likes or comments update the counts
 * and then hand the object to MemDB. Newer server copies are merged in through
 * updateWithNewerModel. Parceling writes and reads fields in one fixed order. Placeholder photos
 * get ids from a shared prefix plus a decreasing counter, and isHolder recognises them.
 */
package kr.co.caltetec.kstar.model.photo;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.ImageFile;
import kr.co.caltetec.kstar.model.KStarUser;
import kr.co.caltetec.kstar.model.Media;
import kr.co.caltetec.kstar.model.MemDB;
import kr.co.caltetec.kstar.model.Model;
import kr.co.caltetec.kstar.model.celeb.Celeb;

public class Photo implements Model, Parcelable {

    /**
     * Each createHolder call takes the current value and then decrements it, so holder ids never
     * repeat within a process. For example, the first id is the prefix plus "-1000" and the next
     * is the prefix plus "-1001".
     */
    private static int mHolderIndex = -1000;
    private static String kPhotoHolderPrefix = "KStarUserRankingHolder";

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    public List<Media> media;

    public String id;
    public String content;
    public ImageFile image;
    public KStarUser author;
    public Celeb celeb;
    public int likesCount;
    public int commentsCount;
    public boolean doesLike;
    public int accountType;
    public String createdAt;
    public String updatedAt;

    public Photo() {

    }

    private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }

    /**
     * Uri.Builder.path replaces any path already in host with the image file name, so host should
     * be a bare server address; image must be non-null.
     */
    public String getPhotoLink(String host) {
        Uri.Builder builder = Uri.parse(host).buildUpon();
        builder.path(image.fileName);
        return builder.build().toString();
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public String getUniqueID() {
        return id;
    }

    public float getImageRatio() {
        return image.getImageRatio();
    }

    /**
     * Returns the first media entry, or null when the list is null or empty, so callers must check
     * for null.
     */
    public Media getMainMedia() {
        Media ret = null;
        if (media != null && media.size() > 0)  {
            ret = media.get(0);
        }

        return ret;
    }

    public boolean containsVideo() {
        Media media = getMainMedia();
        return media != null && media.getAccountType() == Media.AccountType.Youtube;
    }

    /**
     * Falls back to the celeb's name when content is null or empty, which requires celeb to be set
     * in that case.
     */
    public String getDescription() {
        String ret = content;

        if ((ret == null) || (ret.length() <= 0))   {
            ret = celeb.name;
        }

        return ret;
    }

    /**
     * The count changes only when the flag actually flips, so repeating the same call is harmless.
     * For example, doesLike=true with 5 likes becomes 4 after updateDoesLike(false), and a second
     * false call leaves it at 4.
     */
    public void updateDoesLike(boolean doesLike) {
        if ( this.doesLike && !doesLike )
        {
            --this.likesCount;
        }
        else if ( !this.doesLike && doesLike )
        {
            ++this.likesCount;
        }

        this.doesLike = doesLike;

        notifyUpdated();
    }

    /**
     * A negative increaseValue lowers the count, and nothing stops it from going below zero.
     */
    public void increaseCommentCount(int increaseValue) {
        commentsCount += increaseValue;

        notifyUpdated();
    }

    private void notifyUpdated() {
        MemDB.getInstance().updateWithObject(this);
    }

    /**
     * The read order must match writeToParcel field for field, or every later field is read from
     * the wrong bytes.
     */
    protected Photo(Parcel in) {
        id = in.readString();
        content = in.readString();
        image = (ImageFile) in.readValue(ImageFile.class.getClassLoader());
        author = (KStarUser) in.readValue(KStarUser.class.getClassLoader());
        celeb = (Celeb) in.readValue(Celeb.class.getClassLoader());
        likesCount = in.readInt();
        commentsCount = in.readInt();
        doesLike = in.readByte() != 0;
        accountType = in.readInt();

        // A leading flag byte tells a null media list apart from an empty one, so null survives
        // the round trip.
        if (in.readByte() == 0x01) {
            media = new ArrayList<Media>();
            in.readList(media, Media.class.getClassLoader());
        } else {
            media = null;
        }

        createdAt = in.readString();
        updatedAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(content);
        dest.writeValue(image);
        dest.writeValue(author);
        dest.writeValue(celeb);
        dest.writeInt(likesCount);
        dest.writeInt(commentsCount);
        dest.writeByte((byte) (doesLike ? 0x01 : 0x00));
        dest.writeInt(accountType);

        if (media == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(media);
        }

        dest.writeString(createdAt);
        dest.writeString(updatedAt);
    }

    /**
     * Nested image, author and celeb objects are merged in place when present, so references held
     * elsewhere stay valid. The fields id, accountType, media, createdAt and updatedAt keep their
     * old values. Passing a non-Photo model throws ClassCastException.
     */
    @Override
    public void updateWithNewerModel(Model newerModel) {
        Photo newer = (Photo)newerModel;

        content = newer.content;

        if (image != null) {
            image.updateWithNewerModel(newer.image);
        } else {
            image = newer.image;
        }

        if (author != null) {
            author.updateWithNewerModel(newer.author);
        } else {
            author = newer.author;
        }

        if (celeb != null) {
            celeb.updateWithNewerModel(newer.celeb);
        } else {
            celeb = newer.celeb;
        }

        likesCount = newer.likesCount;
        commentsCount = newer.commentsCount;
        doesLike = newer.doesLike;
    }

    /**
     * Only id feeds the hash, matching equals, so two Photo instances with the same id collapse in
     * hash-based collections.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Photo))
            return false;
        Photo other = (Photo) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    public String getResizedPhotoLink(ImageView imageView) {
        return getResizedPhotoLink(imageView, null);
    }

    /**
     * A null policy is passed straight through to Util, which decides how to size the link from
     * the file name and the view.
     */
    public String getResizedPhotoLink(ImageView imageView, LocalData.ImageRequestPolicy policy) {
        return Util.getResizedPhotoLink(image.fileName, imageView, policy);
    }

    /**
     * Always loads the full-size link from the configured image server, not the resized one.
     */
    public void loadImage(ImageView imageView) {
        ImageLoader.getInstance().displayImage(getPhotoLink(AppConfig.IMAGE_SERVER_HOST), imageView,
                KStarApplication.getInstance().getDefaultImageDisplayOptionsForPhoto());
    }

    public static Photo createHolder() {
        Photo photo = new Photo();

        photo.id = kPhotoHolderPrefix + mHolderIndex--;

        return photo;
    }

    /**
     * Throws NullPointerException when id is null, as it is for a Photo made with the no-argument
     * constructor before id is set.
     */
    public boolean isHolder() {
        return id.startsWith(kPhotoHolderPrefix);
    }
}
