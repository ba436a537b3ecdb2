package personal.jhjeong.app.batterylite;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Popup anchored to a view. It lays action items out in two rows and points an arrow at the
 * anchor's centre.
 */
public class GridBubbleAction extends CustomPopupWindow {
	private final View root;
	private final ImageView mArrowUp, mArrowDown;
	private final LayoutInflater inflater;
	private final Context context;

	private LinearLayout mFirstLine, mSecondLine;

	protected static final int ANIM_GROW_FROM_LEFT = 1;
	protected static final int ANIM_GROW_FROM_RIGHT = 2;
	protected static final int ANIM_GROW_FROM_CENTER = 3;
	protected static final int ANIM_REFLECT = 4;
	protected static final int ANIM_AUTO = 5;

	private ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
	private int mScreenHeight;
	private int mScreenWidth;
	private ScrollView scroller;
	private int animStyle;
	
	/**
	 * Constructor for default grid layout
	 * 
	 * @param anchor
	 *            anchor view
	 */
	public GridBubbleAction(View anchor) {
		super(anchor);

		this.context = anchor.getContext();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		root = inflater.inflate(R.layout.grid_popup, null);
		mArrowDown = (ImageView) root.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) root.findViewById(R.id.arrow_up);

		setContentView(root);

		mFirstLine = (LinearLayout) root.findViewById(R.id.linearLayoutF);
		mSecondLine = (LinearLayout) root.findViewById(R.id.linearLayoutS);
		scroller = (ScrollView) root.findViewById(R.id.scroller);

