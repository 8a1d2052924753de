/*
 * Generic RecyclerView adapter. onCreateViewHolder inflates the layout chosen by view type and
 * wires a click handler, while onBindViewHolder hands the bean at that position to the subclass.
 * The public list backs both the count and the binding.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * Layouts are indexed by getItemViewType; item clicks report the adapter position.
 */
public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    public List<T> list;
    private final int[] layoutResIds;
    private final LayoutInflater inflater;
    private AdapterView.OnItemClickListener listener;

    public RecyclerAdapter(Context context, int... layoutResIds) {
        // Starts with an empty mutable list that callers fill through the public field.
        this(context, new ArrayList<T>(), layoutResIds);
    }

    public RecyclerAdapter(Context context, List<T> list, int... layoutResIds) {
        this.list = list;
        this.layoutResIds = layoutResIds;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(layoutResIds[viewType], parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time because the holder is reused for other items.
                // NO_POSITION occurs while an item is being removed, and such clicks are dropped.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    // There is no AdapterView here, so parent is null and the position doubles as
                    // the id.
                    listener.onItemClick(null, v, position, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        onBindViewHolder(holder, position, list.get(position));
    }

    public abstract void onBindViewHolder(ViewHolder holder, int position, T bean);

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }
}
