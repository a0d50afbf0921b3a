/*
 * Shows the signed-in user's events in a pull-to-refresh list that is fetched from the server one
 * page at a time. Server JSON flows through getDataString and then initData into the shared data
 * list of string maps. The adapter copies that list into its own mList, and getView renders each
 * map as a row. Each fetch runs in a BaseThread background step; list and view updates happen in
 * its OnPostExecute callback. Refresh resets paging and replaces the rows, while load-more appends
 * rows; pageNow and pageCount, as returned by the server, decide whether load-more stays enabled.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.fish.common.BaseActivity;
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

public class FishMyEventActivity extends BaseActivity {
	private Activity activity = this;
	private CustomApplication application;
	private XListView listView;
	/**
	 * Holds only the rows from the latest fetch. A background step fills it and the post-execute
	 * step copies it into adapter.mList, so it is cleared before every refresh or load-more.
	 */
	private List<Map<String, String>> data;
	private CustomAdapter adapter;
	private ImageLoader imageLoader = new ImageLoader();
	/**
	 * Both paging values are kept as the strings the server sent. They are compared with equals
	 * and parsed with Integer.parseInt, so "3" and "3" mean the last page has been reached.
	 */
	private String pageNow = "0";
	private String pageCount = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.tag = "FishCollectActivity";

		this.application = (CustomApplication) activity.getApplication();
		this.application.addActivity(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hi_my_event);

		// The map's "id" entry is sent as event.user.id on every request, so it must be set before
		// the first getDataString call.
		this.userInfo = this.application.getUserMap();

		this.handler.showProgressDialog("正在获取数据...", true);

		// Views are looked up and the first page is fetched and parsed off the UI thread; nothing
		// touches the adapter until onPostExecute.
		BaseThread thread = new BaseThread(this.handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... paramArrayOfParams) {

				initView();

				String dataJson = getDataString(0, pageNow);

				initData(dataJson);

				return null;
			}
		});
		// Runs after the background step, so data and pageCount already hold the first page's
		// result when setView builds the list.
		thread.setOnPostExecute(new BaseThread.OnPostExecute() {

			@Override
			public void onPostExecute(Object result) {

				setView();

				handler.closeProgressDialog();
			}
		});
		thread.start();
	}

	private void initView() {

		this.listView = (XListView) this.findViewById(R.id.listView);
		ImageButton backButton = (ImageButton) this.findViewById(R.id.backImageButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				activity.finish();
			}
		});

	}

	/**
	 * initListView always enables load-more, so this method overrides that afterwards from
	 * pageCount. With the initial "1", or with a server value of 1, load-more is disabled.
	 */
	private void setView() {
		try {
			this.initListView(this.data);
			if (Integer.parseInt(this.pageCount) > 1) {
				this.listView.setPullLoadEnable(true);
			} else {
				this.listView.setPullLoadEnable(false);
			}

		} catch (Exception ex) {
			Log.e(tag, this.msg + "setView", ex);
		}
	}

	/**
	 * Returns the "msg" string from a response whose "status" is "Success", and null in every
	 * other case, including network loss, an empty body, an HTML page or any exception. type -1
	 * skips the connectivity check, because refresh and load-more have already done it.
	 */
	private String getDataString(int type, String pageNow) {
		String dataString = null;
		try {

			if (type != -1) {
				boolean status = ConnectUtil.netWorkStatusNoToast(this.activity);
				if (!status) {
					this.handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return null;
				}
			}

			dataString = ConnectUtil.getDataFromServerByPost("WapEvent_findEventByUser", new String[] { "pageNow",
					"event.user.id" }, new String[] { pageNow, this.userInfo.get("id") });

			// Blank or HTML responses become null. The JSONObject constructor then throws on the
			// null, and the catch below turns that into the null result.
			if (dataString == null || "".equals(dataString.trim()) || dataString.trim().startsWith("<!DOCTYPE")) {
				dataString = null;
			}

			JSONObject result = new JSONObject(dataString);
			if (result != null && result.get("status") != null && "Success".equals(result.getString("status"))) {

				// "msg" is itself a JSON string that carries pageNow, pageCount and eventArray,
				// and initData parses it.
				dataString = result.getString("msg");
			} else {
				dataString = null;
			}

		} catch (Exception ex) {
			dataString = null;
			Log.e(tag, this.msg + "getDataString", ex);
		}

		return dataString;
	}

	/**
	 * Appends one map per event to data and updates the paging fields. A null or empty string adds
	 * nothing and leaves the paging unchanged. A missing key throws midway, so earlier events stay
	 * added and a toast reports the failure.
	 */
	private void initData(String jsonString) {
		if (this.data == null) {
			this.data = new ArrayList<Map<String, String>>();
		}
		try {
			if (jsonString != null && !"".equals(jsonString)) {

				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject != null) {

					// These overwrite the paging state used by setView and the load-more last-page
					// test.
					this.pageNow = jsonObject.getString("pageNow");
					this.pageCount = jsonObject.getString("pageCount");

					JSONArray array = jsonObject.getJSONArray("eventArray");

					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);

							Map<String, String> map = new HashMap<String, String>();

							// Every field is stored as a string. joinUserArray stays raw JSON
							// text, and getView parses it again for each row.
							map.put("dataType", "event");
							map.put("id", obj.getString("id"));
							map.put("title", obj.getString("title"));
							map.put("collectCount", obj.getString("collectCount"));
							map.put("assistCount", obj.getString("assistCount"));
							map.put("commentCount", obj.getString("commentCount"));
							map.put("joinCount", obj.getString("joinCount"));
							map.put("eventImagePath", obj.getString("eventImagePath"));
							map.put("stick", obj.getString("stick"));
							map.put("elite", obj.getString("elite"));
							map.put("state", obj.getString("state"));
							map.put("startDate", obj.getString("startDate"));
							map.put("joinUserArray", obj.getString("joinUserArray"));

							this.data.add(map);
						}

					}
				}
			}

			Log.i(this.tag, this.msg);

		} catch (Exception ex) {

			this.handler.sendToastMessage("初始化数据失败");

			Log.e(this.tag, this.msg + "initData", ex);
		}
	}

	/**
	 * Builds a fresh adapter seeded with data, restores the last refresh time saved by
	 * stopLoadAdapter, and wires up refresh, load-more and item clicks.
	 */
	private void initListView(List<Map<String, String>> data) {

		this.adapter = new CustomAdapter();
		this.adapter.appendToList(data);
		this.listView.setAdapter(adapter);
		this.listView.setPullLoadEnable(true);
		this.listView.setPullRefreshEnable(true);
		this.listView
				.setRefreshTime(SharedPreferencesUtil.getData(this.tag + "_RefreshDate", this.activity));

		// 设置监听器
		this.listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {

				boolean status = ConnectUtil.netWorkStatusNoToast(activity);
				if (!status) {

					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {

					BaseThread thread = new BaseThread(handler, new BaseThread.DoInBackground() {

						@Override
						public Object doInBackground(Object... paramArrayOfParams) {

							SystemClock.sleep(1000);

							// A refresh discards the previous fetch and restarts at page "0".
							// onPostExecute then clears mList, so the list shows only the new
							// first page.
							if (data != null) {
								data.clear();
							}

							pageNow = "0";

							String dataJson = getDataString(-1, pageNow);

							initData(dataJson);

							return null;
						}
					});
					thread.setOnPostExecute(new BaseThread.OnPostExecute() {

						@Override
						public void onPostExecute(Object result) {

							// Clearing before appending keeps the rows from being duplicated on
							// every pull-down.
							adapter.mList.clear();

							adapter.appendToList(data);

							stopLoadAdapter();

							// As in setView, pull-to-load stays on only when the refreshed result
							// reports more than one page.
							if (Integer.parseInt(pageCount) > 1) {
								listView.setPullLoadEnable(true);
							} else {
								listView.setPullLoadEnable(false);
							}
						}
					});
					thread.start();
				}

			}

			@Override
			public void onLoadMore() {

				boolean status = ConnectUtil.netWorkStatusNoToast(activity);
				if (!status) {

					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {

					BaseThread thread = new BaseThread(handler, new BaseThread.DoInBackground() {

						@Override
						public Object doInBackground(Object... paramArrayOfParams) {

							SystemClock.sleep(1000);

							// data is emptied so that the append in onPostExecute adds only this
							// fetch's rows to the ones mList already holds.
							if (data != null) {
								data.clear();
							}

							String result = "Success";
							// The check happens before fetching. When the current page already
							// equals pageCount, no request is made and data stays empty, so
							// nothing is appended.
							if (pageNow.equals(pageCount)) {
								handler.sendToastMessage("这是最后一页");
								result = "lastData";
							} else {
								// The request sends the pageNow last returned by the server;
								// initData then replaces pageNow and pageCount with the new page's
								// values.
								String dataJson = getDataString(-1, pageNow);

								initData(dataJson);

								// 第二次判断当前是否为最后一页
								if (pageNow.equals(pageCount)) {

									handler.sendToastMessage("这是最后一页");
									result = "Success_lastData";
								}
							}

							// The result string separates a skipped fetch from a fetch that
							// reached the last page, but onPostExecute below ignores it.
							return result;
						}
					});
					thread.setOnPostExecute(new BaseThread.OnPostExecute() {

						@Override
						public void onPostExecute(Object result) {

							adapter.appendToList(data);

							stopLoadAdapter();
						}
					});
					thread.start();
				}
			}
		});

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list's first row is the pull-to-refresh header
				position -= 1;
				if (position < 0) {
					position = 0;
				}

				Map<String, String> map = adapter.mList.get(position);
				if (map != null && map.get("id") != null) {
					Intent intent = new Intent();
					intent.setClass(activity, FishEventDetailActivity.class);
					intent.putExtra("id", map.get("id"));
					startActivity(intent);

				}

			}
		});
	}

	/**
	 * Ends both loading indicators and stamps the current time. The time is saved under tag plus
	 * "_RefreshDate" so that the next initListView can show it.
	 */
	private void stopLoadAdapter() {
		this.listView.stopRefresh();
		this.listView.stopLoadMore();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String date = formatter.format(new Date()); // 将Date型转换为string

		SharedPreferencesUtil.saveData(this.tag + "_RefreshDate", this.activity, date);

		this.listView.setRefreshTime(date);
	}

	/**
	 * Sets imageView from path when the loader can supply it. Until then, or when path is blank,
	 * it shows the defaultId drawable, which is decoded once and cached under "defaultImage" plus
	 * the resource id.
	 */
	private void loadImageByList(String path, ImageView imageView, int defaultId) {

		Bitmap cachedImage = null;
		if (path != null && !"".equals(path.trim())) {

			// loadImage returns a bitmap it already holds, or null. In the null case it may later
			// deliver the bitmap through loadBitmapByFirst, which replaces the placeholder set
			// below.
			cachedImage = imageLoader.loadImage(path, CommonUtil.News_Cache_File_Path,
					new ImageLoader.BitmapCallback() {

						@Override
						public void loadBitmapByFirst(Bitmap bitmap) {

							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});

			if (cachedImage != null) {
				imageView.setImageBitmap(cachedImage);
			} else {
				boolean flag = false;
				cachedImage = imageLoader.getBitmapFromCache("defaultImage" + defaultId);
				if (cachedImage != null) {
					imageView.setImageBitmap(cachedImage);
					flag = true;
				}

				if (!flag) {
					cachedImage = BitmapFactory.decodeResource(this.getResources(), defaultId);
					imageView.setImageBitmap(cachedImage);
					imageLoader.addImage2Cache("defaultImage" + defaultId, cachedImage);
				}
			}
		} else {

			boolean flag = false;
			cachedImage = imageLoader.getBitmapFromCache("defaultImage" + defaultId);
			if (cachedImage != null) {
				imageView.setImageBitmap(cachedImage);
				flag = true;
			}

			if (!flag) {
				cachedImage = BitmapFactory.decodeResource(this.getResources(), defaultId);
				imageView.setImageBitmap(cachedImage);
				imageLoader.addImage2Cache("defaultImage" + defaultId, cachedImage);
			}
		}
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private static class CustomViewHolder {

		TextView monthTextView;
		TextView dayTextView;
		TextView stateTextView;
		TextView titleTextView;
		TextView joinCountTextView;
		TextView assistCountTextView;
		LinearLayout imageLinearLayout;
		Button stickButton;
		Button eliteButton;

	}

	private class CustomAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/**
		 * Accumulates every row shown. Refresh clears it, load-more appends to it, and item clicks
		 * index into it.
		 */
		public List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

		public CustomAdapter() {

		}

		/**
		 * A null list is ignored. Otherwise the list is appended and the ListView is told to
		 * redraw.
		 */
		public void appendToList(List<Map<String, String>> lists) {
			if (lists != null) {
				this.mList.addAll(lists);

				this.notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return this.mList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomViewHolder viewHolder = null;
			// A new row is inflated only when no recycled view is offered; a recycled view brings
			// its holder in its tag.
			if (convertView == null) {

				viewHolder = new CustomViewHolder();

				convertView = this.layoutInflater.inflate(R.layout.list_item_huodong, null);

				viewHolder.monthTextView = (TextView) convertView.findViewById(R.id.monthTextView);
				viewHolder.dayTextView = (TextView) convertView.findViewById(R.id.dayTextView);
				viewHolder.stateTextView = (TextView) convertView.findViewById(R.id.stateTextView);
				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
				viewHolder.stickButton = (Button) convertView.findViewById(R.id.stickButton);
				viewHolder.eliteButton = (Button) convertView.findViewById(R.id.eliteButton);
				viewHolder.joinCountTextView = (TextView) convertView.findViewById(R.id.joinCountTextView);
				viewHolder.assistCountTextView = (TextView) convertView.findViewById(R.id.assistCountTextView);
				viewHolder.imageLinearLayout = (LinearLayout) convertView.findViewById(R.id.imageLinearLayout);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (CustomViewHolder) convertView.getTag();
			}

			Map<String, String> data = this.mList.get(position);
			if (data != null) {

				// startDate is split on "-". In the form year-month-day, element 1 becomes the
				// month label and element 2, everything after the second dash, becomes the day
				// label.
				String[] date = data.get("startDate").split("-");
				viewHolder.monthTextView.setText(date[1] + "月");
				viewHolder.dayTextView.setText(date[2]);

				viewHolder.stateTextView.setText(data.get("state"));
				viewHolder.titleTextView.setText(data.get("title"));
				viewHolder.joinCountTextView.setText("已参加 " + data.get("joinCount") + " 人");
				viewHolder.assistCountTextView.setText("关注 " + data.get("assistCount") + " 人");

				// Both badges are reset first because a recycled row may still show them; only a
				// value of "1" turns a badge back on.
				viewHolder.stickButton.setVisibility(Button.INVISIBLE);
				viewHolder.eliteButton.setVisibility(Button.INVISIBLE);

				if (data.get("stick") != null && "1".equals(data.get("stick"))) {
					viewHolder.stickButton.setVisibility(Button.VISIBLE);
				}

				if (data.get("elite") != null && "1".equals(data.get("elite"))) {
					viewHolder.eliteButton.setVisibility(Button.VISIBLE);
				}

				// a recycled row may still hold another event's avatars
				viewHolder.imageLinearLayout.removeAllViews();

				// 渲染参加人数列表
				try {

					// Any parse or missing-key error ends the avatar loop silently, and the row
					// keeps the avatars added before the error.
					JSONArray jsonArray = new JSONArray(data.get("joinUserArray"));
					if (jsonArray != null && jsonArray.length() > 0) {

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(50, 50);
						params.setMargins(5, 5, 5, 5);

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							// Entries with an empty id get no avatar. Each avatar is a 50×50
							// ImageView with a margin of 5 on every side, and all avatars share
							// one params object.
							if (jsonObject != null && StringUtil.isNotEmpty(jsonObject.getString("id"))) {

								ImageView imageView = new ImageView(activity);
								imageView.setLayoutParams(params);
								viewHolder.imageLinearLayout.addView(imageView);
								// The click handler reads the user id back from the tag, so each
								// avatar opens its own user's detail screen.
								imageView.setTag(jsonObject.getString("userId"));
								imageView.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										String userId = v.getTag().toString();

										Intent intent = new Intent();
										intent.setClass(activity, UserDetailShowActivity.class);
										intent.putExtra("userId", userId);
										startActivity(intent);
									}
								});

								String imagePath = null;
								if (StringUtil.isNotEmpty(jsonObject.getString("userHeadPath"))) {

									// The server's relative head path is prefixed with the
									// configured "url". Without a head path, imagePath stays null
									// and the default icon is shown.
									imagePath = ConfigUtil.getString("url") + jsonObject.getString("userHeadPath");
								}
								loadImageByList(imagePath, imageView, R.drawable.test_icon_jiaru);

							}
						}
					}
				} catch (Exception ex) {

				}
			}

			return convertView;
		}
	}

	/**
	 * Back finishes this screen directly and returns true to consume the key; other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity.finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause below so that Umeng analytics can time this screen's sessions.
		MobclickAgent.onResume(this.activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this.activity);
	}
}
