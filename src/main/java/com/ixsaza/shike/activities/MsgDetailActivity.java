/*
 * Shows one message, received as JSON text in an intent extra keyed by this class's name, as
 * MsgActivity sends for code 1. init uses the views found in findViews. The title comes from "t"
 * or else "tit", the seconds-based "time" is formatted to the minute, and an image loads only when
 * "url" is present.
 */
package com.ixsaza.shike.activities;

import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgDetailActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_msg_detail;
    }

    @Override
    protected void findViews() {
        title = (TextView) findViewById(com.ixsaza.chat.R.id.title);
        time = (TextView) findViewById(com.ixsaza.chat.R.id.time);
        content = (TextView) findViewById(R.id.content);
    }

    TextView title;
    TextView time;
    TextView content;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void init() {
        setTitle(R.string.details);
        JsonObject json = JsonStr.from(getIntent().getStringExtra(MsgDetailActivity.class.getName()));
        // If neither key exists, the title view keeps its layout text.
        if (json.has("t")) title.setText(json.get("t").getAsString());
        else if (json.has("tit")) title.setText(json.get("tit").getAsString());
        // Seconds times 1000 gives the milliseconds that Date needs.
        time.setText(sdf.format(new Date(json.get("time").getAsLong() * 1000l)));
        content.setText(json.get("con").getAsString());

        if (json.has("url")) {
            ImageView imageView = (ImageView) findViewById(com.ixsaza.chat.R.id.image);
            ImageLoader.getInstance().displayImage(json.get("url").getAsString(), imageView);
        }
    }

    @Override
    protected void setListeners() {
    }

}
