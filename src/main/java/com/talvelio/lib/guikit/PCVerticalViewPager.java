/*
 * ViewPager subclass that only supplies the two standard constructors and adds no behavior.
 */
package com.talvelio.lib.guikit;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class PCVerticalViewPager extends ViewPager {

	public PCVerticalViewPager(Context context) {
		super(context);
	}

	public PCVerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
