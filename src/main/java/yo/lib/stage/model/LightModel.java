package yo.lib.stage.model;

/**
 * Ambient light colour for the sun's elevation: night blue below -10 degrees, orange at sunrise
 * and sunset, white from 10 degrees up, blended in between.
 */
public class LightModel {
    private static final int NIGHT = 0x384060;
    private static final int DUSK = 0xFFA060;
    private static final int DAY = 0xFFFFFF;
    private int ambientLightColor = 0xFF000000 | DAY;

    public int getAmbientLightColor() {
        return ambientLightColor;
    }

    void update(float sunElevation) {
        if (sunElevation < 0) {
            ambientLightColor = blend(NIGHT, DUSK, (sunElevation + 10) / 10);
        } else {
            ambientLightColor = blend(DUSK, DAY, sunElevation / 10);
        }
    }

    private static int blend(int from, int to, float ratio) {
        ratio = Math.max(0, Math.min(1, ratio));
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (from >> shift) & 0xFF;
            int b = (to >> shift) & 0xFF;
            result |= Math.round(a + (b - a) * ratio) << shift;
        }
        return 0xFF000000 | result;
    }
}
