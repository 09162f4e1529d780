/*
 * Lets a distributor view and edit their store record: name, contact person, phone, address,
 * coordinates and the province, city and county it sits in. The region hierarchy comes from a
 * bundled JSON asset, and three chained spinners show it, with parallel code and name lists; the
 * current codes live in the mCurr* fields. onCreate loads that data, builds the spinners and then
 * asks the web service for the merchant record, whose callback fills the form and moves the
 * spinners to the stored region. The save button sends the edited record back, and the location
 * button fills the coordinate fields from the device position.
 */
package com.ixlevio.merchant.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixlevio.merchant.R;
import com.ixlevio.merchant.util.StringUtils;
import com.ixlevio.merchant.webservice.WebService;

import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributorStoreActivity extends BaseActivity {
    private WebService mWebService;
    private Spinner mProvinceSp;
    private Spinner mCitySp;
    private Spinner mCountySp;

    private ArrayAdapter<String> mCityAdapter;
    private ArrayAdapter<String> mCountyAdapter;

    /**
     * Each code list runs parallel to its name list: the spinner shows name i, and its listener
     * reads code i, so the two lists must keep the same order and length.
     */
    private List<String> mProvincesCode;
    private List<String> mCitiesCode;
    private List<String> mCountiesCode;
    private List<String> mProvincesName;
    private List<String> mCitiesName;
    private List<String> mCountiesName;

    /**
     * These fields hold region codes, not display names. The constructor sets defaults that
     * getDivisions uses before the server record arrives.
     */
    private String mCurrProvince;
    private String mCurrCity;
    private String mCurrCounty;

    /**
     * Stays empty until GetMerchantInfo returns a row, and is sent back unchanged on save.
     */
    private String mMerchantId;
    private JSONObject mDivisionData;

    private LocationClient mLocationClient;

    public DistributorStoreActivity() {
        this.mCurrProvince = "1";
        this.mCurrCity = "2";
        this.mCurrCounty = "3";
        this.mMerchantId = "";
    }

    /**
     * 读取配置文件
     *
     */
    private JSONObject readDivisions(){
        // Reads the whole asset into memory and parses it as one JSON object. Any read or parse
        // failure shows the system error and returns null.
        InputStreamReader isr = null ;
        try{
            isr = new InputStreamReader(this.getAssets().open("divisions.json"));
            // Reading the Json data from the file
            char[] buf = new char[1024] ;
            int readLength = 0 ;
            StringBuffer sb = new StringBuffer() ;
            // read returns -1 at end of stream, which stops the loop. For example, a
            // 2500-character file is read in three chunks of 1024, 1024 and 452.
            while ((readLength = isr.read(buf)) > 0){
                sb.append(new String(buf, 0, readLength)) ;
            }
            return new JSONObject(sb.toString());
        }
        catch (Exception e){
            showSysErr();
            return null ;
        }
        finally {
            // The reader is closed on both the success and the failure path, and a failure while
            // closing also shows the system error.
            if (isr != null){
                try {
                    isr.close();
                }
                catch (Exception e){
                    showSysErr();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distributor_store);

        mWebService = new WebService(this, "ShopManage");

        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_location).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        // The order matters: getDivisions needs mDivisionData, setupSpinners needs the name lists
        // from getDivisions, and searchMerchant's callback needs the spinners and adapters to
        // exist.
        mDivisionData = readDivisions();

        //获取省份，城市，县/区 信息
        getDivisions();

        setupSpinners();
        searchMerchant();
        initLocation();
    }

    @Override
    public void onWebServiceCallBack(int callbackId, Object result) throws JSONException {
        // Id 0 is the merchant lookup from searchMerchant and id 1 is the update sent on save. Id
        // 2 handles the final step after the change message.
        switch (callbackId){
            case 0:
                try {
                    // An empty result leaves the constructor defaults and an empty form.
                    if (((JSONArray) result).length() > 0) {
                        JSONObject jo = ((JSONArray) result).getJSONObject(0);
                        mCurrProvince = jo.getString("Province");
                        mCurrCity = jo.getString("City");
                        mCurrCounty = jo.getString("County");
                        mMerchantId = jo.getString("MerchantId");
                        ((EditText)findViewById(R.id.edt_store_name)).setText(jo.getString("ShopName"));
                        ((EditText)findViewById(R.id.edt_store_pic)).setText(jo.getString("ShopContact"));
                        ((EditText)findViewById(R.id.edt_store_contact)).setText(jo.getString("ShopMobile"));
                        ((EditText)findViewById(R.id.edt_store_address)).setText(jo.getString("DetailAddress"));
                        ((EditText)findViewById(R.id.edt_store_longitude)).setText(jo.getString("Longitude"));
                        ((EditText)findViewById(R.id.edt_store_latitude)).setText(jo.getString("Latitude"));

                        // City and county lists are looked up for the stored province and city
                        // before any spinner moves, so both lists match the server record.
                        Map<String, List<String>> citydata = StringUtils.getCities(mDivisionData, this.mCurrProvince);
                        Map<String, List<String>> countydata = StringUtils.getCounties(mDivisionData, this.mCurrProvince, this.mCurrCity);

                        // mCurrProvince already holds the stored code, so the province listener's
                        // guard returns early instead of resetting city and county to the first
                        // entries.
                        mProvinceSp.setSelection(this.mProvincesCode.indexOf(this.mCurrProvince));

                        mCitiesCode = citydata.get("code");
                        mCitiesName = citydata.get("name");
                        mCityAdapter.clear();
                        mCityAdapter.addAll(this.mCitiesName);
                        // The city's position is found by its code in the refreshed code list,
                        // which lines up with the names just put into the adapter.
                        mCitySp.setSelection(this.mCitiesCode.indexOf(this.mCurrCity));

                        mCountiesCode = countydata.get("code");
                        mCountiesName = countydata.get("name");
                        mCountyAdapter.clear();
                        mCountyAdapter.addAll(this.mCountiesName);
                        mCountySp.setSelection(this.mCountiesCode.indexOf(this.mCurrCounty));
                    }
                }
                catch (Exception e){
                    showSysErr();
                }
                break;
            case 1:
                // Once the update succeeds, sends the shop-info-changed text with id 2.
                sendMessage(2, getString(R.string.sms_shopinfo_changed));
                break;
            case 2:
                // Confirms the update, opens the distributor home screen and closes this one.
                showToast(getString(R.string.msg_info_merchant_updated));
                forward(DistributorHomeActivity.class);
                finish();
                break;
        }
    }

    /**
     * 初始化百度地图相关
     */
    private void initLocation() {
        // Registers the listener and options only. The client is started from the location button
        // and stopped in onStop.
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // The pattern keeps six decimals and at least one integer digit, so 116.4 becomes
                // "116.400000" and 0.5 becomes "0.500000".
                DecimalFormat df = new DecimalFormat("##0.000000");
                ((EditText)findViewById(R.id.edt_store_longitude)).setText(df.format(bdLocation.getLongitude()));
                ((EditText)findViewById(R.id.edt_store_latitude)).setText(df.format(bdLocation.getLatitude()));
            }
        });
        // Asks for GPS in high-accuracy mode, with coordinates in the named coordinate type, which
        // is written unchanged into the longitude and latitude fields.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(true);
        mLocationClient.setLocOption(option);
    }

    /**
     * 请求该商户信息
     */
    private void searchMerchant(){
        // The result comes back through onWebServiceCallBack with id 0.
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("strUserId", getLoginUserId());
        mWebService.call(0, "GetMerchantInfo", paramMap);
    }

    /**
     * 获取地区信息
     */
    private void getDivisions(){
        try {
            // When called from onCreate this uses the constructor's default province and city
            // codes. Any failure shows the system error and leaves the lists unset.
            Map<String, List<String>> province = StringUtils.getProvinces(mDivisionData);
            Map<String, List<String>> city = StringUtils.getCities(mDivisionData, mCurrProvince);
            Map<String, List<String>> county = StringUtils.getCounties(mDivisionData, mCurrProvince, mCurrCity);

            this.mProvincesCode = province.get("code");
            this.mProvincesName = province.get("name");
            this.mCitiesCode = city.get("code");
            this.mCitiesName = city.get("name");
            this.mCountiesCode = county.get("code");
            this.mCountiesName = county.get("name");
        }
        catch (Exception e){
            showSysErr();
        }
    }

    /**
     * 配置地区下拉框
     */
    private void setupSpinners(){
        // Each spinner's listener writes the selected code into the mCurr* fields, which the save
        // button reads.
        mProvinceSp = (Spinner) findViewById(R.id.edt_store_province);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.mProvincesName) ;
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProvinceSp.setAdapter(adapter);
        mProvinceSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // 已是当前的省时不变（保留读取的地址）
                if (mProvincesCode.get(i).equals(mCurrProvince)) {
                    return;
                }
                // A new province makes the old city and county invalid, so both are reset to the
                // first entry of the freshly loaded lists.
                mCurrProvince = mProvincesCode.get(i);
                try {
                    Map<String, List<String>> cityitem = StringUtils.getCities(mDivisionData, mCurrProvince);
                    mCitiesCode = cityitem.get("code");
                    mCitiesName = cityitem.get("name");
                    mCityAdapter.clear();
                    mCityAdapter.addAll(mCitiesName);
                    // 获取新的县或区信息
                    mCurrCity = mCitiesCode.get(0);
                    mCitySp.setSelection(0);
                    Map<String, List<String>> countyitem = StringUtils.getCounties(mDivisionData, mCurrProvince, mCurrCity);
                    mCountiesCode = countyitem.get("code");
                    mCountiesName = countyitem.get("name");
                    mCountyAdapter.clear();
                    mCountyAdapter.addAll(mCountiesName);
                    mCurrCounty = mCountiesCode.get(0);
                    mCountySp.setSelection(0);
                }
                catch (Exception e){
                    showSysErr();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mCitySp = (Spinner) findViewById(R.id.edt_store_city);
        // The adapter starts with the cities of the default or current province and is refilled
        // when the province changes or the server record arrives.
        mCityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.mCitiesName) ;
        mCityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCitySp.setAdapter(mCityAdapter);
        mCitySp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // 已是当前的市时不变
                if (mCitiesCode.get(i).equals(mCurrCity)) {
                    return;
                }
                // A new city reloads only the counties and selects the first one, and the province
                // stays as it is.
                mCurrCity = mCitiesCode.get(i);
                try {
                    Map<String, List<String>> countyitem = StringUtils.getCounties(mDivisionData, mCurrProvince, mCurrCity);
                    mCountiesCode = countyitem.get("code");
                    mCountiesName = countyitem.get("name");
                    mCountyAdapter.clear();
                    mCountyAdapter.addAll(mCountiesName);
                    mCurrCounty = mCountiesCode.get(0);
                    mCountySp.setSelection(0);
                }
                catch (Exception e){
                    showSysErr();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mCountySp = (Spinner) findViewById(R.id.edt_store_district);
        mCountyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.mCountiesName) ;
        mCountyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountySp.setAdapter(mCountyAdapter);
        mCountySp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Counties have nothing below them, so selecting one only records its code.
                mCurrCounty = mCountiesCode.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }
    @Override
    protected void onStop() {
        // Stops location updates when the screen is no longer visible. initLocation has already
        // run in onCreate.
        mLocationClient.stop();
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_return:
                backward();
                break;
            case R.id.btn_save:
                // Saving needs all six text fields to pass the StringUtils.isNull check. The
                // region comes from the spinners, which always have a selection.
                if(!StringUtils.isNull(((EditText) findViewById(R.id.edt_store_name)).getText().toString())
                    && !StringUtils.isNull(((EditText) findViewById(R.id.edt_store_pic)).getText().toString())
                    && !StringUtils.isNull(((EditText) findViewById(R.id.edt_store_contact)).getText().toString())
                    && !StringUtils.isNull(((EditText) findViewById(R.id.edt_store_address)).getText().toString())
                    && !StringUtils.isNull(((EditText) findViewById(R.id.edt_store_longitude)).getText().toString())
                    && !StringUtils.isNull(((EditText) findViewById(R.id.edt_store_latitude)).getText().toString())){
                    try {
                        JSONObject jo = new JSONObject();
                        // The keys match those read in callback case 0, so a record loaded and
                        // saved unchanged is sent back in the same shape.
                        jo.put("MerchantId", mMerchantId);
                        jo.put("Province",  mCurrProvince);
                        jo.put("City", mCurrCity);
                        jo.put("County", mCurrCounty);
                        jo.put("ShopName", ((EditText) findViewById(R.id.edt_store_name)).getText().toString());
                        jo.put("ShopContact", ((EditText) findViewById(R.id.edt_store_pic)).getText().toString());
                        jo.put("ShopMobile", ((EditText) findViewById(R.id.edt_store_contact)).getText().toString());
                        jo.put("DetailAddress", ((EditText) findViewById(R.id.edt_store_address)).getText().toString());
                        jo.put("Longitude", ((EditText) findViewById(R.id.edt_store_longitude)).getText().toString());
                        jo.put("Latitude", ((EditText) findViewById(R.id.edt_store_latitude)).getText().toString());
                        Map<String, String> paramMap = new HashMap<String, String>();
                        paramMap.put("strMerchantInfo", jo.toString());
                        // The request carries the record as one JSON string plus log info tagged
                        // with the screen name, and its reply arrives as callback id 1.
                        paramMap.put("strLoginfo", getLogInfo("店铺详情"));
                        mWebService.call(1, "UpdateMerchantInfo", paramMap);
                    }
                    catch (Exception e){
                        showSysErr();
                    }
                }
                else {
                    showToast("请确认所有信息都已经填写！");
                }
                break;
            case R.id.btn_location:
                // Each press asks the client for a fresh position, which the registered listener
                // writes into the coordinate fields.
                mLocationClient.start();
                if (!mLocationClient.isStarted()) {
                    mLocationClient.start();
                    mLocationClient.requestLocation();
                }
                else{
                    mLocationClient.requestLocation();
                }
                break;
            default:
                break;
        }
    }
}
