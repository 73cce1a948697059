/*
 * The Leanback guided step reads its property in onCreate before calling super.onCreate, so the
 * value list already exists when the framework builds the actions; each action's id is its index
 * in that list, and a click writes that value and pops back.
 */
package yo.tv.settings;

import android.os.Bundle;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;

import rs.lib.locale.Localizer;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitProperties;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.Units;

/**
 * TV step that picks the unit (or, for "pressureLevel", the level) of the property named by
 * ARG_OPTION. The choice goes into the custom unit system, which becomes current and starts from
 * the units of the system that was current.
 */
public class UnitOptionFragment extends GuidedStepFragment {
	public static final String ARG_OPTION = "option";
	private String myProperty;
	private String[] myValues;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// ARG_OPTION must be set, because the equals calls below need a non-null property.
		myProperty = getArguments().getString(ARG_OPTION);
		boolean level = myProperty.equals("pressureLevel");
		myValues = level ? new String[]{"sea", "location"} : Units.getUnits(myProperty);
		super.onCreate(savedInstanceState);
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		// The display name is found by position, so UnitProperties.ids and names must line up
		// index by index and ids must contain the property; indexOf returns -1 otherwise.
		String name = UnitProperties.names[Arrays.asList(UnitProperties.ids).indexOf(myProperty)];
		return new GuidanceStylist.Guidance(Localizer.get(name), null, Localizer.get("Units"), null);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		for (int i = 0; i < myValues.length; i++) {
			// Pressure level has two fixed titles; every other property is titled with its unit's
			// name.
			String title = myProperty.equals("pressureLevel") ? (myValues[i].equals("sea") ? "Sea level" : "Location level") : Units.getName(myValues[i]);
			actions.add(new GuidedAction.Builder(getActivity()).id(i).title(Localizer.get(title)).build());
		}
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		UnitManager um = UnitManager.getInstance();
		UnitSystem custom = um.getUnitSystem("custom");
		// The first change copies the current system into custom, so only the chosen property
		// differs from what was shown; once custom is current, its earlier choices stay.
		if (um.getCurrentUnitSystem() != custom) {
			custom.assign(um.getCurrentUnitSystem());
			um.setCurrentUnitSystem("custom");
		}
		// The id is the index given in onCreateActions.
		String value = myValues[(int) action.getId()];
		if (myProperty.equals("pressureLevel")) custom.setPressureLevel(value);
		else custom.setUnit(myProperty, value);
		getFragmentManager().popBackStack();
	}
}
