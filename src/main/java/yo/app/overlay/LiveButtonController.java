package yo.app.overlay;

public class LiveButtonController {
	private HudController hud;
	private rs.lib.controls.Button button;

	public LiveButtonController(HudController hud) {
		this.hud = hud;

		// refreshState runs only on moment changes. The loading state is read at that time; helper
		// changes reach an empty listener.
		hud.getAppController().getModel().getModel().moment.onChange.add(liveChangeListener);
		hud.getAppController().getControllerHelper().onChange.add(emptyListener);
		if (rs.lib.Log2.isDebug) {
			rs.lib.locale.Localizer.onChange.add(this.updateLabelListener);
		}

		rs.lib.Log2.trace("LiveButtonController()");
	}

	public void dispose() {
		hud.getAppController().getModel().getModel().moment.onChange.remove(liveChangeListener);
		hud.getAppController().getControllerHelper().onChange.remove(emptyListener);
		if (rs.lib.Log2.isDebug) {
			rs.lib.locale.Localizer.onChange.remove(this.updateLabelListener);
		}
	}

	/**
	 * Each call builds a new button and replaces the field, so the animator and the listeners
	 * refer to whichever button came last.
	 */
	public rs.lib.controls.Button createView() {
		rs.lib.Log2.trace("LiveButtonController.createView()");
		rs.lib.controls.Button b = new rs.lib.controls.Button();
		this.button = b;
		// The button starts hidden and becomes visible when it is first placed while shown or a
		// slide animation starts.
		this.button.setVisible(false);
		b.name = "yo-live-button";
		b.fitContent = true;
		b.init();
		b.setHudReadConflict(hud.getLiveTexture());
		b.onAction.add(this.pressListener);
		b.setInteractive(this.interactive);
		b.getLabel().setText(rs.lib.locale.Localizer.get("LIVE"));

		return b;
	}

	/**
	 * getView is null until createView has run, so this requires a created button.
	 */
	private void updateLabel() {
		this.getView().getLabel().setText(rs.lib.locale.Localizer.get("LIVE"));
		this.getView().invalidate();
	}

	private final rs.lib.event.EventListener emptyListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event event) {

		}
	};

	private rs.lib.event.EventListener liveChangeListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event event) {
			LiveButtonController.this.refreshState();
		}
	};

	private boolean shown;

	/**
	 * Returning when shown is unchanged keeps a running slide from restarting on repeated moment
	 * events.
	 */
	private void refreshState() {
		boolean shown = false;
		// shown is true only when the moment is not now and nothing is loading.
		if(!hud.getAppController().getModel().getModel().moment.isLive() && !hud.getAppController().getControllerHelper().isLoading())
			shown = true;
		if(this.shown == shown) return;
		this.shown = shown;

		hud.invalidate();
		if (shown) {
			rs.lib.controls.Button item = this.button;
			if (item == null) {
				item = createView();
			}
			item.setFocusable(true);
			// With no parent yet, the slide is skipped. setShownX starts it later, but only when
			// it gets a new position.
			if (item.parent == null) return;
			this.slideTo(this.shownX);
		} else {
			rs.lib.controls.Button view = this.button;
			if(view == null) return;
			view.setFocusable(false);
			this.slideTo(this.hiddenX);
		}
	}

	private rs.lib.event.EventListener pressListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event event) {
			hud.getAppController().getAppView().stageView.getWeatherView().refresh();
			hud.getAppController().getControllerHelper().refresh();

			// On TV, focus moves from the button to the HUD's focus target.
			if(rs.lib.Screen.isTv && button.isFocused()) {
				hud.getUi().getFocusTarget().setFocused(true);
			}
		}
	};

	private rs.lib.event.EventListener updateLabelListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event event) {
			// The label update is posted through the HUD's thread controller instead of running
			// inside the locale event.
			hud.getThreadController().post(new Runnable() {
				@Override
				public void run() {
					updateLabel();
				}
			});
		}
	};

	private rs.lib.animation.ObjectAnimator slideAnimation;
	/**
	 * NaN equals nothing, so the first slideTo always passes the equality check.
	 */
	private float currentX = Float.NaN;
	private void slideTo (float value) {
		// For example, calling slideTo(40) twice starts one animation; the second call returns
		// here.
		if(currentX == value) return;
		currentX = value;

		// The first call only creates the animator and jumps x to the target without animating,
		// the button visible only while shown. Later calls animate from the current x.
		if (slideAnimation == null) {
			rs.lib.animation.ObjectAnimator slideAnimation = rs.lib.animation.ObjectAnimator.ofFloat(this.button, "x", new float[0]);
			slideAnimation.setDuration(500);
			this.slideAnimation = slideAnimation;
			this.button.setX(value);
			this.button.setVisible(shown);
			this.slideAnimation.addListener(new rs.lib.animation.Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(rs.lib.animation.Animator animator) {
					button.setVisible(true);
				}

				@Override
				public void onAnimationCancel(rs.lib.animation.Animator animator) {

				}

				@Override
				public void onAnimationRepeat(rs.lib.animation.Animator animator) {

				}

				@Override
				public void onAnimationEnd(rs.lib.animation.Animator animator) {
					// After any slide, the button stays visible only while shown.
					button.setVisible(shown);

				}
			});
		} else {
			slideAnimation.setFloatValues(new float[]{value});
			// Cancelling first lets a reversal in mid-slide restart toward the new target.
			if (slideAnimation.isRunning()) slideAnimation.cancel();
			slideAnimation.start();
		}
	}

	public rs.lib.controls.Button getView() {
		return this.button;
	}

	/**
	 * Both positions start at 0, so a slide made before the owner sets them targets x 0.
	 */
	private int shownX = 0;
	private int hiddenX = 0;

	/**
	 * A new shownX moves the button only while it is shown. setHiddenX likewise acts only while not
	 * shown.
	 */
	public void setShownX(int shownX) {
		if (this.shownX == shownX) return;
		this.shownX = shownX;
		if (this.shown) {
			this.slideTo(shownX);
		}
	}

	public void setHiddenX(int hiddenX) {
		if (this.hiddenX == hiddenX) return;
		this.hiddenX = hiddenX;
		if (!this.shown) {
			this.slideTo(hiddenX);
		}
	}


	/**
	 * Starts true, so createView makes an interactive button.
	 */
	private boolean interactive = true;




}
