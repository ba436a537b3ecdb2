package personal.jhjeong.app.batterylite;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One entry of a GridBubbleAction: title and icon resource ids, a click listener, and the views
 * the popup inflated for it.
 */
public class ActionItem {
	private int title;
	private int icon;
	private View.OnClickListener listener;
	ImageView imageView;
	TextView textView;

	public void setTitle(int title) {
		this.title = title;
	}

	public int getTitle() {
		return title;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}
}
