/*
 * Builds the main screen's popup menu anew on each openMenu() and routes each pick to a
 * MainFragment action; myMenu keeps the shown menu so dispose() can dismiss it.
 */
package yo.app.activity;

import android.view.Gravity;
import android.view.MenuItem;
import android.widget.PopupMenu;

import rs.lib.locale.Localizer;

/**
 * The main screen's menu, opened by the toolbar's "more" button: locations, radar, share, rate
 * and settings.
 */
public class StartupController {
    private final MainFragment myFragment;
    private PopupMenu myMenu;

    public StartupController(MainFragment fragment) {
        myFragment = fragment;
    }

    public void openMenu() {
        final String[] items = {"Locations", "Weather radar", "Share", "Rate", "Settings"};
        myMenu = new PopupMenu(myFragment.getActivity(), myFragment.getView(), Gravity.END);
        // Each item's id and order are its index in items, so the switch below depends on this
        // order: 0 locations, 1 radar, 2 share, 3 rate, anything else settings.
        for (int i = 0; i < items.length; i++) myMenu.getMenu().add(0, i, i, Localizer.get(items[i]));
        myMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0: myFragment.openLocationOrganizer(); break;
                    case 1: myFragment.openRadar(); break;
                    // Share does not run at once; the fragment is asked to run it on its next
                    // resume.
                    case 2: myFragment.requestShareOnResume(); break;
                    case 3: myFragment.getRateDialog().show(false); break;
                    default: myFragment.openOptions();
                }
                return true;
            }
        });
        myMenu.show();
    }

    public void dispose() {
        if (myMenu != null) myMenu.dismiss();
        myMenu = null;
    }
}
