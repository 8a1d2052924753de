/*
 * Checks that a RecyclerAdapter subclass reports the position an item has when it is clicked. The
 * test fills the adapter's list with three strings and shows it in a RecyclerView inside a plain
 * Activity under Robolectric. The click listener looks up the clicked string by the position it
 * receives. The test then inserts a new first item and checks that the listener still resolves to
 * the clicked item.
 */
package com.ixsaza.shike.adapters;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecyclerAdapterTest {

    @Test
    public void itemClickReportsTheCurrentPosition() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        final RecyclerAdapter<String> adapter = new RecyclerAdapter<String>(activity, android.R.layout.simple_list_item_1) {
            @Override
            public void onBindViewHolder(ViewHolder holder, int position, String bean) {
                holder.text(android.R.id.text1, bean);
            }
        };
        adapter.list.addAll(Arrays.asList("a", "b", "c"));
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but still needs to write the clicked value.
        final String[] clicked = new String[1];
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked[0] = adapter.list.get(position);
            }
        });
        rv.setAdapter(adapter);
        activity.setContentView(rv);
        // Runs pending main-looper work so the RecyclerView lays out its rows; before this,
        // getChildAt(1) would find no child.
        ShadowLooper.idleMainLooper();

        rv.getChildAt(1).performClick();
        assertEquals("b", clicked[0]);

        adapter.list.add(0, "z");
        adapter.notifyItemInserted(0);
        ShadowLooper.idleMainLooper();
        // After "z" is inserted at the front, "b" sits at adapter position 2. The assert passes
        // only if the listener gets the position at click time, not the one from binding.
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("b", clicked[0]);
    }
}
