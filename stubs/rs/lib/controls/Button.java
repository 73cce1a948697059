// Stand-in for the engine's button: an icon and a label; a press released over it dispatches onAction. Draws nothing.
package rs.lib.controls;

import rs.lib.display.PointerEvent;
import rs.lib.display.Sprite;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.TextField;

public class Button extends Control {
    public boolean fitContent;
    public final rs.lib.event.Signal onAction = new rs.lib.event.Signal();
    private final TextField myLabel = new TextField(null);
    private final ButtonSkin mySkin = new ButtonSkin();
    private Sprite myIcon;
    private float myIconWidth;
    private float myIconHeight;
    private boolean myIsPressed;
    private final EventListener myMotionListener = new EventListener() {
        public void onEvent(Event event) {
            PointerEvent e = (PointerEvent) event;
            if (e.isDown()) myIsPressed = true;
            if (!e.isUp() || !myIsPressed) return;
            myIsPressed = false;
            if (hitTest(e.localX, e.localY)) onAction.dispatch(new Event("action"));
        }
    };

    public Button() {
        setInteractive(true);
        onMotion.add(myMotionListener);
    }

    @Override
    protected void doInit() {
        addChild(myLabel);
    }

    @Override
    protected void doLayout() {
        float pad = stage == null ? 16 : 16 * stage.getUiManager().dpiScale;
        float iconW = myIcon == null ? 0 : myIconWidth;
        float w = fitContent ? pad + iconW + myLabel.getWidth() + pad : getWidth();
        float h = Math.max(myLabel.getHeight(), myIcon == null ? 0 : myIconHeight) + pad;
        contentWidth = w;
        contentHeight = h;
        if (myIcon != null) {
            myIcon.setX((float) Math.floor((getWidth() - iconW - (myLabel.getText().isEmpty() ? 0 : myLabel.getWidth())) / 2));
            myIcon.setY((float) Math.floor((getHeight() - myIconHeight) / 2));
        }
        myLabel.setX(myIcon == null ? (float) Math.floor((getWidth() - myLabel.getWidth()) / 2) : myIcon.getX() + iconW);
        myLabel.setY((float) Math.floor((getHeight() - myLabel.getHeight()) / 2));
    }

    public TextField getLabel() {
        return myLabel;
    }

    public void setIcon(Sprite icon) {
        if (myIcon != null) removeChild(myIcon);
        myIcon = icon;
        addChild(icon);
        invalidate();
    }

    public void setIconWidth(float w) {
        myIconWidth = w;
    }

    public void setIconHeight(float h) {
        myIconHeight = h;
    }

    /** How the skin tints the button: by colour or by alpha; nothing is drawn here. */
    public void setColorMode(String mode) {
    }

    /** The texture the button must not be read over by the HUD; nothing is drawn here. */
    public void setHudReadConflict(Object texture) {
    }

    public ButtonSkin getDefaultSkin() {
        return mySkin;
    }
}
