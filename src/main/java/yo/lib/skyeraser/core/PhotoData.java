/*
 * Carries one photo's size, sample size, orientation, landscape info and source Uri together with
 * its in-memory bitmaps and processing flags. Only the scalar fields, the landscape info (as a
 * serialized string), the Uri and the processed flag cross a Parcel; rawData, the bitmaps and
 * fresh stay in memory only. The copy constructor and copyFrom share bitmap references rather than
 * duplicating pixels, so recycleBitmaps on one instance affects every instance holding the same
 * bitmaps.
 */
package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class PhotoData implements Parcelable {
    public int sampleSize;
    public int width;
    public int height;
    public int orientation;
    public LandscapeInfo landscapeInfo;
    public Uri sourcePhotoUri; // don't forget to change hasSourceUri if you change this field!
    public transient byte[] rawData;
    public transient Bitmap bitmap;
    public transient Bitmap previewBitmap;
    public transient Bitmap resultBitmap;
    private boolean fresh;
    private boolean processed;

    /**
     * Copies references, so both instances share the same bitmaps and landscape info; rawData and
     * processed are not copied and keep their defaults.
     */
    public PhotoData(PhotoData other) {
        if (other == null) {
            throw new IllegalArgumentException("Can't call copy constructor on null reference!");
        }
        this.sampleSize = other.sampleSize;
        this.width = other.width;
        this.height = other.height;
        this.bitmap = other.bitmap;
        this.previewBitmap = other.previewBitmap;
        this.landscapeInfo = other.landscapeInfo;
        this.orientation = other.orientation;
        this.resultBitmap = other.resultBitmap;
        this.sourcePhotoUri = other.sourcePhotoUri;
        this.fresh = other.fresh;
    }

    public PhotoData() {
    }

    public PhotoData(LandscapeInfo landscapeInfo, Uri sourcePhotoUri) {
        this.landscapeInfo = landscapeInfo;
        this.sourcePhotoUri = sourcePhotoUri;
    }

    /**
     * Zero and null in other mean unset and leave this value as it is; fresh and processed are
     * never touched.
     */
    public void copyFrom(PhotoData other) {
        // update only the attributes that are set in other; orientation is always copied
        if (other.sampleSize != 0) this.sampleSize = other.sampleSize;
        if (other.height != 0) this.height = other.height;
        if (other.width != 0) this.width = other.width;
        this.orientation = other.orientation;
        if (other.landscapeInfo != null) this.landscapeInfo = other.landscapeInfo;
        if (other.previewBitmap != null) this.previewBitmap = other.previewBitmap;
        if (other.rawData != null) this.rawData = other.rawData;
        if (other.bitmap != null) this.bitmap = other.bitmap;
        if (other.resultBitmap != null) this.resultBitmap = other.resultBitmap;
        if (other.sourcePhotoUri != null) this.sourcePhotoUri = other.sourcePhotoUri;
    }

    public static final Parcelable.Creator<PhotoData> CREATOR = new Parcelable.Creator<PhotoData>() {
        public PhotoData createFromParcel(Parcel ip) {
            return new PhotoData(ip);
        }

        public PhotoData[] newArray(int size) {
            return new PhotoData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a non-null landscape string is
     * deserialized and registered in LandscapeInfoCollection.
     */
    public PhotoData(Parcel ip) {
        this.sampleSize = ip.readInt();
        this.width = ip.readInt();
        this.height = ip.readInt();
        this.orientation = ip.readInt();
        String data = ip.readString();
        if (data != null) {
            landscapeInfo = new LandscapeInfo();
            landscapeInfo.deserialize(data);
            LandscapeInfoCollection.geti().put(landscapeInfo);
        }
        this.sourcePhotoUri = ip.readParcelable(getClass().getClassLoader());
        this.processed = ip.readInt() == 1;
    }

    @Override
    public String toString() {
        // The isNew label prints the result of hasSourceUri().
        return String.format(Locale.US,
                "%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b]",
                super.toString(), sourcePhotoUri, orientation, landscapeInfo, sampleSize, hasSourceUri());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.sampleSize);
        out.writeInt(this.width);
        out.writeInt(this.height);
        out.writeInt(this.orientation);
        // A null landscapeInfo is written as a null string, which the Parcel constructor reads
        // back as no landscape.
        out.writeString(landscapeInfo != null ? landscapeInfo.serializeToString() : null);
        out.writeParcelable(sourcePhotoUri, 0);
        out.writeInt(processed ? 1 : 0);
    }

    public boolean getFresh() {
        return fresh;
    }

    public void setFresh(boolean fresh) {
        this.fresh = fresh;
    }

    public boolean hasSourceUri() {
        return sourcePhotoUri != null;
    }

    public boolean isInvalid() {
        // True when both bitmaps are null, or when either present bitmap has been recycled; a live
        // bitmap with a null preview counts as valid.
        return bitmap == null && previewBitmap == null ||
                !(bitmap == null || !bitmap.isRecycled()) || !(previewBitmap == null || !previewBitmap.isRecycled());
    }

    /**
     * Nulls each field after recycling so later calls and isInvalid see the bitmap as gone;
     * resultBitmap and rawData are left as they are.
     */
    public void recycleBitmaps() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
    }

    public boolean getProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }
}
