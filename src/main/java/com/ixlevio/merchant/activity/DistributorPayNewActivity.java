/*
 * Confirms a purchase order. The product name and price arrive as intent extras and are only
 * displayed. The pay button submits the purchase cart through ShoppingCartManage. The returned
 * OrderId is then handed to DistributorPayActivity, and this screen closes itself.
 */
package com.ixlevio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixlevio.merchant.R;
import com.ixlevio.merchant.webservice.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进货单确认：把购物车提交为进货订单，然后支付
 */
public class DistributorPayNewActivity extends BaseActivity {
	private WebService mWebService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_distributor_pay_new);
		mWebService = new WebService(this, "ShoppingCartManage");
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_pay).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_product_name)).setText(getIntent().getStringExtra("mSKUName"));
		((TextView) findViewById(R.id.txt_order_price)).setText(getIntent().getStringExtra("mOrderPrice"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_pay:
			// 与DistributorCartActivity相同：进货购物车（类型"2"）
			Map<String, String> param = new HashMap<String, String>();
			param.put("strUserId", getLoginUserId());
			param.put("strCartType", "2");
			param.put("strWarehouseId", "");
			param.put("strLoginfo", getLogInfo("进货单"));
			// Cookie 0 is this screen's only request, so the callback below does not check
			// cookieId.
			mWebService.call(0, "SubmitShoppingCartInfo", param);
			break;
		}
	}

	@Override
	public void onWebServiceCallBack(int cookieId, Object result) throws JSONException {
		Intent intent = new Intent();
		intent.putExtra("PurchaseOrderId", ((JSONObject) result).getString("OrderId"));
		forward(DistributorPayActivity.class, intent);
		// Finishing here means Back from the payment screen skips this confirmation screen.
		finish();
	}
}
