/*
 * A vertically swiped control driven by a two-state SwipeController, where state 0 is open.
 * Changes to the slider value move the panel's y and report an open fraction to the HUD. A snap
 * sets animating and reports the fraction and a closed flag. A switch syncs the stored HUD-open
 * setting on the main thread and clears animating. The panel starts in state 1.
 */
package yo.app.overlay;

import rs.lib.Platform;

import yo.host.settings.storage.AppSettings;
import yo.host.model.options.HudState;

public class SlidingPanel extends rs.lib.controls.Control {
	public rs.lib.event.Signal onSnapped = new rs.lib.event.Signal();
	@SuppressWarnings("WeakerAccess")
	public rs.lib.event.Signal onSwitched = new rs.lib.event.Signal();
	private final rs.lib.event.EventListener snapListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			// animating stays true from a snap until the next switch event.
			animating = true;

			float fraction = toFraction(SlidingPanel.this.getY());
			boolean closed = false;
			// closed is true whenever the slider is not in state 0.
			if (slider.getState() != 0) {
				closed = true;
			}

			hud.onSnap(fraction, closed);
			onSnapped.dispatch(null);
		}
	};


	@SuppressWarnings("WeakerAccess")
	protected rs.lib.ui.SwipeController slider;
	private final HudController hud;
	private rs.lib.event.EventListener sliderListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			float y = SlidingPanel.this.slider.getValue();
			SlidingPanel.this.applyPosition(y);
		}
	};
	private boolean animating = false;
	private rs.lib.event.EventListener toggleListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			hud.beginToggle();

			// state is true exactly when the slider is in the open state 0.
			boolean state = true;

			if(slider.getState() != 0) {
				state = false;
			}

			// The setting is written only when the stored value differs, and the write is posted
			// to the main thread. The HUD is invalidated at once.
			if(HudState.isHudOpen() != state){
				final boolean newState = state;
				Platform.getInstance().mainThreadController.post(new Runnable() {
					public void run() {
						HudState.setHudOpen(newState);
						if(newState) {
							AppSettings.showHud();
						} else {
							AppSettings.hideHud();
						}

					}
				});
				hud.invalidate();
			}
			animating = false;
			onSwitched.dispatch(null);
		}
	};
	private float fraction = 0;

	public SlidingPanel(HudController value) {
		hud = value;
		setInteractive(true);

		slider = new rs.lib.ui.SwipeController();
		slider.setDirection("vertical");
		slider.onSnap.add(snapListener);
		slider.onChange.add(sliderListener);
		slider.onSwitch.add(toggleListener);
		slider.setState(1);
		slider.setStateCount(2);
		// Distance 400 applies until setOffset supplies another value.
		slider.setDistance(400);
		slider.setStartMargin(0);
		slider.setEndMargin(0);
		slider.bounceEnabled = false;

		slider.attach(this);
	}

	@Override
	protected void doDispose() {
		slider.onSnap.remove(snapListener);
		slider.onChange.remove(sliderListener);
		slider.onSwitch.remove(toggleListener);

		slider.dispose();
	}

	@Override
	public boolean hitTest(float x, float y) {
		// Points at a y of the slider distance or more fall outside the panel.
		return super.hitTest(x, y) && y < getPosition();
	}


	public void setOffset(float value) {
		if (slider.getDistance() == value) return;
		slider.setDistance(value);
		// update makes the slider apply the new distance at once.
		slider.update();
	}

	private float getPosition() {
		return slider.getDistance();
	}

	private void applyPosition(float y) {
		// The y is floored to a whole pixel, while the fraction uses the exact value.
		super.setY((float)Math.floor(y));
		fraction = toFraction(y);
		hud.onSlide(fraction);
	}

	public void collapse() {
		slider.snapTo(0f);
	}

	public rs.lib.ui.SwipeController getSlider() {
		return slider;
	}

	private float toFraction(float y) {
		// For example, with distance 400: y=-100 gives 1-0.25=0.75, y=0 gives 1, and y=-400 or
		// lower gives 0. A positive y is clamped to 1.
		return 1 - Math.min(1, Math.max(0, -y/slider.getDistance()));
	}

	public boolean isAnimating() {
		return animating;
	}

	@SuppressWarnings("WeakerAccess")
	public boolean isOpen() {
		return slider.getState() == 0;
	}
}
