/*
 * Builds the toolbar's location button: a horizontal container with a geolocation arrow, a name
 * label and, in location mode 1, a search icon. refresh reads the selected location from the
 * LocationManager, shows its name and sets the arrow and colours. It runs at construction, on
 * location-manager changes (posted through the toolbar's thread controller) and when the
 * initial-search highlight starts or stops. Pointer events drive the pressed state, and a release
 * over the button ends any highlight and dispatches onFinished. The constructor subscribes and
 * dispose unsubscribes.
 */
package yo.app.overlay;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import rs.lib.display.PointerEvent;
import rs.lib.display.Sprite;

import yo.app.AppController;
import yo.host.Host;
import yo.host.settings.storage.AppOptions;
import yo.lib.AppConstants;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LocationButtonController {
	private ToolbarPanel toolbar;
	private rs.lib.controls.Container container;
	private AppController app;
	private LocationButton button;
	public rs.lib.event.Signal onFinished = new rs.lib.event.Signal();
	private boolean highlighted = false;
	private rs.lib.text.TextField label;
	private Sprite arrowIcon;
	private Sprite searchIcon;

	/**
	 * Runs refresh at once, which throws if the selected location has no info.
	 */
	public LocationButtonController(AppController app, ToolbarPanel parent) {
		rs.lib.controls.UiManager skin = app.getAppView().getStageView().getSkin();

		float density = skin.dpiScale;
		this.app = app;
		this.toolbar = parent;

		float spacing = 0 * density;
		float padding = 16 * density;

		rs.lib.resource.TextureAtlas resources = AppConstants.getInstance().resources;
		rs.lib.controls.layout.HorizontalLayout layout = new rs.lib.controls.layout.HorizontalLayout();
		layout.fillHeight = true;
		layout.setVerticalAlign(2);
		layout.setPadding(padding);
		layout.setGap(spacing);
		layout.setMinHeight(0);
		this.container = new rs.lib.controls.Container(layout);
		LocationButton button = new LocationButton(this.container);
		this.button = button;
		button.name = "location-button";
		button.setInteractive(true);
		button.supportsRtl = true;
		// The minimum height is 104 dp on tablets and 72 dp elsewhere. At a density of 2, a phone
		// gets 144 px.
		layout.setMinHeight(rs.lib.Screen.isTablet ? (int)(104 * density) : (int)(72 * density));

		Sprite icon;
		icon = new Sprite(resources.getTexture("geo-location-arrow"));
		this.arrowIcon = icon;
		button.arrowIcon = icon;
		container.addChild(icon);

		// The label takes its style from the toolbar's titleStyle field as it stands at this
		// point.
		rs.lib.text.TextField label = new rs.lib.text.TextField(parent.titleStyle);
		label.setText("?");

		button.label = label;
		this.label = label;

		this.container.addChild(label);

		if (app.getLocationMode() == 1) {
			icon = new Sprite(resources.getTexture("search"));
			this.container.addChild(icon);
			button.searchIcon = icon;
			this.searchIcon = icon;
		}

		LocationManager locationManager = Host.getInstance().getHostManager().getLocationManager();
		locationManager.onChange.add(this.locationChangeListener);
		this.refresh();
		// The press listener is attached only after the first refresh.
		button.onMotion.add(this.pressListener);

		skin.onChange.add(this.skinChangeListener);
	}

	public void dispose() {
		Host.getInstance().getHostManager().getLocationManager().onChange.remove(this.locationChangeListener);
		this.button.onMotion.remove(this.pressListener);
		this.app.getAppView().getStageView().getSkin().onChange.remove(this.skinChangeListener);
	}

	private rs.lib.event.EventListener pressListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event event) {
			// Assumes onMotion delivers only PointerEvent instances.
			PointerEvent e = (PointerEvent)event;
			LocationButton button = LocationButtonController.this.button;
			// While the button is not interactive, every pointer event is ignored, including up.
			if (!button.isInteractive()) {
				return;
			}
			if (e.isDown()) {
				onPressStart(e);
				return;
			}
			if (e.isMove()) {
				onPressMove(e);
				return;
			}
			if (e.isUp()) {
				onPressEnd(e);
			}
		}
	};

	private rs.lib.event.EventListener locationChangeListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			toolbar.getThreadController().post(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	};

	private rs.lib.event.EventListener skinChangeListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event event) {
			applyColors();
		}
	};

	private void onPressStart(PointerEvent e) {
		this.button.setPressed(true);
	}

	private void onPressMove(PointerEvent e) {
		// Dragging off the button clears the pressed look, and dragging back over it restores the
		// look.
		boolean over = this.button.isHit();
		this.button.setPressed(over);
	}

	private void onPressEnd(PointerEvent e) {
		LocationButton button = this.button;
		button.setPressed(false);
		// A release outside the button only clears the pressed state.
		if (button.isHit()) {
			this.finishHighlight();
		}
	}

	/**
	 * TargetApi allows the checkSelfPermission call, which runs only on SDK 23 and up. Below 23,
	 * the permission counts as granted.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void refresh() {
		LocationManager locationManager = Host.getInstance().getHostManager().getLocationManager();
		String selectedId = locationManager.getSelectedId();
		// The info lookup uses the resolved id, while the home test below uses the unresolved
		// selected id.
		String locationId = locationManager.resolveId(selectedId);
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			// The exception message includes a dump of the main-thread options for diagnosis.
			throw new RuntimeException("info missing for locationId=" + locationId + ", options...\n" + AppOptions.getMainThreadInstance().toString());
		}
		boolean hasLocationPermission = true;
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			Context context = app.getContext();
			hasLocationPermission = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
		boolean isHome = Location.ID_HOME.equals(selectedId);
		// The arrow needs all four conditions: home is selected, app geolocation is on, system
		// geolocation is on and the permission is granted.
		boolean arrowVisible = isHome && locationManager.isGeoLocationEnabled() && locationManager.isAndroidGeoLocationEnabled() && hasLocationPermission;
		this.arrowIcon.setVisible(arrowVisible);
		String label = info.getName();
		// With no home location set, the label prompts a search whatever the selected location's
		// name is.
		if (locationManager.getHomeId() == null) {
			label = rs.lib.locale.Localizer.get("Tap to search for a location");
		}
		this.label.setText(label);
		applyColors();
		this.container.invalidate();
		this.button.invalidate();
		this.toolbar.invalidate();
	}

	/**
	 * The label follows the skin's colour and alpha. Icons are forced to white at 70% of the skin
	 * alpha, so an alpha of 1 gives 0.7.
	 */
	private void applyColors() {
		rs.lib.controls.UiManager skin = this.app.getAppView().getStageView().getSkin();
		int color = skin.getColor("color");
		float alpha = skin.getFloat("alpha");

		this.label.setColor(color);
		this.label.setAlpha(alpha);
		this.arrowIcon.setColor(0xffffff);
		this.arrowIcon.setAlpha(alpha * 0.7f);
		if(this.searchIcon != null){
			this.searchIcon.setColor(0xffffff);
			this.searchIcon.setAlpha(alpha * 0.7f);
		}
	}

	/**
	 * Sets the highlighted flag, which exitInitialSearch requires, and refreshes the label and
	 * arrow.
	 */
	public void startInitialSearch () {
		Bundle b = new Bundle();
		Host.getInstance().firebaseAnalytics.logEvent("enter_initial_search", b);
		this.highlighted = true;
		rs.lib.controls.ButtonSkin skin = this.button.getDefaultSkin();
		skin.startHighlight();
		this.refresh();
	}

	private void exitInitialSearch() {
		Bundle b = new Bundle();
		Host.getInstance().firebaseAnalytics.logEvent("exit_initial_search", b);
		// The exit event is logged before the state check, so it is logged even when no highlight
		// is active.
		if (!this.highlighted) {
			rs.lib.Log2.error("Not in highlight state");
			return;
		}
		this.highlighted = false;
		rs.lib.controls.ButtonSkin skin = this.button.getDefaultSkin();
		skin.stopHighlight();
		this.refresh();
	}

	/**
	 * onFinished fires on every completed tap, whether or not a highlight was active.
	 */
	private void finishHighlight() {
		if (this.highlighted) this.exitInitialSearch();
		this.onFinished.dispatch(null);
	}

	public LocationButton getButton() {
		return button;
	}
}
