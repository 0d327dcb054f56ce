package com.melrelix.motorsports.content.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * An image button that shows its word, its content description, over its image, so that
 * a placeholder image still tells what the button does. An image that has a string of the
 * same name brings that string as the word, unless the layout gives the word itself.
 */
public class WordImageButton extends ImageButton {
	private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WordImageButton(Context context, AttributeSet attrs) {
		// No button style: it looks and takes clicks as an image view does
		super(context, attrs, 0);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		mPaint.setShadowLayer(2, 0, 0, Color.BLACK);
		// A description from the layout wins; only without one is the word looked up from the
		// android:src image, and 0 comes back when there is none.
		if (getContentDescription() == null) {
			setWordOf(attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "src", 0));
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		// Replaces the word whenever the new image has a string of its name, even one the layout
		// gave.
		setWordOf(resId);
	}

	/**
	 * Takes the string of the image's name, if there is one, as the word.
	 *
	 * @param imageResId
	 *            Image resource, or 0 for none
	 */
	private void setWordOf(int imageResId) {
		if (imageResId != 0) {
			Resources res = getResources();
			int word = res.getIdentifier(res.getResourceEntryName(imageResId), "string", getContext().getPackageName());
			if (word != 0) {
				setContentDescription(res.getText(word));
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence word = getContentDescription();
		if (getDrawable() != null && word != null) {
			// The ascent is negative, so this baseline centres the text: height 100, ascent -12,
			// descent 3 gives (100 + 12 - 3) / 2 = 54.5.
			canvas.drawText(word.toString(), getWidth() / 2f, (getHeight() - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
		}
	}
}
