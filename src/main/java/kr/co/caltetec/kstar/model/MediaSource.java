/*
 * Holds one post from an outside service, passes it between components as a Parcelable, and turns
 * its stored integer accountType into an AccountType constant. That constant carries the service's
 * icon resources. It also chooses both the localized "from service" label and how launchApp opens
 * the post with an ACTION_VIEW intent. The Parcel constructor and writeToParcel must read and
 * write the fields in the same order.
 */
package kr.co.caltetec.kstar.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;

public class MediaSource implements Model, Parcelable
{
    /**
     * Returned by getUniqueID, so MemDB caches MediaSource instances under this value.
     */
    public String id;
    /**
     * Raw numeric type code, decoded by getAccountType on each call; any value that fromValue does
     * not match reads as Fansome.
     */
    public int accountType;
    public String sourceId;
    public String screenName;
    public int articleId;
    public String link;
    public String profileImage;

    public MediaSource() {
    }

    /**
     * Each constant carries its numeric code and two drawable IDs; constants built with the
     * one-argument constructor get 0 for both marks.
     */
    public enum AccountType {
        Fansome(0),
        Instagram(1, R.drawable.timeline_ic_instagram, R.drawable.op_ic_instagram),
        Twitter(2, R.drawable.timeline_ic_twitter, R.drawable.op_ic_twitter),
        Facebook(3),
        Youtube(4, R.drawable.timeline_ic_youtube, R.drawable.op_ic_youtube),
        Weibo(5);

        int type;
        int timelineMarkResId;
        int detailMarkResId;

        /**
         * The mapping is a literal switch and not a lookup on the type field, so a new constant
         * also needs a case here; 0 and any unmatched code such as -1 or 9 all return Fansome.
         */
        public static AccountType fromValue(int type) {
            AccountType ret = Fansome;
            switch (type) {
                case 1:
                    ret = Instagram;
                    break;

                case 2:
                    ret = Twitter;
                    break;

                case 3:
                    ret = Facebook;
                    break;

                case 4:
                    ret = Youtube;
                    break;

                case 5:
                    ret = Weibo;
                    break;
            }

            return ret;
        }

        AccountType(int type, int timelineMarkResId, int detailMarkResId) {
            this.type = type;
            this.timelineMarkResId = timelineMarkResId;
            this.detailMarkResId = detailMarkResId;
        }

        AccountType(int type) {
            this(type, 0, 0);
        }

        public int getTimelineMarkResId() {
            return timelineMarkResId;
        }
        public int getDetailMarkResId() {
            return detailMarkResId;
        }

        public int getTypeInt() {
            return type;
        }
    }

    public AccountType getAccountType() {
        return AccountType.fromValue(accountType);
    }

    @Override
    public String getUniqueID() {
        return id;
    }

    /**
     * Left empty, so when MemDB reads a MediaSource whose ID is already cached, the cached
     * instance keeps its old fields and the newly parsed values are dropped.
     */
    @Override
    public void updateWithNewerModel(Model newer) {
    }

    /**
     * Reads id, accountType, sourceId, screenName, articleId, link and profileImage in exactly the
     * order writeToParcel writes them; the two sides must change together or fields land in the
     * wrong members.
     */
    protected MediaSource(Parcel in) {
        id = in.readString();
        accountType = in.readInt();
        sourceId = in.readString();
        screenName = in.readString();
        articleId = in.readInt();
        link = in.readString();
        profileImage = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(accountType);
        dest.writeString(sourceId);
        dest.writeString(screenName);
        dest.writeInt(articleId);
        dest.writeString(link);
        dest.writeString(profileImage);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<MediaSource> CREATOR = new Parcelable.Creator<MediaSource>() {
        @Override
        public MediaSource createFromParcel(Parcel in) {
            return new MediaSource(in);
        }

        @Override
        public MediaSource[] newArray(int size) {
            return new MediaSource[size];
        }
    };

    /**
     * Returns an empty string, not null, for Fansome; every other type formats its service name
     * into the photo_detail_view_from_other_app string.
     */
    public String getLinkToSourceText() {
        // Resources come from the application singleton, so this works without a Context argument.
        Resources r = KStarApplication.getInstance().getResources();
        String serviceName;
        switch (getAccountType()) {
            case Instagram:
                serviceName = r.getString(R.string.service_name_instagram);
                break;

            case Twitter:
                serviceName = r.getString(R.string.service_name_twitter);
                break;

            case Youtube:
                serviceName = r.getString(R.string.service_name_youtube);
                break;

            case Weibo:
                serviceName = r.getString(R.string.service_name_weibo);
                break;

            case Facebook:
                serviceName = r.getString(R.string.service_name_facebook);
                break;

            default:
                return "";
        }

        return r.getString(R.string.photo_detail_view_from_other_app, serviceName);
    }

    /**
     * Only Instagram, Twitter and Youtube open anything; the other types fall through without
     * effect.
     */
    public void launchApp(Context context) {

        switch (getAccountType()) {
            case Instagram:
                // Opens the stored link as given, with no fallback; with a null link nothing
                // happens.
                if (link != null) {
                    String url = link;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                }
                break;

            case Twitter:
                // Tries the Twitter app scheme with sourceId first; any Exception thrown while
                // starting it switches to the web status page built from screenName and sourceId.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("twitter://status?status_id=" + sourceId));
                    context.startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://twitter.com/" + screenName + "/status/" + sourceId));
                    context.startActivity(intent);
                }
                break;

            case Youtube:
                // Tries the YouTube app scheme with sourceId; only ActivityNotFoundException,
                // meaning no app handles the scheme, switches to the web watch page for the same
                // sourceId.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("vnd.youtube:" + sourceId));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.youtube.com/watch?v=" + sourceId));
                    context.startActivity(intent);
                }
                break;

            // Facebook, Weibo and Fansome are listed explicitly but launch nothing.
            case Facebook:
                break;

            case Weibo:
                break;

            case Fansome:
                break;
        }
    }
}
