/*
 * Holds one posted article: its author, celeb, main media, preview image, external media sources,
 * like and comment counters and timestamps. It builds image URLs from the preview or media file
 * names. updateDoesLike and increaseCommentCount change the counters and then hand this instance
 * to the shared MemDB store. updateWithNewerModel merges a newer copy into this instance field by
 * field. Articles move between Android components as Parcelables, so the parcel constructor must
 * read fields in exactly the order writeToParcel writes them. Equality and hashing depend only on
 * id, and createHolder makes placeholder articles whose ids isHolder recognizes.
 */
package kr.co.caltetec.kstar.model.photo;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.KStarUser;
import kr.co.caltetec.kstar.model.Media;
import kr.co.caltetec.kstar.model.MediaSource;
import kr.co.caltetec.kstar.model.MemDB;
import kr.co.caltetec.kstar.model.Model;
import kr.co.caltetec.kstar.model.celeb.Celeb;

public class Article implements Model, Parcelable {

    public String id;
    public KStarUser author;
    public Celeb celeb;
    public Media media;
    public String content;

    public Media preview;
    public List<MediaSource> mediaSources;

    public int likesCount;
    public int commentsCount;

    public boolean doesLike;
    public int accountType;

    public String createdAt;
    public String updatedAt;

    public Article() {
    }

    /**
     * Java deserialization hook that restores fields with default deserialization and adds no
     * further steps.
     */
    private void readObject(ObjectInputStream s)
            throws IOException, ClassNotFoundException {
        s.defaultReadObject();

    }

