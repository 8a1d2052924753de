/*
 * Form for adding or editing a delivery address. With an "address" extra, the form is filled from
 * that JSON and saving posts M.editAddress with the existing id. Without it, the delete icon is
 * hidden and saving posts M.addAddress. The region is picked in AddressOrderDialog from a region
 * table. That table is read from a cached file, which updateArea refreshes on each open when the
 * server's updatecode changes, or from a bundled raw resource when no file is there. After a
 * successful save, the activity either links the address to the order given in "orderno" or
 * finishes with RESULT_OK and "close", then broadcasts ConfirmOrderActivity.UPDATE_ADDRESS with
 * the saved fields.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.FileUtils;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.AddressOrderDialog;
import com.ixsaza.util.Prefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class EditAddressActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_name, et_phone, et_address;
    private TextView tv_area;

    /**
     * Server id of the edited address. It is set only in edit mode.
     */
    private String mId;
    private boolean isEditMode;
    /**
     * Order number from the intent. When present, a successful save also posts updateOrderAddress.
     */
    private String mOrderno;

    /**
     * The original address JSON, parsed only in edit mode.
     */
    private JsonObject json;

    /**
     * Request body for save and delete. province, city and area hold region ids here, while
     * provinceName, cityName and areaName hold the matching names. The ids are only set once a region is
     * picked in the dialog.
     */
    private JsonObject newAddressJson = new JsonObject();
    /**
     * Region names, taken from the edited address or from the dialog. They are passed to the
     * dialog as the preselection and written into newAddressJson in place of the ids before the
     * save broadcast.
     */
    private String provinceName = null;
    private String cityName = null;
    private String areaName = null;

    /**
     * Name of the cached region table file, used by both getAddressJson and updateArea.
     */
    private static final String FILE_AREA = "area.json";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_address;
    }

    @Override
    protected void findViews() {
        tv_area = (TextView) findViewById(R.id.tv_area);
        et_name = (EditText) findViewById(R.id.et_name);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_address = (EditText) findViewById(R.id.et_address);
    }

    @Override
    protected void init() {
        String jsonString = getIntent().getStringExtra("address");
        mOrderno = getIntent().getStringExtra("orderno");
        if (jsonString != null) {
            setTitle(R.string.edit_address_title);
            json = new JsonParser().parse(jsonString).getAsJsonObject();
            // The edited address nests province, city, area and place under "address", the layout
            // the picker also returns.
            JsonObject addressObject = json.get("address").getAsJsonObject();
            provinceName = addressObject.get("province").getAsString();
            cityName = addressObject.get("city").getAsString();
            areaName = addressObject.get("area").getAsString();
            et_name.setText(json.get("name").getAsString());
            et_phone.setText(json.get("phone").getAsString());
            tv_area.setText(provinceName + " " + cityName + " " + areaName);
            et_address.setText(addressObject.get("place").getAsString());
            isEditMode = true;
            mId = json.get("id").getAsString();
            newAddressJson.addProperty("id", mId);
        } else {
            setTitle(R.string.add_address_title);
            // Add mode has nothing to delete, so the icon is hidden.
            findViewById(R.id.iv_delete).setVisibility(View.GONE);
        }

        // The region table refresh runs on every open, in both modes.
        updateArea();
    }

    @Override
    protected void setListeners() {
        tv_area.setOnClickListener(this);
        findViewById(R.id.v_save).setOnClickListener(this);
        findViewById(R.id.iv_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_area:
                // The dialog gets the region table, which is null when neither source parses, and
                // the current names as the preselection.
                AddressOrderDialog dialog = new AddressOrderDialog(this, getAddressJson(), provinceName, cityName, areaName, new AddressOrderDialog.OnAddressSelectListener() {
                    @Override
                    public void onSelect(AddressOrderDialog.Province province, AddressOrderDialog.City city, AddressOrderDialog.Area area) {
                        tv_area.setText(province.getName() + " " + city.getName() + " " + area.getName());
                        provinceName = province.getName();
                        cityName = city.getName();
                        areaName = area.getName();

                        // Region ids go into the request body. The names are kept apart for
                        // display and for the broadcast.
                        newAddressJson.addProperty("province", province.getId());
                        newAddressJson.addProperty("city", city.getId());
                        newAddressJson.addProperty("area", area.getId());
                    }
                });
                dialog.show();
                break;
            case R.id.v_save:
                String name = et_name.getText().toString();
                // The phone is normalized first. An invalid number becomes null and gets its own
                // message before the completeness check.
                String phone = normalizeMobile(et_phone.getText().toString());
                String address = et_address.getText().toString();
                String area = tv_area.getText().toString();

                if (TextUtils.isEmpty(phone)) {
                    Tips.with(tv_area).text("请输入正确的手机号码").show();
                } else if (TextUtils.isEmpty(name) || TextUtils.isEmpty(address) || TextUtils.isEmpty(area)) {
                    Tips.with(tv_area).text("请输入完整的资料信息").show();
                } else {
                    newAddressJson.addProperty("name", name);
                    newAddressJson.addProperty("phone", phone);
                    newAddressJson.addProperty("place", address);
                    // The street text is sent under both place and address.
                    newAddressJson.addProperty("address", address);
                    commitAction();
                }
                break;
            case R.id.iv_delete:
                deleteAction();
                break;
        }
    }

    /**
     * Accepts 11 digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more digits. A 12-digit form
     * with a leading 0 has the 0 stripped. Anything else, and null, gives null. For example, "0"
     * followed by a valid number comes back as that 11-digit number, while a number whose second
     * digit is 2 gives null.
     */
    public static String normalizeMobile(String mobile) {
        if (mobile == null) {
            mobile = null;
        } else if (!mobile.matches("^1[34578]\\d{9}$")) {
            if (mobile.matches("^01[34578]\\d{9}$")) {
                mobile = mobile.substring(1);
            } else {
                mobile = null;
            }
        }
        return mobile;
    }

    /**
     * The endpoint depends on isEditMode. The body is newAddressJson with the fields collected in
     * onClick.
     */
    private void commitAction() {

        showProgress();

        Oola.with(this)
                .post(isEditMode ? M.editAddress : M.addAddress, newAddressJson.toString(),
                        new OolaResultListner() {
                            @Override
                            public void onCompleted(JsonObject result, int code) {
                                dismissProgress();
                                if (code == 1) {
                                    String id = mId;
                                    // In add mode the new id comes from the response body. It is
                                    // stored in newAddressJson so the broadcast carries it.
                                    if (id == null && !isEditMode) {
                                        id = result.get("body").getAsJsonObject().get("id").getAsString();
                                        newAddressJson.addProperty("id", id);
                                    }

                                    // With an order number, the address is linked to that order,
                                    // and updateOrderAddress finishes the activity when it
                                    // succeeds. Otherwise the activity finishes now, with "close"
                                    // set.
                                    if (mOrderno != null && id != null) {
                                        updateOrderAddress(mOrderno, id);
                                    } else {
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("close", true);
                                        setResult(RESULT_OK, returnIntent);
                                        finish();
                                    }

                                    if (id != null) {
                                        Intent intent = new Intent(ConfirmOrderActivity.UPDATE_ADDRESS);
                                        // The region ids are replaced by names to match the flat
                                        // layout that ConfirmOrderActivity's receiver reads: id,
                                        // name, phone, province, city, area and place.
                                        newAddressJson.addProperty("province", provinceName);
                                        newAddressJson.addProperty("city", cityName);
                                        newAddressJson.addProperty("area", areaName);
                                        intent.putExtra("jsonString", newAddressJson.toString());
                                        LocalBroadcastManager.getInstance(EditAddressActivity.this).sendBroadcast(intent);
                                    }

                                } else {
                                    // Shows the numeric result code.
                                    Tips.with(tv_area).text("错误:" + code).show();
                                }
                            }

                            @Override
                            public void onError(@Nullable Exception e) {
                                dismissProgress();
                                // Shows the exception message when there is one, and the network
                                // text only for a null exception.
                                Tips.with(tv_area).text(e != null ? "错误:" + e.getMessage() : "网络异常,请检查网络设置").show();
                            }
                        });
    }

    /**
     * Reachable only in edit mode, because the icon is hidden otherwise. It posts newAddressJson,
     * which holds the id plus any region ids picked in this session.
     */
    private void deleteAction() {
        showProgress();

        Oola.with(this)
                .post(M.delAddress, newAddressJson.toString(),
                        new OolaResultListner() {
                            @Override
                            public void onCompleted(JsonObject result, int code) {
                                dismissProgress();
                                if (code == 1) {
                                    Intent returnIntent = new Intent();
                                    setResult(RESULT_OK, returnIntent);

                                    // Sent with no "jsonString" extra, which
                                    // ConfirmOrderActivity's receiver treats as the address being
                                    // cleared.
                                    Intent intent = new Intent(ConfirmOrderActivity.UPDATE_ADDRESS);
                                    LocalBroadcastManager.getInstance(EditAddressActivity.this).sendBroadcast(intent);

                                    finish();

                                } else {
                                    Tips.with(tv_area).text("错误:" + code).show();
                                }
                            }

                            @Override
                            public void onError(@Nullable Exception e) {
                                dismissProgress();
                                Tips.with(tv_area).text("网络异常,请检查网络设置").show();
                            }
                        });
    }

    /**
     * Links the saved address to an existing order. The body holds the address id and the order
     * number.
     */
    private void updateOrderAddress(String orderno, String addressId) {
        showProgress();

        Oola.with(this)
                .post(M.updateOrderAddress,
                        JsonStr.on()
                                .add("id", addressId)
                                .add("orderno", orderno)
                                .str(),
                        new OolaResultListner() {
                            @Override
                            public void onCompleted(JsonObject result, int code) {
                                dismissProgress();
                                if (code == 1) {
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("close", true);
                                    setResult(RESULT_OK, returnIntent);

                                    finish();

                                    // Sending after finish() still works, because finish only
                                    // schedules the teardown. This is a global broadcast for the
                                    // order detail screen.
                                    sendBroadcast(new Intent(OrderDetailActivity.UPDATE));
                                } else {
                                    Tips.with(tv_area).text("错误:" + code).show();
                                }
                            }

                            @Override
                            public void onError(@Nullable Exception e) {
                                dismissProgress();
                                Tips.with(tv_area).text("网络异常,请检查网络设置").show();
                            }
                        });
    }

    /**
     * Reads the cached table first. The raw resource is read only when FileUtils.open gives null.
     * Any exception, including a cached file that fails to parse, makes this return null without
     * falling back.
     */
    private JSONObject getAddressJson() {
        JSONObject addressObj = null;
        try {
            byte[] jsonData = FileUtils.open(this, FILE_AREA);
            if (jsonData != null) {
                addressObj = new JSONObject(new String(jsonData));
            } else {
                InputStream is = getResources().openRawResource(R.raw.orderaddress);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without line breaks, which JSON parsing tolerates
                        // because breaks are only whitespace between tokens.
                        sb.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                addressObj = new JSONObject(sb.toString());
            }
        } catch (Exception ignored) { }

        return addressObj;
    }

    private void updateArea() {
        // The updatecode of the cached table, or "0" before any table has been saved. It is sent
        // so the server can report whether the table changed.
        final String prevUpdatecode = Prefs.with(this).getString("area.updatecode", "0");
        Oola.with(this)
                .post(M.getArea,
                        JsonStr.on().add("updatecode", prevUpdatecode).str(),
                        new OolaResultListner() {
                            @Override
                            public void onCompleted(JsonObject result, int code) {
                                if (code == 1) {
                                    JsonObject json = result.get("body").getAsJsonObject();
                                    String updatecode = json.get("updatecode").getAsString();
                                    // The file is rewritten only when the code differs. The new
                                    // code is stored only after the write succeeds, so a failed
                                    // write means the next open asks again with the old code.
                                    if (!prevUpdatecode.equals(updatecode)) {
                                        String jsonString = json.toString();
                                        if (FileUtils.save(EditAddressActivity.this, FILE_AREA, jsonString.getBytes())) {
                                            Prefs.with(EditAddressActivity.this).save("area.updatecode", updatecode);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(@Nullable Exception e) {
                                // Failures show only a tip. The existing file or the raw resource
                                // stays in use.
                                Tips.with(tv_area).text("网络异常,请检查网络设置").show();
                            }
                        });
    }
}
