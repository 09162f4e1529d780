/*
 * Shows a distributor's purchase orders in a paged list that loads more as it scrolls, filtered by
 * payment status, and lets cancelled orders be picked and deleted. getOrderList signs and sends an
 * HTTP GET for one page. parse replaces the list when the server reports page 1 and appends later
 * pages, and endPositionEvent advances mPgIndex until it reaches the page count the server sent.
 * The fields mOrderList and editMode are shared with OrderListAdapter and OrderListItem. Each
 * order JSONObject carries its own "checked" and "editFlg" flags: rows read them when drawn, the
 * checkbox writes them back, and the delete button collects them. Deletion goes through the
 * WebService, and an empty reply to it reloads page 1.
 */
package com.ixlevio.merchant.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.merchant.R;
import com.ixlevio.merchant.util.MD5;
import com.ixlevio.merchant.util.StringUtils;
import com.ixlevio.merchant.webservice.WebService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DistributorOrderListActivity extends BaseActivity {
	private WebService mWebService;

	private ListView mLvOrder;
	/**
	 * Current rows, null until the first page arrives; the adapter reads this field on every call,
	 * so reassigning it and notifying the adapter is enough to show a new list.
	 */
	private List<JSONObject> mOrderList = null;
	private OrderListAdapter mOrderAdapter = null;
	/**
	 * Page count and page number as strings from the last Paging object; mAllPages stays null
	 * until a page has parsed, and endPositionEvent uses that to ask for the first page again.
	 */
	private String mAllPages;
	private String mNowPage;
	
	/**
	 * True while the delete checkboxes are shown; copied into each order's "editFlg" so that rows
	 * drawn later match.
	 */
	private boolean editMode = false;
	
	/**
	 * 已付款状态
	 */
	public static final String STATUS_PAID = "1";

	/**
	 * 未付款状态
	 */
	public static final String STATUS_UNPAID = "0";
	
	/**
	 * 取消状态
	 */
	public static final String STATUS_CANCEL = "2";

	/**
	 * Status filter sent as StateId; the empty string asks for all orders and is the starting
	 * filter.
	 */
	private String mStatus = "";

	/**
	 * Page that the next getOrderList call asks for; tab switches and deletion reset it to 1.
	 */
	private int mPgIndex = 1;

	// 代理登录后用户ID
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_distributor_order_list);

		userId = getLoginUserId();
		mWebService = new WebService(this, "PurchaseOrderManage");

		// 绑定标题栏事件
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.txt_unpaid).setOnClickListener(this);
		findViewById(R.id.txt_paid).setOnClickListener(this);
		findViewById(R.id.txt_all).setOnClickListener(this);
		findViewById(R.id.btn_edit).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
		findViewById(R.id.btn_user_info).setOnClickListener(this);

		// 订单列表事件绑定
		mLvOrder = (ListView) findViewById(R.id.lst_orders);
		
		// 设置无限滚动
		mLvOrder.addFooterView(mLoadMoreFooter);
		// The footer shows the load-more state that endPositionEvent and the callbacks set through
		// setLoadMoreFooterStatus.
		mLvOrder.setOnScrollListener(this);

		// 第一次加载显示全部订单
		getOrderList(mStatus, mPgIndex);
		
		
	}
	
	/**
	 * 无限滚动
	 */
	@Override
	protected void endPositionEvent(int viewId) {
		// 未到最后一页时加载下一页，到最后一页后不再加载
		if(mAllPages == null){
			// 第一页尚未加载成功时重新加载第一页
		}else if(mPgIndex < Integer.valueOf(mAllPages)){
			// With mAllPages "3" and mPgIndex 1, the next fetch asks for page 2; once mPgIndex is
			// 3, the footer switches to no-more and nothing is fetched.
			mPgIndex +=1;
		}else if(mPgIndex == Integer.valueOf(mAllPages)){
			setLoadMoreFooterStatus(FOOTER_STATUS_NO_MORE);
			return;
		}
		
		// Reached with mPgIndex unchanged when no page has parsed yet, so the same page is
		// requested again.
		getOrderList(mStatus, mPgIndex);
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) {
		// Handles WebService replies by request id; the delete button sends id 2. A non-empty
		// array gets its checked and editFlg flags reset to false first.
		try {
			JSONArray dataArray = (JSONArray) result;
			if (dataArray != null && dataArray.length() > 0) {
				List<JSONObject> dataList = new ArrayList<JSONObject>();
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject data = dataArray.getJSONObject(i);
					data.put("checked", false);
					data.put("editFlg", false);
					dataList.add(data);
				}
				// id 0 replaces the list and builds a new adapter, id 1 appends, and id 3 swaps
				// the rows under the existing adapter; a non-empty id 2 reply reaches default and
				// changes nothing.
				switch (id) {
				// 初始化
				case 0:
					// 更新订单列表
					mOrderList = dataList;
					mOrderAdapter = new OrderListAdapter(this);
					mLvOrder.setAdapter(mOrderAdapter);
					break;
				// 加载更多
				case 1:
					// 更新订单列表
					if(dataList==null || dataList.isEmpty()){
						return;
					}else{
					mOrderList.addAll(dataList);
					mOrderAdapter.notifyDataSetChanged();
					}
					break;
					// 删除
				case 3:
					mOrderList = dataList;
					mOrderAdapter.notifyDataSetChanged();
					break;

				default:
					break;
				}

			} else {
				// 删除
				if (id == 2) {
					// An empty reply to the delete request leaves edit mode, restores the button
					// text and reloads page 1 of the current filter.
					editMode = false;
					findViewById(R.id.ll_delete).setVisibility(
							editMode ? View.VISIBLE : View.GONE);
					TextView edit = (TextView) findViewById(R.id.btn_edit);
					edit.setText(editMode ? R.string.txt_cancel: R.string.txt_edit);
					// 删除后重新加载第一页
					getOrderList(mStatus, mPgIndex = 1);
				} else if(id==3){
					// id 3 with no rows shows an empty list, creating the adapter if none exists
					// yet.
					mOrderList = new ArrayList<JSONObject>();
					if(mOrderAdapter == null){
						mOrderAdapter = new OrderListAdapter(this);
						mLvOrder.setAdapter(mOrderAdapter);
					}else{
						mOrderAdapter.notifyDataSetChanged();
					}
					
				}else{
					// Any other id with no rows marks the footer as having no more.
					setLoadMoreFooterStatus(FOOTER_STATUS_NO_MORE);
				}
			}
		} catch (Exception e) {
			// Any failure, including a result that is not a JSONArray, ends in the generic error.
			showSysErr();
		}
	}

	public void getOrderList(String stateId, int pageIndex) {
		String Ts = MD5.getTimeStamp();
		// Ascending key order fixes the order of the signed string: Key, PageIndex, StateId, Ts,
		// UserId.
		Map<String, String> map = new TreeMap<String, String>(
		        new Comparator<String>() {
		            public int compare(String obj1, String obj2) {
		                // 升序排序
		                return obj1.compareTo(obj2);
		            }
		        });

		map.put("UserId",userId);
		map.put("StateId",stateId);
		map.put("PageIndex",String.valueOf(pageIndex));
		// Key takes part in the signature but is not put in the URL.
		map.put("Key","YOUR_API_KEY");
		map.put("Ts",Ts);

		// 按键名排序拼接参数后计算签名
		StringBuffer stringBuffer = new StringBuffer();
		Set<String> keySet = map.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext()) {
		    String key = iter.next();
		    stringBuffer.append(key).append("=").append(map.get(key)).append("&");
		}
		// Drops the trailing "&"; the map always holds five entries, so the buffer is never empty.
		// For example: Key=k&PageIndex=2&StateId=0&Ts=t&UserId=u.
		stringBuffer.deleteCharAt(stringBuffer.length() - 1);
		String Sign = MD5.Md5(stringBuffer.toString());
		// The query carries the same values apart from Key, plus the signature; StateId is empty
		// for the all-orders filter.
		String url="http://api.shop.example/api/Purchase/OrderList?UserId="+userId+"&StateId="+stateId+"&PageIndex="+pageIndex+"&Sign="+Sign+"&Ts="+Ts;
		RequestParams params=new RequestParams(url);
		x.http().get(params, new CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject joT = new JSONObject(result);
					String Result = joT.getString("Result");
					// Only Result "1" is parsed; any other value or an unparsable body shows the
					// generic error and leaves the list as it is.
					if(Result.equals("1")){
						parse(result);
					}else{
						showSysErr();
					}
				} catch (JSONException e) {
					showSysErr();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.i("ss", String.valueOf(ex.getMessage()));
				// A network failure only shows a toast; mPgIndex may already have been advanced by
				// endPositionEvent.
				showToast("网络通信失败，请联系客服！");
			}

			@Override
			public void onCancelled(CancelledException cex) {
				Log.i("ss", String.valueOf(cex.getMessage()));
			}

			@Override
			public void onFinished() {

			}
		});
	}

	private void parse(String result){
		try {
			JSONObject joD = new JSONObject(result).getJSONObject("Data");
			JSONArray dataArray = joD.getJSONArray("Records");
			JSONObject paging = joD.getJSONObject("Paging");
			// Paging is stored before the rows are checked, so endPositionEvent sees the page
			// count even when Records is empty.
			mAllPages = paging.getString("Pages");
			mNowPage = paging.getString("PageIndex");
			
			if (dataArray != null && dataArray.length() > 0) {
				List<JSONObject> dataList = new ArrayList<JSONObject>();
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject data = dataArray.getJSONObject(i);
					data.put("checked", false);
					// New rows take the current editMode, so a page loaded while editing shows its
					// checkboxes.
					data.put("editFlg", editMode);
					dataList.add(data);
				}
				
				// The page number from the server, not mPgIndex, decides between replacing and
				// appending; a tab switch asks for page 1, so it replaces the list and builds a
				// new adapter.
				if(mOrderList==null || "1".equals(mNowPage)){
					// 第一页（初次或切换状态）替换订单列表
					mOrderList = dataList;
					mOrderAdapter = new OrderListAdapter(this);
					mLvOrder.setAdapter(mOrderAdapter);
				}else{
					mOrderList.addAll(dataList);
					mOrderAdapter.notifyDataSetChanged();
				}
				
			} else if ("1".equals(mNowPage) && mOrderAdapter != null) {
				// 第一页为空时显示空列表
				mOrderList = new ArrayList<JSONObject>();
				// An empty first page clears the list; if no adapter exists yet, mOrderList stays
				// null and nothing is drawn.
				mOrderAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			showSysErr();
		}
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_return:
			// 返回

			backward();
			break;
			// 返回代理首页
		case R.id.btn_user_info:

			forward(DistributorHomeActivity.class);
			// Finishing after forward keeps this list off the back stack.
			finish();
			break;
			// 编辑
		case R.id.btn_edit:
			try {
				if (mOrderList != null && !mOrderList.isEmpty()) {
					// Only toggles when there are rows; each order's editFlg is rewritten so the
					// redraw shows or hides the checkboxes.
					editMode = !editMode;
					for (JSONObject model : mOrderList) {
						model.put("editFlg", editMode);
					}
					findViewById(R.id.ll_delete).setVisibility(
							editMode ? View.VISIBLE : View.GONE);
					TextView edit = (TextView) findViewById(R.id.btn_edit);
					edit.setText(editMode ? R.string.txt_cancel
							: R.string.txt_edit);

					mOrderAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				showSysErr();
			}
			break;
			// 首页
		case R.id.btn_home:
			forward(DistributorHomeActivity.class);
			finish();

			break;
			// 删除
		case R.id.btn_delete:
			try {
				// Edit mode is left before the request, but the checked flags stay on the orders
				// until they are read below.
				editMode =false;
				for (JSONObject model : mOrderList) {
					model.put("editFlg", editMode);
				}
				findViewById(R.id.ll_delete).setVisibility(
						editMode ? View.VISIBLE : View.GONE);
				TextView edit = (TextView) findViewById(R.id.btn_edit);
				edit.setText(editMode ? R.string.txt_cancel
						: R.string.txt_edit);

				mOrderAdapter.notifyDataSetChanged();
				
				String orderIds="";
				// Collected from the last row to the first, so checked rows at positions 0 and 2
				// with ids A and B give "B,A," before the trailing comma is cut.
				for (int i = mOrderList.size() - 1; i >= 0; i--) {
					JSONObject model = mOrderList.get(i);
					if (model.optBoolean("checked")) {
						orderIds += model.getString("PurchaseOrderId")+",";
					}
				}
				// No request is sent when nothing was collected, as judged by StringUtils.isNull;
				// the reply comes back to onWebServiceCallBack as id 2.
				if (!StringUtils.isNull(orderIds)) {
					orderIds = orderIds.substring(0, orderIds.length() - 1);
					Map<String, String> params = new HashMap<String, String>();
					params.put("strPurchaseOrders", orderIds);
					params.put("strUserId", getLoginUserId());
					params.put("strLoginfo", getLogInfo("订单列表"));
					mWebService.call(2, "DeleteOrder", params);
				}
			} catch (Exception e) {
				showSysErr();
			}
			break;
			// 全部
		case R.id.txt_all:
			((TextView) findViewById(R.id.txt_all)).setTextColor(getResources()
					.getColor(R.color.bg_title));
			findViewById(R.id.line_bottom_all).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txt_unpaid)).setTextColor(getResources()
					.getColor(R.color.btn_text));
			findViewById(R.id.line_bottom_unpaid).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.txt_paid)).setTextColor(getResources()
					.getColor(R.color.btn_text));
			findViewById(R.id.line_bottom_paid).setVisibility(View.INVISIBLE);
			
			// Each tab highlights itself, resets to page 1 and loads; parse then replaces the list
			// because the server reports page 1.
			mStatus = "";
			getOrderList(mStatus, mPgIndex = 1);
			break;
			// 未支付
		case R.id.txt_unpaid:
			((TextView) findViewById(R.id.txt_all)).setTextColor(getResources()
					.getColor(R.color.btn_text));
			findViewById(R.id.line_bottom_all).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.txt_unpaid)).setTextColor(getResources()
					.getColor(R.color.bg_title));
			findViewById(R.id.line_bottom_unpaid).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txt_paid)).setTextColor(getResources()
					.getColor(R.color.btn_text));
			findViewById(R.id.line_bottom_paid).setVisibility(View.INVISIBLE);
			
			mStatus = STATUS_UNPAID;
			getOrderList(mStatus, mPgIndex = 1);
			break;
			// 已支付
		case R.id.txt_paid:
			((TextView) findViewById(R.id.txt_all)).setTextColor(getResources()
					.getColor(R.color.btn_text));
			findViewById(R.id.line_bottom_all).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.txt_unpaid)).setTextColor(getResources()
					.getColor(R.color.btn_text));
			findViewById(R.id.line_bottom_unpaid).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.txt_paid)).setTextColor(getResources()
					.getColor(R.color.bg_title));
			findViewById(R.id.line_bottom_paid).setVisibility(View.VISIBLE);
			
			mStatus = STATUS_PAID;
			getOrderList(mStatus, mPgIndex = 1);
			break;

		default:
			break;
		}
	}

	// 订单列表Adapter
	class OrderListAdapter extends BaseAdapter {
		private final Context mContext;

		public OrderListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// The adapter is only created after mOrderList has been set, and getCount relies on
			// that.
			return mOrderList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the order.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is built on every call; convertView is not reused.
			OrderListItem itemView = new OrderListItem(mContext);
			try {
				final JSONObject model = mOrderList.get(position);
				// setStatus must run before setEditFlg, which reads the stored status to decide
				// whether the checkbox shows.
				itemView.setStatus(model.getString("OrderStatus"));
				itemView.setDate(model.getString("CreateTime"));
				itemView.setOrderSn(model.getString("PurchaseOrderSn"),
						model.getString("PurchaseOrderId"));
				itemView.setAmount(model.getString("OrderAmount"));
				itemView.setOrderCount(model.getString("ProductCount"));

				// 编辑模式下显示复选框，勾选状态写回订单供删除读取
				itemView.setEditFlg(model.optBoolean("editFlg"));
				CheckBox chkEdit = (CheckBox) itemView.findViewById(R.id.chk_edit);
				chkEdit.setChecked(model.optBoolean("checked"));
				// The listener is attached after setChecked, so setting the initial state writes
				// nothing back; after that, each tick stores "checked" in this order's JSONObject
				// for the delete button.
				chkEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						try {
							model.put("checked", isChecked);
						} catch (JSONException e) {
							showSysErr();
						}
					}
				});
			} catch (JSONException e) {
				showSysErr();
			}

			// 订单列表Item设置
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight() / 4);
			// Row height is a quarter of the list's measured height, so an 800 px list gives 200
			// px rows and about four rows fill it.
			itemView.setLayoutParams(layoutParams);

			return itemView;
		}
	}

	// 订单列表Item VIEW
	class OrderListItem extends LinearLayout {
		/**
		 * Kept from the setters so the button handlers can pass them on when clicked.
		 */
		private String orderSn;
		private String orderId;
		private String status;
		private String amount;
		private String date;

		// 设置订单明细View
		public OrderListItem(Context context) {
			super(context);
			inflate(getContext(), R.layout.item_order_search, this);

			// 绑定订单明细单击
			findViewById(R.id.btn_view).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// 跳转到代理订单明细画面
							Intent intent = new Intent();
							// The fields are read at click time, so the values set after
							// construction are the ones passed.
							intent.putExtra("PurchaseOrderId", orderId);
							intent.putExtra("amount", amount);
							intent.putExtra("status", status);
							intent.putExtra("orderSn", orderSn);
							intent.putExtra("date", date);
							forward(DistributorOrderDetailActivity.class,
									intent);

						}
					});

			// 绑定未支付时立即支付按钮单击
			findViewById(R.id.btn_pay).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// 跳转到支付画面
							Intent intent = new Intent();
							intent.putExtra("PurchaseOrderId", orderId);
							// Only the order id is passed; the payment screen loads the rest of
							// the order itself.
							forward(DistributorPayActivity.class, intent);
						}
					});
		}

		// 设置订单状态
		public void setStatus(String status) {
			this.status = status;
			// Unpaid leaves btn_pay as inflated, while paid and cancelled hide it; any other
			// status leaves the text and button untouched.
			if (STATUS_UNPAID.equals(status)) {
				((TextView) findViewById(R.id.txt_order_status))
						.setText(R.string.txt_order_list_unpaid);
				((TextView) findViewById(R.id.txt_order_status)).setTextColor(Color.argb(255, 254, 130, 8));
			} else if(STATUS_PAID.equals(status)) {
				findViewById(R.id.btn_pay).setVisibility(View.GONE);
				((TextView) findViewById(R.id.txt_order_status))
						.setText(R.string.txt_order_list_paid);
				((TextView) findViewById(R.id.txt_order_status)).setTextColor(Color.argb(255, 162, 198, 109));
			}else if(STATUS_CANCEL.equals(status)) {
				findViewById(R.id.btn_pay).setVisibility(View.GONE);
				((TextView) findViewById(R.id.txt_order_status))
						.setText(R.string.txt_order_list_cancel);
				((TextView) findViewById(R.id.txt_order_status)).setTextColor(Color.argb(255, 206, 206, 206));
			}
		}

		// 设置订单总金额
		public void setAmount(String amount) {
			this.amount = amount;
			if (amount != null && !"".equals(amount)) {
				// For example, "12345.6" is shown as 12,345.60; a null or empty amount leaves the
				// text as inflated.
				double dbAccount = Double.parseDouble(amount);
				DecimalFormat df = new DecimalFormat("#,###,###,##0.00");
				((TextView) findViewById(R.id.txt_order_amount)).setText(df.format(dbAccount));
			}
		}

		// 设置订单日期
		public void setDate(String date) {
			this.date = date;
			if (date != null && !"".equals(date)) {
				((TextView) findViewById(R.id.txt_order_date)).setText(date);
			}
		}

		// 设置订单编号
		public void setOrderSn(String orderSn, String orderId) {
			this.orderId = orderId;
			this.orderSn = orderSn;
			((TextView) findViewById(R.id.txt_order_sn)).setText(orderSn);
		}

		// 设置订单中产品总数
		public void setOrderCount(String count) {
			((TextView) findViewById(R.id.txt_order_count)).setText(count);
		}

		// 设置是否编辑模式
		public void setEditFlg(boolean isDelete) {
			// In edit mode only cancelled orders show a checkbox, and others keep its space with
			// INVISIBLE; outside edit mode it is GONE.
			if (isDelete) {
				if(STATUS_CANCEL.equals(status)){//如果订单状态为已取消，显示复选框
					findViewById(R.id.chk_edit).setVisibility(View.VISIBLE);
				}else{//否则隐藏复选框
					findViewById(R.id.chk_edit).setVisibility(View.INVISIBLE);
				}
			} else {
				findViewById(R.id.chk_edit).setVisibility(View.GONE);
			}
		}
	}
}
