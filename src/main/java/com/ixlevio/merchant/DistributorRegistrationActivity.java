/*
 * Reuses the SMS phone check of VerifyActivity with its own layout. Once the code matches, it
 * skips the password reset and opens the merchant application form, passing the verified phone in
 * the "phone" extra.
 */
package com.ixlevio.merchant;

import android.content.Intent;

import com.ixlevio.merchant.activity.VerifyActivity;

/**
 * 注册：与找回密码相同的短信验证，通过后填写商家资料
 */
public class DistributorRegistrationActivity extends VerifyActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_distributor_registration;
	}

	@Override
	protected void onVerified(String phone) {
		Intent intent = new Intent();
		intent.putExtra("phone", phone);
		forward(DistributorApplyNewAccount.class, intent);
		finish();
	}
}
