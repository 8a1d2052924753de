// Stand-in for the SwipeMenuListView library: a row, its content over its menu; swiping moves the content aside to show the menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

class SwipeMenuLayout extends FrameLayout {
    final LinearLayout menuView;
    View content;
    SwipeMenu menu;
    int position;

    SwipeMenuLayout(Context context) {
        super(context);
        menuView = new LinearLayout(context);
        addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
    }

    void bind(final SwipeMenuListView list, View content, SwipeMenu menu, int position) {
        this.menu = menu;
        this.position = position;
        if (this.content != content) {
            removeView(this.content);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT));
            this.content = content;
        }
        menuView.removeAllViews();
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            TextView button = new TextView(getContext());
            button.setBackground(item.background);
            button.setText(item.title);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
            button.setTextColor(item.titleColor);
            button.setGravity(Gravity.CENTER);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    list.onMenuItemClick(SwipeMenuLayout.this, index);
                }
            });
            menuView.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        swipe(0);
    }

    boolean hasMenu() {
        return menu != null && !menu.items.isEmpty();
    }

    float offset() {
        return content == null ? 0 : -content.getTranslationX();
    }

    /**
     * This stub moves the content at once, clamped to the menu's width, whereas the library's row
     * slides open and shut with a scroller.
     */
    void swipe(float offset) {
        offset = Math.max(0, Math.min(menuView.getWidth(), offset));
        if (content != null) {
            content.setTranslationX(-offset);
        }
        menuView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
    }
}
