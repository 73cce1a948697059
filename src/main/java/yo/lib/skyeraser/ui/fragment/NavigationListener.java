package yo.lib.skyeraser.ui.fragment;

/**
 * Optional host callback. getNavigator returns null when the activity does not implement it.
 */
public interface NavigationListener {

	void onPrimaryAction(int buttonType);

	void onSecondaryAction(int buttonType);
}
