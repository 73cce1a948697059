/*
 * Callback through which fragments ask the host activity to show a numbered step.
 */
package yo.lib.skyeraser.ui.fragment;

public interface MenuActionListener {

	void onStepSelected(int step);
}
