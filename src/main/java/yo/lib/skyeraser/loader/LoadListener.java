/*
 * Callback for a photo load: receives the loaded PhotoData or failure.
 */
package yo.lib.skyeraser.loader;

import yo.lib.skyeraser.core.PhotoData;

public interface LoadListener {
    void onPhotoLoaded(PhotoData photo);

    void onLoadFailed();
}
