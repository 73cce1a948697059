// Stand-in for the engine's text field: keeps its text and measures it roughly from the font size (half an em a letter), drawing nothing.
package rs.lib.text;

import rs.lib.display.DisplayObject;

public class TextField extends DisplayObject {
    private final FontStyle myStyle;
    private String myText = "";
    private float myMaxWidth = Float.NaN;

    public TextField(FontStyle style) {
        myStyle = style;
    }

    public void setText(String text) {
        myText = text;
    }

    public String getText() {
        return myText;
    }

    public void setMaxWidth(float width) {
        myMaxWidth = width;
    }

    private float getSize() {
        return myStyle == null ? 16 : myStyle.size;
    }

    @Override
    public float getWidth() {
        float w = myText.length() * getSize() / 2;
        return Float.isNaN(myMaxWidth) ? w : Math.min(w, Math.max(0, myMaxWidth));
    }

    @Override
    public float getHeight() {
        return getSize() * 1.25f;
    }
}
