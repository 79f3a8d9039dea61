package com.talvelio.lib.guikit;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Array adapter for the library's spinners (PCSpinner); the item layout's root must be a TextView.
 */
public class PCArrayAdapter<T> extends ArrayAdapter<T> {

    public PCArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
