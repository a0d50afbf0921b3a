/*
 * Shows the comments for one news item, identified by the "newsId" intent extra, in a
 * pull-to-refresh list, and lets a logged-in user post a new comment. On creation a background
 * BaseThread fetches the first page from the server and parses it into the shared data list and
 * into pageNow and pageCount. Then setView builds the adapter and reveals the hidden layout.
 * Refresh and load-more repeat the same fetch-and-parse cycle on BaseThread and push the results
 * into CustomAdapter in the post-execute callback. Posting goes through saveByThread and save, and
 * a successful post triggers a reload of the list.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.common.BaseHandler;
import com.hi.fish.common.BaseThread;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.ImageLoader;
import com.hi.fish.util.SharedPreferencesUtil;
import com.hi.fish.util.StringUtil;
import com.hi.fish.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FishNewsCommentActivity extends BaseActivity {

	/**
	 * Alias of this, used as the Context inside the anonymous listeners and threads below.
	 */
	private Activity activity = this;
	private CustomApplication application;

	private LinearLayout allLinearLayout;
	private ImageButton backButton;
	private EditText sendEditText;
	private Button sendButton;
	private XListView listView;

	/**
	 * Holds only the comments parsed by the latest fetch. It is written on the background thread
	 * and copied into the adapter in the post-execute callbacks. Refresh and load-more clear it
	 * before fetching, so it never holds more than one response's worth of rows.
	 */
	private List<Map<String, String>> data;
	private CustomAdapter adapter;

	/**
	 * Kept as strings exactly as the server returns them. pageNow is sent back with each request,
	 * and pageCount is parsed as an int only to decide whether pull-to-load is enabled. Load-more
	 * stops when the two strings are equal, e.g. "3" and "3".
	 */
	private String pageNow = "0";
	private String pageCount = "1";

	private ImageLoader imageLoader = new ImageLoader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "FishNewsCommentActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hi_news_comment);

		// userInfo is read again on every send click, so a login done after this point is still
		// picked up.
		userInfo = application.getUserMap();

		allLinearLayout = (LinearLayout) findViewById(R.id.allLinearLayout);
		// Hidden until setView has filled the list and wired the send button.
		allLinearLayout.setVisibility(View.GONE);

		backButton = (ImageButton) findViewById(R.id.backImageButton);
		// The header button shows the icon of the calling category and falls back to menu_yuxun
		// when the extra is absent.
		int newsCategoryIcon = getIntent().getIntExtra("newsCategoryIcon", R.drawable.menu_yuxun);
		backButton.setImageResource(newsCategoryIcon);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				activity.finish();
			}
		});

		handler.showProgressDialog("正在获取数据...", true);
		// initView runs here before the fetch, and setView runs only in the post-execute callback,
		// so sendButton and listView are assigned before setView uses them.
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			public Object doInBackground(Object... arg0) {
				initView();
				String str = getCommentDataString(0, getIntent().getStringExtra("newsId"));
				initCommentData(str);
				return null;
			}
		});
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			public void onPostExecute(Object result) {
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	private void initView() {
		sendEditText = (EditText) findViewById(R.id.sendEditText);
		sendButton = (Button) findViewById(R.id.sendButton);
		listView = (XListView) findViewById(R.id.listView);
	}

	private void setView() {
		try {
			// 添加数据
			initListView(data);
			// With the default pageCount "1" or a single-page answer, pull-to-load stays off,
			// while a pageCount of "3" turns it on. This overrides the true set inside
			// initListView.
			if (Integer.parseInt(pageCount) > 1) {
				listView.setPullLoadEnable(true);
			} else {
				listView.setPullLoadEnable(false);
			}
			sendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					userInfo = application.getUserMap();
					// A user counts as logged in only when the map has a non-empty "id"; otherwise
					// a dialog offers to open UserLoginActivity.
					if (userInfo != null && StringUtil.isNotEmpty(userInfo.get("id"))) {
						String newsId = getIntent().getStringExtra("newsId");
						String userId = userInfo.get("id");
						String content = sendEditText.getText().toString();
						saveByThread(0, newsId, userId, content);
					} else {
						handler.setOnAlertDialogButton(new BaseHandler.OnAlertDialogButton() {
							public void onOkClick(View v) {
								handler.closeAlertDialog();
								// 跳转到登录界面
								Intent intent = new Intent();
								intent.setClass(activity, UserLoginActivity.class);
								startActivityForResult(intent, 0);
							}

							public void onCancelClick(View v) {
								handler.closeAlertDialog();
							}
						});
						handler.showAlertDialog("登录提示", "您尚未登录，是否登录？", "登录", "取消", false);
					}
				}
			});
			allLinearLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}

	/**
	 * Returns the "msg" field of the server reply as a JSON string, or null when the network is
	 * down, the status is not "Success", or anything throws. A type of -1 skips the network check
	 * because refresh and load-more already check it on the main thread before starting their
	 * threads. The current pageNow is sent as the page parameter.
	 */
	private String getCommentDataString(int type, String newsId) {
		String str = null;
		try {
			boolean netWorkStatus = true;
			// type为-1时无需检查网络
			if (type != -1) {
				netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return str;
				}
			}
			String actionName = "WapNews_findCommentByNews";
			String[] names = { "news.id", "pageNow" };
			String[] values = { newsId, pageNow };
			String result = ConnectUtil.getDataFromServerByPost(actionName, names, values);
			// An empty reply, or an HTML page beginning with "<!DOCTYPE", is discarded, and the
			// method then ends up returning null.
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.get("status") != null && ("Success").equals(jsonObject.getString("status"))) {
				str = jsonObject.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getCommentDataString", e);
		}
		return str;
	}

	/**
	 * Appends one map per entry of "commentArray" to data, creating the list on first use, then
	 * updates pageNow and pageCount from the same object. A null or empty string leaves data and
	 * paging unchanged. A parse error shows a toast and keeps whatever rows were added before the
	 * failure.
	 */
	private void initCommentData(String str) {
		try {
			if (data == null) {
				data = new ArrayList<Map<String, String>>();
			}
			if (str != null && !"".equals(str)) {
				JSONObject jsonObject = new JSONObject(str);
				if (jsonObject != null) {
					JSONArray jsonArray = jsonObject.getJSONArray("commentArray");
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject json = jsonArray.getJSONObject(i);
							Map<String, String> map = null;
							if (json != null) {
								map = new HashMap<String, String>();
								map.put("id", json.getString("id"));
								map.put("content", json.getString("content"));
								map.put("createDate", json.getString("createDate"));
								map.put("userId", json.getString("userId"));
								map.put("userName", json.getString("userName"));
								map.put("userHeadPath", json.getString("userHeadPath"));
								data.add(map);
							}
						}
					}
					// Paging fields are updated even when the array is empty, so the next
					// load-more request uses the page the server reported.
					pageNow = jsonObject.getString("pageNow");
					pageCount = jsonObject.getString("pageCount");
				}
			}
		} catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initCommentData", e);
		}
	}

	/**
	 * Builds a fresh adapter on each call and seeds it with listData. The listener set here drives
	 * every later refresh and load-more.
	 */
	private void initListView(List<Map<String, String>> listData) {
		adapter = new CustomAdapter();
		adapter.appendToList(listData);
		listView.setAdapter(adapter);
		// 显示
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// 设置刷新时间
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag + "_RefreshDate", activity));
		listView.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
						public Object doInBackground(Object... arg0) {
							// Pauses briefly before the request, which keeps the pull animation
							// visible.
							SystemClock.sleep(1000);
							if (data != null) {
								data.clear();
							}
							// Resetting pageNow makes the request ask for the first page again.
							pageNow = "0";
							String str = getCommentDataString(-1, getIntent().getStringExtra("newsId"));
							initCommentData(str);
							return null;
						}
					});
					baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
						public void onPostExecute(Object result) {
							// 添加数据
							adapter.mList.clear();
							adapter.appendToList(data);
							stopLoadAdapter();
							if (Integer.parseInt(pageCount) > 1) {
								listView.setPullLoadEnable(true);
							} else {
								listView.setPullLoadEnable(false);
							}
						}
					});
					baseThread.start();
				}
			}

			public void onLoadMore() {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
						public Object doInBackground(Object... arg0) {
							SystemClock.sleep(1000);
							if (data != null) {
								data.clear();
							}
							// 判断是否为最后一页
							String isLast = "Success";
							// Checked before fetching, so no request is made once the last page
							// has been loaded. The returned string ("Success", "lastData" or
							// "Success_lastData") is not read by the post-execute callback.
							if (pageNow.equals(pageCount)) {
								handler.sendToastMessage("这是最后一页");
								isLast = "lastData";
							} else {
								String str = getCommentDataString(-1, getIntent().getStringExtra("newsId"));
								initCommentData(str);
								// 判断是否为最后一页
								if (pageNow.equals(pageCount)) {
									handler.sendToastMessage("这是最后一页");
									isLast = "Success_lastData";
								}
							}
							return isLast;
						}
					});
					baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
						public void onPostExecute(Object result) {
							// 添加数据
							adapter.appendToList(data);
							stopLoadAdapter();
						}
					});
					baseThread.start();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the list header, so positions are shifted by one, and a tap on the
				// header is clamped to the first comment. For example, position 3 opens the user
				// of mList item 2.
				int adapterIndex = position - 1;// 第一项是headView
				if (adapterIndex < 0) {
					adapterIndex = 0;
				}
				Map<String, String> map = adapter.mList.get(adapterIndex);
				if (map != null && map.get("userId") != null) {
					Intent intent = new Intent();
					intent.setClass(activity, UserDetailShowActivity.class);
					intent.putExtra("userId", map.get("userId"));
					startActivity(intent);
				}
			}
		});
	}

	private class CustomAdapter extends BaseAdapter {
		/**
		 * mList is the adapter's own list of rows. It grows only through appendToList, and refresh
		 * clears it directly.
		 */
		private LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

		/**
		 * Null input is ignored; otherwise the rows are appended and the list is told to redraw.
		 */
		public void appendToList(List<Map<String, String>> lists) {
			if (lists == null) {
				return;
			}
			mList.addAll(lists);
			notifyDataSetChanged();
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			CustomViewHolder holder;
			// The row layout is inflated only for a new view, and its child views are cached in
			// the tag for reuse when the view is recycled.
			if (convertView == null) {
				holder = new CustomViewHolder();
				convertView = layoutInflater.inflate(R.layout.hi_yuxun_xiangqing_item, null);
				holder.headImageView = (ImageView) convertView.findViewById(R.id.headImageView);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				holder.contentTextView = (TextView) convertView.findViewById(R.id.contentTextView);
				holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
				convertView.setTag(holder);
			} else {
				holder = (CustomViewHolder) convertView.getTag();
			}
			Map<String, String> map = mList.get(position);
			if (map != null) {
				holder.nameTextView.setText(map.get("userName"));
				holder.contentTextView.setText(map.get("content"));
				holder.dateTextView.setText(map.get("createDate"));
				String headImageUrl = null;
				// Avatar paths are prefixed with the configured "url" base. A missing path leaves
				// the URL null, which makes loadImageByList show the default picture.
				if (StringUtil.isNotEmpty(map.get("userHeadPath"))) {
					headImageUrl = ConfigUtil.getString("url") + map.get("userHeadPath");
				}
				// 加载图片
				loadImageByList(headImageUrl, holder.headImageView, R.drawable.user_logo_null);
			}
			return convertView;
		}
	}

	private static class CustomViewHolder {
		ImageView headImageView;
		TextView nameTextView;
		TextView contentTextView;
		TextView dateTextView;
	}

	/**
	 * Shows a progress dialog and runs save off the main thread. On completion it either clears
	 * the input and reloads the list, or toasts the message that save returned.
	 */
	private void saveByThread(int type, String newsId, String userId, String content) {
		handler.showProgressDialog("正在提交评论...", true);
		// BaseThread passes the trailing arguments back through params. The casts below depend on
		// the order type, newsId, userId, content.
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			public Object doInBackground(Object... params) {
				int type = (Integer) params[0];
				String newsId = (String) params[1];
				String userId = (String) params[2];
				String content = (String) params[3];
				String saveData = save(type, newsId, userId, content);
				return saveData;
			}
		}, type, newsId, userId, content);
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				String str = (String) result;
				handler.closeProgressDialog();
				// save returns either "Success" or a user-facing message, so any other value is
				// shown directly as the error.
				if (("Success").equals(str)) {
					handler.sendToastMessage("评论成功");
					sendEditText.setText("");
					// Scrolls to the top before asking the list to reload, so the reloaded first
					// page is in view.
					listView.setSelection(0);
					// 刷新数据
					listView.loadData(activity);
				} else {
					handler.sendToastMessage(str);
				}
			}
		});
		baseThread.start();
	}

	/**
	 * Posts the comment and returns "Success" when the reply's status is "Success", and the
	 * reply's "error" text otherwise. It returns "评论失败" for an empty or HTML reply or any
	 * exception. A type of -1 skips the network check, as in getCommentDataString.
	 */
	private String save(int type, String newsId, String userId, String content) {
		String str = null;
		try {
			boolean netWorkStatus = true;
			// type为-1时无需检查网络
			if (type != -1) {
				netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					return "您的网络连接失败,请检查您的网络";
				}
			}
			String actionName = "WapNews_saveByComment";
			String[] names = { "comment.news.id", "comment.user.id", "comment.content" };
			String[] values = { newsId, userId, content };
			str = ConnectUtil.getDataFromServerByPost(actionName, names, values);
			if (str == null || "".equals(str.trim()) || str.trim().startsWith("<!DOCTYPE")) {
				return "评论失败";
			}
			JSONObject jsonObject = new JSONObject(str);
			if (jsonObject != null && jsonObject.get("status") != null && ("Success").equals(jsonObject.getString("status"))) {
				str = "Success";
			} else {
				str = jsonObject.getString("error");
			}
		} catch (Exception e) {
			Log.e(tag, msg + "update", e);
			str = "评论失败";
		}
		return str;
	}

	/**
	 * 加载图片
	 * @param url
	 * @param imageView
	 * @param defaultId
	 */
	private void loadImageByList(String url, final ImageView imageView, int defaultId) {
		// 判断url是否为空
		if (url == null || "".equals(url.trim())) {
			// 直接加载默认图片
			boolean isExists = false;
			// The default picture is decoded once per resource id and then reused from the cache
			// under "defaultImage" plus that id.
			Bitmap bitmap = imageLoader.getBitmapFromCache("defaultImage" + defaultId);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				isExists = true;
			}
			if (!isExists) {
				bitmap = BitmapFactory.decodeResource(getResources(), defaultId);
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage" + defaultId, bitmap);
			}
		} else {
			// 显示加载
			Bitmap bitmap = imageLoader.loadImage(url, CommonUtil.News_Cache_File_Path, new ImageLoader.BitmapCallback() {
				@Override
				public void loadBitmapByFirst(Bitmap bitmap) {
					// Called by ImageLoader with the loaded bitmap; a null result keeps whatever
					// picture is already shown.
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			if (bitmap != null) {
				// 如果返回的直接不为空，则图片已经加载进来了，或者是存在的，那么截图就直接显示此图（可能是默认图）
				imageView.setImageBitmap(bitmap);
			} else {
				// 这里是图片不存在图片缓存中
				boolean isExists = false;
				// Uses the same default fallback as the empty-URL branch, shared through the same
				// cache key.
				bitmap = imageLoader.getBitmapFromCache("defaultImage" + defaultId);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					isExists = true;
				}
				if (!isExists) {
					bitmap = BitmapFactory.decodeResource(getResources(), defaultId);
					imageView.setImageBitmap(bitmap);
					imageLoader.addImage2Cache("defaultImage" + defaultId, bitmap);
				}
			}
		}
	}

	/**
	 * 处理回退键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back simply finishes this screen, and other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 停止加载数据
	 */
	private void stopLoadAdapter() {
		// 列表停止更新
		listView.stopRefresh();
		// Both stops are called because this one method ends refresh and load-more alike.
		listView.stopLoadMore();
		// 设置刷新时间
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String dateStr = dateFormat.format(new Date());
		SharedPreferencesUtil.saveData(tag + "_RefreshDate", activity, dateStr);
		listView.setRefreshTime(dateStr);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}

}
