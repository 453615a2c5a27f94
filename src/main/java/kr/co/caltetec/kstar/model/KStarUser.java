/*
 * Holds a user's profile fields and counters, builds links to the profile image and loads it into
 * views, and carries the user across Parcels. getUniqueID returns id, which updateWithNewerModel
 * leaves unchanged while it copies the other fields from a newer copy, so an object already held
 * elsewhere is refreshed in place. updateNewsCount stores the new count and then hands this object
 * to MemDB.
 */
package kr.co.caltetec.kstar.model;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.LocalData;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;

public class KStarUser implements Model, Parcelable {

    public String id;

    public String nickname;

    public String message;

    public Media profileImage;

    public int postingCount;
    public int likeCount;
    public int newsCount;

    public KStarUser() {
    }

    @Override
    public String getUniqueID() {
        return id;
    }

    public String getProfileImageLink(String host) {
        // With no profile image the result is the empty string; otherwise any path already in host
        // is replaced by fileName, not appended to.
        String path;
        if (profileImage == null) {
            path = "";
        } else {
            Uri.Builder builder = Uri.parse(host).buildUpon();
            builder.path(profileImage.fileName);
            path = builder.build().toString();
        }

        return path;
    }

    public void loadProfileImage(ImageView imageView) {
        loadProfileImage(imageView, KStarApplication.getInstance().getResources().getDrawable(R.drawable.profile_mypic), null);
    }

    public void loadProfileImage(ImageView imageView, Drawable unavailableDrawable, LocalData.ImageRequestPolicy overridePolicy) {
        if (profileImage != null) {
            ImageLoader.getInstance().displayImage(Util.getResizedPhotoLink(profileImage.fileName, imageView, overridePolicy), imageView);
        } else {
            // Passing a null URI first lets the loader drop the view's pending request, so a load
            // started for an earlier user cannot later replace the placeholder set on the next
            // line.
            ImageLoader.getInstance().displayImage(null, imageView);
            imageView.setImageDrawable(unavailableDrawable);
        }
    }

    public boolean hasProfileImage() {
        return (profileImage != null);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected KStarUser(Parcel in) {
        id = in.readString();
        nickname = in.readString();
        message = in.readString();
        profileImage = (Media) in.readValue(Media.class.getClassLoader());
        postingCount = in.readInt();
        likeCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<KStarUser> CREATOR = new Parcelable.Creator<KStarUser>() {
        @Override
        public KStarUser createFromParcel(Parcel in) {
            return new KStarUser(in);
        }

        @Override
        public KStarUser[] newArray(int size) {
            return new KStarUser[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(nickname);
        dest.writeString(message);
        dest.writeValue(profileImage);
        dest.writeInt(postingCount);
        dest.writeInt(likeCount);
    }

    public void updateWithNewerModel(Model newer) {
        // Throws ClassCastException unless newer is a KStarUser; id is never overwritten.
        KStarUser n = (KStarUser) newer;
        this.nickname = n.nickname;
        this.message = n.message;

        // An existing Media object is updated in place rather than swapped, so holders of that
        // reference see the new values; it is dropped only when the newer copy has none.
        if (this.profileImage != null) {
            if (n.profileImage == null) {
                this.profileImage = null;
            } else {
                this.profileImage.updateWithNewerModel(n.profileImage);
            }
        } else {
            this.profileImage = n.profileImage;
        }

        this.likeCount = n.likeCount;
        this.postingCount = n.postingCount;
    }

    public void updateNewsCount(int newCount) {
        newsCount = newCount;

        MemDB.getInstance().updateWithObject(this);
    }
}
