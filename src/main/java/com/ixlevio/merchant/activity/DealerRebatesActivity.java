/*
 * Shows a dealer's rebate records in a paged list filtered by status tab, and lets the dealer
 * request rebates for unrebated records and delete checked rebated ones. Every server call goes
 * through a WebService with a numeric id, and onWebServiceCallBack dispatches on that id. Ids 0
 * and 3 replace the list, 1 appends a page, and an empty answer to a delete (2) or request (4)
 * starts a reload with id 3. mRebateModelList is the shared state: the adapter reads it on every
 * call, and each row object carries local "checked" and "editFlg" keys beside the server fields.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 经销商返利查询
 */
public class DealerRebatesActivity extends BaseActivity {
	/** 未结算 */
	public static final String STATUS_UNACCOUNTED = "0";
	/** 未返利 */
	public static final String STATUS_UNREBATE = "1";
	/** 已申请 */
	public static final String STATUS_REQUEST = "2";
	/** 已返利 */
	public static final String STATUS_REBATED = "3";
	
    private ListView     mLvRebate;
    private WebService   mWebService;
    private RebateListAdapter mRebatesAdapter = null;
	/**
	 * Row objects shared by the adapter, the click handlers and the select-all box; stays null
	 * until a first load returns at least one row.
	 */
	private List<JSONObject> mRebateModelList = null;
	
	// 编辑模式
	private boolean editMode = false;
	// 分页起始编号
	private int mStartNumber = 1;
	// 分页结束编号
	private int mEndNumber = 10;
	// 表示一次查询的记录数量
	private int mAddCount = 5;
	