    /**
     * Keeps every part of baseUrl except its path, which is replaced by the preview's file name.
     * For example, base host h with preview file name pics/1.jpg gives a URL on host h with path
     * pics/1.jpg. preview must be set.
     */
    public String getPhotoLink(String baseUrl) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.path(preview.fileName);
        return builder.build().toString();
    }

    @Override
    public String toString() {
        return this.id;
    }

    @Override
    public String getUniqueID() {
        return id;
    }

    /**
     * Delegates to the preview, so preview must be non-null.
     */
    public float getMediaAspectRatio() {
        return preview.getImageRatio();
    }

    /**
     * The first entry is treated as the main source; a null or empty list yields null rather than
     * an exception.
     */
    public MediaSource getMainMediaSource() {
        if (mediaSources != null && mediaSources.size() > 0) {
            return mediaSources.get(0);
        } else {
            return null;
        }
    }

    /**
     * True only when media exists and its content type is video/youtube, compared without regard
     * to case.
     */
    public boolean containsYoutubeVideo() {
        return (media != null && media.contentType.equalsIgnoreCase("video/youtube"));
    }

    /**
     * Null or empty content falls back to the celeb's name, so celeb must be set in that case.
     */
    public String getDescription() {
        if (content != null && content.length() > 0) {
            return content;
        } else {
            return celeb.name;
        }
    }

    /**
     * Changes likesCount only when the like state actually flips: true to false decrements and
     * false to true increments. Passing the current state leaves the count as it is, so repeated
     * taps do not double count. MemDB is notified either way.
     */
    public void updateDoesLike(boolean doesLike) {
        if (this.doesLike && !doesLike) {
            likesCount--;
        } else if (!this.doesLike && doesLike) {
            likesCount++;
        }
        this.doesLike = doesLike;

        notifyUpdated();
    }

    /**
     * Adds cnt to the stored count; a negative cnt lowers it.
     */
    public void increaseCommentCount(int cnt) {
        commentsCount += cnt;
        notifyUpdated();
    }

    /**
     * Hands this instance to the MemDB singleton's updateWithObject so the shared store sees the
     * new counters.
     */
    private void notifyUpdated() {
        MemDB.getInstance().updateWithObject(this);
    }


    // Parcelable

    protected Article(Parcel in) {
        // Parcel data is read strictly in sequence. Every read here must match writeToParcel in
        // type and order, or all later fields are misread.
        id = in.readString();
        content = in.readString();
        preview = (Media) in.readValue(Media.class.getClassLoader());
        author = (KStarUser) in.readValue(KStarUser.class.getClassLoader());
        celeb = (Celeb) in.readValue(Celeb.class.getClassLoader());
        likesCount = in.readInt();
        commentsCount = in.readInt();
        doesLike = in.readByte() != 0;
        accountType = in.readInt();
        media = (Media) in.readValue(Media.class.getClassLoader());
        // The marker byte tells a null list (0x00) apart from a present list, which may be empty
        // (0x01). This matches the byte that writeToParcel writes before the list.
        if (in.readByte() == 0x01) {
            mediaSources = new ArrayList<MediaSource>();
            in.readList(mediaSources, MediaSource.class.getClassLoader());
        } else {
            mediaSources = null;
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
        // writeValue records the runtime type of each nested object, including null, so readValue
        // with the matching class loader can rebuild it.
        dest.writeString(id);
        dest.writeString(content);
        dest.writeValue(preview);
        dest.writeValue(author);
        dest.writeValue(celeb);
        dest.writeInt(likesCount);
        dest.writeInt(commentsCount);
        dest.writeByte((byte) (doesLike ? 0x01 : 0x00));
        dest.writeInt(accountType);
        dest.writeValue(media);
        // A null list is written as the single 0x00 marker with no list data following it.
        if (mediaSources == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mediaSources);
        }
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
    }

    /**
     * Required by Parcelable; Android uses it to rebuild Articles and Article arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * The cast requires an Article argument. Nested objects that already exist are updated in
     * place, so other references to them see the new values; when a field here is null, the newer
     * object's reference is adopted instead. id, accountType, mediaSources and the timestamps are
     * not copied.
     */
    @Override
    public void updateWithNewerModel(Model model) {
        Article newer = (Article) model;
        this.content = newer.content;
        if (this.preview != null) {
            this.preview.updateWithNewerModel(newer.preview);
        } else {
            this.preview = newer.preview;
        }
        if (this.author != null) {
            this.author.updateWithNewerModel(newer.author);
        } else {
            this.author = newer.author;
        }
        if (this.celeb != null) {
            this.celeb.updateWithNewerModel(newer.celeb);
        } else {
            this.celeb = newer.celeb;
        }
        if (this.media != null) {
            this.media.updateWithNewerModel(newer.media);
        } else {
            this.media = newer.media;
        }
        this.likesCount = newer.likesCount;
        this.commentsCount = newer.commentsCount;
        this.doesLike = newer.doesLike;
    }

    /**
     * Uses only id, matching equals; a null id hashes to 31 (31 * 1 + 0).
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Two articles with equal ids are equal whatever their other fields hold, and two articles
     * with null ids are also equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Article))
            return false;
        Article other = (Article) obj;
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
     * Sizes the preview image for the given view through Util; the one-argument overload passes a
     * null override policy.
     */
    public String getResizedPhotoLink(ImageView imageView, LocalData.ImageRequestPolicy overridePolicy) {
        return Util.getResizedPhotoLink(this.preview.fileName, imageView, overridePolicy);
    }

    /**
     * Loads the full preview URL on the image server host, not a resized one, with the app's
     * default photo display options.
     */
    public void loadImage(ImageView imageView) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(getPhotoLink(AppConfig.IMAGE_SERVER_HOST), imageView, KStarApplication.getInstance().getDefaultImageDisplayOptionsForPhoto());
    }


    /**
     * Decremented on each createHolder call, so placeholder ids are unique within the process: the
     * first is KStarUserRankingHolder-1000, the next KStarUserRankingHolder-1001.
     */
    private static int mHolderIndex = -1000;
    private static String kPhotoHolderPrefix = "KStarUserRankingHolder";

    static public Article createHolder() {
        Article c = new Article();
        c.id = kPhotoHolderPrefix + (mHolderIndex--);
        return c;
    }

    /**
     * Recognizes ids made by createHolder by their prefix; id must be non-null.
     */
    public boolean isHolder() {
        return id.startsWith(kPhotoHolderPrefix);
    }

    /**
     * Uses the main media's file name, unlike the other link builders, which use preview.
     */
    public String getOriginalPhotoLink() {
        return Util.getFullUrl(media.fileName, AppConfig.IMAGE_SERVER_HOST);
    }

}
