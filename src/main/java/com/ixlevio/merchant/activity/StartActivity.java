/*
 * Startup screen that turns on push delivery, then asks the web service for the current version of
 * software type "1" and compares it with the installed versionCode. A match goes straight to the
 * login screen. A mismatch hands the download address and server version to UpdateManager. If the
 * user cancels that update, onUpdateCancel takes the same path to login.
 */
package com.ixlevio.merchant.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ixlevio.merchant.R;
import com.ixlevio.merchant.util.UpdateManager;
import com.ixlevio.merchant.webservice.WebService;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 启动画面
 */
public class StartActivity extends BaseActivity implements UpdateManager.OnUpdateCancelListener {

    private WebService mWebService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // 推送集成开关
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();
        // 统计消息送达情况
        PushAgent.getInstance(this).onAppStart();
        // 初始化查询
        mWebService = new WebService(this, "OtherManage");
        // 设定查询参数
        Map<String, String> params = new HashMap<String, String>();
        params.put("strSoftwareType", "1");
        // 调用
        mWebService.call(0, "GetVersion", params);
    }

    /**
     * 启动处理
     */
    private void forward() {
        // 登陆画面
        forward(LoginActivity.class);
        // 画面过度动画补间
        overridePendingTransition(R.anim.logo_anim_in, R.anim.logo_anim_out);
        // 入栈出栈管理
        mScreenManager.popActivity(this);
    }

    /**
     * 查询完成后会调此方法（事件处理）
     * 
     * @param callbackId
     *            call呼出时设定的ID
     * @param result
     *            查询结果（json格式）
     */
    @Override
    public void onWebServiceCallBack(int callbackId, Object result) {
        try {
            // Only the first record is used. An empty array or a non-array result throws and is
            // reported by showSysErr.
            JSONObject data = ((JSONArray) result).getJSONObject(0);

            PackageManager packageManager = getPackageManager();
            // versionCode is the integer compared with UpdateSoftwareVersion. Any difference,
            // higher or lower, goes to the UpdateManager branch; for example, a server value of 12
            // against an installed 11.
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);

            // 版本相同时启动，不同时升级处理
            if (data.getInt("UpdateSoftwareVersion") == packInfo.versionCode) {
                // 启动处理
                forward();
            } else {
                // 提示更新
                UpdateManager um = new UpdateManager(this, data.getString("DownloadAddress"), this);
                um.checkUpdate(data.getInt("UpdateSoftwareVersion"));

            }

        } catch (Exception e) {
            showSysErr();
        }
    }

    /**
     * Lets a declined update still continue to login.
     */
    @Override
    public void onUpdateCancel() {
        // 启动处理
        forward();
    }
}
