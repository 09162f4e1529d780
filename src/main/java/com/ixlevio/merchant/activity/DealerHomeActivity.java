/*
 * Dealer home screen. It shows the logged-in phone as the ID along with the stored avatar, and
 * routes six buttons to other screens. On creation it requests positions 1 to 10000 of the user's
 * messages from MessageManage's GetMessageInfo with cookie 0. The first entry of the reply decides
 * whether the iv_has_message indicator is shown.
 */
package com.ixlevio.merchant.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixlevio.merchant.R;
import com.ixlevio.merchant.webservice.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealerHomeActivity extends BaseActivity {
	
	private WebService mMessageManage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dealer_home);
		mMessageManage = new WebService(this, "MessageManage");
		((TextView) findViewById(R.id.txt_dealer_id)).setText("ID:" + getLoginPhone());
		setImageFromUrl(getLoginHeadportrait(), R.id.iv_dealer);
		findViewById(R.id.btn_logout).setOnClickListener(this);
		findViewById(R.id.btn_rebates).setOnClickListener(this);
		findViewById(R.id.btn_user_info).setOnClickListener(this);
		findViewById(R.id.btn_rebates_info).setOnClickListener(this);
		findViewById(R.id.btn_information).setOnClickListener(this);
		findViewById(R.id.btn_change_password).setOnClickListener(this);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("strUserId", getLoginUserId());
		params.put("strStartNumber", "1");
		params.put("strEndNumber", "10000");
		mMessageManage.call(0, "GetMessageInfo", params);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		// Logout finishes this screen after opening LoginActivity; the other buttons leave it
		// under the new screen.
		case R.id.btn_logout:
			forward(LoginActivity.class);
			finish();
			break;
		case R.id.btn_rebates_info:
			forward(DealerRebatesActivity.class);
			break;
		case R.id.btn_information:
			forward(MessageListActivity.class);
			break;
		case R.id.btn_change_password:
			forward(ChangePassActivity.class);
			break;
		// Opens the same screen as btn_rebates_info.
		case R.id.btn_rebates:
			forward(DealerRebatesActivity.class);
			break;
		case R.id.btn_user_info:
			forward(DealerInformationActivity.class);
			break;
		}
	}
	
	@Override
	public void onWebServiceCallBack(int cookieId, Object result) {
		switch (cookieId) {
		case 0:
			try {
				// A non-array result throws ClassCastException, which is caught below and shows
				// the system error toast. A null or empty list leaves the indicator unchanged.
				JSONArray messageList = (JSONArray) result;
				if (result != null && messageList.length() > 0) {
					// Only the entry at index 0 is checked; any status other than "2" shows the
					// indicator.
					JSONObject message = messageList.getJSONObject(0);
					// 状态"2"为已读
					if(!"2".equals(message.getString("MessageStatus"))){
						findViewById(R.id.iv_has_message).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.iv_has_message).setVisibility(View.INVISIBLE);
					}
				}
			} catch (Exception e) {
				showSysErr();
			}
			break;
		}
	}
}
