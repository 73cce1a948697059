package yo.lib.skyeraser.loader;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;

/**
 * Supplies the editor and photo for PhotoLoader.load, and receives the result through
 * setLoadedPhoto.
 */
public interface PhotoSource {
    PhotoIO getEditor();

    PhotoData getSourcePhoto();

    void setLoadedPhoto(PhotoData photo);
}
