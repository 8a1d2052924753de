/*
 * Starts the image viewer with three URLs and a start index. It checks that the pager holds all
 * three pages, opens on the given one and swaps each page's progress bar for its image once
 * loaded. It also checks that tapping an image finishes the activity.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixsaza.AppTest;
import com.ixsaza.qingwanke.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ImageActivityTest extends AppTest {
    @Test
    public void showsTheGivenImagesFromTheGivenOneAndClosesOnTap() {
        // The query suffixes make three distinct URLs for the same served file, so each page loads
        // its own copy.
        String[] urls = {servers.api.fileUrl("start.png"), servers.api.fileUrl("start.png") + "?2", servers.api.fileUrl("start.png") + "?3"};
        ImageActivity images = start(ImageActivity.class, new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra(ImageActivity.EXTRA_URLS, urls).putExtra(ImageActivity.EXTRA_POSITION, 1));
        final ViewPager pager = (ViewPager) images.findViewById(R.id.vp);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        for (int i = 0; i < 3; i++) {
            final View page = pager.getChildAt(i);
            // A page counts as loaded once its progress bar is gone.
            waitUntil(() -> page.findViewById(R.id.pb).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, page.findViewById(R.id.ssiv).getVisibility());
        }
        pager.getChildAt(2).findViewById(R.id.ssiv).performClick();
        assertTrue(images.isFinishing());
    }
}
