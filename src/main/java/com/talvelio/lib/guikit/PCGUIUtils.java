/*
 * Static Android UI helpers: screen size and orientation, loading drawables from resources or a
 * URL, resizing views after their first layout, setting backgrounds, applying asset fonts, styling
 * parts of text with spans, and spotting password inputs. Several helpers check
 * PCUtils.isAndroidVersionSince to pick the newer or the older platform call.
 */
package com.talvelio.lib.guikit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.talvelio.lib.PCUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PCGUIUtils
{
    /**
     * Returns the physical diagonal in inches. A 1080x1920 screen at 480 dpi on both axes is 2.25
     * by 4 inches, so the result is about 4.59.
     */
    public static double getScreenDiagonal(Context context)
    {
        DisplayMetrics dispMetr = context.getResources().getDisplayMetrics();
        double width = (double) dispMetr.widthPixels / dispMetr.xdpi;
        double height = (double) dispMetr.heightPixels / dispMetr.ydpi;

        return Math.sqrt(width * width + height * height);
    }

    public static boolean isPortraitOrientedDevice(Activity container)
    {
        Display display = container.getWindowManager().getDefaultDisplay();
        // Tells whether the device's natural orientation is portrait. Portrait configuration at
        // rotation 0 or 180, or landscape at 90 or 270, gives true. A tablet held upright
        // (portrait, rotation 90) gives false.
        return (PCGUIUtils.isPortraitScreenMode(container)) ?
                display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180
                : !(display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180);
    }

    public static boolean isPortraitScreenMode(Context context)
    {
        switch (context.getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                return false;

            case Configuration.ORIENTATION_PORTRAIT:
                return true;
        }

        // Square and undefined configurations count as not portrait.
        return false;
    }

    /**
     * Blocking network call, so it must not run on Android's main thread. The stream is decoded
     * before the finally block disconnects, and any IOException gives null.
     */
    public static Drawable getIconByURL(Context managedContext, String url)
    {
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection)new URL(url).openConnection();
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            if (inputStream != null)
            {
                return new BitmapDrawable(managedContext.getResources(), inputStream);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes the stream and releases the connection.
            if (conn != null)
                conn.disconnect();
        }

        return null;
    }

    public static Drawable getDrawableRes(Context managedContext, int drawableResId)
    {
        Drawable resultDrawable = null;
        try
        {
            // A missing id prints the stack trace and gives null instead of throwing.
            resultDrawable = managedContext.getResources().getDrawable(drawableResId);
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }

        return resultDrawable;
    }

    public static Drawable getDrawableRes(Context managedContext, String drawableName)
    {
        // The name is turned into an id with PCUtils.getResId using the "drawable" type, then
        // loaded through the id overload.
        return getDrawableRes(managedContext, PCUtils.getResId(managedContext, drawableName, "drawable"));
    }

    @SuppressLint("NewApi")
    public static int getColor(Context context, int colorId)
    {
        // From API 23 the theme-aware call is used, with a null theme. Older versions use the
        // single-argument call.
        return (PCUtils.isAndroidVersionSince(Build.VERSION_CODES.M)) ?
                context.getResources().getColor(colorId, null) :
                context.getResources().getColor(colorId);
    }

    // region View functions...

    public static <ViewT extends TextView> void squareView(final ViewT view, final int squareSideSize)
    {
        // Sizes are only known after layout, so the listener waits for the first global layout and
        // removes itself, which makes it run once.
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout()
            {
                if (view.getViewTreeObserver().isAlive())
                {
                    if (PCUtils.isAndroidVersionSince(Build.VERSION_CODES.JELLY_BEAN))
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // A size of 0 or less squares the view to its larger side, so 120x80 becomes
                // 120x120.
                int finalSize = (squareSideSize > 0) ? squareSideSize : Math.max(view.getWidth(), view.getHeight());

                // The existing layout params are changed in place, so the view must already have
                // params.
                view.getLayoutParams().width = finalSize;
                view.getLayoutParams().height = finalSize;
            }
        };

        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver.isAlive())
        {
            viewTreeObserver.addOnGlobalLayoutListener(listener);
        }
    }

    public static <ViewT extends TextView> void squareView(final ViewT view)
    {
        squareView(view, 0);
    }

    public static <ViewGroupT extends ViewGroup> void setMaxSize(final ViewGroupT view, final int maxWidth, final int maxHeight)
    {
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout()
            {
                if (view.getViewTreeObserver().isAlive())
                {
                    if (PCUtils.isAndroidVersionSince(Build.VERSION_CODES.JELLY_BEAN))
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Each limit applies only when it is above 0. A measured width of 500 with
                // maxWidth 300 becomes 300, and a narrower view keeps its width.
                if (maxWidth > 0)
                    view.getLayoutParams().width = Math.min(view.getWidth(), maxWidth);

                if (maxHeight > 0)
                    view.getLayoutParams().height = Math.min(view.getHeight(), maxHeight);
            }
        };

        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver.isAlive())
        {
            viewTreeObserver.addOnGlobalLayoutListener(listener);
        }
    }

    // endregion

    // region Background image functions...

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setViewBackground(View view, Drawable bkImageDrawable)
    {
        if (PCUtils.isAndroidVersionSince(Build.VERSION_CODES.JELLY_BEAN))
            view.setBackground(bkImageDrawable);
        else
            view.setBackgroundDrawable(bkImageDrawable);
    }

    public static void setViewBackground(View view, String bkDrawableName)
    {
        // A null or empty name leaves the drawable null, which clears the background.
        Drawable bkDrawable = null;
        if (bkDrawableName != null && !bkDrawableName.isEmpty())
        {
            bkDrawable = PCGUIUtils.getDrawableRes(view.getContext(), bkDrawableName);
        }

        PCGUIUtils.setViewBackground(view, bkDrawable);
    }

    public static void setViewBackground(View view, int bkDrawableId)
    {
        PCGUIUtils.setViewBackground(view, PCGUIUtils.getDrawableRes(view.getContext(), bkDrawableId));
    }

    public static Bitmap getBitmapForDrawable(Context context, int drawableId)
    {
        return BitmapFactory.decodeResource(context.getResources(), drawableId);
    }

    // endregion

    public static void applyAssetFont(Context context, TextView textView, String fontPath, int style)
    {
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), fontPath);
        textView.setTypeface(typeFace, style);
    }

    public static void setTextPartStyle(TextView textView, int textStyle, int colorId, int[] textParts)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder(textView.getText());
        // colorId is a color resource id and is only resolved when it is positive. A negative
        // textStyle skips styling, which is how the two overloads below turn one effect off.
        int color = (colorId > 0) ? PCGUIUtils.getColor(textView.getContext(), colorId) : 0;
        // textParts holds pairs of start and end offsets, e.g. {0, 5, 10, 14} styles characters 0
        // to 5 and 10 to 14. An odd length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < textParts.length; i += 2)
        {
            // A span object can be attached only once, so each part gets its own spans.
            if (textStyle >= 0)
                builder.setSpan(new StyleSpan(textStyle), textParts[i], textParts[i + 1], Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            if (colorId > 0)
                builder.setSpan(new ForegroundColorSpan(color), textParts[i], textParts[i + 1], Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        textView.setText(builder);
    }

    public static void setTextPartStyle(TextView textView, int style, int[] textParts)
    {
        setTextPartStyle(textView, style, -1, textParts);
    }

    public static void setTextPartColor(TextView textView, int colorId, int[] textParts)
    {
        setTextPartStyle(textView, -1, colorId, textParts);
    }

    public static <ViewT extends TextView> Rect getMinTextBounds(ViewT view)
    {
        Rect bounds = new Rect();
        Paint textPaint = view.getPaint();
        // Measures the tight glyph bounds of the current text with the view's own paint, relative
        // to the baseline origin, so top is usually negative.
        textPaint.getTextBounds(view.getText().toString(), 0, view.getText().length(), bounds);
        return bounds;
    }

    // Checks the input type against the known password variations.
    public static <ViewT extends TextView> boolean isPasswordField(ViewT view)
    {
        boolean isPassword = false;
        // The whole input type must equal one of these values, so any extra flag bit gives false.
        switch (view.getInputType())
        {
            case InputType.TYPE_NUMBER_VARIATION_PASSWORD:
            case InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD:
            case InputType.TYPE_TEXT_VARIATION_PASSWORD:
            case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD:
            case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
            case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
            case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
            case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                isPassword = true;
                break;
        }

        return isPassword;
    }

}
