/*
 * Shared base for the app's screens. onCreate registers each activity with ScreenManager, locks
 * portrait orientation, builds a list footer and creates a WebService bound to "OtherManage".
 * Subclasses override onClick, onWebServiceCallBack and endPositionEvent. webServiceCallBack
 * unwraps the server's Flag/data reply before calling onWebServiceCallBack. Login values come from
 * the "ixlevio" SharedPreferences file, and the footer text is driven by onScrollStateChanged and
 * by failed replies. Subclasses must call super.onCreate first, because mService and
 * mLoadMoreFooter stay null until it runs.
 */
package com.ixlevio.merchant.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevio.merchant.R;
import com.ixlevio.merchant.util.BadgeView;
import com.ixlevio.merchant.util.ScreenManager;
import com.ixlevio.merchant.webservice.WebService;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity implements View.OnClickListener, AbsListView.OnScrollListener {
	protected ScreenManager mScreenManager;

	// 列表底部加载状态
	protected static final String FOOTER_STATUS_LOAD_MORE = "0";
	protected static final String FOOTER_STATUS_LOADING = "1";
	protected static final String FOOTER_STATUS_NO_MORE = "2";

	/**
	 * Created in onCreate and used only by sendMessage; subclasses keep their own WebService
	 * instances for other modules.
	 */
	private WebService mService;
	/**
	 * Holds the inflated list_view_footer layout; setLoadMoreFooterStatus expects pb_loading and
	 * txt_footer inside it.
	 */
	protected LinearLayout mLoadMoreFooter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mScreenManager = ScreenManager.getScreenManager();
		// Registering here lets backward() and exitAllPreActivities reach this activity through
		// the same ScreenManager instance.
		mScreenManager.pushActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mLoadMoreFooter = new LinearLayout(this);
		View.inflate(this, R.layout.list_view_footer, mLoadMoreFooter);
		mService = new WebService(this, "OtherManage");
	}

	protected <T> void forward(Class<T> dest) {
		forward(dest, new Intent());
	}

	protected <T> void forward(Class<T> dest, Intent intent) {
		intent.setClass(this, dest);
		startActivity(intent);
	}

	public int dipToPixels(int dipValue) {
		Resources r = getResources();
		// applyDimension multiplies by the display density and the cast truncates, so 3 dip at
		// density 1.5 gives 4.5, returned as 4.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
		return (int) px;
	}

	protected void backward() {
		ScreenManager.getScreenManager().popActivity(this);
	}

	public void onClick(View v) {
	}

	protected void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	protected void showSysErr() {
		showToast(getString(R.string.msg_system_exception));
	}

	/**
	 * 发送消息
	 * 
	 * @param cookieId
	 * @param msg
	 */
	protected void sendMessage(int cookieId, String msg) {
		Map<String, String> params = new HashMap<String, String>();
		// The message goes to the phone stored at login. The cookieId is passed through unchanged;
		// ChangePassActivity calls this with 1 and handles cookie 1 in its onWebServiceCallBack.
		params.put("strPhone", getLoginPhone());
		params.put("strMessage", msg);
		mService.call(cookieId, "SendCheckMessage", params);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backward();
		}
		// Returns false for the back key after backward(), and for every other key, so no key is
		// reported as consumed here.
		return false;
	}

	protected void exitAllPreActivities(Class<Activity> currentActivity) {
		ScreenManager.getScreenManager().popAllActivityExceptOne(currentActivity);
	}

	public void webServiceCallBack(int cookieId, JSONObject result) throws JSONException {
		// getString throws JSONException when Flag is absent, and that exception propagates to the
		// caller.
		String resultFlag = result.getString("Flag");
		if ("0".equals(resultFlag)) {
			// Only Flag "0" reaches subclasses. A reply without "data" still does, with null as
			// the result, so overrides must handle null.
			onWebServiceCallBack(cookieId, result.has("data") ? result.get("data") : null);
		} else {
			Toast.makeText(this, result.getString("Message"), Toast.LENGTH_SHORT).show();
			// On any other Flag the server's Message is shown and the footer switches to no-more,
			// so a failed page load ends paging.
			setLoadMoreFooterStatus(FOOTER_STATUS_NO_MORE);
		}
	}

	public void onWebServiceCallBack(int cookieId, Object result) throws JSONException {
	}

	/**
	 * 获取登陆用户Id
	 * 
	 * @return
	 */
	public String getLoginUserId() {
		return getIxlevioSharedPreference("user_id");
	}

	/**
	 * 获取登陆用户头像
	 * 
	 * @return
	 */
	public String getLoginHeadportrait() {
		return getIxlevioSharedPreference("headportrait");
	}

	/**
	 * 获取登陆用户手机号
	 * 
	 * @return
	 */
	public String getLoginPhone() {
		return getIxlevioSharedPreference("phone");
	}

	/**
	 * 获取本地存储数据
	 * 
	 * @param key
	 * @return
	 */
	public String getIxlevioSharedPreference(String key) {
		SharedPreferences sp = getSharedPreferences("ixlevio", Context.MODE_PRIVATE);
		// Stays null when the key was never stored, so callers get null rather than an empty
		// string for a missing login value.
		String result = null;
		if (sp != null && sp.contains(key)) {
			result = sp.getString(key, "");
		}
		return result;

	}

	protected void setLoadMoreFooterStatus(String status) {
		// An unrecognised status matches no branch and leaves the footer as it was.
		if (FOOTER_STATUS_LOAD_MORE.equals(status)) {
			mLoadMoreFooter.findViewById(R.id.pb_loading).setVisibility(View.GONE);
			((TextView) mLoadMoreFooter.findViewById(R.id.txt_footer)).setText(R.string.txt_footer_more);
		} else if (FOOTER_STATUS_LOADING.equals(status)) {
			mLoadMoreFooter.findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
			((TextView) mLoadMoreFooter.findViewById(R.id.txt_footer)).setText(R.string.txt_footer_loading);
		} else if (FOOTER_STATUS_NO_MORE.equals(status)) {
			mLoadMoreFooter.findViewById(R.id.pb_loading).setVisibility(View.GONE);
			((TextView) mLoadMoreFooter.findViewById(R.id.txt_footer)).setText(R.string.txt_footer_no_more);
		}
	}

	protected BadgeView getBadgeView(int targetViewId) {
		BadgeView badge = new BadgeView(this);
		badge.setBackground(5, getResources().getColor(R.color.txt_red));
		badge.setTargetView(findViewById(targetViewId));
		badge.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
		badge.setBadgeMargin(0, 0, 10, 0);
		return badge;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 上拉加载更多
		if (scrollState == SCROLL_STATE_IDLE) {
			// Fires only when scrolling stops with the last position visible. With a count of 20,
			// a last visible position of 19 shows the loading footer and calls endPositionEvent
			// with the list's view id.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				setLoadMoreFooterStatus(FOOTER_STATUS_LOADING);
				endPositionEvent(view.getId());
			}
		} else {
			// Any non-idle scroll state resets the footer to the load-more text, even after
			// NO_MORE was set.
			setLoadMoreFooterStatus(FOOTER_STATUS_LOAD_MORE);
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Hook for subclasses to fetch the next page. The default does nothing, so the footer stays in
	 * the loading state.
	 */
	protected void endPositionEvent(int viewId) {
	}

	protected String getIMEI() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String szImei = tm.getDeviceId();
		return szImei;
	}

	/**
	 * 获取日志内容
	 * 
	 * @param operationPage
	 *            操作说明
	 * @return
	 */
	protected String getLogInfo(String operationPage) {
		// If a put fails, the error toast is shown and the fields added so far are still returned
		// as JSON text.
		JSONObject obj = new JSONObject();
		try {
			obj.put("UserId", getLoginUserId());
			obj.put("IpAddress", getIMEI());
			obj.put("OperationSource", "4");
			obj.put("OperationPageAddress", operationPage);
		} catch (Exception e) {
			showSysErr();
		}
		return obj.toString();
	}

	protected void setImageFromUrl(String url, int imgFieldId) {
		ImageView iv = (ImageView) findViewById(imgFieldId);
		setImageFromUrl(url, iv);
	}

	protected void setImageFromUrl(String url, ImageView iv) {
		LoadImageTask task = new LoadImageTask(iv);
		task.execute(url);
	}

	/**
	 * Decodes one bitmap on a background thread in doInBackground, then sets it on the UI thread
	 * in onPostExecute.
	 */
	protected class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

		private ImageView mImageView;

		public LoadImageTask(ImageView iv) {
			mImageView = iv;
		}

		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			try {
				// Only the first argument is used. Any failure, including a null or malformed URL,
				// is swallowed and yields null.
				URL picUrl = new URL(params[0]);
				try (InputStream in = picUrl.openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				}
			} catch (Exception e) {
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			// A null bitmap leaves the ImageView's current image untouched.
			if (result != null) {
				mImageView.setImageBitmap(result);
			}
		}
	}
}
