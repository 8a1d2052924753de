/*
 * Supplies string rows for a wheel picker. Each row is a TextView built in code with a fixed
 * height, centered single-line ellipsized text and a color state list, and every row shares the
 * one click listener passed in. Binding writes the string, showing null as empty, and stores the
 * row's position as its tag, so click handlers and pickers can read the position back from the
 * view.
 */
package com.ixsaza.shike.views;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsaza.qingwanke.R;

import java.util.List;

public class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.ViewHolder> {
    /**
     * Read directly on each bind and count, so changes to the list only show after the adapter is
     * notified.
     */
    private List<String> pickers;
    private View.OnClickListener listener;

    public PickerAdapter(List<String> pickers, View.OnClickListener listener) {
        this.pickers = pickers;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setOnClickListener(listener);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String picker = pickers.get(position);
        holder.tvPicker.setText(picker == null ? "" : picker);
        // Stored as an Integer, which code holding only the view can cast back to the adapter
        // position.
        holder.tvPicker.setTag(position);
    }

    @Override
    public int getItemCount() {
        return pickers.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPicker;

        public ViewHolder(View itemView) {
            super(itemView);
            tvPicker = (TextView) itemView;
            Resources r = tvPicker.getResources();
            // Same dimension the picker views use as their row height, which keeps their
            // row-by-row scroll math aligned with these rows.
            int height = r.getDimensionPixelOffset(R.dimen.address_dialog_item_height);
            RecyclerView.LayoutParams rl = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    height);
            tvPicker.setLayoutParams(rl);
            int size = r.getDimensionPixelOffset(com.ixsaza.chat.R.dimen.abc_text_size_subhead_material);
            tvPicker.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // A color state list lets the text color follow view states such as the selected flag
            // the picker sets.
            ColorStateList colors = r.getColorStateList(R.color.text_gray_2_black);
            tvPicker.setTextColor(colors);
            tvPicker.setEllipsize(TextUtils.TruncateAt.END);
            tvPicker.setGravity(Gravity.CENTER);
            tvPicker.setSingleLine(true);
        }
    }
}
