/*
 * Loads network images into ImageViews through two cache levels and then the network: an LruCache
 * of decoded bitmaps keyed by url, then files named by the url's md5 under CACHE_DIR. displayImage
 * tags the view with the url and hands the lookup to a three-thread pool. loadBitmap fills both
 * caches, and its bitmap is posted to the main looper and shown only if the tag still matches, so
 * recycled list rows don't show a stale image. downLoadBitmap and deleteBitmapFromDownloadCache
 * work on the same files directly, and one instance is shared through from().
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.ximalaya.subting.android.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载：内存缓存 + CACHE_DIR 下的文件缓存（文件名为 url 的 md5）。
 * 下载过的声音封面也存在文件缓存里，供离线显示
 */
public class ImageManager2 {
    /**
     * Created lazily by from() with the application context, so the singleton holds no Activity.
     */
    private static ImageManager2 instance;

    private final Context context;
    private final LruCache<String, Bitmap> memoryCache;
    /**
     * At most three loads or decodes run at once; further requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface DisplayCompleteCallback {
        void onCompleteDisplay();
    }

    private ImageManager2(Context context) {
        this.context = context;
        // 最多用八分之一的可用内存（以 KB 计）
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Both the limit and the sizes are in KB: a 64 MB heap gives 65536 / 8 = 8192 KB,
                // and a 100x100 ARGB_8888 bitmap (400 bytes per row) counts as 40000 / 1024 = 39.
                // A bitmap under 1 KB counts as 0.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    public static synchronized ImageManager2 from(Context context) {
        if (instance == null) {
            instance = new ImageManager2(context.getApplicationContext());
        }
        return instance;
    }

    public void displayImage(ImageView view, String url, int defRes) {
        displayImage(view, url, defRes, false);
    }

    /**
     * 先显示 defRes（-1 为不设占位图），图片在后台取得后若 view 仍要这个 url（tag）才显示。
     * asBackground 为 true 时图片设为 view 的背景，否则设为内容
     */
    public void displayImage(final ImageView view, final String url, int defRes, final boolean asBackground) {
        // The tag is set first so that a later call for another url on the same view wins the
        // check in the posted runnable.
        view.setTag(url);
        // Blank urls skip the cache lookup, since LruCache throws on a null key.
        Bitmap cached = Utilities.isBlank(url) ? null : memoryCache.get(url);
        if (cached != null) {
            show(view, cached, asBackground);
            return;
        }
        // -1 leaves whatever the view shows now; any other value covers an old image while the new
        // one loads.
        if (defRes != -1) {
            if (asBackground) {
                view.setBackgroundResource(defRes);
            } else {
                view.setImageResource(defRes);
            }
        }
        if (Utilities.isBlank(url)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(url);
                if (bitmap == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the view was rebound to another url meanwhile, the bitmap is not
                        // shown but stays in the memory cache.
                        if (url.equals(view.getTag())) {
                            show(view, bitmap, asBackground);
                        }
                    }
                });
            }
        });
    }

    /**
     * 阻塞地把图片下载到文件缓存（已有则不再下载）
     */
    public void downLoadBitmap(String url) {
        // Runs on the caller's thread and checks only the file, so an image held in memory but not
        // on disk is still fetched. The raw bytes are saved without being decoded.
        if (Utilities.isBlank(url) || getCacheFile(url).exists()) {
            return;
        }
        byte[] data = ToolUtil.loadByteArrayFromNetwork(url);
        if (data != null) {
            saveToFile(url, data);
        }
    }

    public void deleteBitmapFromDownloadCache(String url) {
        if (Utilities.isBlank(url)) {
            return;
        }
        // Clearing both levels makes the next displayImage download the image again.
        memoryCache.remove(url);
        getCacheFile(url).delete();
    }

    private void show(ImageView view, Bitmap bitmap, boolean asBackground) {
        if (asBackground) {
            view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    private Bitmap loadBitmap(String url) {
        File file = getCacheFile(url);
        // A missing or undecodable file falls through to the network, and the fresh bytes
        // overwrite that file.
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap == null) {
            byte[] data = ToolUtil.loadByteArrayFromNetwork(url);
            if (data == null) {
                return null;
            }
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Only bytes that decode are written, so files saved here are always readable by this
            // method.
            if (bitmap != null) {
                saveToFile(url, data);
            }
        }
        if (bitmap != null) {
            memoryCache.put(url, bitmap);
        }
        return bitmap;
    }

    private File getCacheFile(String url) {
        // The md5 gives a fixed 32-character file name for any url.
        return new File(AppConstants.CACHE_DIR, MD5.md5(url));
    }

    private void saveToFile(String url, byte[] data) {
        File file = getCacheFile(url);
        // Creates CACHE_DIR on the first write.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // 存储不可用时只用内存缓存
            file.delete();
        }
    }
}
