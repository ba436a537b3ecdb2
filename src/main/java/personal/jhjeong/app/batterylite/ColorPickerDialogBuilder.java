/*
 * Builds an alert dialog for choosing an ARGB color from three linked controls: a horizontal hue
 * bar, a vertical alpha bar and a 256 by 256 shade panel. A touch on any control rewrites
 * mChoiceColor, redraws the controls that depend on it and moves that control's thumb. The hue bar
 * redraws the alpha bar and the panel, the alpha bar redraws the panel, and the panel redraws the
 * alpha bar. A delayed handler message places the hue and alpha thumbs for the starting color once
 * the views have sizes. OK hands mChoiceColor to the listener and records that the picker has been
 * used, so later dialogs skip the staged reveal.
 */
package personal.jhjeong.app.batterylite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ColorPickerDialogBuilder extends AlertDialog.Builder {

	static final String TAG = "ColorPickerDialogBuilder";
	final int mLayoutId = R.layout.color_picker;
	final int mTitleId = R.string.color_pick_title;
	final int mOKId = R.string.ok_label;
	final int mCancelId = R.string.cancel_label;
	/**
	 * Left and top margins of the hue-bar and alpha-bar frames. The handler reads them, and every
	 * thumb offset adds them so the thumbs line up with the bars inside the parent layout. They
	 * are zero until the handler runs.
	 */
	int mDeltaX, mDeltaY;
	boolean mFirstUse = true;
	/**
	 * Seven ramps of 43 steps each (0, 6, ..., 252) give exactly 301 entries, one per pixel column
	 * of the hue bar.
	 */
	final int COLOR_NUM = 301;
	int[] mColorTable = new int[COLOR_NUM];
	/**
	 * Maps an alpha-bar row to its alpha; drawTransparent fills it with the identity, so row i
	 * stands for alpha i.
	 */
	int[] mAlphaTable = new int[256];
	
	private final OnColorChangedListener mListener;
	/**
	 * mCurrentColor is the color passed in and stays fixed; mChoiceColor is the edited value that
	 * OK reports.
	 */
	int mCurrentColor, mChoiceColor;
	View mView;
	/**
	 * 256 by 256 bitmap reused by every drawPanel call and sampled by the panel touch handler.
	 */
	Bitmap mPanelBitmap;
	ImageView mCurrentView;
	ImageView mChoiceView;
	ImageView mPanelView;
	View mColorThumb;
	View mAlphaThumb;
	View mPoint;
	Animation mAnimation;
			
	public interface OnColorChangedListener {
	    void colorChanged(int color);
	}
	
	/**
	 * Returns a 256-step ramp from white at index 0 to the color's RGB at index 255, with alpha
	 * dropped. For a red of 0, index 128 gives 255 - 255*128/255 = 127.
	 */
	private int[] getSeedColor(int color) {
		int[] ret = new int[256];
		final int rd = Color.red(color);
		final int gr = Color.green(color);
		final int bl = Color.blue(color);
		for (int i = 0 ; i < 256 ; ++i) {
			ret[i] = Color.rgb(255 - (255-rd)*i/255,
							   255 - (255-gr)*i/255,
							   255 - (255-bl)*i/255);
		}
		return ret;
	}
	
	// build color bar
	void drawColorBar() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ImageView colorBar = (ImageView) mView.findViewById(R.id.cp_color);
		// A 301 by 2 bitmap in which column x is drawn in mColorTable[x].
		Bitmap bitmap = Bitmap.createBitmap(COLOR_NUM, 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(bitmap);
		int idx = 0;
		// Ramps in order: red to magenta, magenta to blue, blue to cyan, cyan to green, green to
		// yellow, yellow to red, then red toward white. Hue therefore falls from 360 to 0 over the
		// first six sevenths of the bar.
		for (float i = 0 ; i < 256 ; i += 6, ++idx)
			mColorTable[idx] = Color.rgb(255, 0, (int)i);
		for (float i = 0 ; i < 256 ; i += 6, ++idx)
			mColorTable[idx] = Color.rgb(255-(int)i, 0, 255);
		for (float i = 0 ; i < 256 ; i += 6, ++idx)
			mColorTable[idx] = Color.rgb(0, (int)i, 255);
		for (float i = 0 ; i < 256 ; i += 6, ++idx)
			mColorTable[idx] = Color.rgb(0, 255, 255-(int)i);
		for (float i = 0 ; i < 256 ; i += 6, ++idx)
			mColorTable[idx] = Color.rgb((int)i, 255, 0);
		for (float i = 0 ; i < 256 ; i += 6, ++idx)
			mColorTable[idx] = Color.rgb(255, 255-(int)i, 0);
		for (float i = 0 ; i < 256 ; i += 6, ++idx)
			mColorTable[idx] = Color.rgb(255, (int)i, (int)i);
		for (int x = 0 ; x < COLOR_NUM ; ++x) {
			paint.setColor(mColorTable[x]);
			paint.setStrokeWidth(1);
			canvas.drawLine(x, 0, x, 2, paint);
		}
		colorBar.setImageBitmap(bitmap);
	}
	
	// build transparent bar
	void drawTransparent(int color) {
		ImageView transparent = (ImageView) mView.findViewById(R.id.cp_transparent);
		// A 1 by 256 column whose row i holds the color's RGB at alpha i, so the top is fully
		// transparent and the bottom opaque. Each call also resets mAlphaTable to the identity.
		Bitmap bitmap = Bitmap.createBitmap(1, 256, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(bitmap);
		final int rd = Color.red(color);
		final int gr = Color.green(color);
		final int bl = Color.blue(color);
		for (int i = 0 ; i < 256 ; ++i) {
			mAlphaTable[i] = i;
			bitmap.setPixel(0, i, Color.argb(i, rd, gr, bl));
		}
		transparent.setImageBitmap(bitmap);
	}
	
	// build Panel
	void drawPanel(int color) {
		int[] seed = getSeedColor(color);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ImageView panel = (ImageView) mView.findViewById(R.id.cp_panel);
		int[] gradient = new int[2];
		Canvas canvas = new Canvas();
		canvas.setBitmap(mPanelBitmap);
		// SRC replaces each pixel instead of blending. This matters because mPanelBitmap still
		// holds the previous panel, and translucent strokes would otherwise mix with it.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		// Column x runs top to bottom from seed[x] to opaque black. The paint alpha is the color's
		// alpha, so every panel pixel carries the chosen alpha too.
		for (int x = 0 ; x < 256 ; ++x) {
			gradient[0] = seed[x];
			gradient[1] = 0xff000000;
			paint.setAlpha(Color.alpha(color));
			paint.setShader(new LinearGradient(0, 0, 0, 256, gradient, null, Shader.TileMode.REPEAT));
			canvas.drawLine(x, 0, x, 256, paint);
		}
		panel.setImageBitmap(mPanelBitmap);
	}
	
	// get 1x1 color
	static Bitmap getColor(int color) {
		// One-pixel bitmap of the color, used as the swatch for the current and chosen colors.
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, color);
		return bitmap;
	}

	void bindTouch() {
		mView.findViewById(R.id.cp_color).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Clamping to 0..width keeps the table index within 0..300; on a 600-pixel bar, x
				// = 300 gives index 300*300/600 = 150.
				float x = Math.max(0, Math.min(v.getWidth(), event.getX()));
				
				// alpha is not affected by moving color bar
				mChoiceColor = (mChoiceColor & 0xff000000) | 
							   (mColorTable[(int)((COLOR_NUM - 1)*x/v.getWidth())] & 0xffffff);
				
				// update choiced color
				mChoiceView.setImageBitmap(getColor(mChoiceColor));
				
				// A new hue changes both dependent controls: the alpha bar is redrawn in the new
				// RGB and the panel from the new seed ramp.
				drawTransparent(mChoiceColor);
				
				drawPanel(mChoiceColor);
				
				alignX((int) x);
				
				// Begin animation of the next control...
				if (mFirstUse && mView.findViewById(R.id.cp_fr_pl).getVisibility() == View.INVISIBLE) {
					// On first use the panel is revealed at the first hue touch. The visibility
					// check keeps later touches from restarting the animation, since mFirstUse
					// stays true for the life of this dialog.
					mView.findViewById(R.id.cp_fr_pl).setVisibility(View.VISIBLE);
					mView.findViewById(R.id.cp_fr_pl).startAnimation(mAnimation);
				}
				
				// Returning true consumes the touch, so move events keep arriving while the finger
				// drags along the bar.
				return true;
			}
		});
		
		mView.findViewById(R.id.cp_transparent).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Clamped y maps to alpha 0..255; on a 200-pixel bar, y = 100 gives 255*100/200 =
				// 127.
				float y = Math.max(0, Math.min(v.getHeight(), event.getY()));

				// only change alpha value
				mChoiceColor = (mChoiceColor & 0xffffff) | (mAlphaTable[(int) (255*y/v.getHeight())] << 24);
				mChoiceView.setImageBitmap(getColor(mChoiceColor));
				
				// Only the panel needs redrawing, because its pixels carry the alpha; the hue bar
				// has no alpha and the alpha bar keeps its RGB.
				drawPanel(mChoiceColor);
				
				alignY((int) y);

				return true;
			}
		});
		
		mView.findViewById(R.id.cp_panel).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both axes map into 0..255, the panel bitmap's pixel range, whatever size the
				// view has. Only the sampled pixel's RGB is kept, and alpha stays from
				// mChoiceColor.
				float x = Math.max(0, Math.min(v.getWidth(), event.getX()));
				float y = Math.max(0, Math.min(v.getHeight(), event.getY()));
				
				// alpha is not affected by moving panel
				mChoiceColor = (mChoiceColor & 0xff000000) | 
							   (mPanelBitmap.getPixel((int)(255*x/v.getWidth()), (int)(255*y/v.getHeight())) & 0x00ffffff);
				
				// choses choice color
				mChoiceView.setImageBitmap(getColor(mChoiceColor));
				
				// A panel touch changes the RGB but not the seed, so the alpha bar is redrawn and
				// the panel is not.
				drawTransparent(mChoiceColor);

				alignXY((int) x, (int) y);
				
				// Begin alpha animation...
				if (mFirstUse && mView.findViewById(R.id.alpha_layout).getVisibility() == View.INVISIBLE) {
					// The alpha bar is the last control revealed, after the first panel touch.
					mView.findViewById(R.id.alpha_layout).setVisibility(View.VISIBLE);
					mView.findViewById(R.id.alpha_layout).startAnimation(mAnimation);
				}
				
				return true;
			}
		});
	}
	
	// move thumb of color to given offset
	void alignX(int offset) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mColorThumb.getLayoutParams();
		// Centers the thumb on offset within the bar's frame: with thumb width 20, offset 100 and
		// mDeltaX 10, leftMargin is -10 + 100 + 10 = 100.
		lp.leftMargin = -mColorThumb.getWidth()/2 + offset + mDeltaX;
		mColorThumb.setLayoutParams(lp);
	}

	// move thumb of transparent to given offset
	void alignY(int y) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mAlphaThumb.getLayoutParams();
		// Centers the thumb vertically in the same way, using the alpha frame's top margin.
		lp.topMargin = -mAlphaThumb.getHeight()/2 + y + mDeltaY;
		mAlphaThumb.setLayoutParams(lp);
	}

	// move thumb of panel to given x, y
	void alignXY(int x, int y) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPoint.getLayoutParams();
		// The panel point adds both the hue frame's left margin and the alpha frame's top margin.
		lp.leftMargin = -mPoint.getWidth()/2 + x + mDeltaX;
		lp.topMargin = -mPoint.getHeight()/2 + y + mDeltaY;
		mPoint.setLayoutParams(lp);
	}
	
    /**
     * Runs after the delay set in the constructor, once the frames and bars have been laid out.
     * Before layout their widths and heights are zero, and every thumb would sit at the start.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	float[] hsv = new float[3];
        	RelativeLayout.LayoutParams lp;
        	
        	lp = (RelativeLayout.LayoutParams) mView.findViewById(R.id.cp_alpha_fr).getLayoutParams();
        	mDeltaY = lp.topMargin;
        	lp = (RelativeLayout.LayoutParams) mView.findViewById(R.id.cp_color_fr).getLayoutParams();
        	mDeltaX = lp.leftMargin;

        	// show current color position: the hues lie on the first six of the bar's seven ramps.
        	Color.colorToHSV(mCurrentColor, hsv);
        	// For blue, hue 240: width*6*120/7/360 puts the thumb at 2/7 of the bar, the end of
        	// the magenta-to-blue ramp.
        	alignX((int) (mView.findViewById(R.id.cp_color).getWidth() * 6 * (360-hsv[0]) / 7 / 360));
        	// Alpha 255 puts the thumb at the bottom, matching row i of the alpha bar holding
        	// alpha i.
        	alignY(mView.findViewById(R.id.cp_transparent).getHeight() * Color.alpha(mCurrentColor) / 255);
            super.handleMessage(msg);
        }
    };

	public ColorPickerDialogBuilder(final Context context, 
			OnColorChangedListener listener, CharSequence title, int color) {
		super(context);
        LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Stays true until OK is pressed once. While true, the alpha and panel controls start
        // hidden and are revealed step by step.
        mFirstUse = pref.getBoolean("color_picker_first", true);
		mAnimation = AnimationUtils.loadAnimation(context, R.anim.show_ani3);
		mView = factory.inflate(mLayoutId, null);
		mCurrentView = (ImageView) mView.findViewById(R.id.cp_current);
		mChoiceView = (ImageView) mView.findViewById(R.id.cp_choice);
		mPanelView = (ImageView) mView.findViewById(R.id.cp_panel);
		mColorThumb = mView.findViewById(R.id.cp_color_thumb);
		mAlphaThumb = mView.findViewById(R.id.cp_alpha_thumb);
		mPoint = mView.findViewById(R.id.cp_point);
		
		mListener = listener;
		mCurrentColor = mChoiceColor = color;
		
		setTitle(mTitleId);
		setView(mView);
		setPositiveButton(mOKId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				// Clears the first-use flag before notifying the listener, so later dialogs show
				// all controls at once.
				pref.edit().putBoolean("color_picker_first", false).commit();
				mListener.colorChanged(mChoiceColor);
				dialog.dismiss();
			}
		});
		setNegativeButton(mCancelId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		
		// prepare panel bitmap for later use
		mPanelBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);

		// mView must be inflated and mPanelBitmap created before these draw calls, because each
		// one looks up its ImageView in mView.
		drawColorBar();

		drawTransparent(mCurrentColor);

		drawPanel(mCurrentColor);

		// update current color, ant default choice color is current color.
		mCurrentView.setImageBitmap(getColor(mCurrentColor));
		mChoiceView.setImageBitmap(getColor(mChoiceColor));

		bindTouch();
		
        mHandler.sendMessageDelayed(mHandler.obtainMessage(), 300);
        
        if (mFirstUse) {
        	// At first only the hue bar is visible and animated. The panel appears after the first
        	// hue touch and the alpha bar after the first panel touch.
        	mView.findViewById(R.id.alpha_layout).setVisibility(View.INVISIBLE);
        	mView.findViewById(R.id.cp_fr_pl).setVisibility(View.INVISIBLE);
        	
			mView.findViewById(R.id.color_layout).startAnimation(mAnimation);
        }
	}
}
