/*
 * Shows a keyword search over either news or events, with a popup category filter above a
 * pull-to-refresh list. Choosing a filter only updates isNews, categoryId and the label; the
 * search button stores the keyword and asks the list to load. Refresh and load-more run a
 * BaseThread that calls getDataString and then initData, which fill the shared data buffer and the
 * pageNow/pageCount strings. The post-execute callbacks then copy data into the adapter's mList,
 * which CustomAdapter renders with one of two row layouts. onActivityCreated must follow
 * onCreateView, because setView uses the views that initView finds.
 */
package com.hi.fish.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hi.fish.common.BaseFragment;
import com.hi.fish.common.BaseThread;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.ImageLoader;
import com.hi.fish.util.ImageUtil;
import com.hi.fish.util.SharedPreferencesUtil;
import com.hi.fish.util.StringUtil;
import com.hi.fish.view.SlidingMenu;
import com.hi.fish.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The no-argument constructor lets the platform rebuild the fragment; the menu passed to the other
 * constructor is only stored and never read here.
 */
@SuppressLint("ValidFragment")
public class FragmentFishSearch extends BaseFragment {

	/**
	 * Built once in initPopupWindow; the sift bar toggles it between shown and dismissed.
	 */
	private PopupWindow popupWindow;
	private SlidingMenu mSlidingMenu;
	private Activity activity;
	private CustomApplication application;
	private XListView listView;
	private CustomAdapter adapter;
	/**
	 * Holds only the rows of the most recent background fetch: it is cleared at the start of each
	 * refresh or load-more, and the adapter's mList keeps the rows that build up.
	 */
	private List<Map<String, String>> data;
	private ImageButton leftImageButton, userImageButton;
	/**
	 * Both are strings copied from the server's JSON. Pull-load is enabled only when
	 * Integer.parseInt(pageCount) > 1, and load-more stops once the two strings are equal.
	 */
	private String pageNow = "0";
	private String pageCount = "1";
	private ImageUtil imageUtil = new ImageUtil();
	private ImageLoader imageLoader = new ImageLoader();
	/**
	 * These three values go to the detail screens opened from the list, while categoryId is what
	 * the server receives.
	 */
	private String newsCategoryId = "";
	private String newsCategoryName = "";
	private int newsCategoryIcon = R.drawable.menu_yuxun;
	private LinearLayout siftLinearLayout;
	private TextView siftTextView;
	private EditText keyEditText;
	private Button searchButton;

	/**
	 * The last non-empty keyword the search button accepted; every later refresh and load-more
	 * sends it again.
	 */
	private String key = "";

	/**
	 * Picks the endpoint, the JSON array that is parsed and the label; only the 活动 button sets it
	 * to false.
	 */
	private boolean isNews = true;
	private String categoryId = "";

	public FragmentFishSearch() {
	}

	@SuppressLint("ValidFragment")
	public FragmentFishSearch(SlidingMenu mSlidingMenu) {
		this.mSlidingMenu = mSlidingMenu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Used as the log tag and as the prefix of the preference key "FragmentEvent_RefreshDate"
		// that holds the last refresh time.
		tag = "FragmentEvent";
		View view = inflater.inflate(R.layout.hi_search, null);
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity is captured here, after onCreateView, so every later listener and
		// loader can use it.
		activity = getActivity();
		application = (CustomApplication) activity.getApplication();
		// Created before setView, because initListView hands it, still empty, to the new adapter.
		data = new ArrayList<Map<String, String>>();
		setView();
	}

