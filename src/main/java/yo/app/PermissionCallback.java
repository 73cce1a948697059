package yo.app;

/**
 * Told the answer to a runtime permission request: whether it was granted.
 */
public interface PermissionCallback {
    void onResult(boolean isGranted);
}
