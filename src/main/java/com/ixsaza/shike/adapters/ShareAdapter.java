/*
 * Supplies the four share channel labels as centred text rows built in code, with no layout
 * resource.
 */
package com.ixsaza.shike.adapters;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The share channels in ShareDialog.POSITION_* order.
 */
public class ShareAdapter extends BaseAdapter {
    private static final String[] NAMES = {"QQ", "QQ空间", "微信好友", "朋友圈"};

    @Override
    public int getCount() {
        return NAMES.length;
    }

    @Override
    public String getItem(int position) {
        return NAMES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        // Styling is applied only when the TextView is first created; a recycled view keeps it and
        // only has its text replaced.
        if (view == null) {
            view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            view.setTextColor(0xFF333333);
            // Converts 16dp to pixels using the screen density; for example, a density of 2.0
            // gives 32px of top and bottom padding.
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(0, padding, 0, padding);
        }
        view.setText(NAMES[position]);
        return view;
    }
}
