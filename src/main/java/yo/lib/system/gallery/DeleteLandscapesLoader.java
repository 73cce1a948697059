package yo.lib.system.gallery;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.Log2;

import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Deletes the archives of the given gallery items and their cached thumbnails off the UI thread.
 * The result is Boolean.TRUE when every archive was deleted.
 */
public class DeleteLandscapesLoader extends AsyncTaskLoader<Object> {

    private List<LandscapeGalleryItem> myItems = new ArrayList<LandscapeGalleryItem>();

    public DeleteLandscapesLoader(Context context) {
        super(context);
    }

    public void setItems(List<LandscapeGalleryItem> items) {
        // A copy, since the caller's selection is cleared when the action mode finishes.
        myItems = new ArrayList<LandscapeGalleryItem>(items);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        String thumbDir = new PhotoIO(getContext()).getCacheDirPath(3);
        boolean ok = true;
        for (LandscapeGalleryItem item : myItems) {
            File file = new File(item.getLandscapeInfo().getUrl());
            if (!file.delete()) {
                Log2.warning("Can't delete landscape: " + file);
                ok = false;
            }
            new File(thumbDir, file.getName() + LandscapeInfo.THUMBNAIL_FILE_SUFFIX).delete();
        }
        return ok;
    }
}
