package yo.app.overlay;

import rs.lib.controls.ButtonSkin;
import rs.lib.controls.Container;
import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;
import rs.lib.display.PointerEvent;
import rs.lib.display.Sprite;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.TextField;

/**
 * The toolbar's location title: a pressable control around the container of the arrow, the
 * location's name and the search icon.
 */
public class LocationButton extends Control {
    public Sprite arrowIcon;
    public Sprite searchIcon;
    public TextField label;
    private final Container myContainer;
    private final ButtonSkin mySkin = new ButtonSkin();
    private boolean myIsPressed;
    private boolean myIsHit;
    private final EventListener myMotionListener = new EventListener() {
        public void onEvent(Event e) {
            PointerEvent p = (PointerEvent) e;
            myIsHit = hitTest(p.localX, p.localY);
        }
    };

    public LocationButton(Container container) {
        myContainer = container;
        addChild(container);
        onMotion.add(myMotionListener);
    }

    @Override
    protected void doLayout() {
        myContainer.validate();
        contentWidth = myContainer.getWidth();
        contentHeight = myContainer.getHeight();
    }

    public void setPressed(boolean pressed) {
        myIsPressed = pressed;
    }

    public boolean isPressed() {
        return myIsPressed;
    }

    /** Whether the press is over the button now. */
    public boolean isHit() {
        return myIsHit;
    }

    public ButtonSkin getDefaultSkin() {
        return mySkin;
    }

    /** The width the title needs besides its parts: the paddings and gaps. */
    public float getMinWidth() {
        myContainer.validate();
        float w = myContainer.getWidth();
        for (DisplayObject child : myContainer.children) {
            if (child.isVisible()) w -= child.getWidth();
        }
        return w;
    }
}
