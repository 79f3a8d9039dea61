/*
 * Adapts ArrayAdapter for a navigation list and inflates a fresh row for every position. Each
 * row's TextView shows a plain string, the localized label of an EEContentType, or nothing, in
 * which case the row becomes an inert spacer. Every row, spacers included, is then styled through
 * the EEScreenAdapter passed in at construction.
 */
package com.talvelio.easyeat.gui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvelio.easyeat.R;
import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.easyeat.support.EELocalizationManager;
import com.talvelio.easyeat.support.EEScreenAdapter;

import java.util.Arrays;
import java.util.List;

public class EENavigationListAdapter<T> extends ArrayAdapter<T> {
	int mResource = 0;
	private int mFieldId = 0;
	private LayoutInflater mInflater;
	private EEScreenAdapter mScreenAdapter = null;

	public EENavigationListAdapter(Context context, int resource, int textViewResourceId, List<T> objects, EEScreenAdapter screenAdapter) {
		super(context, resource, textViewResourceId, objects);
				
		init(context, resource, textViewResourceId, objects, screenAdapter);
	}

	public EENavigationListAdapter(Context context, int resource, int textViewResourceId, T[] objects, EEScreenAdapter screenAdapter) {
		super(context, resource, textViewResourceId, objects);
		
		init(context, resource, textViewResourceId, Arrays.asList(objects), screenAdapter);
	}

	public EENavigationListAdapter(Context context, int resource, List<T> objects, EEScreenAdapter screenAdapter) {
		super(context, resource, objects);
		
		init(context, resource, 0, objects, screenAdapter);
	}

	public EENavigationListAdapter(Context context, int resource, T[] objects, EEScreenAdapter screenAdapter) {
		super(context, resource, objects);
		
		init(context, resource, 0, Arrays.asList(objects), screenAdapter);
	}

	/**
	 * The superclass already holds the items; this keeps only the inflater, layout id, text view
	 * id and screen adapter that getView needs.
	 */
	private void init(Context context, int resource, int textViewResourceId, List<T> objects, EEScreenAdapter screenAdapter) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResource = resource;
		mFieldId = textViewResourceId;
		mScreenAdapter = screenAdapter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View view;
		TextView text;

		// A recycled row keeps a spacer's click and background state or another item's tag, so each row is inflated.
		view = mInflater.inflate(resource, parent, false);

		try {
			// A zero field id, set by the constructors without textViewResourceId, means the
			// inflated root itself must be the TextView.
			if (mFieldId == 0) {
				text = (TextView) view;
			} else {
				text = (TextView) view.findViewById(mFieldId);
			}		
		} catch (ClassCastException e) {
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			// A root or child of the wrong view type surfaces as IllegalStateException rather than
			// ClassCastException.
			throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
		}

		T item = getItem(position);
		// The order of checks matters. An empty String is a CharSequence, so it is shown as text,
		// not as a spacer. A null fails both instanceof tests, and the || in the spacer test stops
		// before toString() is called on it.
		if (item instanceof CharSequence) {
			text.setText((CharSequence)item);
		} else if (item instanceof EEContentType) {
			EEContentType ctItem = (EEContentType)item;
			text.setText(EELocalizationManager.get(ctItem.getContentTag()));
			// Stores the content type on the row so it can be read back from the view.
			view.setTag(ctItem);
		} else if (item == null || item.toString().isEmpty()) {
			// empty items are rendered as non-clickable spacers
			return getNavigationSpaceView(view, text);
		} else {
			text.setText(item.toString());
		}
		
		// Menu-item styling for content rows; the spacer path applies the same call itself before
		// its early return.
		mScreenAdapter.adapt(view, EEContentType.MENU_ITEM);
		
		return view;
	}
	
	private View getNavigationSpaceView(View rowView, TextView aTextView) {
		
		// A spacer gets its own background, no click sound and no click listener.
		aTextView.setBackgroundResource(R.drawable.green_style);
		rowView.setSoundEffectsEnabled(false);
		rowView.setOnClickListener(null);
		
		mScreenAdapter.adapt(rowView, EEContentType.MENU_ITEM);
		
		return rowView;
	}
}
