/*
 * Handles WeChat SDK callbacks. onCreate and onNewIntent pass the intent to the shared API from
 * ShareUtil, which calls back onReq or onResp. A successful auth response sends its code to the
 * server through Oola, then stores the returned nickname and flag in Prefs before finishing. A
 * successful share shows a toast and posts WXShareEvent on EventBus. Cancelled or failed responses
 * close the activity at once.
 */
package com.ixsaza.qingwanke.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.WXShareEvent;
import com.ixsaza.shike.utils.ShareUtil;
import com.ixsaza.util.Prefs;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import de.greenrobot.event.EventBus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareUtil.getWxApi().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls return this one instead of the
		// launching intent.
		setIntent(intent);
		ShareUtil.getWxApi().handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
        Log.v("weixin", "onReq");
        finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// The error code picks the branch first. Inside it, type 1 is treated as an auth response
		// (it is cast to SendAuth.Resp) and type 2 as a share result.
		int type=resp.getType();
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if(type==1){
				Log.v("weixin", "授权成功，上传Code到服务器");
				String code = ((SendAuth.Resp) resp).code;
				uploadCode(code);
			}else if(type==2){
				Toast.makeText(this, getString(R.string.share_success),Toast.LENGTH_SHORT).show();
				EventBus.getDefault().post(new WXShareEvent());
				finish();
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			//用户取消,不处理
            Log.v("weixin", "用户取消,不处理");
            finish();
			break;
		default:
			if(type==1){
				 // The error code is passed as a format argument, so the toast shows the exact
				 // code the SDK returned.
				 Toast.makeText(this, getString(R.string.wx_auth_error,resp.errCode),Toast.LENGTH_SHORT).show();
			}else if(type==2){
				Toast.makeText(this,getString(R.string.share_error,resp.errCode),Toast.LENGTH_SHORT).show();
			}
            finish();
			break;
		}
	}

	/**
	 * 提交授权码
	 * @param code
	 */
	private void uploadCode(String code) {
		// A null code stops here with a toast, before any network call.
		if(code==null){
			Toast.makeText(this, getString(R.string.wx_auth_fail), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Log.v("weixin", "code received");
		Oola.with(this).post(M.wxBind, JsonStr.on().add("code", code).str(), new OolaResultListner() {
			@Override
			public void onCompleted(JsonObject json, int status) {
				// Status 1 means success: the handler reads wxnick and gzh from body, and saves
				// wxStatus as 3 only when gzh is 1.
				if (status == 1) {
					JsonObject obj = json.getAsJsonObject("body");
					String wxnick = obj.get("wxnick").getAsString();
					int gzh=obj.get("gzh").getAsInt();
					Prefs.with(WXEntryActivity.this).save("wxnick", wxnick);
					if (gzh == 1) {
						Prefs.with(WXEntryActivity.this).save("wxStatus",3);
					}
					Toast.makeText(WXEntryActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(WXEntryActivity.this, json.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
				}
				// Finishes after either branch, so the activity closes once the server reply has
				// been handled.
				finish();
			}

			@Override
			public void onError(@Nullable Exception exception) {
				Toast.makeText(WXEntryActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}
