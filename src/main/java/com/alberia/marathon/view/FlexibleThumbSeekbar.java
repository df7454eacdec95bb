/*
 * Replaces the seek bar thumb with the slider image scaled to a square whose side is the
 * ecg_empty_size dimension, but only in the two-argument constructor; the one-argument constructor
 * keeps the default thumb.
 */
package com.alberia.marathon.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.alberia.marathon.R;

public class FlexibleThumbSeekbar extends SeekBar {

	public FlexibleThumbSeekbar(Context context) {
		super(context);
	}

	public FlexibleThumbSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.slider);
		int size = (int) getResources().getDimension(
				R.dimen.ecg_empty_size);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The source rectangle covers the whole image and the destination the whole square, so
		// drawBitmap stretches the image to size by size pixels whatever its own aspect ratio.
		Rect rectSrc = new Rect(0, 0, thumb.getWidth(), thumb.getHeight());
		Rect rectDest = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		canvas.drawBitmap(thumb, rectSrc, rectDest, null);
		setThumb(new BitmapDrawable(getResources(), bitmap));
	}

}
