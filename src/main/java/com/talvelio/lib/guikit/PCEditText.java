/*
 * EditText that can take a typeface from an asset font. Like PCButton, it reads the path from the
 * first attribute of the app's "PCView" styleable, but it keeps the path in mAssetFont. The
 * attribute constructors run getStyleAttrs to fill mAssetFont and then applyStyleAttrs to load the
 * typeface. It also records the background colour for reading back.
 */
package com.talvelio.lib.guikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import java.lang.reflect.Field;

public class PCEditText extends EditText
{
	private String mAssetFont; 
	private int mColor = 0;
	
	public PCEditText(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		applyStyleAttrs(context, attrs);
	}
	
	public PCEditText(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		applyStyleAttrs(context, attrs);
	}
	
	public PCEditText(Context context) 
	{
		// Code-only construction reads no attributes, so mAssetFont stays null and no font is
		// loaded.
		super(context);
	}
	
	/**
	 * Only stores the path and requests a redraw and layout; within this class only
	 * applyStyleAttrs, run from the attribute constructors, turns mAssetFont into a typeface.
	 */
	public void setAssetFont(String ttfAssetPath) 
	{
		mAssetFont = ttfAssetPath;
		invalidate();
		this.requestLayout();
	}
	
	public String getAssetFont() 
	{
		return mAssetFont;
	}

	private void getStyleAttrs(Context ctx, AttributeSet attrs)
	{
    	int[] styleable = getStyleable(ctx, "PCView");
    	if (styleable == null)
    		return;

    	TypedArray customAttrs = ctx.obtainStyledAttributes(attrs, styleable);
    	String assetFontPath = customAttrs.getString(0);
    	customAttrs.recycle();

    	// A path that is empty or lacks "fonts/" leaves mAssetFont unchanged (null during
    	// construction), so applyStyleAttrs loads nothing.
    	if ((assetFontPath != null)  && !assetFontPath.isEmpty() && assetFontPath.contains("fonts/"))
    		mAssetFont = assetFontPath;
	}
    
    private boolean applyStyleAttrs(Context ctx, AttributeSet attrs) 
    {
    	boolean wasSet = false;
    	
    	getStyleAttrs(ctx, attrs);
    	
    	if (mAssetFont != null)
    	{
    		Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), mAssetFont);
    		setTypeface(typeFace);
    		wasSet = true;
    	}
    	
    	return wasSet;
    }

  	/**
  	 * Same reflective lookup as PCButton.getStyleable: it returns null on any failure.
  	 */
  	public static int[] getStyleable(Context ctx, String attrs) 
  	{
        try 
        { 
	       @SuppressWarnings("rawtypes")  
	       Class rClass = Class.forName(ctx.getPackageName() + ".R$styleable");
	       Field[] fields = rClass.getFields();
	       for (Field field:fields) 
	       {
	    	   if (field.getName().equals(attrs)) 
	    	   {    
	    		   return (int[])field.get(null);
	    	   } 
	       }
        } 
        catch (Throwable ignore)
        { 
        }
        // Could not find stylable
        return null;
    }
  	
    public void setBackgroundColor(int color) 
    {
    	mColor = color;
    	super.setBackgroundColor(color);
    }
    
    public int getBackgroundColor() 
    {
    	// Returns 0 until setBackgroundColor is called; backgrounds set by other means are not
    	// tracked.
    	return mColor;
    }
}
