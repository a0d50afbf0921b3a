/*
 * Shows a paged list of company entries for CommonUtil.Directory_Keyword and opens an entry's url
 * in a browser when it is tapped. onActivityCreated fetches the first page on a BaseThread, and
 * initData appends the parsed rows to data and updates pageNow and pageCount. setView then builds
 * the adapter and wires the list and the two header buttons that open the sliding menu's side
 * views. Pull-to-refresh reloads from page "0" and replaces the rows, while load-more requests
 * with the current pageNow and appends what returns. data, pageNow and pageCount are written on
 * background threads and read in the post-execute callbacks that update the adapter.
 */
package com.hi.fish.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hi.fish.common.BaseFragment;
import com.hi.fish.common.BaseThread;
import com.hi.fish.common.BaseThread.DoInBackground;
import com.hi.fish.common.BaseThread.OnPostExecute;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.SharedPreferencesUtil;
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

@SuppressLint("ValidFragment")
public class FragmentFishDirectory extends BaseFragment {

	private Activity activity;

	private XListView listView;
	private CustomAdapter adapter;
	/**
	 * Holds the rows from the latest fetch. Load-more clears it first so only the new page is
	 * appended, while the adapter's mList keeps every row shown.
	 */
	private List<Map<String, String>> data;
	/**
	 * Both arrive as strings from the server and are overwritten by each parsed row, so the last
	 * row of a page sets them. Load-more stops requesting once they are equal.
	 */
	private String pageNow = "0";
	private String pageCount = "1";

	private ImageButton leftImageButton;
	private ImageButton userImageButton;

	/**
	 * Set only by the one-argument constructor; the header buttons and the list's touch listener
	 * call it.
	 */
	SlidingMenu mSlidingMenu;

	public FragmentFishDirectory() {
	}

	public FragmentFishDirectory(SlidingMenu slidingMenu) {
		mSlidingMenu = slidingMenu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		tag = "FragmentNewsContent";
		View view = inflater.inflate(R.layout.hi_directory, null);
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();
		handler.showProgressDialog("正在获取数据...", true);
		BaseThread baseThread = new BaseThread(handler, new DoInBackground() {
			public Object doInBackground(Object... arg) {
				String result = getDataString(0, "0", CommonUtil.Directory_Keyword, "");
				initData(result);
				return null;
			}
		});
		baseThread.setOnPostExecute(new OnPostExecute() {
			@Override
			public void onPostExecute(Object onPostExecute) {
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	private void initView(View view) {
		try {
			listView = (XListView) view.findViewById(R.id.listView);
			
			leftImageButton = (ImageButton) view.findViewById(R.id.leftImageButton);
			userImageButton = (ImageButton) view.findViewById(R.id.userImageButton);
		} catch (Exception e) {
			Log.e(tag, msg + "initView", e);
		}
	}

	private void setView() {
		try {
			initListView(data);

			// Runs after initListView, which enables pull-load unconditionally, so this overrides
			// it: with a single page the load-more footer stays off.
			if (Integer.parseInt(pageCount) > 1) {
				listView.setPullLoadEnable(true);
			} else {
				listView.setPullLoadEnable(false);
			}

			leftImageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mSlidingMenu.showLeftView();
				}
			});

			userImageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mSlidingMenu.showRightView();
				}
			});

