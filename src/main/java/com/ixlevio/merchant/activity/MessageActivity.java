/*
 * Shows the "msg" and "msg_info" extras as title and detail, and returns on any click; only the
 * return button has a listener, so the view id is not checked.
 */
package com.ixlevio.merchant.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixlevio.merchant.R;

/**
 * 结果提示画面
 */
public class MessageActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		findViewById(R.id.btn_return).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_msg)).setText(getIntent().getStringExtra("msg"));
		((TextView) findViewById(R.id.txt_info)).setText(getIntent().getStringExtra("msg_info"));
	}

	@Override
	public void onClick(View v) {
		backward();
	}
}
