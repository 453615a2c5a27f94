/*
 * Models a celebrity with ranking, follower and image data, identified and compared only by its
 * id. Instances travel between Android components as Parcels, so writeToParcel and the Parcel
 * constructor must keep the same field order. updateWithNewerModel refreshes an instance in place
 * and raises a ranking-changed event when rank or score moves. updateIsFollowing pushes follow
 * changes into the shared MemDB store, and createHolder makes placeholder entries whose ids carry
 * a fixed prefix that isHolder checks.
 */
package kr.co.caltetec.kstar.model.celeb;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Optional;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import kr.co.caltetec.kstar.model.KStarUserWithRanking;
import kr.co.caltetec.kstar.model.LocalEventManager;
import kr.co.caltetec.kstar.model.Media;
import kr.co.caltetec.kstar.model.MemDB;
import kr.co.caltetec.kstar.model.Model;

public class Celeb implements Model, Parcelable {
    private final static String kCelebHolderPrefix = "CelebHolder";
    /**
     * Shared by all holders; createHolder counts it down so each holder in the process gets a
     * distinct id, for example CelebHolder-1000 then CelebHolder-1001.
     */
    private static int mHolderIndex = -1000;
    public String id;
    public String name;
    public String description;
    public List<Media> profileImages;
    public List<Media> coverImages;
    public int score;
    public int rank;
    public int updown; // 순위 변동
    public int myrank; // 나의 랭킹이 아님. 이 셀럽에 대한 나의 랭킹.
    public boolean isFollowing;
    public int numFollowers;
    public int numPhotos;
    public int numUsers; // 등록된 전체 유저 수.
    public KStarUserWithRanking firstRanker;
    public KStarUserWithRanking myRanking;

    public Celeb() {
        this(true);
    }

    public Celeb(boolean reg) {
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    /**
     * Hashes only id so it agrees with equals; celebs with the same id land in the same bucket
     * whatever their other fields hold.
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
        if (getClass() != obj.getClass())
            return false;
        Celeb other = (Celeb) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public String getUniqueID() {
        return id;
    }

    /**
     * Replaces the path of host with the first profile image's fileName, keeping host's scheme and
     * authority; returns null if profileImages is null or empty or building fails, since every
     * exception is swallowed.
     */
    public String getMainPhotoLink(String host)
    {
        String s = null;
        try {
            Uri.Builder b = Uri.parse(host).buildUpon();
            b.path(profileImages.get(0).fileName);
            s = b.build().toString();
        }
        catch(Exception e)
        {}
        return s;
    }

    /**
     * Works like getMainPhotoLink but uses the first cover image.
     */
    public String getCoverPhotoLink(String host)
    {
        String s = null;
        try {
            Uri.Builder b = Uri.parse(host).buildUpon();
            b.path(coverImages.get(0).fileName);
            s = b.build().toString();
        }
        catch(Exception e)
        {}
        return s;
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls cannot drift the count; for
     * example isFollowing false with numFollowers 10 and following true gives 11, and then the
     * updated object is written to MemDB.
     */
    public void updateIsFollowing(boolean following)
    {
        if(following != isFollowing) {
            isFollowing = following;
            numFollowers += following ? 1 : -1;
            MemDB.getInstance().updateWithObject(this);
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them; the two image lists are created
     * empty first because readList appends into an existing list.
     */
    protected Celeb(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        profileImages = new ArrayList<Media>();
        in.readList(profileImages, Media.class.getClassLoader());
        coverImages = new ArrayList<Media>();
        in.readList(coverImages, Media.class.getClassLoader());
        score = in.readInt();
        rank = in.readInt();
        updown = in.readInt();
        myrank = in.readInt();
        isFollowing = in.readByte() != 0x00;
        numFollowers = in.readInt();
        numPhotos = in.readInt();
        firstRanker = (KStarUserWithRanking) in.readValue(KStarUserWithRanking.class.getClassLoader());
        myRanking = (KStarUserWithRanking) in.readValue(KStarUserWithRanking.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeList(profileImages);
        dest.writeList(coverImages);
        dest.writeInt(score);
        dest.writeInt(rank);
        dest.writeInt(updown);
        dest.writeInt(myrank);
        dest.writeByte((byte) (isFollowing ? 0x01 : 0x00));
        dest.writeInt(numFollowers);
        dest.writeInt(numPhotos);
        dest.writeValue(firstRanker);
        dest.writeValue(myRanking);
    }

    public static final Parcelable.Creator<Celeb> CREATOR = new Parcelable.Creator<Celeb>() {
        @Override
        public Celeb createFromParcel(Parcel in) {
            return new Celeb(in);
        }

        @Override
        public Celeb[] newArray(int size) {
            return new Celeb[size];
        }
    };

    @Override
    public void updateWithNewerModel(Model newer) {
        Celeb n = (Celeb) newer;
        name = n.name;
        description = n.description;
        profileImages = n.profileImages;
        coverImages = n.coverImages;
        // Computed before the overwrite below, since afterwards rank and score already equal the
        // new values; for example rank 3 to 2, or score 120 to 130, fires the event.
        boolean rankChanged = rank != n.rank || score != n.score;
        score = n.score;
        rank = n.rank;
        updown = n.updown;
        myrank = n.myrank;
        isFollowing = n.isFollowing;
        numFollowers = n.numFollowers;
        numPhotos = n.numPhotos;
        numUsers = n.numUsers;
        // An existing ranker object is updated in place so references to it stay current; only
        // when none exists is newer's object adopted.
        if(firstRanker != null)
            firstRanker.updateWithNewerModel(n.firstRanker);
        else
            firstRanker = n.firstRanker;
        if(myRanking != null)
            myRanking.updateWithNewerModel(n.myRanking);
        else
            myRanking = n.myRanking;

        if(rankChanged)
            LocalEventManager.notifyCelebRankingChanged();
    }

    public boolean isHolder() {
        return id.startsWith(kCelebHolderPrefix);
    }

    public static Celeb createHolder(String name)
    {
        Celeb c = new Celeb(false);
        c.id = kCelebHolderPrefix + (mHolderIndex--);
        c.name = name;
        return c;
    }

    public Optional<KStarUserWithRanking> getFirstRanker() {
        return Optional.fromNullable(firstRanker);
    }

    public Optional<KStarUserWithRanking> getMyRank() {
        return Optional.fromNullable(myRanking);
    }
}
