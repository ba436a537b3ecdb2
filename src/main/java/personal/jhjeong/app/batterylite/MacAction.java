package personal.jhjeong.app.batterylite;

import android.view.Gravity;
import android.view.View;

/**
 * Popup that shows a given content view in the middle of the anchor's window, with the window
 * animation chosen by setAnimStyle (the same style numbers as GridBubbleAction).
 */
public class MacAction extends CustomPopupWindow {
	private int animStyle = GridBubbleAction.ANIM_GROW_FROM_CENTER;

	public MacAction(View anchor, View content) {
		super(anchor);
		setContentView(content);
	}

	public void setAnimStyle(int style) {
		this.animStyle = style;
	}

	public void show() {
		preShow();
		switch (animStyle) {
		case GridBubbleAction.ANIM_GROW_FROM_LEFT:
			window.setAnimationStyle(R.style.Animations_PopUpMenu_Left);
			break;
		case GridBubbleAction.ANIM_GROW_FROM_RIGHT:
			window.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
			break;
		case GridBubbleAction.ANIM_REFLECT:
			window.setAnimationStyle(R.style.Animations_PopUpMenu_Reflect);
			break;
		default:
			window.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
		}
		window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}
}
