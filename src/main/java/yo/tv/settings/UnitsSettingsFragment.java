/*
 * A leanback guided-step screen lists the current unit system and one action per unit property,
 * each showing the current unit name (or pressure level) as its description. Clicking an action
 * stacks either a UnitSystemFragment or a UnitOptionFragment for one property on top. When this
 * screen starts again, onStart rewrites every description from the current unit system. onStop
 * applies the "custom" unit system and invalidates the app options.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.List;

import rs.lib.locale.Localizer;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitProperties;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.Units;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.app.UnitSystemInfo;
import yo.host.settings.storage.AppOptions;

@SuppressLint("NewApi")
public class UnitsSettingsFragment extends GuidedStepFragment {
	/**
	 * Ids for the property actions, read by index in parallel with UnitProperties.ids; the switch
	 * in onGuidedActionClicked maps the same ids to property strings, so the orders must agree.
	 */
	private static final int[] actionIds = new int[]{	
		2,
		3,
		4,
		5,
		6,
		7
	};
	private boolean optionChanged = false;
	private GuidedAction unitSystemAction;
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override @NonNull
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = Localizer.get("Units");
		return new GuidanceStylist.Guidance(title, null, getString(R.string.app_name),
			ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
		String title = Localizer.get("Unit system:");
		// Drops a trailing colon from the localized label, e.g. "Unit system:" becomes "Unit
		// system"; a label with no colon is kept whole.
		int index = title.lastIndexOf(":");
		if (index != -1) title = title.substring(0, index);
		title = title.trim();
		String value = getUnitDescription();
		// Id 1 is reserved for the unit system action, which is always added first, at list index
		// 0.
		unitSystemAction = new GuidedAction.Builder(getActivity())
			.id(1)
			.title(Localizer.get(title))
			.description(value)
			.build();
		actions.add(unitSystemAction);
		UnitSystem unitSystem = UnitManager.getInstance().getCurrentUnitSystem();
		
		for(int i = 0; i < UnitProperties.ids.length; i++) {
			int actionId = UnitsSettingsFragment.actionIds[i];
			String actionTitle = UnitProperties.names[i];
			String unitProperty = UnitProperties.ids[i];
			// pressureLevel is not a unit: it reads "Sea level" when the system's level is "sea"
			// and "Location level" otherwise, while every other property shows the localized name
			// of its unit.
			value = StringUtil.equals(unitProperty, "pressureLevel") ? (StringUtil.equals(unitSystem.getPressureLevel(), "sea") ? Localizer.get("Sea level") : Localizer.get("Location level")) : Localizer.get(Units.getName(unitSystem.getUnit(unitProperty)));
			GuidedAction action = new GuidedAction.Builder(getActivity())
				.id(actionId)
				.title(Localizer.get(actionTitle))
				.description(value)
				.build();
			actions.add(action);
		}

		super.onCreateActions(actions, savedInstanceState);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		FragmentManager fm = getFragmentManager();

		// Ids come from onCreateActions: 1 for the unit system, 2 to 7 from actionIds; any other
		// id falls through the switch.
		int id = (int) action.getId();
		switch(id) {
			case 2:
				showOptionFragment("temperature");
				break;

			case 1:
				GuidedStepFragment.add(fm, new UnitSystemFragment());
				break;

			case 3:
				showOptionFragment("wind_speed");
				break;

			case 4:
				showOptionFragment("pressure");
				break;

			case 5:
				showOptionFragment("pressureLevel");
				break;

			case 6:
				showOptionFragment("distance");
				break;

			case 7:
				showOptionFragment("rain_rate");
				break;
		}

		super.onGuidedActionClicked(action);
	}

	/**
	 * The option fragment learns which property to edit only through the ARG_OPTION argument.
	 */
	private void showOptionFragment(String property) {
		optionChanged = true;
		FragmentManager fm = getFragmentManager();
		Bundle args = new Bundle();
		args.putString(UnitOptionFragment.ARG_OPTION, property);
		UnitOptionFragment fragment = new UnitOptionFragment();
		fragment.setArguments(args);
		GuidedStepFragment.add(fm, fragment);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sub-steps opened from here can change the unit system, so descriptions are rebuilt each
		// time this fragment starts again.
		unitSystemAction.setDescription(getUnitDescription());
		updateDescriptions(UnitManager.getInstance().getCurrentUnitSystem());
	}

	@Override
	public void onStop() {
		super.onStop();
		applyCustomUnits();
	}

	private String getUnitDescription() {
		return UnitSystemInfo.getDescription();
	}

	/**
	 * Runs on every stop, whether or not an option was opened.
	 */
	private void applyCustomUnits() {
		UnitSystem customSystem = UnitManager.getInstance().getUnitSystem("custom");
		customSystem.apply();
		AppOptions.getMainThreadInstance().invalidate();
	}

	private void updateDescriptions(UnitSystem unitSystem) {
		List<GuidedAction> actions = getActions();
		for(int i = 0; i < UnitProperties.ids.length; i++) {
			String unitProperty = UnitProperties.ids[i];
			// Index 0 holds unitSystemAction, so property i sits at index i + 1; this relies on
			// getActions() keeping the order built in onCreateActions.
			actions.get(i + 1).setDescription(StringUtil.equals(unitProperty, "pressureLevel") ? (StringUtil.equals(unitSystem.getPressureLevel(), "sea") ? Localizer.get("Sea level") : Localizer.get("Location level")) : Localizer.get(Units.getName(unitSystem.getUnit(unitProperty))));	
		}
	}
}
