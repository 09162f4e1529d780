/*
 * Entry point for purchasing. On creation it requests the product categories, sorts them by
 * ShowOrder with the largest first, and lists their names. Tapping a row opens the product list
 * for that category. The search button passes the trimmed text to the same list screen instead.
 * mCategories is kept in the same order as the list rows, so a row position indexes it directly.
 */
package com.ixlevio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlevio.merchant.DistributorProductListListNewActivity;
import com.ixlevio.merchant.R;
import com.ixlevio.merchant.util.StringUtils;
import com.ixlevio.merchant.webservice.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进货入口：商品分类和按名称搜索
 */
public class DistributorProductListNewActivity extends BaseActivity {
	private WebService mWebService;
	/**
	 * Holds the category objects in displayed order; it is replaced on every callback and read by
	 * the row click listener.
	 */
	private final List<JSONObject> mCategories = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_distributor_product_list_new);
		mWebService = new WebService(this, "PurchaseManage");
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_product_list).setOnClickListener(this);

		((ListView) findViewById(R.id.lst_product_cate)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent = new Intent();
					// Position maps straight into mCategories because the adapter was built from
					// the names in that same sorted order.
					intent.putExtra("ProductCategoryId", mCategories.get(position).getString("ProductCategoryId"));
					forward(DistributorProductListListNewActivity.class, intent);
				} catch (JSONException e) {
					showSysErr();
				}
			}
		});

		// 与DistributorProductListActivity相同的分类查询条件
		Map<String, String> param = new HashMap<String, String>();
		// Fixed query values; the callback does not look at cookieId, since this is the only
		// request.
		param.put("strUserId", "1");
		param.put("strProductType", "2");
		param.put("strIsFreeShipping", "1");
		mWebService.call(0, "GetProductCatorgory", param);
	}

	@Override
	public void onWebServiceCallBack(int cookieId, Object result) throws JSONException {
		JSONArray dataArray = (JSONArray) result;
		// Clearing first keeps a repeated callback from appending duplicate categories.
		mCategories.clear();
		// A null result leaves the list empty rather than throwing.
		for (int i = 0; dataArray != null && i < dataArray.length(); i++) {
			mCategories.add(dataArray.getJSONObject(i));
		}
		// ShowOrder大的在前
		Collections.sort(mCategories, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				// Descending order: optInt gives 0 when ShowOrder is missing; with a=5 and b=2 the
				// result is 2-5=-3, so a comes first.
				return b.optInt("ShowOrder") - a.optInt("ShowOrder");
			}
		});
		List<String> names = new ArrayList<String>();
		for (JSONObject category : mCategories) {
			names.add(category.getString("ProductCategoryName"));
		}
		((ListView) findViewById(R.id.lst_product_cate)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_product_list:
			forward(DistributorProductListActivity.class);
			break;
		case R.id.btn_search:
			// Trimming means input made only of spaces counts as empty and is rejected below.
			String name = ((EditText) findViewById(R.id.edt_search)).getText().toString().trim();
			if (StringUtils.isNull(name)) {
				showToast(getString(R.string.msg_err_sales_empty));
				break;
			}
			Intent intent = new Intent();
			intent.putExtra("text_search", name);
			// The list screen receives either "ProductCategoryId" from a row tap or "text_search"
			// from here.
			forward(DistributorProductListListNewActivity.class, intent);
			break;
		}
	}
}
