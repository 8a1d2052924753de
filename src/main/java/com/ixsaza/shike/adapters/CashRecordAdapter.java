/*
 * Binds cash withdrawal records to item_cash_record rows. The type is shown with the account in
 * parentheses when an account exists, and a time header is shown only on the first row of each
 * time value.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;
import android.view.View;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.models.CashRecordBean;

public class CashRecordAdapter extends RecyclerAdapter<CashRecordBean> {

    public CashRecordAdapter(Context context) {
        super(context, R.layout.item_cash_record);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, CashRecordBean record) {
        // For type T and account "123" the label is "T(123)"; with an empty account it is just
        // "T".
        if (record.getAccount().isEmpty()) {
            holder.text(R.id.tv_type, record.getType());
        } else {
            holder.text(R.id.tv_type, record.getType() + "(" + record.getAccount() + ")");
        }
        holder.text(R.id.tv_money, record.getMoney());
        holder.text(R.id.tv_status, record.getStatus());
        holder.text(R.id.tv_time, record.getTime());
        // Rows with times A, A, B show headers at positions 0 and 2 only. Each bind scans the list
        // from the start, so binding costs time in proportion to the item count.
        holder.get(R.id.vg_time).setVisibility(getPositionByRecord(record) == position ? View.VISIBLE : View.GONE);
    }

    private int getPositionByRecord(CashRecordBean record) {
        String time = record.getTime();
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (list.get(i).getTime().equals(time)) {
                return i;
            }
        }
        return -1;
    }
}
