/*
 * Keeps one shared in-memory instance per model class and unique ID. JSON parsed with Jackson is
 * merged into any live object that already has the same ID, so every holder sees the same object.
 * Change listeners registered per object are told about each merge. Models and listeners are both
 * held through WeakReferences, so an entry lapses once nothing else holds its target, and dead
 * listener references are pruned during notify and unregister. createInstance must run before
 * getInstance returns anything but null.
 */
package kr.co.caltetec.kstar.model;

import android.content.Context;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MemDB {
    /**
     * Set only by createInstance; a second call replaces the whole cache and drops every cached
     * model and listener.
     */
    private static MemDB mInstance = null;
    /**
     * Maps class name to unique ID to a weak reference on the canonical instance; buckets are
     * created lazily through registerModel.
     */
    Map<String, Map<String, WeakReference<? extends Model>>> mDB = new HashMap<>();

    // modelID -> uniqueID -> WeakReference(change listener)
    Map<String, Map<String, List<WeakReference<OnDataChangeListener>>>> mListeners =
            new HashMap<>();

    /**
     * Configured once in the constructor to ignore unknown JSON properties and to use Media's
     * deserialization module.
     */
    ObjectMapper mMapper;
    Context mContext;

    public static void createInstance(Context ctx) {
        mInstance = new MemDB(ctx);
    }

    public static MemDB getInstance() {
        return mInstance;
    }

    private MemDB(Context ctx) {
        mMapper = new ObjectMapper();
        mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mMapper.registerModule(Media.getDeserializationModule());
        mContext = ctx;
    }

    /**
     * Idempotent; the model bucket and the listener bucket are always added together, so both maps
     * gain the same class-name keys.
     */
    public void registerModel(Class<? extends Model> clazz) {
        String name = clazz.getName();
        if (!mDB.containsKey(name)) {
            Map<String, WeakReference<? extends Model>> bucket = new HashMap<>();
            Map<String, List<WeakReference<OnDataChangeListener>>> listenerBucket = new HashMap<>();
            mDB.put(name, bucket);
            mListeners.put(name, listenerBucket);
        }
    }

    /**
     * Registers the class on first use, so callers never get a null bucket.
     */
    private Map<String, WeakReference<? extends Model>> getBucket(Class<? extends Model> clazz) {
        String name = clazz.getName();

        Map<String, WeakReference<? extends Model>> bucket = mDB.get(name);
        if (bucket == null) {
            registerModel(clazz);
            bucket = mDB.get(name);
        }

        return bucket;
    }

    public <T extends Model> T readValue(JSONObject jsonObject,
                            Class<T> clazz) throws JsonParseException, JsonMappingException, IOException {
        return readValue(jsonObject.toString(), clazz);
    }

    /**
     * Parsing always builds a fresh object. If a live instance with the same ID exists, the fresh
     * one is merged into it, that instance's listeners are notified, and the old instance is
     * returned. Reading ID 7 twice therefore yields the same object both times, so callers must
     * use the return value.
     */
    public <T extends Model> T readValue(String jsonString,
                                           Class<T> clazz) throws JsonParseException, JsonMappingException, IOException {
        Map<String, WeakReference<? extends Model>> bucket = getBucket(clazz);
        T obj = mMapper.readValue(jsonString, clazz);
        String id = obj.getUniqueID();

        WeakReference<? extends Model> weakOriginal = bucket.get(id);
        // A reference that the collector has cleared counts as absent, and the fresh object then
        // takes over the entry.
        T original = (weakOriginal == null) ? null : (T)weakOriginal.get();
        if (original == null) {
            // Only a weak reference is stored, so the cache alone never keeps a model alive.
            bucket.put(id, new WeakReference<Model>(obj));
        } else {
            original.updateWithNewerModel(obj);
            notifyDataUpdated(original);
            obj = original;
        }

        return obj;
    }

    /**
     * Pushes an object's state into the cached instance and notifies its listeners; the item may
     * be the cached instance itself, as in News.markAsRead, and the merge then copies it onto
     * itself. An item with no entry is not added, and an entry whose referent is gone gets no
     * update or notify.
     */
    public void updateWithObject(Model item) {
        Map<String, WeakReference<? extends Model>> bucket = getBucket(item.getClass());
        String id = item.getUniqueID();

        WeakReference<? extends Model> ref = bucket.get(id);
        if (ref != null) {
            Model original = bucket.get(id).get();
            if (original != null) {
                original.updateWithNewerModel(item);
                notifyDataUpdated(original);
            }
        } else {
            bucket.remove(id);
        }
    }

    /**
     * Returns null both for an ID never read and for one whose instance was collected; unlike
     * readValue it never creates an entry.
     */
    public Model getValue(Class<? extends Model> clazz, String id) {
        Map<String, WeakReference<? extends Model>> bucket = getBucket(clazz);

        WeakReference<? extends Model> instInMem = bucket.get(id);
        return (instInMem != null) ? instInMem.get() : null;
    }

    /**
     * Listeners are found by the item's runtime class name and unique ID and called synchronously
     * in registration order; cleared references are removed during the same pass.
     */
    public <T extends Model> void notifyDataUpdated(final T item) {
        Map<String, List<WeakReference<OnDataChangeListener>>> modelListeners =
                mListeners.get(item.getClass().getName());
        if (modelListeners != null) {
            List<WeakReference<OnDataChangeListener>> objectListeners =
                    modelListeners.get(item.getUniqueID());
            if (objectListeners != null) {
                Iterator<WeakReference<OnDataChangeListener>> it = objectListeners.iterator();
                while (it.hasNext()) {
                    WeakReference<OnDataChangeListener> weakListener = it.next();
                    OnDataChangeListener listener = weakListener.get();
                    if (listener == null) {
                        it.remove();
                    } else {
                        listener.onDataChanged(item);
                    }
                }
            }
        }
    }

    public interface OnDataChangeListener {
        public <T extends Model> void onDataChanged(T item);
    }

    /**
     * Duplicates are not checked, so registering one listener twice for an item makes it fire
     * twice per notify. The listener is held weakly, so the caller must keep its own strong
     * reference or notifications silently stop.
     */
    public void registerOnDataChangeListener(OnDataChangeListener listener, Model item) {
        String name = item.getClass().getName();

        Map<String, List<WeakReference<OnDataChangeListener>>> listenerBucket = mListeners.get(name);
        if (listenerBucket == null) {
            registerModel(item.getClass());
            listenerBucket = mListeners.get(name);
        }

        List<WeakReference<OnDataChangeListener>> listeners =
                listenerBucket.get(item.getUniqueID());
        if (listeners == null) {
            listeners = new ArrayList<WeakReference<OnDataChangeListener>>();
            listenerBucket.put(item.getUniqueID(), listeners);
        }

        listeners.add(new WeakReference<OnDataChangeListener>(listener));
    }

    /**
     * Removes every entry for this listener, matched by identity, along with any cleared
     * references, and drops the ID key once its list is empty.
     */
    public void unregisterOnDataChangeListener(Model item, OnDataChangeListener listener) {
        List<WeakReference<OnDataChangeListener>> l =
                mListeners.get(item.getClass().getName()).get(item.getUniqueID());

        if (l != null) {
            for (Iterator<WeakReference<OnDataChangeListener>> ii = l.iterator(); ii.hasNext();) {
                WeakReference<OnDataChangeListener> wl = ii.next();
                if (wl.get() == null || wl.get() == listener) {
                    ii.remove();
                }
            }

            if (l.size() == 0) {
                mListeners.get(item.getClass().getName()).remove(item.getUniqueID());
            }
        }
    }

    /**
     * Detaches the listener from every item of every model class, pruning cleared references and
     * empty ID lists; the per-class buckets themselves stay.
     */
    public void unregisterOnDataChangeListener(OnDataChangeListener listener) {
        Iterator<Map.Entry<String, Map<String, List<WeakReference<OnDataChangeListener>>>>> it =
                mListeners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Map<String, List<WeakReference<OnDataChangeListener>>>> pairs = it.next();
            Map<String, List<WeakReference<OnDataChangeListener>>> bucket = pairs.getValue();

            Iterator<Map.Entry<String, List<WeakReference<OnDataChangeListener>>>> itBucket =
                    bucket.entrySet().iterator();
            while (itBucket.hasNext()) {
                Map.Entry<String, List<WeakReference<OnDataChangeListener>>> listenerPair =
                        itBucket.next();
                List<WeakReference<OnDataChangeListener>> weakListenerList = listenerPair.getValue();

                Iterator<WeakReference<OnDataChangeListener>> itListeners =
                        weakListenerList.iterator();
                while (itListeners.hasNext()) {
                    WeakReference<OnDataChangeListener> weakListener = itListeners.next();
                    OnDataChangeListener ll = weakListener.get();
                    if (ll == null || ll == listener) {
                        itListeners.remove();
                    }
                }

                if (weakListenerList.size() == 0) {
                    itBucket.remove();
                }
            }
        }
    }
}
