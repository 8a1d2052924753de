/*
 * A RecyclerView adapter that lists address names as single-line, centred TextViews that share one
 * click listener. Each row's position is stored as its tag, so the listener can read the tag and
 * fetch the item through getAddressByPosition. The list is kept by reference, so later changes to
 * it show up only after the adapter is notified.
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

public class OrderPickerAdapter extends RecyclerView.Adapter<OrderPickerAdapter.ViewHolder> {

    private List<? extends AddressOrderDialog.BaseAddress> addresses;
    private View.OnClickListener listener;

    public OrderPickerAdapter(List<? extends AddressOrderDialog.BaseAddress> addresses, View.OnClickListener listener) {
        this.addresses = addresses;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is a bare TextView with no inflated layout; the ViewHolder applies its size and
        // style.
        TextView v = new TextView(parent.getContext());
        // One listener serves every row and receives the clicked TextView.
        v.setOnClickListener(listener);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String picker = addresses.get(position).getName();
        // A null name is shown as empty text.
        if (picker == null) {
            picker = "";
        }
        holder.tvPicker.setText(picker);
        // The tag is refreshed on every bind because rows are recycled at new positions.
        holder.tvPicker.setTag(position);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public AddressOrderDialog.BaseAddress getAddressByPosition(int position) {
        return addresses.get(position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPicker;

        public ViewHolder(View itemView) {
            super(itemView);
            tvPicker = (TextView) itemView;
            Resources res = tvPicker.getResources();
            // Rows have a fixed height from resources and fill the list's width.
            int height = res.getDimensionPixelOffset(R.dimen.address_dialog_item_height);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            tvPicker.setLayoutParams(params);
            int size = res.getDimensionPixelOffset(com.ixsaza.chat.R.dimen.abc_text_size_subhead_material);
            tvPicker.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            ColorStateList color = res.getColorStateList(R.color.text_gray_2_black);
            tvPicker.setTextColor(color);
            // Together with single-line mode, long names are cut off at the end with an ellipsis.
            tvPicker.setEllipsize(TextUtils.TruncateAt.END);
            tvPicker.setGravity(Gravity.CENTER);
            tvPicker.setSingleLine(true);
        }
    }
}
