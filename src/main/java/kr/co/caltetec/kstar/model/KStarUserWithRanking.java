/*
 * Adds a score and a rank to a user, with factories for an error row and for holder entries, which
 * are told apart by an id prefix. Both extra fields travel after the base fields in a Parcel and
 * are copied in updateWithNewerModel.
 */
package kr.co.caltetec.kstar.model;

import android.os.Parcel;
import android.os.Parcelable;

import kr.co.caltetec.kstar.Util;

public class KStarUserWithRanking extends KStarUser {

    public int score;

    public int rank;

    public KStarUserWithRanking() {

    }

    public static final KStarUserWithRanking errorRanker() {
        KStarUserWithRanking r = new KStarUserWithRanking();
        // A score and rank of -1 mark both as unknown; the ranking view holder shows a negative
        // rank as a dash.
        r.score = -1;
        r.rank = -1;
        r.nickname = "-";
        r.id = Util.createRandomLocalIdentifier();
        r.profileImage = null;

        return r;
    }

    protected KStarUserWithRanking(Parcel in) {
        super(in);

        score = in.readInt();
        rank = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<KStarUserWithRanking> CREATOR = new Parcelable.Creator<KStarUserWithRanking>() {
        @Override
        public KStarUserWithRanking createFromParcel(Parcel in) {
            return new KStarUserWithRanking(in);
        }

        @Override
        public KStarUserWithRanking[] newArray(int size) {
            return new KStarUserWithRanking[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(score);
        dest.writeInt(rank);
    }

    private static int mHolderIndex = -1000;
    private static String kUserRankingHolderPrefix = "KStarUserRankingHolder";

    public boolean isHolder;

    public static KStarUserWithRanking createHolder() {
        KStarUserWithRanking c = new KStarUserWithRanking();
        // Each call takes the next index downward, so the first id is the prefix followed by -1000
        // and the next by -1001.
        c.id = kUserRankingHolderPrefix + (mHolderIndex--);

        return c;
    }

    public boolean isHolder() {
        // Checks the id prefix, not the isHolder field, and needs a non-null id.
        return id.startsWith(kUserRankingHolderPrefix);
    }

    public void updateWithNewerModel(Model newer) {
        super.updateWithNewerModel(newer);

        KStarUserWithRanking n = (KStarUserWithRanking) newer;
        this.score = n.score;
        this.rank = n.rank;
    }

}
