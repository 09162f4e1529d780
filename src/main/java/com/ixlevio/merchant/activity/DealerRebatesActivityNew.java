/*
 * Lists rebate records from the "RebateManage" web service in pages, filters them by rebate status
 * through three tabs, and deletes the rows the user checks. Every request goes out with a request
 * id through search or a direct call, and every response comes back to onWebServiceCallBack, which
 * decides by that id whether to replace, append or reload the rows. The rows live in
 * mRebateModelList, which the inner adapter reads directly on each call. Each row's JSON object
 * also carries two added keys, "checked" and "editFlg", that hold its checkbox state and edit mode
 * between redraws.
 */
package com.ixlevio.merchant.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.ixlevio.merchant.util.StringUtils;
import com.ixlevio.merchant.webservice.WebService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返利申请 Activity
 * 
 */
public class DealerRebatesActivityNew extends BaseActivity {
	// 开始记录编号
	private int mStartNumber;
	// 结束记录编号
	private int mEndNumber;
	/**
	 * The range is 1-based and inclusive; a load-more page runs from the old end plus one up to
	 * that start plus mAddCount, so it holds mAddCount + 1 records.
	 */
	private int mAddCount;
	private WebService mWebService;
	private ListView mLvRebate;

	/**
	 * Compared with each row's "RebateStatus" value and sent as the status filter; an empty string
	 * as the filter selects every status.
	 */
	public static final String STATUS_UNREBATE = "0";
	public static final String STATUS_REBATED = "1";
	private RebateListAdapter mRebatesAdapter = null;
	private List<JSONObject> mRebateModelList = null;
	private boolean editMode = false;
	private String mCurrStatus = "";

	/**
	 * Request 0 resets the range to records 1 to 10, so the first page is loaded as soon as the
	 * screen is built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dealer_rebates_new);
		mStartNumber = 1;
		mEndNumber = 10;
		mAddCount = 5;
		mWebService = new WebService(this, "RebateManage");
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_edit).setOnClickListener(this);
		findViewById(R.id.btn_menu_all).setOnClickListener(this);
		findViewById(R.id.btn_menu_unrebated).setOnClickListener(this);
		findViewById(R.id.btn_menu_rebated).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		mLvRebate = (ListView) findViewById(R.id.lst_rebates);
		mLvRebate.addFooterView(mLoadMoreFooter);
		mLvRebate.setOnScrollListener(this);
		// 设置页面初始化时调用的web service方法
		search(0);
	}

	/**
	 * Request 1 advances the range; starting from 1 to 10 it asks for 11 to 16, then 17 to 22.
	 */
	@Override
	protected void endPositionEvent(int viewId) {
		search(1);
	}

	/**
	 * Reads the current range and status filter at call time, so paging and tab changes must
	 * update those fields before calling. On any exception the map may be incomplete but is still
	 * returned.
	 */
	private Map<String, String> makeSearchParams() {
		Map<String, String> param = new HashMap<String, String>();
		try {
			param.put("strUserId", getLoginUserId());
			param.put("strStartNumber", String.valueOf(mStartNumber));
			param.put("strEndNumber", String.valueOf(mEndNumber));

			// 设置查询条件
			JSONObject query = new JSONObject();
			query.put("RebateStatus", mCurrStatus);
			query.put("StartDate", "");
			query.put("EndDate", "");
			query.put("ShopName", "");

			param.put("strQueryTerms", query.toString());
		} catch (Exception e) {
			showSysErr();
		}
		return param;
	}

