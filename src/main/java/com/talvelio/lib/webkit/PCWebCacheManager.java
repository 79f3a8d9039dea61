package com.talvelio.lib.webkit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.talvelio.easyeat.Constants;
import com.talvelio.lib.PCExtList;
import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.guikit.PCFileBrowser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Cache of web resources for PCWebView. A resource is cached when its URL is http(s), its file
 * extension is one of the manager's extensions and its host is one of the valid domains. Resources
 * are downloaded on background threads and kept in memory or in files of the cache directory, as
 * the storage mode says. The cache is shared by all managers (clearCache() empties it), is keyed by
 * the URL without its "ver=" part (a URL with another version replaces the cached resource) and
 * keeps its total size within the limit of the manager storing, dropping the oldest resources when
 * allowed.
 */
public class PCWebCacheManager {

    /**
     * Told about the resources of its manager. It may be called on a background thread.
     */
    public static interface PCWebCacheListener {
        /** The resource was downloaded and stored */
        void onResourceCached(PCCachedResource resource);

        /** The resource asked for was found in the cache */
        void onResourceAlreadyCached(PCCachedResource resource);
    }

    private static final String LOG_TAG = "PCWebCacheManager";
    private static final String CACHE_DIR_NAME = "pcWebCache";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int DOWNLOAD_THREADS = 3;
    private static final long DEFAULT_MAX_CACHE_SIZE = 10 * 1024 * 1024;

    /** Cached resources of all managers by key (URL without version), oldest first; it is also their lock */
    private static final LinkedHashMap<String, PCCachedResource> mResources = new LinkedHashMap<>();
    private static final ExecutorService mDownloader = Executors.newFixedThreadPool(DOWNLOAD_THREADS, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, LOG_TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private static WeakReference<Context> mContextRef = new WeakReference<>(null);
    private static File mCacheDir = null;
    private static volatile boolean mDetailLogEnabled = false;

    private final boolean mUseFiles;
    private final HashSet<String> mExtensions = new HashSet<>();
    private volatile long mMaxCacheSize = DEFAULT_MAX_CACHE_SIZE;
    private volatile boolean mRemoveOldResAtMemoryLimit = false;
    private volatile PCExtList mValidDomains = null;
    private volatile PCWebCacheListener mCacheListener = null;
    private volatile boolean mIsCachingEnabled = true;
    /** Downloads queued or running by key; it is also their lock */
    private final HashMap<String, DownloadTask> mDownloads = new HashMap<>();

    public PCWebCacheManager(Constants.PRE_CACHE_STORAGE_MODE storageMode, Constants.WEB_RESOURCE_EXTENSIONS extensions) {
        mUseFiles = storageMode != Constants.PRE_CACHE_STORAGE_MODE.MEMORY;
        for (String extension : extensions.getExtensions())
            mExtensions.add(extension.toLowerCase(Locale.US));
    }

    /**
     * Sets the context whose cache directory holds the resource files.
     */
    public static void updateContext(Context context) {
        mContextRef = new WeakReference<>(context);
        if (context == null)
            return;
        synchronized (mResources) {
            mCacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
            if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs())
                mCacheDir = null;
            else if (mResources.isEmpty())
                // Files left by an earlier process are not known to this one
                deleteFiles(mCacheDir);
        }
    }

    public static Context getContext() {
        return mContextRef.get();
    }

    public static void setDetailLogEnabled(boolean enabled) {
        mDetailLogEnabled = enabled;
    }

    /**
     * Removes every cached resource (and its file).
     */
    public static void clearCache() {
        synchronized (mResources) {
            mResources.clear();
            if (mCacheDir != null)
                deleteFiles(mCacheDir);
        }
        log(Log.INFO, "Cache cleared");
    }

    public void setMaxCacheSize(long maxBytes) {
        mMaxCacheSize = maxBytes;
    }

