/*
 * Shows the detail rows behind one rebate total and lets the dealer submit a rebate request for
 * it. The total's id, status, amount and dates come from intent extras. search() sets a row window
 * and calls GetDetailRebate on the "RebateManage" web service. onWebServiceCallBack then branches
 * on the same request id: 0 replaces the rows, 1 appends a page, 4 follows the SubmitRebateApply
 * reply and 10 opens MessageActivity. The inner adapter reads mRebateModelList directly and builds
 * one RebateDetailListItem per row, styled from the intent's RebateStatus.
 */
package com.ixlevio.merchant.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.merchant.R;
import com.ixlevio.merchant.fragment.DatePickerFragment;
import com.ixlevio.merchant.webservice.WebService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealerRebatesSearchActivity extends BaseActivity
{
	/**
	 * setStatus compares the intent's RebateStatus against these three values; any other value
	 * leaves the row layout as inflated.
	 */
	public static final String STATUS_UNREBATE = "1";
	public static final String STATUS_REQUEST  = "2";
	public static final String STATUS_REBATED  = "3";

	private ListView           mLvRebateDetail;

	private WebService         mWebService;

	private RebateDetailListAdapter mRebatesAdapter = null;

	private List<JSONObject>   mRebateModelList     = null;
	/**
	 * mStartNumber and mEndNumber are the row window sent with each query; search() updates them
	 * before every call.
	 */
	private int                mStartNumber         = 1;
	private int                mEndNumber           = 10;
	/**
	 * Width step for follow-up pages: the next window ends mAddCount rows after its start.
	 */
	private int                mAddCount            = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_dealer_search);

		mWebService = new WebService(this, "RebateManage");

		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
		findViewById(R.id.btn_user_info).setOnClickListener(this);
		findViewById(R.id.btn_request_all).setOnClickListener(this);

		mLvRebateDetail = (ListView) findViewById(R.id.lst_rebates);
		// The footer is added before any adapter is set, which older Android versions require for
		// header and footer views.
		mLvRebateDetail.addFooterView(mLoadMoreFooter);
		mLvRebateDetail.setOnScrollListener(this);

		findViewById(R.id.txt_date_from).setOnClickListener(this);
		findViewById(R.id.txt_date_to).setOnClickListener(this);

		((TextView)findViewById(R.id.txt_curr_rebate)).setText(getIntent().getStringExtra("RebateMoney"));
		((TextView)findViewById(R.id.txt_req_date)).setText(getIntent().getStringExtra("ApplyTime"));
		((TextView)findViewById(R.id.txt_bill_date)).setText(getIntent().getStringExtra("RebateTime"));

		// The first load uses id 0, so its reply builds the list and adapter that later pages
		// append to.
		search(0);
	}

	@Override
	protected void endPositionEvent(int viewId)
	{
		// Reaching the end of the list pulls the next window through id 1; viewId is not
		// consulted.
		search(1);
	}

	/**
	 * 生成查询参数
	 */
	private Map<String, String> makeSearchParams()
	{
		// Reads the window fields as they are at call time, so search() must move them first.
		Map<String, String> param = new HashMap<String, String>();
		param.put("strRebateTotalId", getIntent().getStringExtra("RebateTotalId"));
		param.put("strStartNumber", String.valueOf(mStartNumber));
		param.put("strEndNumber", String.valueOf(mEndNumber));
		param.put("strLoginfo", getLogInfo("返利查询"));
		return param;
	}

	@Override
	public void onWebServiceCallBack(int id, Object result)
	{
		try
		{
			JSONArray dataArray = (JSONArray) result;
			// A null or empty page leaves the list untouched and switches the load-more footer to
			// "no more".
			if (null != dataArray && dataArray.length() > 0)
			{
				List<JSONObject> dataList = new ArrayList<JSONObject>();
				for(int i = 0; i < dataArray.length(); i++){
					JSONObject data = dataArray.getJSONObject(i);
					// Each row gets checked=false, and editFlg is true only for replies to id 3.
					data.put("checked", false);
					data.put("editFlg", id == 3);
					dataList.add(data);
				}

				// The message intent is built for every non-empty reply but is used only by case
				// 10.
				Intent messageIntent = new Intent();
				messageIntent.putExtra("msg", getString(R.string.txt_msg_req));
				messageIntent.putExtra("msg_info", getString(R.string.txt_info_req));
				switch (id)
				{
				case 0:
					// A fresh load drops all earlier rows and binds a new adapter over the new
					// list.
					mRebateModelList = dataList;
					mRebatesAdapter = new RebateDetailListAdapter(this);
					mLvRebateDetail.setAdapter(mRebatesAdapter);
					break;
				case 1:
					// Appending assumes case 0 already created mRebateModelList and
					// mRebatesAdapter; without them the exception is caught and showSysErr() runs.
					if (null != dataList && !dataList.isEmpty())
					{
						mRebateModelList.addAll(dataList);
						mRebatesAdapter.notifyDataSetChanged();
					}
					break;
				case 4:
					// The request reply is followed by the rebate-request message under id 10.
					this.sendMessage(10, getString(R.string.sms_rebate_request));
					break;
				case 10:
					forward(MessageActivity.class, messageIntent);
					break;
				default:
					break;
				}
			} else
				setLoadMoreFooterStatus(FOOTER_STATUS_NO_MORE);
		} catch (Exception e)
		{
			showSysErr();
		}
	}

	/**
	 * 返利查询 方法
	 */
	private void search(int id)
	{
		// Ids 0 and 3 reset the window to rows 1 to 10, id 1 slides it forward, and any other id
		// resends the current window.
		switch (id)
		{
		case 0:
			mStartNumber = 1;
			mEndNumber = 10;
			break;
		case 1:
			mStartNumber = mEndNumber + 1;
			// Example: from 1..10 the next call asks for 11..16, then 17..22, because the end is
			// start plus mAddCount (5).
			mEndNumber = mStartNumber + mAddCount;
			break;
		case 3:
			mStartNumber = 1;
			mEndNumber = 10;
			break;
		default:
			break;
		}

		// The id is passed to the service so its reply reaches onWebServiceCallBack under the same
		// id.
		mWebService.call(id, "GetDetailRebate", makeSearchParams());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_user_info:	//姓名按钮
			//跳转至代理信息页
			forward(DealerInformationActivity.class);
			// finish() removes this screen so returning from the info page does not land back
			// here.
			finish();
			break;
		case R.id.btn_request_all:
			try
			{
				// The request covers the whole rebate total from the intent, not the rows shown;
				// its reply arrives as id 4 in onWebServiceCallBack.
				String rebateTotalId = getIntent().getStringExtra("RebateTotalId");
				Map<String, String> params = new HashMap<String, String>();
				params.put("strUserId", getLoginUserId());
				params.put("strRebateTotalId", rebateTotalId);
				params.put("strLoginfo", getLogInfo("返利查询"));
				mWebService.call(4, "SubmitRebateApply", params);
			} catch (Exception e)
			{
				showSysErr();
			}
			break;
		case R.id.btn_home:	//首页按钮
			//跳转至代理首页页
			forward(DealerHomeActivity.class);
			finish();
			break;
		case R.id.txt_date_from:	//开始日期
			// Each picker is handed the TextView it was opened from.
			DatePickerFragment dpfrom = new DatePickerFragment((TextView)findViewById(R.id.txt_date_from));
			dpfrom.show(getFragmentManager(), "datepicker");
			break;
		case R.id.txt_date_to:	//结束日期
			DatePickerFragment dpto = new DatePickerFragment((TextView)findViewById(R.id.txt_date_to));
			dpto.show(getFragmentManager(), "datepicker");
			break;
		}
	}

	/**
	 * Reads rows straight from mRebateModelList; any change to that list needs
	 * notifyDataSetChanged().
	 */
	class RebateDetailListAdapter extends BaseAdapter
	{
		private final Context mContext;

		public RebateDetailListAdapter(Context context)
		{
			mContext = context;
		}

		@Override
		public int getCount()
		{
			return mRebateModelList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position rather than the row's JSONObject.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row view is inflated on every call and convertView is never reused.
			final RebateDetailListItem rebateDetailListItem = new RebateDetailListItem(mContext);

			try
			{
				final JSONObject model = mRebateModelList.get(position);
				// Status comes from the intent, so every row shows the same status whatever its
				// own data holds.
				rebateDetailListItem.setStatus(getIntent().getStringExtra("RebateStatus"));
				rebateDetailListItem.setDate(model.getString("CreateTime"));
				rebateDetailListItem.setOrderNo(model.getString("OrderSn"));
				rebateDetailListItem.setUser(model.getString("ShopName"));
				rebateDetailListItem.setAmount(model.getString("OneLevelRebate"));
				rebateDetailListItem.setUserHeadportrait(model.getString("HeadPortrait"));
				rebateDetailListItem.setProduct(model);
			} catch (Exception e)
			{
				// A missing key shows the system error but still returns the partly filled row.
				showSysErr();
			}
			return rebateDetailListItem;
		}
	}

	class RebateDetailListItem extends LinearLayout
	{

		private String status;

		public RebateDetailListItem(Context context)
		{
			super(context);
			View.inflate(getContext(), R.layout.item_rebate_detail_search, this);
			findViewById(R.id.btn_view).setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Opens another instance of this screen and closes the current one.
					forward(DealerRebatesSearchActivity.class);
					finish();

				}
			});

			findViewById(R.id.btn_request_rebate).setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Opens the request message screen directly without calling the web service.
					Intent intent = new Intent();
					intent.putExtra("msg", getString(R.string.txt_msg_req));
					intent.putExtra("msg_info", getString(R.string.txt_info_req));
					forward(MessageActivity.class, intent);
				}
			});
		}

		public void setStatus(String status)
		{
			// The status is kept so that setEditFlg can decide the checkbox visibility later.
			this.status = status;
			// All three known statuses hide the same three buttons and differ only in label text
			// and colour.
			if(STATUS_UNREBATE.equals(status)){
				findViewById(R.id.btn_proof).setVisibility(View.GONE);
				findViewById(R.id.btn_view).setVisibility(View.GONE);
				findViewById(R.id.btn_request_rebate).setVisibility(View.GONE);
				((TextView)findViewById(R.id.txt_rebate_status)).setText(R.string.menu_unrebated);
				((TextView)findViewById(R.id.txt_rebate_status)).setTextColor(Color.argb(255, 254, 130, 8));
			}else if(STATUS_REQUEST.equals(status)){
				findViewById(R.id.btn_proof).setVisibility(View.GONE);
				findViewById(R.id.btn_view).setVisibility(View.GONE);
				findViewById(R.id.btn_request_rebate).setVisibility(View.GONE);
				((TextView)findViewById(R.id.txt_rebate_status)).setText(R.string.menu_requested);
				((TextView)findViewById(R.id.txt_rebate_status)).setTextColor(Color.argb(255, 162, 198, 109));
			}else if(STATUS_REBATED.equals(status)){
				findViewById(R.id.btn_proof).setVisibility(View.GONE);
				findViewById(R.id.btn_view).setVisibility(View.GONE);
				findViewById(R.id.btn_request_rebate).setVisibility(View.GONE);
				((TextView)findViewById(R.id.txt_rebate_status)).setText(R.string.menu_rebated);
				((TextView)findViewById(R.id.txt_rebate_status)).setTextColor(Color.argb(255, 206, 206, 206));
			}
		}

		public void setAmount(String amount)
		{

			// A null or empty amount leaves the text unchanged; a non-numeric value makes
			// parseDouble throw.
			if (amount != null && !"".equals(amount))
			{
				double dbAccount = Double.parseDouble(amount);
				// Example: "1234.5" is shown as "￥1,234.50" when the default locale groups with
				// commas.
				DecimalFormat df = new DecimalFormat("#,###,###,##0.00");

				((TextView) findViewById(R.id.txt_rebate_account)).setText("￥" + df.format(dbAccount));
			}
		}

		public void setDate(String date)
		{
			if (date != null && !"".equals(date))
			{
				((TextView) findViewById(R.id.txt_create_time)).setText(date);
			}
		}

		public void setUser(String user)
		{
			((TextView) findViewById(R.id.txt_customer)).setText(user);
		}

		public void setUserHeadportrait(String url)
		{
			setImageFromUrl(url, (ImageView) findViewById(R.id.iv_header));
		}

		public void setEditFlg(boolean isDelete)
		{
			// The checkbox appears only in edit mode with the rebated status; INVISIBLE keeps its
			// space for other statuses, while GONE collapses it outside edit mode.
			if(isDelete){
				if (STATUS_REBATED.equals(status))
					findViewById(R.id.chk_edit).setVisibility(VISIBLE);
				else
					findViewById(R.id.chk_edit).setVisibility(INVISIBLE);
			}else{
				findViewById(R.id.chk_edit).setVisibility(GONE);
			}
		}

		public void setOrderNo(String orderNo){
			((TextView)findViewById(R.id.txt_order_no)).setText(orderNo);
		}

		public void setProduct(JSONObject product){
			try
			{
				((TextView) findViewById(R.id.txt_product_name)).setText(product.getString("ProductSKUName"));
				((TextView) findViewById(R.id.txt_product_price)).setText("￥" + product.getString("MarketPrice"));
				((TextView) findViewById(R.id.txt_product_count)).setText("x" + product.getString("ProductSKUAmount"));
				// Any missing key aborts the remaining fields and shows the system error.
				setImageFromUrl(product.getString("ProductThumbnail"), (ImageView) findViewById(R.id.iv_product));
			} catch (Exception e)
			{
				showSysErr();
			}
		}

		/**
		 * Adds one inflated product row per array entry into lst_product, sums each entry's
		 * ProductSKUAmount and shows that total through setAmount.
		 */
		public void setProductsList(JSONArray products){
				try
				{
					LinearLayout lstProducts = (LinearLayout)findViewById(R.id.lst_product);
					double totalRebates = 0;
					for (int i = 0; i < products.length(); i++)
					{
						final JSONObject product = products.getJSONObject(i);
						// Each product row gets its own container, so the inflated child ids stay
						// local to that row.
						LinearLayout productView = new LinearLayout(DealerRebatesSearchActivity.this);
						View.inflate(getContext(), R.layout.item_order_product, productView);
						((TextView) productView.findViewById(R.id.txt_product_name)).setText(product.getString("ProductSKUName"));
						((TextView) productView.findViewById(R.id.txt_product_price)).setText("￥" + product.getString("ProductPrice"));
						((TextView) productView.findViewById(R.id.txt_product_count)).setText("x" + product.getString("ProductSKUAmount"));
						setImageFromUrl(product.getString("ProductThumbnail"), (ImageView) productView.findViewById(R.id.iv_product));

						totalRebates += product.getDouble("ProductSKUAmount");

						// The listener captures its own product, so each row opens the detail page
						// for its own ProductSKUId with ProductType "1".
						productView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									Intent intent = new Intent();
									intent.putExtra("ProductSKUId", product.getString("ProductSKUId"));
									intent.putExtra("ProductType", "1");
									forward(DistributorProductDetailActivity.class, intent);
								} catch(Exception ex){
									showSysErr();
								}
							}
						});

						lstProducts.addView(productView);
					}
					// Reached only if every product parsed; an earlier failure keeps the rows
					// already added and leaves the amount unset.
					setAmount(String.valueOf(totalRebates));
				} catch (Exception e)
				{
					showSysErr();
				}
		}
	}
}
