/*
 * A new item, including each one from empty(), is READY, not cached, with progress 0 and no paths.
 * The order of CacheState matters, because Audio540877 indexes a string array by its ordinal.
 */
package com.IxsaVan.music;

/**
 * What AudioCacheMap keeps for one URI: where its file is, whether it is cached, and the state
 * and progress of its download.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path;
    String tempPath;
    boolean cached;
    CacheState status = CacheState.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
