/*
 * Shows the distributor's home screen: the user's phone as ID, a head portrait, one of three menu
 * groups (home, invoicing, mine) inflated into mGrpMenus, and a new-message badge. onStart
 * inflates the group chosen by the "status" extra, or the home group on a first start without it.
 * It then wires the click listeners and asks the "MessageManage" service for messages. The
 * callback stores the badge state in mHasMsg, and later tab switches in onClick reuse it without
 * asking again. onClick also forwards the menu buttons to other screens.
 */
package com.ixlevio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevio.merchant.DistributorCartNewActivity;
import com.ixlevio.merchant.R;
import com.ixlevio.merchant.util.ScreenManager;
import com.ixlevio.merchant.webservice.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 经销商首页
 */
public class DistributorHomeActivity extends BaseActivity {

	/**
	 * Client for the "MessageManage" service. Its only request here is GetMessageInfo with action
	 * code 0, which is answered in onWebServiceCallBack.
	 */
	private WebService mWebService;

	/**
	 * Badge state from the last GetMessageInfo reply that found a badge view; false until then.
	 * The home and mine tab switches read it to restore the badge after re-inflating, since they
	 * send no new request.
	 */
	private boolean mHasMsg;

	/**
	 * Holds one menu group layout at a time; a child count of zero means no group has been
	 * inflated yet.
	 */
	private LinearLayout mGrpMenus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_distributor_home);

		mWebService = new WebService(this, "MessageManage");

		((TextView) findViewById(R.id.txt_user_id)).setText("ID:" + getLoginPhone());
		setImageFromUrl(getLoginHeadportrait(), R.id.iv_dealer);
		// Only logout is wired here; the tab buttons and menu buttons are wired in onStart,
		// because a group's buttons are new views each time it is inflated.
		findViewById(R.id.btn_logout).setOnClickListener(this);

		mGrpMenus = (LinearLayout) findViewById(R.id.ll_menus);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = getIntent();
		// The "status" extra picks the menu group: "0" home, "1" invoicing, "2" mine. Any other
		// value leaves the current group and tab highlighting untouched. Without the extra, the
		// home group is inflated on the first start, and a later start keeps the group and tab
		// the user chose.
		if (intent.hasExtra("status")) {
			String status = intent.getStringExtra("status");
			if ("0".equals(status)) {
				mGrpMenus.removeAllViews();
				// Passing mGrpMenus as root attaches the inflated group to it, replacing the views
				// just removed.
				LinearLayout.inflate(DistributorHomeActivity.this, R.layout.menu_grp_distributor_home, mGrpMenus);
				// The buttons of a freshly inflated group have no listeners yet.
				addMenuListeners();
				((ImageView) findViewById(R.id.iv_home)).setImageResource(R.drawable.ic_home_selected);
				((TextView) findViewById(R.id.txt_home)).setTextColor(getResources().getColor(R.color.bg_title));
				((ImageView) findViewById(R.id.iv_invoicing)).setImageResource(R.drawable.ic_invoicing);
				((TextView) findViewById(R.id.txt_invoicing)).setTextColor(getResources().getColor(R.color.txt_gray));
				((ImageView) findViewById(R.id.iv_user_info)).setImageResource(R.drawable.ic_mine);
				((TextView) findViewById(R.id.txt_user_info)).setTextColor(getResources().getColor(R.color.txt_gray));
				// This uses the state from the previous reply; the request at the end of this
				// method may change the badge again.
				if (mHasMsg) {
					findViewById(R.id.iv_has_message).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.iv_has_message).setVisibility(View.INVISIBLE);
				}
			} else if ("1".equals(status)) {
				mGrpMenus.removeAllViews();
				LinearLayout.inflate(DistributorHomeActivity.this, R.layout.menu_grp_distributor_invoicing, mGrpMenus);
				addMenuListeners();
				((ImageView) findViewById(R.id.iv_home)).setImageResource(R.drawable.ic_home);
				((TextView) findViewById(R.id.txt_home)).setTextColor(getResources().getColor(R.color.txt_gray));
				((ImageView) findViewById(R.id.iv_invoicing)).setImageResource(R.drawable.ic_invoicing_selected);
				((TextView) findViewById(R.id.txt_invoicing)).setTextColor(getResources().getColor(R.color.bg_title));
				((ImageView) findViewById(R.id.iv_user_info)).setImageResource(R.drawable.ic_mine);
				((TextView) findViewById(R.id.txt_user_info)).setTextColor(getResources().getColor(R.color.txt_gray));
			} else if ("2".equals(status)) {
				mGrpMenus.removeAllViews();
				LinearLayout.inflate(DistributorHomeActivity.this, R.layout.menu_grp_distributor_mine, mGrpMenus);
				addMenuListeners();
				((ImageView) findViewById(R.id.iv_home)).setImageResource(R.drawable.ic_home);
				((TextView) findViewById(R.id.txt_home)).setTextColor(getResources().getColor(R.color.txt_gray));
				((ImageView) findViewById(R.id.iv_invoicing)).setImageResource(R.drawable.ic_invoicing);
				((TextView) findViewById(R.id.txt_invoicing)).setTextColor(getResources().getColor(R.color.txt_gray));
				((ImageView) findViewById(R.id.iv_user_info)).setImageResource(R.drawable.ic_mine_selected);
				((TextView) findViewById(R.id.txt_user_info)).setTextColor(getResources().getColor(R.color.bg_title));
				if (mHasMsg) {
					findViewById(R.id.iv_has_message).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.iv_has_message).setVisibility(View.INVISIBLE);
				}
			}
		} else if (mGrpMenus.getChildCount() == 0) {
			mGrpMenus.removeAllViews();
			// This path changes no tab icons or colours; listeners are attached by the call after
			// this block.
			LinearLayout.inflate(DistributorHomeActivity.this, R.layout.menu_grp_distributor_home, mGrpMenus);
		}

		// Runs on every start, even after a branch above already did it; setOnClickListener
		// replaces the listener, so repeating it is harmless.
		addMenuListeners();
		findViewById(R.id.btn_home).setOnClickListener(this);
		findViewById(R.id.btn_invoicing).setOnClickListener(this);
		findViewById(R.id.btn_user_info).setOnClickListener(this);

		// Asks for message numbers 1 to 10000 for the logged-in user on every start, so returning
		// to this screen refreshes the badge.
		Map<String, String> param = new HashMap<String, String>();
		param.put("strUserId", getLoginUserId());
		param.put("strStartNumber", "1");
		param.put("strEndNumber", "10000");
		mWebService.call(0, "GetMessageInfo", param);
	}

	@Override
	public void onWebServiceCallBack(int action, Object result) {
		switch (action) {
		case 0:
			try {
				// If the current view tree has no badge view, the reply is ignored and mHasMsg
				// keeps its old value.
				if (findViewById(R.id.iv_has_message) == null) {
					break;
				}

				// Casting null is allowed, so a null result reaches the check below.
				JSONArray array = (JSONArray) result;
				if (result == null || array.length() <= 0) {
					// No messages at all: no badge.
					findViewById(R.id.iv_has_message).setVisibility(View.INVISIBLE);
					mHasMsg = false;
					break;
				}

				// Only the first message decides the badge: a MessageStatus other than "2" shows
				// it. For example, [{"MessageStatus":"1"},{"MessageStatus":"2"}] shows it, and
				// [{"MessageStatus":"2"}] hides it.
				JSONObject data = array.getJSONObject(0);
				if (!"2".equals(data.getString("MessageStatus"))) {
					findViewById(R.id.iv_has_message).setVisibility(View.VISIBLE);
					mHasMsg = true;
				} else {
					findViewById(R.id.iv_has_message).setVisibility(View.INVISIBLE);
					mHasMsg = false;
				}
			} catch (Exception e) {
				// Any cast or JSON error, such as a missing MessageStatus, ends here with mHasMsg
				// unchanged.
				showSysErr();
			}

			break;
		}
	}

	/**
	 * Wires every menu button present in the current view tree; ids that the inflated group lacks
	 * return null and are skipped.
	 */
	private void addMenuListeners() {
		if (findViewById(R.id.btn_sales) != null) {
			findViewById(R.id.btn_sales).setOnClickListener(this);
		}

		if (findViewById(R.id.btn_purchase) != null) {
			findViewById(R.id.btn_purchase).setOnClickListener(this);
		}

		if (findViewById(R.id.btn_purchase_detail) != null) {
			findViewById(R.id.btn_purchase_detail).setOnClickListener(this);
		}

		if (findViewById(R.id.btn_inventory) != null) {
			findViewById(R.id.btn_inventory).setOnClickListener(this);
		}

		if (findViewById(R.id.btn_store) != null) {
			findViewById(R.id.btn_store).setOnClickListener(this);
		}

		if (findViewById(R.id.btn_information) != null) {
			findViewById(R.id.btn_information).setOnClickListener(this);
		}

		if (findViewById(R.id.btn_change_password) != null) {
			findViewById(R.id.btn_change_password).setOnClickListener(this);
		}
		
		if (findViewById(R.id.btn_menu_rebate) != null) {
			findViewById(R.id.btn_menu_rebate).setOnClickListener(this);
		}

		if (findViewById(R.id.btn_cart) != null) {
			findViewById(R.id.btn_cart).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_logout:
			forward(LoginActivity.class);
			// Finishing removes this screen, so going back from the login screen doesn't return
			// here.
			finish();
			break;
			
		case R.id.btn_information:
			forward(MessageListActivity.class);
			break;

		case R.id.btn_change_password:
			forward(ChangePassActivity.class);
			break;

		// 下部菜单
		case R.id.btn_home:
			// Does the same as status "0" in onStart, minus the request.
			mGrpMenus.removeAllViews();
			LinearLayout.inflate(DistributorHomeActivity.this, R.layout.menu_grp_distributor_home, mGrpMenus);
			addMenuListeners();
			((ImageView) findViewById(R.id.iv_home)).setImageResource(R.drawable.ic_home_selected);
			((TextView) findViewById(R.id.txt_home)).setTextColor(getResources().getColor(R.color.bg_title));
			((ImageView) findViewById(R.id.iv_invoicing)).setImageResource(R.drawable.ic_invoicing);
			((TextView) findViewById(R.id.txt_invoicing)).setTextColor(getResources().getColor(R.color.txt_gray));
			((ImageView) findViewById(R.id.iv_user_info)).setImageResource(R.drawable.ic_mine);
			((TextView) findViewById(R.id.txt_user_info)).setTextColor(getResources().getColor(R.color.txt_gray));
			if (mHasMsg) {
				findViewById(R.id.iv_has_message).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.iv_has_message).setVisibility(View.INVISIBLE);
			}
			break;

		case R.id.btn_invoicing:
			// Unlike home and mine, this branch leaves the badge visibility as it is.
			mGrpMenus.removeAllViews();
			LinearLayout.inflate(DistributorHomeActivity.this, R.layout.menu_grp_distributor_invoicing, mGrpMenus);
			addMenuListeners();
			((ImageView) findViewById(R.id.iv_home)).setImageResource(R.drawable.ic_home);
			((TextView) findViewById(R.id.txt_home)).setTextColor(getResources().getColor(R.color.txt_gray));
			((ImageView) findViewById(R.id.iv_invoicing)).setImageResource(R.drawable.ic_invoicing_selected);
			((TextView) findViewById(R.id.txt_invoicing)).setTextColor(getResources().getColor(R.color.bg_title));
			((ImageView) findViewById(R.id.iv_user_info)).setImageResource(R.drawable.ic_mine);
			((TextView) findViewById(R.id.txt_user_info)).setTextColor(getResources().getColor(R.color.txt_gray));
			break;

		case R.id.btn_user_info:
			mGrpMenus.removeAllViews();
			LinearLayout.inflate(DistributorHomeActivity.this, R.layout.menu_grp_distributor_mine, mGrpMenus);
			addMenuListeners();
			((ImageView) findViewById(R.id.iv_home)).setImageResource(R.drawable.ic_home);
			((TextView) findViewById(R.id.txt_home)).setTextColor(getResources().getColor(R.color.txt_gray));
			((ImageView) findViewById(R.id.iv_invoicing)).setImageResource(R.drawable.ic_invoicing);
			((TextView) findViewById(R.id.txt_invoicing)).setTextColor(getResources().getColor(R.color.txt_gray));
			((ImageView) findViewById(R.id.iv_user_info)).setImageResource(R.drawable.ic_mine_selected);
			((TextView) findViewById(R.id.txt_user_info)).setTextColor(getResources().getColor(R.color.bg_title));
			if (mHasMsg) {
				findViewById(R.id.iv_has_message).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.iv_has_message).setVisibility(View.INVISIBLE);
			}
			break;

		// 销售管理
		case R.id.btn_sales:
			forward(DistributorSaleListActivity.class);
			// Besides forwarding, sales is the only entry that passes this activity to
			// ScreenManager.popActivity.
			ScreenManager.getScreenManager().popActivity(this);
			break;

		// 库存管理
		case R.id.btn_inventory:
			forward(DistributorInventoryActivity.class);
			break;

		// 门店管理
		case R.id.btn_store:
			forward(DistributorStoreActivity.class);
			break;

		// 进货
		case R.id.btn_purchase:
			forward(DistributorProductListNewActivity.class);
			break;

		// 进货单
		case R.id.btn_purchase_detail:
			forward(DistributorOrderListActivity.class);
			break;
			
		case R.id.btn_cart:
			forward(DistributorCartNewActivity.class);
			break;
			
		case R.id.btn_menu_rebate:
			forward(DealerRebatesActivityNew.class);
			break;
		}
	}

}
