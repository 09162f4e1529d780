/*
 * Signs the user in and sends them to the dealer or distributor home screen, depending on the user
 * level the server returns. Login builds a signed request, sorting the parameters so their order
 * is fixed, and posts it as JSON. The reply's Result code either goes to parse or becomes an error
 * toast. parse and the older onWebServiceCallBack path do the same work: they register the user id
 * with the push agent, save the user's details to the "ixlevio" preferences and pick the home
 * screen. onCreate later reads those same preferences back into the form.
 */
package com.ixlevio.merchant.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlevio.merchant.DistributorRegistrationActivity;
import com.ixlevio.merchant.R;
import com.ixlevio.merchant.util.MD5;
import com.ixlevio.merchant.util.StringUtils;
import com.ixlevio.merchant.webservice.WebService;
import com.umeng.message.PushAgent;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LoginActivity extends BaseActivity {
    private EditText mEdtPhone;
    private EditText mEdtPassword;
    private WebService mWebService;
    private String userId;
    private PushAgent mPushAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mPushAgent = PushAgent.getInstance(this);
        PushAgent.getInstance(this).onAppStart();
        findViewById(R.id.btn_forget_pass).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);

        mEdtPhone = (EditText)findViewById(R.id.edt_phone);
        mEdtPassword = (EditText)findViewById(R.id.edt_password);

        // Uses the values a past login saved in parse or the web service callback. The password
        // field gets back the raw text that was typed.
        SharedPreferences sp = this.getSharedPreferences("ixlevio", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("phone")) {
                mEdtPhone.setText(sp.getString("phone", ""));
                mEdtPassword.setText(sp.getString("password", ""));
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_login:
                String mobile = mEdtPhone.getText().toString();
                // Only the hashed password is sent, in both the signature and the request body.
                String password = MD5.Md5(mEdtPassword.getText().toString());
                // The check looks at the raw field text, not the hash.
                if (!StringUtils.isNull(mobile) && !StringUtils.isNull(mEdtPassword.getText().toString())) {
                    Login(mobile,password);
                }
                else{
                    showToast(getString(R.string.msg_err_userinfo_required));
                }
                break;
            case R.id.btn_register:
                forward(DistributorRegistrationActivity.class);
                break;
            case R.id.btn_forget_pass:
                forward(VerifyActivity.class);
                break;
        }
    }

    @Override
    public void onWebServiceCallBack(int callbackId, Object result) {
        try {
            // Handles a web service reply with id 0 the same way parse handles the HTTP reply,
            // except that user level "0" has no separate message here.
            if (callbackId == 0) {
                JSONArray dataList = (JSONArray) result;
                if (dataList != null && dataList.length() > 0){
                    JSONObject userdata = dataList.getJSONObject(0);
                    userId = userdata.getString("UserId");
                    String phone = userdata.getString("RegisterPhone");
                    String headportrait = userdata.getString("HeadPortrait");
                    // The user id is set as an alias and as an exclusive alias on the push agent,
                    // so pushes can be sent to this user.
                    mPushAgent.setAlias(userId,"SINA_WEIBO");
                    mPushAgent.setExclusiveAlias(userId,"SINA_WEIBO");
                    // commit writes the values at once, before the next screen opens.
                    SharedPreferences.Editor shared = this.getSharedPreferences("ixlevio", Context.MODE_PRIVATE).edit();
                    shared.putString("user_id", userId);
                    shared.putString("phone", phone);
                    shared.putString("password", mEdtPassword.getText().toString());
                    shared.putString("headportrait",headportrait);
                    shared.commit();
                    String userLevel = userdata.getString("UserLevel");
                    if ("1".equals(userLevel)) {
                        forward(DealerHomeActivity.class);
                    } else if ("2".equals(userLevel)) {
                        forward(DistributorHomeActivity.class);
                    } else {
                        showToast(getString(R.string.msg_err_userinfo));
                    }
                }
                else{
                    showToast(getString(R.string.msg_err_userinfo_invalid));
                }
            }
        }
        catch (Exception e){
            showToast(getString(R.string.msg_system_exception));
        }
    }



    public void Login(String phone,String pass) {
        String Token = "";
        String DeviceType = "0";

        // The TreeMap iterates keys in String.compareTo order: DeviceToken, DeviceType, Key,
        // Password, RegisterPhone, Ts. Both sides need this fixed order to build the same sign
        // string.
        Map<String, String> parameters = new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        });
        // Key is part of the sign string but is not added as a body parameter.
        String Key = "API_KEY_PLACEHOLDER";

        String Sign = "";


        // The timestamp is both signed and sent, which ties the signature to this request.
        String Ts = MD5.getTimeStamp();

        parameters.put("RegisterPhone", phone);
        parameters.put("Password", pass);
        parameters.put("DeviceType", DeviceType);
        parameters.put("DeviceToken", Token);

        parameters.put("Key", Key);

        parameters.put("Ts", Ts);

        // Sign is the MD5 of all parameters sorted by key, joined as key=value&...
        StringBuffer stringBuffer = new StringBuffer();
        Set<String> set = parameters.keySet();
        Iterator<String> iterator = set.iterator();

        // Builds "DeviceToken=&DeviceType=0&Key=…&Password=…&RegisterPhone=…&Ts=…&". The empty
        // token still adds its key and "=".
        while (iterator.hasNext()) {

            String key = iterator.next();
            stringBuffer = stringBuffer.append(key).append("=").append(parameters.get(key)).append("&");

        }
        // Removes the trailing "&". The map always holds six entries, so the buffer is never empty
        // here.
        stringBuffer.deleteCharAt(stringBuffer.length() - 1);

        Sign = MD5.Md5(stringBuffer.toString());

        RequestParams params = new RequestParams("http://api.shop.example/api/Login");

        params.addBodyParameter("RegisterPhone", phone);
        params.addBodyParameter("Password", pass);
        params.addBodyParameter("DeviceType", DeviceType);
        params.addBodyParameter("DeviceToken", Token);

        params.addBodyParameter("Sign", Sign);
        params.addBodyParameter("Ts", Ts);
        // The body parameters are sent as a JSON body rather than as form fields.
        params.setAsJsonContent(true);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject userdata = new JSONObject(result);
                    String jsonresult = userdata.getString("Result");

                    // Only Result "1" goes on to parse. Codes 2 to 5 each show their own message,
                    // and any other code shows a server error.
                    if (jsonresult.equals("1")){

                        parse(result);

                    }else if (jsonresult.equals("2")){

                        showToast("用户已停用");

                    }else if (jsonresult.equals("4")){

                        showToast("密码不正确！");

                    }else if (jsonresult.equals("3")){
                        showToast("待审核！");
                    }else if (jsonresult.equals("5")){
                        showToast("用户不存在！");
                    } else {
                        showToast("服务器错误！");
                    }

                } catch (JSONException e) {
                    showSysErr();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A transport or HTTP failure lands here and never reaches the Result check.
                showToast("网络通信失败，请联系客服！");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // x.app() supplies the application context for this toast.
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {
            }


        });

    }

    /**
     * Reads the user from the reply's "Data" object. A missing field throws JSONException, which
     * shows the system error and forwards nowhere.
     */
    public void parse(String result){
        try {
            JSONObject userresult = new JSONObject(result);
            JSONObject userdata = userresult.getJSONObject("Data");
            userId = userdata.getString("UserId");
            String phone = userdata.getString("RegisterPhone");
            String headportrait = userdata.getString("HeadPortrait");
            mPushAgent.setAlias(userId,"SINA_WEIBO");
            mPushAgent.setExclusiveAlias(userId,"SINA_WEIBO");
            SharedPreferences.Editor shared = this.getSharedPreferences("ixlevio", Context.MODE_PRIVATE).edit();
            shared.putString("user_id", userId);
            shared.putString("phone", phone);
            shared.putString("password", mEdtPassword.getText().toString());
            shared.putString("headportrait", headportrait);
            shared.commit();
            String userLevel = userdata.getString("UserLevel");
            // Level "1" opens the dealer home and "2" the distributor home. "0" and any other
            // level stay on this screen with a message.
            if ("1".equals(userLevel)) {
                forward(DealerHomeActivity.class);
            } else if ("2".equals(userLevel)) {
                forward(DistributorHomeActivity.class);
            } else if ("0".equals(userLevel)) {
                showToast(getString(R.string.the_customer_people_is_not_longin));
            } else {
                showToast(getString(R.string.msg_err_userinfo));
            }
        } catch (JSONException e) {
            showSysErr();
        }

    }
}