	/**
	 * Each of the four buttons sets the label and the filter fields, then closes the popup. A new
	 * choice does not reload anything; it takes effect on the next request.
	 */
	private void initPopupWindow() {
		View view = activity.getLayoutInflater().inflate(
				R.layout.hi_search_pop, null);

		Button yButton = (Button) view.findViewById(R.id.yButton);
		Button zButton = (Button) view.findViewById(R.id.zButton);
		Button jButton = (Button) view.findViewById(R.id.jButton);
		Button hButton = (Button) view.findViewById(R.id.hButton);

		yButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				siftTextView.setText("渔汛");
				isNews = true;
				categoryId = CommonUtil.News_CategoryF_Id_YuXun;
				newsCategoryName = "渔汛";
				newsCategoryIcon = R.drawable.menu_yuxun;
				newsCategoryId = CommonUtil.News_Category_Id_YuXun;

				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		zButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				siftTextView.setText("装备");
				isNews = true;
				categoryId = CommonUtil.News_CategoryF_Id_ZhuangBei;

				newsCategoryName = "装备";
				newsCategoryIcon = R.drawable.menu_zhuangbei;
				newsCategoryId = CommonUtil.News_Category_Id_ZhuangBei;

				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		jButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				siftTextView.setText("教学");
				isNews = true;
				categoryId = CommonUtil.News_CategoryF_Id_JiaoXue;

				newsCategoryName = "教学";
				newsCategoryIcon = R.drawable.menu_jiaoxue;
				newsCategoryId = CommonUtil.News_Category_Id_JiaoXue;

				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		// The events choice leaves categoryId and the newsCategory fields as they were, so event
		// detail screens reuse the last news category's name and icon.
		hButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				siftTextView.setText("活动");
				isNews = false;

				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});

		popupWindow = new PopupWindow(activity);
		// A background drawable is set so that, together with the outside-touchable flag, a touch
		// outside the popup can close it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Full display width and half its height; for example, a 1080×1920 display gives a
		// 1080×960 popup.
		popupWindow.setWidth(activity.getWindowManager().getDefaultDisplay()
				.getWidth());
		popupWindow.setHeight(activity.getWindowManager().getDefaultDisplay()
				.getHeight() / 2);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(view);
	}

	private void initView(View view) {
		listView = (XListView) view.findViewById(R.id.listView);

		leftImageButton = (ImageButton) view
				.findViewById(R.id.leftImageButton);
		userImageButton = (ImageButton) view
				.findViewById(R.id.userImageButton);

		siftLinearLayout = (LinearLayout) view
				.findViewById(R.id.siftLinearLayout);

		siftTextView = (TextView) view.findViewById(R.id.siftTextView);

		keyEditText = (EditText) view.findViewById(R.id.keyEditText);
		searchButton = (Button) view.findViewById(R.id.searchButton);
	}

	/**
	 * Starts on the 渔汛 filter, with the same values its button sets. Any exception stops the setup
	 * and is logged, so listeners after the failing step stay unattached.
	 */
	private void setView() {
		try {
			siftTextView.setText("渔汛");
			isNews = true;
			categoryId = CommonUtil.News_CategoryF_Id_YuXun;

			newsCategoryName = "渔汛";
			newsCategoryIcon = R.drawable.menu_yuxun;
			newsCategoryId = CommonUtil.News_Category_Id_YuXun;

			initPopupWindow();

			// data is empty and pageCount is still "1" here, so pull-load ends up disabled, which
			// overrides the true set inside initListView.
			initListView(data);
			if (Integer.parseInt(pageCount) > 1) {
				listView.setPullLoadEnable(true);
			} else {
				listView.setPullLoadEnable(false);
			}

			// Both side buttons cast the host to MainActivity when clicked, so they need that
			// activity as the host.
			leftImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					((MainActivity) getActivity()).showLeft();

				}
			});

			userImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					((MainActivity) getActivity()).showRight();
				}
			});

			searchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// An empty keyword only shows a toast; otherwise the key is stored, the list
					// scrolls to the top and it is asked to load.
					String nowKey = keyEditText.getText().toString();
					if (!StringUtil.isNotEmpty(nowKey)) {
						handler.sendToastMessage("请填写关键词");
					} else {
						key = nowKey;
						listView.setSelection(0);
						listView.loadData(activity);
					}
				}
			});

			// Shows the filter popup below the sift bar, or closes it if it is already open.
			siftLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (popupWindow != null) {
						if (!popupWindow.isShowing()) {
							popupWindow.showAsDropDown(siftLinearLayout);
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
	 * Builds a fresh adapter that starts with the given rows, then wires the pull listeners and
	 * row clicks that every later load goes through.
	 */
	private void initListView(List<Map<String, String>> listData) {
		adapter = new CustomAdapter();
		adapter.appendToList(listData);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// Shows the refresh time stored by the last stopLoadAdapter call.
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag
				+ "_RefreshDate", activity));
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// The network is checked here, on the UI thread, before any thread is started.
				boolean netWorkStatus = ConnectUtil
						.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread baseThread = new BaseThread(handler,
							new BaseThread.DoInBackground() {
								@Override
								public Object doInBackground(Object... params) {
									// Waits one second on the background thread before fetching.
									SystemClock.sleep(1000);
									if (data != null) {
										data.clear();
									}
									// Going back to "0" makes the next request ask for the first
									// page again.
									pageNow = "0";
									// State -1 tells getDataString to skip its own network check,
									// since one was just made.
									String resultData = getDataString(-1,
											pageNow);
									initData(resultData);
									return null;
								}
							});
					baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
						@Override
						public void onPostExecute(Object result) {
							// Clearing and then appending replaces the shown rows with the fresh
							// first page.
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
				// Requests the page named by pageNow, which is the value the server returned last.
				// When pageNow already equals pageCount, for example "3" and "3", it shows a
				// toast, skips the fetch and returns "lastData", and the emptied data adds
				// nothing.
				boolean netWorkStatus = ConnectUtil
						.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread baseThread = new BaseThread(handler,
							new BaseThread.DoInBackground() {
								@Override
								public Object doInBackground(Object... params) {
									SystemClock.sleep(1000);
									if (data != null) {
										data.clear();
									}
									// The result string is returned, but the post-execute callback
									// below does not read it.
									String result = "Success";
									if (pageNow.equals(pageCount)) {
										handler.sendToastMessage("这是最后一页");
										result = "lastData";
									} else {
										String resultData = getDataString(-1,
												pageNow);
										initData(resultData);
										// The server's new pageNow can reach pageCount with this
										// very page, so the last-page toast also shows after a
										// successful fetch.
										if (pageNow.equals(pageCount)) {
											handler.sendToastMessage("这是最后一页");
											result = "Success_lastData";
										}
									}
									return result;
								}
							});
					baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
						@Override
						public void onPostExecute(Object result) {
							// Appends instead of replacing, so earlier pages stay in the list.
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
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// List positions run one ahead of adapter indexes: position 3 opens mList.get(2),
				// and position 0 clamps to index 0.
				int adapterIndex = (position - 1 < 0) ? 0 : position - 1;
				Map<String, String> map = adapter.mList.get(adapterIndex);
				if (map != null && map.get("id") != null) {
					// The row's own type decides, as the filter may have changed since the search.
					if ("news".equals(map.get("dataType"))) {
						Intent intent = new Intent();
						intent.setClass(activity, FishNewsDetailActivity.class);
						intent.putExtra("id", map.get("id"));
						// The title is the current category name plus "详情", for example "装备详情".
						intent.putExtra("topTitle", newsCategoryName + "详情");
						intent.putExtra("newsCategoryIcon", newsCategoryIcon);
						intent.putExtra("newsCategoryId", newsCategoryId);
						startActivity(intent);
					} else {
						// Event rows get the same title and icon extras, but no category id.
						Intent intent = new Intent();
						intent.setClass(activity, FishEventDetailActivity.class);
						intent.putExtra("id", map.get("id"));
						intent.putExtra("topTitle", newsCategoryName + "详情");
						intent.putExtra("newsCategoryIcon", newsCategoryIcon);
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Stops both loading indicators, then stamps the current time as "yyyy-MM-dd HH:mm:ss". It
	 * saves the stamp under the key that initListView reads back and shows it at once.
	 */
	private void stopLoadAdapter() {
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String refreshTimeString = simpleDateFormat.format(new Date());
		SharedPreferencesUtil.saveData(tag + "_RefreshDate", activity,
				refreshTimeString);
		listView.setRefreshTime(refreshTimeString);
	}

	/**
	 * Any state other than -1 checks the network first and returns null with a toast when it is
	 * down. The result is the "msg" text of a reply whose status is "Success"; any other status or
	 * any exception gives null, and exceptions are logged.
	 */
	private String getDataString(int state, String pageNow) {
		String result = null;
		try {
			if (state != -1) {
				boolean netWorkStatus = ConnectUtil
						.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return result;
				}
			}
			String response;
			// News searches send pageNow, key and categoryId; event searches send only pageNow and
			// key.
			if (isNews) {
				response = ConnectUtil.getDataFromServerByPost(
						"WapSearch_findNews", new String[] { "pageNow", "key",
								"newsCategoryId" }, new String[] { pageNow,
								key, categoryId });
			} else {
				response = ConnectUtil.getDataFromServerByPost(
						"WapSearch_findEvent", new String[] { "pageNow", "key" },
						new String[] { pageNow, key });
			}

			// A blank reply or an HTML page starting with "<!DOCTYPE" is not passed on as JSON
			// text.
			if (response == null || "".equals(response.trim())
					|| response.trim().startsWith("<!DOCTYPE")) {
				response = null;
			}
			JSONObject jsonObject = new JSONObject(response);
			// "msg" is itself JSON text, which initData parses into rows.
			if (jsonObject.get("status") != null
					&& "Success".equals(jsonObject.getString("status"))) {
				result = jsonObject.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
		}
		return result;
	}

	/**
	 * A null or empty result leaves data, pageNow and pageCount unchanged. Any missing field
	 * throws, which shows a toast; rows added before the failure stay in data.
	 */
	private void initData(String result) {
		if (data == null) {
			data = new ArrayList<Map<String, String>>();
		}

		try {
			if (result != null && !"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject != null) {
					// Paging is taken from the reply before its rows, so a reply with an empty
					// array still updates pageNow and pageCount.
					pageNow = jsonObject.getString("pageNow");
					pageCount = jsonObject.getString("pageCount");

					// isNews is read when the reply is parsed, so changing the filter during a
					// fetch changes which array is looked for.
					if (isNews) {
						JSONArray jsonArray = jsonObject
								.getJSONArray("newsArray");
						if (jsonArray != null && jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject json = jsonArray.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();

								// dataType lets the adapter pick the row layout and the click
								// handler pick the detail screen.
								map.put("dataType", "news");
								map.put("id", json.getString("id"));
								map.put("title", json.getString("title"));
								map.put("content", json.getString("content"));
								map.put("collectCount",
										json.getString("collectCount"));
								map.put("assistCount",
										json.getString("assistCount"));
								map.put("commentCount",
										json.getString("commentCount"));
								map.put("newsImagePath",
										json.getString("newsImagePath"));
								data.add(map);
							}
						}
					} else {
						JSONArray jsonArray = jsonObject
								.getJSONArray("eventArray");
						if (jsonArray != null && jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject json = jsonArray.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();

								map.put("dataType", "event");
								map.put("id", json.getString("id"));
								map.put("title", json.getString("title"));
								map.put("collectCount",
										json.getString("collectCount"));
								map.put("assistCount",
										json.getString("assistCount"));
								map.put("commentCount",
										json.getString("commentCount"));
								map.put("joinCount",
										json.getString("joinCount"));
								map.put("eventImagePath",
										json.getString("eventImagePath"));
								map.put("stick", json.getString("stick"));
								map.put("elite", json.getString("elite"));
								map.put("state", json.getString("state"));
								map.put("startDate", json.getString("startDate"));
								// Kept as raw JSON text and parsed again in getView each time an
								// event row is bound.
								map.put("joinUserArray",
										json.getString("joinUserArray"));
								data.add(map);
							}
						}
					}
				}
			}
			Log.i(tag, msg);
		} catch (Exception e) {
			// Any parsing failure ends up here, so the user gets a toast instead of a crash.
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}

	/**
	 * Tags the view with the requested path first. loadImage may return a bitmap at once, or null
	 * while the callback arrives later, and the callback only draws if the tag still holds the
	 * same path.
	 */
	private void loadImageByList(final String imgURL, final ImageView imageView,
			int defaultImageId) {
		Bitmap image = null;
		// The view remembers the last path asked for it, so a recycled row ignores a late bitmap.
		imageView.setTag(R.id.picImageView, imgURL);
		if (imgURL != null && !"".equals(imgURL.trim())) {
			// Loaded bitmaps are cached under the news cache directory.
			image = imageLoader.loadImage(imgURL, CommonUtil.News_Cache_File_Path,
					new ImageLoader.BitmapCallback() {
						@Override
						public void loadBitmapByFirst(Bitmap image) {
							if (image != null && imgURL.equals(imageView.getTag(R.id.picImageView))) {
								imageView.setImageBitmap(image);
							}
						}
					});
			if (image != null) {
				imageView.setImageBitmap(image);
			} else {
				// While nothing is loaded yet, the default resource is shown. It is decoded once
				// and cached under "defaultImage" plus the resource id, so later rows reuse that
				// bitmap.
				boolean isExists = false;
				String key = "defaultImage" + defaultImageId;
				image = imageLoader.getBitmapFromCache(key);
				if (image != null) {
					imageView.setImageBitmap(image);
					isExists = true;
				}
				if (!isExists) {
					image = BitmapFactory.decodeResource(getResources(),
							defaultImageId);
					imageView.setImageBitmap(image);
					imageLoader.addImage2Cache(key, image);
				}
			}
		} else {
			// A null or blank path skips the loader and goes straight to the cached or decoded
			// default image.
			boolean isExists = false;
			String key = "defaultImage" + defaultImageId;
			image = imageLoader.getBitmapFromCache(key);
			if (image != null) {
				imageView.setImageBitmap(image);
				isExists = true;
			}
			if (!isExists) {
				image = BitmapFactory.decodeResource(getResources(),
						defaultImageId);
				imageView.setImageBitmap(image);
				imageLoader.addImage2Cache(key, image);
			}
		}
	}

	/**
	 * One holder serves both layouts, but only the views of the layout named by flag are looked
	 * up; the others stay null.
	 */
	private static class CustomViewHolder {
		TextView titleTextView;
		TextView contentTextView;
		ImageView picImageView;
		TextView monthTextView;
		LinearLayout imageLinearLayout;
		TextView dayTextView;
		TextView stateTextView;
		Button stickButton;
		Button eliteButton;
		TextView joinCountTextView;
		TextView assistCountTextView;
		int flag; // 1表示活动，0表示新闻
	}

	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		/**
		 * Public so the fragment's refresh and click handlers can clear it and read it directly.
		 * It holds every row shown so far.
		 */
		public List<Map<String, String>> mList;

		public CustomAdapter() {
			layoutInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mList = new ArrayList<Map<String, String>>();
		}

		/**
		 * A null list is ignored; otherwise the rows are added to the end and the view is told to
		 * redraw.
		 */
		public void appendToList(List<Map<String, String>> list) {
			if (list == null) {
				return;
			}
			mList.addAll(list);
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
			// The id is just the position, since the rows carry no numeric key.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			CustomViewHolder customHolder;
			final Map<String, String> map = mList.get(position);

			// Only rows marked "event" use the event layout; any other row, or a null map, uses
			// the news layout.
			int flag = 0;
			if (map != null && "event".equals(map.get("dataType"))) {
				flag = 1;
			}

			// A recycled view is kept only if its holder was built for the same layout. A news
			// view offered for an event row is dropped and list_item_huodong is inflated instead,
			// which matters once load-more appends the other type after a filter change.
			if (convertView == null
					|| ((CustomViewHolder) convertView.getTag()).flag != flag) {
				customHolder = new CustomViewHolder();
				switch (flag) {
				case 0:
					customHolder.flag = 0;
					convertView = layoutInflater.inflate(
							R.layout.hi_news_item_2, null);

					customHolder.picImageView = (ImageView) convertView
							.findViewById(R.id.picImageView);
					customHolder.titleTextView = (TextView) convertView
							.findViewById(R.id.titleTextView);
					customHolder.contentTextView = (TextView) convertView
							.findViewById(R.id.contentTextView);

					break;
				case 1:
					customHolder.flag = 1;
					convertView = layoutInflater.inflate(
							R.layout.list_item_huodong, null);

					customHolder.monthTextView = (TextView) convertView
							.findViewById(R.id.monthTextView);
					customHolder.dayTextView = (TextView) convertView
							.findViewById(R.id.dayTextView);
					customHolder.stateTextView = (TextView) convertView
							.findViewById(R.id.stateTextView);
					customHolder.titleTextView = (TextView) convertView
							.findViewById(R.id.titleTextView);
					customHolder.stickButton = (Button) convertView
							.findViewById(R.id.stickButton);
					customHolder.eliteButton = (Button) convertView
							.findViewById(R.id.eliteButton);

					customHolder.joinCountTextView = (TextView) convertView
							.findViewById(R.id.joinCountTextView);
					customHolder.assistCountTextView = (TextView) convertView
							.findViewById(R.id.assistCountTextView);

					customHolder.imageLinearLayout = (LinearLayout) convertView
							.findViewById(R.id.imageLinearLayout);
					break;
				}

				convertView.setTag(customHolder);
			}
			customHolder = (CustomViewHolder) convertView.getTag();
			if (map != null) {
				String imagePath = null;
				switch (flag) {
				case 0:
					customHolder.titleTextView.setText(map.get("title"));
					customHolder.contentTextView.setText(map.get("content"));
					// A present path shows the picture view, even when imagePath stays null and
					// only the default image appears.
					if (StringUtil.isNotEmpty(map.get("newsImagePath"))) {
						String[] images = map.get("newsImagePath").split("/");
						if (images.length >= 3) {
							// Example: "/upload/a.jpg" splits into "", "upload", "a.jpg" and
							// becomes "/upload/small_a.jpg" after the base url. Paths with fewer
							// than three parts leave imagePath null, so the default image shows.
							imagePath = ConfigUtil.getString("url") + "/" + images[1] + "/small_" + images[2];
						}
						customHolder.picImageView.setVisibility(View.VISIBLE);
						loadImageByList(imagePath, customHolder.picImageView,
								R.drawable.default_001);
					} else {
						customHolder.picImageView.setVisibility(View.GONE);
					}
					break;
				case 1:
					// startDate must split on "-" into at least three parts: part 1 is shown as
					// the month with "月", and part 2 as the day.
					String[] dateArray = map.get("startDate").split("-");
					customHolder.monthTextView
							.setText(dateArray[1] + "月");
					customHolder.dayTextView.setText(dateArray[2]);
					customHolder.stateTextView.setText(map.get("state"));
					customHolder.titleTextView.setText(map.get("title"));
					customHolder.joinCountTextView.setText("已参加 "
							+ map.get("joinCount") + " 人");
					customHolder.assistCountTextView.setText("关注 "
							+ map.get("assistCount") + " 人");

					// Both badges are hidden first, because a recycled row may still show them;
					// only the value "1" shows each one again.
					customHolder.stickButton.setVisibility(View.INVISIBLE);
					customHolder.eliteButton.setVisibility(View.INVISIBLE);

					if (map.get("stick") != null
							&& "1".equals(map.get("stick"))) {
						customHolder.stickButton.setVisibility(View.VISIBLE);
					}
					if (map.get("elite") != null
							&& "1".equals(map.get("elite"))) {
						customHolder.eliteButton.setVisibility(View.VISIBLE);
					}

					try {
						// Avatars are cleared first, because a recycled row still holds the
						// previous event's images.
						customHolder.imageLinearLayout.removeAllViews();
						JSONArray jsonArray = new JSONArray(
								map.get("joinUserArray"));
						if (jsonArray != null && jsonArray.length() > 0) {
							// One shared 50×50 layout with 5-pixel margins serves every avatar in
							// the row.
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(50, 50);
							params.setMargins(5, 5, 5, 5);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject json = jsonArray.getJSONObject(i);
								// Entries with an empty id are skipped. The userId stored as the
								// tag is what the click handler sends to the user detail screen.
								if (json != null && StringUtil.isNotEmpty(json.getString("id"))) {
									ImageView image = new ImageView(activity);
									image.setLayoutParams(params);
									customHolder.imageLinearLayout
											.addView(image);
									image.setTag(json.getString("userId"));
									image.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											String userId = view.getTag()
													.toString();
											Intent intent = new Intent();
											intent.setClass(activity,
													UserDetailShowActivity.class);
											intent.putExtra("userId", userId);
											startActivity(intent);
										}
									});

									imagePath = null;
									// The head path is joined straight onto the base url with no
									// "/" in between, unlike the news thumbnail paths.
									if (StringUtil.isNotEmpty(json
											.getString("userHeadPath"))) {
										imagePath = ConfigUtil
												.getString("url")
												+ json.getString("userHeadPath");
									}
									loadImageByList(imagePath, image,
											R.drawable.test_icon_jiaru);
								}
							}
						}
					} catch (Exception e) {
						// malformed participant data leaves the avatar row empty
					}

					break;
				}
			}

			return convertView;
		}
	}

}
