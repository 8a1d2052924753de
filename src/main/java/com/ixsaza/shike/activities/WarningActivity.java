/*
 * Shows a warning screen whose text is a format string filled with the integer saved in Prefs
 * under "mid_2", or 0 if none is saved. Pressing back calls exit() instead of the default back
 * handling.
 */
package com.ixsaza.shike.activities;

import android.widget.TextView;

import com.ixsaza.chat.R;
import com.ixsaza.util.Prefs;

public class WarningActivity extends BaseActivity {


    @Override
    protected void findViews() {
        TextView text = (TextView) findViewById(R.id.text);
        text.setText(getString(com.ixsaza.qingwanke.R.string.warning_text, Prefs.with(context).getInt("mid_2", 0)));
    }

    @Override
    protected int getLayoutId() {
        return com.ixsaza.qingwanke.R.layout.activity_warning;
    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected void init() {
        setTitle(com.ixsaza.qingwanke.R.string.warning);
    }

    @Override public void onBackPressed() {
        exit();
    }
}
