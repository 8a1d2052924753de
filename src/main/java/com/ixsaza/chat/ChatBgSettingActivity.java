/*
 * Lets the user pick a chat background from five built-in drawables or a custom image chosen from
 * the album. The grid shows one cell per built-in plus a final custom cell. The selected position
 * and any custom image path are kept in Prefs under CHAT_BG_POSITION and CHAT_BG_IMAGE_PATH and
 * are read back in onCreate. Clicking a built-in saves its position and clears the custom path.
 * Clicking the custom cell opens the album component, and its result saves both keys. Each change
 * redraws the grid so the check mark follows checkPosition.
 */
package com.ixsaza.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixsaza.util.Prefs;

import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;

public class ChatBgSettingActivity extends Activity {


    /**
     * Built-in backgrounds, indexed by grid position; the custom cell sits at index photos.length.
     */
    public static int[] photos = new int[]{R.drawable.chat_bg_white, R.drawable.chat_bg_0, R.drawable.chat_bg_1, R.drawable
            .chat_bg_2, R.drawable.chat_bg_3};

    private GridView gv_photos;
    BaseAdapter mPhotoAdapter;
    /**
     * Grid position carrying the check mark; loaded from Prefs with default 1, the second
     * built-in.
     */
    int checkPosition = 0;
    DisplayImageOptions imageOptions;

    public static final String CHAT_BG_IMAGE_PATH = "CHAT_BG_IMAGE_PATH";

    /**
     * File path of the custom background, or null when a built-in is selected.
     */
    private String checkPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_bg_setting);

        checkPosition = Prefs.with(this).getInt("CHAT_BG_POSITION", 1);
        checkPath = Prefs.with(this).getString(CHAT_BG_IMAGE_PATH, null);

        ((TextView) findViewById(R.id.tv_title)).setText("聊天背景");

        gv_photos = (GridView) findViewById(R.id.gv_photos);
        findViewById(R.id.v_user).setVisibility(View.GONE);

        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).displayer(new RoundedBitmapDisplayer(getResources()
                        .getDimensionPixelSize(R.dimen.grid_item_hot_user_avatar_corner_size)))
                .build();
        findViewById(R.id.v_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.tv_back_text)).setText("设置");

        mPhotoAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // One extra cell for the custom image; with five built-ins the grid has six cells
                // and index 5 is custom.
                return photos.length + 1;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = LayoutInflater.from(ChatBgSettingActivity.this).inflate(R.layout.chat_photo_item,
                            null);
                View customView = convertView.findViewById(R.id.llyt_custom);
                // Reset on every bind because views are recycled; only the custom cell with a
                // saved path turns the overlay back on.
                customView.setVisibility(View.GONE);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.photo);
                if (position < photos.length)
                    imageView.setImageResource(photos[position]);
                else {
                    if (checkPath != null) {
                        customView.setVisibility(View.VISIBLE);
                        // The custom image is decoded from disk at full size on every bind of this
                        // cell.
                        Bitmap bitmap = BitmapFactory.decodeFile(checkPath);
                        imageView.setImageBitmap(bitmap);
                    } else
                        imageView.setImageResource(R.drawable.bg_chat_custom);
                }

                convertView.findViewById(R.id.check).setVisibility(checkPosition == position ? View.VISIBLE : View.GONE);
                return convertView;
            }
        };
        gv_photos.setAdapter(mPhotoAdapter);
        gv_photos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Saving a built-in drops the custom path from both memory and Prefs, so only one
                // choice stays persisted.
                if (position < photos.length) {
                    checkPosition = position;
                    mPhotoAdapter.notifyDataSetChanged();
                    Prefs.with(ChatBgSettingActivity.this).save("CHAT_BG_POSITION", position);
                    checkPath = null;
                    Prefs.with(ChatBgSettingActivity.this).remove(CHAT_BG_IMAGE_PATH);
                } else {
                    TuSdkGeeV1.albumCommponent(ChatBgSettingActivity.this, new TuSdkComponent.TuSdkComponentDelegate() {
                        @Override
                        public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                            // State changes only when the component reports no error and returns
                            // an image record; otherwise the previous selection stays.
                            if (error == null) {// 可以在这里使用组件返回的数据
                                Log.v("view", "onComponentFinished ======  " + result.toString());
                                if (result.imageSqlInfo != null) {
                                    checkPath = result.imageSqlInfo.path;
                                    // position here is always photos.length, so the saved position
                                    // points at the custom cell and the path is saved alongside
                                    // it.
                                    checkPosition = position;
                                    Prefs.with(ChatBgSettingActivity.this).save("CHAT_BG_POSITION", position);
                                    Prefs.with(ChatBgSettingActivity.this).save(CHAT_BG_IMAGE_PATH, checkPath);
                                    mPhotoAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }).setAutoDismissWhenCompleted(true).showComponent();
                }
            }
        });
    }
}
