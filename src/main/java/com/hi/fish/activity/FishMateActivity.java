/*
 * Shows a paged list of other users fetched from the server and lets the user narrow it by sex,
 * fishing age, age and province or city through a drop-down filter window. onCreate runs a
 * background job that binds the views, loads the first page into the shared data list and fetches
 * the province list. Its post-execute step then builds the filter window and the list adapter. The
 * filter choices live in fields that getDataString sends with every page request, so a later
 * refresh or load-more picks them up. Refresh and load-more reuse data as a one-page buffer that
 * initData fills and the adapter copies, and tapping a row opens the user detail screen.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.common.BaseThread;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.CustomAlert;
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

public class FishMateActivity extends BaseActivity {

	// 定义界面对象
	private LinearLayout mateLinearLayout;
	private XListView listView;

	// 定义成员变量
	private Activity activity = this;
	/**
	 * Created in initListView; its mList holds the rows on screen and is kept separate from data.
	 */
	private CustomAdapter adapter;
	private ImageLoader imageLoader = new ImageLoader();
	private PopupWindow popupWindow;// 筛选窗口
	private CustomApplication application; // 定义全局应用application
	/**
	 * Buffer for the most recent server page. initData appends to it, and refresh and load-more
	 * clear it first. The adapter copies its entries, so clearing it does not empty the visible
	 * list.
	 */
	private List<Map<String, String>> data; // 定义当前界面数据
	/**
	 * Page number sent with the next request. initData overwrites it with the server's pageNow,
	 * and refresh resets it to "0".
	 */
	private String pageNow = "0"; // 默认当前页
	/**
	 * Kept as a string from the server. Load-more stops when it equals pageNow as text, and
	 * setView and refresh allow pulling for more only when it parses above 1.
	 */
	private String pageCount = "1"; // 默认总页数

	// 私有静态类定义,用来对应适配器的每个item中的列表控件,通过这个类,使得调用findViewById的次数变少
	private static class CustomViewHolder {
		/**
		 * Filled once when a row view is inflated and stored as that view's tag, so recycled rows
		 * reuse these references.
		 */
		ImageView headImageView;
		TextView nameTextView;
		ImageView sexImageView;
		TextView fishAgeTextView;
		TextView cityTextView;
	}

	// 筛选用到的变量
	private Button cityButton; // 城市
	/**
	 * Filled in the background by getProvince and handed to the region dialog. Unless getProvince
	 * hits an exception, its first entry is the country-wide option with id -1.
	 */
	private List<Map<String, String>> provinceList = new ArrayList<Map<String, String>>(); // 省份
	private CustomAlert customAlert;
	/**
	 * Region filter ids sent as the province and city parameters. An empty string sends no region
	 * restriction, and the region dialog's callback sets or clears them.
	 */
	private String provinceId = "";
	private String provinceName;
	private String cityId = "";
	private String cityName;
	/**
	 * Filter values sent with each list request. Each is an id from the matching grid's data, or
	 * empty when nothing is chosen or, for sex, when the all option is chosen.
	 */
	private String userSex = "";
	private String userFishAge = "";
	private String userAge = "";
	/**
	 * Built by initPopupWindow and indexed by grid position in the item click listeners, so their
	 * order must match the grids' adapters.
	 */
	private List<Map<String, String>> sexData; // 用户性别
	private List<Map<String, String>> fishageData; // 用户渔龄
	private List<Map<String, String>> ageData; // 用户年龄

	// 初始化变量
	{
		// Created with the activity so that showDivisionAlertDialog re-initialises the same
		// instance on every tap.
		customAlert = new CustomAlert();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used as the log tag and as the prefix of the preference key that stores the last refresh
		// time.
		tag = "FishCollectActivity";
		// Registers this screen with the application object, which also supplies the logged-in
		// user map.
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hi_pengyoupipei); // 设置布局内容

		// 初始化数据
		userInfo = application.getUserMap(); // 赋值用户

		// 显示进度条框
		handler.showProgressDialog("正在获取数据...", true);

		// 使用线程获取数据以及设置数据
		BaseThread baseThread = new BaseThread(handler,
				new BaseThread.DoInBackground() {
					// Runs off the main thread. The view lookups, the first page request with page
					// "0" and the province request all finish before onPostExecute builds the UI.
					@Override
					public Object doInBackground(Object... objs) {
						// 在后台需要做的内容
						// 初始化组件
						initView();

						// 获取服务器端数据
						String result = getDataString(0, pageNow);

						// 初始化数据
						initData(result);

						// 获取省份
						getProvince();

						return null;
					}
				});
		// 在运行线程之前设置后续事件并且执行
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			// Builds the filter window and list from the fields filled in the background, then
			// closes the progress dialog. setView catches its own exceptions, so the dialog is
			// closed even when setView logs an error.
			@Override
			public void onPostExecute(Object obj) {
				// 初始化相关的事件
				// 设置UI
				setView();

				// 关闭进度条框
				handler.closeProgressDialog();
			}
		});

		// 启动线程
		baseThread.start();
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		// 初始化控件
		mateLinearLayout = (LinearLayout) findViewById(R.id.mateLinearLayout);
		listView = (XListView) findViewById(R.id.listView); // 列表

		// 初始化返回按钮,点击返回按钮后执行Activity退出方法
		ImageButton backButton = (ImageButton) findViewById(R.id.backImageButton);
		// This button and the hardware back key in onKeyDown both just finish this activity.
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				activity.finish();// 退出该Activity
			}
		});

	}

	/**
	 * 弹出窗口
	 */
	private void initPopupWindow() {
		// 初始化数据
		// 性别
		sexData = new ArrayList<Map<String, String>>();
		String[] sexStr = { "全部", "男", "女" };
		// Maps each sex option position to its server id: position 0 (all) gives -1, 1 (male)
		// gives 1 and 2 (female) gives 0. The female id 0 matches the check in getView that picks
		// the female icon.
		int sex = 0;
		for (int i = 0; i < sexStr.length; i++) {
			switch (i) {
			case 0:
				sex = -1;
				break;
			case 1:
				sex = 1;
				break;
			case 2:
				sex = 0;
				break;
			}
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", sex + "");
			map.put("name", sexStr[i]);
			sexData.add(map);
		}

		// 渔龄
		fishageData = new ArrayList<Map<String, String>>();
		String[] fishageStr = { "1年", "2年", "3年", "4年", "5年", "5年以上" };
		for (int i = 0; i < fishageStr.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			// Ids start at 1, so the sixth fishing-age option at index 5 is sent as "6". The age
			// list below uses the same rule, so its fifth option is sent as "5".
			map.put("id", (i + 1) + "");
			map.put("name", fishageStr[i]);
			fishageData.add(map);
		}

		// 年龄
		ageData = new ArrayList<Map<String, String>>();
		String[] ageStr = { "20以下", "20-30", "30-40", "40-50", "50以上" };
		for (int i = 0; i < ageStr.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", (i + 1) + "");
			map.put("name", ageStr[i]);
			ageData.add(map);
		}

		// 设置布局内容
		View popWindow = activity.getLayoutInflater().inflate(
				R.layout.hi_pengyou_saixuan_pop, null);

		// 获取确定和取消按钮
		Button sendButton = (Button) popWindow.findViewById(R.id.sendButton);
		Button cancelButton = (Button) popWindow
				.findViewById(R.id.cancelButton);
		// 给确定按钮绑定事件
		sendButton.setOnClickListener(new OnClickListener() {
			// Closes the window and scrolls to the top before asking the list to load again. The
			// filter fields were already set by the grid clicks and the region dialog.
			@Override
			public void onClick(View v) {
				// 如果弹窗不为null
				if (popupWindow != null) {
					// 关闭弹出窗口
					popupWindow.dismiss();
				}
				// 刷新数据
				listView.setSelection(0);
				listView.loadData(activity);
			}
		});
		// 给取消按钮绑定事件
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果弹窗不为null
				if (popupWindow != null) {
					// 关闭弹出窗口
					popupWindow.dismiss();
				}
			}
		});

		// 创建gridview
		GridView sexGridView = (GridView) popWindow
				.findViewById(R.id.gridView_sex);

		// 创建适配器
		SimpleAdapter sexAdapter = new SimpleAdapter(activity, sexData,
				R.layout.hi_tianqi_saixuan_gridview_item,
				new String[] { "name" }, new int[] { R.id.button_city });
		// 给sexGridView添加适配器
		sexGridView.setAdapter(sexAdapter);

		// 给gridview绑定监听事件
		sexGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 更改背景颜色,其他的全部更改回去
				View v;
				// Repaints every child of the grid, giving the tapped one the selected background
				// and the rest the normal one. Padding is zeroed after each change because a new
				// background can carry its own padding.
				for (int i = 0; i < parent.getCount(); i++) {
					v = parent.getChildAt(i);
					if (position == i) {
						v.findViewById(R.id.button_city).setBackgroundResource(
								R.drawable.button_gridview_chose_select_2);
						v.findViewById(R.id.button_city).setPadding(0, 0, 0, 0);
					} else {
						v.findViewById(R.id.button_city).setBackgroundResource(
								R.drawable.button_gridview_chose_select);
						v.findViewById(R.id.button_city).setPadding(0, 0, 0, 0);
					}
				}

				Map<String, String> map = sexData.get(position);// 获取数据
				// The all option has id -1 and becomes an empty sex filter. Any other option sends
				// its id; for example, female sends "0".
				if (!map.get("id").equals("-1")) {
					userSex = map.get("id");
				} else {
					// 选择全部时不按性别筛选
					userSex = "";
				}
			}
		});
		
		// 创建gridview
		GridView fishageGridView = (GridView) popWindow
				.findViewById(R.id.gridView_fishage);

		// 创建适配器
		SimpleAdapter fishageAdapter = new SimpleAdapter(activity, fishageData,
				R.layout.hi_tianqi_saixuan_gridview_item,
				new String[] { "name" }, new int[] { R.id.button_city });
		// 给fishageGridView添加适配器
		fishageGridView.setAdapter(fishageAdapter);

		// 给gridview绑定监听事件
		fishageGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 更改背景颜色,其他的全部更改回去
				View v;
				for (int i = 0; i < parent.getCount(); i++) {
					v = parent.getChildAt(i);
					if (position == i) {
						v.findViewById(R.id.button_city).setBackgroundResource(
								R.drawable.button_gridview_chose_select_2);
						v.findViewById(R.id.button_city).setPadding(0, 0, 0, 0);
					} else {
						v.findViewById(R.id.button_city).setBackgroundResource(
								R.drawable.button_gridview_chose_select);
						v.findViewById(R.id.button_city).setPadding(0, 0, 0, 0);
					}
				}

				Map<String, String> map = fishageData.get(position);// 获取数据
				// Fishing age has no all option, so once a choice is made it can be changed but
				// not cleared; the age grid below behaves the same.
				userFishAge = map.get("id");
			}
		});
		
		// 创建gridview
		GridView ageGridView = (GridView) popWindow
				.findViewById(R.id.gridView_age);

		// 创建适配器
		SimpleAdapter ageAdapter = new SimpleAdapter(activity, ageData,
				R.layout.hi_tianqi_saixuan_gridview_item,
				new String[] { "name" }, new int[] { R.id.button_city });
		// 给ageGridView添加适配器
		ageGridView.setAdapter(ageAdapter);

		// 给gridview绑定监听事件
		ageGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 更改背景颜色,其他的全部更改回去
				View v;
				for (int i = 0; i < parent.getCount(); i++) {
					v = parent.getChildAt(i);
					if (position == i) {
						v.findViewById(R.id.button_city).setBackgroundResource(
								R.drawable.button_gridview_chose_select_2);
						v.findViewById(R.id.button_city).setPadding(0, 0, 0, 0);
					} else {
						v.findViewById(R.id.button_city).setBackgroundResource(
								R.drawable.button_gridview_chose_select);
						v.findViewById(R.id.button_city).setPadding(0, 0, 0, 0);
					}
				}

				Map<String, String> map = ageData.get(position);// 获取数据
				userAge = map.get("id");
			}
		});

		// 给地区绑定监听事件
		cityButton = (Button) popWindow.findViewById(R.id.cityButton);
		cityButton.setOnClickListener(new OnClickListener() {
			// Opens the two-step province-then-city dialog; its callback updates the region fields
			// and the button text.
			@Override
			public void onClick(View arg0) {
				showDivisionAlertDialog();
			}
		});

		// 初始化弹出窗口
		popupWindow = new PopupWindow(activity);
		// A non-null background is set so the outside-touch and back-key dismissal configured
		// below take effect.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Sized to the full display and focusable, so it covers the screen below the anchor and
		// receives key input while shown.
		popupWindow.setWidth(activity.getWindowManager().getDefaultDisplay()
				.getWidth());
		popupWindow.setHeight(activity.getWindowManager().getDefaultDisplay()
				.getHeight());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(popWindow);
	}

	/**
	 * 设置界面内容
	 */
	private void setView() {
		try {

			// 初始化弹窗内容
			initPopupWindow();

			// 初始化listView
			initListView(data);

			// 判断当前是否为最后一页
			if (Integer.parseInt(pageCount) > 1) {
				// Must run after initListView, which turns pull loading on unconditionally. Here
				// it stays on only when the server reports more than one page, and with pageCount
				// "1" it is turned off.
				listView.setPullLoadEnable(true);
			} else {
				// 设置listView不可加载
				listView.setPullLoadEnable(false);
			}

			// 点击mateLinearLayout时显示或关闭筛选窗口
			mateLinearLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Tapping the header bar toggles the window, dropping it below that bar.
					if (popupWindow != null) {
						if (!popupWindow.isShowing()) {
							popupWindow.showAsDropDown(mateLinearLayout);
						} else {
							popupWindow.dismiss();
						}
					}
				}
			});
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}

	/**
	 * 获取服务器数据
	 * 
	 * @return
	 */
	private String getDataString(int type, String page) {
		// 初始化一个字符串
		String returnValue = null;

		try {
			// type为-1时(下拉刷新或加载更多)不在这里检查网络状态
			if (type != -1) {
				// type -1 is passed by refresh and load-more, which check the network before
				// starting their threads. Other callers check here and get null plus a toast when
				// offline.
				boolean status = ConnectUtil.netWorkStatusNoToast(activity);

				if (!status) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return returnValue;
				}
			}

			// Posts the page number and the current filter fields; an empty string means no filter
			// for that field.
			String result = ConnectUtil.getDataFromServerByPost(
					"WapNews_siftUser", new String[] { "pageNow", "user.sex",
							"user.fishAge", "user.age", "user.divisionF.id",
							"user.division.id" }, new String[] { page,
							userSex, userFishAge, userAge, provinceId, cityId });

			// An empty body or an HTML page counts as no data. The JSONObject constructor then
			// throws on null, and the catch returns null.
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}

			JSONObject jo = new JSONObject(result); // 新建json实体

			if (jo.get("status") != null
					&& "Success".equals(jo.getString("status"))) {
				// Only a status of Success yields a result: the msg string, which initData parses
				// as JSON holding userArray, pageNow and pageCount.
				returnValue = jo.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
		}

		return returnValue;
	}

	/**
	 * 初始化数据
	 */
	private void initData(String result) {
		// 初始化数据
		if (data == null) {
			// Created lazily on the first call; later calls append to the same list.
			data = new ArrayList<Map<String, String>>();
		}

		try {
			if (result != null && !"".equals(result)) {
				JSONObject object = new JSONObject(result);// 新建json实体
				if (object != null) {
					// getJSONArray throws when userArray is missing. That skips the page counters
					// below and ends in the failure toast.
					JSONArray jsonArray = object.getJSONArray("userArray");
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jo = jsonArray.getJSONObject(i);
							if (jo != null) {
								Map<String, String> map = new HashMap<String, String>();
								// Every field is read with getString, so one missing key in any
								// user object aborts the loop, while users already added stay in
								// data.
								map.put("id", jo.getString("id"));
								map.put("name", jo.getString("name"));
								map.put("sex", jo.getString("sex"));
								map.put("fishAge", jo.getString("fishAge"));
								map.put("age", jo.getString("age"));
								map.put("city", jo.getString("city"));
								map.put("userHeadPath",
										jo.getString("userHeadPath"));
								data.add(map);
							}
						}
					}

					// The server's page numbers replace the local ones, so the next load-more
					// requests whatever pageNow the server returned.
					pageNow = object.getString("pageNow");
					pageCount = object.getString("pageCount");
				}
			}

			Log.i(tag, msg);
		} catch (Exception e) {
			// Also reached when result is a non-JSON string. A null or empty result only leaves
			// data as it was, without a toast.
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}

	/**
	 * 初始化listView
	 * 
	 * @param listData
	 */
	private void initListView(List<Map<String, String>> listData) {

		// 调用listView相关的方法,例如：初始化数据，绑定数据，下来刷新和加载更多，普通的点击事件
		// 初始化data
		adapter = new CustomAdapter();
		// addAll copies the current entries into mList, so clearing data for a refresh leaves the
		// shown rows until the post-execute step replaces them.
		adapter.appendToList(listData);

		listView.setAdapter(adapter); // 把适配器绑定在listView中

		// Both are on here; setView and the refresh handler turn loading off when there is only
		// one page.
		listView.setPullLoadEnable(true); // 允许上拉加载数据
		listView.setPullRefreshEnable(true); // 允许拉数据刷新

		// 设置上次刷新的时间
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag
				+ "_RefreshDate", activity));
		listView.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				// 判断当前的网络情况
				boolean status = ConnectUtil.netWorkStatusNoToast(activity);

				if (!status) {
					// 显示网络错误
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread baseThread = new BaseThread(handler,
							new BaseThread.DoInBackground() {

								@Override
								public Object doInBackground(Object... objs) {
									SystemClock.sleep(1000);

									// 清除原有的数据
									if (data != null) {
										// Refresh waits one second, then starts over from page "0"
										// with the current filters. data is cleared first so it
										// holds only the fresh first page.
										data.clear();
									}

									pageNow = "0";

									// 获取数据
									String result = getDataString(-1, pageNow);

									// 初始化数据
									initData(result);

									return null;
								}
							});
					baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
						// Replaces the visible rows with the fresh page and re-checks pageCount,
						// since new filters may change the number of pages.
						@Override
						public void onPostExecute(Object returnObj) {
							// 先清空适配器
							adapter.mList.clear();

							// 给适配器添加数据
							adapter.appendToList(data);

							// 停止刷新
							stopLoadAdapter();

							// 判断当前是否为最后一页
							if (Integer.parseInt(pageCount) > 1) {
								listView.setPullLoadEnable(true);
							} else {
								// 设置listView不可加载
								listView.setPullLoadEnable(false);
							}
						}
					});

					baseThread.start();
				}
			}

			@Override
			public void onLoadMore() {
				// 判断当前的网络情况
				boolean status = ConnectUtil.netWorkStatusNoToast(activity);

				if (!status) {
					// 显示网络错误
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread baseThread = new BaseThread(handler,
							new BaseThread.DoInBackground() {

								@Override
								public Object doInBackground(Object... objs) {
									String isSuccess = "Success";
									SystemClock.sleep(1000);

									// 清除原有的数据
									if (data != null) {
										// Cleared so data holds only the next page, which
										// onPostExecute appends after the rows already shown. When
										// pageNow already equals pageCount, no request is made,
										// data stays empty and the append adds nothing.
										data.clear();
									}

									// 如果当前是最后一页
									if (pageNow.equals(pageCount)) {
										handler.sendToastMessage("这是最后一页");
										isSuccess = "lastData";
									} else {
										// 获取数据
										String result = getDataString(-1,
												pageNow);

										// 初始化数据
										initData(result);

										// The page just loaded may be the last one, for example
										// pageNow "3" with pageCount "3", so the last-page toast
										// is shown here as well.
										if (pageNow.equals(pageCount)) {
											handler.sendToastMessage("这是最后一页");
											isSuccess = "Success_lastData";
										}
									}

									// The status string goes to onPostExecute, which does not read
									// it.
									return isSuccess;
								}
							});
					baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
						// Both outcomes stop the loading indicator and save a new refresh time.
						@Override
						public void onPostExecute(Object returnObj) {
							// 给适配器追加数据
							adapter.appendToList(data);

							stopLoadAdapter();
						}
					});

					baseThread.start();
				}
			}
		});

		// 给listView绑定点击事件
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 去掉列表头部占用的位置
				int index = position - 1;
				// Position 0 is taken by the list header, so row positions are shifted down by
				// one, and a tap on the header is clamped to the first user.
				if (index < 0) {
					index = 0;
				}

				// 获取该position的值
				Map<String, String> map = adapter.mList.get(index);

				// Opens the detail screen only for entries with an id, passing it as userId.
				if (map != null && map.get("id") != null) {
					Intent intent = new Intent();
					intent.setClass(activity, UserDetailShowActivity.class);
					intent.putExtra("userId", map.get("id"));

					startActivity(intent);
				}
			}
		});

	}

	/**
	 * 停止刷新适配器
	 */
	private void stopLoadAdapter() {
		// 停止刷新
		listView.stopRefresh();
		listView.stopLoadMore();

		// 保存刷新的时间，并给时间赋值
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		// Formatted as year-month-day hour:minute:second and saved under tag plus "_RefreshDate".
		// initListView reads the same key on start and shows it as the last refresh time.
		String date = simpleDateFormat.format(new Date());
		SharedPreferencesUtil.saveData(tag + "_RefreshDate", activity, date);
		listView.setRefreshTime(date);
	}

	/*
	 * 定义一个Adapter适配器，用于onCreate中setAdapter调用,而不用每次都重新写
	 */
	private class CustomAdapter extends BaseAdapter {

		/**
		 * Public so the refresh handler can clear it and the click handler can read it directly.
		 */
		public List<Map<String, String>> mList; // 定义一个实体容器
		private LayoutInflater layoutInflater;

		public CustomAdapter() {
			layoutInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mList = new ArrayList<Map<String, String>>();
		}

		/**
		 * 往listView当前数据最后面追加内容，并更新列表中的显示内容
		 * 
		 * @param lists
		 */
		public void appendToList(List<Map<String, String>> lists) {
			// 判断参数
			if (lists == null) {
				return;
			}
			// Appends rather than replaces, so callers that want a fresh list clear mList first,
			// as refresh does.
			mList.addAll(lists);

			// 通知更新列表数据
			notifyDataSetChanged();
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
			// Row ids are list positions, not the user ids from the server.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 判断容器是否为null
			CustomViewHolder cvh;

			// Inflates and caches child views only for new rows; recycled rows take their holder
			// from the tag.
			if (convertView == null) {
				cvh = new CustomViewHolder();
				convertView = layoutInflater.inflate(R.layout.list_item_pengyou, null);

				cvh.headImageView = (ImageView) convertView
						.findViewById(R.id.headImageView);
				cvh.nameTextView = (TextView) convertView
						.findViewById(R.id.nameTextView);
				cvh.sexImageView = (ImageView) convertView
						.findViewById(R.id.sexImageView);
				cvh.fishAgeTextView = (TextView) convertView
						.findViewById(R.id.fishAgeTextView);
				cvh.cityTextView = (TextView) convertView
						.findViewById(R.id.cityTextView);

				convertView.setTag(cvh);
			} else {
				cvh = (CustomViewHolder) convertView.getTag();
			}

			// 绑定数据
			Map<String, String> map = mList.get(position);
			// Sex "0" shows the female icon, and any other value, including a missing one, shows
			// the male icon.
			if (map != null) {
				cvh.nameTextView.setText(map.get("name"));

				// 设置性别
				if ("0".equals(map.get("sex"))) {
					cvh.sexImageView.setImageResource(R.drawable.nv_icon);
				} else {
					cvh.sexImageView.setImageResource(R.drawable.nan_icon);
				}
				cvh.fishAgeTextView.setText(map.get("fishAge"));
				cvh.cityTextView.setText(map.get("city"));

				String logoUrl = null;

				// A non-empty relative head path is prefixed with the configured url. Otherwise
				// logoUrl stays null and loadImageByList shows the default picture.
				if (StringUtil.isNotEmpty(map.get("userHeadPath"))) {
					logoUrl = ConfigUtil.getString("url")
							+ map.get("userHeadPath");
				}

				loadImageByList(logoUrl, cvh.headImageView,
						R.drawable.user_logo_null);
			}

			return convertView;
		}

	}

	/**
	 * 自定义方法来加载图片
	 * 
	 * @param url
	 * @param imageView
	 * @param defaultId
	 */
	private void loadImageByList(String url, final ImageView imageView,
			int defaultId) {
		// 先从服务器下载图片，如果下载图片失败，则从内存中或资源图片中获取图片
		Bitmap bitmap = null;

		// 判断url是否存在,如果存在的话，从网络下载图片
		if (url == null || "".equals(url.trim())) {
			boolean exists = false;

			// 判断内存图片是否存在
			bitmap = imageLoader.getBitmapFromCache("defaultImage" + defaultId);

			// With no url, the default resource is decoded once and then reused from the loader's
			// cache under "defaultImage" plus the resource id.
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				exists = true;
			}

			// 如果没有
			if (!exists) {
				// 加载资源图片
				bitmap = BitmapFactory.decodeResource(getResources(),
						defaultId);
				imageView.setImageBitmap(bitmap);

				// 将资源图片加入内存中，供下次使用
				imageLoader.addImage2Cache("defaultImage" + defaultId, bitmap);
			}

		} else {
			// A non-null return is shown at once. When loadImage returns null, the placeholder is
			// shown now and the callback replaces it if a bitmap is delivered later.
			bitmap = imageLoader.loadImage(url, CommonUtil.News_Cache_File_Path,
					new BitmapCallback() {
						@Override
						public void loadBitmapByFirst(Bitmap bitmap) {
							// 图片加载完成后显示
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});

			// 如果已获取到图片，就直接进行图片显示
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// Same placeholder lookup as the no-url branch above.
				boolean exists = false;

				// 判断内存图片是否存在
				bitmap = imageLoader.getBitmapFromCache("defaultImage"
						+ defaultId);

				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					exists = true;
				}

				// 如果没有
				if (!exists) {
					// 加载资源图片
					bitmap = BitmapFactory.decodeResource(getResources(),
							defaultId);
					imageView.setImageBitmap(bitmap);

					// 将资源图片加入内存中，供下次使用
					imageLoader.addImage2Cache("defaultImage" + defaultId,
							bitmap);
				}
			}
		}
	}

	/**
	 * 获取省份对象
	 */
	private void getProvince() {
		try {
			// 请求数据
			String result = ConnectUtil.getDataFromServerByPost(
					"WapWeather_getParentList", new String[] {}, new String[] {});

			// Same empty-or-HTML check as getDataString. On null the constructor throws, the catch
			// logs it and the country-wide entry below is not added.
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}

			JSONObject jo = new JSONObject(result); // 新建json实体

			if (jo != null && jo.get("status") != null
					&& "Success".equals(jo.getString("status"))) {
				JSONArray jsonArray = jo.getJSONArray("msg");

				for (int i = 0; i < jsonArray.length(); i++) {
					jo = jsonArray.getJSONObject(i);

					Map<String, String> map = new HashMap<String, String>();
					map.put("id", jo.getString("id"));
					map.put("name", jo.getString("name"));
					map.put("level", jo.getString("level"));
					provinceList.add(map);
				}
			}

			// 在列表前面添加一个全国
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", "-1");
			map.put("name", "全国");
			map.put("level", "");
			// Inserted at index 0, before the server entries, giving the dialog a country-wide
			// choice with id -1 that the region callback turns into no region filter.
			provinceList.add(0, map);

		} catch (Exception e) {
			Log.e(tag, msg + "getProvince", e);
		}
	}

	/**
	 * 获取子类省份
	 */
	private List<Map<String, String>> getChildDivision(String id) {
		// Returned even when the request fails or the status is not Success, so callers get an
		// empty list rather than null.
		List<Map<String, String>> divisionList = new ArrayList<Map<String, String>>();

		try {
			String result = ConnectUtil.getDataFromServerByPost(
					"WapWeather_getChildrenList",
					new String[] { "weather.id" }, new String[] { id });

			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}

			JSONObject jo = new JSONObject(result); // 新建json实体

			if (jo != null && jo.get("status") != null
					&& "Success".equals(jo.getString("status"))) {
				JSONArray jsonArray = jo.getJSONArray("msg");

				for (int i = 0; i < jsonArray.length(); i++) {
					jo = jsonArray.getJSONObject(i);

					Map<String, String> map = new HashMap<String, String>();
					map.put("id", jo.getString("id"));
					map.put("name", jo.getString("name"));
					map.put("level", jo.getString("level"));
					divisionList.add(map);
				}
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getChildDivision", e);
		}

		return divisionList;
	}

	/**
	 * 城市
	 */
	private void showDivisionAlertDialog() {
		CustomAlert.ChildDataInterface childDataInterface = new CustomAlert.ChildDataInterface() {
			@Override
			public List<Map<String, String>> getChildList(String id) {

				// getChildDivision never returns null, so every child list gets an extra first
				// entry with id -1 that stands for the whole parent region.
				List<Map<String, String>> list = getChildDivision(id);

				// 子列表中第一个位内容
				if (list != null) {
					// 如果当前id不是直辖市,当前省下的市
					if (!"12".equals(id) && !"34".equals(id)
							&& !"36".equals(id) && !"41".equals(id)) {
						// 在子列表前面添加一个全省
						Map<String, String> map = new HashMap<String, String>();
						// Ids other than the four checked above get the province-wide label and
						// those four get the city-wide label; both entries use id -1.
						map.put("id", "-1");
						map.put("name", "全省");
						map.put("level", "");
						list.add(0, map);
					} else {
						// 在子列表前面添加一个全市
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", "-1");
						map.put("name", "全市");
						map.put("level", "");
						list.add(0, map);
					}

				}
				return list;
			}
		};

		CustomAlert.ExecuteInterface executeInterface = new CustomAlert.ExecuteInterface() {
			@Override
			public void execute(String parentId, String parentName,
					String id, String name) {
				try {
					// The chosen parent and child are stored first, and the posted runnable then
					// normalises them on the main thread.
					provinceId = parentId;
					cityId = id;
					provinceName = parentName;
					cityName = name;

					handler.post(new Runnable() {
						@Override
						public void run() {
							// Example: choosing a province's whole-province entry gives cityId -1,
							// which is cleared so only the province is sent and its name labels
							// the button. Choosing the country entry gives provinceId -1, so both
							// ids are cleared and the button text is reset.
							if (StringUtil.isNotEmpty(provinceId)) {
								if (StringUtil.isNotEmpty(cityId)
										&& !"-1".equals(cityId)) {
									cityButton.setText(cityName);
								} else {
									// 如果选择的是全国
									if ("-1".equals(provinceId)) {
										provinceId = "";
										cityId = "";
										cityButton.setText("城市");
									} else {
										cityId = "";
										cityButton.setText(provinceName);
									}
								}

								// Unlike the grid choices, a region choice reloads the list right
								// away without pressing confirm.
								listView.setSelection(0);
								listView.loadData(activity);
							}
						}
					});
				} catch (Exception e) {
					Log.e(tag, msg, e);
				}
			}
		};

		// provinceList is passed as getProvince left it in onCreate, so it is empty if that
		// request threw.
		customAlert.init(activity, provinceList, cityButton, "请选择省市",
				"请选择市区", childDataInterface, executeInterface);

		customAlert.showParentCustomDialog();
	}

	/**
	 * 按键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		switch (keyCode) {
		// Back finishes the activity directly and reports the key as handled; other keys fall
		// through to the superclass.
		case KeyEvent.KEYCODE_BACK:
			activity.finish();// 关闭该窗口
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * 友盟统计用户使用频率
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Session tracking calls come in pairs: resume here and pause in onPause.
		MobclickAgent.onResume(activity);
	}

	/**
	 * 友盟统计用户使用频率
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
