/*
 * Shows a landscape thumbnail from a shared LRU cache, or starts a LandscapeThumbLoadTask and
 * displays its result when ready. setCache, setLandscapeThumbDir and setActivity must be called
 * before lazyImageLoad, which reads all three when it creates a task.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import java.lang.ref.WeakReference;

import yo.lib.skyeraser.util.Logger;

public class LazyImageView extends AppCompatImageView {

    private static final String LOG_TAG = "LazyImageView";

    private LandscapeThumbLoadTask loadTask;
    private WeakReference<Activity> myActivity;
    private LruCache<String, Bitmap> cache;
    private String landscapeThumbDir;

    public LazyImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Without a mask path the task treats the file as a zip with photo and mask inside.
     */
    public void lazyImageLoad(final String filename, int thumbSize) {
        lazyImageLoad(filename, null, thumbSize);
    }

    public void lazyImageLoad(final String filename, final String maskFilename, int thumbSize) {
        Log.d(this.getClass().getCanonicalName(), "Try load file: " + filename);
        // The task caches under new File(filename).toString(), so lookups here use the same path
        // string.
        Bitmap thumb = cache.get(filename);
        if(cache != null && thumb != null) {
            Logger.debug(LOG_TAG, "init: cache hit.");
            setImageBitmap(thumb);
        } else {
            // An AsyncTask runs only once, so a running or finished task is replaced; a PENDING
            // one is reused. A running task is cancelled with false, so it completes and caches
            // its result through onCancelled without touching this view.
            if(loadTask == null || loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                if(loadTask != null) {
                    loadTask.cancel(false);
                }
                loadTask = new LandscapeThumbLoadTask();
                loadTask.setCache(cache);
                loadTask.setThumbResultListener(new LandscapeThumbLoadTask.OnThumbResultListener() {
                    @Override
                    public void onThumbReady(Bitmap thumb) {
                        LazyImageView.this.setImageBitmap(thumb);
                        // The listener detaches itself after the first delivery, so the view is
                        // set at most once per task.
                        loadTask.setThumbResultListener(null);
                    }
                });
                loadTask.setThumbDir(landscapeThumbDir);
                loadTask.setActivity(myActivity.get());
            }
            loadTask.execute(filename, maskFilename, String.valueOf(thumbSize));
        }
    }

    /**
     * Meant as a placeholder while a thumbnail loads.
     */
    public void setTempImage(Bitmap emptyPicture){
        setImageBitmap(emptyPicture);
    }

    public void setCache(LruCache<String, Bitmap> cache){
        this.cache = cache;
    }

    public void setLandscapeThumbDir(String dir){
        landscapeThumbDir = dir;
    }

    public void setActivity(Activity activity){
        myActivity = new WeakReference<Activity>(activity);
    }

}
