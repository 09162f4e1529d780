/*
 * Lists the distributor's inventory from the "InventoryManage" service, filtered by the SKU name
 * search box and by a type toggle, "1" or "2". search(action) resets or advances the paging window
 * held in mStartNumber and mEndNumber, then calls GetInventoryInfo with that same action code.
 * onWebServiceCallBack uses the code to replace the list (0 and 2) or append to it (1). The inner
 * adapter reads mInventoryList directly, so the field must be set before the adapter is created.
 * endPositionEvent asks for the next page.
 */
package com.ixlevio.merchant.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.merchant.R;
import com.ixlevio.merchant.webservice.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 经销商库存
 */
public class DistributorInventoryActivity extends BaseActivity {

	private WebService mWebService;

	private Button mBtnNormal;
	private Button mBtnBonded;

	/**
	 * Replaced on actions 0 and 2, appended to on 1; null until a reply assigns it.
	 * InventoryAdapter reads it on every getCount and getView.
	 */
	private List<JSONObject> mInventoryList = null;
	private InventoryAdapter mInventoryAdapter = null;
	
	// 商品种类按钮状态
	private static final String PRODUCT_TYPE_STATUS_SELECTED = "1";
	private static final String PRODUCT_TYPE_STATUS_UNSELECTED = "2";
	// 开始序号
	private int mStartNumber = 1;
	// 结束序号
	private int mEndNumber = 10;
	// 每次增加的个数
	private int mAddCount = 5;
	/**
	 * Sent as strInventoryType: "1" after the normal button, "2" after bonded, "1" by default.
	 */
	private String mType = "1";
	
