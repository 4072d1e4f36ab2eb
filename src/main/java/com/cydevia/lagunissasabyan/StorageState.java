/*
 * Reports whether external storage is mounted; AudioCacheMap checks this before it builds any
 * cache path.
 */
package com.cydevia.lagunissasabyan;

import android.os.Environment;

final class StorageState {

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
