/*
 * Loads one product from PurchaseManage as soon as the screen opens, using the SKU id and product
 * type passed as extras. It fills the name, formatted price, thumbnail and HTML description from
 * the first element of the returned array. Any click returns to the previous screen.
 */
package com.ixlevio.merchant.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixlevio.merchant.R;
import com.ixlevio.merchant.webservice.WebService;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情
 */
public class DistributorProductDetailActivity extends BaseActivity {
	private WebService mWebService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_distributor_product_detail);
		mWebService = new WebService(this, "PurchaseManage");
		findViewById(R.id.btn_return).setOnClickListener(this);

		Map<String, String> params = new HashMap<String, String>();
		params.put("strProductSKUId", getIntent().getStringExtra("ProductSKUId"));
		params.put("strProductType", getIntent().getStringExtra("ProductType"));
		// Cookie 0 is the only request made here, so the callback treats every result as the
		// product detail.
		mWebService.call(0, "GetProductDetail", params);
	}

	@Override
	public void onWebServiceCallBack(int cookieId, Object result) throws JSONException {
		JSONArray dataArray = (JSONArray) result;
		// A null or empty array leaves every view as laid out, with no message shown.
		if (dataArray != null && dataArray.length() > 0) {
			JSONObject product = dataArray.getJSONObject(0);
			((TextView) findViewById(R.id.txt_product_name)).setText(product.getString("ProductSKUName"));
			// Two fixed decimals with thousands grouping, e.g. 1234.5 becomes "1,234.50".
			DecimalFormat df = new DecimalFormat("#,##0.00");
			((TextView) findViewById(R.id.txt_product_price)).setText("￥" + df.format(product.getDouble("MerchantPrice")));
			// The description that follows is HTML, loaded with UTF-8 declared in the MIME type so
			// Chinese text renders correctly.
			setImageFromUrl(product.getString("ProductThumbnail"), R.id.iv_product);
			((WebView) findViewById(R.id.wv_product_detail)).loadData(product.getString("ProductDescription"), "text/html; charset=UTF-8", null);
		}
	}

	@Override
	public void onClick(View v) {
		// Only btn_return has this listener, so the view id is not checked.
		backward();
	}
}
