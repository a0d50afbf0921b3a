/*
 * Shows a paged list of fishing events with a swipeable banner of top events as its first row,
 * filtered by a province and city picked in a dialog. On start, a background thread fetches page
 * "0" and the province list, and setView then wires the buttons and builds the list on the UI
 * thread. Pull-to-refresh clears the lists and reloads page "0". Load-more appends the next page's
 * rows to the adapter's own list. The banner auto-advances every 3 seconds on a scheduled executor
 * that is replaced on each bind and touch and shut down in onDestroy. Event rows also show joined
 * users' avatars.
 */
package com.hi.fish.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.fish.common.BaseFragment;
import com.hi.fish.common.BaseHandler;
import com.hi.fish.common.BaseThread;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.CustomAlert;
import com.hi.fish.util.DpiUtil;
import com.hi.fish.util.ImageLoader;
import com.hi.fish.util.ImageUtil;
import com.hi.fish.util.SharedPreferencesUtil;
import com.hi.fish.util.StringUtil;
import com.hi.fish.view.CustomViewPager;
import com.hi.fish.view.SlidingMenu;
import com.hi.fish.view.XListView;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment keeps a constructor that takes an argument, so the lint check for a valid fragment
 * is suppressed here. Much of the state below is shared between the background threads, the
 * adapters and the touch listeners.
 */
@SuppressLint("ValidFragment")
public class FragmentFishEvent extends BaseFragment {

	private XListView listView;
	/**
	 * Rows of the most recent fetch. The adapter keeps the rows it shows in its own mList, so data
	 * can be cleared for each load-more page without losing what is on screen.
	 */
	private List<Map<String, String>> data;
	private CustomAdapter adapter;
	private ImageLoader imageLoader = new ImageLoader();
	private CustomApplication application;
	private Activity activity;

	/**
	 * Top events used for the banner. When it is non-empty, its first map is also inserted at
	 * index 0 of the list data as the row that getView draws as the banner.
	 */
	private List<Map<String, String>> topData;
	/**
	 * Banner titles, indexed like imageViews. They are rebuilt only when topData has items.
	 */
	private String[] titles;
	/**
	 * One ImageView per banner page, reused by CustomPagerAdapter. It is cleared before
	 * initTopData runs again on refresh.
	 */
	private List<ImageView> imageViews;
	/**
	 * Page-indicator dots, rebuilt each time the banner row is bound. Its index matches the pager
	 * position.
	 */
	private List<View> dots;

	private CustomPagerAdapter headViewPagerAdapter;

	/**
	 * Both are kept as the server's strings. pageCount goes through Integer.parseInt to decide
	 * whether load-more is enabled, and load-more compares the two with equals.
	 */
	private String pageNow = "0";
	private String pageCount = "1";

	private ImageUtil imageUtil = new ImageUtil();
	/**
	 * Drives the banner's auto-advance. Each bind of the banner row and each touch-up replaces it
	 * after shutting down the previous one.
	 */
	private ScheduledExecutorService scheduledExecutorService;

	private ImageButton leftImageButton; // 滑动菜单的开关按钮
	private ImageButton userImageButton; // 发布活动按钮

	private TextView cityTextView;
	private LinearLayout huodongchoseLinearLayout;

	/**
	 * Filled once by getProvince. When parsing succeeds, it starts with a "-1" entry that stands
	 * for the whole country.
	 */
	private List<Map<String, String>> provinceList = new ArrayList<Map<String, String>>();
	/**
	 * An empty string in either filter sends no region to the server. The dialog callback sets
	 * "-1" choices back to empty.
	 */
	private String provinceId = "";
	private String cityId = "";
	private String cityName;
	private String provinceName;

	private CustomAlert customAlert = new CustomAlert();

	/**
	 * Current banner page. It is written by the page listener, the touch handler and the
	 * auto-advance thread, which wraps it modulo imageViews.size().
	 */
	private int customPosition = 0;

	/**
	 * Receives the selected banner page and the page count. It is notified on each page change and
	 * on a touch-down while neither side menu is open.
	 */
	public interface MyPageChangeListener {
		void onPageSelected(int position, int totalCount);
	}

	private MyPageChangeListener myPageChangeListener; // 设置ViewPager滑动监听器

	public void setMyPageChangeListener(MyPageChangeListener l) {
		myPageChangeListener = l;
	}

	SlidingMenu mSlidingMenu;

	public FragmentFishEvent() {
	}

