/*
 * Registers a new store account. The screen shows the phone number handed over by the caller and
 * collects a password, store name, contact, address and a province/city/county choice. It then
 * posts them as a signed JSON body to the register endpoint. Region options come from the
 * divisions.json asset, parsed once into mDivisionData; StringUtils turns it into parallel code
 * and name lists that back three cascading spinners. The spinner listeners keep mCurrProvince,
 * mCurrCity and mCurrCounty in step with what is shown, and sendStoreContent reads those codes.
 * onCreate must read the asset before getDivisions, and getDivisions must fill the lists before
 * setupSpinners builds adapters on them.
 */
package com.ixlevio.merchant;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlevio.merchant.activity.BaseActivity;
import com.ixlevio.merchant.activity.LoginActivity;
import com.ixlevio.merchant.util.MD5;
import com.ixlevio.merchant.util.StringUtils;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DistributorApplyNewAccount extends BaseActivity {
    //输入手机号
    private TextView mInPutPhone;
    //保存
    private TextView mSave;
    //设置密码
    private EditText mPassWord;
    //确认密码
    private EditText mPassWords;
    //商家名称
    private EditText mStoreName;
    //联系人
    private EditText mStorePic;
    //省份，城市，县区，地址
    private Spinner mProvince;
    private Spinner mCity;
    private Spinner mDistrict;
    private EditText mAddress;
    /**
     * Parsed divisions.json tree, or null if reading or parsing failed; every region lookup passes
     * this object to StringUtils.
     */
    private JSONObject mDivisionData;
    /**
     * Each code list runs parallel to the name list of the same level, so the spinner position
     * that picks a name also indexes its code.
     */
    private List<String> mProvincesCode;
    private List<String> mCitiesCode;
    private List<String> mCountiesCode;
    private List<String> mProvincesName;
    private List<String> mCitiesName;
    private List<String> mCountiesName;
    /**
     * Kept as fields, unlike the province adapter, because the province and city listeners clear
     * and refill them when a higher level changes.
     */
    private ArrayAdapter<String> mCityAdapter;
    private ArrayAdapter<String> mCountyAdapter;
    //默认省市县
    private String mCurrProvince = "1";
    private String mCurrCity = "2";
    private String mCurrCounty ="3";
    //接收编辑的值
    private String mPhone;
    /**
     * Hold the URL-encoded form of the store name, contact and address; the same encoded text is
     * both signed and sent.
     */
    private String companyname;
    private String contacts;
    private String address;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distributor_applynew_account);
        init();
        // getStringExtra gives null when the caller passed no "phone" extra, and that value is
        // then shown and sent unchanged.
        mPhone = getIntent().getStringExtra("phone");
        mInPutPhone.setText(mPhone);
        //读取配置文件
        mDivisionData = readDivisions();
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判空和密码是否正确
               saveAll();
            }
        });
        getDivisions();
        setupSpinners();
    }
    /**
     * 判空以及密码是否一致
     */
    private void saveAll(){
        // The equality check runs first, so two empty passwords pass it and are then caught by the
        // emptiness check; a mismatch toasts without looking at the other fields.
        if(mPassWord.getText().toString().equals(mPassWords.getText().toString())){
            if(StringUtils.isNull(mPassWord.getText().toString()) || StringUtils.isNull(mPassWords.getText().toString()) ||
                    StringUtils.isNull(mStoreName.getText().toString()) || StringUtils.isNull(mStorePic.getText().toString()) ||
                            StringUtils.isNull(mAddress.getText().toString())){
                showToast("请确认所有内容是否填写");
            }else {
                //提交服务器
                sendStoreContent();
            }
        }else {
            showToast("两次密码不一致！");
        }
    }
    private void sendStoreContent(){
        // A TreeMap with ordinal String.compareTo keeps the keys sorted, which fixes the order of
        // pairs in the signed string: Address, City, Companyname, Contacts, County, Key, Password,
        // Province, RegisterPhone, Ts.
        Map<String, String> map = new TreeMap<String, String>(new Comparator<String>(){
            @Override
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        });
        // Percent-encoding in UTF-8 happens before signing, so the signature covers the encoded
        // text rather than the raw input.
        try {
            companyname = URLEncoder.encode(mStoreName.getText().toString(),"utf-8");
            contacts = URLEncoder.encode(mStorePic.getText().toString(),"utf-8");
            address = URLEncoder.encode(mAddress.getText().toString(),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String Ts = MD5.getTimeStamp();
        // Only the MD5 hash of the password goes into the signature and the request.
        String password = MD5.Md5(mPassWord.getText().toString());

        map.put("RegisterPhone", mPhone);
        map.put("Password",password);
        map.put("Companyname", companyname);
        map.put("Contacts", contacts);
        map.put("Address", address);
        map.put("Province", mCurrProvince);
        map.put("City", mCurrCity);
        map.put("County", mCurrCounty);
        // Key takes part in the signature but is never added to the request body; Sign is sent in
        // its place.
        map.put("Key", "YOUR_SIGN_KEY");
        map.put("Ts", Ts);

        StringBuffer sb = new StringBuffer();
        Set<String> keySet = map.keySet();
        Iterator<String> it = keySet.iterator();
        // Appends key=value& for each entry in sorted order, giving for example
        // Address=...&City=2&...&Ts=...; the map always holds ten entries, so deleting the last
        // character afterwards always removes the trailing &.
        while(it.hasNext()) {
            String key = it.next();
            sb.append(key).append("=").append(map.get(key)).append("&");
        }
        sb.deleteCharAt(sb.length() - 1);
        String Sign = MD5.Md5(sb.toString());

        RequestParams params = new RequestParams("http://api.merchant.example/api/Store/Register");
        params.addBodyParameter("RegisterPhone", mPhone);
        params.addBodyParameter("Password", password);
        params.addBodyParameter("Companyname", companyname);
        params.addBodyParameter("Contacts", contacts);
        params.addBodyParameter("Address", address);
        params.addBodyParameter("Province", mCurrProvince);
        params.addBodyParameter("City", mCurrCity);
        params.addBodyParameter("County", mCurrCounty);
        params.addBodyParameter("Sign", Sign);
        params.addBodyParameter("Ts", Ts);
        // The body repeats the signed fields except Key, plus Sign and the same Ts that went into
        // the hash.
        params.setAsJsonContent(true);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws JSONException when Result is absent, which lands in
                    // showSysErr. Codes 1, 2 and 3 each toast, open LoginActivity and close this
                    // screen. Any other value leaves the screen as it is.
                    String jsonresult = jsonObject.getString("Result");
                    if (jsonresult.equals("1")){
                        showToast(getString(R.string.content_is_submit));
                        forward(LoginActivity.class);
                        finish();
                    }else if (jsonresult.equals("2")){
                        showToast("手机号已注册！");
                        forward(LoginActivity.class);
                        finish();
                    }else if (jsonresult.equals("3")){
                            showToast("注册失败！");
                            forward(LoginActivity.class);
                            finish();
                    }
                } catch (JSONException e) {
                    showSysErr();
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showToast("网络通信失败，请联系客服！");
            }
            @Override
            public void onCancelled(CancelledException cex) {
            }
            @Override
            public void onFinished() {
            }
        });
    }
    private void init() {
        mInPutPhone = (TextView) findViewById(R.id.edt_phone);
        mSave = (TextView) findViewById(R.id.btn_up);
        mPassWord = (EditText) findViewById(R.id.edt_store_password);
        mPassWords = (EditText) findViewById(R.id.edt_store_passwords);
        mStoreName = (EditText) findViewById(R.id.edt_store_name);
        mStorePic = (EditText) findViewById(R.id.edt_store_pic);
        mProvince = (Spinner) findViewById(R.id.edt_store_province);
        mCity = (Spinner) findViewById(R.id.edt_store_city);
        mDistrict = (Spinner) findViewById(R.id.edt_store_district);
        mAddress = (EditText) findViewById(R.id.edt_store_address);
    }
    /**
     * 读取配置文件
     */
    private JSONObject readDivisions() {
        InputStreamReader input = null;
        try {
            // Reads the asset in 1024-character chunks until read returns -1, so a file of any
            // length is joined whole; with no charset given, the reader decodes with the platform
            // default.
            input = new InputStreamReader(getAssets().open("divisions.json"));
            char[] cbuf = new char[1024];
            StringBuffer sb = new StringBuffer();
            int hasRead;
            while ((hasRead = input.read(cbuf)) > 0)
                sb.append(new String(cbuf, 0, hasRead));
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            // Any read or parse failure shows the error and falls through to return null, after
            // the finally block has closed the reader.
            showSysErr();
        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (Exception e) {
                    showSysErr();
                }
        }
        return null;
    }
    /**
     * 获取省市县
     */
    private void getDivisions() {

        try {
            // Loads all provinces, then the cities and counties under the default province and
            // city codes, so the three spinners start consistent; an exception leaves later lists
            // unset and only shows the error.
            Map<String, List<String>> provinces = StringUtils.getProvinces(mDivisionData);
            Map<String, List<String>> cities = StringUtils.getCities(mDivisionData, mCurrProvince);
            Map<String, List<String>> counties = StringUtils.getCounties(mDivisionData, mCurrProvince, mCurrCity);
            mProvincesCode = provinces.get("code");
            mProvincesName = provinces.get("name");
            mCitiesCode = cities.get("code");
            mCitiesName = cities.get("name");
            mCountiesCode = counties.get("code");
            mCountiesName = counties.get("name");
        } catch (Exception e) {
            showSysErr();
        }
    }
    private void setupSpinners() {
        // The province adapter is built directly on the name list that getDivisions filled.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mProvincesName);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProvince.setAdapter(adapter);
        mProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // 已是当前的省时不变
                if (mProvincesCode.get(position).equals(mCurrProvince)) {
                    return;
                }
                mCurrProvince = mProvincesCode.get(position);
                try {
                    Map<String, List<String>> cities = StringUtils.getCities(mDivisionData, mCurrProvince);
                    mCitiesCode = cities.get("code");
                    mCitiesName = cities.get("name");
                    mCityAdapter.clear();
                    mCityAdapter.addAll(mCitiesName);
                    // The first city becomes current before the city spinner moves to position 0.
                    // When that spinner reports position 0, its own guard sees no change and does
                    // not reload counties again. An empty city list makes get(0) throw, which the
                    // catch below turns into showSysErr.
                    mCurrCity = mCitiesCode.get(0);
                    mCity.setSelection(0);
                    Map<String, List<String>> counties = StringUtils.getCounties(mDivisionData, mCurrProvince, mCurrCity);
                    mCountiesCode = counties.get("code");
                    mCountiesName = counties.get("name");
                    mCountyAdapter.clear();
                    mCountyAdapter.addAll(mCountiesName);
                    // Resetting to the first county keeps mCurrCounty a code that belongs to the
                    // newly chosen city.
                    mCurrCounty = mCountiesCode.get(0);
                    mDistrict.setSelection(0);
                } catch (Exception e) {
                    showSysErr();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The city and county adapters are created here, after the province listener that refills
        // them; that listener uses both once it acts on a province change.
        mCityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCitiesName);
        mCityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCity.setAdapter(mCityAdapter);
        mCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // 已是当前的市时不变
                if (mCitiesCode.get(position).equals(mCurrCity)) {
                    return;
                }
                // A new city reloads only the counties and resets the county to the first entry;
                // the province is kept.
                mCurrCity = mCitiesCode.get(position);
                try {
                    Map<String, List<String>> counties = StringUtils.getCounties(mDivisionData, mCurrProvince, mCurrCity);
                    mCountiesCode = counties.get("code");
                    mCountiesName = counties.get("name");
                    mCountyAdapter.clear();
                    mCountyAdapter.addAll(mCountiesName);
                    mCurrCounty = mCountiesCode.get(0);
                    mDistrict.setSelection(0);
                } catch (Exception e) {
                    showSysErr();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mCountyAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, mCountiesName);
        mCountyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDistrict.setAdapter(mCountyAdapter);
        mDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Unlike the other two listeners, this one has no guard, because picking a county
                // loads nothing further; it only records the code.
                mCurrCounty = mCountiesCode.get(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
