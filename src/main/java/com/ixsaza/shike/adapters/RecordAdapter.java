/*
 * Binds JSON records with txt, date and n fields. date is in seconds, multiplied by 1000 and shown
 * as "MM/dd HH:mm". n gets a plus sign only when it is positive.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ixsaza.chat.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordAdapter extends RecyclerAdapter<JsonObject> {

    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");

    public RecordAdapter(Context context, int... layoutResIds) {
        super(context, layoutResIds);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, JsonObject json) {
        String date = sdf.format(new Date(json.get("date").getAsLong() * 1000));
        holder.text(R.id.title, json.get("txt").getAsString());
        holder.text(com.ixsaza.qingwanke.R.id.date, date);
        int n = json.get("n").getAsInt();
        // 5 shows "+5", -3 shows "-3" from its own sign, and 0 shows "0".
        holder.text(com.ixsaza.qingwanke.R.id.count, (n > 0 ? "+" : "") + n);

    }
}
