/*
 * Shows one order's details. onCreate reads a division map from the assets and then asks the web
 * service for the order, using the "OrderId" intent extra. The callback fills the screen from the
 * first element of the returned array. The address comes from nested province, city and county
 * codes in that map, and the pay and order statuses set the status text, its color and whether the
 * deliver button stays visible. Each product becomes a tappable row, and the deliver button passes
 * the stored orderId on.
 */
package com.ixlevio.merchant.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevio.merchant.DistributorDeliverGoodsActivity;
import com.ixlevio.merchant.R;
import com.ixlevio.merchant.webservice.WebService;

import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分享订单详情Activity
 * 
 */
public class DistributorSaleDetailActivity extends BaseActivity {

	// 未确认
	public static final String STATUS_UNCONFIRMED = "0";
	// 已确认
	public static final String STATUS_CONFIRMED = "1";
	// 已取消
	public static final String STATUS_CANCELED = "2";
	// 无效
	public static final String STATUS_INVALID = "3";
	// 退货
	public static final String STATUS_RETURNS = "4";

	/**
	 * Bound to the "OrdersManage" service in onCreate, before search uses it.
	 */
	private WebService mWebService;
	/**
	 * Set only inside makeSearchParams, so the deliver button depends on search having run in
	 * onCreate.
	 */
	private String orderId;
	/**
	 * Null when the asset could not be read or parsed; displayData's first has() call then throws
	 * and ends in showSysErr.
	 */
	private JSONObject mDivisionData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_distributor_sale_detail);
		mWebService = new WebService(this, "OrdersManage");
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_deliver_goods).setOnClickListener(this);
		mDivisionData = readDivisions();

		// 搜索信息
		search(0);
	}

	/**
	 * Reads the whole asset in chunks of 1024 chars, appends them and parses the text as one JSON
	 * object. Any read or parse failure shows a system error and returns null, and the reader is
	 * closed in finally either way.
	 */
	private JSONObject readDivisions() {
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(getAssets().open("divisions.json"));
			char[] buffer = new char[1024];
			int len = 0;
			StringBuffer sb = new StringBuffer();
			// read returns -1 at end of stream, so the loop ends there; a return of 0 would also
			// end it.
			while ((len = reader.read(buffer)) > 0) {
				sb.append(new String(buffer, 0, len));
			}
			return new JSONObject(sb.toString());
		} catch (Exception e) {
			showSysErr();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				showSysErr();
			}
		}

		return null;
	}

	@Override
	public void onWebServiceCallBack(int requestCode, Object result) {
		try {
			// A result that is not a JSONArray throws ClassCastException and ends in showSysErr. A
			// null or empty array leaves the screen as laid out, and only element 0 is shown.
			JSONArray jsonArray = (JSONArray) result;

			if (jsonArray != null && jsonArray.length() > 0) {

				displayData(jsonArray.getJSONObject(0));
			}
		} catch (Exception e) {
			showSysErr();
		}
	}

	private void search(int requestCode) {
		mWebService.call(requestCode, "GetCustomerOrderDetail", makeSearchParams());
	}

	private Map<String, String> makeSearchParams() {
		Intent intent = getIntent();
		orderId = intent.getStringExtra("OrderId");

		Map<String, String> rtnData = new HashMap<String, String>();
		rtnData.put("strOrderId", orderId);

		return rtnData;
	}

	/**
	 * 显示订单详情
	 * 
	 */
	private void displayData(JSONObject json) {
		try {
			JSONObject order = json.getJSONObject("Orders");

			((TextView) findViewById(R.id.txt_consignee)).setText(order.getString("Consignee"));

			((TextView) findViewById(R.id.txt_address)).setText("地址无效");

			// The Province code keys the top level, the City code keys inside that province and
			// the County code keys inside that city, and each level supplies a "name". If any code
			// is missing, the "地址无效" text set just above stays.
			if (mDivisionData.has(order.getString("Province"))) {
				JSONObject divProvince = mDivisionData.getJSONObject(order.getString("Province"));
				if (divProvince.has(order.getString("City"))) {
					JSONObject divCity = divProvince.getJSONObject(order.getString("City"));
					if (divCity.has(order.getString("County"))) {
						JSONObject divCounty = divCity.getJSONObject(order.getString("County"));

						String province = divProvince.getString("name");
						String city = divCity.getString("name");
						String county = divCounty.getString("name");

						((TextView) findViewById(R.id.txt_address)).setText(province + " " + city + " " + county + " "
								+ order.getString("Address"));
					}
				}
			}

			// Groups thousands and forces two decimals and a leading zero, so 1234567.5 shows as
			// "1,234,567.50" and 0.5 as "0.50".
			DecimalFormat df = new DecimalFormat("#,###,###,##0.00");

			((TextView) findViewById(R.id.txt_mobile)).setText(order.getString("Mobile"));
			((TextView) findViewById(R.id.txt_payby)).setText(order.getString("PayName"));
			((TextView) findViewById(R.id.txt_shipping)).setText(order.getString("ShippingName"));
			((TextView) findViewById(R.id.txt_shipsn)).setText(order.getString("ShipSn"));
			// 订单编号
			((TextView) findViewById(R.id.txt_order_no)).setText(order.getString("OrderSn"));
			// 账号
			((TextView) findViewById(R.id.txt_buyer_no)).setText(order.getString("RegisterPhone"));
			// 下单时间
			((TextView) findViewById(R.id.txt_create_time)).setText(order.getString("PayTime"));
			// 运费
			((TextView) findViewById(R.id.txt_shipfee)).setText(order.getString("ShipFee"));

			// 税费
			double dbTax = Double.parseDouble(order.getString("TaxMoney"));
			((TextView) findViewById(R.id.txt_taxmoney)).setText(df.format(dbTax));

			// 订单金额
			double dbAccount = Double.parseDouble(order.getString("OrderAmount"));
			((TextView) findViewById(R.id.txt_order_amount)).setText(df.format(dbAccount));

			// Runs before the product rows are built, so a bad status field stops them from being
			// added.
			setStatus(order.getString("OrderStatus"), order.getString("PayStatus"));

			// Rows are added only when the key exists and the array is non-empty.
			if (json.has("OrderProducts")) {
				JSONArray products = json.getJSONArray("OrderProducts");
				if (products.length() > 0) {
					setProductsList(products);
				}
			}
		} catch (Exception e) {
			// Any missing key or unparsable amount stops here. Fields set before it keep their
			// values and later ones stay as laid out, and a system error is shown.
			showSysErr();
		}
	}

	private void setStatus(String status, String payStatus) {

		// Unpaid hides the deliver button. When paid, only order status "0" keeps it visible.
		// Statuses "1" and "6" show shipped and complete, and any other status is shown as
		// canceled. Any payStatus other than "0" or "1" leaves the status text and the button as
		// laid out.
		if ("0".equals(payStatus)) {
			((TextView) findViewById(R.id.txt_status)).setText(R.string.txt_orders_status_unpaid);
			((TextView) findViewById(R.id.txt_status)).setTextColor(Color.argb(255, 254, 130, 8));
			findViewById(R.id.btn_deliver_goods).setVisibility(View.INVISIBLE);
		} else if ("1".equals(payStatus)) {
			if ("0".equals(status)) {
				((TextView) findViewById(R.id.txt_status)).setText(R.string.txt_orders_status_unshipping);
				((TextView) findViewById(R.id.txt_status)).setTextColor(Color.argb(255, 254, 130, 8));
			} else if ("1".equals(status)) {
				((TextView) findViewById(R.id.txt_status)).setText(R.string.txt_orders_status_shipped);
				((TextView) findViewById(R.id.txt_status)).setTextColor(Color.argb(255, 162, 198, 109));
				findViewById(R.id.btn_deliver_goods).setVisibility(View.INVISIBLE);
			} else if ("6".equals(status)) {
				((TextView) findViewById(R.id.txt_status)).setText(R.string.txt_orders_status_complete);
				((TextView) findViewById(R.id.txt_status)).setTextColor(Color.argb(255, 206, 206, 206));
				findViewById(R.id.btn_deliver_goods).setVisibility(View.INVISIBLE);
			} else {
				((TextView) findViewById(R.id.txt_status)).setText(R.string.txt_orders_status_canceled);
				((TextView) findViewById(R.id.txt_status)).setTextColor(Color.argb(255, 206, 206, 206));
				findViewById(R.id.btn_deliver_goods).setVisibility(View.INVISIBLE);
			}
		}

	}

	private void setProductsList(JSONArray products) {
		try {
			LinearLayout lstProducts = (LinearLayout) findViewById(R.id.lst_product);

			// Each product gets a new LinearLayout that holds the inflated item layout, and the
			// row is appended after whatever lst_product already holds.
			for (int i = 0; i < products.length(); i++) {
				final JSONObject product = products.getJSONObject(i);

				LinearLayout productView = new LinearLayout(this);
				View.inflate(this, R.layout.item_order_product, productView);

				((TextView) productView.findViewById(R.id.txt_product_name)).setText(product
						.getString("ProductSKU"));
				((TextView) productView.findViewById(R.id.txt_product_price)).setText("￥"
						+ product.getString("ProductPrice"));
				((TextView) productView.findViewById(R.id.txt_product_count)).setText("x"
						+ product.getString("BuyCount"));
				// The image is filled from ThumbnailsUrl by the inherited setImageFromUrl.
				setImageFromUrl(product.getString("ThumbnailsUrl"),
						(ImageView) productView.findViewById(R.id.iv_product));
				
				// The listener captures this iteration's final product, so each row opens its own
				// SKU. A missing ProductSKUId is caught at tap time.
				productView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {

							Intent intent = new Intent();
							intent.putExtra("ProductSKUId", product.getString("ProductSKUId"));
							// 分销单品状态
							intent.putExtra("ProductType", "1");
							// 跳转商品详情
							forward(DistributorProductDetailActivity.class, intent);
						} catch (Exception e) {
							showSysErr();
						}
					}
				});

				lstProducts.addView(productView);
			}
		} catch (Exception e) {
			// A failure on one product ends the loop; rows added before it remain on screen.
			showSysErr();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons registered in onCreate reach here. Product rows use their own
		// listeners.
		switch (v.getId()) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_deliver_goods:
			// 跳转物流信息录入
			Intent intent = new Intent();
			// Holds whatever makeSearchParams read from the intent, which may be null if the extra
			// was absent.
			intent.putExtra("OrderId", orderId);
			forward(DistributorDeliverGoodsActivity.class, intent);
			break;
		default:
		}
	}
}
