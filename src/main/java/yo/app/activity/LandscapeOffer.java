package yo.app.activity;

/**
 * A new landscape offered to the user with a preview picture.
 */
public class LandscapeOffer {
    public final String landscapeId;
    /** The offer's number. */
    public final int version;
    public final int previewResId;

    public LandscapeOffer(String landscapeId, int version, int previewResId) {
        this.landscapeId = landscapeId;
        this.version = version;
        this.previewResId = previewResId;
    }
}
