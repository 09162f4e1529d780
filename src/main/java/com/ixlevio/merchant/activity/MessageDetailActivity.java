/*
 * Shows one message in full. onCreate prepares the WebView and requests the detail with callback
 * id 0. The request sends the message ID that the previous screen put in the intent extra
 * "MessageId". The reply arrives in onWebServiceCallBack, which loads the first record's HTML body
 * into the WebView and its title and creation time into text views. Any click on a registered view
 * goes back.
 */
package com.ixlevio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixlevio.merchant.R;
import com.ixlevio.merchant.webservice.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息详细画面
 */
public class MessageDetailActivity extends BaseActivity {
	
	private WebView mContent;

	private WebService mWebService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);

		mWebService = new WebService(this, "MessageManage");

		findViewById(R.id.btn_return).setOnClickListener(this);

		// The screen width feeds the initial WebView scale below, which setInitialScale takes as a
		// percent. A 1080-pixel-wide display gives (1080 - 40) * 100 / 480 = 216 with integer
		// division.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		mContent = (WebView) findViewById(R.id.wv_message);
		// clearCache
		mContent.clearCache(true);
		// 设定显示比率
		mContent.setInitialScale((dm.widthPixels - 40) * 100 / 480);
		mContent.setVerticalScrollBarEnabled(false);// 无垂直滚动条

		search(0);
	}

	/**
	 * 设定查询参数（作成并返回）
	 * 
	 * @return Rest参数
	 */
	private Map<String, String> makeSearchParams() {
		// 获取前画面传递的消息ID
		Intent intent = getIntent();

		Map<String, String> param = new HashMap<String, String>();
		// getStringExtra returns null when the extra is absent, and that value goes into the map
		// as it is.
		param.put("strMessageId", intent.getStringExtra("MessageId"));

		return param;
	}

	/**
	 * 查询完成后会调此方法（事件处理）
	 * 
	 * @param callbackId
	 *            call呼出时设定的ID
	 * @param result
	 *            查询结果（json格式）
	 */
	@Override
	public void onWebServiceCallBack(int callbackId, Object result) {
		try {
			JSONArray dataArray = (JSONArray) result;
			if (dataArray != null && dataArray.length() > 0) {
				JSONObject data = dataArray.getJSONObject(0);
				switch (callbackId) {
				case 0:
					// 显示消息内容
					String contentText = data.getString("MessageContent");
					// The body is passed as an HTML string. The encoding argument is null, and the
					// charset is given inside the MIME type instead.
					mContent.loadData(contentText, "text/html; charset=UTF-8", null);

					// 标题
					((TextView) findViewById(R.id.txt_title)).setText(data.getString("MessageTitle"));

					// 消息创建时间
					((TextView) findViewById(R.id.txt_time)).setText(data.getString("CreateTime"));

					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			// Catches a result that is not a JSONArray and any missing key, since getString
			// throws. A null or empty array just shows nothing, with no error.
			showSysErr();
		}
	}

	/**
	 * 初始化查询
	 */
	private void search(int callbackId) {
		// 查询详细消息
		mWebService.call(callbackId, "GetMessageDetial", makeSearchParams());
	}

	/**
	 * 各画面的点击事件
	 */
	@Override
	public void onClick(View v) {
		// 任何点击都返回前画面
		backward();
	}
}
