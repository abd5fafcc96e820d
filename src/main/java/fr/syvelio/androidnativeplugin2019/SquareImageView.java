/*
 * Image view that is always measured as a square, with its height set to its width.
 */
package fr.syvelio.androidnativeplugin2019;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
	public SquareImageView(Context ctx) {
		super(ctx);
	}

	public SquareImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public SquareImageView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed as both specs, so the height follows the width.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
