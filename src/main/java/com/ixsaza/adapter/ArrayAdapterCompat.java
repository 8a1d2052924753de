/*
 * An ArrayAdapter subclass whose only constructor passes the context and row layout resource up.
 */
package com.ixsaza.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

public class ArrayAdapterCompat<T> extends ArrayAdapter<T> {

    public ArrayAdapterCompat(Context context, int resource) {
        super(context, resource);
    }
}
