/*
 * Records the shipment of one order. The screen collects courier name and phone, carrier name,
 * tracking number and fee, and checks that none is blank. It then sends them with the order id
 * from the "OrderId" extra through a WebService bound to OrdersManage. The request goes out as
 * task 0, and onWebServiceCallBack matches that number to show success, open the sale list and pop
 * this activity. Clicks on submit and return both go to this activity's onClick.
 */
package com.ixlevio.merchant;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixlevio.merchant.activity.BaseActivity;
import com.ixlevio.merchant.activity.DistributorSaleListActivity;
import com.ixlevio.merchant.util.ScreenManager;
import com.ixlevio.merchant.util.StringUtils;
import com.ixlevio.merchant.webservice.WebService;

import java.util.HashMap;
import java.util.Map;

public class DistributorDeliverGoodsActivity extends BaseActivity {
    //发货输入内容
    private EditText mStrShipFriendName;//送货人
    private EditText mStrShipFriendPhone;//送货人电话
    private EditText mStrShippingName;//快递公司名称
    private EditText mStrShipSn;//物流单号
    private EditText mStrShipFee;//物流费用
    private Button mSubmit;
    private WebService mWebService;
    /**
     * Trimmed copies used only for the blank check; makeSearchParams reads the input fields again
     * itself.
     */
    private String mmStrShipFriendName;
    private String mmStrShipFriendPhone;
    private String mmStrShippingName;
    private String mmStrShipSn;
    private String mmStrShipFee;
    /**
     * Null when the launching intent carries no "OrderId" extra; it is sent as strOrderId.
     */
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distributor_deliver_goods);
        mWebService = new WebService(this, "OrdersManage");
        init();
        orderId = getIntent().getStringExtra("OrderId");
        mSubmit.setOnClickListener(this);
        findViewById(R.id.btn_return).setOnClickListener(this);
    }

    private void init(){
        mStrShipFee = (EditText) findViewById(R.id.et_strShipFee);
        mStrShipFriendName = (EditText) findViewById(R.id.et_strShipFriendName);
        mStrShipFriendPhone = (EditText) findViewById(R.id.et_strShipFriendPhone);
        mStrShippingName = (EditText) findViewById(R.id.et_strShippingName);
        mStrShipSn = (EditText) findViewById(R.id.et_strShipSn);
        mSubmit = (Button) findViewById(R.id.btn_submit);
    }

    private Map<String, String> makeSearchParams() {
        // Keys are the parameter names sent to OrderDelivery; values are trimmed the same way as
        // in the blank check, so the request carries what was checked.
        Map<String, String> param = new HashMap<>();
        param.put("strOrderId",orderId);
        param.put("strShipSn",mStrShipSn.getText().toString().trim());
        param.put("strShipFee",mStrShipFee.getText().toString().trim());
        param.put("strShippingName",mStrShippingName.getText().toString().trim());
        param.put("strShipFriendName",mStrShipFriendName.getText().toString().trim());
        param.put("strShipFriendPhone",mStrShipFriendPhone.getText().toString().trim());
        return param;
    }

    @Override
    public void onWebServiceCallBack(int task, Object result) {
        switch (task) {
            // Task 0 is the number passed to mWebService.call on submit; any other task number is
            // ignored.
            case 0:
                showToast("亲，发货成功~~~");
                //发货成功后跳转列表，页面关闭
                forward(DistributorSaleListActivity.class);
                // The sale list is opened before this screen is popped.
                ScreenManager.getScreenManager().popActivity(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_return:
                backward();
                break;

            case R.id.btn_submit:
                mmStrShipSn = mStrShipSn.getText().toString().trim();
                mmStrShipFee = mStrShipFee.getText().toString().trim();
                mmStrShippingName = mStrShippingName.getText().toString().trim();
                mmStrShipFriendName = mStrShipFriendName.getText().toString().trim();
                mmStrShipFriendPhone = mStrShipFriendPhone.getText().toString().trim();

                // Trimming happens before the check, so a field holding only spaces counts as
                // blank; the fee is checked for presence only, not for being a number.
                if (StringUtils.isNull(mmStrShipFriendPhone) || StringUtils.isNull(mmStrShippingName) ||
                                StringUtils.isNull(mmStrShipFriendName)||StringUtils.isNull(mmStrShipSn)
                                ||StringUtils.isNull(mmStrShipFee)){
                    showToast("亲，信息要填完整哦~~");
                    return;
                }
                //提交操作，成功的应答到达后跳转列表
                mWebService.call(0, "OrderDelivery", makeSearchParams());
                break;
        }
    }
}
