package yo.lib.system.gallery;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * One cell of the landscape gallery: the landscape read from an archive's descriptor.
 */
public class LandscapeGalleryItem {

    private final LandscapeInfo myLandscapeInfo;
    private final boolean myIsReadOnly;

    public LandscapeGalleryItem(LandscapeInfo info, boolean isReadOnly) {
        myLandscapeInfo = info;
        myIsReadOnly = isReadOnly;
    }

    public LandscapeInfo getLandscapeInfo() {
        return myLandscapeInfo;
    }
}
