/*
 * Shows the signed-in user's collected items in a pull-to-refresh list, split into four categories
 * chosen by buttons. onCreate starts a BaseThread whose background step binds views, posts a
 * first-page request and parses the reply into the shared data list; its post-execute step builds
 * the adapter, tags the category buttons and closes the progress dialog. Refresh and load-more
 * repeat the request on further BaseThreads, clearing data and then copying it into the adapter's
 * own list. getView renders each row as a news row or, for any other messageType, an event row.
 * collectType, pageNow and pageCount are shared fields that both the request and the parsed reply
 * update.
 */
package com.hi.fish.activity;

import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.common.BaseThread;
import com.hi.fish.common.BaseThread.OnPostExecute;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.ImageLoader;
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

/**
 * handler, tag, msg and userInfo are not declared here, so they come from BaseActivity.
 */
public class FishMyCollectActivity extends BaseActivity {

	/**
	 * Alias for this, so anonymous listeners and threads can reach the activity as a Context.
	 */
	private Activity activity = this;
	private CustomApplication application;
	private Button categoryButton1,categoryButton2,categoryButton3,categoryButton4;
	private LinearLayout categoryLinearLayout;
	private XListView listView;
	private CustomAdapter adapter;
	/**
	 * One loader for every row; its cache also holds the placeholder bitmaps, keyed "defaultImage"
	 * plus the resource id.
	 */
	private ImageLoader imageLoader = new ImageLoader();
	/**
	 * Rows parsed from the latest reply. It is null until the first initData call, and refresh and
	 * load-more clear it before parsing, so it only ever holds one page.
	 */
	private List<Map<String, String>> data; 
	/**
	 * Sent as collect.type. It starts at "1", is set from a tapped button's tag ("1" to "4") and
	 * is overwritten by each reply's "type".
	 */
	private String collectType="1";
	/**
	 * Kept as the server's strings. Load-more sends pageNow as it stands, and the reply replaces
	 * it.
	 */
	private String pageNow="0";
	/**
	 * Parsed with Integer.parseInt to decide whether pull-up loading is offered: "1" disables it,
	 * "3" enables it.
	 */
	private String pageCount="1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity with the application object.
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		// The tag also prefixes the preferences key that stores the last refresh time.
		tag = "FishCollectActivity";
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.hi_collect);

		// Read before the thread starts; its "id" entry is sent as user.id with every request.
		userInfo = application.getUserMap();
		
		handler.showProgressDialog("正在获取数据...", true);
		
		// Views are bound inside the background step, before the request, so setView can use them
		// once post-execute runs.
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground(){
			@Override
			public Object doInBackground(Object... params) {
				
				initView();
				
				// Type 0 makes getDataString check the network first; "0" asks for the first page.
				String result = getDataString(0,"0");
				
				initData(result);
				
				return null;
			}
			
		});
		
		// Runs after doInBackground returns. setView needs the data and paging that initData
		// filled in.
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute(){
			@Override
			public void onPostExecute(Object result) {
				setView();
				handler.closeProgressDialog();
			}
		});
		
		baseThread.start();
		
	}
	
    /**
     * Looks up the list, the category row and its four buttons. The back button only finishes the
     * activity.
     */
    private void initView(){
		listView = (XListView) findViewById(R.id.listView);
		
		categoryLinearLayout = (LinearLayout) findViewById(R.id.categoryLinearLayout);
		categoryButton1 = (Button) findViewById(R.id.categoryButton1);
		categoryButton2 = (Button) findViewById(R.id.categoryButton2);
		categoryButton3 = (Button) findViewById(R.id.categoryButton3);
		categoryButton4 = (Button) findViewById(R.id.categoryButton4);
		
		ImageButton backButton = (ImageButton) findViewById(R.id.backImageButton);
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
    }
    
	/**
	 * Walks every child of the category row, casting each one to Button, so the row must contain
	 * only buttons. Only the child whose id matches is marked selected, and a click listener is
	 * set on each child. A tap on a button tagged "3" sets collectType to "3", moves the selection
	 * to that button, scrolls to the top and calls the list's loadData. Tags must be set before
	 * any tap, or getTag().toString() throws.
	 */
	private void selectedTopButton(Button button) {
		if(categoryLinearLayout != null && categoryLinearLayout.getChildCount() > 0){
			
			for (int i = 0; i < categoryLinearLayout.getChildCount(); i++) {
				Button nowButton = (Button)categoryLinearLayout.getChildAt(i); 
				if(nowButton.getId() == button.getId()){
					nowButton.setSelected(true);
				}else{
					nowButton.setSelected(false);
				}
				nowButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						collectType = v.getTag().toString();
						
						selectedTopButton((Button)v);
						
						listView.setSelection(0);
						listView.loadData(activity);
					}
				});
			}
		}
		
	}
    
    
    /**
     * Binds the list to data, then overrides initListView's pull-load setting from pageCount. Tags
     * "1" to "4" are set before selecting the first button. A failure such as a non-numeric
     * pageCount is only logged.
     */
    private void setView(){
		try {
			initListView(data);
			
			if(Integer.parseInt(pageCount) > 1){
				listView.setPullLoadEnable(true);
			}else{
				listView.setPullLoadEnable(false);
			}
			
			categoryButton1.setTag("1");
			categoryButton2.setTag("2");
			categoryButton3.setTag("3");
			categoryButton4.setTag("4");
			selectedTopButton(categoryButton1);
			
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
    }
	
	
	/**
	 * A type of -1 skips the network check, because the refresh and load-more callers have already
	 * checked. Any other type checks and shows a toast when there is no connection.
	 */
	private String getDataString(int type, String pageNow) {
		
		try {
			
			
			if(type != -1){
			
			// 判断网络连接
			boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				
				if(!netWorkStatus){
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return null;
				}
			}

			// 执行服务端程序，返回响应
			String serverAction = "WapCollect_findCollect";
			// Names and values are matched by index, so both arrays must stay in the same order.
			String params1[] = { "pageNow", "user.id","collect.type"};
			String params2[] = { pageNow, userInfo.get("id"),collectType};
			String result = ConnectUtil.getDataFromServerByPost(serverAction,
					params1, params2);

			// An empty or HTML reply becomes null. That null then fails to parse, the catch logs
			// it, and the method returns null.
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}

			// 解析
			JSONObject resp = new JSONObject(result);
			// Only a "Success" status yields the "msg" string, which is itself JSON and is parsed
			// by initData.
			if (resp.get("status") != null
					&& "Success".equals(resp.getString("status"))) {
				return resp.getString("msg");

			} else {
				return null;
			}

		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
		}

		return null;

	}		
	
	/**
	 * Appends parsed rows to data and never clears it; refresh and load-more clear data themselves
	 * first. The reply's "type" overwrites collectType, its pageNow and pageCount the paging. Every
	 * listed key is read with getString, so one missing key throws, stops the loop and shows the
	 * failure toast; rows added before it stay in data.
	 */
	private void initData(String result) {
		
		try {
			
			// Created lazily so that refresh and load-more can clear and reuse the same list.
			if (data == null) {
				data = new ArrayList<Map<String, String>>();
			}

			// A null or empty result leaves data and the paging fields unchanged.
			if(result != null && !"".equals(result)){
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject != null) {
					
					 // The type is read once as an int for the switch below and once as the string
					 // that replaces collectType.
					 int nowCollectType = jsonObject.getInt("type");
					 collectType = jsonObject.getString("type");
					 pageNow = jsonObject.getString("pageNow");
					 pageCount = jsonObject.getString("pageCount");
			
					 JSONArray collectArray = jsonObject.getJSONArray("coolectArray");
					 
					 if (collectArray != null && collectArray.length() > 0) {
								
						for (int i = 0; i < collectArray.length(); i++) {
							JSONObject json = collectArray.getJSONObject(i);
							if (json != null) {
								Map<String,String> childMap = new HashMap<String, String>();
									
								childMap.put("id",json.getString("id"));
								childMap.put("title",json.getString("title"));
								childMap.put("createDate",json.getString("createDate"));
								childMap.put("newsId",json.getString("newsId"));
								childMap.put("content",json.getString("content"));
								childMap.put("newsImagePath",json.getString("newsImagePath"));
								childMap.put("startDate",json.getString("startDate"));
								childMap.put("state",json.getString("state"));
								childMap.put("joinCount",json.getString("joinCount"));
								childMap.put("assistCount",json.getString("assistCount"));
								childMap.put("stick",json.getString("stick"));
								childMap.put("elite",json.getString("elite"));
								childMap.put("joinUserArray",json.getString("joinUserArray"));
									
								// Types 1 to 3 become news rows with their own title, icon and
								// category. Type 4 becomes an event row. Any other type gets no
								// messageType, so it renders with the event layout and a click
								// opens nothing.
								switch (nowCollectType) {
								case 1: // 渔汛详细
									childMap.put("messageType","news");							
									childMap.put("topTitle","渔汛详情");
									// The icon is stored as the resource id in string form; the
									// item click parses it back to an int.
									childMap.put("newsCategoryIcon",String.valueOf(R.drawable.menu_yuxun));
									childMap.put("newsCategoryId",CommonUtil.News_Category_Id_YuXun);
									break;
								case 2: // 装备详细
									childMap.put("messageType","news");
									childMap.put("topTitle","装备详情");
									childMap.put("newsCategoryIcon",String.valueOf(R.drawable.menu_zhuangbei));
									childMap.put("newsCategoryId",CommonUtil.News_Category_Id_ZhuangBei);
									break;
								case 3: // 教学详细
									childMap.put("messageType","news");
									childMap.put("topTitle","教学详情");
									childMap.put("newsCategoryIcon",String.valueOf(R.drawable.menu_jiaoxue));
									childMap.put("newsCategoryId",CommonUtil.News_Category_Id_JiaoXue);
									break;
								case 4: // 活动
									childMap.put("messageType","event");
									childMap.put("topTitle","活动详情");
									// The event type reuses the teaching icon and category id.
									childMap.put("newsCategoryIcon",String.valueOf(R.drawable.menu_jiaoxue));
									childMap.put("newsCategoryId",CommonUtil.News_Category_Id_JiaoXue);
									break;
								default:
									break;
								}
								
								data.add(childMap);
							}
						}
					}
				}
			}
		}catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initCommentData", e);
		}
		
	}
    

    
    /**
     * Each call makes a fresh adapter holding a copy of listData, so later clears of data do not
     * empty it.
     */
    @SuppressLint("SimpleDateFormat") private void initListView(List<Map<String, String>> listData){
		
		adapter = new CustomAdapter();
		adapter.appendToList(listData);
		listView.setAdapter(adapter);
		
		// 设置是否有加载更多的按钮
		listView.setPullLoadEnable(true);
		// 设置是否有下拉刷新的按钮
		listView.setPullRefreshEnable(true);
		
		// Shows the refresh time that stopLoadAdapter last saved under the same key.
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag + "_RefreshDate", activity));
		
		listView.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				
				// The network is checked here, which is why the background step calls
				// getDataString with -1.
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				
				if(!netWorkStatus){
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				}else{
				
					BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground() {
						@Override
						public Object doInBackground(Object... params) {
							
							SystemClock.sleep(1000);
							
							if (data != null) {
								// Paging restarts at "0", so a refresh always reloads the first
								// page of the current collectType.
								data.clear();
							}
							
							pageNow = "0";
		       	  		    String resultData = getDataString(-1,pageNow);
		       	  		    initData(resultData);
							
							return null;
						}
					});
					
					baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
						@Override
						public void onPostExecute(Object result) {
							// The adapter's rows are replaced rather than appended, so the list
							// shows only the new first page.
							adapter.mList.clear();
							adapter.appendToList(data);
							
							stopLoadAdapter();
							
							// 设置是否有加载更多的按钮
							if(Integer.parseInt(pageCount) > 1){
								listView.setPullLoadEnable(true);
							}else{
								listView.setPullLoadEnable(false);
							}
						}
					});
				
					baseThread.start();
				}
			}

			@Override
			public void onLoadMore() {
				
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				
				if(!netWorkStatus){
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				}else{					
					BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground() {
						@Override
						public Object doInBackground(Object... params) {
							
							SystemClock.sleep(1000);
							
							String result = "Success";

							// Cleared so that data holds just the next page, which appendToList
							// adds after the rows already shown.
							if (data != null) {
								data.clear();
							}

							
							// When the last reply's pageNow already equals pageCount, no request
							// is sent. A reply whose pageNow reaches pageCount shows the same
							// toast after its rows are parsed.
							if(pageNow.equals(pageCount)){
								handler.sendToastMessage("这是最后一页");
								result = "lastData";
							}else{
								String resultData = getDataString(-1,pageNow);
			       	  		    initData(resultData);
			       	  		    
			       	  		    if(pageNow.equals(pageCount)){
									handler.sendToastMessage("这是最后一页");
									result = "Success_lastData";
								}
							}


							return result;
						}
					});
					
					baseThread.setOnPostExecute(new OnPostExecute() {
						@Override
						public void onPostExecute(Object result) {
							// Appends this page's rows below the existing ones.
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are shifted down by one and clamped at zero before indexing the
				// adapter's list, so position 1 maps to row 0.
				int childPosition = position-1;
			 	if (childPosition < 0) {
			 		childPosition = 0;
				}
			 	
			 	Map<String,String> childData = adapter.mList.get(childPosition);
				if (childData != null && childData.get("id")!=null) {
		             			             
					// News rows open the news detail screen with newsId, the title, the icon
					// parsed back to an int, and the category id.
					if("news".equals(childData.get("messageType"))){
						Intent intent = new Intent();
						intent.setClass(activity, FishNewsDetailActivity.class);
						intent.putExtra("id",childData.get("newsId"));
			          	intent.putExtra("topTitle",childData.get("topTitle"));
			          	intent.putExtra("newsCategoryIcon",Integer.parseInt(childData.get("newsCategoryIcon")));
			          	intent.putExtra("newsCategoryId",childData.get("newsCategoryId"));
			          	startActivity(intent);
 					}
					// Event rows open the event detail screen with newsId only.
					if("event".equals(childData.get("messageType"))){
						Intent intent = new Intent();
						intent.setClass(activity, FishEventDetailActivity.class);
						intent.putExtra("id",childData.get("newsId"));
			          	startActivity(intent);
					}
				}
			}
		});
    
    }

	
	/**
	 * Stops both loading indicators, then saves the current time, formatted as yyyy-MM-dd
	 * HH:mm:ss, under the key initListView reads. The same text is shown on the list.
	 */
	@SuppressLint("SimpleDateFormat") private void stopLoadAdapter() {
		// 停止刷新
		listView.stopRefresh();
		// 停止加载更多
		listView.stopLoadMore();

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
		String refreshTime = dateFormat.format(new Date());

		SharedPreferencesUtil.saveData(tag + "_RefreshDate", activity, refreshTime);
		listView.setRefreshTime(refreshTime);
	}
	
	/**
	 * A non-null bitmap returned by loadImage is shown at once, and the callback shows any bitmap
	 * it receives. Otherwise, or when the URL is null or blank, the placeholder is shown. The
	 * placeholder is decoded from resources only the first time and is cached under "defaultImage"
	 * plus its resource id.
	 */
	private void loadImageByList(String imageUrl,final ImageView imageView,int defaultImageResource){
		Bitmap bitmap = null;
		if(imageUrl != null && !"".equals(imageUrl.trim())){
			
			bitmap = imageLoader.loadImage(imageUrl,CommonUtil.News_Cache_File_Path,new ImageLoader.BitmapCallback() {
				@Override
				public void loadBitmapByFirst(Bitmap bitmap1) {
					if(bitmap1 != null){
						imageView.setImageBitmap(bitmap1);
					}
				}
			});
			
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
			}else{
				boolean isExists = false;
				bitmap = imageLoader.getBitmapFromCache("defaultImage"+defaultImageResource);
				if(bitmap != null){
					imageView.setImageBitmap(bitmap);
					isExists = true;
				}
				if(!isExists){
					bitmap = BitmapFactory.decodeResource(getResources(), defaultImageResource); 
					imageView.setImageBitmap(bitmap);
					imageLoader.addImage2Cache("defaultImage"+defaultImageResource, bitmap);
				}
			}
		}else{

			boolean isExists = false;
			bitmap = imageLoader.getBitmapFromCache("defaultImage"+defaultImageResource);
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
				isExists = true;
			}
			if(!isExists){
				bitmap = BitmapFactory.decodeResource(getResources(), defaultImageResource); 
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage"+defaultImageResource, bitmap);
			}			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Consumes the back key and finishes this activity; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent can track the time spent on this screen.
		MobclickAgent.onResume(activity);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
	
	/**
	 * Renders mList, the adapter's own copy of rows, which is filled by addAll.
	 */
	private class CustomAdapter extends BaseAdapter{
		
		private LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public List<Map<String, String>> mList;
		
		public CustomAdapter() {
			mList = new ArrayList<Map<String, String>>();
		}
		
		
		/**
		 * A null list is ignored. Any other list is appended and the view is told to redraw.
		 */
		public void appendToList(List<Map<String, String>> lists) {
			if(lists != null){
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
			// The id is the position, since rows carry no numeric key here.
			return position;
		}

		/**
		 * There are two row kinds: flag 0 for news and flag 1 for everything else. A recycled view
		 * is reused only when its holder's flag matches; otherwise a new row of the right layout
		 * is inflated and tagged with a fresh holder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			int tmpFlag = 1;
			
			Map<String, String> childData = mList.get(position);
			if(childData != null && childData.get("messageType")!=null && "news".equals(childData.get("messageType"))){
				tmpFlag = 0;
			}
			
			CustomViewHolder customViewHolder = null;
			if(convertView != null && (customViewHolder = (CustomViewHolder) convertView.getTag()).flag == tmpFlag){
				customViewHolder = (CustomViewHolder) convertView.getTag();
			}else{
				customViewHolder = new CustomViewHolder();
				switch (tmpFlag) {
				case 0: // 新闻 -----------------------------------------------------------------------
					 customViewHolder.flag = 0;
					 convertView =  layoutInflater.inflate(R.layout.hi_news_item_2, null);
					 customViewHolder.picImageView = (ImageView) convertView.findViewById(R.id.picImageView);
					 customViewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
					 customViewHolder.contentTextView = (TextView) convertView.findViewById(R.id.contentTextView);
					break;
				case 1: // 活动 -----------------------------------------------------------------------
					 customViewHolder.flag = 1;
					 convertView =  layoutInflater.inflate(R.layout.list_item_huodong, null);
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
					convertView.setTag(customViewHolder);
			}
	
			if(childData != null){
				switch (tmpFlag) {
				case 0: // 新闻 -----------------------------------------------------------------------
					
					customViewHolder.titleTextView.setText(childData.get("title"));
                    // Removes ideographic spaces (U+3000) from the summary text.
                    customViewHolder.contentTextView.setText(childData.get("content").replaceAll("\u3000", ""));     
					
					String tmpImagePath = null;
					if (StringUtil.isNotEmpty(childData.get("newsImagePath"))) {
						
						// The thumbnail path inserts "small_" before the file name: "/dir/a.jpg"
						// splits into "", "dir" and "a.jpg", giving "/dir/small_a.jpg". The
						// configured "url" is then prefixed.
						String[] newsImagePaths = childData.get("newsImagePath").split("/");
						if(newsImagePaths.length>=3){
						String newsImagePath1 = newsImagePaths[1];
						String newsImagePath2 = newsImagePaths[2];
						tmpImagePath = "/"+newsImagePath1+"/small_"+newsImagePath2;
						}
						tmpImagePath = ConfigUtil.getString("url") + tmpImagePath;
						customViewHolder.picImageView.setVisibility(View.VISIBLE);
						loadImageByList(tmpImagePath,customViewHolder.picImageView,R.drawable.default_001);
					}else{
						customViewHolder.picImageView.setVisibility(View.GONE);
					}
					break;
				case 1: // 活动
					
					// For a year-month-day string, index 1 supplies the month, shown with a
					// suffix, and index 2 supplies the day.
					String[] startDates = childData.get("startDate").split("-");
					customViewHolder.monthTextView.setText(startDates[1]+"月");
					customViewHolder.dayTextView.setText(startDates[2]);
					customViewHolder.stateTextView.setText(childData.get("state"));
					customViewHolder.titleTextView.setText(childData.get("title"));
					customViewHolder.joinCountTextView.setText("已参加 "+childData.get("joinCount")+" 人");
					customViewHolder.assistCountTextView.setText("关注 "+childData.get("assistCount")+" 人");
					
					// Both badges are hidden first because the row may be recycled; each is shown
					// only when its value is "1".
					customViewHolder.stickButton.setVisibility(View.INVISIBLE);
					customViewHolder.eliteButton.setVisibility(View.INVISIBLE);
					
					if(childData.get("stick")!= null && "1".equals(childData.get("stick"))){
						customViewHolder.stickButton.setVisibility(View.VISIBLE);
					}
					
					if(childData.get("elite")!= null && "1".equals(childData.get("elite"))){
						customViewHolder.eliteButton.setVisibility(View.VISIBLE);
					}
					
					// The avatar strip is emptied first, as the row may be recycled; a parse
					// failure then leaves it empty.
					try {
						customViewHolder.imageLinearLayout.removeAllViews();
						JSONArray joinUserArray = new JSONArray(childData.get("joinUserArray"));
						
						if (joinUserArray != null && joinUserArray.length() > 0) {
							
							// One 50 by 50 pixel layout, with 5-pixel margins, is shared by every
							// avatar in the strip.
							LayoutParams layoutParams1 = new LayoutParams(50, 50);
							layoutParams1.setMargins(5, 5, 5, 5);
							
							for (int i = 0; i < joinUserArray.length(); i++) {

								JSONObject jsonObject = joinUserArray.getJSONObject(i);
								// Entries with an empty id are skipped. Each avatar carries its
								// userId in its tag, and a click opens that user's detail screen.
								if (jsonObject != null && StringUtil.isNotEmpty(jsonObject.getString("id"))) {

									ImageView imageView = new ImageView(activity);
									imageView.setLayoutParams(layoutParams1);
									customViewHolder.imageLinearLayout.addView(imageView);
									
									imageView.setTag(jsonObject.getString("userId"));
									imageView.setOnClickListener(new OnClickListener(){
										@Override
										public void onClick(View v) {
											String userId = v.getTag().toString();
											
											Intent intent = new Intent();
											intent.setClass(activity, UserDetailShowActivity.class);
											intent.putExtra("userId",userId);
											startActivity(intent);
										}
									});
									
									String imagePath = null;
									// When there is no head path, the URL stays null and
									// loadImageByList shows the join placeholder.
									if (StringUtil.isNotEmpty(jsonObject.getString("userHeadPath"))) {
										imagePath = ConfigUtil.getString("url") + jsonObject.getString("userHeadPath");
									}
									loadImageByList(imagePath,imageView,R.drawable.test_icon_jiaru);
								}
							}
						}
					} catch (Exception e) {
						// 参加用户数据解析失败时不显示头像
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
	 * Caches one row's views. flag 0 fills only the news fields and flag 1 only the event fields;
	 * titleTextView is used by both.
	 */
	private static class CustomViewHolder {
		int flag;
		// 新闻 -----------------------------------------------------------
		ImageView picImageView;
		TextView titleTextView;
		TextView contentTextView;
	    // 活动 -----------------------------------------------------------
		 TextView monthTextView; 
		 TextView dayTextView;
		 TextView stateTextView;
		 Button stickButton; // 置顶
		 Button eliteButton; // 精华
		 TextView joinCountTextView;
		 TextView assistCountTextView;
		 LinearLayout imageLinearLayout;
		 
	}
	
}
