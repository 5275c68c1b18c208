/*
 * Kept in a ConcurrentHashMap keyed by URI. read builds a map from a cache file and write saves a
 * snapshot of one. Setters update items as downloads move along, and merge adds another map's
 * URIs. A path that was never recorded is derived from the URI, so getPath and getTempPath never
 * return null. Only setStatus notifies a listener.
 */
package com.IxsaVan.music;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache of one cache file: a CacheItem per URI. Its files are kept in getDirectory(), each
 * under a name made from its URI. Setters create the item of a URI that has none.
 */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Shared map with no delete callback and, at first, no items.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheDeleteCallback deleteCallback;
    public CacheEventListener.CacheStatusListener statusCallback;
    /**
     * A ConcurrentHashMap accepts no null key, so put, and every setter that calls it, throws
     * NullPointerException for a null URI.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The file holds the item count and, per item, its URI, path, temp path and cached flag.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // A count of zero or less gives an empty map. A file that ends before count records throws
        // EOFException. A URI that appears twice reuses its item, so the later record's fields
        // win.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.put(in.readUTF());
                item.path = in.readUTF();
                item.tempPath = in.readUTF();
                item.cached = in.readBoolean();
            }
            return map;
        } finally {
            in.close();
        }
    }

    void write(Context context, String filename) throws IOException {
        // Copies the items first, so the count written and the records that follow describe the
        // same set even if items change during the write.
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                // Stored through getPath and getTempPath, so an item with no recorded path is
                // saved with its derived default, and writeUTF never gets null.
                out.writeUTF(getPath(entry.getKey()));
                out.writeUTF(getTempPath(entry.getKey()));
                out.writeBoolean(entry.getValue().cached);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Returns the stored item or creates and stores a new READY one, so the setters always change
     * an item held in the map.
     */
    private CacheItem put(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        // A null or unknown key gets a new blank item that is not stored, so changes made to it
        // are lost.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = put(key);
        // The listener hears only real changes: setting QUEUED twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    }

    void setCached(String key, boolean cached) {
        put(key).cached = cached;
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    String getPath(String key) {
        String path = getItem(key).path;
        return path != null ? path : getDirectory() + File.separator + key.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    String getTempPath(String key) {
        String tempPath = getItem(key).tempPath;
        // Defaults to the file's path plus ".tmp", in the same directory.
        return tempPath != null ? tempPath : getPath(key) + ".tmp";
    }

    void setTempPath(String key, String tempPath) {
        put(key).tempPath = tempPath;
    }

    void setProgress(String key, int progress) {
        put(key).progress = progress;
    }

    /**
     * Adds the other map's items for URIs that this map lacks.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // This map keeps its own item for a URI both maps have. Added items are the same
            // objects as in the other map, not copies, so both maps see later changes to them.
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
