package com.ixsaza.shike;

import com.ixsaza.chat.OolaChatApp;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.utils.ShareUtil;
import com.ixsaza.shike.utils.WebUtil;
import com.ixsaza.util.Prefs;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's Application: readies the image loader and the offline web pages, and restores the
 * server time offset of the last start.
 */
public class OolaApplication extends OolaChatApp {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
                .build());
        WebUtil.getInstance().init(this);
        ShareUtil.init(this);
        Oola.time_diff = Prefs.with(this).getLong("TIME_DIFF", 0);
    }
}
