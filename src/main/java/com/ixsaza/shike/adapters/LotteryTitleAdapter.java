/*
 * Drives a horizontal strip of draw dates, each item one fifth of the screen wide, and tells a
 * WebView when a date is picked. getTitles builds the entries from today minus days through today
 * plus defaultPosition. The entry at index days, which is today, starts selected. A tap moves the
 * selection, scrolls the tapped item into the middle slot and calls the page's JavaScript
 * onEndSelectNav with the date value. Whenever scrolling stops, the strip snaps so its first
 * visible item is fully shown.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsaza.qingwanke.R;
import com.tencent.smtt.sdk.WebView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 彩票开奖标题适配器
 */

public class LotteryTitleAdapter extends RecyclerView.Adapter<LotteryTitleAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * On a 1080-pixel-wide screen each item is 1080 / 5 = 216 pixels wide.
     */
    public static final int COUNT = 5;

    private List<LotteryTitle> mTitles;
    private Context ctx;
    private int mLastChoosePosition;
    private RecyclerView rv;
    /**
     * Holders are recycled, so this reference may already show another position; onClick therefore
     * clears both it and the holder currently found at mLastChoosePosition.
     */
    private ViewHolder mLastChooseViewHolder;
    private LinearLayoutManager mLayoutManager;
    private int mItemWidth;
    private WebView wv;

    public LotteryTitleAdapter(Context ctx, RecyclerView rv, WebView wv, String today, int days, int defaultPosition) {
        this.ctx = ctx;
        this.rv = rv;
        this.wv = wv;
        mTitles = LotteryTitle.getTitles(today, days, defaultPosition);
        mLastChoosePosition = days;

        rv.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(ctx);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(mLayoutManager);
        mItemWidth = ctx.getResources().getDisplayMetrics().widthPixels / COUNT;
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrollToFullItem();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_lottery_title, parent, false);
        v.setOnClickListener(this);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LotteryTitle title = mTitles.get(position);
        holder.tvName.setText(title.getName());
        String date = title.getDate();
        holder.tvDate.setText(date);
        // Month-and-day labels (containing 月) use 14sp; the short 昨天, 今天 and 明天 labels use 18sp.
        holder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, date.contains("月") ? 14 : 18);
        // Selection is reapplied on every bind, because a recycled holder keeps its previous
        // selected state.
        chooseItem(holder, mLastChoosePosition == position);
    }

    @Override
    public int getItemCount() {
        return mTitles.size();
    }

    @Override
    public void onClick(View v) {
        int position = rv.getChildAdapterPosition(v);
        if (position == mLastChoosePosition) {
            return;
        }
        // This is null when the previous item is off screen; chooseItem ignores null.
        ViewHolder vh = (ViewHolder) rv.findViewHolderForAdapterPosition(mLastChoosePosition);
        if (mLastChooseViewHolder == null) {
            mLastChooseViewHolder = vh;
        }
        chooseItem(mLastChooseViewHolder, false);
        chooseItem(vh, false);

        vh = (ViewHolder) rv.getChildViewHolder(v);
        chooseItem(vh, true);
        mLastChoosePosition = position;
        mLastChooseViewHolder = vh;
        // Subtracting 2 puts the tapped item in the third of five slots. Tapping position 7 while
        // position 3 is first visible scrolls 4 item widths.
        scroll(position - 2);
        // The value is the yyyyMMdd string built in getTitles.
        wv.loadUrl("javascript:onEndSelectNav('" + mTitles.get(position).getValue() + "');");
    }

    public LinearLayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvDate;

        public ViewHolder(View itemView) {
            super(itemView);
            // A fixed width lets exactly COUNT items fill the screen; the layout params exist
            // because onCreateViewHolder inflates with the parent.
            itemView.getLayoutParams().width = mItemWidth;
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
        }
    }

    /**
     * The first child's left edge is negative by the amount scrolled past. With 216-pixel items,
     * left 50 scrolls back 50 to show that item fully, while left 150 scrolls forward 66 to align
     * the next one.
     */
    private void scrollToFullItem() {
        if (rv.getChildCount() == 0) {
            return;
        }
        View child = rv.getChildAt(0);
        int left = Math.abs(child.getLeft());
        if (left == 0) {
            return;
        }
        int offset;
        if (left < mItemWidth / 2) {
            offset = -left;
        } else {
            offset = mItemWidth - left;
        }
        rv.smoothScrollBy(offset, 0);
    }

    /**
     * Scrolls by whole item widths from the first visible child's position, ignoring any partial
     * offset that child has.
     */
    public void scroll(int finalPosition) {
        int firstPosition = rv.getChildAdapterPosition(rv.getChildAt(0));
        int count = finalPosition - firstPosition;
        rv.smoothScrollBy(count * mItemWidth, 0);
    }

    /**
     * When no holder is stored yet, the first non-null holder passed in is kept, whether or not it
     * is being selected.
     */
    private void chooseItem(ViewHolder vh, boolean choose) {
        if (vh != null) {
            vh.itemView.setSelected(choose);
            if (mLastChooseViewHolder == null) {
                mLastChooseViewHolder = vh;
            }
        }
    }

    static class LotteryTitle {
        private String name;
        private String date;
        private String value;

        public String getName() {
            return name;
        }

        public String getDate() {
            return date;
        }

        public String getValue() {
            return value;
        }

        public LotteryTitle(String name, String date, String value) {
            this.name = name;
            this.date = date;
            this.value = value;
        }

        /**
         * If today fails to parse, the calendar stays at the current time. With days 3 and
         * defaultPosition 2 there are 6 entries, from today minus 3 to today plus 2: index 2 is
         * 昨天, 3 is 今天, 4 is 明天, and index 5 shows its month and day.
         */
        public static List<LotteryTitle> getTitles(String today, int days, int defaultPosition) {
            List<LotteryTitle> titles = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(new SimpleDateFormat("yyyyMMdd").parse(today));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            calendar.add(Calendar.DATE, -days);
            int count = days + defaultPosition + 1;
            for (int i = 1; i <= count; i++) {
                // Day and month are zero-padded so the value comes out as yyyyMMdd, for example 2
                // and 5 become "02" and "05".
                String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
                String year = String.valueOf(calendar.get(Calendar.YEAR));
                if (day.length() == 1) {
                    day = "0" + day;
                }
                if (month.length() == 1) {
                    month = "0" + month;
                }
                String date = month + "月" + day + "日";
                if (i == days) {
                    date = "昨天";
                } else if (i == days + 1) {
                    date = "今天";
                } else if (i == days + 2) {
                    date = "明天";
                }
                titles.add(new LotteryTitle(getWeekOfDate(calendar), date, year + month + day));
                calendar.add(Calendar.DATE, 1);
            }

            return titles;
        }

        private static final String[] WEEKS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

        private static String getWeekOfDate(Calendar calendar) {
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes WEEKS from 周日.
            int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            if (w < 0)
                w = 0;
            return WEEKS[w];
        }
    }
}
