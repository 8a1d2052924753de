/*
 * A MaterialDialog builder for choosing product option values and a quantity; the result is
 * delivered from the dismiss listener. Each option's RadioGroup carries its Choose as a tag, and a
 * change of the checked button writes the button id, which equals the value's index, into
 * Choose.choose. On every dismiss the listener receives the Choose objects read back from the
 * rows, the quantity parsed from tv_num, and isBuyNow, which is true only when the buy button
 * closed the dialog. Open it with show() so that mDialog is stored, because close and buy dismiss
 * through it.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ixsaza.qingwanke.R;

import java.util.ArrayList;
import java.util.List;

public class GoodsDetailChooseDialog extends MaterialDialog.Builder implements View.OnClickListener {
    private List<Choose> mChooses;
    private MaterialDialog mDialog;
    private boolean isBuyNow = false;
    private OnChooseListener listener;
    private ViewGroup vg_items;
    private int mNum;
    private TextView tv_num;

    /**
     * checkedId is the index of the value, because addChooseItem gives each button its index as
     * its id.
     */
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            ((Choose) group.getTag()).choose = checkedId;
        }
    };

    public GoodsDetailChooseDialog(Context context, List<Choose> chooses, int num, OnChooseListener listener) {
        super(context);
        this.mChooses = chooses;
        this.listener = listener;
        mNum = num;
        // Must come before findViews, which looks views up in the customView this call sets.
        customView(R.layout.dialog_goods_detail_choose, false);
        theme(Theme.LIGHT);

        findViews();
        init();
    }

    private void findViews() {
        vg_items = (ViewGroup) customView.findViewById(R.id.vg_items);
        tv_num = (TextView) customView.findViewById(R.id.tv_num);
    }

    private void init() {
        // The quantity is kept only as text. onClick and the dismiss listener parse it back from
        // tv_num.
        tv_num.setText("" + mNum);
        for (Choose choose : mChooses) {
            addChooseItem(choose);
        }

        setListeners();
    }

    private void addChooseItem(Choose choose) {
        View item = LayoutInflater.from(context).inflate(R.layout.item_goods_detail_choose, null, false);
        ((TextView) item.findViewById(R.id.tv_name)).setText(choose.getName());
        RadioGroup rg_values = (RadioGroup) item.findViewById(R.id.rg_values);
        List<String> values = choose.getValues();
        RadioButton button;
        for (int j = 0; j < values.size(); j++) {
            button = new RadioButton(context);
            // Ids run 0..n-1 within each group, so the checked id maps straight back to the index
            // in values.
            button.setId(j);
            button.setBackgroundResource(R.drawable.bg_white_divider_grey_2_red);
            // Preselects the stored index. An index outside the list leaves no button checked.
            button.setChecked(j == choose.getChoose());
            Resources res = context.getResources();
            int v = res.getDimensionPixelSize(R.dimen.goods_detail_choose_item_vertical);
            int h = res.getDimensionPixelSize(R.dimen.goods_detail_choose_item_horizontal);
            button.setButtonDrawable(android.R.color.transparent);
            button.setPadding(h, v, h, v);
            button.setTextColor(res.getColorStateList(R.color.text_black_2_red));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(com.ixsaza.chat.R.dimen.abc_text_size_subhead_material));
            button.setText(values.get(j));
            rg_values.addView(button);
            // Every button except the first gets a left margin, so spacing appears only between
            // buttons. The layout params exist only after addView.
            if (j != 0) {
                ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).leftMargin = res.getDimensionPixelSize(R.dimen.goods_detail_choose_item_margin);
            }
        }

        rg_values.setTag(choose);
        rg_values.setOnCheckedChangeListener(mCheckedChangeListener);
        vg_items.addView(item);
    }

    private void setListeners() {
        customView.findViewById(R.id.v_less).setOnClickListener(this);
        customView.findViewById(R.id.v_more).setOnClickListener(this);

        customView.findViewById(R.id.v_close).setOnClickListener(this);
        customView.findViewById(R.id.v_buy).setOnClickListener(this);

        dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Rebuilds the list in row order from the tags. These are the same Choose objects
                // that were passed in, now updated with the new choices.
                List<Choose> chooses = new ArrayList<>();
                for (int i = 0; i < vg_items.getChildCount(); i++) {
                    Choose c = (Choose) vg_items.getChildAt(i).findViewById(R.id.rg_values).getTag();
                    chooses.add(c);
                }
                if (GoodsDetailChooseDialog.this.listener != null) {
                    GoodsDetailChooseDialog.this.listener.onChoose(chooses, Integer.valueOf(tv_num.getText().toString()), isBuyNow);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.v_less) {
            // The quantity never drops below 1; for example, from "1" the result 0 is ignored.
            int num = Integer.valueOf(tv_num.getText().toString()) - 1;
            if (num >= 1) {
                tv_num.setText("" + num);
            }
        } else if (id == R.id.v_more) {
            // There is no upper limit on the quantity.
            int num = Integer.valueOf(tv_num.getText().toString()) + 1;
            tv_num.setText("" + num);
        } else if (id == R.id.v_close) {
            dismissDialog();
        } else if (id == R.id.v_buy) {
            // Set before dismissing so the dismiss listener reports a buy rather than a close.
            isBuyNow = true;
            dismissDialog();
        }
    }

    @Override
    public MaterialDialog show() {
        // Reset on every show, so an earlier buy does not carry over.
        isBuyNow = false;
        mDialog = super.show();
        return mDialog;
    }

    /**
     * Does nothing if show() has not been called yet.
     */
    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * One option, such as size or colour, with its display name, key, values and chosen index. The
     * checked-change listener writes choose directly, since it has no setter.
     */
    public static class Choose {

        private String name;
        private String key;
        private int choose;
        private List<String> values;

        public String getName() {
            return name;
        }

        public String getKey() {
            return key;
        }

        public int getChoose() {
            return choose;
        }

        public List<String> getValues() {
            return values;
        }

        public Choose(String name, String key, int choose, List<String> values) {
            this.name = name;
            this.key = key;
            this.choose = choose;
            this.values = values;
        }
    }

    public interface OnChooseListener {
        void onChoose(List<Choose> chooses, int num, boolean isBuyNow);
    }
}
