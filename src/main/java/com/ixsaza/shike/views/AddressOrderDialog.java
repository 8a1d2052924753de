/*
 * Shows a bottom-anchored dialog with three linked wheel pickers for province, city and area, and
 * reports the chosen triple to an OnAddressSelectListener. The constructor parses a JSON object
 * with "province", "city" and "area" arrays into a static Province-City-Area tree, which is built
 * once and reused by every later dialog. Each picker gets a sorted copy of its level, padded with
 * blank entries. Selecting a province rebuilds the city picker from that province's cities, and
 * selecting a city rebuilds the area picker. Names passed to the constructor choose the first
 * selection at each level and are then cleared, so they apply only once.
 */
package com.ixsaza.shike.views;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.utils.PinYinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressOrderDialog extends Dialog {
    /**
     * Rows each picker shows. It sets the picker height and, halved by integer division, the
     * padding count (7 / 2 = 3).
     */
    private final int SHOW_COUNT = 7;

    private OnAddressSelectListener mAddressListener;

    private View mVCancel;
    private View mVComplete;
    private OrderPickerView mPvProvince;
    private OrderPickerView mPvCity;
    private OrderPickerView mPvArea;

    /**
     * Current selection at each level, set only through the OnSelectedListener callbacks and read
     * when Complete is pressed.
     */
    private Province mSelectProvince;
    private City mSelectCity;
    private Area mSelectArea;
    /**
     * Names to preselect. Each is set to null after its first use, so later rebuilds of that
     * picker fall back to the default position.
     */
    private String mInitProvinceName;
    private String mInitCityName;
    private String mInitAreaName;

    /**
     * Tree cache shared by all instances in the process; once it is non-null, parseAddress ignores
     * its argument.
     */
    private static List<Province> sProvinces;

    private Context ctx;

    public AddressOrderDialog(Context context, JSONObject addressJson, String province, String city, String area, OnAddressSelectListener l) {
        super(context, R.style.BottomToTopDialogTheme);
        ctx = context;
        mInitProvinceName = province;
        mInitCityName = city;
        mInitAreaName = area;
        mAddressListener = l;

        setContentView(R.layout.dialog_address_order);

        findViews();
        init();
        setListeners();

        // Parsing must precede showAddress, which reads the cached sProvinces list.
        parseAddress(addressJson);
        showAddress();
    }

    private void findViews() {
        mVCancel = findViewById(R.id.v_cancel);
        mVComplete = findViewById(R.id.v_complete);
        mPvProvince = (OrderPickerView) findViewById(R.id.pv_province);
        mPvCity = (OrderPickerView) findViewById(R.id.pv_city);
        mPvArea = (OrderPickerView) findViewById(R.id.pv_area);
    }

    private void init() {
        getWindow().setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);

        // Height of seven rows, so an item height of 40px gives 280px per picker.
        int iHeight = ctx.getResources().getDimensionPixelOffset(R.dimen.address_dialog_item_height);
        iHeight *= SHOW_COUNT;
        mPvProvince.getLayoutParams().height = iHeight;
        mPvCity.getLayoutParams().height = iHeight;
        mPvArea.getLayoutParams().height = iHeight;
    }

    private void setListeners() {
        mVCancel.setOnClickListener(mClickListener);
        mVComplete.setOnClickListener(mClickListener);
    }

    /**
     * Cancel just dismisses. Complete calls the listener and dismisses only when all three levels
     * have a selection; otherwise the dialog stays open.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.v_complete) {
                if (null == mSelectProvince || null == mSelectCity || null == mSelectArea) {
                    return;
                }
                if (null != mAddressListener) {
                    mAddressListener.onSelect(mSelectProvince, mSelectCity, mSelectArea);
                }
            }
            dismiss();
        }
    };

    /**
     * Builds sProvinces by code links. Each city is attached to the first province whose code
     * equals its "provincecode", and each area to the first city whose code equals its "citycode".
     * A city with no matching province stays in the local list, so areas still attach to it, but
     * no province reaches it. An area with no matching city is dropped. A missing array is
     * reported as NullPointerException, and matching scans linearly.
     */
    private void parseAddress(JSONObject addressObj) {
        JSONArray provinceArr;
        JSONArray cityArr;
        JSONArray areaArr;

        if (null == sProvinces) {
            try {
                provinceArr = addressObj.getJSONArray("province");
                cityArr = addressObj.getJSONArray("city");
                areaArr = addressObj.getJSONArray("area");
            } catch (JSONException e) {
                throw new NullPointerException("无法解析的城市数据文件");
            }
            sProvinces = new ArrayList<Province>();

            JSONObject json = null;

            // 生成Province列表
            for (int i = 0; i < provinceArr.length(); i++) {
                json = provinceArr.optJSONObject(i);
                sProvinces.add(new Province(json.optInt("id"), json.optInt("code"), json.optString("name")));
            }

            // Flat list used only to resolve area parents; it is discarded when parsing ends.
            List<City> cities = new ArrayList<City>();

            // 生成City列表，并关联到Province的children列表中
            City city = null;
            int provinceCode;

            for (int i = 0; i < cityArr.length(); i++) {
                json = cityArr.optJSONObject(i);
                city = new City(json.optInt("id"), json.optInt("code"), json.optString("name"));
                cities.add(city);

                provinceCode = json.optInt("provincecode");
                for (Province province : sProvinces) {
                    if (provinceCode == province.getCode()) {
                        province.getCities().add(city);
                        break;
                    }
                }
            }

            // 生成Area列表，并关联到City的children列表中
            Area area = null;
            int cityCode;

            for (int i = 0; i < areaArr.length(); i++) {
                json = areaArr.optJSONObject(i);
                cityCode = json.optInt("citycode");

                for (City cityItem : cities) {
                    if (cityCode == cityItem.getCode()) {
                        area = new Area(json.optInt("id"), json.optInt("code"), json.optString("name"));
                        cityItem.getAreas().add(area);
                        break;
                    }
                }
            }
        }
    }


    // 显示省市区列表
    private void showAddress() {
        // Works on a copy so that sorting and padding never change the cached order or add blank
        // entries to the cache.
        List<Province> provinces = new ArrayList<Province>();
        provinces.addAll(sProvinces);
        int offset = fillProvinceData(provinces);
        mPvProvince.setAdapter(new OrderPickerAdapter(provinces, mProvinceClickListener));

        // The search runs over the padded list and passes the padded index of the match. The blank
        // entries have empty names, so they never match a non-empty name. If no entry matches, the
        // last iteration falls back to index offset, the first entry after the leading blanks.
        if (!TextUtils.isEmpty(mInitProvinceName)) {
            for (int i = 0; i < provinces.size(); i++) {
                if (mInitProvinceName.equals(provinces.get(i).getName())) {
                    mPvProvince.setParams(i, offset, mProvinceListener);
                    mInitProvinceName = null;
                    break;
                }

                if (i == provinces.size() - 1) {
                    // 没有找到对应Province，默认居中
                    mPvProvince.setParams(offset, offset, mProvinceListener);
                    mInitProvinceName = null;
                }
            }
        } else {
            mPvProvince.setParams(offset, offset, mProvinceListener);
        }
    }

    // 省份
    private View.OnClickListener mProvinceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String name = ((TextView)v).getText().toString();
            // Blank padding rows have empty text, so clicks on them are ignored.
            if (!TextUtils.isEmpty(name)) {
                int position = (Integer)v.getTag();
                // position is the Integer tag minus the padding count; negative results are ignored.
                position -= getDataOffset();
                if (position >= 0)
                    mPvProvince.scroll(position);
            }
        }
    };

    /**
     * Reselecting the same Province object is ignored, so the city picker is rebuilt only when the
     * province changes. A null address or a blank padding entry yields a city list holding only
     * padding.
     */
    private OrderPickerView.OnSelectedListener mProvinceListener = new OrderPickerView.OnSelectedListener() {
        @Override
        public void onSelected(BaseAddress address) {
            if (address == mSelectProvince) return;
            mSelectProvince = (Province)address;

            List<City> cities = new ArrayList<City>();
            if (null != mSelectProvince) {
                cities.addAll(mSelectProvince.getCities());
            }
            int offset = fillCityData(cities);
            mPvCity.setAdapter(new OrderPickerAdapter(cities, mCityClickListener));

            // Same lookup as for provinces; mInitCityName is consumed on the first rebuild whether
            // it matched or not.
            if (!TextUtils.isEmpty(mInitCityName)) {
                for (int i = 0; i < cities.size(); i++) {
                    if (mInitCityName.equals(cities.get(i).getName())) {
                        mPvCity.setParams(i, offset, mCityListener);
                        mInitCityName = null;
                        break;
                    }

                    if (i == cities.size() - 1) {
                        // 没有找到对应City，默认居中
                        mPvCity.setParams(offset, offset, mCityListener);
                        mInitCityName = null;
                    }
                }
            } else {
                mPvCity.setParams(offset, offset, mCityListener);
            }
        }
    };

    // 城市
    private View.OnClickListener mCityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String name = ((TextView)v).getText().toString();
            if (!TextUtils.isEmpty(name)) {
                // Same mapping as the province picker: with offset 3, tag 7 scrolls to city 4.
                int position = (Integer)v.getTag();
                position -= getDataOffset();
                if (position >= 0)
                    mPvCity.scroll(position);
            }
        }
    };

    /**
     * Reselecting the same city is ignored. A new city replaces the area picker's adapter with
     * that city's sorted, padded areas.
     */
    private OrderPickerView.OnSelectedListener mCityListener = new OrderPickerView.OnSelectedListener() {
        @Override
        public void onSelected(BaseAddress address) {
            if (address == mSelectCity) return;
            mSelectCity = (City)address;

            List<Area> areas = new ArrayList<Area>();
            if (null != mSelectCity) {
                areas.addAll(mSelectCity.getAreas());
            }
            int offset = fillAreaData(areas);
            mPvArea.setAdapter(new OrderPickerAdapter(areas, mAreaClickListener));

            // Consumes mInitAreaName on the first rebuild, matched or not.
            if (!TextUtils.isEmpty(mInitAreaName)) {
                for (int i = 0; i < areas.size(); i++) {
                    if (mInitAreaName.equals(areas.get(i).getName())) {
                        mPvArea.setParams(i, offset, mAreaListener);
                        mInitAreaName = null;
                        break;
                    }

                    if (i == areas.size() - 1) {
                        // 没有找到对应Area，默认居中
                        mPvArea.setParams(offset, offset, mAreaListener);
                        mInitAreaName = null;
                    }
                }
            } else {
                mPvArea.setParams(offset, offset, mAreaListener);
            }
        }
    };

    // 区县
    private View.OnClickListener mAreaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String name = ((TextView)v).getText().toString();
            if (!TextUtils.isEmpty(name)) {
                // Tag 3 maps to area 0, the first real row. Tags 0 to 2 are the leading blanks and
                // give negative positions.
                int position = (Integer)v.getTag();
                position -= getDataOffset();
                if (position >= 0)
                    mPvArea.scroll(position);
            }
        }
    };

    /**
     * Only records the area; no picker depends on this level.
     */
    private OrderPickerView.OnSelectedListener mAreaListener = new OrderPickerView.OnSelectedListener() {
        @Override
        public void onSelected(BaseAddress address) {
            if (address == mSelectArea) return;
            mSelectArea = (Area)address;
        }
    };

    /**
     * Sorts first, then adds offset blanks at each end, so a list of 5 becomes 11 with real items
     * at indices 3 to 7. Sorting before padding keeps the empty-named blanks out of the
     * comparator, which reads the first character of each name.
     */
    private int fillProvinceData(List<Province> data) {
        Collections.sort(data, mComparator);
        int offset = getDataOffset();

        for (int i = 0; i < offset; i++) {
            data.add(0, new Province(0, 0, ""));
            data.add(new Province(0, 0, ""));
        }

        return offset;
    }

    private int fillCityData(List<City> data) {
        Collections.sort(data, mComparator);
        int offset = getDataOffset();

        for (int i = 0; i < offset; i++) {
            data.add(0, new City(0, 0, ""));
            data.add(new City(0, 0, ""));
        }

        return offset;
    }

    private int fillAreaData(List<Area> data) {
        Collections.sort(data, mComparator);
        int offset = getDataOffset();

        for (int i = 0; i < offset; i++) {
            data.add(0, new Area(0, 0, ""));
            data.add(new Area(0, 0, ""));
        }

        return offset;
    }

    /**
     * Orders entries by a letter derived from the first character of the name only. Names with
     * equal letters compare as 0, and because Collections.sort is stable they keep their JSON
     * order.
     */
    private Comparator<BaseAddress> mComparator = new Comparator<BaseAddress>() {
        private char parse(char ch) {
            char letter = 0;

            // The character '重' is mapped to 'c' directly instead of being passed to
            // PinYinUtil.getFirstLetter.
            if (ch == '重') {
                letter = 'c';
            } else {
                letter = PinYinUtil.getFirstLetter(ch);
            }

            return letter;
        }

        @Override
        public int compare(BaseAddress lhs, BaseAddress rhs) {
            char lhsLetter = lhs.getName().charAt(0);
            char rhsLetter = rhs.getName().charAt(0);

            lhsLetter = parse(lhsLetter);
            rhsLetter = parse(rhsLetter);

            if (lhsLetter > rhsLetter) {
                return 1;
            } else if (lhsLetter == rhsLetter) {
                return 0;
            }
            return -1;
        }
    };

    /**
     * Number of blank rows placed before and after the real entries, and the amount subtracted
     * from a row's tag to get its data index: 7 / 2 = 3.
     */
    private int getDataOffset() {
        return SHOW_COUNT / 2;
    }

    /**
     * Id, code and name shared by all three levels, set only in the constructor. The code links a
     * level to its parent during parsing; blank padding entries use 0, 0 and an empty name.
     */
    public static class BaseAddress {
        private int id;
        private int code;
        private String name;

        public int getId() {
            return id;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public BaseAddress(int id, int code, String name) {
            this.id = id;
            this.code = code;
            this.name = name;
        }
    }

    public static class Province extends BaseAddress {
        /**
         * Filled by parseAddress. Province objects live in the static cache, so changes to this
         * list are seen by every dialog.
         */
        private List<City> cities = new ArrayList<City>();

        public Province(int id, int code, String name) {
            super(id, code, name);
        }

        public List<City> getCities() {
            return cities;
        }
    }

    public static class City extends BaseAddress {
        private List<Area> areas = new ArrayList<Area>();

        public City(int id, int code, String name) {
            super(id, code, name);
        }

        public List<Area> getAreas() {
            return areas;
        }
    }

    public static class Area extends BaseAddress {
        public Area(int id, int code, String name) {
            super(id, code, name);
        }
    }

    // 地址选择器回调
    public interface OnAddressSelectListener {
        /**
         * Called only from Complete, with all three selections non-null.
         */
        void onSelect(Province province, City city, Area area);
    }
}
