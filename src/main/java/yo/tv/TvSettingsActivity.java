package yo.tv;

import android.app.Activity;
import android.os.Bundle;

import yo.tv.settings.UnitsSettingsFragment;

/**
 * The TV settings screen: hosts the units step, from which the other steps open.
 */
public class TvSettingsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new UnitsSettingsFragment()).commit();
		}
	}
}