	/**
	 * Rows in a response replace the list for requests 0 and 3 and are appended for request 1. An
	 * empty response to a delete (2) or to request 4 resets the range and reloads through request
	 * 3. An empty response to 3 clears the list, and any other empty response marks the footer as
	 * having no more records.
	 */
	@Override
	public void onWebServiceCallBack(int requestId, Object result) {
		try {
			JSONArray dataArray = (JSONArray) result;
			if (dataArray != null && dataArray.length() > 0) {
				List<JSONObject> dataList = new ArrayList<JSONObject>();
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject data = dataArray.getJSONObject(i);
					// Every fetched row starts unchecked, so a reload never carries earlier
					// selections into the delete.
					data.put("checked", false);
					// Rows take the edit mode the screen is in: a reload after a delete keeps their
					// checkboxes, and a tab switch (which leaves edit mode) has none.
					data.put("editFlg", editMode);
					dataList.add(data);
				}
				Intent messageIntent = new Intent();
				messageIntent.putExtra("msg", getString(R.string.txt_msg_req));
				messageIntent.putExtra("msg_info",getString(R.string.txt_info_req));
				switch (requestId) {
				case 0:
					mRebateModelList = dataList;
					mRebatesAdapter = new RebateListAdapter(this);
					mLvRebate.setAdapter(mRebatesAdapter);
					break;
				case 1:
					if (dataList != null && !dataList.isEmpty()) {
						mRebateModelList.addAll(dataList);
						mRebatesAdapter.notifyDataSetChanged();
					}
					break;
				case 10:
					forward(MessageActivity.class, messageIntent);
					break;
				case 3:
					mRebateModelList = dataList;
					// The adapter reads the mRebateModelList field on every call, so replacing the
					// list and notifying is enough, once an adapter exists: an empty first load
					// leaves none.
					if (mRebatesAdapter == null) {
						mRebatesAdapter = new RebateListAdapter(this);
						mLvRebate.setAdapter(mRebatesAdapter);
					} else {
						mRebatesAdapter.notifyDataSetChanged();
					}
					break;
				case 4:
					sendMessage(10, getString(R.string.sms_rebate_request));
					break;
				case 5:
					forward(MessageActivity.class, messageIntent);
					break;
				}
			} else {
				if(requestId == 2 || requestId == 4){
					if(requestId == 4){
						showToast(getString(R.string.msg_info_rebate_request_success));
					}
					//刷新页面
					mStartNumber = 1;
					mEndNumber = 10;
					// A separate WebService instance issues this reload instead of mWebService.
					WebService webService1 = new WebService(this, "RebateManage");
					webService1.call(3, "GetRebateInfoNew", makeSearchParams());
				}else if(requestId == 3){
					mRebateModelList = new ArrayList<JSONObject>();
					if(mRebatesAdapter == null){
						mRebatesAdapter = new RebateListAdapter(this);
						mLvRebate.setAdapter(mRebatesAdapter);
					}else{
						mRebatesAdapter.notifyDataSetChanged();
					}
				}else{
					setLoadMoreFooterStatus(FOOTER_STATUS_NO_MORE);
				}
			}
		} catch (Exception e) {
			showSysErr();
		}
	}

	/**
	 * Requests 0 and 3 both restart at records 1 to 10, and request 1 moves to the next window.
	 * Any other id keeps the current range unchanged.
	 */
	private void search(int requestId) {
		switch (requestId) {
		case 0:
			mStartNumber = 1;
			mEndNumber = 10;
			break;
		case 1:
			mStartNumber = mEndNumber + 1;
			mEndNumber = mStartNumber + mAddCount;
			break;
		case 3:
			mStartNumber = 1;
			mEndNumber = 10;
			break;
		}
		mWebService.call(requestId, "GetRebateInfoNew", makeSearchParams());
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_edit:
			try {
				// Edit mode is entered only when there are rows to mark, and can always be left.
				if (editMode || (mRebateModelList != null && !mRebateModelList.isEmpty())) {
					editMode = !editMode;
					for (JSONObject model : mRebateModelList) {
						model.put("editFlg", editMode);
					}
					findViewById(R.id.ll_delete).setVisibility(editMode?View.VISIBLE:View.GONE);
					((TextView)findViewById(R.id.btn_edit)).setText(editMode?R.string.txt_cancel:R.string.txt_edit);
					// The adapter is not null here: edit mode only starts when the list has rows,
					// and rows are only stored by the callback branches that also create or keep
					// an adapter.
					mRebatesAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				showSysErr();
			}
			break;
		case(R.id.btn_menu_all):
			this.setRebateStatus("");
			break;
		case (R.id.btn_menu_unrebated):
			this.setRebateStatus(STATUS_UNREBATE);
			break;
		case (R.id.btn_menu_rebated):
			this.setRebateStatus(STATUS_REBATED);
			break;
		case(R.id.btn_delete):
			try {
				String rebateTotalIdS = "";
				// Builds a comma-separated id list from the checked rows, walking from the end.
				// With checked ids A then B the string becomes "B,A," and the trailing comma is
				// then cut to "B,A". If nothing is checked, no request is sent.
				for(int i = mRebateModelList.size()-1; i >= 0; i--){
					JSONObject model = mRebateModelList.get(i);
					if(model.getBoolean("checked")){
						rebateTotalIdS += (model.getString("RebateTotalId") + ",");
					}
				}
				if(!StringUtils.isNull(rebateTotalIdS))
					rebateTotalIdS = rebateTotalIdS.substring(0, rebateTotalIdS.length()-1);
				else
					break;
				Map<String, String> params = new HashMap<String, String>();
				params.put("strRebateTotalIdS", rebateTotalIdS);
				params.put("strLoginfo", getLogInfo("返利查询"));
				mWebService.call(2, "DeleteTotalRebateinfo", params);
			} catch (Exception e) {
				showSysErr();
			}
			break;
		}
	}
	
	/**
	 * 设置返利状态
	 * @param status 返利状态
	 */
	private void setRebateStatus(String status){
		mCurrStatus = status;
		if(editMode){
			editMode = false;
			findViewById(R.id.ll_delete).setVisibility(View.GONE);
			((TextView)findViewById(R.id.btn_edit)).setText(R.string.txt_edit);
		}
		((TextView)findViewById(R.id.txt_menu_all)).setTextColor(getResources().getColor(StringUtils.isNull(status)?R.color.bg_title:R.color.btn_text));
		findViewById(R.id.line_bottom_all).setVisibility(StringUtils.isNull(status)?View.VISIBLE:View.INVISIBLE);
		((TextView)findViewById(R.id.txt_menu_unrebated)).setTextColor(getResources().getColor(STATUS_UNREBATE.equals(status)?R.color.bg_title:R.color.btn_text));
		findViewById(R.id.line_bottom_unrebated).setVisibility(STATUS_UNREBATE.equals(status)?View.VISIBLE:View.INVISIBLE);
		((TextView)findViewById(R.id.txt_menu_rebated)).setTextColor(getResources().getColor(STATUS_REBATED.equals(status)?R.color.bg_title:R.color.btn_text));
		findViewById(R.id.line_bottom_rebated).setVisibility(STATUS_REBATED.equals(status)?View.VISIBLE:View.INVISIBLE);
		search(3);
	}
	
	class RebateListAdapter extends BaseAdapter{
		private final Context mContext;
		public RebateListAdapter(Context context){
			mContext = context;
		}
		public int getCount() {
			return mRebateModelList.size();
		}

		public Object getItem(int i) {
			// Returns the position itself rather than the row's JSON object.
			return i;
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * Builds a fresh row view on every call and ignores the recycled view. Checkbox state
		 * survives scrolling because the listener writes it back into the shared JSON object,
		 * which the delete button reads.
		 */
		public View getView(int i, View view, ViewGroup viewList) {
			final JSONObject model = mRebateModelList.get(i);
			RebateListItem rebateListItem = new RebateListItem(mContext, model);
			try {
				// setStatus must run before setEditFlg, because setEditFlg decides checkbox
				// visibility from the status it stores.
				rebateListItem.setStatus(model.getString("RebateStatus"));
				rebateListItem.setAccount(model.getString("RebateAmount"));
				rebateListItem.setDate(model.getString("ApplyTime") + "  返利时间：" + model.getString("RebateTime"));
				rebateListItem.setEditFlg(model.getBoolean("editFlg"));
				CheckBox chkEdit = ((CheckBox)rebateListItem.findViewById(R.id.chk_edit));
				chkEdit.setChecked(model.getBoolean("checked"));
				chkEdit.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						try {
							model.put("checked", isChecked);
						} catch (JSONException e) {
							showSysErr();
						}
					}
				});
				// Each row is a quarter of the list's measured height, so four rows fill the list.
				// The height is 0 if the list has not been measured yet.
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, viewList.getMeasuredHeight()/4);
				rebateListItem.setLayoutParams(layoutParams);
			} catch (Exception e) {
				showSysErr();
			}
			return rebateListItem;
		}
	}


	class RebateListItem extends LinearLayout {
		private String status;
	    public RebateListItem(Context context, JSONObject data) {
			super(context);
			inflate(getContext(), R.layout.item_rebate_search, this);
	    }
	    
	    /**
	     * A status other than the two constants hides the whole row.
	     */
	    public void setStatus(String status) {
	    	this.status = status;
	    	if(STATUS_UNREBATE.equals(status)){
        		((TextView)findViewById(R.id.txt_rebate_status)).setText(R.string.menu_unrebated);
	    		((TextView)findViewById(R.id.txt_rebate_status)).setTextColor(Color.argb(255, 254, 130, 8));//FE8208
	    	}else if(STATUS_REBATED.equals(status)){
	    		((TextView)findViewById(R.id.txt_rebate_status)).setText(R.string.menu_rebated);
        		((TextView)findViewById(R.id.txt_rebate_status)).setTextColor(Color.argb(255, 206, 206, 206));//CECECE
	    	}else{
	    		this.setVisibility(View.GONE);
	    	}
	    }
	    
	    /**
	     * Formats with grouping and two decimals: "1234.5" becomes "1,234.50" and "0.5" becomes
	     * ".50". Text that is not a number throws, and getView catches it.
	     */
	    public void setAccount(String account) {
	    	if(account != null && !"".equals(account)){
	    		double dbAccount = Double.parseDouble(account);
	    		DecimalFormat df = new DecimalFormat("#,###,###,###.00");
	    		((TextView)findViewById(R.id.txt_rebate_account)).setText(df.format(dbAccount));
	    	}
	    }
	    
	    public void setDate(String date) {
	    	((TextView)findViewById(R.id.txt_rebate_date)).setText(date);
	    }
	    
	    /**
	     * In edit mode only rebated rows show a checkbox, and unrebated rows keep its space empty
	     * so the columns stay aligned. Outside edit mode the checkbox takes no space.
	     */
	    public void setEditFlg(boolean isDelete) {
	    	if(isDelete){
	    		if(STATUS_REBATED.equals(status)){
		    		findViewById(R.id.chk_edit).setVisibility(View.VISIBLE);
		    	}else{
		    		findViewById(R.id.chk_edit).setVisibility(View.INVISIBLE);
		    	}
	    	}else{
    			findViewById(R.id.chk_edit).setVisibility(View.GONE);
	    	}
	    }
	}
}
