/*
 * Shows the timeline of one invited user's income. init takes the name and id from the launching
 * intent, shows the name, and posts the id to M.mInviteDt. On code 1, each element of the body
 * array becomes a Bean and is inflated as one row, appended to vg_content in array order.
 * addItemView uses each row's index and the total count to shape the connector lines, so the rows
 * read as one vertical timeline.
 */
package com.ixsaza.shike.activities;

import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.Tips;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InviteIncomeDetailActivity extends BaseActivity {
    public static final String EXTRA_ID = "ID";
    public static final String EXTRA_NAME = "Name";

    private TextView tv_name;
    private ViewGroup vg_content;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_invite_income_detail;
    }

    @Override
    protected void findViews() {
        tv_name = (TextView) findViewById(R.id.tv_name);
        vg_content = (ViewGroup) findViewById(R.id.vg_content);
    }

    @Override
    protected void init() {
        setTitle(R.string.invite_income_detail_title);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        String id = getIntent().getStringExtra(EXTRA_ID);
        tv_name.setText(name);

        showProgress();
        Oola.with(this).post(M.mInviteDt, JsonStr.on().add("id", id).str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject json, int code) {
                dismissProgress();
                if (code == 1) {
                    // Any code other than 1 leaves the content area empty with no message; only
                    // network errors show a tip.
                    JsonArray items = json.getAsJsonArray("body");
                    int size = items.size();
                    for (int i = 0; i < size; i++)
                        addItemView(i, size, new Bean(items.get(i).getAsJsonObject()));
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                dismissProgress();
                Tips.with(tv_name)
                        .text(getString(R.string.net_error))
                        .show();
            }
        });
    }

    @Override
    protected void setListeners() {

    }

    /**
     * Connectors depend on position. A lone row hides both lines and selects its point; the first
     * row hides its top line; the last row hides its bottom line and selects its point; middle
     * rows keep the inflated state. For 3 rows: row 0 has only a bottom line, row 1 has both, and
     * row 2 has only a top line and a selected point.
     */
    private void addItemView(int index, int size, Bean bean) {
        // The row is inflated without a parent; addView below attaches it to vg_content.
        View rootView = LayoutInflater.from(this).inflate(R.layout.item_invite_income_detail, null, false);
        ((TextView) rootView.findViewById(R.id.tv_name)).setText(bean.getName());
        ((TextView) rootView.findViewById(R.id.tv_time)).setText(bean.getTime());
        View v_top = rootView.findViewById(R.id.v_point_top);
        View v_bottom = rootView.findViewById(R.id.v_point_bottom);
        View v_point = rootView.findViewById(R.id.v_point);
        if (size == 1) {
            v_point.setSelected(true);
            v_top.setVisibility(View.INVISIBLE);
            v_bottom.setVisibility(View.INVISIBLE);
        } else if (index == 0) {
            v_top.setVisibility(View.INVISIBLE);
            v_point.setSelected(false);
        } else if (index == size - 1) {
            v_bottom.setVisibility(View.INVISIBLE);
            v_point.findViewById(R.id.v_point).setSelected(true);
        }

        vg_content.addView(rootView);
    }

    private static class Bean {
        /**
         * One formatter is shared by all Bean instances. "t" is seconds since the epoch,
         * multiplied by 1000 for Date, and shown as month-day and hour:minute with no year.
         */
        private static SimpleDateFormat TimeFormat = new SimpleDateFormat("MM-dd HH:mm");

        private String name;
        private String time;

        public String getName() {
            return name;
        }

        public String getTime() {
            return time;
        }

        public Bean(JsonObject jo) {
            this.name = jo.get("tit").getAsString();
            this.time = TimeFormat.format(new Date(jo.get("t").getAsLong() * 1000));
        }
    }
}
