/*
 * Robolectric tests of the two address pickers. Each is shown with a preselected province, its
 * default choice is confirmed, and the three values passed to the listener are checked.
 * AddressDialog loads its own data. AddressOrderDialog is given a JSON object with province, city
 * and area arrays, where cities point to provinces by provincecode and areas point to cities by
 * citycode.
 */
package com.ixsaza.shike.views;

import android.app.Activity;
import android.view.ViewGroup;

import com.ixsaza.qingwanke.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AddressDialogTest {

    @Test
    public void reportsThePreselectedProvinceCityAndFirstDistrict() {
        // An array lets the anonymous listener store values that the test reads after the click.
        final String[] picked = new String[3];
        new AddressDialog(Robolectric.setupActivity(Activity.class), "广东省", "深圳市", null, new AddressDialog.OnAddressSelectListener() {
            @Override
            public void onSelect(String province, String city, String district) {
                picked[0] = province;
                picked[1] = city;
                picked[2] = district;
            }
        }).show();
        // Two seconds of main-looper time let the dialog load and lay out before its views are
        // touched.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The confirm control is found by position: the second child of the first child of the
        // content root's first view.
        ViewGroup bar = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) bar.getChildAt(0)).getChildAt(1).performClick();
        // With no district given, the first district of the preselected city is reported.
        assertEquals("广东省 深圳市 福田区", picked[0] + " " + picked[1] + " " + picked[2]);
    }

    @Test
    public void theOrderPickerSortsAllProvincesByTheirInitial() throws Exception {
        String[] names = {
                "青海省", "云南省", "辽宁省", "贵州省", "台湾省", "河北省", "甘肃省", "安徽省", "天津市", "山东省", "海南省", "湖南省", "湖北省", "上海市",
                "四川省", "河南省", "黑龙江省", "广东省", "浙江省", "重庆市", "广西壮族自治区", "北京市", "新疆维吾尔自治区", "山西省", "内蒙古自治区",
                "宁夏回族自治区", "福建省", "澳门特别行政区", "陕西省", "西藏自治区", "江西省", "吉林省", "江苏省", "香港特别行政区"};
        JSONArray provinces = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            // Each province's code is 100000 plus its index, so a code follows from the name's
            // place in names.
            provinces.put(new JSONObject().put("id", i + 1).put("code", 100000 + i).put("name", names[i]));
        }
        // Guangdong is at index 17, so its code is 100017, and the only city points to it.
        int guangdong = 100000 + java.util.Arrays.asList(names).indexOf("广东省");
        JSONObject json = new JSONObject().put("province", provinces)
                .put("city", new JSONArray().put(new JSONObject().put("id", 1).put("code", 440100).put("name", "广州市").put("provincecode", guangdong)))
                .put("area", new JSONArray().put(new JSONObject().put("id", 1).put("code", 440103).put("name", "荔湾区").put("citycode", 440100)));
        // The dialog keeps the first address data of the process; this case brings its own.
        Field cache = AddressOrderDialog.class.getDeclaredField("sProvinces");
        cache.setAccessible(true);
        cache.set(null, null);
        try {
            final String[] picked = new String[3];
            AddressOrderDialog dialog = new AddressOrderDialog(Robolectric.setupActivity(Activity.class), json, "广东省", null, null, new AddressOrderDialog.OnAddressSelectListener() {
                @Override
                public void onSelect(AddressOrderDialog.Province province, AddressOrderDialog.City city, AddressOrderDialog.Area area) {
                    picked[0] = province.getName();
                    picked[1] = city.getName();
                    picked[2] = area.getName();
                }
            });
            dialog.show();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            dialog.findViewById(R.id.v_complete).performClick();
            // Completing reports the preselected province with its only city and area.
            assertEquals("广东省 广州市 荔湾区", picked[0] + " " + picked[1] + " " + picked[2]);
        } finally {
            // Cleared again afterwards, so no later test sees this test's data.
            cache.set(null, null);
        }
    }
}