    /**
     * @param removeOld true drops the oldest resources to make room for a new one; false leaves
     * a resource that does not fit uncached.
     */
    public void setRemoveOldResAtMemoryLimit(boolean removeOld) {
        mRemoveOldResAtMemoryLimit = removeOld;
    }

    /**
     * @param domains hosts whose resources are cached; null caches any host.
     */
    public void setValidDomains(PCExtList domains) {
        mValidDomains = domains;
    }

    public void setCacheListener(PCWebCacheListener listener) {
        mCacheListener = listener;
    }

    /**
     * @return true while downloads of this manager are queued or running.
     */
    public boolean isCaching() {
        synchronized (mDownloads) {
            return !mDownloads.isEmpty();
        }
    }

    public void startCaching() {
        mIsCachingEnabled = true;
    }

    /**
     * Stops taking new resources.
     * @param immediately true also drops the queued and running downloads; false lets them finish.
     */
    public void stopCaching(boolean immediately) {
        mIsCachingEnabled = false;
        if (immediately) {
            synchronized (mDownloads) {
                for (DownloadTask task : mDownloads.values())
                    task.cancel();
                mDownloads.clear();
            }
        }
    }

    /**
     * @return the cached resource of the URL (its listener is told it was already cached), or
     * null when it is not cached or the cached one has another version.
     */
    public PCCachedResource getCachedResource(String url) {
        if (url == null)
            return null;
        PCCachedResource resource;
        synchronized (mResources) {
            resource = mResources.get(keyOf(url));
            if (resource != null && !PCCachedResource.getVersion(resource.getSourceUrl()).equals(PCCachedResource.getVersion(url)))
                resource = null;
            else if (resource != null && resource.getResourceFile() != null && !resource.getResourceFile().exists()) {
                mResources.remove(keyOf(url));
                resource = null;
            }
        }
        if (resource != null) {
            if (mDetailLogEnabled)
                log(Log.DEBUG, String.format("Cached: %s", url));
            PCWebCacheListener listener = mCacheListener;
            if (listener != null)
                listener.onResourceAlreadyCached(resource);
        }
        return resource;
    }

    /**
     * Queues the download of the URL's resource when it is to be cached.
     * @return true when the resource is cached or being downloaded, false when caching is
     * stopped or the URL is not one to cache.
     */
    public boolean addToCache(String url) {
        if (!mIsCachingEnabled || !isCacheable(url))
            return false;
        String key = keyOf(url);
        synchronized (mResources) {
            PCCachedResource resource = mResources.get(key);
            if (resource != null && PCCachedResource.getVersion(resource.getSourceUrl()).equals(PCCachedResource.getVersion(url)))
                return true;
        }
        synchronized (mDownloads) {
            DownloadTask queued = mDownloads.get(key);
            if (queued != null && queued.mUrl.equals(url))
                return true;
            if (queued != null)
                queued.cancel();
            DownloadTask task = new DownloadTask(url, key);
            mDownloads.put(key, task);
            task.mFuture = mDownloader.submit(task);
        }
        if (mDetailLogEnabled)
            log(Log.DEBUG, String.format("Queued: %s", url));
        return true;
    }

    private boolean isCacheable(String url) {
        if (url == null)
            return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
            return false;
        String extension = PCFileBrowser.getFileExtension(uri.getPath()).toLowerCase(Locale.US);
        PCExtList domains = mValidDomains;
        return mExtensions.contains(extension) && (domains == null || domains.contains(uri.getHost()));
    }

    /**
     * @return the URL without its version argument
     */
    private static String keyOf(String url) {
        String version = PCCachedResource.getVersion(url);
        return version.isEmpty() ? url : url.substring(0, url.length() - version.length());
    }

