/*
 * Base adapter for ListView-style widgets. Subclasses fill each row through the abstract getView
 * overload, which receives the row's cached ViewHolder and the bean at that position in the public
 * list.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BeanAdapter<T> extends BaseAdapter {
    public List<T> list = new ArrayList<>();
    /**
     * Holds one layout per view type. getItemViewType() indexes this array, so its length is also
     * the view-type count.
     */
    private final int[] layoutResIds;
    private final LayoutInflater inflater;

    public BeanAdapter(Context context, int[] layoutResIds) {
        this.layoutResIds = layoutResIds;
        inflater = LayoutInflater.from(context);
    }

    public abstract void getView(int position, ViewHolder holder, T bean);

    @Override
    public int getViewTypeCount() {
        return layoutResIds.length;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only a missing view is inflated, with parent passed
        // for layout params but not attached.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResIds[getItemViewType(position)], parent, false);
        }
        getView(position, ViewHolder.getViewHolder(convertView), getItem(position));
        return convertView;
    }
}
