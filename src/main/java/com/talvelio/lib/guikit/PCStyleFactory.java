/*
 * Builds drawables for a wrapped view. Its one method turns the view's text paint color into a
 * highlight for the focused and pressed state, with the view's existing background used for every
 * other state.
 */
package com.talvelio.lib.guikit;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class PCStyleFactory {

	private final View mView;

	public PCStyleFactory(View view) {
		mView = view;
	}

	public Drawable fadeOnFocusAndPress() {
		Drawable result;

		StateListDrawable stateDrawable = new StateListDrawable();
		result = stateDrawable;

		// The view must be a TextView or this cast throws; its paint color becomes the highlight
		// color.
		final int defColor = ((TextView) mView).getPaint().getColor();
		// A transparent paint gives nothing to fade, so the view's current background drawable is
		// returned instead of the state list.
		if (defColor == Color.TRANSPARENT) {
			Log.w("PCStyleFactory", "Can't get base view color! fadeOnFocusAndPress() will return default drawable");
			result = mView.getBackground().getCurrent();
		} else {
			ShapeDrawable.ShaderFactory sfPressed = new ShapeDrawable.ShaderFactory() {
				@Override
				public Shader resize(int width, int height) {
					// Diagonal gradient from the top-left to the bottom-right corner: transparent
					// at both ends and the paint color at the midpoint. It is rebuilt for the
					// drawable's size on each resize.
					return new LinearGradient(
							0, 0, width, height,
							new int[]{
									Color.TRANSPARENT, defColor, Color.TRANSPARENT
							},
							new float[]{
									0, 0.5f, 1
							},
							Shader.TileMode.REPEAT);
				}
			};

			ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
			shapeDrawable.getPaint().setColor(defColor);
			shapeDrawable.setShaderFactory(sfPressed);

			//Focused
			stateDrawable.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}, shapeDrawable);
			// Any other state, added last as the first match wins, keeps the view's own background.
			stateDrawable.addState(new int[]{}, mView.getBackground());
		}

		// Either the state list or, for a transparent paint, the background's current drawable.
		return result;
	}
}
