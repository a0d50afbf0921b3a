/*
 * Lists the comments that the user held in the application's user map has written, fetched page by
 * page from the server and shown in an XListView. onCreate runs initView and the first fetch
 * through a BaseThread, then builds the list in setView once that step has finished. getDataString
 * returns the JSON payload and initData parses it into the shared data list, also replacing
 * pageNow and pageCount from the response. Pull-to-refresh and load-more repeat that fetch and
 * copy data into the adapter's own list. Tapping a row opens the commented news item in
 * FishNewsDetailActivity.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.common.BaseThread;
import com.hi.fish.common.BaseThread.DoInBackground;
import com.hi.fish.common.BaseThread.OnPostExecute;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.ImageLoader;
import com.hi.fish.util.ImageLoader.BitmapCallback;
import com.hi.fish.util.SharedPreferencesUtil;
import com.hi.fish.util.StringUtil;
import com.hi.fish.view.XListView;
import com.hi.fish.view.XListView.IXListViewListener;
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

public class FishMyCommentActivity extends BaseActivity {
	private Activity activity = this;
	private CustomApplication application;
	private XListView listView;
	private CustomAdapter adapter;
	/**
	 * Staging list filled by initData on the background step; the adapter copies it into its own
	 * mList, so clearing this list never empties rows already shown.
	 */
	private List<Map<String, String>> data;
	/**
	 * 当前页数
	 */
	private String pageNow = "0";
	/**
	 * 总页数
	 */
	private String pageCount = "1";
	/**
	 * 本地缓存imageLoader
	 */
	private ImageLoader imageLoader = new ImageLoader();

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tag doubles as the log tag and as the prefix of the saved refresh-time key.
		tag = "FishMyCommentActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hi_my_comment);

		// userInfo must hold "id" before any fetch, because getDataString posts it as user.id.
		userInfo = application.getUserMap();

		handler.showProgressDialog("正在获取数据...", true);
		BaseThread baseThread = new BaseThread(handler,
				new DoInBackground() {
					@Override
					public Object doInBackground(Object... params) {
						initView();
						String result = getDataString(0, pageNow);
						initData(result);
						return null;
					}
				});
		baseThread.setOnPostExecute(new OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				// setView relies on listView and data having been set by the background step, so
				// it runs only in the post-execute callback.
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	private void initView() {
		listView = (XListView) findViewById(R.id.listView);

		ImageButton backButton = (ImageButton) findViewById(R.id.backImageButton);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * 设置view
	 */
	private void setView() {
		try {
			initListView(data);
			// Load-more stays enabled only when the server reports more than one page; for example
			// pageCount "1" turns it off, overriding the true set in initListView.
			if (Integer.parseInt(pageCount) > 1) {
				listView.setPullLoadEnable(true);
			} else {
				listView.setPullLoadEnable(false);
			}
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}

	/**
	 * <pre>
	 * 获取网络数据
	 * </pre>
	 * 
	 * @param type
	 *            -1:不检查网络状态
	 * @param pageNow
	 *            页码
	 * @return 服务器返回的msg，失败时为null
	 */
	@SuppressWarnings("unchecked")
	private String getDataString(int type, String pageNow) {
		try {
			// Type -1 skips the connectivity check; refresh and load-more pass it because their
			// listeners have already checked the network.
			if (type != -1) {
				boolean netWorkStatus = ConnectUtil
						.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return null;
				}
			}
			String result = ConnectUtil.getDataFromServerByPost(
					"WapNews_findCommectByUser", new String[] { "pageNow",
							"user.id" }, new String[] { pageNow,
							userInfo.get("id") });

			// Blank bodies and HTML pages are turned into null before parsing, so such a response
			// ends in the catch block, and every failure returns null.
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}
			JSONObject object = new JSONObject(result);
			// Only a status of exactly "Success" yields the "msg" string, which initData parses as
			// a further JSON object.
			if (object.get("status") == null
					|| !"Success".equals(object.getString("status"))) {
				return null;
			}
			return object.getString("msg");
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
			return null;
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData(String result) {
		if (data == null) {
			data = new ArrayList<Map<String, String>>();
		}
		try {
			// Null or empty input adds nothing and leaves pageNow and pageCount unchanged.
			if (result == null || "".equals(result)) {
			} else {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject != null) {
					JSONArray jsonArray = jsonObject
							.getJSONArray("commentArray");
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject comment = jsonArray.getJSONObject(i);
							if (comment != null) {
								// getString throws when any of these nine keys is missing, which
								// jumps to the toast; rows already added from earlier array items
								// stay in data.
								Map<String, String> map = new HashMap<String, String>();
								map.put("id", comment.getString("id"));
								map.put("content",
										comment.getString("content"));
								map.put("createDate",
										comment.getString("createDate"));
								map.put("newsCategoryId",
										comment.getString("newsCategoryId"));
								map.put("newsId", comment.getString("newsId"));
								map.put("newsTitle",
										comment.getString("newsTitle"));
								map.put("userId", comment.getString("userId"));
								map.put("userName",
										comment.getString("userName"));
								map.put("userHeadPath",
										comment.getString("userHeadPath"));
								data.add(map);
							}
						}
					}
					// The paging values come from the server as strings and are compared as
					// strings later in onLoadMore.
					pageNow = jsonObject.getString("pageNow");
					pageCount = jsonObject.getString("pageCount");
				}
			}
			Log.i(tag, msg);
		} catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}

	/**
	 * 初始化listView
	 */
	private void initListView(final List<Map<String, String>> listData) {
		// A new adapter is built every time, so calling this again drops earlier rows instead of
		// duplicating them.
		adapter = new CustomAdapter();
		adapter.appendToList(listData);

		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// Shows the time stored by stopLoadAdapter under the same tag-based key.
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag+"_RefreshDate", activity));
		listView.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				boolean netWorkStatus = ConnectUtil
						.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread baseThread = new BaseThread(handler,
							new DoInBackground() {
								@Override
								public Object doInBackground(Object... params) {
									SystemClock.sleep(1000);
									// Refresh clears the staging list and resets pageNow to "0",
									// so the first page is requested again.
									if (data != null) {
										data.clear();
									}
									pageNow = "0";
									String resultData = getDataString(-1,
											pageNow);
									initData(resultData);
									return null;
								}
							});
					baseThread.setOnPostExecute(new OnPostExecute() {
						@Override
						public void onPostExecute(Object result) {
							// The adapter list is emptied before appending, so the refreshed first
							// page replaces all earlier pages.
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

			@Override
			public void onLoadMore() {
				boolean netWorkStatus = ConnectUtil
						.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread baseThread = new BaseThread(handler,
							new DoInBackground() {
								@Override
								public Object doInBackground(Object... params) {
									// 界面停留一秒
									SystemClock.sleep(1000);
									// Clearing data here means only the newly fetched page is
									// appended to the adapter, after the rows already shown.
									if (data != null) {
										data.clear();
									}
									String resultFlag = null;
									// When the stored page equals the page count, no request is
									// made; for example pageNow "3" and pageCount "3" gives
									// "lastData" and appends nothing.
									if (pageNow.equals(pageCount)) {
										// 已经是最后一页
										handler.sendToastMessage("这是最后一页");
										resultFlag = "lastData";
									} else {
										String resultData = getDataString(-1,
												pageNow);
										initData(resultData);
										// initData has just replaced pageNow, so this second check
										// catches the page that turns out to be the last one.
										if (pageNow.equals(pageCount)) {
											// 加载完成之后我们判断是否是最后一页
											handler.sendToastMessage("这是最后一页");
											resultFlag = "Success_lastData";
										} else {
											resultFlag = "Success";
										}
									}
									return resultFlag;
								}
							});
					baseThread.setOnPostExecute(new OnPostExecute() {
						@Override
						public void onPostExecute(Object result) {
							// The result flag is not read here; the new page is appended and the
							// refresh state reset in every case.
							adapter.appendToList(data);
							stopLoadAdapter();
						}
					});
					baseThread.start();
				}
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position is shifted down by one and clamped at 0; position 1 maps to
				// the first comment, and position 0 also maps to it.
				position = position - 1;
				if (position < 0) {
					position = 0;
				}
				// 获取对象
				Map<String, String> map = adapter.mList.get(position);
				if (map == null || map.get("id") == null) {
					return;
				}

				// 评论所属新闻的类别id，默认图标为渔汛
				String newsCategoryId = map.get("newsCategoryId");
				// An id matching none of the three known categories keeps the generic title with
				// the YuXun icon.
				String newsCategoryName = "新闻详情";
				int newsCategoryIcon = R.drawable.menu_yuxun;
				if (newsCategoryId.equals(CommonUtil.News_Category_Id_YuXun)) {
					newsCategoryName = "渔汛详情";
					newsCategoryIcon = R.drawable.menu_yuxun;
				} else if (newsCategoryId
						.equals(CommonUtil.News_Category_Id_ZhuangBei)) {
					newsCategoryName = "装备详情";
					newsCategoryIcon = R.drawable.menu_zhuangbei;
				} else if (newsCategoryId
						.equals(CommonUtil.News_Category_Id_JiaoXue)) {
					newsCategoryName = "教学详情";
					newsCategoryIcon = R.drawable.menu_jiaoxue;
				}
				// 跳转界面
				Intent intent = new Intent();
				intent.setClass(activity, FishNewsDetailActivity.class);
				// The detail screen receives the news id, not the comment id.
				intent.putExtra("id", map.get("newsId"));
				intent.putExtra("topTitle", newsCategoryName);
				intent.putExtra("newsCategoryIcon", newsCategoryIcon);
				intent.putExtra("newsCategoryId", newsCategoryId);
				startActivity(intent);
			}
		});
	}

	/**
	 * 停止刷新状态
	 */
	private void stopLoadAdapter() {
		// Both stop calls are made whichever gesture started the load, and the current time is
		// saved and shown as the new refresh time.
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		String refreshTime = format.format(new Date());
		SharedPreferencesUtil.saveData(tag+"_RefreshDate", activity, refreshTime);
		listView.setRefreshTime(refreshTime);
	}

	/**
	 * 从网络加载图片,先从本地缓存取，如果没有就从网络取
	 * 
	 * @param url
	 */
	private void loadImageByList(String url, final ImageView imageView,
			int defaultId) {
		// isExists records whether the default image came from the cache, so the resource is
		// decoded and cached only on a miss.
		Bitmap bitmap = null;
		boolean isExists = false;
		// A null or blank URL goes straight to the default image under the cache key
		// "defaultImage" plus the resource id.
		if (url == null || "".equals(url.trim())) {
			// 加载默认资源
			bitmap = imageLoader.getBitmapFromCache("defaultImage" + defaultId);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				isExists = true;
			}
			if (!isExists) {
				bitmap = BitmapFactory.decodeResource(
						getResources(), defaultId);
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage" + defaultId, bitmap);
			}
		} else {
			// loadImage may return a bitmap at once; if it returns null, the default is shown now
			// and the callback sets the real bitmap when it arrives.
			bitmap = imageLoader.loadImage(url,
					CommonUtil.News_Cache_File_Path, new BitmapCallback() {
						@Override
						public void loadBitmapByFirst(Bitmap bitmap) {
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				bitmap = imageLoader.getBitmapFromCache("defaultImage"
						+ defaultId);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					isExists = true;
				}
				if (!isExists) {
					bitmap = BitmapFactory.decodeResource(
							getResources(), defaultId);
					imageView.setImageBitmap(bitmap);
					imageLoader.addImage2Cache("defaultImage" + defaultId,
							bitmap);
				}
			}
		}
	}

	/**
	 * Keeps its own mList apart from the activity's data, so rows accumulate across loads until
	 * onRefresh clears it.
	 */
	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater mInflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		public List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

		/**
		 * Null input is ignored; any other list is copied in and the view is told to redraw.
		 */
		public void appendToList(List<Map<String, String>> lists) {
			if (lists != null) {
				mList.addAll(lists);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position itself is returned.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomViewHolder holder;
			// Reuses a recycled row by reading its holder from the tag, avoiding repeated
			// inflation and view lookups.
			if (convertView == null) {
				holder = new CustomViewHolder();
				convertView = mInflater.inflate(
						R.layout.hi_my_comment_item, null);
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
				// The row shows the commented news title as its name, the comment text with a
				// prefix, and the raw creation date string.
				holder.nameTextView.setText(map.get("newsTitle"));
				holder.contentTextView.setText("评论："+map.get("content"));
				holder.dateTextView.setText(map.get("createDate"));
				String url = null;
				// The head URL is the configured "url" base plus the relative path, built only
				// when the path is non-empty; otherwise null selects the default user logo.
				if (StringUtil.isNotEmpty(map.get("userHeadPath"))) {
					url = ConfigUtil.getString("url")
							+ map.get("userHeadPath");
				}
				loadImageByList(url, holder.headImageView,
						R.drawable.user_logo_null);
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity and returns true so the key is not handled further.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity.finish();
			return true;// true表示不再往下传递
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The analytics resume and pause calls are paired across the activity's foreground time.
		MobclickAgent.onResume(activity);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
