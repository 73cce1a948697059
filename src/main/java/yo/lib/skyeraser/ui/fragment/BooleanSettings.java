/*
 * Named boolean flags with default values, kept by the host activity.
 */
package yo.lib.skyeraser.ui.fragment;

public interface BooleanSettings {
	void setParam(String name, boolean value);

	boolean getParam(String name, boolean defaultValue);
}
