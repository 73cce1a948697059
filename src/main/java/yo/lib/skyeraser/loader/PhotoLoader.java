/*
 * Runs photo-loading tasks one at a time on a single background thread started when the class
 * loads. enqueue adds a task to an insertion-ordered set and wakes the thread, which takes the
 * oldest task, runs it and logs any exception; a task equal to a queued one replaces it. load
 * queues an untagged task that reloads the source photo through its PhotoIO and reports to the
 * given Handler with message 2 and the PhotoData, or message 1 on failure.
 */
package yo.lib.skyeraser.loader;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;

public class PhotoLoader {
    private static final Thread loaderThread = new Thread() {
        @Override
        public void run() {
            while (!interrupted()) {
                TaggedTask task;
                synchronized (taskQueue) {
                    while (taskQueue.isEmpty()) {
                        try {
                            Log.d("PhotoManager", "Waiting for tasks");
                            taskQueue.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }

                    // The first element of the LinkedHashSet is the oldest queued task.
                    Iterator<TaggedTask> it = taskQueue.iterator();
                    task = it.next();
                    it.remove();
                }

                try {
                    Log.d("PhotoManager", "Execute task: " + task);
                    task.run();
                } catch (Exception ex) {
                    Log.e("PhotoManager", "Exception in task: " + task, ex);
                }
            }
        }
    };
    private static final Set<TaggedTask> taskQueue;
    private static final HashMap<String, Bitmap> bitmapCache;

    static {
        loaderThread.start();
        taskQueue = new LinkedHashSet<>();
        bitmapCache = new HashMap<>();
    }

    public static void load(final PhotoSource source, final Handler handler, final Bundle arguments) {
        // A null tag gives identity equality, so repeated load calls never replace each other.
        enqueue(new TaggedTask(null) {
            @Override
            public void run() {
                PhotoIO editor = source.getEditor();

                boolean success;
                PhotoData photo = source.getSourcePhoto();
                PhotoData result = null;
                Bitmap bitmap = null;
                try {
                    PhotoData pd = new PhotoData(photo);
                    bitmap = pd.bitmap;
                    photo.bitmap = null; // detach the bitmap so that recycleBitmaps() leaves it alive
                    pd.bitmap = null;
                    // The copy shares the photo's preview, so the old preview is recycled before
                    // loadPhoto runs.
                    photo.recycleBitmaps();
                    pd.recycleBitmaps();
                    result = editor.loadPhoto(pd);
                    if (arguments != null && arguments.containsKey("arg_rotate")) {
                        // Rotation needs a preview in the result, the kept bitmap and a source
                        // Uri; otherwise result.bitmap is whatever loadPhoto set.
                        if (result.previewBitmap != null && bitmap != null) {
                            if (result.hasSourceUri()) {
                                int orientation = arguments.getInt("arg_rotate");
                                result.bitmap = editor.rotateBitmap(bitmap, orientation);
                            }
                        }
                    }
                    success = true;
                } catch (Exception e) {
                    success = false;
                    e.printStackTrace();
                    // Only the detached bitmap is recycled here, since neither instance holds it
                    // any more.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }

                if (!success || result == null) {
                    handler.obtainMessage(1).sendToTarget();
                } else {
                    handler.obtainMessage(2, result).sendToTarget();
                }
            }
        });
    }

    private static void enqueue(TaggedTask task) {
        synchronized (taskQueue) {
            // LinkedHashSet.add keeps an existing element's position, so removing first moves the
            // replacement to the end of the queue.
            if (taskQueue.contains(task)) {
                Log.d("PhotoManager", "Replace task: " + task);
                taskQueue.remove(task);
            }
            taskQueue.add(task);
            taskQueue.notify();
        }
    }
}
