/*
 * Builds the user's QR card: profile fields and the avatar come from the cached "UserProfile"
 * JSON, and the QR bitmap is drawn locally with ZXing from share data. init wires the long-press
 * save sheet and the share buttons, then shows the cached "QR_DATA" at once. It then posts
 * M.qrCodeInfo and redraws and re-caches the card when the server answers with status 1. share
 * needs qrData to hold "tit", "con", "img" and "url", so a share click first fetches that data
 * when the cached copy lacks "tit".
 */
package com.ixsaza.shike.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.ShareAdapter;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.FadeInOnce;
import com.ixsaza.shike.utils.ShareUtil;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.util.Prefs;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.lasque.tusdk.core.view.widget.TuSdkActionSheet;
import org.lasque.tusdk.impl.view.widget.TuActionSheet;

/**
 * Shows the user's QR card with nickname, area, age and avatar. A long press saves the card as a
 * PNG, and a row of buttons shares it. qrData holds the share/QR data from M.qrCodeInfo, cached
 * under "QR_DATA"; json holds the cached "UserProfile".
 */
public class MyQrActivity extends BaseActivity {
    ImageView qrImageView;
    ShareAdapter shareAdapter;
    /**
     * text1 and text2 show the "bigt" and "inv" strings of the QR data, set in updateUi.
     */
    TextView text1, text2;
    JsonObject json, qrData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findViews() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_qr;
    }

    /**
     * Converts density-independent pixels to device pixels for the current screen; for example, 8
     * dp on a density-3 display gives 24 px, truncated to int.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Draws the QR from the body's "url" and fills both texts; if body is null or a key is
     * missing, the NPE lands in the catch, which redraws the QR from the profile's "qr" field
     * instead.
     */
    private void updateUi(JsonObject body) {
        try {
            createQRImage(body.get("url").getAsString());
            text1.setText(body.get("bigt").getAsString());
            text2.setText(body.get("inv").getAsString());
        } catch (Exception e) {

            // The fallback swallows its own failure too, so a profile without "qr" leaves the
            // image as it was.
            try {
                createQRImage(json.get("qr").getAsString());
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Renders the whole qr_layout card, not only the QR image, into a bitmap and writes it as a
     * PNG under the public Pictures folder, reporting the path or the error through a Tips
     * message.
     */
    private void saveQrCode() {
        try {
            View contentView = findViewById(R.id.qr_layout);
            // The view must already be laid out; a zero width or height makes createBitmap throw,
            // and that ends in the catch with the error tip.
            Bitmap bitmap = Bitmap.createBitmap(contentView.getWidth(),
                    contentView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            contentView.draw(canvas);
            File filePath = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    json.get("nick").getAsString() + ".png");
            // mkdirs on the full path also creates Pictures if needed and makes a folder at the
            // file path; the following delete removes whatever sits there, that folder or an older
            // PNG, so createNewFile can make a plain file.
            filePath.mkdirs();
            if (filePath.exists())
                filePath.delete();
            filePath.createNewFile();
            FileOutputStream fos = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            Tips.with(qrImageView).text("二维码已经保存在:" + filePath).show();
        } catch (Exception e) {
            e.printStackTrace();
            Tips.with(qrImageView).text("保存图片出错:" + e.getMessage()).show();
        }
    }

    @Override
    protected void init() {
        setTitle(com.ixsaza.chat.R.string.my_qr_code);
        qrImageView = (ImageView) findViewById(R.id.qrimage);
        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(com.ixsaza.chat.R.id.text2);
        // Long press opens an action sheet with one "save picture" item; returning false leaves
        // the long click unconsumed.
        qrImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TuActionSheet tas = new TuActionSheet(context);
                tas.init(null, "取消", null, new String[]{"保存图片"});
                tas.showInView(new TuSdkActionSheet.ActionSheetClickDelegate() {
                    @Override
                    public void onActionSheetClicked(TuSdkActionSheet actionSheet,
                                                     int buttonIndex) {
                        // Any button other than cancel can only be the single save item, so it
                        // saves directly.
                        if (buttonIndex != actionSheet.getCancelIndex()) {
                            saveQrCode();
                        }
                    }
                });
                return false;
            }
        });
        LinearLayout share_layout = (LinearLayout) findViewById(R.id.share_layout);
        shareAdapter = new ShareAdapter();
        // Builds one equally weighted button per share target from ShareAdapter, each at least 56
        // dp wide with 8 dp padding.
        for (int i = 0; i < shareAdapter.getCount(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            View child = shareAdapter.getView(i, null, share_layout);
            child.setPadding(dp2px(8), dp2px(8), dp2px(8), dp2px(8));
            child.setMinimumWidth(dp2px(56));
            // The tag keeps the adapter position, which share later maps to QQ, Qzone or one of
            // the two WeChat calls.
            child.setTag(i);
            share_layout.addView(child, params);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // "tit" is taken as the sign that qrData holds full share data; without it the
                    // data is fetched with a progress dialog, cached, and the share continues from
                    // the callback.
                    if (qrData.has("tit")) {
                        share((Integer) v.getTag());
                    } else {
                        showProgress();
                        Oola.with(context).post(M.qrCodeInfo, new OolaResultListner() {
                            @Override
                            public void onCompleted(JsonObject result, int status) {
                                dismissProgress();
                                if (status == 1) {
                                    // Replacing qrData here lets later clicks skip the request.
                                    qrData = result.get("body").getAsJsonObject();
                                    Prefs.with(context).save("QR_DATA", qrData);
                                    share((Integer) v.getTag());
                                } else {
                                    Tips.with(qrImageView).text("分享信息获取失败,请检查网络").show();
                                }
                            }

                            @Override
                            public void onError(@Nullable Exception e) {
                                dismissProgress();
                                Tips.with(qrImageView).text("分享信息获取失败,请检查网络").show();
                            }
                        });
                    }
                }
            });

        }
        // The listeners above read qrData only when clicked, so loading it after they are attached
        // is enough.
        qrData = Prefs.with(this).getJson("QR_DATA");
        json = Prefs.with(this).getJson("UserProfile");
        TextView name = (TextView) findViewById(R.id.tv_name);
        TextView age = (TextView) findViewById(R.id.age);
        TextView tv_area = (TextView) findViewById(R.id.tv_area);
        name.setText(json.get("nick").getAsString());
        tv_area.setText(json.get("area").getAsString());
        // Age is computed from the "yyyy-MM-dd" birthday; an unparsable or missing date leaves the
        // age text unset.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date birthday = sdf.parse(json.get("bd").getAsString());
            int value = ProfileActivity.getAgeByBirthday(birthday);
            // A birthday in the future would give a negative age, shown as 0 instead.
            if (value < 0) value = 0;
            age.setText(value + "");
        } catch (Exception e) {
        }

        // Only sex 1 gets the blue boy style; any other value, including 0, gets the pink girl
        // style.
        if (json.get("sex").getAsInt() == 1) {
            age.setBackgroundResource(R.drawable.bg_circle_btn_blue);
            age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_boy, 0, 0, 0);
        } else {
            age.setBackgroundResource(R.drawable.bg_circle_btn_pink);
            age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_girl, 0, 0, 0);
        }
        // Avatar falls back to the default icon while loading, for an empty URI and on failure,
        // and is drawn with rounded corners of dp64.
        DisplayImageOptions mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_avatar_default) // 加载中的图片
                .showImageForEmptyUri(R.drawable.ic_avatar_default) // uri为空的图片
                .showImageOnFail(R.drawable.ic_avatar_default) // 加载出错的图片
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(
                        getResources().getDimensionPixelSize(R.dimen.dp64)))
                .build();
        ImageLoader.getInstance().displayImage(json.get("icon").getAsString(), (ImageView) findViewById(com.ixsaza.chat.R.id.icon), mAvatarOptions, FadeInOnce.getInstance());

        // Refreshes the share data in the background; on status 1 the card is redrawn and the new
        // body replaces the cached "QR_DATA", while errors are silently ignored and the cached
        // card stays.
        Oola.with(context).post(M.qrCodeInfo, new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int status) {
                if (status == 1) {
                    qrData = result.get("body").getAsJsonObject();
                    updateUi(qrData);
                    Prefs.with(context).save("QR_DATA", qrData);
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
            }
        });
        // Draws from the cache right away, so the card shows before the request above returns.
        updateUi(qrData);
    }

    /**
     * Reads the four share fields, then downloads the share image, and only when it finishes sends
     * the share to the target chosen by position.
     */
    public void share(final int position) {
        final String shareTitle = qrData.get("tit").getAsString();
        final String shareContent = qrData.get("con").getAsString();
        final String shareImageUrl = qrData.get("img").getAsString();
        final String shareUrl = qrData.get("url").getAsString();
        final IUiListener qqShareListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                Tips.with(qrImageView).text(getString(com.ixsaza.chat.R.string.share_success)).show();
            }

            @Override
            public void onError(UiError uiError) {
                Tips.with(qrImageView).text(context.getString(R.string.share_error, uiError.errorCode)).show();
            }

            @Override
            public void onCancel() {
            }
        };
        // The image must load even for QQ targets, which are passed the URL; a failed download
        // stops every share and shows the network tip.
        ImageLoader.getInstance().loadImage(shareImageUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                Tips.with(qrImageView).text("分享信息获取失败,请检查网络").show();
            }

            @Override
            public void onLoadingComplete(String s, View view, final Bitmap bitmap) {
                // Positions 0 and 1 go to QQ and Qzone with the image URL; 2 and 3 go to WeChat
                // with the downloaded bitmap, differing only in the last argument, 0 or 1.
                switch (position) {
                    case 0:
                        ShareUtil.shareToQQ(context, shareTitle, shareContent, shareImageUrl, shareUrl, qqShareListener);
                        break;
                    case 1:
                        ShareUtil.shareToQzone(context, shareTitle, shareContent, shareImageUrl, shareUrl, qqShareListener);
                        break;
                    case 2:
                        if (checkWechat())
                            ShareUtil.shareToWechat(context, shareTitle, shareContent, bitmap, shareUrl, 0);
                        break;
                    case 3:
                        if (checkWechat())
                            ShareUtil.shareToWechat(context, shareTitle, shareContent, bitmap, shareUrl, 1);
                        break;
                }
            }

            // Checks first that WeChat is installed, then that it supports the API, showing a tip
            // and returning false at the first check that fails.
            private boolean checkWechat() {
                if (!ShareUtil.getWxApi().isWXAppInstalled()) {
                    //提醒用户没有安装微信
                    Tips.with(qrImageView).text("请安装微信！").show();
                    return false;
                } else if (!ShareUtil.getWxApi().isWXAppSupportAPI()) {
                    Tips.with(qrImageView).text("请升级微信，当前版本不支持！").show();
                    return false;
                }
                return true;
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

    }

    @Override
    protected void setListeners() {
    }

    /**
     * 生成二维码
     */
    public void createQRImage(String text) {
        try {
            // The QR is a square 170 dp wide, for example 340 px at density 2.
            int QR_WIDTH = dp2px(170), QR_HEIGHT = QR_WIDTH;
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // UTF-8 is passed as the character set so non-ASCII text encodes correctly.
            BitMatrix bitMatrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    // Dark modules become opaque black and light ones fully transparent, so the
                    // card background shows through.
                    if (bitMatrix.get(x, y)) {
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0x00ffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            // 裁掉二维码四周的空白边
            int clip = dp2px(12);
            // Cuts 12 dp off each side to drop the quiet-zone margin; at density 2 that is 24 px,
            // so 340 px becomes 292 px. Height reuses QR_WIDTH, which equals QR_HEIGHT.
            Bitmap cropped = Bitmap.createBitmap(bitmap, clip, clip, QR_WIDTH - clip - clip, QR_WIDTH - clip - clip, null, false);
            qrImageView.setImageBitmap(cropped);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
