// Stand-in for the engine's pointer event: a press going down, moving or going up, at a point of the control it is given to.
package rs.lib.display;

import rs.lib.event.Event;

public class PointerEvent extends Event {
    public float localX;
    public float localY;

    public PointerEvent(String type) {
        super(type);
    }

    public boolean isDown() {
        return "down".equals(type);
    }

    public boolean isMove() {
        return "move".equals(type);
    }

    public boolean isUp() {
        return "up".equals(type);
    }
}
