/*
 * Builds a vertical info panel that holds a forecast link, a weather state panel and, while the
 * landscape reports an error, a warning label. Each child is added to or removed from the panel
 * when its visibility changes. Each such change, and any resize, runs refresh, which invalidates
 * the panel and the HUD and recomputes whether the panel is visible. Listeners on the stage's
 * landscape swaps and on the current landscape's content errors keep the warning up to date. The
 * constructor subscribes these listeners and dispose unsubscribes them.
 */
package yo.app.overlay;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.settings.storage.AppSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.ui.weather.WeatherStatePanel;

public class InfoPanelController {
	private HudController hud;
	public rs.lib.controls.Control panel;
	private ForecastLinkController forecastLink;
	private WeatherStatePanel weatherPanel;
	private rs.lib.text.TextField warningLabel;
	private Landscape landscape;


	/**
	 * Children are added only if they are visible now; the visibility listeners add them later.
	 * updateWarning runs before updateVisibility so that the warning label counts among the
	 * children.
	 */
	public InfoPanelController(HudController hud) {
		this.hud = hud;
		yo.app.model.LocationModels models = hud.getAppController().getModel();

		float density = hud.stage.getUiManager().dpiScale;
		rs.lib.controls.layout.VerticalLayout layout = new rs.lib.controls.layout.VerticalLayout();
		layout.setAlign(5);
		layout.setPaddingLeft(16*density);
		layout.setPaddingRight(16*density);

		float padding = 8 * density;
		layout.setPaddingTop(padding);
		layout.setPaddingBottom(padding);

		this.panel = new rs.lib.controls.Container(layout);
		panel.name = "info-panel";

		this.forecastLink = new ForecastLinkController(this.hud);
		rs.lib.util.DisplayUtil.addOrRemoveChild(panel, this.forecastLink.getView(), this.forecastLink.getView().isVisible());
		this.forecastLink.getView().onVisibleChange.add(this.forecastLinkVisibleListener);

		MomentModel momentModel = models.getModel();
		this.weatherPanel = new WeatherStatePanel(momentModel);
		this.weatherPanel.update();
		// The expired-weather warning is turned off in test and demo runs.
		this.weatherPanel.showWeatherExpiredWarning = !rs.lib.Log2.isTest && !rs.lib.Log2.isDemo;
		this.weatherPanel.setHudReadConflict(this.hud.getLiveTexture());

		// The tap listener casts the fragment to MainFragment, so the panel is editable and the
		// listener is attached only when that cast holds.
		boolean editable = hud.getAppController().getFragment() instanceof MainFragment;
		this.weatherPanel.setEditable(editable);
		if(editable)
			this.weatherPanel.onAction.add(this.locationTapListener);
		this.weatherPanel.onVisibleChange.add(this.weatherVisibleListener);
		this.weatherPanel.onResize.add(this.resizeListener);
		rs.lib.util.DisplayUtil.addOrRemoveChild(panel, this.weatherPanel, this.weatherPanel.isVisible());

		YoStage yoStage = hud.yoStage;
		yoStage.onLandscapeChange.add(this.landscapeListener);
		// The landscape is kept so its content-error listener can be moved when the stage swaps
		// landscapes.
		this.landscape = yoStage.getLandscape();
		this.landscape.onContentErrorChange.add(this.contentErrorListener);

		// Any press on the scene overlay cancels a press that is in progress on the weather panel.
		this.hud.getSceneView().getOverlay().pressEvent.add(this.pressListener);
		updateWarning();
		updateVisibility();
	}

	/**
	 * Unsubscribes from the stage, the landscape, both child views and the overlay, and disposes
	 * the two owned children. The forecast link and weather panel fields are left null afterwards.
	 */
	public void dispose() {
		YoStage yoStage = hud.yoStage;
		yoStage.onLandscapeChange.remove(this.landscapeListener);
		if(this.landscape != null) {
			this.landscape.onContentErrorChange.remove(this.contentErrorListener);
			this.landscape = null;
		}
		this.forecastLink.getView().onVisibleChange.remove(this.forecastLinkVisibleListener);
		this.forecastLink.dispose();
		this.forecastLink = null;
		this.weatherPanel.onVisibleChange.remove(this.weatherVisibleListener);
		this.weatherPanel.onResize.remove(this.resizeListener);
		this.weatherPanel.dispose();
		this.weatherPanel = null;
		this.hud.getSceneView().getOverlay().pressEvent.remove(this.pressListener);
	}