		animStyle = ANIM_AUTO;
	}
	public void setAnimStyle(int style) {
		this.animStyle = style;
	}

	/**
	 * Add action item
	 * 
	 * @param action
	 *            {@link ActionItem}
	 */
	public void addActionItem(ActionItem action) {
		actionList.add(action);
	}
	/**
	 * Show popup window
	 * 
	 * @param xOffset
	 *            horizontal offset added to the anchor position
	 * @param yOffset
	 *            vertical offset added to the anchor position
	 */
	public void show(int xOffset, int yOffset) {
		int xPos, yPos;

		final int pos[] = new int[2];
		final int anchorWidth;

		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();

		// preShow runs before the content is built and measured.
		preShow();

		anchor.getLocationOnScreen(pos);
		pos[0] += xOffset;
		pos[1] += yOffset;

		Rect anchorRect = new Rect(pos[0], pos[1], pos[0] + anchor.getWidth(),
				pos[1] + anchor.getHeight());

		// we need to know the width of anchor view
		anchorWidth = anchor.getWidth();
		
		// check the position of view in the screen
		boolean onTop = anchorRect.top > mScreenHeight - anchorRect.bottom;


		/* add list of icons */
		createActionList();

		// update root layout properties
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.measure(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		// find the optimal position for list
		int rootHeight = root.getMeasuredHeight();
		int rootWidth = root.getMeasuredWidth();
		
		// setting the start position
		if ((anchorRect.left + rootWidth) > mScreenWidth) {
			xPos = anchorRect.left - (rootWidth - anchorWidth);
		} else {
			if (anchorWidth > rootWidth) {
				// center the window to anchor view
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				// align the window with the anchor's left edge
				xPos = anchorRect.left;
			}
		}
		// do not start outside of left edge
		if (xPos < 0) xPos = 0;
		
		if (onTop) {
			// Too tall to fit above, so the popup is pinned near the top and the scroller shrinks.
			// Example: top 300, density 2 gives 300 - 30 - 38 = 232 px.
			if (rootHeight > anchorRect.top) {
				yPos = 15;
				ViewGroup.LayoutParams layoutParams = scroller.getLayoutParams();
				layoutParams.height = (int) (anchorRect.top - 30 - 19*metrics.density); // dirty hardcoded fix
				scroller.setLayoutParams(layoutParams);
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;
			
			if (rootHeight > (mScreenHeight - anchorRect.bottom)) {
				ViewGroup.LayoutParams layoutParams = scroller.getLayoutParams();
				layoutParams.height = (int) (mScreenHeight - anchorRect.bottom - 30 - 19*metrics.density); // dirty hardcoded fix
				scroller.setLayoutParams(layoutParams);
			}
		}
		// With no items, the scroller gets a fixed 84 x 32 dp box so the popup keeps a visible
		// size.
		if (actionList.size() == 0) {
			ViewGroup.LayoutParams layoutParams = scroller.getLayoutParams();
			layoutParams.width = (int) (84*metrics.density);
			layoutParams.height = (int) (32*metrics.density);
			scroller.setLayoutParams(layoutParams);			
		}
		
		// The arrow position is relative to the popup's left edge, hence centerX minus xPos.
		showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), anchorRect.centerX()
				- xPos);

		setAnimationStyle(mScreenWidth, anchorRect.centerX(), onTop);

		window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);		
	}
	/**
	 * Set animation style
	 * 
	 * @param screenWidth
	 *            screen width
	 * @param requestedX
	 *            distance from left edge
	 * @param onTop
	 *            flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view
	 *            and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX,
			boolean onTop) {
		// requestedX is an absolute screen x. ANIM_AUTO splits the screen into quarters. Example:
		// width 480 means arrowPos up to 120 grows from the left, below 360 from the centre,
		// otherwise from the right. An unlisted style leaves the animation unchanged.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

		switch (animStyle) {
		case ANIM_GROW_FROM_LEFT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);			
			break;

		case ANIM_GROW_FROM_CENTER:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			if (arrowPos <= screenWidth / 4) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4
					&& arrowPos < 3 * (screenWidth / 4)) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}
			break;
		}
	}
	/**
	 * Create action list
	 */
	private void createActionList() {
		View view;
		int title;
		int icon;
		View.OnClickListener listener;

		for (int i = 0; i < actionList.size(); i++) {
			title = actionList.get(i).getTitle();
			icon = actionList.get(i).getIcon();
			listener = actionList.get(i).getListener();

			view = getActionItem(title, icon, listener);

			// Each item keeps references to its inflated icon and title views.
			actionList.get(i).setImageView((ImageView) view.findViewById(R.id.icon));
			actionList.get(i).setTextView((TextView) view.findViewById(R.id.title));

			view.setFocusable(true);
			view.setClickable(true);

			addView(view,false);
		}
	}
    // the first line holds two items, the rest go to the second line
    void addView(View view,boolean last) {
    	if (mFirstLine.getChildCount() < 2)
			mFirstLine.addView(view);
		else
			mSecondLine.addView(view);    	
    }

	/**
	 * Get action item {@link View}
	 * 
	 * @param titleRes
	 *            action item title's resource id
	 * @param iconRes
	 *            action item icon's resource id
	 * @param listener
	 *            {@link View.OnClickListener} action item listener
	 * @return action item {@link View}
	 */
	private View getActionItem(int titleRes, int iconRes, View.OnClickListener listener) {
		LinearLayout container = (LinearLayout) inflater.inflate(R.layout.action_item_window, null);
		ImageView img = (ImageView) container.findViewById(R.id.icon);
		TextView text = (TextView) container.findViewById(R.id.title);
		
		// A resource id of 0 means none: the icon keeps the layout default and the title is
		// blanked.
		if (iconRes != 0) {
			img.setImageResource(iconRes);
		}

		text.setTextColor(Color.WHITE);

		if (titleRes != 0) {
			text.setText(titleRes);
		} else {
			text.setText("");
		}

		if (listener != null) {
			container.setOnClickListener(listener);
		}

		return container;
	}
	/**
	 * Show arrow
	 * 
	 * @param whichArrow
	 *            arrow type resource id
	 * @param requestedX
	 *            distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		final ImageView showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp
				: mArrowDown;
		final ImageView hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown
				: mArrowUp;

		// Both arrows are positioned using the up arrow's width.
		final int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);


		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) showArrow.getLayoutParams();

		// Shifts the arrow left by half its width so its centre lands on requestedX.
		param.leftMargin = requestedX - arrowWidth / 2;
		
		showArrow.setLayoutParams(param);
	    // INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
	    hideArrow.setVisibility(View.INVISIBLE);
   	}

	/**
	 * Hide split layout
	 */
	void hideSplit() {
		final View imageView = root.findViewById(R.id.imageView1);
		imageView.setVisibility(View.GONE);		
	}
}