	/**
	 * Only this constructor sets mSlidingMenu. The left button and the list and banner touch
	 * handlers all call it.
	 */
	public FragmentFishEvent(SlidingMenu slidingMenu) {
		this.mSlidingMenu = slidingMenu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set before initView so that its error log uses this fragment's tag.
		tag = "FragmentFishEvent";
		View view = inflater.inflate(R.layout.hi_event, null);
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();
		// The activity and application are only available from here on. Both getDataString's
		// network check and the image loaders need activity.
		application = (CustomApplication) activity.getApplication();

		handler.showProgressDialog("正在获取数据...", true);
		// Network work runs off the UI thread. initData fills topData, data, pageNow and
		// pageCount, and getProvince fills provinceList before setView reads them on the UI
		// thread.
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... object) {
				// Type 0 keeps the network check inside getDataString. Page "0" is the first page.
				String result = getDataString(0,"0");
				initData(result);
				getProvince();
				return null;
			}
		});
		// Views are touched only here, after the background work has finished, and the progress
		// dialog is closed even if setView logs an error.
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object object) {
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	/**
	 * 初始化头部数据
	 */
	private void initTopData() {
		// Lists are created lazily and never replaced, so the pager adapter and the dots loop
		// always see the same list objects.
		if (imageViews == null) {
			imageViews = new ArrayList<ImageView>();
		}

		if (dots == null) {
			dots = new ArrayList<View>();
		}
		// With no top events, titles and imageViews are left as they are, and getView then draws
		// row 0 as a normal event.
		if (topData != null && topData.size() > 0) {
			titles = new String[topData.size()];
			for (int i = 0; i < topData.size(); i++) {
				Map<String, String> map = topData.get(i);
				titles[i] = map.get("title");
				ImageView imageView = new ImageView(activity);
				// Each banner image fills the width and takes its height from
				// DpiUtil.getTopNewsWH. getView gives the pager the same height.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpiUtil.getTopNewsWH(activity));
				imageView.setLayoutParams(params);
				String imagePath = map.get("eventImagePath");
				// The server returns a relative path, so it is prefixed with the configured "url"
				// value. Empty paths are passed on unchanged.
				if (StringUtil.isNotEmpty(imagePath)) {
					imagePath = ConfigUtil.getString("url") + imagePath;
				}
				// default_001 is shown until the image loads, or when it cannot be loaded.
				loadImage(imagePath, imageView, R.drawable.default_001);
				imageViews.add(imageView);
			}
		}
	}

	private void initView(View view) {
		try {
			listView = (XListView) view.findViewById(R.id.listView);
			leftImageButton = (ImageButton) view.findViewById(R.id.leftImageButton);
			userImageButton = (ImageButton) view.findViewById(R.id.userImageButton);
			cityTextView = (TextView) view.findViewById(R.id.cityTextView);
			huodongchoseLinearLayout = (LinearLayout) view.findViewById(R.id.huodongchoseLinearLayout);
		} catch (Exception e) {
			Log.e(tag, msg + "initView", e);
		}
	}

	private void setView() {
		try {

			// 初始化头部资源
			initTopData();

			// A single pager adapter is shared by every bind of the banner row. It reads
			// imageViews live, so later refreshes change its contents without creating a new one.
			headViewPagerAdapter = new CustomPagerAdapter();

			// Inserts a placeholder so that list position 0 exists for the banner row. getView
			// draws that row from topData and imageViews, not from this map's fields.
			if (topData != null && topData.size() > 0) {
				data.add(0, topData.get(0));
			}
			initListView(data);
			// Runs after initListView, which always enables load-more, so a single page (pageCount
			// "1") ends with load-more turned off.
			if (Integer.parseInt(pageCount) > 1) {
				listView.setPullLoadEnable(true);
			} else {
				listView.setPullLoadEnable(false);
			}

			leftImageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mSlidingMenu.showLeftView();
				}
			});

			userImageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The user map is read again on each click, so a login made in the meantime is
					// picked up.
					userInfo = application.getUserMap();
					if (userInfo == null || !StringUtil.isNotEmpty(userInfo.get("id"))) {
						handler.setOnAlertDialogButton(new BaseHandler.OnAlertDialogButton() {

							@Override
							public void onOkClick(View v) {
								handler.closeAlertDialog();
								Intent intent = new Intent();
								intent.setClass(activity, UserLoginActivity.class);
								startActivityForResult(intent, 0);

							}

							@Override
							public void onCancelClick(View v) {
								handler.closeAlertDialog();
							}
						});
						handler.showAlertDialog("登录提示", "您尚未登录，是否登录？", "登录", "取消", false);
					} else {
						String vipStatus = userInfo.get("vipStatus");
						// Only vipStatus "2" may publish events. Any other user is sent to the
						// update screen with request code 0, as is the login path.
						if (StringUtil.isNotEmpty(vipStatus) && "2".equals(vipStatus)) {
							Intent intent = new Intent();
							intent.setClass(activity, FishEventSendActivity.class);
							startActivity(intent);
						} else {
							// 没有权限
							handler.sendToastMessage("您好！Hi钓会员才能发布活动");
							Intent intent = new Intent();
							intent.setClass(activity, UserUpdateActivity.class);
							startActivityForResult(intent, 0);

						}
					}
				}
			});
			listView.setClickable(true);

			listView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						// Each touch-down re-enables sliding on both sides, since the banner touch
						// handler can change the menu state.
						mSlidingMenu.setCanSliding(true, true);
						break;
					default:
						break;
					}

					// Returning false lets the list still handle scrolling and item clicks.
					return false;
				}
			});
			
			// Opens the province and city picker. Its result changes provinceId and cityId and
			// reloads the list.
			huodongchoseLinearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDivisionAlertDialog();
				}
			});

		} catch (Exception e) {
			Log.e("---------------", "setView", e);
		}
	}

	private String getDataString(int type, String nowPage) {
		String dataString = null;
		try {
			// 检测网络连接状态
			if (type != -1) {
				boolean netStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return dataString;
				}
			}

			// Parameter names and values are paired by index. Empty provinceId and cityId mean no
			// region filter.
			String[] names = new String[] { "pageNow", "event.divisionF.id", "event.division.id"};
			String[] values = new String[] { nowPage, provinceId, cityId };
			String result = ConnectUtil.getDataFromServerByPost("WapEvent_findEvent", names, values);
			// A blank reply or an HTML page counts as no data. The parse below then fails, and the
			// catch leaves dataString null.
			if (result == null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}
			JSONObject jsonObject = new JSONObject(result);
			// Only a "Success" status yields a result. The "msg" field is itself JSON text that
			// initData parses.
			if (jsonObject.get("status") != null && "Success".equals(jsonObject.getString("status"))) {
				dataString = jsonObject.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
		}
		// It is null on any network, status or parse failure. initData treats null as nothing to
		// add.
		return dataString;
	}

	private void initData(String dataString) {
		// Lists are only created here, never cleared. Callers clear them before a reload, so every
		// call appends.
		if (topData == null) {
			topData = new ArrayList<Map<String, String>>();
		}
		if (data == null) {
			data = new ArrayList<Map<String, String>>();
		}
		try {
			// pageNow and pageCount are overwritten only when a response arrives, so a failed
			// request keeps the previous paging state.
			if (dataString != null && !"".equals(dataString)) {
				JSONObject jsonObject = new JSONObject(dataString);
				if (jsonObject != null) {
					pageNow = jsonObject.getString("pageNow");
					pageCount = jsonObject.getString("pageCount");
					JSONArray topEventArray = jsonObject.getJSONArray("topEventArray");
					if (topEventArray != null && topEventArray.length() > 0) {
						for (int i = 0; i < topEventArray.length(); i++) {
							JSONObject json = topEventArray.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", json.getString("id"));
							map.put("title", json.getString("title"));
							map.put("collectCount", json.getString("collectCount"));
							map.put("assistCount", json.getString("assistCount"));
							map.put("commentCount", json.getString("commentCount"));
							map.put("joinCount", json.getString("joinCount"));
							map.put("eventImagePath", json.getString("eventImagePath"));
							map.put("stick", json.getString("stick"));
							map.put("elite", json.getString("elite"));
							map.put("state", json.getString("state"));
							map.put("startDate", json.getString("startDate"));
							// joinUserArray is stored as raw JSON text and parsed again for each
							// event row in getView.
							map.put("joinUserArray", json.getString("joinUserArray"));
							topData.add(map);
						}
					}
					// A missing key throws into the catch below, so items parsed before the
					// failure stay in the lists and a toast reports the error.
					JSONArray eventArray = jsonObject.getJSONArray("eventArray");
					if (eventArray != null && eventArray.length() > 0) {
						for (int i = 0; i < eventArray.length(); i++) {
							JSONObject json = eventArray.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", json.getString("id"));
							map.put("title", json.getString("title"));
							map.put("collectCount", json.getString("collectCount"));
							map.put("assistCount", json.getString("assistCount"));
							map.put("commentCount", json.getString("commentCount"));
							map.put("joinCount", json.getString("joinCount"));
							map.put("eventImagePath", json.getString("eventImagePath"));
							map.put("stick", json.getString("stick"));
							map.put("elite", json.getString("elite"));
							map.put("state", json.getString("state"));
							map.put("startDate", json.getString("startDate"));
							map.put("joinUserArray", json.getString("joinUserArray"));
							data.add(map);
						}
					}
				}
			}
			Log.i(tag, msg);
		} catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}

	/**
	 * 初始化listView数据
	 * 
	 * @param listData
	 */
	private void initListView(List<Map<String, String>> listData) {

		// A fresh adapter is built on each call, and it copies the given rows into its own mList.
		adapter = new CustomAdapter();
		adapter.appendToList(listData);
		listView.setAdapter(adapter);

		listView.setPullLoadEnable(true); // 加载更多
		listView.setPullRefreshEnable(true); // 下拉刷新
		// Shows the last refresh time saved by stopLoadAdapter under the same key.
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag + "_RefreshDate", activity));

		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// 检测网络连接状态
				boolean netStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netStatus) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
						@Override
						public Object doInBackground(Object... object) {
							SystemClock.sleep(1000);
							// A refresh restarts from page "0". The network was checked just
							// above, so getDataString is called with -1 to skip its own check.
							pageNow = "0";
							return getDataString(-1,pageNow);
						}
					});
					baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
						@Override
						public void onPostExecute(Object object) {
							// Both lists are emptied and refilled here, on the UI thread that reads
							// them, and the banner is rebuilt from the new top events.
							if (data != null) {
								data.clear();
							}
							if (topData != null) {
								topData.clear();
							}
							initData((String) object);
							if (imageViews != null) {
								imageViews.clear();
							}
							initTopData();
							// The adapter's copy is emptied too, otherwise old rows would remain
							// above the reloaded ones.
							adapter.mList.clear();
							if (topData != null && topData.size() > 0) {
								data.add(0, topData.get(0));
							}
							adapter.appendToList(data);
							stopLoadAdapter();
							// Repeats the rule from setView, because initData may have changed
							// pageCount.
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
				// 检测网络连接状态
				boolean netStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netStatus) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
						@Override
						public Object doInBackground(Object... object) {
							SystemClock.sleep(1000);
							// The adapter already holds the earlier rows, so data is emptied and
							// then refilled with only the new page, and onPostExecute appends that
							// page.
							if (data != null) {
								data.clear();
							}

							// Once the two strings are equal, no request is made. Since data was
							// just cleared, the append in onPostExecute adds nothing.
							if (pageNow.equals(pageCount)) {
								handler.sendToastMessage("这是最后一页");
								return "lastData";
							} else {
								// The current pageNow is sent. initData then overwrites pageNow
								// and pageCount from the reply, and the check below shows the
								// last-page toast when they have become equal.
								String resultData = getDataString(-1,pageNow);
								initData(resultData);
								if (pageNow.equals(pageCount)) {
									handler.sendToastMessage("这是最后一页");
									return "Success_lastData";
								} else {
									return "Success";
								}
							}
						}
					});
					baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
						@Override
						public void onPostExecute(Object object) {
							// Always runs, whichever string the background step returned, and it
							// always stops the loading indicators.
							adapter.appendToList(data);
							stopLoadAdapter();
						}
					});
					baseThread.start();
				}
			}

		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is shifted down by one and clamped at 0 before mList is indexed.
				// For example, position 3 opens mList[2], and positions 0 and 1 both open
				// mList[0].
				int i = position - 1;
				if (i < 0) {
					i = 0;
				}
				// Rows without an id, such as maps from a failed parse, open nothing.
				Map<String, String> map = adapter.mList.get(i);
				if (map != null && map.get("id") != null) {
					Intent intent = new Intent();
					intent.setClass(activity, FishEventDetailActivity.class);
					intent.putExtra("id", map.get("id"));
					startActivity(intent);
				}
			}
		});
	}

	private void stopLoadAdapter() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The time is formatted in the China locale. It is saved under the fragment tag plus
		// "_RefreshDate" so that the next initListView shows it again.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String refreshDate = sdf.format(new Date());
		SharedPreferencesUtil.saveData(tag + "_RefreshDate", activity, refreshDate);
		listView.setRefreshTime(refreshDate);
	}

	private class CustomAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/**
		 * Public because the item-click listener and onRefresh read and clear it directly. Its
		 * positions match the list's rows, with the banner placeholder at 0.
		 */
		public List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
		/**
		 * Counts ACTION_MOVE events between a banner touch-down and touch-up, so a tap can be told
		 * apart from a swipe.
		 */
		private int index = 0;

		/**
		 * A null list is ignored. The rows are appended, never replaced, and the list view is
		 * notified to redraw.
		 */
		public void appendToList(List<Map<String, String>> lists) {
			if (lists == null) {
				return;
			}
			mList.addAll(lists);
			this.notifyDataSetChanged();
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Flag 0 is the banner layout, used only for position 0 and only while topData has
			// items. Every other row uses the event layout (flag 1).
			int flag = position != 0 ? 1 : 0;
			if (flag == 0 && (topData == null || topData.size() <= 0)) {
				flag = 1;
			}
			CustomViewHolder customViewHolder = null;
			// A recycled view is reused only when its holder has the same flag. Otherwise a banner
			// view could be handed an event row, or the reverse, and the other layout is inflated.
			if (convertView != null && (customViewHolder = (CustomViewHolder) convertView.getTag()).flag == flag) {
				customViewHolder = (CustomViewHolder) convertView.getTag();
			} else {
				customViewHolder = new CustomViewHolder();
				switch (flag) {
				case 0:
					customViewHolder.flag = 0;
					convertView = layoutInflater.inflate(R.layout.hi_news_item_1, null);
					customViewHolder.headViewPager = (CustomViewPager) convertView.findViewById(R.id.pager);
					customViewHolder.markLinearLayout = (LinearLayout) convertView.findViewById(R.id.markLinearLayout);
					customViewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
					break;
				case 1:
					customViewHolder.flag = 1;
					convertView = layoutInflater.inflate(R.layout.list_item_huodong, null);
					customViewHolder.monthTextView = (TextView) convertView.findViewById(R.id.monthTextView);
					customViewHolder.dayTextView = (TextView) convertView.findViewById(R.id.dayTextView);
					customViewHolder.stateTextView = (TextView) convertView.findViewById(R.id.stateTextView);
					customViewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
					customViewHolder.stickButton = (Button) convertView.findViewById(R.id.stickButton);
					customViewHolder.eliteButton = (Button) convertView.findViewById(R.id.eliteButton);
					customViewHolder.joinCountTextView = (TextView) convertView.findViewById(R.id.joinCountTextView);
					customViewHolder.assistCountTextView = (TextView) convertView.findViewById(R.id.assistCountTextView);
					customViewHolder.imageLinearLayout = (LinearLayout) convertView.findViewById(R.id.imageLinearLayout);
					break;
				default:
					break;
				}
				// 设置缓存标识
				convertView.setTag(customViewHolder);
			}

			// 数据加载
			Map<String, String> map = mList.get(position);
			if (map != null) {
				switch (flag) {
				case 0:
					// Binding the banner restarts it from page 0, matching the first dot and
					// titles[0] set below.
					customPosition = 0;
					final TextView titleTextView = customViewHolder.titleTextView;
					final CustomViewPager headViewPager = customViewHolder.headViewPager;
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpiUtil.getTopNewsWH(activity));
					customViewHolder.headViewPager.setLayoutParams(params);
					// The pager shares headViewPagerAdapter, which reads the same imageViews list
					// that initTopData fills.
					customViewHolder.headViewPager.setAdapter(headViewPagerAdapter);
					customViewHolder.headViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						// 该方法在滑动成功之后调用
						private int oldPosition = 0;
						@Override
						public void onPageSelected(int position) {
							// The count passed on is imageViews.size(), the number of banner
							// pages.
							if(myPageChangeListener != null){
								myPageChangeListener.onPageSelected(position, imageViews.size());
							}
							
							customPosition = position;
							titleTextView.setText(titles[position]);
							// Only the old and new dots change. oldPosition starts at 0 to match
							// the first dot, which is focused by default.
							dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
							dots.get(position).setBackgroundResource(R.drawable.dot_focused);
							oldPosition = position;
						}

						// 该方法在滑动过程中调用
						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {

						}

						// 该方法应该表示页面滑动状态
						@Override
						public void onPageScrollStateChanged(int arg0) {

						}
					});
					
					// Handles taps and stops auto-advance while a finger is down. It returns false
					// so the pager still receives the events to swipe.
					customViewHolder.headViewPager.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {

								int action = event.getAction();
								switch (action) {
								case MotionEvent.ACTION_DOWN:
									// index restarts on each touch. Only ACTION_MOVE events
									// increase it.
									index = 0;
									// 左右滑动菜单没有打开
									if(!mSlidingMenu.getHasClickLeft() && !mSlidingMenu.getHasClickRight()){
										if(myPageChangeListener != null){
											myPageChangeListener.onPageSelected(customPosition,imageViews.size());
											headViewPager.setScrollDurationFactor(1.0);
										}
									}
									
									// Stops auto-advance so it cannot move the page under the
									// finger. A new executor is started on touch-up or cancel.
									if(scheduledExecutorService != null){
										scheduledExecutorService.shutdown();
									}
									break;
								case MotionEvent.ACTION_MOVE:
									index++;
									break;
								case MotionEvent.ACTION_CANCEL:
								case MotionEvent.ACTION_UP:
									// Up to 3 move events still counts as a tap, which opens the
									// detail of topData[customPosition].
									if(index <= 3){ // 没有相对移动
										if(customPosition != 0 && customPosition != imageViews.size()-1){
											Map<String, String> tempMap = topData.get(customPosition);
											if(tempMap != null && tempMap.get("id") != null){
												Intent intent = new Intent();
												intent.setClass(activity, FishEventDetailActivity.class);
												intent.putExtra("id", tempMap.get("id"));
												startActivity(intent);
											}
										}else{
											// On the first and last pages a tap must have fewer
											// than 2 moves. For example, with 4 pages, a touch
											// with 2 moves opens page 1 or 2 but not page 0 or 3.
											if(index < 2){
												Map<String, String> tempMap = topData.get(customPosition);
												if(tempMap != null && tempMap.get("id") != null){
													Intent intent = new Intent();
													intent.setClass(activity, FishEventDetailActivity.class);
													intent.putExtra("id", tempMap.get("id"));
													startActivity(intent);
												}
											}
										}
									}
									// Auto-advance restarts after every touch-up or cancel, with
									// its first step 3 seconds later.
									scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
									scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
										@Override
										public void run() {
											synchronized (headViewPager) {
												// The next page wraps modulo the count. With 4
												// images the pages go 0→1→2→3→0. The pager is
												// changed only through handler.post, on the UI
												// thread.
												customPosition = (customPosition+1)%imageViews.size();
												handler.post(new Runnable() {
													@Override
													public void run() {
														// Wrapping back to page 0 uses factor 1.0. Every
														// forward step uses 5.0, matching the factor set on
														// bind.
														if(customPosition == 0){
															headViewPager.setScrollDurationFactor(1.0);
														}else{
															headViewPager.setScrollDurationFactor(5.0);
														}
														headViewPager.setCurrentItem(customPosition);
													}
												});
											}

										}
									}, 3, 3, TimeUnit.SECONDS);
									break;
								default:
									break;
								}

								return false;
							}
						});
					
					customViewHolder.headViewPager.setClickable(true);
					customViewHolder.headViewPager.setScrollDurationFactor(5.0);
					// Any executor from an earlier bind is shut down first, so only the latest
					// auto-advance moves the pager.
					if(scheduledExecutorService != null){
						scheduledExecutorService.shutdown();
					}
					scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
					scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
						@Override
						public void run() {
							synchronized (headViewPager) {
								customPosition = (customPosition+1)%imageViews.size();
								handler.post(new Runnable() {
									@Override
									public void run() {
										if(customPosition == 0){
											headViewPager.setScrollDurationFactor(1.0);
										}else{
											headViewPager.setScrollDurationFactor(5.0);
										}
										headViewPager.setCurrentItem(customPosition);
									}
								});
							}

						}
					}, 3, 3, TimeUnit.SECONDS);

					// The dots are 5×5 pixels with 2-pixel side margins, in raw pixel units, not
					// dp.
					LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(5, 5);
					dotParams.setMargins(2, 0, 2, 0);
					// Old dots are removed from both the list and the layout, so a re-bind does
					// not double them.
					if (dots != null && dots.size() > 0) {
						dots.clear();
						customViewHolder.markLinearLayout.removeAllViews();
					}
					// 加载小圆点
					for (int i = 0; i < imageViews.size(); i++) {
						View view = new View(activity);
						view.setLayoutParams(dotParams);
						// 默认第一个为选择状态
						if (i == 0) {
							view.setBackgroundResource(R.drawable.dot_focused);
						} else {
							view.setBackgroundResource(R.drawable.dot_normal);
						}
						customViewHolder.markLinearLayout.addView(view);
						dots.add(view);
					}

					// Matches page 0, which customPosition was reset to above.
					customViewHolder.titleTextView.setText(titles[0]);

					break;
				case 1:
					// startDate is expected in year-month-day form. Part 1 is shown with "月"
					// appended as the month, and part 2 as the day.
					String[] startDates = map.get("startDate").split("-"); 
					customViewHolder.monthTextView.setText(startDates[1]+"月"); // 日期
					customViewHolder.dayTextView.setText(startDates[2]); 
					customViewHolder.stateTextView.setText(map.get("state"));
					customViewHolder.titleTextView.setText(map.get("title")); // 标题
					customViewHolder.joinCountTextView.setText("已参加 "+map.get("joinCount")+" 人"); // 参加人数
					customViewHolder.assistCountTextView.setText("关注 "+map.get("assistCount") + " 人"); // 关注人数
					// 推荐和精彩
					customViewHolder.stickButton.setVisibility(Button.INVISIBLE);
					customViewHolder.eliteButton.setVisibility(Button.INVISIBLE);

					if (map.get("stick") != null && "1".equals(map.get("stick"))) {
						customViewHolder.stickButton.setVisibility(Button.VISIBLE);
					}
					if (map.get("elite") != null && "1".equals(map.get("elite"))) {
						customViewHolder.eliteButton.setVisibility(Button.VISIBLE);
					}

					// 已参加图片
					try {
						// Avatars from a recycled row are removed before this row's joiners are
						// added.
						customViewHolder.imageLinearLayout.removeAllViews();
						JSONArray joinArray = new JSONArray(map.get("joinUserArray"));
						if (joinArray != null && joinArray.length() > 0) {
							LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(50, 50);
							params2.setMargins(5, 5, 5, 5);
							for (int j = 0; j < joinArray.length(); j++) {
								JSONObject jsonObject = joinArray.getJSONObject(j);
								
								// Entries with an empty id are skipped. Each shown avatar is 50×50
								// pixels with 5-pixel margins.
								if (jsonObject != null && StringUtil.isNotEmpty(jsonObject.getString("id"))) {
									ImageView imageView = new ImageView(activity);
									imageView.setLayoutParams(params2);
									customViewHolder.imageLinearLayout.addView(imageView);
									
									// The tag carries this avatar's userId into the shared click
									// listener, which opens that user's detail screen.
									imageView.setTag(jsonObject.getString("userId"));
									imageView.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View view) {
											String userId = view.getTag().toString();
											Intent intent = new Intent();
											intent.setClass(activity, UserDetailShowActivity.class);
											intent.putExtra("userId", userId);
											startActivity(intent);
										}
									});
									// Without a head path the path stays null, and loadImageByList
									// shows the test_icon_jiaru placeholder.
									String imagePath = null;
									if (StringUtil.isNotEmpty(jsonObject.getString("userHeadPath"))) {
										imagePath = ConfigUtil.getString("url") + jsonObject.getString("userHeadPath");
									}
									loadImageByList(imagePath, imageView,R.drawable.test_icon_jiaru);
								}
							}
						}
					} catch (Exception e) {
						Log.e(tag, msg + "joinUserArray", e);
					}

					break;
				default:
					break;
				}
			}
			return convertView;
		}
	}

	/**
	 * 保存查询后缓存对象
	 */
	private static class CustomViewHolder {
		int flag;
		private TextView titleTextView; // 标题

		// 活动
		private TextView monthTextView;
		private TextView dayTextView;
		private TextView stateTextView;
		private Button stickButton;
		private Button eliteButton;
		private TextView joinCountTextView;
		private TextView assistCountTextView;
		private LinearLayout imageLinearLayout;

		// 新闻
		private ImageView picImageView;
		private CustomViewPager headViewPager;
		private LinearLayout markLinearLayout;
	}

	private void loadImageByList(String path, final ImageView imageView, final int id) {
		Bitmap bitmap = null;
		// A null or blank path skips the loader and goes straight to the placeholder in the else
		// branch below.
		if (path != null && !"".equals(path.trim())) {
			bitmap = imageLoader.loadImage(path, CommonUtil.News_Cache_File_Path, new ImageLoader.BitmapCallback() {
				@Override
				public void loadBitmapByFirst(Bitmap bitmap) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			// A non-null return is an image that is already available. Otherwise the callback sets
			// the image once it is loaded, and the placeholder fills in until then.
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				boolean isExists = false;
				// Placeholders are cached under "defaultImage" plus the resource id, so each
				// resource is decoded once and shared by every view that needs it.
				bitmap = imageLoader.getBitmapFromCache("defaultImage" + id);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					isExists = true;
				}
				if (!isExists) {
					bitmap = BitmapFactory.decodeResource(getResources(), id); // 缓存中没有则解码默认图片
					imageView.setImageBitmap(bitmap);
					imageLoader.addImage2Cache("defaultImage" + id, bitmap);
				}
			}
		} else {
			// The same placeholder lookup as above, used when there is no path to load.
			boolean isExists = false;
			bitmap = imageLoader.getBitmapFromCache("defaultImage" + id);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				isExists = true;
			}
			if (!isExists) {
				bitmap = BitmapFactory.decodeResource(getResources(), id); // 缓存中没有则解码默认图片
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage" + id, bitmap);
			}
		}
	}

	/**
	 * Same pattern as loadImageByList, but uses ImageUtil, whose cache holds soft references. The
	 * banner images come through here, and onDestroy recycles this cache.
	 */
	private void loadImage(String path, final ImageView imageView, final int id) {
		Bitmap bitmap = imageUtil.loadAsynchronizationImage(path, CommonUtil.News_Cache_File_Path, new ImageUtil.BitmapCallback() {

			@Override
			public void loadBitmapByFirst(Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		// A non-null bitmap is shown at once. Otherwise the callback sets it later.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {

			boolean isExists = false;
			// The cached placeholder may have been collected. In that case it is decoded again and
			// the entry below replaces the emptied reference.
			if (imageUtil.imageCache.containsKey("defaultImage" + id)) {
				SoftReference<Bitmap> softReference = imageUtil.imageCache.get("defaultImage" + id);
				if (softReference.get() != null) {
					imageView.setImageBitmap(softReference.get());
					isExists = true;
				}
			}
			if (!isExists) {
				Bitmap nowBitmap = BitmapFactory.decodeResource(getResources(), id); // 缓存中没有则解码默认图片
				imageView.setImageBitmap(nowBitmap);
				imageUtil.imageCache.put("defaultImage" + id, new SoftReference<Bitmap>(nowBitmap));
			}
		}
	}

	/**
	 * ViewPager的PagerAdapter
	 * 
	 */
	private class CustomPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			// A banner ImageView can only have one parent. One still attached elsewhere, such as
			// to a pager from an earlier bind, is detached before being added at index 0.
			if (imageViews.get(position).getParent() == null) {
				((ViewPager) container).addView(imageViews.get(position));
			} else {
				((ViewGroup) imageViews.get(position).getParent()).removeView(imageViews.get(position));
				((ViewPager) container).addView(imageViews.get(position), 0);
			}
			// The view itself is the page key, which isViewFromObject checks by identity.
			return imageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved or restored.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by identity with the ImageView returned from instantiateItem.
			return view == object;
		}
	}

	/**
	 * 获得省份
	 */
	private void getProvince() {
		try {
			String[] names = new String[]{};
			String[] values = new String[]{};
			// The request sends no parameters and receives the top-level regions.
			String msg = ConnectUtil.getDataFromServerByPost("WapWeather_getParentList", names, values);
			if (msg == null || "".equals(msg.trim()) || msg.trim().startsWith("<!DOCTYPE")) {
				msg = null;
			}
			JSONObject jsonObject = new JSONObject(msg);
			if (jsonObject != null && jsonObject.get("status") != null && "Success".equals(jsonObject.getString("status"))) {
				JSONArray jsonArray = jsonObject.getJSONArray("msg");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jo = jsonArray.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", jo.getString("id"));
					map.put("name", jo.getString("name"));
					map.put("level", jo.getString("level"));
					provinceList.add(map);
				}
			}
			// The "-1" entry for the whole country is added only when parsing did not throw. The
			// dialog's execute callback turns a "-1" province back into no filter.
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", "-1");
			map.put("name", "全国");
			map.put("level", "");
			provinceList.add(0, map);
		} catch (Exception e) {
			// Any error leaves provinceList with whatever entries were added before it.
			Log.e(tag, msg + "getProvince", e);
		}
	}

	/**
	 * 根据省份ID获得县区
	 * 
	 * @param provinceId
	 * @return
	 */
	private List<Map<String, String>> getChildDivision(String provinceId) {
		// The result is never null. A failed request returns an empty list.
		List<Map<String, String>> division = new ArrayList<Map<String, String>>();
		try {
			// The chosen province's id is sent as "weather.id".
			String[] names = new String[]{"weather.id"};
			String[] values = new String[]{provinceId};
			String msg = ConnectUtil.getDataFromServerByPost("WapWeather_getChildrenList", names, values);
			if (msg == null || "".equals(msg.trim()) || msg.trim().startsWith("<!DOCTYPE")) {
				msg = null;
			}
			JSONObject jsonObject = new JSONObject(msg);
			if (jsonObject != null && jsonObject.get("status") != null && "Success".equals(jsonObject.getString("status"))) {
				JSONArray jsonArray = jsonObject.getJSONArray("msg");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jo = jsonArray.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", jo.getString("id"));
					map.put("name", jo.getString("name"));
					map.put("level", jo.getString("level"));
					division.add(map);
				}
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getChildDivision", e);
		}
		return division;
	}

	/**
	 * 显示省界对话框
	 */
	private void showDivisionAlertDialog() {
		CustomAlert.ChildDataInterface childDataInterface = new CustomAlert.ChildDataInterface() {
			@Override
			public List<Map<String, String>> getChildList(String provinceId) {
				// Called by CustomAlert when a province is chosen. The result is used as the
				// second-level choice list.
				List<Map<String, String>> childList = getChildDivision(provinceId);
				if (childList != null) {
					// A "-1" entry is always added at the top: "全市" for these four province ids
					// and "全省" for any other, meaning no city filter.
					if (!"12".equals(provinceId) && !"34".equals(provinceId) && !"36".equals(provinceId) && !"41".equals(provinceId)) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", "-1");
						map.put("name", "全省");
						map.put("level", "");
						childList.add(0, map);
					} else {
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", "-1");
						map.put("name", "全市");
						map.put("level", "");
						childList.add(0, map);
					}
				}
				return childList;
			}
		};

		CustomAlert.ExecuteInterface executeInterface = new CustomAlert.ExecuteInterface() {
			@Override
			public void execute(String parentId, String parentName, String childId, String childName) {
				try {
					// The ids are stored at once, and the UI part below runs later on the handler.
					provinceId = parentId;
					cityId = childId;
					provinceName = parentName;
					cityName = childName;
					// The text view and list are changed on the handler's thread. The filters are
					// normalised there before the reload.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// An empty provinceId means nothing was chosen, so the filters, title
							// and list are left unchanged.
							if (StringUtil.isNotEmpty(provinceId)) {
								// A missing or "-1" city means the whole province. A "-1" province
								// as well means the whole country, so both filters become empty
								// and the title goes back to "活动".
								if (!StringUtil.isNotEmpty(cityId) || "-1".equals(cityId)) {
									if ("-1".equals(provinceId)) {
										provinceId = "";
										cityId = "";
										cityTextView.setText("活动");
									} else {
										cityId = "";
										cityTextView.setText(provinceName);
									}

								} else {
									cityTextView.setText(cityName);
								}
								// Jumps to the top before the reload. The new provinceId and
								// cityId are what getDataString sends on its next request.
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

		// provinceList comes from getProvince. CustomAlert also receives cityTextView and the two
		// callbacks above.
		customAlert.init(activity, provinceList, cityTextView, "请选择省市", "请选择市区", childDataInterface, executeInterface);
		customAlert.showParentCustomDialog();
	}
	
	@Override
	public void onDestroy() {
		// Every bitmap still held by the banner image cache is recycled, including cached
		// placeholders.
		if(imageUtil != null && imageUtil.imageCache != null && imageUtil.imageCache.size() > 0){
			Log.e(tag, "开始释放Bitmap");
			// 临时内存加载器
			Set<Entry<String, SoftReference<Bitmap>>> set = imageUtil.imageCache.entrySet();
			for (Map.Entry<String, SoftReference<Bitmap>> entry : set) {
				if(entry.getValue() != null){
					SoftReference<Bitmap> softReference = entry.getValue();
					if(softReference.get() != null){
						Bitmap bitmap = softReference.get();
						if(bitmap != null && !bitmap.isRecycled()){
							bitmap.recycle();
							Log.e(tag, msg);
						}
					}
				}
			}
			// Cleared after recycling, so no recycled bitmap can be handed out again from this
			// cache.
			imageUtil.imageCache.clear();
			Log.e(tag, "成功释放Bitmap");
		}
		// Stops the banner auto-advance so it no longer posts page changes after the fragment is
		// destroyed.
		if(scheduledExecutorService != null){
			scheduledExecutorService.shutdown();
		}
		super.onDestroy();
	}
}
