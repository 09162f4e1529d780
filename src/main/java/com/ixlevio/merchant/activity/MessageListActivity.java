/*
 * Lists the logged-in user's messages in pages and supports deleting several at once. Each request
 * carries a callback id that onWebServiceCallBack routes: 0 is the first page, 1 the next page
 * when the list reaches the bottom, 2 a delete, 3 the reload after a delete, and 4 marking a
 * message read. Rows are JSONObjects in mMessageModelList, each with "checked" and "editFlg"
 * flags. The adapter reads that list for every row; the row checkboxes, select-all and the edit
 * button write the flags, and delete collects the checked IDs. mSelectedMsgId carries the tapped
 * message from the item click to the callback that opens MessageDetailActivity.
 */
package com.ixlevio.merchant.activity;

import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends BaseActivity {

	private ListView mLvMessage;
	private WebService mWebService;

	private MessageListAdapter mMessagesAdapter = null; // 消息列表的Adapter对象
	private List<JSONObject> mMessageModelList = null; // 消息列表
	private boolean editMode = false; // 编辑模式标志
	/**
	 * These are the range bounds sent as strStartNumber and strEndNumber. search sets them before
	 * each GetMessageInfo request.
	 */
	private int mStartNumber = 1;// 查询的开始结果号
	private int mEndNumber = 10;// 查询的结束结果号
	private String mSelectedMsgId;// 所选择的消息ID
	/**
	 * This is the step for later pages. The next start is the old end plus one, and the end is
	 * that start plus this step, so pages run 1..10, 11..16, 17..22.
	 */
	private int mAddCount = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);

		mWebService = new WebService(this, "MessageManage");

		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		findViewById(R.id.btn_edit).setOnClickListener(this);

		mLvMessage = (ListView) findViewById(R.id.lst_messages);
		mLvMessage.addFooterView(mLoadMoreFooter);
		mLvMessage.setOnScrollListener(this);

		// 全选按钮
		CheckBox chkSelectAll = (CheckBox) findViewById(R.id.chk_select_all);
		// 点击事件的响应，对每个list进行扫描
		chkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					// Only the model flags change here. getView rebuilds each row and reads
					// "checked" back into that row's checkbox.
					for (JSONObject object : mMessageModelList) {
						object.put("checked", isChecked);
					}
					mMessagesAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					showSysErr();
				}
			}
		});

		search(0);
	}

	/**
	 * 滚屏到底部时的响应事件（重写父类方法）
	 */
	@Override
	protected void endPositionEvent(int viewId) {
		// 加载更多消息
		search(1);
	}

	/**
	 * 设定查询参数（作成并返回）
	 * 
	 * @return Rest参数
	 */
	private Map<String, String> makeSearchParams() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("strUserId", getLoginUserId());
		param.put("strStartNumber", String.valueOf(mStartNumber));
		param.put("strEndNumber", String.valueOf(mEndNumber));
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
				// Every record gets a cleared "checked" flag and an "editFlg". The reload after a
				// delete (callback 3) forces edit mode on so the checkboxes stay visible; other
				// replies follow the current editMode.
				List<JSONObject> dataList = new ArrayList<JSONObject>();
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject data = dataArray.getJSONObject(i);
					data.put("checked", false);
					data.put("editFlg", callbackId == 3 ? true : editMode);
					dataList.add(data);
				}
				switch (callbackId) {
				case 0:
					// 初次查询
					mMessageModelList = dataList;

					// 创建消息列表
					mMessagesAdapter = new MessageListAdapter(this);

					// Case 0 replaces the list and builds a new adapter. Later cases only reassign
					// or extend the list and call notifyDataSetChanged.
					mLvMessage.setAdapter(mMessagesAdapter);
					break;
				case 1:
					// 更多消息
					if (dataList != null && !dataList.isEmpty()) {
						mMessageModelList.addAll(dataList);
						mMessagesAdapter.notifyDataSetChanged();
					}
					break;
				case 3:
					// 编辑模式点击编辑重新设定查询结果
					mMessageModelList = dataList;
					mMessagesAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			} else {
				// 删除完成后重新查询
				if (callbackId == 2) {
					// An empty reply to the delete call (2) triggers the reload, which resets the
					// range to 1..10.
					search(3);
				}
				// 消息状态更新后跳转到详细画面
				else if (callbackId == 4) {
					// An empty reply to the status update (4) opens the detail screen for the
					// message the item click stored in mSelectedMsgId.
					Intent intent = new Intent();
					intent.putExtra("MessageId", mSelectedMsgId);
					forward(MessageDetailActivity.class, intent);
				} else if (callbackId == 3) {
					// The reload after a delete found nothing left, so the list is emptied.
					mMessageModelList = new ArrayList<JSONObject>();
					mMessagesAdapter.notifyDataSetChanged();
				} else {
					// Any other empty reply, such as a page past the last message, marks the
					// footer as having no more items.
					setLoadMoreFooterStatus(FOOTER_STATUS_NO_MORE);
				}
			}
		} catch (Exception e) {
			showSysErr();
		}
	}

	/**
	 * 初始化查询
	 */
	private void search(int callbackId) {
		switch (callbackId) {
		// 第一次查询
		case 0:
			mStartNumber = 1;
			mEndNumber = 10;
			break;
		// 加载更多消息
		case 1:
			mStartNumber = mEndNumber + 1;
			mEndNumber = mStartNumber + mAddCount;
			break;
		// 删除消息
		case 3:
			mStartNumber = 1;
			mEndNumber = 10;
			break;
		default:
			break;
		}
		// Callbacks 0, 1 and 3 all use GetMessageInfo. The id only chooses how the range is set
		// and how the reply is merged.
		mWebService.call(callbackId, "GetMessageInfo", makeSearchParams());
	}

	/**
	 * 各画面的点击事件
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		try {
			switch (id) {
			// 返回按钮
			case R.id.btn_return:
				backward();
				break;
			// 编辑按钮
			case R.id.btn_edit:
				// 编辑模式切换
				if (mMessageModelList != null && !mMessageModelList.isEmpty()) {
					// 切换编辑模式
					editMode = !editMode;
					// editMode flips only when rows exist. Each row's editFlg follows it, so
					// getView shows or hides the row checkboxes.
					for (JSONObject model : mMessageModelList) {
						model.put("editFlg", editMode);
					}
					// 切换显示删除按钮
					findViewById(R.id.ll_delete).setVisibility(editMode ? View.VISIBLE : View.GONE);
					// 切换编辑按钮文字
					((TextView) findViewById(R.id.btn_edit)).setText(editMode ? R.string.txt_cancel : R.string.txt_edit);
					// 刷新显示列表，切换编辑隐藏
					mMessagesAdapter.notifyDataSetChanged();
				}
				break;
			// 删除按钮
			case R.id.btn_delete:
				// 删除消息
				String messageIds = "";
				// The loop walks the list from the end, so IDs join in reverse order. Checked rows
				// A, B, C give "C,B,A," before the trailing comma is cut.
				for (int i = mMessageModelList.size() - 1; i >= 0; i--) {
					JSONObject model = mMessageModelList.get(i);
					if (model.getBoolean("checked")) {
						messageIds += model.getString("MessageId") + ",";
					}
				}
				// 排除最后面的,
				if (!StringUtils.isNull(messageIds)) {
					// Drops the last character, which is the comma left after the final ID.
					messageIds = messageIds.substring(0, messageIds.length() - 1);
				}

				// 设定参数
				Map<String, String> params = new HashMap<String, String>();
				params.put("strMessageIds", messageIds);
				params.put("strUserId", getLoginUserId());
				params.put("strLoginfo", getLogInfo("消息列表"));

				// 点击删除，消息被删除
				WebService webService = new WebService(this, "MessageManage");
				// The delete uses callback id 2, and onWebServiceCallBack turns its empty reply
				// into a reload.
				webService.call(2, "DeleteMessageInfo", params);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			showSysErr();
		}
	}

	/**
	 * 消息列表的Adapter
	 */
	class MessageListAdapter extends BaseAdapter {

		private final Context mContext;

		/**
		 * 构造函数
		 * 
		 * @param context
		 *            上下文
		 */
		public MessageListAdapter(Context context) {
			mContext = context;
		}

		/**
		 * 返回消息数量
		 * 
		 * @return 消息数量
		 */
		@Override
		public int getCount() {
			// getCount reads the outer field each time, so reassigning mMessageModelList in the
			// callback is enough for the adapter to see a new list.
			return mMessageModelList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 返回消息列表
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			try {
				// convertView is not reused. Every call builds a new MessageListItem bound to the
				// row's JSONObject, which the checkbox listener and the item click then read and
				// write.
				final JSONObject model = mMessageModelList.get(position);
				MessageListItem messageListItem = new MessageListItem(mContext, model);
				messageListItem.setMessage(model.getString("MessageTitle"));
				messageListItem.setMessageStatus(model.getString("MessageStatus"));
				messageListItem.setDate(model.getString("CreateTime"));
				// 编辑模式
				messageListItem.setEditFlg(model.getBoolean("editFlg"));
				// 编辑复选框
				CheckBox chkEdit = (CheckBox) messageListItem.findViewById(R.id.chk_edit);
				// 初始化checked
				chkEdit.setChecked(model.getBoolean("checked"));
				// 复选框点击事件
				chkEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						try {
							// 设定checked
							model.put("checked", isChecked);
						} catch (JSONException e) {
							showSysErr();
						}
					}
				});
				// Each row takes a seventh of the list's measured height, so a 1400-pixel list
				// gives rows 200 pixels tall.
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight() / 7);
				messageListItem.setLayoutParams(layoutParams);

				view = messageListItem;
			} catch (Exception e) {
				// On failure, the incoming convertView is returned unchanged.
				showSysErr();
			}
			return view;
		}
	}

	/**
	 * 消息列表项画面
	 */
	class MessageListItem extends LinearLayout {
		public MessageListItem(Context context, final JSONObject model) {
			super(context);
			View.inflate(getContext(), R.layout.item_message, this);

			// Status "2" counts as read and opens the detail at once. Any other status first calls
			// UpdateMessageStatus with callback 4, and the empty reply to that call opens the
			// detail.
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						mSelectedMsgId = model.getString("MessageId");
						String status = model.getString("MessageStatus");

						if (!"2".equals(status)) {
							// 设定参数
							Map<String, String> params = new HashMap<String, String>();
							params.put("strMessageIds", mSelectedMsgId);
							params.put("strUserId", getLoginUserId());
							params.put("strLoginfo", getLogInfo("消息列表"));
							// 点击该消息，消息变为已读状态
							mWebService.call(4, "UpdateMessageStatus", params);
						} else {
							// 跳转到详细信息画面
							Intent intent = new Intent();
							// 值传递,在下一个画面获取该值
							intent.putExtra("MessageId", mSelectedMsgId);
							// 画面跳转
							forward(MessageDetailActivity.class, intent);
						}
					} catch (Exception e) {
						showSysErr();
					}
				}
			});
		}

		public void setMessage(String message) {
			((TextView) findViewById(R.id.txt_msg)).setText(message);
		}

		public void setMessageStatus(String status) {
			// Only rows whose status is not "2" turn red; read rows keep the layout's default
			// color.
			if (!"2".equals(status)) {
				// 未读消息，字体变成红色
				((TextView) findViewById(R.id.txt_go)).setTextColor(getResources().getColor(R.color.txt_red));
			}
		}

		public void setDate(String date) {
			// A null or empty date leaves the layout's text as it is.
			if (date != null && !"".equals(date)) {
				((TextView) findViewById(R.id.txt_msg_date)).setText(date);
			}
		}

		/**
		 * isDelete decides whether the row's checkbox is shown.
		 */
		public void setEditFlg(boolean isDelete) {
			if (isDelete) {
				findViewById(R.id.chk_edit).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.chk_edit).setVisibility(View.GONE);
			}
		}
	}

}
