/*
 * Binds income entries to item_income_detail rows. A detail arrow is shown only for entries that
 * have an id and only when the adapter's type is not 1. A time header is shown only on the first
 * row of each time value.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.models.IncomeBean;

public class IncomeDetailAdapter extends RecyclerAdapter<IncomeBean> {

    int type;

    public IncomeDetailAdapter(Context context, int type) {
        super(context, R.layout.item_income_detail);
        this.type = type;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, IncomeBean income) {
        holder.text(R.id.tv_time, income.getTime());
        holder.text(R.id.tv_name, income.getName());
        holder.text(R.id.tv_money, income.getMoney());
        // INVISIBLE keeps the arrow's space, so rows stay aligned whether or not the arrow shows.
        holder.get(R.id.ic_go).setVisibility(TextUtils.isEmpty(income.getId()) || type == 1 ? View.INVISIBLE : View.VISIBLE);
        // The header shows only where this row is the first index with the same time; for times A,
        // A, B that is positions 0 and 2.
        holder.get(R.id.vg_time).setVisibility(getPositionByIncome(income) != position ? View.GONE : View.VISIBLE);
    }

    private int getPositionByIncome(IncomeBean income) {
        String time = income.getTime();
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (list.get(i).getTime().equals(time)) {
                return i;
            }
        }
        return -1;
    }
}
