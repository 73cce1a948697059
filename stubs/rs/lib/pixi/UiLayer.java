// Stand-in for the engine's UI layer: the display container the UI controls sit in, drawing nothing.
package rs.lib.pixi;

import rs.lib.display.DisplayObjectContainer;

public class UiLayer extends DisplayObjectContainer {
}