	/**
	 * Status filter sent as RebateStatus in every query; the empty value belongs to the "all" tab,
	 * the others are the STATUS_ constants.
	 */
	private String mCurrStatus = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dealer_rebates);
        
        // One instance serves the list queries, the deletes and the rebate requests, so results
        // are told apart only by the id passed to call.
        mWebService = new WebService(this, "RebateManage");
        
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
        
        findViewById(R.id.btn_menu_all).setOnClickListener(this);
        findViewById(R.id.btn_menu_unrebated).setOnClickListener(this);
        findViewById(R.id.btn_menu_requested).setOnClickListener(this);
        findViewById(R.id.btn_menu_rebated).setOnClickListener(this);
        
        findViewById(R.id.btn_home).setOnClickListener(this);
        findViewById(R.id.btn_user_info).setOnClickListener(this);
        
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_request_all).setOnClickListener(this);
        
        CheckBox chkSelectAll = (CheckBox)findViewById(R.id.chk_select_all);
        chkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			// Only rebated rows are changed, which matches setEditFlg: those are the only rows
			// whose checkbox is visible in edit mode.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					JSONObject model ;
					
					for (Iterator iterator = mRebateModelList.iterator(); iterator.hasNext();) {
						model = (JSONObject) iterator.next();
						if (STATUS_REBATED.equals(model.getString("RebateStatus"))) {
							model.put("checked", isChecked);
						}
					}
					mRebatesAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					showSysErr();
				}
			}
		});
        
        mLvRebate = (ListView)findViewById(R.id.lst_rebates);
        
        // The footer is added before any adapter is set, as older Android list views require.
        mLvRebate.addFooterView(mLoadMoreFooter);
        mLvRebate.setOnScrollListener(this);
        
        search(0);
    }
    
    @Override
    protected void endPositionEvent(int id) {
    	// Reaching the end of the list asks for the next page, which onWebServiceCallBack appends
    	// under id 1.
    	search(1);
    }
    
    /**
     * Builds the query for GetRebateInfo calls from the current paging bounds and mCurrStatus; the
     * date and shop filters are always sent empty.
     */
    private Map<String, String> makeSearchParams() {
    	Map<String, String> param = new HashMap<String, String>();
    	JSONObject query;
    	try {
    		param.put("strUserId", getLoginUserId());
    		param.put("strStartNumber", String.valueOf(mStartNumber));
    		param.put("strEndNumber", String.valueOf(mEndNumber));
    		
			query = new JSONObject();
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
    
	public void onWebServiceCallBack(int id, Object result) {
		try {
			// A result that is not a JSONArray throws ClassCastException here and ends in
			// showSysErr.
			JSONArray dataArray = (JSONArray)result;
			if (dataArray != null && dataArray.length() > 0) {
				JSONObject data;
				List<JSONObject> dataList = new ArrayList<JSONObject>();
				for (int i = 0; i < dataArray.length(); i++) {
					data = dataArray.getJSONObject(i);
					// Every loaded row starts unchecked, so a reload drops any earlier selection.
					data.put("checked", false);
					// Rows take the edit mode the screen is in: a reload after a delete keeps their
					// checkboxes, and a tab switch (which leaves edit mode) has none.
					data.put("editFlg", editMode);
					dataList.add(data);
				}
				
				Intent messageIntent = new Intent();
				messageIntent.putExtra("msg", getString(R.string.txt_msg_req));
				messageIntent.putExtra("msg_info", getString(R.string.txt_info_req));
				
				// Ids match the calls: 0 first load, 1 next page, 2 delete, 3 reload after a tab
				// switch, delete or request, 4 rebate request.
				switch(id) {
				case 0:
					// A first load replaces the list and builds the adapter; if this answer is
					// empty the adapter stays unset.
					mRebateModelList = dataList;
					mRebatesAdapter = new RebateListAdapter(this);
					mLvRebate.setAdapter(mRebatesAdapter);
					break;
					
				case 1:
					if (dataList == null || dataList.isEmpty()) {
						break;
					}
					mRebateModelList.addAll(dataList);
					mRebatesAdapter.notifyDataSetChanged();
					break;
					
				case 3:
					mRebateModelList = dataList;
					// The adapter reads mRebateModelList on every call, so swapping the list and
					// notifying is enough to redraw, once an adapter exists: an empty first load
					// leaves none.
					if (mRebatesAdapter == null) {
						mRebatesAdapter = new RebateListAdapter(this);
						mLvRebate.setAdapter(mRebatesAdapter);
					} else {
						mRebatesAdapter.notifyDataSetChanged();
					}
					break;
				case 4:
					// A request answer that has rows is followed by a message call with id 10,
					// whose result this method forwards to MessageActivity.
					this.sendMessage(10, getString(R.string.sms_rebate_request));
					break;
				case 5:
				case 10:
					forward(MessageActivity.class, messageIntent);
					break;
				}
			} else {
				
				// An empty answer to a delete or request is taken as done, and the list is
				// reloaded from its first page under the current filter.
				if (id == 2 || id == 4) {
					if (id == 4) {
						this.showToast(this.getString(R.string.msg_info_rebate_request_success));
					}
					mStartNumber = 1;
					mEndNumber = 10;
					WebService webService = new WebService(this, "RebateManage");
					webService.call(3, "GetRebateInfo", makeSearchParams());
					
				} else if (id == 3) {
					// An empty reload still needs an empty list and adapter so the old rows
					// disappear.
					mRebateModelList = new ArrayList<JSONObject>();
					if (mRebatesAdapter == null) {
						mRebatesAdapter = new RebateListAdapter(this);
						mLvRebate.setAdapter(mRebatesAdapter);
					} else {
						mRebatesAdapter.notifyDataSetChanged();
					}
				} else {
					// When a first or next page comes back empty, the load-more footer is set to
					// "no more".
					setLoadMoreFooterStatus(FOOTER_STATUS_NO_MORE);
				}
			}
		} catch (Exception e) {
			showSysErr();
		}
	}
	
	/**
	 * 查询返利信息的webservice call
	 * @param searchType 0:首次查询 1:加载更多 3:切换状态后重新查询
	 */
	private void search(int searchType) {
		
		switch(searchType) {
		case 0:
			mStartNumber = 1;
			mEndNumber = 10;
			break;
		case 1 :
			// Page bounds advance from the last end: 1..10 at first, then 11..16, then 17..22,
			// since mAddCount is added to the new start.
			mStartNumber = mEndNumber + 1;
			mEndNumber = mStartNumber + mAddCount;
			break;
		case 3:
			mStartNumber = 1;
			mEndNumber = 10;
			break;
		}
		
		// Every list query reports back under its searchType, so the callback knows whether to
		// replace or append.
		mWebService.call(searchType, "GetRebateInfoNew", makeSearchParams());
	}

	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_user_info:
			forward(DealerInformationActivity.class);
			finish();
			break;
		case R.id.btn_edit:
			try {
				// Edit mode cannot be entered while the list is empty or not loaded yet, but can
				// always be left.
				if (!editMode && (mRebateModelList == null || mRebateModelList.isEmpty())) {
					break;
				}
				editMode = !editMode;
				
				for (Iterator iterator = mRebateModelList.iterator(); iterator.hasNext();) {
					JSONObject model = (JSONObject) iterator.next();
					model.put("editFlg", editMode);
				}
				
				// Edit mode swaps the status tab bar for the delete bar; setRebateStatus undoes
				// this when a tab is chosen.
				findViewById(R.id.ll_tab_bar).setVisibility(editMode ? View.GONE : View.VISIBLE);
				findViewById(R.id.ll_delete).setVisibility(editMode ? View.VISIBLE : View.GONE);
				((TextView)findViewById(R.id.btn_edit)).setText(editMode ? R.string.txt_cancel : R.string.txt_edit);
				
				mRebatesAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				showSysErr();
			}
			break;
		case R.id.btn_menu_all:
			setRebateStatus("");
			break;
		case R.id.btn_menu_unrebated:
			setRebateStatus(STATUS_UNREBATE);
			break;
		case R.id.btn_menu_requested:
			setRebateStatus(STATUS_REQUEST);
			break;
		case R.id.btn_menu_rebated:
			setRebateStatus(STATUS_REBATED);
			break;
		case R.id.btn_request_all:
			try {
				if (mRebateModelList == null || mRebateModelList.isEmpty()) {
					break;
				}
				
				String rebateTotalIdS = "";
				JSONObject model;
				// Collects the ids of every unrebated row in list order into a comma-separated
				// string, e.g. ids 7 and 9 give "7,9,".
				for (Iterator iterator = mRebateModelList.iterator(); iterator.hasNext();) {
					model = (JSONObject) iterator.next();
					if (STATUS_UNREBATE.equals(model.getString("RebateStatus"))) {
						rebateTotalIdS += model.getString("RebateTotalId") + ",";
					}
				}
				if (!StringUtils.isNull(rebateTotalIdS)) {
					// Only a non-empty id string, as judged by StringUtils.isNull, is trimmed of
					// its trailing comma and sent; otherwise the click does nothing.
					rebateTotalIdS = rebateTotalIdS.substring(0, rebateTotalIdS.length() - 1);
				} else {
					break;
				}
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("strUserId", getLoginUserId());
				params.put("strRebateTotalId", rebateTotalIdS);
				params.put("strLoginfo", getLogInfo("返利查询"));
				// Uses callback id 4, the same path as the per-row request button.
				mWebService.call(4, "SubmitRebateApply", params);
				
			} catch (Exception e) {
				showSysErr();
			}
			break;
		case R.id.btn_home:
			forward(DealerHomeActivity.class);
			finish();
			break;
		case R.id.btn_delete:
			try {
				JSONObject model;
				String rebateTotalIdS = "";
				// Walking backwards puts the ids in reverse list order: checking the first and
				// third of three rows sends their ids third first.
				for(int i = mRebateModelList.size() - 1; i >= 0; i--) {
					model = mRebateModelList.get(i);
					if (model.getBoolean("checked")) {
						rebateTotalIdS += model.getString("RebateTotalId") + ","; 
					}
				}
				if (!StringUtils.isNull(rebateTotalIdS)) {
					rebateTotalIdS = rebateTotalIdS.substring(0, rebateTotalIdS.length() - 1);
				} else {
					break;
				}
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("strRebateTotalIdS", rebateTotalIdS);
				params.put("strLoginfo", getLogInfo("返利查询"));
				// Callback id 2: an empty answer reloads the list through id 3.
				mWebService.call(2, "DeleteTotalRebateinfo", params);
				
			} catch (Exception e) {
				showSysErr();
			}
			break;
		}
	}
	
	/**
	 * Switching tabs leaves edit mode, highlights the chosen tab and reloads from the first page;
	 * the rows' editFlg is refreshed by that reload, since new rows take editMode, now false.
	 */
	private void setRebateStatus(String status) {
		mCurrStatus = status;
		if (editMode) {
			editMode = false;
			findViewById(R.id.ll_tab_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_delete).setVisibility(View.GONE);
			((TextView)findViewById(R.id.btn_edit)).setText(R.string.txt_edit);
		}
		
		((TextView)findViewById(R.id.txt_menu_all)).setTextColor(getResources().getColor(StringUtils.isNull(status) ? R.color.bg_title : R.color.btn_text));
		// Unselected underlines are INVISIBLE, not GONE, so the tabs keep the same height
		// whichever is chosen.
		findViewById(R.id.line_bottom_all).setVisibility(StringUtils.isNull(status) ? View.VISIBLE : View.INVISIBLE);
		((TextView)findViewById(R.id.txt_menu_unrebated)).setTextColor(getResources().getColor(STATUS_UNREBATE.equals(status) ? R.color.bg_title : R.color.btn_text));
		findViewById(R.id.line_bottom_unrebated).setVisibility(STATUS_UNREBATE.equals(status) ? View.VISIBLE : View.INVISIBLE);
		((TextView)findViewById(R.id.txt_menu_requested)).setTextColor(getResources().getColor(STATUS_REQUEST.equals(status) ? R.color.bg_title : R.color.btn_text));
		findViewById(R.id.line_bottom_requested).setVisibility(STATUS_REQUEST.equals(status) ? View.VISIBLE : View.INVISIBLE);
		((TextView)findViewById(R.id.txt_menu_rebated)).setTextColor(getResources().getColor(STATUS_REBATED.equals(status) ? R.color.bg_title : R.color.btn_text));
		findViewById(R.id.line_bottom_rebated).setVisibility(STATUS_REBATED.equals(status) ? View.VISIBLE : View.INVISIBLE);
		
		// The reload comes back under id 3, which also handles an empty first load that left no
		// adapter.
		search(3);
	}
	
	/**
	 * Reads mRebateModelList on every call, so replacing or appending to that list and notifying
	 * is enough to redraw.
	 */
	class RebateListAdapter extends BaseAdapter {
    	private final Context mContext;
		
		public RebateListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return mRebateModelList.size();
		}

		public Object getItem(int index) {
			// Returns the position itself, not the row object; callers needing data read
			// mRebateModelList directly.
			return index;
		}

		public long getItemId(int id) {
			return id;
		}

		public View getView(int index, View view, ViewGroup parent) {
			
			final JSONObject model = mRebateModelList.get(index);
			// A new row view is built for each call and the recycled view is ignored, so no
			// listener or state carries over between rows.
			RebateListItem rebateListItem = new RebateListItem(mContext, model);
			
			try {
				// Status must be set before the edit flag, because setEditFlg reads the status
				// stored here to decide checkbox visibility.
				rebateListItem.setStatus(model.getString("RebateStatus"));
				rebateListItem.setAccount(model.getString("RebateMoney"));
				rebateListItem.setDate(model.getString("Rebateyear") + "-" + model.getString("RebateMonth"));
				rebateListItem.setEditFlg(model.getBoolean("editFlg"));
				
				CheckBox chkEdit = (CheckBox)rebateListItem.findViewById(R.id.chk_edit);
				chkEdit.setChecked(model.getBoolean("checked"));
				// The listener is attached after setChecked, so restoring the saved state does not
				// write back into the model; later taps update "checked" for delete and
				// select-all.
				chkEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						try {
							model.put("checked", isChecked);
						} catch (JSONException e) {
							showSysErr();
						}
					}
				});
				
				// Each row is a quarter of the list's measured height, so about four rows fill the
				// screen, e.g. 800 px gives 200 px rows.
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, parent.getMeasuredHeight() / 4);
				rebateListItem.setLayoutParams(layoutParams);
			} catch (Exception e) {
				showSysErr();
			}
			
			return rebateListItem;
		}
    }
	
	/**
	 * One list row; the view and request buttons capture the row's JSON object, so they act on
	 * that record whenever they are tapped.
	 */
	class RebateListItem extends LinearLayout {
		private String status;
		
		public RebateListItem(Context context, final JSONObject data) {
			super(context);
			View.inflate(getContext(), R.layout.item_rebate_search, this);
			
			findViewById(R.id.btn_view).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						Intent intent = new Intent();
						// Uses the status stored by setStatus, which the adapter calls right after
						// construction and before any tap.
						intent.putExtra("RebateStatus", status);
						intent.putExtra("RebateTotalId", data.getString("RebateTotalId"));
						intent.putExtra("RebateMoney", data.getString("RebateMoney"));
						intent.putExtra("ApplyTime", data.getString("ApplyTime"));
						intent.putExtra("RebateTime", data.getString("RebateTime"));
						forward(DealerRebatesSearchActivity.class, intent);
					} catch (Exception e) {
						showSysErr();
					}
				}
			});
			
			findViewById(R.id.btn_request_rebate).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("strUserId", getLoginUserId());
						params.put("strRebateTotalId", data.getString("RebateTotalId"));
						params.put("strLoginfo", getLogInfo("返利查询"));
						// Requests a rebate for this one record under callback id 4, the same
						// handling as request-all.
						mWebService.call(4, "SubmitRebateApply", params);
					} catch (Exception e) {
						showSysErr();
					}
				}
			});
		}
		
		/**
		 * Chooses which buttons show: unrebated rows can be viewed and requested, requested and
		 * rebated rows only viewed, unaccounted rows neither; btn_proof is hidden in every case.
		 */
		public void setStatus(String status) {
			this.status = status;
			
			if (STATUS_UNREBATE.equals(status)) {
				findViewById(R.id.btn_proof).setVisibility(View.GONE);
				findViewById(R.id.btn_view).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_request_rebate).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.txt_rebate_status)).setText(R.string.menu_unrebated);
				((TextView)findViewById(R.id.txt_rebate_status)).setTextColor(Color.argb(255, 254, 130, 8));
			} else if (STATUS_REQUEST.equals(status)) {
				findViewById(R.id.btn_proof).setVisibility(View.GONE);
				findViewById(R.id.btn_view).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_request_rebate).setVisibility(View.GONE);
				((TextView)findViewById(R.id.txt_rebate_status)).setText(R.string.menu_requested);
				((TextView)findViewById(R.id.txt_rebate_status)).setTextColor(Color.argb(255, 162, 198, 109));
			} else if (STATUS_REBATED.equals(status)) {
				findViewById(R.id.btn_proof).setVisibility(View.GONE);
				findViewById(R.id.btn_view).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_request_rebate).setVisibility(View.GONE);
				((TextView)findViewById(R.id.txt_rebate_status)).setText(R.string.menu_rebated);
				((TextView)findViewById(R.id.txt_rebate_status)).setTextColor(Color.argb(255, 206, 206, 206));
			} else if (STATUS_UNACCOUNTED.equals(status)) {
				findViewById(R.id.btn_proof).setVisibility(View.GONE);
				findViewById(R.id.btn_view).setVisibility(View.GONE);
				findViewById(R.id.btn_request_rebate).setVisibility(View.GONE);
				((TextView)findViewById(R.id.txt_rebate_status)).setText(R.string.menu_unaccounted);
				((TextView)findViewById(R.id.txt_rebate_status)).setTextColor(Color.argb(255, 206, 206, 206));
			} else {
				// An unknown status hides the whole row, though it still counts in the adapter.
				setVisibility(View.GONE);
			}
		}
		
		public void setAccount(String account) {
			if (account == null || "".equals(account)) {
				return;
			}
			// A non-numeric amount throws here; getView catches it, so the date and edit flag of
			// that row are left unset.
			double dbAccount = Double.parseDouble(account);
			// Two decimals with thousands grouping and no forced leading zero: "1234567.5" shows
			// as "1,234,567.50" and "0.5" as ".50".
			DecimalFormat df = new DecimalFormat("#,###,###,###.00");
			((TextView)findViewById(R.id.txt_rebate_account)).setText(df.format(dbAccount) );
			
		}
		
		public void setDate(String date) {
			((TextView)findViewById(R.id.txt_rebate_date)).setText(date);
		}
		
		/**
		 * In edit mode non-rebated rows hide the checkbox as INVISIBLE, keeping its space so all
		 * rows stay aligned; outside edit mode it is GONE.
		 */
		public void setEditFlg(boolean isDelete) {
			if (isDelete) {
				if(STATUS_REBATED.equals(status)) {
					findViewById(R.id.chk_edit).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.chk_edit).setVisibility(View.INVISIBLE);
				}
			} else {
				findViewById(R.id.chk_edit).setVisibility(View.GONE);
			}
		}
	}
}
