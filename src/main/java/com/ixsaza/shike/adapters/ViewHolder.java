/*
 * Caches view lookups for one row. get() memoises findViewById results by id, and getViewHolder()
 * stores the holder in the row's tag, so list adapters and RecyclerViews share the same lookup
 * cache.
 */
package com.ixsaza.shike.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public ViewHolder(View itemView) {
        super(itemView);
    }

    public static ViewHolder getViewHolder(View view) {
        // Reuses the holder already stored on a recycled view; any other tag object is overwritten
        // by a new holder.
        if (view.getTag() instanceof ViewHolder) {
            return (ViewHolder) view.getTag();
        }
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return holder;
    }

    public View get(int id) {
        View view = views.get(id);
        // A failed lookup stores null, so a missing id is searched again on the next call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public TextView text(int id) {
        return (TextView) get(id);
    }

    public TextView text(int id, CharSequence text) {
        TextView view = text(id);
        view.setText(text);
        return view;
    }

    public ImageView image(int id) {
        return (ImageView) get(id);
    }

    public View itemView() {
        return itemView;
    }
}