    /**
     * Downloads the resource; null when the server does not answer 200, the download was cancelled
     * or it is larger than the cache.
     */
    private PCCachedResource download(DownloadTask task) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(task.mUrl).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log(Log.WARN, String.format(Locale.US, "Not cached (HTTP %d): %s", responseCode, task.mUrl));
                return null;
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (task.mCancelled)
                        return null;
                    data.write(buffer, 0, read);
                    if (data.size() > mMaxCacheSize) {
                        log(Log.WARN, String.format("Not cached (larger than the cache): %s", task.mUrl));
                        return null;
                    }
                }
            } finally {
                in.close();
            }
            File dir;
            synchronized (mResources) {
                dir = mCacheDir;
            }
            if (!mUseFiles || dir == null)
                return new PCCachedResource(task.mUrl, data);
            File file = new File(dir, String.format("%s.%s", PCUtils.strToMD(task.mUrl, "MD5"),
                    PCFileBrowser.getFileExtension(Uri.parse(task.mUrl).getPath())));
            FileOutputStream out = new FileOutputStream(file);
            try {
                data.writeTo(out);
            } finally {
                out.close();
            }
            return new PCCachedResource(task.mUrl, file);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Puts the resource in the cache, making room as the settings allow.
     * @return false when it does not fit.
     */
    private boolean store(String key, PCCachedResource resource) {
        ArrayList<PCCachedResource> removed = new ArrayList<>();
        boolean stored = true;
        synchronized (mResources) {
            PCCachedResource old = mResources.remove(key);
            if (old != null)
                removed.add(old);
            long size = resource.getDataSize();
            for (PCCachedResource cached : mResources.values())
                size += cached.getDataSize();
            if (size > mMaxCacheSize && mRemoveOldResAtMemoryLimit) {
                Iterator<Map.Entry<String, PCCachedResource>> oldest = mResources.entrySet().iterator();
                while (size > mMaxCacheSize && oldest.hasNext()) {
                    PCCachedResource cached = oldest.next().getValue();
                    size -= cached.getDataSize();
                    removed.add(cached);
                    oldest.remove();
                }
            }
            if (size > mMaxCacheSize) {
                removed.add(resource);
                stored = false;
            } else
                mResources.put(key, resource);
        }
        for (PCCachedResource dropped : removed) {
            File file = dropped.getResourceFile();
            // A re-download of the same URL wrote over the file of the resource it replaces
            if (file != null && (dropped == resource || !file.equals(resource.getResourceFile())))
                file.delete();
            if (mDetailLogEnabled && dropped != resource)
                log(Log.DEBUG, String.format("Removed: %s", dropped.getSourceUrl()));
        }
        return stored;
    }

    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files)
                file.delete();
    }

    private static void log(int level, String msg) {
        PCLog.print(level, LOG_TAG, msg);
    }

    /**
     * One download; it stores the resource unless cancelled meanwhile.
     */
    private class DownloadTask implements Runnable {
        private final String mUrl;
        private final String mKey;
        private volatile boolean mCancelled = false;
        private Future<?> mFuture;

        DownloadTask(String url, String key) {
            mUrl = url;
            mKey = key;
        }

        void cancel() {
            mCancelled = true;
            if (mFuture != null)
                mFuture.cancel(true);
        }

        @Override
        public void run() {
            try {
                PCCachedResource resource = download(this);
                if (resource == null)
                    return;
                if (mCancelled) {
                    if (resource.getResourceFile() != null)
                        resource.getResourceFile().delete();
                    return;
                }
                if (!store(mKey, resource)) {
                    log(Log.WARN, String.format("Not cached (cache full): %s", mUrl));
                    return;
                }
                if (mDetailLogEnabled)
                    log(Log.DEBUG, String.format(Locale.US, "Stored (%d bytes): %s", resource.getDataSize(), mUrl));
                PCWebCacheListener listener = mCacheListener;
                if (listener != null)
                    listener.onResourceCached(resource);
            } catch (IOException | RuntimeException e) {
                log(Log.WARN, String.format("Not cached (%s): %s", e, mUrl));
            } finally {
                synchronized (mDownloads) {
                    if (mDownloads.get(mKey) == this)
                        mDownloads.remove(mKey);
                }
            }
        }
    }
}
