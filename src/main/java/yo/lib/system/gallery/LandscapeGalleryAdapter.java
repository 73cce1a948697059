/*
 * Supplies grid cells for landscape items. It holds the item array, per-position selection flags,
 * and an LRU bitmap cache shared by every cell's LazyImageView. The activity changes the selection
 * through setSelectedPosition and clearSelection and swaps the data through setItems. getView
 * reads the flags to show a tint and asks the image view to load the thumbnail lazily from the
 * item's url. recycle is called from the activity's onDestroy to release all cached bitmaps.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.stage.landscape.LandscapeInfo;

class LandscapeGalleryAdapter extends BaseAdapter {

    private LayoutInflater myInflater;
    private final PhotoIO myPhotoIO;
    /**
     * Capacity is 75% of the maximum heap in bytes. sizeOf counts 4 bytes per pixel, so a 200x200
     * bitmap uses 160000 of it.
     */
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime
            .getRuntime().maxMemory() * 0.75)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getWidth() * bitmap.getHeight() * 4;
        }
    };

    private LandscapeGalleryItem[] myItems;
    private int myImageDim;
    /**
     * One blank square bitmap, sized to the column width, serves as the placeholder image for
     * every cell.
     */
    private Bitmap myPreviewBitmap;
    private Activity myContext;
    /**
     * Flags are keyed by grid position, not by item; positions never set read as false.
     */
    private SparseBooleanArray mySelectedItems = new SparseBooleanArray();

    public LandscapeGalleryAdapter(Activity context, LandscapeGalleryItem[] items, int imageDim) {
        super();
        myContext = context;
        myPhotoIO = new PhotoIO(context);
        this.myInflater = LayoutInflater.from(context);
        myItems = items;
        this.myImageDim = imageDim;
        myPreviewBitmap = Bitmap.createBitmap(imageDim, imageDim, Bitmap.Config.ARGB_8888);
        // Creates both thumbnail directories if they are missing, before any cell is bound.
        makeThumbDirs();
    }

    private void makeThumbDirs() {
        File framedDir = new File(getLandscapeThumbDir(true));
        if (!framedDir.exists()) {
            framedDir.mkdirs();
        }

        File jpegDir = new File(getLandscapeThumbDir(false));
        if (!jpegDir.exists()) {
            jpegDir.mkdirs();
        }
    }

    private String getLandscapeThumbDir(boolean isFramed) {
        return myPhotoIO.getCacheDirPath(isFramed ? 2 : 1);
    }

    /**
     * Only positions inside the current array are counted, so flags left past its end after a
     * shrink are ignored.
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < myItems.length; i++) {
            if (mySelectedItems.get(i))
                count++;
        }
        return count;
    }

    @Override
    public int getCount() {
        return myItems.length;
    }

    @Override
    public LandscapeGalleryItem getItem(int i) {
        return myItems[i];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LandscapeGalleryItem item = getItem(position);

        LandscapeViewHolder holder;
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.gallery_item, parent, false);
            holder = new LandscapeViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (LandscapeViewHolder) convertView.getTag();
        }

        // The thumbnail directory, cache and activity are set on every bind, for fresh and
        // recycled cells alike.
        holder.setThumbDir(myPhotoIO.getCacheDirPath(3));

        holder.imageView.setCache(cache);
        holder.imageView.setActivity(myContext);

        LandscapeInfo info = getItem(position).getLandscapeInfo();

        // The placeholder is set before the load request for this cell's url.
        holder.imageView.setTempImage(myPreviewBitmap);

        if (mySelectedItems.get(position, false)) {
            // INVISIBLE rather than GONE keeps the tint's layout space, so cells do not shift when
            // selection changes.
            holder.tint.setVisibility(View.VISIBLE);
        } else {
            holder.tint.setVisibility(View.INVISIBLE);
        }

        holder.imageView.lazyImageLoad(info.getUrl(), myImageDim);
        holder.textView.setText(info.getName());
        return convertView;
    }

    public List<LandscapeGalleryItem> getSelectedItems() {
        List<LandscapeGalleryItem> ret = new ArrayList<LandscapeGalleryItem>();
        for (int i = 0; i < myItems.length; i++) {
            if (!mySelectedItems.get(i, false))
                continue;
            ret.add(myItems[i]);
        }
        return ret;
    }

    public void recycle() {
        // Iterates a snapshot of the keys, so removing entries does not change the set being
        // looped over.
        Set<String> urls = cache.snapshot().keySet();
        for (String url : urls) {
            Bitmap bitmap = cache.get(url);
            cache.remove(url);
            // Each bitmap is recycled only after its cache entry is removed, and never twice.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public void clearSelection() {
        mySelectedItems.clear();
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return mySelectedItems.get(position, false);
    }

    public void setSelectedPosition(int position, boolean selected) {
        // Stores false entries as well; isSelected and getSelectedItems treat them the same as
        // unset positions.
        mySelectedItems.put(position, selected);
    }

    public void setItems(LandscapeGalleryItem[] items) {
        // The selection flags are kept; they stay tied to positions, not to the new items.
        myItems = items;
        notifyDataSetChanged();
    }

    private class LandscapeViewHolder {
        final LazyImageView imageView;
        final TextView textView;
        final View tint;

        private LandscapeViewHolder(View itemView) {
            imageView = itemView.findViewById(R.id.gallery_picture);
            textView = itemView.findViewById(R.id.gallery_picture_text);
            tint = itemView.findViewById(R.id.tint);
        }

        private void setThumbDir(String thumbDir) {
            imageView.setLandscapeThumbDir(thumbDir);
        }
    }
}
