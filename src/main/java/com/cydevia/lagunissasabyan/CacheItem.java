/*
 * Mutable record of one cache entry; a new item has an empty file name, status READY, progress 0
 * and cached false.
 */
package com.cydevia.lagunissasabyan;

public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public Status status = Status.READY;
    public int progress;
    public boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