			listView.setClickable(true);
			// On each touch-down the menu gets setCanSliding(true, true). Returning false leaves
			// the event to the list, so scrolling and item clicks still work.
			listView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							mSlidingMenu.setCanSliding(true, true);
							break;
						case MotionEvent.ACTION_MOVE:
						case MotionEvent.ACTION_UP:
							break;
					}
					return false;
				}
			});
		} catch (Exception e) {
			Log.e("---------------", "setView", e);
		}
	}

	/**
	 * Sends the keyword and page as a form string to the address configured under
	 * "CompanyBusiness_findCompanyByKeyword", with an empty companyUser.name. It returns the "msg"
	 * text, which initData parses as a JSON array, only when status is "Success". It returns null
	 * when the offline check fails, when the server sends an HTML error page, or on any parse
	 * failure. The refresh and load-more paths pass -1 because they have already checked the
	 * network.
	 */
	private String getDataString(int type, String pageIndex, String keyword, String name) {
		String resultMsg = null;
		String result = null;
		try {
			boolean netWorkStatus = true;
			//进入页面默认调用,type为-1的时候避免第一次进行弹框提示
			if (type != -1) {
				netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return resultMsg;
				}
			}
			result = ConnectUtil.getDataFromServerByPost(ConfigUtil.getString("CompanyBusiness_findCompanyByKeyword"), "companyUser.keyword=" + keyword + "&companyUser.name=&pageNow=" + pageIndex);
			if (result != null && !"".equals(result.trim())) {
				//后台返回错误页面时视为无数据
				if (result.trim().startsWith("<!DOCTYPE")) {
					result = null;
				}
			}
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject != null && jsonObject.get("status") != null && "Success".equals(jsonObject.getString("status"))) {
				resultMsg = jsonObject.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
		}
		return resultMsg;
	}

	/**
	 * Appends one map per array element and does not clear data itself; callers clear it when they
	 * want a fresh page. For a page of three rows that each carry pageNow "2" and pageCount "5",
	 * data grows by three and the fields become "2" and "5". A missing key throws partway, keeps
	 * the rows already added and shows a toast. Null or empty input adds nothing and leaves the
	 * paging fields unchanged.
	 */
	private void initData(String result) {
		if (data == null) {
			data = new ArrayList<Map<String, String>>();
		}
		try {
			if (result != null && !"".equals(result)) {
				JSONArray jsonArray = new JSONArray(result);
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", jsonObject.getString("id"));
						map.put("name", jsonObject.getString("name"));
						map.put("keyword", jsonObject.getString("keyword"));
						map.put("url", jsonObject.getString("url"));
						map.put("about", jsonObject.getString("about"));
						map.put("address", jsonObject.getString("address"));
						pageNow = jsonObject.getString("pageNow");
						pageCount = jsonObject.getString("pageCount");
						data.add(map);
					}
				}
			}
			Log.e(tag, msg);
		} catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}

	/**
	 * Copies listData's rows into a new adapter, so later changes to data reach the list only
	 * through appendToList. The refresh time shown is the one stopLoadAdapter saves.
	 */
	private void initListView(List<Map<String, String>> listData) {
		adapter = new CustomAdapter();
		adapter.appendToList(listData);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag + "_RefreshDate", activity));
		//设置监听
		listView.setXListViewListener(new XListView.IXListViewListener() {
			//下拉刷新
			public void onRefresh() {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
					return;
				}
				BaseThread baseThread = new BaseThread(handler, new DoInBackground() {
					public Object doInBackground(Object... arg) {
						SystemClock.sleep(1000);
						if (data != null) {
							data.clear();
						}
						// Resetting to "0" makes the request start from the first page again, as
						// onActivityCreated does.
						pageNow = "0";
						String resultData = getDataString(-1, pageNow,
							CommonUtil.Directory_Keyword, "");
						initData(resultData);
						return null;
					}
				});
				baseThread.setOnPostExecute(new OnPostExecute() {
					@Override
					public void onPostExecute(Object onPostExecute) {
						// Clears mList before appending, so the adapter shows only the refreshed
						// rows. Pull-load is then set again from the new pageCount.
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

			//加载更多
			public void onLoadMore() {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
					return;
				}
				BaseThread baseThread = new BaseThread(handler, new DoInBackground() {
					public Object doInBackground(Object... arg) {
						SystemClock.sleep(1000);
						String returnValue = "";
						if (data != null) {
							// Cleared so it holds only the page fetched below, which the
							// post-execute step appends after the rows already shown.
							data.clear();
						}
						// Equal strings mean the last page is already loaded. With pageNow "5" and
						// pageCount "5", no request is made, data stays empty and nothing is
						// appended. Otherwise the request sends the current pageNow, and initData
						// replaces it with the value in the response.
						if (pageNow.equals(pageCount)) {
							handler.sendToastMessage("这是最后一页");
							returnValue = "lastData";
						} else {
							String resultData = getDataString(-1, pageNow,
								CommonUtil.Directory_Keyword, "");
							initData(resultData);
							if (pageNow.equals(pageCount)) {
								handler.sendToastMessage("这是最后一页");
								returnValue = "Success_lastData";
							} else {
								returnValue = "Success";
							}
						}
						return returnValue;
					}
				});
				baseThread.setOnPostExecute(new OnPostExecute() {
					@Override
					public void onPostExecute(Object onPostExecute) {
						adapter.appendToList(data);
						stopLoadAdapter();
					}
				});
				baseThread.start();
			}
		});
		//添加监听，点击某一行
		listView.setOnItemClickListener(new OnItemClickListener() {

			//Attention:拖拽了ListView的刷新headerView后,position的值比实际AdapterView的position要大1
			//会出现IndexOutOfBoundsException[因为adapter的position没有加1,数组越界]
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on the header itself, at position 0, becomes -1 and is clamped to the
				// first row.
				position = position - 1;
				if (position < 0) {
					position = 0;
				}
				Map<String, String> map = adapter.mList.get(position);
				if (map != null && map.get("url") != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(map.get("url")));
					// The intent names the stock browser activity explicitly; a device without it
					// lets the system choose.
					intent.setClassName("com.android.browser",
						"com.android.browser.BrowserActivity");
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						startActivity(intent.setComponent(null));
					}
				}
			}
		});
	}

	/*停止刷新,和加载更多*/
	private void stopLoadAdapter() {
		// Ends both the refresh and load-more indicators. It then stores the current time in
		// shared preferences under tag plus "_RefreshDate", the key initListView reads, and shows
		// it as the last refresh time.
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String refreshTime = dateFormat.format(new Date());
		//存储一个最后更新时间
		SharedPreferencesUtil.saveData(tag + "_RefreshDate", activity, refreshTime);
		listView.setRefreshTime(refreshTime);
	}

	//适配器
	private class CustomAdapter extends BaseAdapter {
		/**
		 * Public because the refresh callback clears it and the item-click handler reads rows from
		 * it directly; it grows with each appendToList call.
		 */
		public List<Map<String, String>> mList;
		//用来导入布局
		private LayoutInflater layoutInflater;
		private int index = 0;

		public CustomAdapter() {
			layoutInflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
			mList = new ArrayList<Map<String, String>>();
		}

		/**
		 * A null list is ignored. Otherwise the rows are added after the existing ones and the
		 * list view is told to redraw.
		 */
		public void appendToList(List<Map<String, String>> lists) {
			if (lists == null) {
				return;
			}
			mList.addAll(lists);
			//通知listView刷新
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomViewHolder holder = null;
			// A new row inflates the layout once and stores its four text views in a holder kept
			// in the view's tag. Recycled rows reuse that holder instead of looking the views up
			// again.
			if (convertView == null) {
				holder = new CustomViewHolder();
				convertView = layoutInflater.inflate(R.layout.hi_directory_item, null);
				holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
				holder.keywordTextView = (TextView) convertView.findViewById(R.id.keywordTextView);
				holder.aboutTextView = (TextView) convertView.findViewById(R.id.aboutTextView);
				holder.addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);
				convertView.setTag(holder);
			} else {
				holder = (CustomViewHolder) convertView.getTag();
			}
			//数据的顺序跟list的顺序是一样的，从集合中取出数据
			Map<String, String> map = mList.get(position);
			// Each field is set only when its key has a value.
			if (map != null) {
				if (map.get("name") != null) {
					holder.titleTextView.setText(map.get("name"));
				}
				if (map.get("keyword") != null) {
					holder.keywordTextView.setText(map.get("keyword"));
				}
				if (map.get("about") != null) {
					holder.aboutTextView.setText(map.get("about"));
				}
				if (map.get("address") != null) {
					holder.addressTextView.setText(map.get("address"));
				}
			}
			return convertView;
		}
	}

	//提高listView加载速度
	private static class CustomViewHolder {
		TextView titleTextView;
		TextView keywordTextView;
		TextView aboutTextView;
		TextView addressTextView;
	}
}
