/*
 * Button that can take a typeface from an asset font. The path comes from the first attribute of
 * the app's "PCView" styleable, which is found by reflection on the generated R$styleable class.
 * It also records the last colour passed to setBackgroundColor so the value can be read back.
 */
package com.talvelio.lib.guikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import java.lang.reflect.Field;

public class PCButton extends Button
{
	private int mColor = 0;
	
    public PCButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyStyleAttrs(context, attrs);
    }
	
    public PCButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyStyleAttrs(context, attrs);
    }

    public PCButton(Context context)
    {
    	// Code-only construction reads no attributes, so no asset font is applied.
    	super(context);
    }
    
    private boolean applyStyleAttrs(Context ctx, AttributeSet attrs) 
    {
    	boolean wasSet = false;
    	
    	int[] styleable = getStyleable(ctx, "PCView");
    	if (styleable == null)
    		return wasSet;

    	TypedArray customAttrs = ctx.obtainStyledAttributes(attrs, styleable);
    	// Index 0 is the first attribute declared in the PCView styleable; the array is recycled
    	// right after the string is read.
    	String assetFontPath = customAttrs.getString(0);
    	customAttrs.recycle();

    	// The path must be non-empty and contain "fonts/": for example "fonts/a.ttf" is loaded,
    	// while "a.ttf" is ignored and the default typeface stays.
    	if ((assetFontPath != null)  && !assetFontPath.isEmpty() && assetFontPath.contains("fonts/"))
    	{
    		Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), assetFontPath);
    		setTypeface(typeFace);
    		wasSet = true;
    	}
    	
    	return wasSet;
    }

  	/**
  	 * Returns the int array of the named styleable field, or null if the class, the field or the
  	 * cast fails, because every Throwable is swallowed.
  	 */
  	public static int[] getStyleable(Context ctx, String attrs) {
        try { 
	       @SuppressWarnings("rawtypes")  
	       Class rClass = Class.forName(ctx.getPackageName() + ".R$styleable");
	       Field[] fields = rClass.getFields();
	       for (Field field:fields) {
	    	   if (field.getName().equals(attrs)) {    
	    		   return (int[])field.get(null);
	    	   } 
	       }
        } 
        catch (Throwable ignore) { 
        }
        // Could not find stylable
        return null;
    }
  	
    public void setBackgroundColor(int color) {
    	mColor = color;
    	super.setBackgroundColor(color);
    }
    
    /**
     * Returns 0 until setBackgroundColor is called; backgrounds set in XML or through other
     * setters are not reflected here.
     */
    public int getBackgroundColor() {
    	return mColor;
    }
}
