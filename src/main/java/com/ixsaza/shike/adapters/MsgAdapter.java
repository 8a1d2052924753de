/*
 * Binds a message's title, time and background color into rows from the caller's layout ids. The
 * arrow view v_go is shown only when getJ() is nonzero.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;
import android.view.View;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.models.MsgBean;

public class MsgAdapter extends RecyclerAdapter<MsgBean> {

    public MsgAdapter(Context context, int... layoutResIds) {
        super(context, layoutResIds);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, MsgBean message) {
        holder.text(R.id.tv_title, message.getTitle());
        holder.text(R.id.tv_time, message.getTime());
        holder.get(R.id.v_background).setBackgroundColor(message.getColor());
        holder.get(R.id.v_go).setVisibility(message.getJ() == 0 ? View.GONE : View.VISIBLE);
    }
}
