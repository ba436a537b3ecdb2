/*
 * Finds the text colors and sizes that notifications use, so that custom views can match them. On
 * API 21 and later it only sets both colors to black. On older versions it builds a throwaway
 * notification with a known title and text, and inflates its content view against a detached
 * LinearLayout. It then searches for TextViews carrying those exact strings and copies their color
 * and size. Any exception keeps the defaults.
 */
package personal.jhjeong.app.batterylite;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

class NotificationThemeLookup {
	/**
	 * These defaults survive when the lookup fails or a TextView is not found; the sizes are never
	 * changed on API 21 and later.
	 */
	private int mColorContentTitle = 0xffffffff;
	private int mColorContent = 0xff888888;
	private float mSizeContentTitle = 14.0f;
	private float mSizeContent = 11.0f;

	NotificationThemeLookup(Context ctx) {
		if(Build.VERSION.SDK_INT >= 21) {
			mColorContent = 0xff000000;
			mColorContentTitle = 0xff000000;
		} else {
			try {
			    // Getting the view
				LinearLayout linearLayout = new LinearLayout(ctx);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
				builder.setContentTitle("Notification title - 1319");
				builder.setContentText("Notification content - 1319");
				Notification notif = builder.build();
				
				// RemoteViews.apply inflates the notification layout into real views so that its
				// TextViews can be inspected.
				ViewGroup root = (ViewGroup) notif.contentView.apply(ctx,
				        linearLayout);
	
			    // Look for title
				TextView title = lookUpText(root, "Notification title - 1319");

				if (title != null) {
					this.mColorContentTitle = title.getTextColors().getDefaultColor();
					// getTextSize is in pixels, so after a successful lookup the stored size is a
					// pixel value.
					this.mSizeContentTitle = title.getTextSize();
				}

			    // Look for content
				TextView content = lookUpText(root, "Notification content - 1319");
				
				if (content != null) {
					this.mColorContent = content.getTextColors().getDefaultColor();
					this.mSizeContent = content.getTextSize();
				}
	            
	            // clean up!
	            linearLayout.removeAllViews();
			} catch(Exception e) {
				// use default
			}
		}
	}

	/**
	 * Searches depth-first through the children in order, descending into nested ViewGroups. It
	 * returns the first TextView whose text equals the target exactly, or null if none does.
	 */
	private TextView lookUpText(ViewGroup root, String text) {
	    int subCount = root.getChildCount();
	    // Looking for text in the subs of the current root
	    for (int i = 0; i < subCount; i++) {
	        if (root.getChildAt(i) instanceof TextView) {
	            TextView tv = (TextView) root.getChildAt(i);

	            if (text.equals(tv.getText().toString())) {
	                return tv;
	            }
	        } else if (root.getChildAt(i) instanceof ViewGroup) {
	            TextView fromRecursive = lookUpText((ViewGroup) root.getChildAt(i),
	                    text);

	            if (fromRecursive != null) {
	                return fromRecursive;
	            }
	        }
	    }

	    return null;
	}

	int getTitleColor() {
	    return mColorContentTitle;
	}

	int getContentColor() {
		return mColorContent;
	}

	float getTitleSize() {
		return mSizeContentTitle;
	}

	float getContentSize() {
		return mSizeContent;
	}

}
