/*
 * Renders a horizontal hue strip centred on a source HSV colour and marks its centre column.
 * setSourceColor stores the colour and rebuilds the bitmap, which onDraw paints with a 20-pixel
 * outlined band in the middle; setColorRange only stores the half-width used by the next rebuild.
 */
package yo.lib.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorsView extends View {
    private Paint paint;
    private Bitmap bitmap;
    private float[] sourceColor = new float[]{10, 20, 30};
    private int colorRange = 40;

    public ColorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setARGB(255, 255, 215, 0);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Needs a laid-out view, since width sets the per-column step and both sizes define the
     * bitmap; it also forces the view visible before drawing.
     */
    private void updateBitmap() {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        int width = getWidth();
        int height = getHeight();
        int colors[] = new int[width * height];
        // Hue change per column so the strip spans colorRange on each side of the source hue;
        // width 200 and range 40 give 0.4, so column 0 is offset by -40.
        float step = colorRange * 2.0f / width;
        float[] hsv = new float[3];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                double h = (sourceColor[0] + (j - width / 2) * step) % 180;
                // Java % keeps the sign, so source hue 10 at offset -40 gives -30, which becomes
                // 150; an exact 0 becomes 180.
                if (h <= 0.0) {
                    h += 180.0;
                }
                hsv[0] = (float) h;
                hsv[1] = sourceColor[1];
                hsv[2] = sourceColor[2];
                colors[i * width + j] = Color.HSVToColor(hsv);
            }
        }
        bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && paint != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            canvas.drawRect(imageWidth / 2 - 10, 0, imageWidth / 2 + 10, imageHeight, paint);
        }
    }

    public void setSourceColor(float[] sourceColor) {
        this.sourceColor = sourceColor;
        updateBitmap();
    }

    public void setColorRange(int colorRange) {
        this.colorRange = colorRange;
    }
}
