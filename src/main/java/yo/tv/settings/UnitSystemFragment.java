/*
 * One action is built per entry of UnitSystemInfo, with the id and the name read at the same
 * index, so the two arrays must be the same length.
 */
package yo.tv.settings;

import android.os.Bundle;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.locale.Localizer;
import rs.lib.unit.UnitManager;

import yo.app.UnitSystemInfo;

/**
 * TV step that makes one of the unit systems current and goes back.
 */
public class UnitSystemFragment extends GuidedStepFragment {
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(Localizer.get("Unit system"), null, Localizer.get("Units"), null);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		for (int i = 0; i < UnitSystemInfo.ids.length; i++) {
			actions.add(new GuidedAction.Builder(getActivity()).id(i).title(Localizer.get(UnitSystemInfo.names[i])).build());
		}
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// The action id is the loop index from onCreateActions, so it picks the id that matches
		// the title shown.
		UnitManager.getInstance().setCurrentUnitSystem(UnitSystemInfo.ids[(int) action.getId()]);
		getFragmentManager().popBackStack();
	}
}
