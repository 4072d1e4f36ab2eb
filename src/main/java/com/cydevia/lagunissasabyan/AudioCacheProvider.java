/*
 * Holds the callback type that AudioCacheMap uses to report status changes.
 */
package com.cydevia.lagunissasabyan;

public interface AudioCacheProvider {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status state);
    }
}
