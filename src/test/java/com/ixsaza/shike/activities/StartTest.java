package com.ixsaza.shike.activities;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsaza.AppTest;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.Oola;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTest {
    @Test
    public void logsInAndShowsServerTabs() {
        Intent intent = login();
        assertNotNull(me());
        MainActivity main = start(MainActivity.class, intent);
        LinearLayout bar = (LinearLayout) main.findViewById(R.id.tab_bar);
        assertEquals(5, bar.getChildCount());
        assertEquals("消息", ((TextView) bar.getChildAt(2).findViewById(R.id.tab_title)).getText().toString());
        System.out.println("mid=" + Oola.mid);
    }
}
