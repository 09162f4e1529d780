/*
 * Stand-in for Alipay's PayTask (billing, not rebuilt here): every payment answers unpaid, as a
 * user who cancelled does.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
