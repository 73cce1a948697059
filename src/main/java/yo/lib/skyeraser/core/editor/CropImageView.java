/*
 * A view that lets the user frame a photo. setup reads the photo's size and average color and
 * builds a HUD renderer from an asset chosen by orientation and device type. It also creates a
 * crop overlay that handles touch, and all of these share one MatrixEditor holding the geometry.
 * Drawing layers a black background, a rectangle in the average color, the overlay, and the HUD on
 * top. cropRect and the HUD area come from getWidth and getHeight, so a setup before layout uses
 * zero sizes until onSizeChanged runs it again.
 */
package yo.lib.skyeraser.core.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.geom.Size;
import rs.lib.util.DisplaySize;

import yo.lib.skyeraser.cv.PixelFiller;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Top level component responsible for define geometry and present pictures to user.
 */
public class CropImageView extends View implements CropOverlay.Listener {

    /**
     * Shared with the HUD renderer and the overlay; it receives view and photo sizes and answers
     * crop, pivot, scale and margin queries.
     */
    private final MatrixEditor geometry;
    // Paint filling the crop rectangle with the photo's average color.
    private Paint paint;
    private Bitmap photo;
    private Rect cropRect;
    private Bitmap hudBitmap;
    private HudRenderer renderer;
    private int orientation;
    /**
     * Set only at the end of setup, so touch handling never reaches a null overlay.
     */
    private boolean ready = false;
    private int screenSize;
    private CropEventListener listener;
    /**
     * Stays white until setup replaces it with the photo's average color.
     */
    private int backgroundColor = Color.WHITE;

    private CropOverlay overlay;

    public CropImageView(Context context) {
        super(context);
        this.orientation = Configuration.ORIENTATION_PORTRAIT;
        this.geometry = new MatrixEditor(this);
        initPaint();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.orientation = Configuration.ORIENTATION_PORTRAIT;
        this.geometry = new MatrixEditor(this);
        initPaint();
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.orientation = Configuration.ORIENTATION_PORTRAIT;
        this.geometry = new MatrixEditor(this);
        initPaint();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.orientation = Configuration.ORIENTATION_PORTRAIT;
        this.geometry = new MatrixEditor(this);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    public void setCurrentOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        Logger.debug("CropImageView", "onSizeChanged: width=%d, height=%d, oldw=%d, oldh=%d", width, height, oldwidth, oldheight);
        // The geometry gets the new size first, so the setup that runs again below works against
        // it.
        geometry.setViewSize(
                width,
                height
        );
        if (photo != null) {
            setup(photo, orientation);
        } else {
            Logger.debug("CropImageView", "onSizeChanged: photo NOT set yet");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (renderer != null) {
            renderer.release();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Later draws cover earlier ones, so the HUD always ends up on top.
        canvas.drawColor(Color.BLACK);
        if (photo != null) {
            // photo is assigned only at the end of setup, after cropRect, so a non-null photo
            // means cropRect exists.
            if (paint != null) {
                canvas.drawRect(cropRect, paint);
            }
        }
        if (overlay != null) {
            overlay.draw(canvas);
        }
        if (renderer != null) {
            renderer.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the geometry locks touch, false lets the event go to other handlers.
        if (geometry.isTouchLocked()) {
            return false;
        }
        return ready && overlay.onTouchEvent(event);
    }

    private void loadHud(Context context) {
        InputStream stream = null;
        // On an IOException hudBitmap keeps its previous value, which is null on the first setup,
        // and the error is only logged; a failure to close is ignored.
        try {
            stream = context.getAssets().open(getHudImagePath());
            hudBitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            Logger.error("CropImageView", "loadHud: error %s", e);
        } finally {
            if (stream != null) try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    private String getHudImagePath() {
        String imagePath;
        // Any orientation other than portrait or landscape falls back to the phone portrait asset,
        // even on a tablet.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                imagePath = DisplaySize.isTablet(getContext()) ? "hud/hud_tablet.png" : "hud/hud_phone.png";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                imagePath = DisplaySize.isTablet(getContext()) ? "hud/hud_tablet_landscape.png" : "hud/hud_phone_landscape.png";
                break;
            default:
                imagePath = "hud/hud_phone.png";
        }
        return imagePath;
    }

    public void setup(Bitmap bitmap, int orientation) {
        Logger.debug("CropImageView", "setup: orientation=%d", orientation);
        this.orientation = orientation;
        // The average color fills the crop rectangle behind the overlay.
        backgroundColor = PixelFiller.averageColor(bitmap);
        paint.setColor(backgroundColor);
        geometry.setPhotoSize(bitmap.getWidth(), bitmap.getHeight());
        screenSize = DisplaySize.getScreenSize(getContext());
        // A new size runs setup again; the previous renderer and its HUD bitmap are released.
        if (renderer != null) {
            renderer.release();
        }
        loadHud(getContext());
        renderer = new HudRenderer(getContext(), geometry, orientation, hudBitmap, new Rect(0, 0, getWidth(), getHeight()));
        // The HUD's reserved size is fed back into the geometry before the overlay is created from
        // that same geometry.
        geometry.setUndisclosedSize(renderer.computeUndisclosedSize());

        overlay = new CropOverlay(getContext(), geometry, bitmap);
        overlay.setListener(this);
        cropRect = new Rect();

        // Inset by the margin at top, left and right but reaching the bottom edge; e.g. a
        // 1080x1920 view with margin 40 gives (40, 40, 1040, 1920).
        cropRect.top = geometry.getMargin();
        cropRect.left = geometry.getMargin();
        cropRect.right = getWidth() - geometry.getMargin();
        cropRect.bottom = getHeight();

        ready = true;
        this.photo = bitmap;
        invalidate();
        if (listener != null) {
            // Fires on every setup, including each one run again from onSizeChanged.
            listener.onSetupComplete();
        }
    }

    public Rect getCrop() {
        return geometry.getCropRect();
    }

    public Size getUndisclosedSize() {
        // Converts the HUD's view-space size into photo units through the geometry; renderer is
        // null until setup has run.
        Size size = renderer.computeUndisclosedSize();
        size.height = geometry.convertToPhotoSize(size.height);
        size.width = geometry.convertToPhotoSize(size.width);
        return size;
    }

    public PointF getPhotoPivot() {
        return geometry.getPhotoPivot();
    }

    public float getPhotoScale() {
        return geometry.getPhotoScale();
    }

    public void setLandscapeOrientationInfo(LandscapeInfo.OrientationInfo info) {
        Logger.debug("CropImageView", "setLandscapeOrientationInfo: info=%s", info);
        geometry.setOrientationInfo(info);
    }

    public void setRealPhotoSampleSize(int realPhotoSampleSize) {
        Logger.debug("CropImageView", "setRealPhotoSampleSize: realPhotoSampleSize=%d", realPhotoSampleSize);
        geometry.setRealPhotoSampleSize(realPhotoSampleSize);
    }

    @Override
    public void onGeometryChanged() {
        // Called back by the overlay; it is forwarded on every geometry change.
        if (listener != null) {
            listener.onCropChanged();
        }
    }

    public Rect getPreviewFrameRect() {
        // Valid only after setup has created the renderer.
        return renderer.getPreviewFrameRect();
    }

    public void setCropEventListener(CropEventListener listener) {
        this.listener = listener;
    }

    public interface CropEventListener {
        void onSetupComplete();
        void onCropChanged();
    }
}
