/*
 * Wraps the WeChat and Tencent QQ SDKs for WeChat login and for sharing a web page to WeChat, QQ
 * or Qzone. init stores both SDK handles in static fields, and every other method reaches them
 * through getters that throw NullPointerException when the handle is still null, so init must run
 * first. A WeChat share nests the page URL in a webpage object, that object in a message with
 * title, description and thumbnail, and the message in a request. QQ and Qzone shares instead fill
 * a Bundle of keys and cast the given Context to Activity.
 */
package com.ixsaza.shike.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.qingwanke.R;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class ShareUtil {
    private static final String TENCENT_APP_ID = "YOUR_TENCENT_APP_ID";
    public static final String KEY_SINA_WEIBO_TOKEN = "WeiboToken";
    public static final String SINA_WEIBO_APP_KEY = "YOUR_SINA_WEIBO_APP_KEY";
    public static final String SINA_WEIBO_REDIRECT_URL = "http://www.redirect.example";
    public static final String SINA_WEIBO_SCOPE = "all";

    private static IWXAPI WxApi;

    private static Tencent TenApi;

    /**
     * Creates and registers the WeChat handle with the app id from the string resources, then
     * creates the Tencent handle; any exception is caught silently, so a handle left null only
     * shows up later when its getter throws.
     */
    public static void init(Context ctx) {
        try {
            WxApi = WXAPIFactory.createWXAPI(ctx, ctx.getString(R.string.wx_app_id), true);
            WxApi.registerApp(ctx.getString(R.string.wx_app_id));
            TenApi = Tencent.createInstance(TENCENT_APP_ID, ctx);
        } catch (Exception e) {
        }
    }

    /**
     * Throws instead of returning null, so a missing init call fails at the share or login call
     * itself.
     */
    public static IWXAPI getWxApi() {
        if (WxApi == null) {
            throw new NullPointerException("请先进行初始化操作");
        }
        return WxApi;
    }

    public static Tencent getTenApi() {
        if (TenApi == null) {
            throw new NullPointerException("请先进行初始化操作");
        }
        return TenApi;
    }

    /**
     * Asks WeChat for authorization with user-info scope; the answer arrives later through the
     * WeChat SDK callback, not as a return value here.
     */
    public static void authWx() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        getWxApi().sendReq(req);
    }

    /**
     * The scene argument is passed straight through and picks the WeChat destination for the
     * message.
     */
    public static void shareToWechat(Context ctx, String title, String content, Bitmap image, String url, int scene) {
        WXWebpageObject web = new WXWebpageObject();
        web.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(web);
        msg.title = title;
        msg.description = content;
        msg.setThumbImage(image);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A time-based transaction id tags the request so the SDK response can be matched to it.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        getWxApi().sendReq(req);
    }

    public static void shareToQQ(Context ctx, String title, String content, String imageUrl, String url, IUiListener listener) {
        // Reads the QQ token from the Tencent handle, so init must have run.
        final QQShare qqShare = new QQShare(ctx, getTenApi().getQQToken());
        final Bundle params = new Bundle();
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, content);
        // Uses the local file of the image if Universal Image Loader has it on disk; if that
        // lookup throws, including when no cached file is returned, the remote image URL is sent
        // instead.
        try {
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, ImageLoader.getInstance().getDiskCache().get(imageUrl).getAbsolutePath());
        } catch (Exception e) {
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
        }
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, ctx.getString(com.ixsaza.chat.R.string.app_name));
        params.putInt("req_type", 1);
        // ctx must be an Activity, otherwise the cast throws ClassCastException.
        qqShare.shareToQQ((Activity) ctx, params, listener);
    }

    public static void shareToQzone(Context ctx, String title, String content, String imageUrl, String url, IUiListener
            listener) {
        final QzoneShare qzoneShare = new QzoneShare(ctx, getTenApi().getQQToken());
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, content);
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, url);
        // Qzone takes a list of image paths; only the disk-cached file is tried, and if the lookup
        // throws, no image key is set at all, unlike shareToQQ.
        try {
            ArrayList<String> imgs = new ArrayList<>();
            imgs.add(ImageLoader.getInstance().getDiskCache().get(imageUrl).getAbsolutePath());
            params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imgs);
        } catch (Exception e) {
        }
        qzoneShare.shareToQzone((Activity) ctx, params, listener);
    }
}
