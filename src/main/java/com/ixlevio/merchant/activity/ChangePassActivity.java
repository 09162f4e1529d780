/*
 * Change-password screen. onClick validates the three fields, then posts MD5 hashes of the old and
 * new passwords to UserManage's ChangePassword with cookie 0. A successful reply sends a notice
 * SMS through sendMessage with cookie 1. When that succeeds, the screen opens
 * MessageAutoCloseActivity and finishes; failed replies are handled by
 * BaseActivity.webServiceCallBack.
 */
package com.ixlevio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixlevio.merchant.R;
import com.ixlevio.merchant.util.MD5;
import com.ixlevio.merchant.util.StringUtils;
import com.ixlevio.merchant.webservice.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ChangePassActivity extends BaseActivity {
	private WebService mWebService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pass);
		mWebService = new WebService(this, "UserManage");
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// All three fields are read on every click, including a click on the return button.
		String oldPass =  ((EditText) findViewById(R.id.edt_old_pass)).getText().toString();
		String newPass = ((EditText) findViewById(R.id.edt_new_pass)).getText().toString();
		String confirmPass =  ((EditText) findViewById(R.id.edt_confirm_pass)).getText().toString();
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_ok:
			// form validation
			if (StringUtils.isNull(oldPass)) {
				showToast(getString(R.string.msg_err_oldpass_required));
				break;
			}

			if (StringUtils.isNull(newPass)) {
				showToast(getString(R.string.msg_err_newpass_required));
				break;
			}

			if (StringUtils.isNull(confirmPass)) {
				showToast(getString(R.string.msg_err_confirm_required));
				break;
			}

			// Compares the raw text before hashing, so "abc" against "abd" stops here.
			if (!newPass.equals(confirmPass)) {
				showToast(getString(R.string.msg_err_confirm));
				break;
			}

			Map<String, String> param = new HashMap<String, String>();
			param.put("strUserId", getLoginUserId());
			param.put("strOldPassword", MD5.Md5(oldPass));
			param.put("strNewPassword", MD5.Md5(newPass));
			param.put("strLoginfo", getLogInfo("修改密码"));
			mWebService.call(0, "ChangePassword", param);
			break;
		}
	}

	@Override
	public void onWebServiceCallBack(int cookieId, Object result) throws JSONException {
		// Reached only for Flag "0" replies, so the SMS goes out only after the server accepts the
		// change.
		switch (cookieId) {
		case 0:
			// send message
			sendMessage(1, getString(R.string.sms_pwd_changed));
			break;
		case 1:
			Intent intent = new Intent();
			intent.putExtra("msg", getString(R.string.txt_msg_pass_change));
			intent.putExtra("msg_info", getString(R.string.txt_info_pass_change));
			forward(MessageAutoCloseActivity.class, intent);
			// Finishing removes this form so that going back from the message screen does not
			// return to it.
			this.finish();
			break;
		}
	}
}