	private EventListener landscapeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Landscape landscape = hud.yoStage.getLandscape();
			// Moves the error listener from the old landscape to the new one, so only the current
			// landscape can trigger warning updates.
			if(InfoPanelController.this.landscape != landscape) {
				InfoPanelController.this.landscape.onContentErrorChange.remove(InfoPanelController.this.contentErrorListener);
				InfoPanelController.this.landscape = landscape;
				InfoPanelController.this.landscape.onContentErrorChange.add(InfoPanelController.this.contentErrorListener);
			}
			// Runs even when the landscape is unchanged, because the stage-level landscape error
			// may have changed on its own.
			updateWarning();
		}
	};

	private EventListener contentErrorListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateWarning();
		}
	};

	private EventListener locationTapListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Location location = hud.getAppController().getModel().getLocation();
			// A geolocation whose location id is not yet resolved has no properties to open, so
			// the tap is ignored.
			if(location.isGeoLocation() && location.getGeoLocationInfo().getLocationId() == null) return;
			// Analytics and opening the fragment run on the platform's main thread.
			Platform.getInstance().mainThreadController.post(new Runnable(){
				public void run () {
					Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
							.setCategory("Action")
							.setAction("locationProperties")
							.setLabel("tap weather state")
							.build());

					MainFragment fragment = (MainFragment)hud.getAppController().getFragment();
					fragment.openLocationProperties();
				}
			});
		}
	};

	private EventListener forecastLinkVisibleListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			rs.lib.util.DisplayUtil.addOrRemoveChild(InfoPanelController.this.panel, InfoPanelController.this.forecastLink.getView(), InfoPanelController.this.forecastLink.getView().isVisible());
			refresh();
		}
	};

	private EventListener weatherVisibleListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			rs.lib.util.DisplayUtil.addOrRemoveChild(InfoPanelController.this.panel, InfoPanelController.this.weatherPanel, InfoPanelController.this.weatherPanel.isVisible());
			refresh();
		}
	};

	private EventListener resizeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			refresh();
		}
	};

	private EventListener pressListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			weatherPanel.cancelPress();
		}
	};

	/**
	 * The stage's landscape error takes precedence over the landscape's content error. The label
	 * is created lazily and reused. Work happens only when "label attached" differs from "error
	 * present", so the text is set only at the moment the label is attached.
	 */
	private void updateWarning () {
		YoStage stage = hud.yoStage;
		Exception exception = stage.getLandscapeError();
		if(exception == null) exception = stage.getLandscape().getContentError();
		boolean error = exception != null;
		rs.lib.text.TextField label = this.warningLabel;
		if((label != null && label.parent != null) != error) {
			rs.lib.controls.Control container = this.panel;
			if(error) {
				if (label == null) {
					label = new rs.lib.text.TextField(hud.stage.getUiManager().fontManager.getDefaultStyle());
					this.warningLabel = label;
				}
				container.addChild(label);
				label.setMaxWidth(rs.lib.Screen.getMaxTextWidth());
				// The exception message is logged and also used as a localization key for the
				// label text.
				rs.lib.Log2.error(exception.getMessage());
				label.setText(rs.lib.locale.Localizer.get("Landscape") + ": " + rs.lib.locale.Localizer.get(exception.getMessage()));
			} else if(label != null){
				container.removeChild(label);
			}
			refresh();
		}
	}

	private void updateVisibility(){
		// An empty panel is always hidden. Otherwise it is shown on TV, and elsewhere only if the
		// weather-info setting is on. For example, a phone with two children and the setting off
		// gives a hidden panel.
		boolean visible = panel.children.size() != 0 && (rs.lib.Screen.isTv || AppSettings.isWeatherInfoVisible());
		panel.setVisible(visible);
	}

	private void refresh() {
		this.panel.invalidate();
		this.hud.invalidate();
		updateVisibility();
	}


}
