/*
 * Screen offering four edit actions for an existing landscape: erasing the sky, setting the
 * horizon level, panning and cropping, and editing properties. The outer fragment inflates a
 * layout and places a preference list inside it. Each preference click opens the matching editor
 * through the static ErrorDialog helpers, using the activity's fragment manager. Back presses go
 * to the host navigator as secondary action 9.
 */
package yo.lib.skyeraser.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.Localizer;

import yo.lib.R;
import yo.lib.skyeraser.ui.dialog.ErrorDialog;

public class EditLandscapeFragment extends BaseFragment {

	@Override
	public boolean handleBack() {
		// Needs a NavigationListener host; returning true reports the back press as handled.
		getNavigator().onSecondaryAction(9);
		return true;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_landscape_actions_fragment, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only on first creation. After a restore, the child fragment manager re-adds the
		// preference fragment itself.
		if(savedInstanceState == null) {
			// The list lives in the child fragment manager, inside the preference_container view.
			getChildFragmentManager().beginTransaction()
					.replace(R.id.preference_container, new ActionsPreferenceFragment()).commit();
		}
	}

	@Override
	protected String getTitle() {
		return Localizer.get("Edit Landscape");
	}

	public static class ActionsPreferenceFragment extends PreferenceFragmentCompat {

		/**
		 * Left empty because the preferences are loaded in onCreate instead.
		 */
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Titles are set after the XML is loaded, replacing them with localized text; each of
			// the four keys must exist in that resource.
			addPreferencesFromResource(R.xml.landscape_actions);

			findPreference("key_erase").setTitle(Localizer.get("Erase the sky"));
			findPreference("key_horizon").setTitle(Localizer.get("Horizon Level"));
			findPreference("key_crop").setTitle(Localizer.get("Pan and Crop"));
			findPreference("key_props").setTitle(Localizer.get("Properties"));
		}

		@Override
		public boolean onPreferenceTreeClick(Preference preference) {
			// Uses the activity's manager rather than this child fragment's, so the editors open
			// at activity level.
			FragmentManager fm = getActivity().getSupportFragmentManager();
			switch (preference.getKey()) {
				case "key_erase":
					ErrorDialog.openEraser(fm, true, false, false);
					break;

				case "key_horizon":
					ErrorDialog.openHorizon(fm, true);
					break;

				case "key_crop":
					ErrorDialog.openCrop(fm, false, true, true);
					break;

				case "key_props":
					ErrorDialog.openProperties(fm, true, false);
					break;
			}
			// Keys not listed here fall through, and super runs for every click.
			return super.onPreferenceTreeClick(preference);
		}
	}
}
