/*
 * Navigation calls on the host activity, taking numeric button types or states, reached through
 * getNavigator.
 */
package yo.lib.skyeraser.ui.fragment;

public interface NavigationListener {

	void onPrimaryAction(int buttonType);

	void onSecondaryAction(int buttonType);

	void goToState(int state);

	void navigateBack(int state);

	void finish(int state);

	void finishWithState(int state);
}
