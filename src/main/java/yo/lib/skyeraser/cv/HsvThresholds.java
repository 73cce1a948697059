/*
 * Turns a composite threshold and a reference color into the values the color eraser uses: fixed
 * levels computed in the constructor, and a min and max HSV box computed by setReferenceColor. The
 * box arrays are null until setReferenceColor is first called, and each call replaces them with
 * new arrays.
 */
package yo.lib.skyeraser.cv;

import android.graphics.Color;

import java.util.Arrays;

import rs.lib.Log2;

public class HsvThresholds {

    private final float lowSaturationLimit = 0.07f;
    private final float saturationFloor = 0.2f;
    private final float saturationCeiling = 0.85f;
    private final float maxHueScale = 1.0f;
    private final float minValueScale = 0.0f;
    private final float maxValueScale = 1.0f;
    private final float minHueFloor = 0;
    private final float maxHueLimit = 360;
    private final float hueOffset = 0;
    private final float hueSpan = 10;
    private final float scale;
    private float baseLevel;
    private float scaledLevel;
    private float blendAmount;
    private float[] minHsv;
    private float[] maxHsv;

    public HsvThresholds(int compositeThreshold) {
        // With 50: scale is 0.5 and scaledLevel is 50 / 100 * 0.5 + 0 = 0.25.
        scale = compositeThreshold / 100.0f;
        baseLevel = 50.0f;
        scaledLevel = baseLevel / 100.0f * scale + hueOffset;
        blendAmount = 0.2f; // default value
    }

    public float getBaseLevel() {
        return baseLevel;
    }

    public float getBlendAmount() {
        return blendAmount;
    }

    public float getScaledLevel() {
        // Scales the 0..1 level to the 0..255 range, so 0.25 gives 63.75.
        return scaledLevel * 255f;
    }

    public void setReferenceColor(int referenceColor) {
        computeThresholds(referenceColor);
    }

    /**
     * Example: h = 200, s = 0.5, v = 0.9 keeps the default steps and gives hue 180..220,
     * saturation 0.3..0.7 and value 0.75..1. With s = 0.1 the hue step is 40 and saturation spans
     * 0.05..0.15. Below 0.06, hue spans 0..360 and saturation starts at 0.
     */
    private void computeThresholds(int referenceColor) {
        float[] referenceHSV = new float[3];
        Color.colorToHSV(referenceColor, referenceHSV);

        float h = referenceHSV[0];
        float s = referenceHSV[1];
        float v = referenceHSV[2];

        Log2.log("pixel h=" + h + ", s=" + s + ", v=" + v);

        float hueStep = 20;
        float saturationStep = 0.2f;
        float saturationFlat = Float.NaN;

        // low saturation: wider hue range, narrower saturation range
        if (s < 0.3) {
            hueStep = 20;
        }
        if (s < 0.2) {
            hueStep = 40;
            saturationStep = 0.05f;
        }

        // very low saturation
        if (s < 0.06) {
            hueStep = 360; // any hue
            saturationStep = 0.06f;
            saturationFlat = 0f;
        }

        float saturationLow = Float.isNaN(saturationFlat) ? s - saturationStep : saturationFlat;
        float saturationHigh = s + saturationStep;

        float valueStep = 0.15f;

        minHsv = new float[3];
        // Hue is clamped to 0..360, not wrapped, so h = 10 gives 0..30.
        minHsv[0] = Math.max(minHueFloor, h - hueStep); // hue
        minHsv[1] = Math.max(0, saturationLow); // saturation
        minHsv[2] = Math.max(0, v - valueStep); // value

        maxHsv = new float[3];
        maxHsv[0] = Math.min(maxHueLimit, h + hueStep); // hue
        maxHsv[1] = Math.min(1, saturationHigh); // saturation
        maxHsv[2] = Math.min(1, v + valueStep); // value

        Log2.log("myMinHsv=" + Arrays.toString(minHsv));
        Log2.log("myMaxHsv=" + Arrays.toString(maxHsv));
    }

    public float[] getMinHsv() {
        return minHsv;
    }

    public float[] getMaxHsv() {
        return maxHsv;
    }
}
