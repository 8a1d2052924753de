package com.ixsaza.shike.views;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AddressDialogTest {

    @Test
    public void reportsThePreselectedProvinceCityAndFirstDistrict() {
        final String[] picked = new String[3];
        new AddressDialog(Robolectric.setupActivity(Activity.class), "广东省", "深圳市", null, new AddressDialog.OnAddressSelectListener() {
            @Override
            public void onSelect(String province, String city, String district) {
                picked[0] = province;
                picked[1] = city;
                picked[2] = district;
            }
        }).show();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ViewGroup bar = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) bar.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("广东省 深圳市 福田区", picked[0] + " " + picked[1] + " " + picked[2]);
    }
}
