/*
 * Shows the Photo list passed in the intent extra "photos" as a swipeable pager. Each page is a
 * PhotoViewFragment built with the int extra "type" (1 if absent), and the pager opens at the
 * index in "pos" (0 if absent). init uses the pager found in findViews, so findViews must run
 * first.
 */
package com.ixsaza.chat;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.ixsaza.model.Photo;

import java.util.ArrayList;

public class PhotoViewActivity extends com.ixsaza.shike.activities.BaseActivity {
    private ViewPager mPager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_photo_view;
    }

    @Override
    protected void findViews() {
        mPager = (ViewPager) findViewById(R.id.photo_view_vp);
    }

    @Override
    protected void init() {
        // getCount dereferences this list, so the "photos" extra must be present.
        final ArrayList<Photo> photos = getIntent().getParcelableArrayListExtra("photos");
        final int type = getIntent().getIntExtra("type", 1);
        mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return PhotoViewFragment.newInstance(photos.get(position), type);
            }

            @Override
            public int getCount() {
                return photos.size();
            }
        });
        mPager.setCurrentItem(getIntent().getIntExtra("pos", 0));
    }

    @Override
    protected void setListeners() {
    }
}
