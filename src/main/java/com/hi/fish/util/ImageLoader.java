/*
 * Loads bitmaps by URL through a three-step lookup: a bounded in-memory cache, then a file on
 * external storage, then an HTTP download on an AsyncTask. The in-memory cache has two tiers. An
 * access-ordered map holds up to ten strong references, and entries it evicts are demoted to a map
 * of SoftReferences. Network results are written to storage as PNG, added to the in-memory cache,
 * and handed to the caller's callback. Every loadImage call restarts a ten-second timer, and when
 * it fires both tiers are emptied.
 */
package com.hi.fish.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {



    /**
     * Strong-reference tier. It is access-ordered so that the least recently used entry is the
     * first evicted. Reads and writes lock on this map itself.
     */
    private HashMap<String, Bitmap> mFirstLevelCache;

    private static final String TAG = "ImageLoader";
    private static final String MSG = "-----------------";


    /**
     * Upper bound for the strong tier. The eleventh distinct entry pushes out the eldest one.
     */
    private static final int MAX_CAPACITY = 10;


    /**
     * Soft-reference tier. It is filled only by eviction from the strong tier, so the collector
     * can reclaim these bitmaps under memory pressure.
     */
    private ConcurrentHashMap<String, SoftReference<Bitmap>> mSecondLevelCache;

    /**
     * Idle time in milliseconds (10 000) after the last loadImage call before both tiers are
     * cleared.
     */
    private static final long DELAY_BEFORE_PURGE = 10 * 1000;

    /**
     * Bound to the looper of the thread that constructs the loader, so the purge Runnable runs on
     * that thread.
     */
    private Handler mPurgeHandler = new Handler();

    public ImageLoader() {
        // Initial capacity 5, load factor 0.75, and accessOrder true, which makes get() move an
        // entry to the young end. removeEldestEntry reads mSecondLevelCache only during a put, by
        // which time the constructor has assigned that field.
        mFirstLevelCache = new LinkedHashMap<String, Bitmap>(MAX_CAPACITY / 2, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            // Entries evicted from the first level cache move to the soft-referenced second level
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                // This runs after each put. When the size reaches 11, the eldest entry is wrapped
                // in a SoftReference, copied to the second tier, and dropped from this map.
                if (size() > MAX_CAPACITY) {
                    mSecondLevelCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                    return true;
                }
                return false;
            };
        };
        mSecondLevelCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(MAX_CAPACITY / 2);
    }

    /**
     * Removing any pending purge before posting a new one keeps at most one purge queued. Calls at
     * t=0 s and t=4 s therefore clear the caches at t=14 s, not at t=10 s.
     */
    private void resetPurgeTimer() {
        mPurgeHandler.removeCallbacks(mClearCache);
        mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
    }

    private Runnable mClearCache = new Runnable() {
        @Override
        public void run() {
            clear();
        }
    };

    private void clear() {
        mFirstLevelCache.clear();
        mSecondLevelCache.clear();
    }

    /**
     * The strong tier is checked first. The soft tier is consulted only on a miss, and null means
     * neither tier had a live bitmap for the URL.
     */
    public Bitmap getBitmapFromCache(String url) {

        Bitmap bitmap = getFromFirstLevelCache(url);
        if (bitmap == null) {
            bitmap = getFromSecondLevelCache(url);
        }

        return bitmap;
    }

    private Bitmap getFromSecondLevelCache(String url) {
        Bitmap bitmap = null;

        SoftReference<Bitmap> softReference = mSecondLevelCache.get(url);
        if (softReference != null) {
            bitmap = softReference.get();
            // The referent was collected, so the stale key is dropped to keep the map from holding
            // empty references.
            if (bitmap == null) {

                mSecondLevelCache.remove(url);
            }
        }

        return bitmap;
    }

    private Bitmap getFromFirstLevelCache(String url) {
        synchronized (mFirstLevelCache) {

            Bitmap bitmap = mFirstLevelCache.get(url);
            if (bitmap != null) {

                // Removing and re-inserting moves the entry to the most-recently-used end, which
                // protects it from the next eviction.
                mFirstLevelCache.remove(url);
                mFirstLevelCache.put(url, bitmap);

            }

            return bitmap;
        }
    }

    /**
     * Receives a downloaded bitmap. It is invoked only from onPostExecute, on the main thread, and
     * only when the download produced a non-null bitmap.
     */
    public interface BitmapCallback {
        void loadBitmapByFirst(Bitmap bitmap);
    }

    /**
     * Expects params in the order url, customDir, callback, matching loadImage's execute call. The
     * fields are set in the background step so that onPostExecute can use them.
     */
    class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
        private String url, customDir;
        private BitmapCallback bitmapCallback;

        @Override
        protected Bitmap doInBackground(Object... params) {
            url = (String) params[0];
            customDir = (String) params[1];
            bitmapCallback = (BitmapCallback) params[2];
            Bitmap bitmap = loadImageFromInternet(url, customDir);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {


            // A failed download produces no cache entry and no callback, so the caller only ever
            // sees null returned from loadImage.
            if (result != null) {
                addImage2Cache(url, result);
                bitmapCallback.loadBitmapByFirst(result);
            }
        }

    }

    /**
     * Any exception, including a non-200 response or a decode failure, yields null. A failure
     * while writing the file is caught separately, so the bitmap is still returned and only the
     * partial file is deleted.
     */
    private Bitmap loadImageFromInternet(String url, String customDir) {

        Bitmap bitmap = null;
        try {

            HttpURLConnection conn = ConnectUtil.requestHttpURLConnectionByNetOrWap(url);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000); 



            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream iStream = conn.getInputStream();
                byte[] data = readStream(iStream);
                int length = data.length;
                bitmap = BitmapFactory.decodeByteArray(data, 0, length);
            } else {
                Log.e(TAG, MSG + "loadImageFromInternet:bitmap is null");
            }

            if (bitmap != null) {
                String dirPath = "";
                String urlName = "";
                try {
                    String saveState = Environment.getExternalStorageState();

                    if (saveState.equals(Environment.MEDIA_MOUNTED)) {
                        File imageFile = new File(url);


                        urlName = imageFile.getName();
                        // The pieces are concatenated without separators, so customDir needs
                        // leading and trailing slashes. For example, "/fish/" yields "<storage
                        // root>/fish/a.png".
                        dirPath = Environment.getExternalStorageDirectory().getPath() + customDir; 
                        File file = new File(dirPath);

                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        try (OutputStream oStream = new FileOutputStream(new File(dirPath + urlName))) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
                            oStream.flush();
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, MSG + "loadImageFromInternet", e);
                    File file = new File(dirPath + urlName);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, MSG + "loadImageFromInternet", e);
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams. A
     * read error propagates to the caller.
     */
    public static byte[] readStream(InputStream in) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = in.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        in.close();
        return outStream.toByteArray();
    }

    /**
     * Returns a cached or on-disk bitmap synchronously. Otherwise it returns null and starts a
     * download that later reaches the callback. A bitmap decoded from disk is returned without
     * being added to the in-memory cache.
     */
    public Bitmap loadImage(String url, String customDir, BitmapCallback bitmapCallback) {
        try {
Log.i("loadImage","url:"+url);
            resetPurgeTimer();

            Bitmap bitmap = getBitmapFromCache(url);


            if (bitmap == null) {
                boolean isOutPut = false;
                String dirPath = "", urlName = "";
                String saveState = Environment.getExternalStorageState();


                if (saveState.equals(Environment.MEDIA_MOUNTED)) {
                    File imageFile = new File(url);

                    urlName = imageFile.getName();
                    dirPath = Environment.getExternalStorageDirectory().getPath() + customDir; 
                    File file = new File(dirPath);

                    // A missing directory is created here so that a later download can write into
                    // it.
                    if (file.exists()) {
                        File detailFile = new File(dirPath + urlName);
                        if (detailFile.exists()) {
                            isOutPut = true;
                        }
                    } else {
                        file.mkdirs();
                    }
                }
Log.i("loadImage","url:"+isOutPut);
                if (isOutPut) {
                    bitmap = BitmapFactory.decodeFile(dirPath + urlName);
                }
            }

            // This also covers a file that exists but fails to decode, which falls through to the
            // network.
            if (bitmap == null) {
Log.i("loadImage","url:"+"net");
                ImageLoadTask imageLoadTask = new ImageLoadTask();
                imageLoadTask.execute(url, customDir, bitmapCallback);

            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, MSG + "loadImage", e);
        }
        return null;

    }

    /**
     * Null keys or bitmaps are ignored. The put runs under the same lock as getFromFirstLevelCache
     * and may demote the eldest entry to the soft tier.
     */
    public void addImage2Cache(String url, Bitmap bitmap) {
        if (bitmap == null || url == null) {
            return;
        }
        synchronized (mFirstLevelCache) {
            mFirstLevelCache.put(url, bitmap);
        }
    }

}
