/*
 * LinearLayout that measures itself as a square sized by the smaller of the two offered sizes.
 */
package com.talvelio.lib.guikit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PCSquareLayout extends LinearLayout {
	public PCSquareLayout(Context context) {
		super(context);
	}

	public PCSquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PCSquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reuses the smaller spec, mode included, for both axes. For example, 400 wide by 300 high
		// measures with the height spec twice, giving 300 by 300 when that spec is exact.
		if (MeasureSpec.getSize(widthMeasureSpec) > MeasureSpec.getSize(heightMeasureSpec))
			super.onMeasure(heightMeasureSpec, heightMeasureSpec);
		else
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
