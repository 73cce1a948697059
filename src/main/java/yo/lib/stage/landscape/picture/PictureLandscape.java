/*
 * Builds a landscape from one picture: an optional sky part, then a PictureLand part under the
 * root. The land is tinted with the stage model's ambient light colour at init and again whenever
 * a delta flags light or all. Land-point alpha comes from hit-testing the land's images at a stage
 * point.
 */
package yo.lib.stage.landscape.picture;

import rs.lib.color.ColorTransform;
import rs.lib.display.Image;
import rs.lib.display.Stage;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.PictureLand;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.SkyPart;

public class PictureLandscape extends Landscape {
	private float[] lightColor = ColorTransform.create();

	public PictureLandscape() {
		this.setLandParallaxRadiusVector(0, 0);
		this.setParallaxFocalLength(1);
		this.setParallaxDistanceToLand(1000);
	}
	
	@Override
	protected void doInit() {
		if (this.info.wantSky()) {
			SkyPart part = new SkyPart("sky");
			this.myRootPart.add(part);
		}
		
		this.myLandPart = new PictureLand("land");
		this.myRootPart.add(this.myLandPart);
		
		// Tinting here means the land is coloured before any light delta arrives.
		this.updateLight();
	}
	
	@Override
	protected void doDispose() {
		super.doDispose();
	}
	
	@Override
	protected void reflectParallax() {
		this.myLandPart.reflectParallax();
	}

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.light) this.updateLight();
    }
	
	private void updateLight() {
		int rgb = getStageModel().light.getAmbientLightColor();
        rs.lib.display.DisplayObject dob = this.myLandPart.getDob();
		// The same lightColor array is refilled on every update instead of being allocated anew.
		ColorTransform.setColor(this.lightColor, rgb);
		ColorTransform.apply(dob, this.lightColor);
	}
	
	@Override
	protected float doGetLandPointAlpha(float stageX, float stageY) {
		// A fresh callback per query starts maxAlpha at 0, which is the result when no image pixel
		// lies under the point.
		PixelTransparencyImageHitCallback callback = new PixelTransparencyImageHitCallback();
		stage.hitTestImages(this.myLandPart.getContentContainer(), stageX, stageY, callback);
		return callback.maxAlpha;
	}
	
	// Keeps the highest alpha among the pixels hit at the given point
	private class PixelTransparencyImageHitCallback extends Stage.ImageHitCallback {
		
		public float maxAlpha = 0;
		
		@Override
		public void process(Image image, int x, int y) {
			int color = image.readPixel(x, y);
			// The unsigned shift takes the top ARGB byte as 0..255, so 0x80FFFFFF gives 128 and an
			// alpha of about 0.502.
			int alpha = color >>> 24;
			float alphaf = alpha/255.0f;
			if (alphaf > this.maxAlpha) {
				this.maxAlpha = alphaf;
			}
		}
	};
}
