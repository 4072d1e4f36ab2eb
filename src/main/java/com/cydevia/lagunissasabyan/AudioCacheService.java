/*
 * Keeps an in-memory map of audio files downloaded for one named cache file, and coordinates the
 * helper services that save, load, download and update entries by listening to their local
 * broadcasts. Clients bind to it or send start-command actions. download() queues a FileDownloader
 * job, and that job's DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR replies update item
 * status and the shared notification. Each outcome is re-broadcast under this service's own
 * AudioCache actions. A count of active downloads keeps the service in the foreground; when the
 * count drops to zero, unsaved changes are saved and the notification is removed. Maps are also
 * kept in a static registry by name, so loading a file can replace or merge into the current map.
 */
package com.cydevia.lagunissasabyan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheProvider getter below delegates to cacheMap and returns an empty or false default
 * while cacheMap is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {

    /**
     * Assigned in onCreate; every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file whose save is in flight. startSaver uses it to drop a repeated
     * request, and the saver receiver uses it to accept only the matching reply. It starts out
     * null and becomes "" when onCreate registers the receiver.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is in flight; it plays the same role for loadFile and the
     * loader receiver as savingFile does for saving.
     */
    private String loadingFile;

    /**
     * Name of the cache file that cacheMap belongs to. It is stamped on every download request so
     * replies can be matched, and it is the fallback name for SAVE_CACHE and LOAD_CACHE.
     */
    String currentFile = "";
    /**
     * Name of a file to load once the running save ends; each saver outcome loads it and then
     * resets it to "".
     */
    private String pendingFile = "";

    /**
     * Optional in-process listener; statusListener forwards each status change to it after
     * broadcasting, and skips it while it is null.
     */
    private AudioCacheProvider.StatusListener listener;
    /**
     * Incremented once per queued download by showForegroundNotification, and decremented on each
     * terminal reply for a tracked key, never going below 0. Example: two downloads give 2; the
     * first DOWNLOADED gives 1 and the notification stays; the second gives 0, which saves if
     * changed and stops the foreground state.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight. The set is created lazily and set back to null once it
     * empties, which is why isDownloading checks for null first.
     */
    private Set<String> downloadingUris;
    /**
     * Set when the saver reports SAVED. hasPendingChanges compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Set by every status change and after a successful load or merge, so the next conditional
     * save writes the new state.
     */
    private long lastChangeTime;

    /**
     * Static name-to-map registry, so it outlives a single service instance within the process. It
     * is created lazily as a ConcurrentHashMap, and startSaver registers the map before handing
     * the saver only the name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Built once and reused, so text and progress set by one update remain on the builder until
     * they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Counts one more active download and puts the service in the foreground under the same
     * notification id that PROGRESS updates later reuse, so those updates replace this
     * notification instead of adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Attached to every map this service creates or adopts; it turns the map's own deletion
     * results into a DELETED broadcast on success or an ERROR broadcast with a message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onDeleteFinished(String key, String path, boolean result) {
                    if (result) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Field initializers run in textual order before onCreate, so deleteListener above is already
     * set here but statusListener, which is declared further down, is still null; onCreate
     * attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Capacity used for every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Ignores a null or empty name. A null map removes the entry for that name, and any other map
     * replaces the existing entry.
     */
    public static void registerMap(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map == null) {
                    cacheMaps.remove(name);
                } else {
                    cacheMaps.put(name, map);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes into the private "AudioCacheService" preferences
     * under the key "notfound_" plus the name. It returns false for an empty name or an unset
     * flag, and the name must be non-null because its length is read first.
     */
    static boolean isNotFound(Context context, String name) {
        boolean notFound = false;
        if (name.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_"+name, false);
            }
        }

        return notFound;
    }

    /**
     * Sets the flag that isNotFound reads. apply() writes the change asynchronously, but the
     * in-memory preferences see it at once.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips the request when a save under the same name is already running. The map is registered
     * under that name before the saver starts, because the intent carries only the name.
     * startForegroundService is used so the start is allowed from the background on newer
     * platforms, which obliges the saver to enter the foreground itself.
     */
    private void startSaver(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0 && map != null && !name.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(name, map);
            intent.putExtra("com.cydevia.lagunissasabyan.extra.FILENAME", name);
            savingFile = name;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile; startSaver
     * then also registers the map under that name.
     */
    final void saveCache(String name) {
        startSaver(name, cacheMap);
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * the name is unknown.
     */
    public static AudioCacheMap getMap(String name) {
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }
        return null;
    }

    /**
     * Starts a save of the current map under currentFile only when a change is newer than the last
     * save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()){
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Requests an asynchronous load; the outcome arrives at AudioCacheLoaderReceiver, which
     * matches it against loadingFile. A repeated request for the file already loading is dropped.
     * pendingFile is cleared here because the load it was waiting for has now been started.
     */
    final void loadFile(String name) {
        if (name != null && name.length() > 0 && !name.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cydevia.lagunissasabyan.extra.FILENAME", name);
            loadingFile = name;
            startService(intent);
            if (name.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * With no map registered under the name, a fresh empty map becomes current, is registered, and
     * a load is requested, so the entries arrive later. With a registered map, its listeners are
     * rewired to this service, and if adoptPrevious is set and the map differs from the current
     * one, the current map's entries are merged into it before it replaces the current map.
     * currentFile is updated in both cases.
     */
    final void switchToFile(String name, boolean adoptPrevious) {
        AudioCacheMap m = getMap(name);
        if (m == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(name, cacheMap);
            loadFile(name);
        } else {
            m.deleteListener = deleteListener;
            m.statusListener = statusListener;
            if (adoptPrevious && cacheMap != null && m != cacheMap) {
                m.merge(cacheMap);
            }
            cacheMap = m;
        }
        currentFile = name;
    }

    // True when the cache changed after it was last saved.
    private boolean hasPendingChanges() {
        // Example: a change at time 1000 and a save at 1200 give false; a further status change at
        // 1300 makes it true again.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Each broadcast helper sends an in-process local broadcast with CATEGORY_DEFAULT, so only
     * receivers registered through LocalBroadcastManager with a matching filter see it. This one
     * is used for both saver and loader cancellations.
     */
    final void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagunissasabyan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagunissasabyan.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load has been adopted as the current map, or after a merge-and-delete load has
     * been merged into it.
     */
    final void broadcastLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagunissasabyan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagunissasabyan.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as DOWNLOADED, so one receiver can read both.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagunissasabyan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagunissasabyan.extra.FROM_URI", key);
        intent.putExtra("com.cydevia.lagunissasabyan.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra carries the item key, not a cache file name.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagunissasabyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagunissasabyan.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cydevia.lagunissasabyan.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, so receivers cannot tell which item or
     * file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagunissasabyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagunissasabyan.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagunissasabyan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagunissasabyan.extra.FROM_URI", key);
        intent.putExtra("com.cydevia.lagunissasabyan.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download request finds the file already cached on disk, in place of starting a
     * new download.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagunissasabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagunissasabyan.extra.FROM_URI", key);
        intent.putExtra("com.cydevia.lagunissasabyan.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The builder posts to the "audio_cache" channel that onCreate creates on newer platforms. It
     * is ongoing and alerts only once, so repeated progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Backed by a set, so tracking the same key twice keeps a single entry; the download counter
     * is kept separately in activeDownloads.
     */
    private void trackDownload(String key) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(key);
    }

    final boolean isDownloading(String key) {
        return  (downloadingUris != null && key != null && downloadingUris.contains(key));
    }

    /**
     * Returns true whenever the key is cached and storage is available, even when the path is
     * empty or the later deletion fails. The real outcome comes asynchronously as a DELETED or
     * ERROR broadcast. When the file is already missing from disk, the entry is reset at once and
     * nothing is broadcast.
     */
    public final boolean deleteCachedFile(String key) {
        if (cacheMap != null && key != null && !key.isEmpty() && StorageState.isAvailable()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getFilePath(key);
                if (path != null && !path.isEmpty()) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // The callback reads the cacheMap field when the task finishes, so it
                        // updates whichever map is current at that moment.
                        new DeleteFilesTask(
                                new DeleteFilesTask.Callback() {
                                    @Override
                                    public final void onFinished(boolean result) {
                                        if (result) {
                                            cacheMap.setCached(key, false);
                                            cacheMap.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                })
                                .execute(path);
                    } else {
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when a download is already running, when a cached file already exists, or when
     * a new download has been queued. It returns false for a null map, a null or empty URI, or
     * unavailable storage. The overwrite argument only decides whether the cache check is skipped;
     * the downloader itself is always sent OVERWRITE false.
     */
    public final boolean download(String uriString, boolean overwrite, boolean autoPlay, PendingIntent intent) {
        boolean result = false;

        if (isDownloading(uriString)) {
            result = true;
        } else {

            if (cacheMap != null && uriString != null && uriString.length() > 0) {
                // A cache entry whose file no longer exists falls through and is downloaded again.
                if (!overwrite && cacheMap.isCached(uriString)) {
                    String path = cacheMap.getFilePath(uriString);
                    File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setStatus(uriString, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uriString, path);
                        result = true;
                    }
                }
                if (!result && StorageState.isAvailable()) {
                    // Clearing the text removes the file name left on the shared builder by an
                    // earlier progress update.
                    Notification notification = getNotificationBuilder().setContentText("").build();

                    showForegroundNotification(notification);

                    cacheMap.setStatus(uriString, CacheItem.Status.QUEUED);

                    result = true;
                    File dir = new File(cacheMap.getDirectory());
                    // Creates the cache directory and any missing parents; nothing changes when it
                    // already exists.
                    dir.mkdirs();

                    // The new file name is recorded before getFilePath is read below, so the
                    // TO_PATH extra uses it.
                    final String file = cacheMap.createFileName(uriString);
                    cacheMap.setFileName(uriString, file);

                    Intent serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("com.cydevia.lagunissasabyan.extra.FROM_URI", uriString);
                    serviceIntent.putExtra("com.cydevia.lagunissasabyan.extra.TO_PATH", cacheMap.getFilePath(uriString));
                    serviceIntent.putExtra("com.cydevia.lagunissasabyan.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.cydevia.lagunissasabyan.extra.AUTOPLAY", autoPlay);
                    // Lets FileDownloaderReceiver tell whether a reply belongs to the current map
                    // or to a file that has since been switched away from.
                    serviceIntent.putExtra("com.cydevia.lagunissasabyan.extra.AUDIO_CACHE_FILENAME", currentFile);
                    serviceIntent.putExtra("com.cydevia.lagunissasabyan.extra.TIMESTAMP", System.currentTimeMillis());
                    if (intent != null) {
                        serviceIntent.putExtra("com.cydevia.lagunissasabyan.extra.AUTOPLAY_INTENT", intent);
                    }
                    serviceIntent.putExtra("com.cydevia.lagunissasabyan.extra.OVERWRITE", false);
                    // Tells the downloader to treat an HTML response as unacceptable rather than
                    // storing it as an audio file.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    serviceIntent.putStringArrayListExtra("com.cydevia.lagunissasabyan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(serviceIntent);

                    // Tracked only after the service has started, so a second call for the same
                    // key returns true early without queuing another job.
                    trackDownload(uriString);
                }
            }
        }

        return result;
    }

    /**
     * A plain download: keeps an existing cached file, does not autoplay, and has no intent to
     * fire.
     */
    public final boolean downloadFile(String uriString) {
        return download(uriString, false, false, null);
    }

    /**
     * Returns "" while there is no map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * The keep flag is stored as the map's cached flag, the same flag isReady reads.
     */
    public final void setKeepFlag(String key, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setCached(key, keep);
        }
    }

    public final void setItemState(String key, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Sets progress and status in a single map call.
     */
    public final void setItemProgressState(String key, int progress, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, state);
        }
    }

    /**
     * Returns the shared empty item instead of null when there is no map.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isReady(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    /**
     * Each bind wraps this instance in a new ServiceBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the platform to call onRebind, rather than onBind, when clients bind
     * again after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates the notification channel on Android 8.0 and later, where notifications need one. The
     * channel has low importance, is hidden on the lock screen, and has no badge, lights or
     * vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final CharSequence name = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so later calls never
        // write into the shared empty instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }

        // Attached here because statusListener was still null when the cacheMap field was
        // initialized.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter newFilter = new IntentFilter("com.cydevia.lagunissasabyan.FileDownloader.broadcast.DOWNLOADED");
            newFilter.addAction("com.cydevia.lagunissasabyan.FileDownloader.broadcast.DOWNLOADING");
            newFilter.addAction("com.cydevia.lagunissasabyan.FileDownloader.broadcast.PROGRESS");
            newFilter.addAction("com.cydevia.lagunissasabyan.FileDownloader.broadcast.CANCELLED");
            newFilter.addAction("com.cydevia.lagunissasabyan.FileDownloader.broadcast.ERROR");
            newFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, newFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter newFilter = new IntentFilter("com.cydevia.lagunissasabyan.AudioCacheSaver.broadcast.SAVED");
            newFilter.addAction("com.cydevia.lagunissasabyan.AudioCacheSaver.broadcast.CANCELLED");
            newFilter.addAction("com.cydevia.lagunissasabyan.AudioCacheSaver.broadcast.ERROR");
            newFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, newFilter);
                // Turns the initial null into "", so the empty-name checks behave the same as
                // after a finished save.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter newFilter = new IntentFilter("com.cydevia.lagunissasabyan.AudioCacheLoader.broadcast.LOADED");
            newFilter.addAction("com.cydevia.lagunissasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            newFilter.addAction("com.cydevia.lagunissasabyan.AudioCacheLoader.broadcast.CANCELLED");
            newFilter.addAction("com.cydevia.lagunissasabyan.AudioCacheLoader.broadcast.ERROR");
            newFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, newFilter);
                loadingFile = "";
            }
        }

        // Hears the results of the updater service, which FileDownloaderReceiver starts for
        // downloads that belong to another cache file.
        if (updaterReceiver == null) {
            IntentFilter newFilter = new IntentFilter("com.cydevia.lagunissasabyan.AudioCacheUpdater.broadcast.SAVED");
            newFilter.addAction("com.cydevia.lagunissasabyan.AudioCacheUpdater.broadcast.CANCELLED");
            newFilter.addAction("com.cydevia.lagunissasabyan.AudioCacheUpdater.broadcast.ERROR");
            newFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, newFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so a SAVED reply from that save is never
     * heard by this instance. The map is detached from this service's listeners but stays in the
     * static registry under any name it was registered with, where a later instance's switchToFile
     * can pick it up.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Accepts only replies for savingFile. SAVED, CANCELLED and ERROR each clear savingFile and
     * then load any pending file. Only SAVED moves lastSaveTime forward, so a failed save leaves
     * the changes pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagunissasabyan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String name = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FILENAME");
                if (name != null && name.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(name);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        // Cleared here as well, because loadFile keeps pendingFile when it drops
                        // the request as a duplicate of the load already running.
                        pendingFile = "";
                    }
                }
            } else if ("com.cydevia.lagunissasabyan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String name = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FILENAME");
                if (name != null && name.equals(savingFile)) {
                    broadcastCancelled(name);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.cydevia.lagunissasabyan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String name = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FILENAME");
                if (name != null && name.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

        /**
         * Re-broadcasts the saver's result under this service's own SAVED action.
         */
        private void broadcastSaved(String name) {
            Intent intent = new Intent();
            intent.setAction("com.cydevia.lagunissasabyan.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cydevia.lagunissasabyan.extra.FILENAME", name);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A LOADED reply has two modes. In merge-and-delete mode, a map loaded under another name
     * takes in the current map's entries, becomes the current map under currentFile, and its own
     * file is deleted, flagged not found and dropped from the registry. Otherwise the reply is
     * adopted only when it names currentFile; replies for a file switched away from are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagunissasabyan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String name = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FILENAME");
                if (name != null && name.length() > 0) {
                    boolean merged = false;
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagunissasabyan.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded map into the current one, then drop the loaded file.
                        if (name.length() > 0 && !name.equals(currentFile)) {
                            // The loader is expected to have registered the loaded map under its
                            // name; without one, nothing is merged and nothing is broadcast.
                            AudioCacheMap m = getMap(name);
                            if (m != null) {
                                m.deleteListener = deleteListener;
                                m.statusListener = statusListener;
                                if (m != cacheMap && cacheMap != null) {
                                    m.merge(cacheMap);
                                }
                                cacheMap = m;
                                // Re-registering under currentFile lets the next save of
                                // currentFile write the merged entries.
                                registerMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where cache files are looked up here.
                                File file = getFileStreamPath(name);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFilesTask(
                                            new DeleteFilesTask.Callback() {
                                                @Override
                                                public final void onFinished(boolean result) {
                                                    if (!result) {
                                                        broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
                                                    }
                                                }
                                            })
                                            .execute(path);
                                }

                                // Later isNotFound calls for this name return true, so the merged
                                // file is not treated as present again.
                                markNotFound(AudioCacheService.this, name);

                                if (name.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(name);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marks the merge as an unsaved change, so a conditional save writes
                            // it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    } else if (name.equals(currentFile)) {
                        // The map the loader registered under this name is adopted, with entries
                        // from the previous map merged in. When it is the same map this service
                        // registered before loading, no merge happens.
                        switchToFile(name, true);
                        if (name.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(name);
                        loadingFile = "";
                    }
                }
            } else if ("com.cydevia.lagunissasabyan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancellation for the file currently loading is reported; others are
                // ignored.
                final String name = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FILENAME");
                if (name != null && name.equals(loadingFile)) {
                    broadcastCancelled(name);
                    loadingFile = "";
                }
            } else if ("com.cydevia.lagunissasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String name = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagunissasabyan.extra.MERGE_AND_DELETE", false);
                // In merge-and-delete mode a missing file only sets the not-found flag and is not
                // reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, name);
                } else {
                    if (name != null && name.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.cydevia.lagunissasabyan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String name = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagunissasabyan.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are silent; only an error for the file
                // currently loading is reported.
                if (!mergeAndDelete) {
                    if (name != null && name.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Every status change from an attached map counts as an unsaved change. It is then broadcast
     * as STATUS_CHANGE, with the enum constant's name as a string, and forwarded to the in-process
     * listener if one is set.
     */
    private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.cydevia.lagunissasabyan.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cydevia.lagunissasabyan.extra.STATUS", state.name());
            intent.putExtra("com.cydevia.lagunissasabyan.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener  != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Handles the replies of the updater service, which records a download into a cache file other
     * than the current one. SAVED fires the autoplay intent if one was requested and always
     * re-broadcasts DOWNLOADED. All three outcomes release the foreground count only for keys this
     * instance still tracks.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagunissasabyan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.cydevia.lagunissasabyan.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.cydevia.lagunissasabyan.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A PendingIntent that was cancelled by its creator throws here;
                                // the exception is swallowed and the autoplay is skipped.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // An untracked key was never counted by this instance, so decrementing for it
                    // would release a slot held by another download.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cydevia.lagunissasabyan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cydevia.lagunissasabyan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A reply is applied to the current map when it was requested for currentFile or when its key
     * already exists in the current map. CANCELLED and ERROR replies decrement the download count
     * when the reply is for the current file or the key is still tracked, and when the count
     * reaches zero, changes are saved and the foreground state ends.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final String name = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (name != null && name.equals(currentFile));

            if ("com.cydevia.lagunissasabyan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FROM_URI");
                // DOWNLOADING tracks the key again, so a download that started before a switch
                // still counts as in flight.
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    trackDownload(key);
                    broadcastDownloading(key, path);
                }
            }

            if ("com.cydevia.lagunissasabyan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.TO_PATH");
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cydevia.lagunissasabyan.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.cydevia.lagunissasabyan.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed below, because isDownloading would
                        // return false after the removal.
                        boolean decrement = (isCurrentFile || isDownloading(key));
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (decrement) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service.
                    if (!isCurrentFile) {
                        final String path = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.TO_PATH");
                        // The updater needs the target file name, key and path; a reply lacking
                        // any of them is not forwarded.
                        if (name != null && !name.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent =
                                    new Intent(
                                            "com.cydevia.lagunissasabyan.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader's reply, including the
                                // autoplay flag and intent, then sets the name, key and path
                                // explicitly. When the key is also in the current map, both the
                                // branch above and this one run.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.cydevia.lagunissasabyan.extra.AUDIO_CACHE_FILENAME", name);
                            updaterIntent.putExtra("com.cydevia.lagunissasabyan.extra.KEY", key);
                            updaterIntent.putExtra("com.cydevia.lagunissasabyan.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.cydevia.lagunissasabyan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        long progress = intent.getLongExtra("com.cydevia.lagunissasabyan.extra.PROGRESS_BYTES", 0);
                        long limit = intent.getLongExtra("com.cydevia.lagunissasabyan.extra.TOTAL_BYTES", 0);
                        String fileName = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.TO_PATH");
                        if (fileName == null) {
                            fileName = "";
                        } else {
                            // Keeps only the last path segment for the notification text. Example:
                            // "/data/cache/abc.mp3" gives "abc.mp3", and a name without a
                            // separator is kept as it is.
                            int p = fileName.lastIndexOf('/');
                            if (p < 0) {
                                p = fileName.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                fileName = fileName.substring(p + 1);
                            }
                        }
                        // The byte counts are narrowed to int. The same notification id as the
                        // foreground notification is used, so each update replaces it.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(fileName)
                                        .setProgress((int) limit, (int) progress, false)
                                        .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.cydevia.lagunissasabyan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        // The item is marked CANCELLED even when the key is no longer tracked;
                        // only the counter depends on the tracking check.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isDownloading(key)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(key);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.cydevia.lagunissasabyan.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.ERROR_MESSAGE");
                        // Sends a message-bearing ERROR when the downloader supplied one, and
                        // otherwise the generic ERROR with an empty FILE extra.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(key, message);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isDownloading(key)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(key);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent when the downloader reports that a transfer has actually started, after the QUEUED
     * status set by download().
     */
    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagunissasabyan.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagunissasabyan.extra.FROM_URI", key);
        intent.putExtra("com.cydevia.lagunissasabyan.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Dispatches on the intent's action. For SAVE_CACHE and LOAD_CACHE a missing or empty FILENAME
     * falls back to currentFile, and an empty result is ignored by saveCache and loadFile.
     * SAVE_CACHE with ONLY_IF_CHANGED saves only when there are pending changes. START_NOT_STICKY
     * means the system does not restart the service after killing it unless start intents are
     * still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cydevia.lagunissasabyan.AudioCache.action.START")) {
            // Only starts the service.
        } else if (action.equals("com.cydevia.lagunissasabyan.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FILENAME");
            if (name == null || name.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    name = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.cydevia.lagunissasabyan.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(name);
            }
        } else if (action.equals("com.cydevia.lagunissasabyan.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FILENAME");
            if (name == null || name.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    name = currentFile;
                }
            }
            loadFile(name);
        } else if (action.equals("com.cydevia.lagunissasabyan.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        } else if (action.equals("com.cydevia.lagunissasabyan.AudioCache.action.DOWNLOAD")) {
            // Takes the same extras that download() itself sends on to the downloader, so a
            // DOWNLOAD command behaves like a direct call.
            String key = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cydevia.lagunissasabyan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cydevia.lagunissasabyan.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.cydevia.lagunissasabyan.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.cydevia.lagunissasabyan.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FROM_URI");
            // The boolean result is dropped here; the outcome reaches clients through the DELETED
            // or ERROR broadcast.
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }
}
