// Stand-in for the engine's container control: its layout places the children and gives its size.
package rs.lib.controls;

import rs.lib.controls.layout.Layout;

public class Container extends Control {
    private final Layout myLayout;

    public Container(Layout layout) {
        myLayout = layout;
    }

    @Override
    protected void doLayout() {
        myLayout.apply(this);
    }

    /** Called by the layout. */
    public void setContentSize(float w, float h) {
        contentWidth = w;
        contentHeight = h;
    }
}
