/*
 * Payment screen for one purchase order: it loads the order by id, shows its number, total and
 * payable amount, and pays through the Alipay or WeChat SDK. onCreate sends GetPurchaseOrderDetail
 * as request 0, and that reply fills orderInfoData. The pay button then either runs Alipay on a
 * worker thread from that data, or asks the server to create a WeChat order as request 1. The
 * reply to request 1 becomes a PayReq sent to WeChat. The two radio buttons are kept mutually
 * exclusive by hand through radioButtonList.
 */
package com.ixlevio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ixlevio.merchant.R;
import com.ixlevio.merchant.model.AlipayRequest;
import com.ixlevio.merchant.webservice.WebService;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代理支付页面
 */
public class DistributorPayActivity extends BaseActivity {
	// 取得远程的Webservice访问对象
	private WebService webService;
	// 代理登录后用户ID
	private String userId;
	// 传入的订单ID
	private String purchaseOrderId;

	// 支付信息
	private JSONObject orderInfoData;
	// 存放支付方式单选按钮
	private List<RadioButton> radioButtonList = new ArrayList<RadioButton>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_distributor_pay);

		// 从SharedPreference中取得用户ID
		userId = getSharedPreferences("ixlevio", MODE_PRIVATE)
				.getString("user_id", null);

		// 取得远程的Webservice访问对象
		webService = new WebService(DistributorPayActivity.this,
				"PurchaseOrderManage");

		// 获取传入的订单ID
		purchaseOrderId = getIntent().getStringExtra("PurchaseOrderId");

		// 进行订单信息取得Webservice访问
		Map<String, String> param = new HashMap<String, String>();
		param.put("strPurchaseOrderId", purchaseOrderId);
		// orderInfoData stays null until the id 0 reply to this call arrives.
		webService.call(0, "GetPurchaseOrderDetail", param);

		// 绑定支付宝radio单击事件
		RadioButton alipayBtn = (RadioButton) findViewById(R.id.chk_alipay);
		alipayBtn.setOnClickListener(this);
		// Both radios go into radioButtonList so that a click can uncheck the other.
		radioButtonList.add(alipayBtn);

		// 绑定微信radio单击事件
		RadioButton weixinpayBtn = (RadioButton) findViewById(R.id.chk_weixinpay);
		weixinpayBtn.setOnClickListener(this);
		radioButtonList.add(weixinpayBtn);

		// 绑定返回单击事件
		findViewById(R.id.btn_return).setOnClickListener(this);

		// 绑定确认支付按钮单击事件
		findViewById(R.id.btn_pay).setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		// 返回
		case R.id.btn_return:

			backward();
			break;

			// 确认支付
		case R.id.btn_pay:
			Button payBtn = (Button) findViewById(R.id.btn_pay);
			// 支付宝支付
			RadioButton alipayBtn = (RadioButton) findViewById(R.id.chk_alipay);
			if(alipayBtn.isChecked()) {
				try {
					aliPay();
				} catch (Exception e) {
					// Also before the order has loaded (orderInfoData is still null).
					showSysErr();
				}
				return;
			}

			//微信支付
			RadioButton weixinpayBtn = (RadioButton) findViewById(R.id.chk_weixinpay);
			if (weixinpayBtn.isChecked()) {
				try {
					Map<String, String> param = new HashMap<String, String>();
					param.put("strUserId", userId);
					param.put("strOrderId", purchaseOrderId);
					param.put("strAppType", "1");
					param.put("strLoginfo", getLogInfo("支付"));
					WebService webService = new WebService(DistributorPayActivity.this, "WxPayManage");
					// The reply, handled as id 1 in onWebServiceCallBack, becomes the WeChat
					// payment request.
					webService.call(1, "CreateWeixinOrder", param);
				} catch (Exception e) {
					showSysErr();
				}
				return;
			}
			// With neither method checked, nothing is paid and the button is only left enabled.
			payBtn.setEnabled(true);

			break;
		//支付方式选择单选事件
		case R.id.chk_weixinpay:
		case R.id.chk_alipay:
			// 设置为单个选择，选择哪一方，关闭所有其他radio
			for (RadioButton button : radioButtonList){
				if ( button.getId() != viewId){
					button.setChecked(false);
				}
			}
			break;

		default:
			break;
		}
	}

	// 支付宝支付
	private void aliPay() throws JSONException {
		// 商户侧唯一订单号
		String outTradeNo = orderInfoData.getString("PurchaseOrderSn");

		// 商品名称
		String subject = orderInfoData.getString("ProductSKUName");

		// 商品描述
		String body = "";

		// 商品金额
		double orderPrice = new BigDecimal(orderInfoData.getString("SurplusMoney")).doubleValue();
		// SurplusMoney, also shown as the payable amount, is what is charged; "12.50" becomes 12.5
		// and is sent as "12.5".
		String totalPrice = String.valueOf(orderPrice);

		// 构造AlipayRequest对象
		final AlipayRequest request = new AlipayRequest(outTradeNo, subject, body, totalPrice);

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.putExtra("alipayResult", new PayTask(DistributorPayActivity.this).pay(request.getOrderInfo(), true));
				forward(DistributorAlipayResultActivity.class, intent);
			}
		};

		// PayTask.pay returns only when the payment flow ends, so it runs on its own thread, and
		// its result string goes to DistributorAlipayResultActivity.
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private void weixinPay(JSONObject orderInfo) throws JSONException {
		PayReq payReq = new PayReq();
		payReq.appId = "YOUR_WECHAT_APP_ID";
		// Every PayReq field except the app id comes from the server's CreateWeixinOrder reply.
		payReq.partnerId = orderInfo.getString("partnerid");
		payReq.packageValue = orderInfo.getString("package");
		payReq.nonceStr = orderInfo.getString("noncestr");
		payReq.timeStamp = orderInfo.getString("timestamp");
		payReq.prepayId = orderInfo.getString("prepayid");
		payReq.sign = orderInfo.getString("sign");

		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		api.sendReq(payReq);
		// The screen closes once the request is handed to WeChat; the outcome is not handled here.
		finish();
	}

	@Override
	public void onWebServiceCallBack(int id, Object result)
			throws JSONException {
		switch (id) {
		case 0:
			// Only the first row of the detail reply is used.
			orderInfoData = ((JSONArray) result).getJSONObject(0);
			// 订单编号
			TextView txtOrderId = (TextView) findViewById(R.id.txt_purchase_order_id);
			txtOrderId.setText(orderInfoData.getString("PurchaseOrderSn"));

			// 1234.5 is shown as ￥1234.50元, without grouping.
			DecimalFormat decimalFormat = new DecimalFormat("￥0.00元");

			// 产品总价
			double dbOrderAmount = new BigDecimal(
					orderInfoData.getString("OrderAmount")).doubleValue();

			double dbSurplusMoney = new BigDecimal(
					orderInfoData.getString("SurplusMoney")).doubleValue();
			// 产品总价
			TextView txtProductPrice = (TextView) findViewById(R.id.txt_product_price);
			txtProductPrice.setText(decimalFormat.format(dbOrderAmount));
			// 应付金额
			TextView txtPayPrice = (TextView) findViewById(R.id.txt_pay_price);
			txtPayPrice.setText(decimalFormat.format(dbSurplusMoney));

			break;
		case 1:
			weixinPay(((JSONArray) result).getJSONObject(0));

			break;
		default:
			break;
		}
	}
}
