/*
 * Pages a JSON list from a URL into an ArrayAdapter over Volley, using cursor keys returned by the
 * server. loadNext sends an INIT request when no key is held and a NEXT request with "next"
 * otherwise; loadPrev sends a PREV request with "prev" and falls back to loadNext when neither key
 * is set. A success listener and an error listener, made fresh for each request, parse the "list"
 * array into T through MemDB, update keys and end-of-list state, and report each stage to an
 * optional MPListableListener. mLoadLock and mIsLoading keep one request in flight, and refresh
 * cancels it, drops the keys and starts over.
 */
package kr.co.caltetec.kstar.timeline;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kr.co.caltetec.kstar.model.MemDB;
import kr.co.caltetec.kstar.model.Model;
import kr.co.caltetec.kstar.model.photo.RequestContext;
import kr.co.caltetec.kstar.network.CustomRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPListableAdapter<T extends Model & Parcelable> extends ArrayAdapter<T> {
    /**
     * Lets only one load run at a time: loadPrev/loadNext take it with tryLock and return at once
     * if it is busy. They release it when they return without sending a request; else it is
     * released in refresh and in the response listeners, always through a catch of
     * IllegalMonitorStateException, which ReentrantLock throws when the calling thread does not
     * hold it.
     */
    Lock mLoadLock = new ReentrantLock();
    
    /**
     * Callbacks for each stage of a load; filterItem returning true drops that item, and
     * transformResponse may replace the JSON before any field is read from it.
     */
    public static interface MPListableListener<T> {
        void onStartLoading(RequestType reqType);
        void onBeforeNotify(RequestType reqType, int itemCountAdded);
        void onAfterNotify(RequestType reqType);
        void onFinishLoading(RequestType reqType, boolean successful, int count);
        JSONObject transformResponse(RequestType reqType, JSONObject result);
        void onEndOfList();
        boolean filterItem(T item);
        void onFoundTotalCount(int totalCount);
        void onRequestFailure(RequestType reqType, Exception ex);
        void onRequestFailure(RequestType reqType, VolleyError error);
        void onEmptyList();
        void onListCleared();
    }
    /**
     * No-op defaults, so a listener overrides only what it needs: transformResponse passes the
     * response through unchanged and filterItem keeps every item.
     */
    public static class MPListableListenerHelper<T> implements MPListableListener<T> {
        public void onStartLoading(RequestType reqType) {}
        public void onBeforeNotify(RequestType reqType, int itemCountAdded) {}
        public void onAfterNotify(RequestType reqType) {}
        public void onFinishLoading(RequestType reqType, boolean successful, int count) {}
        public void onEndOfList() {}
        public JSONObject transformResponse(RequestType reqType, JSONObject result) { return result; }
        public boolean filterItem(T item) { return false; }
        public void onFoundTotalCount(int totalCount) {}
        public void onRequestFailure(RequestType reqType, Exception ex) {}
        public void onRequestFailure(RequestType reqType, VolleyError error) {}
        public void onEmptyList() {};
        public void onListCleared() {};
    }
    /**
     * INIT replaces the contents with the first page, PREV puts newer items on top, NEXT appends
     * the following page.
     */
    public static enum RequestType { INIT, PREV, NEXT };
    
    MPListableListener<T> mListener = null;
    Context mContext;
    RequestContext mRequestContext;
    CustomRequest mCurrentRequest = null;
    /**
     * Server cursors; while both keys are null, loadNext sends INIT and loadPrev defers to
     * loadNext.
     */
    String mUrl, mPrevKey = null, mNextKey = null;
    /**
     * Set when a NEXT or INIT response has no next key or an empty list; while it is set, loadNext
     * returns without sending a request.
     */
    boolean mNoMoreNext = false;
    boolean mIsLoading = false;
    boolean mRequestCountOnInit = false;
    Class<T> mClazz;
    /**
     * Filled only from an INIT response that carries "count" after setRequestCountOnInit(true).
     */
    Optional<Integer> mTotalCount = Optional.<Integer>absent();
    /**
     * Kind of the request in flight; the listeners read it when the response arrives to decide how
     * to merge.
     */
    RequestType mRequestType = null;
    
    public MPListableAdapter(Context ctx, RequestContext requestContext, String url, Class<T> clazz) {
        // Resource id 0 is passed because getView builds its own views.
        super(ctx, 0);
        mContext = ctx;
        mRequestContext = requestContext;
        mUrl = url;
        mClazz = clazz;
    }
    
    /**
     * Saves the URL, both keys, the two flags and the current items under fixed keys; mIsLoading,
     * mTotalCount and the listener are not saved.
     */
    public Bundle getSavedState() {
        Bundle b = new Bundle();
        b.putStringArray("strings", new String[] { mUrl, mPrevKey, mNextKey });
        b.putBooleanArray("booleans", new boolean[] { mNoMoreNext, mRequestCountOnInit });
        ArrayList<T> objects = new ArrayList<T>(getCount());
        for (int i = 0; i < getCount(); ++i) {
            objects.add(getItem(i));
        }
        b.putParcelableArrayList("objects", objects);
        return b;
    }
    /**
     * Expects a Bundle from getSavedState, since values are read by array position. Items are
     * appended to whatever the adapter already holds rather than replacing it.
     */
    public void setSavedState(Bundle b) {
        String[] strings = b.getStringArray("strings");
        mUrl = strings[0];
        mPrevKey = strings[1];
        mNextKey = strings[2];
        boolean[] booleans = b.getBooleanArray("booleans");
        mNoMoreNext = booleans[0];
        mRequestCountOnInit = booleans[1];
        ArrayList<T> objects = b.getParcelableArrayList("objects");
        addAll(objects);
    }
    
    public void setRequestCountOnInit(boolean shouldRequest) {
        mRequestCountOnInit = shouldRequest;
    }
    
    /**
     * Cancels the request in flight and releases the load lock if this thread holds it, so the
     * loadNext below can take it. With the keys cleared, loadNext sends INIT, and the old items
     * stay shown until that response clears them.
     */
    public void refresh() {
        synchronized (this) {
            if (mCurrentRequest != null) {
                mCurrentRequest.cancel();
                mCurrentRequest = null;
            }
            try {
                mLoadLock.unlock();
            } catch (IllegalMonitorStateException ignored) { }
        }
        // Reset because the cancelled request's listener may never run, and loadNext would
        // otherwise refuse to start.
        mIsLoading = false;
        mNoMoreNext = false;
        mRequestType = null;
        mNextKey = mPrevKey = null;
        loadNext();
    }
    
    public void setListableListener(MPListableListener<T> listener) {
        mListener = listener;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fallback view: shows each item's toString in a TextView and casts a recycled view to
        // TextView.
        if (convertView == null) {
            convertView = new TextView(mContext);
        }
        TextView tv = (TextView)convertView;
        tv.setText(getItem(position).toString());
        return convertView;
    }
    
    /**
     * True once any response has set a key or ended the list; an INIT with an empty list sets
     * mNoMoreNext, so it also counts as loaded.
     */
    public boolean hasBeenLoaded() {
        return mNoMoreNext || mPrevKey != null || mNextKey != null;
    }
    
    public void loadPrev() {
        if (!mLoadLock.tryLock())
            return;
        if (mIsLoading) {
            mLoadLock.unlock();
            return;
        }
        // Released before the handoff so the reentrant hold count stays at one; otherwise the
        // single unlock in the response listener would leave the lock held.
        if (mPrevKey == null && mNextKey == null) {
            mLoadLock.unlock();
            loadNext();
            return;
        }
        // From here the lock stays held until a response listener releases it.
        mIsLoading = true;
        mRequestType = RequestType.PREV;
        onStartLoading(mRequestType);
        CustomRequest req = new CustomRequest(Request.Method.GET, buildRequestUrlForNewer(), createListRequestSuccesListener(), createListRequestErrorListener());
        mCurrentRequest = req;
        mRequestContext.getRequestQueue().add(req);
    }
    
    public void loadNext() {
        if (!mLoadLock.tryLock())
            return;
        if (mIsLoading) {
            mLoadLock.unlock();
            return;
        }
        if (mNoMoreNext) {
            mLoadLock.unlock();
            return;
        }
        mIsLoading = true;
        // After refresh both keys are null, so INIT goes to buildRequestUrl; once INIT returns
        // next_key "abc", the next call sends NEXT with ?next=abc.
        if (mPrevKey == null && mNextKey == null) {
            mRequestType = RequestType.INIT;
            onStartLoading(mRequestType);
            onLoadInit();
            CustomRequest req = new CustomRequest(Request.Method.GET, buildRequestUrl(), createListRequestSuccesListener(), createListRequestErrorListener());
            mCurrentRequest = req;
            mRequestContext.getRequestQueue().add(req);
        } else {
            mRequestType = RequestType.NEXT;
            onStartLoading(mRequestType);
            CustomRequest req = new CustomRequest(Request.Method.GET, buildRequestUrlForLoadMore(), createListRequestSuccesListener(), createListRequestErrorListener());
            mCurrentRequest = req;
            mRequestContext.getRequestQueue().add(req);
        }
    }
    
    /**
     * Hook for subclasses, run after onStartLoading and before the INIT request is built and
     * queued.
     */
    protected void onLoadInit() { }

    /**
     * Asks the server for a total on the first page: "/list" becomes "/list?count=1"; otherwise
     * mUrl is sent as is.
     */
    protected String buildRequestUrl() {
        String s;
        if (mRequestCountOnInit) {
            Uri.Builder b = Uri.parse(mUrl).buildUpon();
            b.appendQueryParameter("count", "1");
            s = b.build().toString();
        } else {
            s = mUrl;
        }
        return s;
    }
    
    /**
     * Used by loadPrev; Uri.Builder encodes the key as a query value.
     */
    protected String buildRequestUrlForNewer() {
        Uri.Builder b = Uri.parse(mUrl).buildUpon();
        b.appendQueryParameter("prev", mPrevKey);
        return b.build().toString();
    }
    
    protected String buildRequestUrlForLoadMore() {
        Uri.Builder b = Uri.parse(mUrl).buildUpon();
        b.appendQueryParameter("next", mNextKey);
        return b.build().toString();
    }
    
    /**
     * Builds the error listener for each request; it reports the failure, clears mIsLoading and
     * releases the load lock so the same page can be requested again.
     */
    protected Response.ErrorListener createListRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                // A failed INIT empties the list, so items from before a refresh are not left
                // showing.
                if (mRequestType == RequestType.INIT) {
                    clear();
                    notifyDataSetInvalidated();
                    onListCleared();
                }
                ErrorUtil.handleVolleyError(err);
                mIsLoading = false;
                onRequestFailure(mRequestType, err);
                onFinishLoading(mRequestType, false, 0);
                try {
                    mLoadLock.unlock();
                } catch (IllegalMonitorStateException ignored) { }
            }
        };
    }
    
    /**
     * Builds the success listener for each request; it merges the parsed page into the adapter
     * according to mRequestType.
     */
    protected Response.Listener<JSONObject> createListRequestSuccesListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject res) {
                synchronized (this) {
                    if (mListener != null) {
                        res = mListener.transformResponse(mRequestType, res);
                    }
                    // optJSONArray gives null when "list" is missing or not an array.
                    final JSONArray list = res.optJSONArray("list");
                    // A JSON null key counts as absent, as a missing one does.
                    final String nextKey = res.isNull("next_key") ? null : res.optString("next_key");
                    final String prevKey = res.isNull("prev_key") ? null : res.optString("prev_key");
                    if (mRequestType == RequestType.INIT && mRequestCountOnInit) {
                        // A missing or non-numeric "count" yields -1, which is not reported.
                        int totalCount = res.optInt("count", -1);
                        if (totalCount != -1) {
                            mTotalCount = Optional.of(totalCount);
                            onFoundTotalCount(totalCount);
                        }
                    }
                    // The INIT clear runs even when the page turns out empty, so a refresh to an
                    // empty result leaves an empty list.
                    if (mRequestType == RequestType.INIT) {
                        clear();
                        notifyDataSetInvalidated();
                        onListCleared();
                    }
                    if (list != null && list.length() > 0) {
                        switch(mRequestType) {
                        case INIT:
                            mNextKey = nextKey;
                            mPrevKey = prevKey;
                            if (mNextKey == null || mNextKey.length() == 0) {
                                mNoMoreNext = true;
                                if (mListener != null)
                                    mListener.onEndOfList();
                            }
                            break;
                        case NEXT:
                            mNextKey = nextKey;
                            if (nextKey == null || nextKey.isEmpty()) {
                                mNoMoreNext = true;
                                if (mListener != null) { mListener.onEndOfList(); }
                            }
                            break;
                        // PREV moves only the prev key; next-page state is left as it was.
                        case PREV:
                            mPrevKey = prevKey;
                            break;
                        }
                    } else if (list != null) {
                        if (mRequestType == RequestType.NEXT) {
                            mNoMoreNext = true;
                            if (mListener != null) {
                                mListener.onEndOfList();
                            }
                        }
                        else if (mRequestType == RequestType.INIT) {
                            mNoMoreNext = true;
                            onEmptyList();
                        }
                    }

                    // Keys, the INIT clear and end-of-list are applied before parsing, so they
                    // stay changed even if parsing fails below. A response without a list, such
                    // as an error body, leaves the keys and end-of-list alone and fails in the
                    // parse, so the same page can be asked for again.
                    try {
                        try {
                            ArrayList<T> dataList = new ArrayList<T>(list.length());
                            for (int i = 0; i < list.length(); ++i) {
                                // A list element that is not a JSON object throws here and is
                                // caught below as a failed load.
                                JSONObject obj = (JSONObject) list.get(i);
                                T item = MemDB.getInstance().readValue(obj, mClazz);
                                if (mListener != null) {
                                    if (!mListener.filterItem(item)) {
                                        dataList.add(item);
                                    }
                                } else {
                                    dataList.add(item);
                                }
                            }

                            switch (mRequestType) {
                                case PREV:
                                    // newer items go on top, keeping their order
                                    Collections.reverse(dataList);
                                    for (T item : dataList) {
                                        MPListableAdapter.this.insert(item, 0);
                                    }
                                    break;
                                default:
                                    addAll(dataList);
                                    break;
                            }
                            if (mListener != null) {
                                // The count passed is after filtering, so it can be smaller than
                                // the server's list.
                                mListener.onBeforeNotify(mRequestType, dataList.size());
                            }
                            notifyDataSetChanged();
                            if (mListener != null) {
                                mListener.onAfterNotify(mRequestType);
                            }
                            onFinishLoading(mRequestType, true, dataList.size());
                        } catch (Exception ex) {
                            ErrorUtil.handleUnexpectedException(ex);
                            onRequestFailure(mRequestType, ex);
                            onFinishLoading(mRequestType, false, 0);
                        }
                    } finally {
                        // Runs after success and after a failed parse alike, so a bad response
                        // never blocks later loads.
                        mIsLoading = false;
                        mCurrentRequest = null;
                        try {
                            mLoadLock.unlock();
                        } catch (IllegalMonitorStateException ignored) { }
                    }
                }
            }
        };
    }
    
    /**
     * Protected hooks forward to the listener when one is set; subclasses may override them to
     * react first.
     */
    protected void onRequestFailure(RequestType reqType, Exception ex) {
        if (mListener != null) mListener.onRequestFailure(reqType, ex);
    }
    
    protected void onRequestFailure(RequestType reqType, VolleyError error) {
        if (mListener != null) mListener.onRequestFailure(reqType, error);
    }
    
    protected void onListCleared() {
        if (mListener != null) mListener.onListCleared();
    }
    
    protected void onFoundTotalCount(int totalCount) {
        if (mListener != null) mListener.onFoundTotalCount(totalCount);
    }
    
    protected void onStartLoading(RequestType reqType) {
        if (mListener != null) mListener.onStartLoading(reqType);
    }
    
    protected void onFinishLoading(RequestType reqType, boolean successful, int count) {
        if (mListener != null) mListener.onFinishLoading(reqType, successful, count);
    }
    
    protected void onEmptyList() {
        if (mListener != null) mListener.onEmptyList();
    }
    
    /**
     * Absent until an INIT response with a count has arrived.
     */
    public Optional<Integer> getTotalCount() { return mTotalCount; }
    
    /**
     * Affects only later requests; the keys are kept, so call refresh to start over from the new
     * URL.
     */
    public void setUrl(String url) {
        mUrl = url;
    }
    
    /**
     * True stops loadNext from sending requests; false lets it page again from the current next
     * key.
     */
    public void _setNoMore(boolean b) { mNoMoreNext = b; }
}
