/*
 * A toolbar control with a landscape button and a more button, an optional backdrop, an optional
 * left item and a single title control. doLayout stacks the buttons inward from the far edge (the
 * left edge in right-to-left mode). It then fits the title into the space left over, and for a
 * LocationButton it caps the label width.
 */
package yo.app.overlay;

public class ToolbarPanel extends rs.lib.controls.Control {
	public float offset = 0;
	private rs.lib.controls.Button leftItem;
	public rs.lib.controls.Button landscapeButton;
	public rs.lib.controls.Button moreButton;
	public rs.lib.controls.Button[] buttons;
	private rs.lib.controls.Control title;
	private rs.lib.display.DisplayObject backdrop;
	public rs.lib.text.FontStyle titleStyle;

	public ToolbarPanel() {
		rs.lib.controls.Button b;
		b = new rs.lib.controls.Button();
		landscapeButton = b;
		b.name = "yo-transparent-button";
		addChild(b);
		b = new rs.lib.controls.Button();
		moreButton = b;
		b.name = "yo-transparent-button";
		addChild(b);
		// Layout walks this array from the end, so moreButton takes the outermost slot.
		this.buttons = new rs.lib.controls.Button[] { landscapeButton, moreButton };
	}

	@Override
	protected void doInit(){

	}

	@Override
	protected void doLayout(){
		// Layout waits for a stage, because density comes from the stage's UI manager.
		if (stage == null) return;
		boolean isRtl = rs.lib.locale.Localizer.isRtl;
		float density = this.stage.getUiManager().dpiScale;
		float paddingBorder = 0;
		if (backdrop != null) {
			backdrop.setX(paddingBorder);
			backdrop.setY(paddingBorder);
			rs.lib.util.DisplayUtil.setSize(backdrop, getWidth(), getHeight());
		}
		float direction = isRtl ? -1 : 1;
		int rightX = (int)(isRtl ? getWidth() - offset : Math.floor(offset));
		rs.lib.controls.Control item;
		int i;
		item = this.leftItem;
		if (item != null && item.isVisible()) {
			item.validate();
			item.setHeight(getHeight());
			item.setX(rightX);
			item.setY((float)Math.floor(getHeight()/2 - item.getHeight()/2));
			rightX += item.getWidth()*direction;
		}
		// buttons are placed starting from the last one
		int leftX = isRtl ? (int)this.getWidth() : 0;
		rightX = (int)(isRtl ? 0 : this.getWidth());
		int padding = (int)(density*0);
		int len = this.buttons.length;
		for (i = 0; i < len; i++) {
			item = this.buttons[len - 1 - i];
			if (item == null || !item.isVisible()) continue;
			item.validate();
			item.setHeight(this.getHeight());
			// In left-to-right mode, the width is subtracted before placing so the button's left
			// edge lands at rightX. In right-to-left mode, the button is placed first and then
			// rightX advances. For a width of 360 with two 100-wide buttons, more sits at 260,
			// landscape at 160, and rightX ends at 160.
			if (!isRtl) rightX -= item.getWidth();
			item.setX(rightX);
			if (isRtl) rightX += item.getWidth();
			rightX -= padding * direction;
			item.setY(paddingBorder);
		}

		item = this.title;
		if (item != null) {
			item.validate();
			// The title spans from leftX to rightX. In the example above that is 160. In
			// right-to-left mode, leftX=360 and rightX=200, so the width is also 160.
			int w = Math.abs(rightX - leftX);
			item.setWidth(w);
			if (item instanceof LocationButton) {
				LocationButton locationButton = (LocationButton) item;
				rs.lib.text.TextField label = locationButton.label;
				// The label gets the title width minus the button's minimum width, minus the
				// search icon width, and, when the button is visible, minus the arrow width plus
				// 16 dp.
				float labelWidth = w - locationButton.getMinWidth();
				rs.lib.display.Sprite searchIcon = locationButton.searchIcon;
				if(searchIcon != null) labelWidth -= searchIcon.getWidth();
				if(locationButton.isVisible()) labelWidth -= locationButton.arrowIcon.getWidth() + 16*density;
				label.setMaxWidth(labelWidth);
			}
			item.setHeight(getHeight());
			item.validate();
			// Taking the minimum puts the title at the lower x in either direction, which is 200
			// in the right-to-left example.
			float x = Math.min(leftX, rightX);
			item.setX(x);
			item.setY((float)Math.floor(getHeight()/2 - item.getHeight()/2));
		}
	}

	@Override
	public void setInteractive(boolean interactive) {
		super.setInteractive(interactive);
		if (this.leftItem != null) this.leftItem.setInteractive(interactive);
		int len = this.buttons.length;
		for (int i = 0; i < len; i++) {
			this.buttons[i].setInteractive(interactive);
		}
	}

	public void setBackdrop(rs.lib.display.DisplayObject backdrop) {
		if(this.backdrop != null) removeChild(this.backdrop);
		this.backdrop = backdrop;
		// Index 0 puts the backdrop behind the buttons and the title.
		addChildAt(backdrop, 0);
		invalidate();
	}

	public void setTitle(rs.lib.controls.Control value) {
		// The title can be set only once; later calls are logged and ignored.
		if(this.title != null) {
			rs.lib.Log2.error("title is already added");
			return;
		}
		title = value;
		addChild(value);
		invalidate();
	}

}
