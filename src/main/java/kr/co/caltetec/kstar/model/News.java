/*
 * Models one notification entry whose fields are filled by Jackson. MemDB merges newer copies into
 * it in place through updateWithNewerModel, and it passes between components as a Parcelable. It
 * supplies the display text, built from a message with brace-marked parts and an optional quoted
 * comment. markAsRead flips the read flag, propagates the change through MemDB so views showing
 * the same news are notified, then posts the read mark to the server through the shared Volley
 * queue.
 */
package kr.co.caltetec.kstar.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.model.photo.Comment;
import kr.co.caltetec.kstar.network.CustomRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;

import org.json.JSONObject;

public class News implements Model,
        Parcelable {
    public String id;
    public KStarUser lastActionUser;
    public int objectType;
    public int objectId;
    public Article article;
    public Comment comment;
    public String message;
    public boolean isChecked;
    public String createdAt;

    public News() {
        super();
    }

    @Override
    public String getUniqueID() {
        return id;
    }

    /**
     * The cast requires newer to be a News, which MemDB's per-class buckets provide. Scalars and
     * message are overwritten, while id stays unchanged. A nested user, article or comment present
     * on both sides is merged into the existing object, so references held elsewhere see the
     * change; it is cleared when newer lacks it and adopted when only newer has it.
     */
    @Override
    public void updateWithNewerModel(Model newer) {
        News n = (News)newer;

        objectType = n.objectType;
        objectId = n.objectId;
        isChecked = n.isChecked;
        createdAt = n.createdAt;

        if (lastActionUser != null) {
            if (n.lastActionUser != null) {
                lastActionUser.updateWithNewerModel(n.lastActionUser);
            } else {
                lastActionUser = null;
            }
        } else {
            lastActionUser = n.lastActionUser;
        }

        if (article != null) {
            if (n.article != null) {
                article.updateWithNewerModel(n.article);
            } else {
                article = null;
            }
        } else {
            article = n.article;
        }

        if (comment != null) {
            if (n.comment != null) {
                comment.updateWithNewerModel(n.comment);
            } else {
                comment = null;
            }
        } else {
            comment = n.comment;
        }

        message = n.message;
    }

    /**
     * Reads in the same order writeToParcel writes; the nested objects go through readValue with
     * their own class loaders, so a null written by writeValue comes back as null.
     */
    protected News(Parcel in) {
        id = in.readString();
        objectType = in.readInt();
        objectId = in.readInt();
        isChecked = in.readByte() != 0;
        createdAt = in.readString();
        lastActionUser = (KStarUser)in.readValue(KStarUser.class.getClassLoader());
        article = (Article)in.readValue(Article.class.getClassLoader());
        comment = (Comment)in.readValue(Comment.class.getClassLoader());
        message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(objectType);
        dest.writeInt(objectId);
        // Stored as 1 or 0 because the constructor reads it back with a non-zero test.
        dest.writeByte((byte)(isChecked ? 1 : 0));
        dest.writeString(createdAt);
        dest.writeValue(lastActionUser);
        dest.writeValue(article);
        dest.writeValue(comment);
        dest.writeString(message);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };

    /**
     * Returns null when there is no message; otherwise the message, brace delimiters and color go
     * to Util.buildColoredTextReplacing.
     */
    public SpannableStringBuilder getMainText(int color) {
        SpannableStringBuilder ret = null;

        if (message != null) {
            ret = Util.buildColoredTextReplacing(message, '{', '}', color, true);
        }
        
        return ret;
    }

    public String getSubText() {
        // Wraps the comment text in curly double quotes; null when there is no comment, which
        // NewsViewHolder uses to hide its sub-text view.
        return (comment != null) ? ("\u201c" + comment.comment + "\u201d") : null;
    }

    /**
     * The flag flip and MemDB update happen only while unread, so listeners fire at most once; the
     * POST is sent on every call whatever the state. The success response is ignored and errors go
     * to ErrorUtil.
     */
    public void markAsRead() {
        if (!isChecked) {
            isChecked = true;
            // Pushes the change into the cached instance and fires its listeners, so other views
            // bound to this news can redraw as read.
            MemDB.getInstance().updateWithObject(this);
        }

        CustomRequest req = new CustomRequest(
                Request.Method.POST,
                FansomeUri.getNewsMarkAsRead(id),

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorUtil.handleVolleyError(error);
                    }
                });

        RequestContextManager.getRequestContext().getRequestQueue().add(req);
    }
}
