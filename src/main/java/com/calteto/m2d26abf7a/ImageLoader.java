/*
 * Shows remote images in list rows. Each request paints the placeholder at once, fetches the
 * bitmap on a pool of three threads through a shared memory cache, and sets it back on the main
 * thread. The view-to-URL map holds its keys weakly, so views the list drops do not stay in it.
 * The map is read again just before display, so a late result for an earlier URL is thrown away.
 */
package com.calteto.m2d26abf7a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads list images in the background. A recycled row may ask for another URL before the first
 * arrives, so each view remembers the last URL it asked for and only that one is shown.
 */
public class ImageLoader
{
    MemoryCache memoryCache = new MemoryCache();
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executorService = Executors.newFixedThreadPool(3);
    private Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholderId)
    {
        // Recorded before any work starts, so even a null or empty URL overrides an earlier
        // pending request for this view.
        imageViews.put(imageView, url);
        imageView.setImageResource(placeholderId);
        if (url == null || url.isEmpty()) {
            return;
        }
        executorService.submit(new Runnable()
        {
            @Override
            public void run()
            {
                final Bitmap bitmap = getBitmap(url);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Example: a row asks for A, is recycled and asks for B. When A arrives,
                        // the map holds B for that view, so A is skipped.
                        if (bitmap != null && url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap getBitmap(String url)
    {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap == null) {
            try (InputStream input = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(input);
                // A failed download skips the put, so the next request for that URL tries the
                // network again.
                memoryCache.put(url, bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public void clearCache()
    {
        memoryCache.clear();
    }
}
