/*
 * Shows a swipeable full-screen gallery of the URLs in the "urls" extra, opening at the "position"
 * extra. Each page is inflated from item_image and its bitmap is loaded with Universal Image
 * Loader; when it arrives it goes into a SubsamplingScaleImageView and the page's progress bar is
 * hidden. Tapping the image or the page closes the screen with a scale-out transition.
 */
package com.ixsaza.shike.activities;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImageActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_URLS = "urls";

    private ViewPager vp;
    /**
     * Rebuilt in init; holds one page per URL.
     */
    private List<View> mViews = new ArrayList<>();
    /**
     * ImageScaleType.NONE asks the loader not to downscale the decoded bitmap, leaving zoom and
     * tiling to the subsampling view.
     */
    private DisplayImageOptions mDisplayOptions = new DisplayImageOptions
            .Builder()
            .imageScaleType(ImageScaleType.NONE)
            .build();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image;
    }

    @Override
    protected void findViews() {
        vp = (ViewPager) findViewById(R.id.vp);
    }

    @Override
    protected void init() {
        mViews.clear();
        // Both extras are optional: position defaults to 0, and a null or empty array still gets
        // one page.
        String[] urls = getIntent().getStringArrayExtra(EXTRA_URLS);
        int position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        if (urls == null || urls.length == 0) {
            mViews.add(createImageView(""));
        } else {
            for (String url : urls) {
                mViews.add(createImageView(url));
            }
        }

        // A limit equal to the page count keeps every page alive, so each page's load runs once
        // and its image is not dropped on swipe.
        vp.setOffscreenPageLimit(mViews.size());
        vp.setAdapter(new ViewPagerAdapter(mViews));
        vp.setCurrentItem(position);
    }

    private View createImageView(String url) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image, null);
        final SubsamplingScaleImageView ssiv = (SubsamplingScaleImageView) view.findViewById(R.id.ssiv);
        final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb);
        // The load starts at inflation time, not when the page is shown; if it fails the progress
        // bar stays visible because only the complete callback changes the views.
        ImageLoader.getInstance().loadImage(url, mDisplayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A null bitmap leaves the progress bar showing and the image view unchanged.
                if (loadedImage != null) {
                    ssiv.setImage(ImageSource.bitmap(loadedImage));
                    pb.setVisibility(View.GONE);
                    ssiv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        // Set on both the image and its page so a tap anywhere closes the gallery.
        ssiv.setOnClickListener(this);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    protected void setListeners() {
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Placed directly after super.finish so the close animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.activity_close_scale_in, R.anim.activity_close_scale_out);
    }
}
