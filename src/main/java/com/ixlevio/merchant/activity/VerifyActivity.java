/*
 * Checks a phone number by SMS code, then resets the password. The security button validates the
 * phone, keeps one six-digit code per phone, and sends it through OtherManage as cookie 0. OK
 * compares the phone and code, then calls onVerified, which a subclass may replace. Here
 * onVerified checks the new password and calls ResetPassword as cookie 1. Its reply sends a
 * confirmation SMS as cookie 2, whose reply opens the auto-closing message screen and finishes.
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

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 找回密码：短信验证码验证手机号后重设密码（注册画面沿用验证部分）
 */
public class VerifyActivity extends BaseActivity {
	private WebService mOtherManage;
	private WebService mUserManage;
	// 已发送的验证码和接收的手机号
	private String mSecurityCode;
	private String mSecurityPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses swap the layout, which must still contain btn_return, btn_security, btn_ok,
		// edt_phone and edt_security.
		setContentView(getLayoutId());
		mOtherManage = new WebService(this, "OtherManage");
		mUserManage = new WebService(this, "UserManage");
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_security).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	protected int getLayoutId() {
		return R.layout.activity_verify;
	}

	@Override
	public void onClick(View v) {
		// Read before the switch, so every button sees the current trimmed phone input.
		String phone = inputOf(R.id.edt_phone);
		switch (v.getId()) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_security:
			if (StringUtils.isNull(phone)) {
				showToast(getString(R.string.msg_err_phone_required));
				break;
			}
			// Exactly 11 digits starting with 1: "13800000000" passes, "1380000" fails.
			if (!phone.matches("1\\d{10}")) {
				showToast(getString(R.string.msg_err_invalid_phone));
				break;
			}
			// 未发送过或手机号变了才生成新的验证码（连点时WebService会丢弃第二次请求）
			if (mSecurityCode == null || !phone.equals(mSecurityPhone)) {
				// nextInt(1000000) yields 0 to 999999, and %06d pads it, e.g. 4217 becomes
				// "004217".
				mSecurityCode = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
				mSecurityPhone = phone;
			}
			// Pressing again for the same phone resends the same code rather than invalidating the
			// first SMS.
			sendSms(0, getString(R.string.msg_info_verify, mSecurityCode));
			break;
		case R.id.btn_ok:
			if (mSecurityCode == null) {
				showToast(getString(R.string.msg_err_verify_unrequest));
				break;
			}
			// Editing the phone after the code was sent fails here too, even when the typed code
			// is correct.
			if (!phone.equals(mSecurityPhone) || !mSecurityCode.equals(inputOf(R.id.edt_security))) {
				showToast(getString(R.string.msg_err_verify_wrong));
				break;
			}
			onVerified(phone);
			break;
		}
	}

	/**
	 * 手机号验证通过后：检查新密码并重设
	 */
	protected void onVerified(String phone) {
		String newPass = inputOf(R.id.edt_new_pass);
		String confirmPass = inputOf(R.id.edt_confirm_pass);
		// Checks run in order: new password present, confirmation present, then equality; only the
		// first failure is shown.
		if (StringUtils.isNull(newPass)) {
			showToast(getString(R.string.msg_err_newpass_required));
		} else if (StringUtils.isNull(confirmPass)) {
			showToast(getString(R.string.msg_err_confirm_required));
		} else if (!newPass.equals(confirmPass)) {
			showToast(getString(R.string.msg_err_confirm));
		} else {
			Map<String, String> param = new HashMap<String, String>();
			param.put("strPhone", phone);
			// Only the MD5 hex of the new password is sent.
			param.put("strNewPassword", MD5.Md5(newPass));
			mUserManage.call(1, "ResetPassword", param);
		}
	}

	@Override
	public void onWebServiceCallBack(int cookieId, Object result) {
		switch (cookieId) {
		case 0:
			showToast(getString(R.string.msg_info_verify_sended));
			break;
		case 1:
			// The confirmation SMS goes to mSecurityPhone, which equals the verified phone at this
			// point.
			sendSms(2, getString(R.string.sms_pwd_reset));
			break;
		case 2:
			Intent intent = new Intent();
			intent.putExtra("msg", getString(R.string.txt_msg_pass_reset));
			intent.putExtra("msg_info", getString(R.string.txt_info_pass_reset));
			forward(MessageAutoCloseActivity.class, intent);
			finish();
			break;
		}
	}

	/**
	 * 给验证中的手机号发短信（未登录，不能用登录手机号）
	 */
	private void sendSms(int cookieId, String msg) {
		Map<String, String> params = new HashMap<String, String>();
		// Uses the phone the code was sent to, not the current input field.
		params.put("strPhone", mSecurityPhone);
		params.put("strMessage", msg);
		mOtherManage.call(cookieId, "SendCheckMessage", params);
	}

	private String inputOf(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}
}
