/*
 * Gathers device and environment details into a lazily created singleton and turns them into a
 * Gson JsonObject. The constructor reads identifiers, an operator code and screen size once, each
 * in its own try so one failure leaves only that field at its default. getData adds values read
 * fresh on each call: Prefs entries, a channel taken from the APK's META-INF entries, the JPush
 * device id and the current network type. Callers obtain the instance only through with.
 */
package com.ixsaza.shike.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.JsonObject;
import com.ixsaza.util.Prefs;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 采集手机数据
 */
public class MobileData {
	/**
	 * Created by the first call to with and never replaced afterwards.
	 */
	private static MobileData instance = null;
	private Context context = null;
	private String devid = "";
	private String did = "";
	private String imei = "";
	private String imsi = "";
	private String mac = "";
	private String model = "";
	/**
	 * Stays 0 unless the SIM operator matches one of the listed codes.
	 */
	private int op = 0;
	private String osv = "";
	/**
	 * Nothing in this class assigns jb after initialisation, so it is always sent as 0.
	 */
	private int jb = 0;
	private String px = "";
	private String inch = "";
	/**
	 * Overwritten from Prefs on every getData call.
	 */
	private String cusdid = "";
	
	private MobileData(Context c){
		// Only the application context is kept, so the long-lived singleton does not hold an
		// Activity.
		context = c.getApplicationContext();
		TelephonyManager phoneMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			mac = wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {

		}

		try {
			devid = phoneMgr.getDeviceId();
			imei = devid;
		} catch (Exception e) { }
		try {
			imsi = phoneMgr.getSimSerialNumber();
		} catch (Exception e) { }



		// Identifiers that came back null, for example without a SIM, become empty strings so the
		// JSON carries strings.
		if (mac == null) mac = "";
		if (imei == null) imei = "";
		if (imsi == null) imsi = "";
		model = Build.MODEL;

		try {
			String operator = phoneMgr.getSimOperator();

			if (operator != null) {
				// Three operator strings map to 1, and single strings map to 2 and 3. Anything
				// else, including a null operator, keeps 0.
				if (operator.equals("46000") || operator.equals("46002")
						|| operator.equals("46007")) {
					op = 1;
				} else if (operator.equals("46001")) {
					op = 2;
				} else if (operator.equals("46003")) {
					op = 3;
				}
			}
		} catch (Exception e) { }


		osv = Build.VERSION.RELEASE;
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			px = dm.widthPixels+"*"+dm.heightPixels;
			DecimalFormat df = new DecimalFormat( "###.0" );
			// For example, 1080*1920 at 480 dpi gives 4852800 squared pixels and a diagonal of
			// about 2202.9 pixels. That is about 4.589 inches, formatted as "4.6".
			int squaredPixels = dm.widthPixels*dm.widthPixels+dm.heightPixels*dm.heightPixels;
			double diagonalPixels = Math.sqrt(squaredPixels);
			double diagonalInches= diagonalPixels/dm.densityDpi;
			inch = df.format(diagonalInches);
		} catch (Exception e) { }
	}
	
	/**
	 * The context is used only on the first call, and later calls return the same instance
	 * whatever context they pass.
	 */
	public static MobileData with(Context context){
		if(instance == null){
			instance = new MobileData( context);
		}
		return instance;
	}
	
	public JsonObject getData() {
		JsonObject o = new JsonObject();
		o.addProperty("devid", devid);
		// Read at every call, so later Prefs changes show up in the result.
		o.addProperty("mid", Prefs.with(context).getInt("mid_2", 0));
		o.addProperty("imei", imei);
		o.addProperty("imsi", imsi);
		o.addProperty("mac", mac);
		o.addProperty("model", model);
		o.addProperty("mbinfo", "0");
		o.addProperty("op", op);
		o.addProperty("osv", osv);
		o.addProperty("jb", jb);
		o.addProperty("px", px);
		o.addProperty("inch", inch);
		cusdid = Prefs.with(context).getCusdid();
		o.addProperty("cusdid", cusdid);
		// This reopens and scans the APK zip on every getData call.
		o.addProperty("inv", getChannelFromApk(context, "mid"));
		o.addProperty("ptk", JPushInterface.getUdid(context));
		o.addProperty("sen", Prefs.with(context).getInt(Oola.SEN_KEY, 0));
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo info = cm.getActiveNetworkInfo(); 
		// nt is 2 for mobile, 1 for Wi-Fi, and 0 when there is no active network or another type.
		int nt = 0;
		if(info != null){
			if(info.getType() == ConnectivityManager.TYPE_MOBILE   )//判断是否为手机网络 手机网络没有wifi下情况 
			{
				nt = 2;
			}
			else if(info.getType() == ConnectivityManager.TYPE_WIFI)//判断是否为wifi上网  
			{  
			    nt = 1;
			}
		}
		o.addProperty("net", nt);
		Log.v("view", o.toString());
		return  o;
	}

	/**
	 * 获得apk包中的渠道号
	 */
	static String getChannelFromApk( Context ctx, String filterStr) {
		// Entries are scanned in zip order, and the first name starting with the prefix wins.
		ApplicationInfo appinfo = ctx.getApplicationInfo();
		String sourceDir = appinfo.sourceDir;  
		final String startFlag = "META-INF/" + filterStr;
		String ret = "";
		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(sourceDir);
			Enumeration<?> entries = zipfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = ((ZipEntry) entries.nextElement());
				String entryName = entry.getName();
				if (entryName.startsWith(startFlag)) {
					ret = entryName;
					break;
				}
			}
		} catch (IOException e) {
			// An IOException leaves ret empty, so the method returns "-1".
			e.printStackTrace();
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// For example, "META-INF/mid_123" yields "123", and "META-INF/mid_a_b" yields "a_b"
		// because only the text before the first underscore is dropped. An empty ret splits into
		// one part, so the result stays "-1".
		String[] split = ret.split("_");
		String channel = "-1";
		if (split != null && split.length >= 2) {
			channel = ret.substring(split[0].length() + 1);
		}
		return channel;
	}
}
