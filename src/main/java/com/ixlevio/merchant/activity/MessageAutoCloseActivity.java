/*
 * Shows the same "msg" and "msg_info" extras as MessageActivity, but has no button. It finishes
 * itself 2000 ms after creation through a Handler bound to the main thread, where onCreate runs.
 */
package com.ixlevio.merchant.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.ixlevio.merchant.R;

/**
 * 结果提示，约两秒后自动关闭
 */
public class MessageAutoCloseActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_autoclose);
		((TextView) findViewById(R.id.txt_msg)).setText(getIntent().getStringExtra("msg"));
		((TextView) findViewById(R.id.txt_info)).setText(getIntent().getStringExtra("msg_info"));
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 2000);
	}
}
