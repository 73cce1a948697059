/*
 * Creates the toolbar panel and its location button controller, and sets up the landscape and more
 * buttons. Taps post work to the main thread: the landscape button logs the tap and opens the
 * landscape organizer, and the more button opens the menu. getOrCreateToolbar builds the view
 * lazily. dispose affects only the location controller.
 */
package yo.app.overlay;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.Platform;

import yo.app.AppController;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.settings.storage.AppSettings;
import yo.lib.AppConstants;

public class ToolbarController {
	private ToolbarPanel toolbar;
	private LocationButtonController locationController;
	private AppController app;

	public ToolbarController(AppController app) {
		this.app = app;
	}

	/**
	 * Each call builds a new toolbar and a new location controller, replacing both fields.
	 */
	public ToolbarPanel createView() {
		ToolbarPanel toolbar = new ToolbarPanel();
		toolbar.init();
		this.toolbar = toolbar;
		LocationButtonController locationController = new LocationButtonController(app, toolbar);
		this.locationController = locationController;
		toolbar.setTitle(locationController.getButton());
		float density = app.getAppView().stageView.getSkin().dpiScale;
		rs.lib.resource.TextureAtlas resources = AppConstants.getInstance().resources;
		// Buttons are 100 dp wide, or 140 dp on tablets. At a density of 2 that is 200 px or 280
		// px.
		int w = (int)(100 * density);
		if(rs.lib.Screen.isTablet){
			w = (int)(140*density);
		}

		rs.lib.controls.Button item;
		item = toolbar.landscapeButton;
		// In location mode 2 the button is hidden but still configured, so making it visible later
		// works.
		if(app.getLocationMode() == 2){
			item.setVisible(false);
		}
		item.setIconWidth(28 * density);
		item.setIconHeight(28 * density);
		item.setWidth(w);
		item.setIcon(new rs.lib.display.Sprite(resources.getTexture("landscape")));
		item.setColorMode("alpha");
		item.onAction.add(landscapeListener);
		item = toolbar.moreButton;
		if(app.getLocationMode() == 2){
			item.setVisible(false);
		}
		item.setIconWidth(28*density);
		item.setIconHeight(28*density);
		item.setWidth(w);
		item.setIcon(new rs.lib.display.Sprite(resources.getTexture("ic_more_vert_white_24dp")));
		item.setColorMode("alpha");
		item.onAction.add(moreListener);
		return toolbar;
	}

	public void dispose() {
		if (locationController != null) locationController.dispose();
	}

	public LocationButtonController getLocationController() {
		return this.locationController;
	}

	public ToolbarPanel getToolbar() {
		return toolbar;
	}

	public ToolbarPanel getOrCreateToolbar() {
		if(toolbar == null)
			toolbar = createView();
		return toolbar;
	}

	private rs.lib.event.EventListener landscapeListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			Platform.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
							.setCategory("Action")
							.setAction("landscape")
							.setLabel("button")
							.build());
					AppSettings.recordLandscapeTap();

					// The cast requires the current fragment to be a MainFragment.
					MainFragment fragment = (MainFragment)app.getFragment();
					fragment.openLandscapeOrganizer();
				}
			});
		}
	};

	private rs.lib.event.EventListener moreListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event event) {
			Platform.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					MainFragment fragment = (MainFragment)app.getFragment();
					fragment.getStartupController().openMenu();
				}
			});
		}
	};

}
