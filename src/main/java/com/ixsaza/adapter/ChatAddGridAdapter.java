/*
 * Feeds a grid of chat add-on entries from three parallel string-array resources: display names,
 * icon drawable names and background drawable names. The grid asks for one cell per name. Each
 * cell's view is inflated once and then reused through a holder. The two drawable names at the
 * same index are resolved to resource ids at bind time and shown with the name.
 */
package com.ixsaza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsaza.chat.R;

public class ChatAddGridAdapter extends BaseAdapter {

    private static final String TAG = "ChatAddGridAdapter";
    private LayoutInflater mLayoutInflater;
    private String[] mNames;
    private String[] mDrawableNames;
    private String[] mBackgroundNames;

    private Context mContext;


    /**
     * The three arrays are read together and indexed by the same position, so the drawable and
     * background arrays must hold at least as many entries as the names array, or binding a cell
     * throws ArrayIndexOutOfBoundsException.
     */
    public ChatAddGridAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNames = context.getResources().getStringArray(R.array.chat_add_names);
        mDrawableNames = context.getResources().getStringArray(R.array.chat_add_drawable_names);
        mBackgroundNames = context.getResources().getStringArray(R.array.chat_add_background_names);
    }

    @Override
    public int getCount() {
        return mNames.length;
    }

    @Override
    public String getItem(int position) {
        return mNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A null convertView means no recycled cell is available, so the layout is inflated and
        // its child views are cached in a tag; recycled cells skip the findViewById lookups.
        if (null == convertView) {

            holder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.grid_item_chat_add, parent, false);
            holder.iconIv = (ImageView) convertView.findViewById(R.id.grid_item_chat_add_icon_iv);
            holder.nameTv = (TextView) convertView.findViewById(R.id.grid_item_chat_add_name_tv);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Drawables are looked up by name at runtime; getIdentifier returns 0 when no drawable in
        // this package has that name.
        int resId = mContext.getResources().getIdentifier(mDrawableNames[position], "drawable", mContext.getPackageName());

        int backgroundId = mContext.getResources().getIdentifier(mBackgroundNames[position], "drawable", mContext
                .getPackageName());

        holder.iconIv.setImageResource(resId);

        holder.iconIv.setBackgroundResource(backgroundId);

        holder.nameTv.setText(getItem(position));

        return convertView;
    }

    private static class ViewHolder {

        ImageView iconIv;

        TextView nameTv;
    }
}
