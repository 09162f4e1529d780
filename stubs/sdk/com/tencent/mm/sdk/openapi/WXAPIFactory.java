/*
 * Stand-in for WeChat's WXAPIFactory (billing, not rebuilt here). The API it makes answers
 * unpaid: sendReq logs the request it was handed and pays nothing.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            public boolean registerApp(String id) {
                return true;
            }

            public boolean sendReq(PayReq req) {
                Log.i("WXAPI", "sendReq unpaid: partnerId=" + req.partnerId + " prepayId=" + req.prepayId
                        + " package=" + req.packageValue + " sign=" + req.sign);
                return false;
            }
        };
    }
}
