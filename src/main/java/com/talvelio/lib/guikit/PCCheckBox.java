/*
 * ImageView that acts as a checkbox, showing the app drawables named "checked" or "unchecked" for
 * its state. By default a click toggles the box through mCheckListener. createRadioGroup walks a
 * view tree depth-first, numbers every PCCheckBox it finds and switches each one to
 * mRadioCheckListener. That listener unchecks every box in the group tree before toggling the
 * clicked one. Equality is defined by the string UID.
 */
package com.talvelio.lib.guikit;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvelio.lib.PCUtils;

import java.util.ArrayList;

public class PCCheckBox extends ImageView implements View.OnClickListener {
	private final Context mContext; 
	private boolean mChecked = false;
	/**
	 * True means a click on a checked box unchecks it; false means a click always leaves the box
	 * checked.
	 */
	private boolean mUncheckable = true;
	
	public PCCheckBox(Context context) {
		super(context);
		mContext = context;
		// Field initialisers run before the constructor body, so mCheckListener is already set
		// here.
		setOnClickListener(mCheckListener);
	}
	
	public PCCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        mContext = context;
		setOnClickListener(mCheckListener);
	}
	
	public PCCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
        mContext = context;
		setOnClickListener(mCheckListener);
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		// The image is only updated through setChecked, so until the first call the view shows
		// whatever drawable the layout gave it.
		setVisualState();
	}
	
	public boolean isChecked() {
		return mChecked;
	}
	
	public void setUncheckable(boolean uncheckable) {
		mUncheckable = uncheckable;
	}
	
	public boolean isUncheckable() {
		return mUncheckable;
	}
	
	private int mRadioPos = -1;
	public int getRadioPos() {
		return mRadioPos;
	}
	
	private String mUID = "";
	public void setUID(String uid) {
		mUID = uid;
	}
	public String getUID() {
		return mUID;
	}
	/**
	 * Boxes are equal when their UIDs match; every box starts with "", so boxes without a UID
	 * compare equal. A null argument throws.
	 */
	public boolean equalsByUID(final PCCheckBox cb) {
		return (mUID.compareTo(cb.getUID()) == 0);
	}
	
	@Override
	public boolean equals(Object cbox) {
		if (cbox instanceof PCCheckBox)
			return equalsByUID((PCCheckBox)cbox);
		return false;
	}
	
	@Override
	public void onClick(View view) {
		// Uncheckable and checked gives false, uncheckable and unchecked gives true, and not
		// uncheckable always gives true.
		setChecked(!(mUncheckable && isChecked()));
	}
	
	public void cbClick(View view) {
		onClick(view);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setVisualState() {
		// From LOLLIPOP_MR1 on, this uses the getDrawable overload that takes a theme, passing
		// null; earlier versions use the one-argument form. A missing drawable name resolves to id
		// 0 and getDrawable throws.
		if (PCUtils.isAndroidVersionSince(Build.VERSION_CODES.LOLLIPOP_MR1))
			setImageDrawable(mContext.getResources().getDrawable(getResId(mContext, isChecked() ? "checked" : "unchecked", "drawable"), null));
		else
			setImageDrawable(mContext.getResources().getDrawable(getResId(mContext, isChecked() ? "checked" : "unchecked", "drawable")));
	}
	
    private static int getResId(Context context, String resourceName, String resourceType)
    {
		return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());    	
    }

	public OnClickListener mCheckListener = new OnClickListener() {
			public void onClick(View view) {
				cbClick(view);	
			}
	};
	
	/**
	 * Recursively unchecks every PCCheckBox under parent except any that reports isPressed; views
	 * that are neither boxes nor groups are skipped.
	 */
	public void uncheckOthers(ViewGroup parent) {
		if (parent == null) 
			return;
		View v;
		for (int i = 0, count = parent.getChildCount(); i < count; i++) {
			v = parent.getChildAt(i);
			if (v == null) 
				continue;
			if (v instanceof PCCheckBox)
			{
				if (!v.isPressed())
					((PCCheckBox)v).setChecked(false);
			}
			else if (v instanceof ViewGroup) 
			{
				uncheckOthers((ViewGroup)v);
			}
		}
	}
 
	private ViewGroup mRadioParent;
	public void setRadioCheck(ViewGroup parent) {
		mRadioParent = parent;
		setOnClickListener(mRadioCheckListener);
	}
	
	public View.OnClickListener mRadioCheckListener = new View.OnClickListener() {
  			public void onClick(View view) {
            	// Order matters: the group is cleared first and the clicked box is toggled
            	// afterwards, so with uncheckable true, tapping the checked box can leave none
            	// checked.
            	uncheckOthers(mRadioParent);
  				cbClick(view);	
  			}
  	};

  	/**
  	 * Static and shared by all groups; the public createRadioGroup resets it, so positions are
  	 * 1-based in depth-first order, for example three boxes get 1, 2 and 3.
  	 */
  	private static int mRadioCounter = 0;
	private static ArrayList<PCCheckBox> createRadioGroup(ViewGroup seedView, ViewGroup parent, ArrayList<PCCheckBox> array, boolean uncheckable) {
		View v;
		for (int i = 0, count = parent.getChildCount(); i < count; i++) {
			v = parent.getChildAt(i);
			if (v instanceof PCCheckBox) {
				mRadioCounter++;
				PCCheckBox checkBox = (PCCheckBox)v;
				// Every box in the tree gets the top-level parent as its radio parent, so nested
				// groups all belong to one group.
				checkBox.setRadioCheck(seedView);
				checkBox.setUncheckable(uncheckable);
				checkBox.mRadioPos = mRadioCounter;
				array.add(checkBox);
			}
			else if (v instanceof ViewGroup)
				createRadioGroup(seedView, (ViewGroup)v, array, uncheckable);
		}
		return array;
	}

	public static ArrayList<PCCheckBox> createRadioGroup(ViewGroup parent, boolean uncheckable) {
		mRadioCounter = 0;
		return createRadioGroup(parent, parent, new ArrayList<PCCheckBox>(), uncheckable);
	}
}