	private ListView mLvInventory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_distributor_inventory);

		mWebService = new WebService(this, "InventoryManage");

		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_dealer_search).setOnClickListener(this);
		// 普通品／保税品
		mBtnNormal = (Button) findViewById(R.id.btn_normal);
		mBtnNormal.setOnClickListener(this);
		mBtnBonded = (Button) findViewById(R.id.btn_bonded);
		mBtnBonded.setOnClickListener(this);

		// 初始化列表
		mLvInventory = (ListView) findViewById(R.id.lst_products_inventory);
		// The footer is added before any adapter is set, which older Android versions require for
		// addFooterView.
		mLvInventory.addFooterView(mLoadMoreFooter);
		mLvInventory.setOnScrollListener(this);

		// Action 0 loads rows 1 to 10 and creates the adapter when data comes back.
		search(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			backward();
			break;

		// 搜索
		case R.id.btn_dealer_search:
			// A search keeps the current mType and restarts from row 1.
			search(2);
			break;
		// 普通品
		case R.id.btn_normal:
			mType = "1";
			// Both buttons are restyled so that exactly one of them looks selected.
			setProductTypeBtnStatus(mBtnNormal, PRODUCT_TYPE_STATUS_SELECTED);
			setProductTypeBtnStatus(mBtnBonded, PRODUCT_TYPE_STATUS_UNSELECTED);
			search(2);
			break;
		// 保税品
		case R.id.btn_bonded:
			mType = "2";
			setProductTypeBtnStatus(mBtnNormal, PRODUCT_TYPE_STATUS_UNSELECTED);
			setProductTypeBtnStatus(mBtnBonded, PRODUCT_TYPE_STATUS_SELECTED);
			search(2);
			break;
		}
	}

	/**
	 * 改变品种按钮状态
	 * 
	 * @param button
	 *            按钮
	 * @param status
	 *            选择状态
	 */
	private void setProductTypeBtnStatus(Button button, String status) {
		if (PRODUCT_TYPE_STATUS_SELECTED.equals(status)) {
			button.setTextColor(getResources().getColor(R.color.txt_white));
			button.setBackgroundColor(getResources().getColor(R.color.bg_title));
		} else {
			button.setTextColor(getResources().getColor(R.color.btn_text));
			button.setBackgroundColor(getResources().getColor(R.color.txt_white));
		}
	}

	@Override
	protected void endPositionEvent(int viewId) {
		// Advances the window and appends the next page through action 1.
		search(1);
	}

	private Map<String, String> makeSearchParams() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("strUserId", getLoginUserId());
		param.put("strStartNumber", String.valueOf(mStartNumber));
		param.put("strEndNumber", String.valueOf(mEndNumber));
		// The box is read at call time, so a load-more page uses whatever text is in it then.
		String productSKUName = ((EditText) findViewById(R.id.edt_search)).getText().toString();
		param.put("strProductSKUName", productSKUName);
		param.put("strInventoryType", mType);
		return param;
	}

	@Override
	public void onWebServiceCallBack(int action, Object result) {
		try {
			JSONArray array = (JSONArray) result;
			// 加入新获取数据
			if (result != null && array.length() > 0) {
				List<JSONObject> inventoryList = new ArrayList<JSONObject>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject data = array.getJSONObject(i);
					// Each row gets "checked" and "editFlg" set to false; the adapter here reads
					// neither.
					data.put("checked", false);
					data.put("editFlg", false);
					inventoryList.add(data);
				}
				
				switch (action) {
				case 0:
					// 一览表示处理
					mInventoryList = inventoryList;
					mInventoryAdapter = new InventoryAdapter(DistributorInventoryActivity.this);
					mLvInventory.setAdapter(mInventoryAdapter);
					break;
				case 1:
					//MoreData
					if (inventoryList != null && !inventoryList.isEmpty()) {
						// 一览表示
						mInventoryList.addAll(inventoryList);
						mInventoryAdapter.notifyDataSetChanged();
					}
					break;
				case 2:
					// 一览表示
					mInventoryList = inventoryList;
					// Because the adapter reads the field, reassigning mInventoryList and
					// notifying is enough to show the new results.
					if (mInventoryAdapter == null) {
						mInventoryAdapter = new InventoryAdapter(DistributorInventoryActivity.this);
						mLvInventory.setAdapter(mInventoryAdapter);
					} else {
						mInventoryAdapter.notifyDataSetChanged();
					}
					break;
				}
			} else {
				// 搜索时界面清空
				if (action == 2) {
					mInventoryList = new ArrayList<JSONObject>();
					
					if(mInventoryAdapter == null){
						mInventoryAdapter = new InventoryAdapter(DistributorInventoryActivity.this);
						mLvInventory.setAdapter(mInventoryAdapter);
					} else {
						mInventoryAdapter.notifyDataSetChanged();
					}
				}

				// 没有更多
				setLoadMoreFooterStatus(FOOTER_STATUS_NO_MORE);
			}

		} catch (Exception e) {
			// Any cast or JSON failure in the reply ends here.
			showSysErr();
		}
	}

	private void search(int action) {
		switch (action) {
		// 初始获取商品列表
		case 0:
			// Initial load and search both reset the window to 1–10.
			mStartNumber = 1;
			mEndNumber = 10;
			break;
		// LoadMoreData
		case 1:
			// Each load-more starts right after the previous end and spans mAddCount more numbers.
			// For example, 1–10 becomes 11–16, then 17–22.
			mStartNumber = mEndNumber + 1;
			mEndNumber = mStartNumber + mAddCount;
			break;
		// 搜索
		case 2:
			mStartNumber = 1;
			mEndNumber = 10;

			break;
		}
		// The action code travels with the call, so the callback can tell a replace from an
		// append.
		mWebService.call(action, "GetInventoryInfo", makeSearchParams());
	}

	class InventoryAdapter extends BaseAdapter {

		private final Context mContext;

		public InventoryAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// Every place that creates this adapter assigns mInventoryList first.
			return mInventoryList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row data; getView reads mInventoryList itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is built on each call; convertView is not reused.
			InventoryItem itemView = new InventoryItem(mContext);

			try {
				final JSONObject data = mInventoryList.get(position);
				itemView.setProductName(data.getString("ProductSKUName"));
				itemView.setInventory(data.getString("ProductSKUNumber"));
			} catch (Exception e) {
				// A row with a missing field keeps the text of the inflated layout.
				e.printStackTrace();
			}

			// Row height is one seventh of the list's measured height; for example, a 700 px list
			// gives 100 px rows.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight() / 7);
			itemView.setLayoutParams(layoutParams);

			return itemView;
		}
	}

	class InventoryItem extends LinearLayout {

		public InventoryItem(Context context) {
			super(context);
			// The item layout is inflated into this LinearLayout, so the setters find their
			// TextViews under it.
			inflate(getContext(), R.layout.item_inventory, this);
		}

		public void setProductName(String productName) {
			((TextView) findViewById(R.id.txt_product)).setText(productName);
		}

		public void setInventory(String num) {
			((TextView) findViewById(R.id.txt_inventory)).setText(num);
		}
	}
}
