/*
 * Only the nested listener declares a method. AudioCacheMap calls onStatusChanged once for each
 * real status change.
 */
package com.IxsaVan.music;

/**
 * Implemented by AudioCacheService, whose cache map reports status changes through
 * CacheStatusListener.
 */
public interface CacheEventListener {
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
