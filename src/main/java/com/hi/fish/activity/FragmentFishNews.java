/*
 * Shows one news category as a pull-to-refresh list whose first row, when the server sends top
 * news, is a picture pager that turns by itself, with a title and dot markers. onActivityCreated
 * fetches page 0 on a background BaseThread, initData parses the reply into the categoryData,
 * topData and data lists, and setView then binds the list, the two header buttons and four or five
 * sub-category buttons. Refresh and load-more repeat the fetch and parse, then append to the
 * adapter's own list. The pager's listeners and a scheduled executor share customPosition,
 * imageViews, titles and dots, and the executor is shut down before each restart and in onDestroy.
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
import android.view.View.OnTouchListener;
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
import com.hi.fish.common.BaseThread;
import com.hi.fish.common.BaseThread.DoInBackground;
import com.hi.fish.common.BaseThread.OnPostExecute;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.DpiUtil;
import com.hi.fish.util.ImageLoader;
import com.hi.fish.util.ImageUtil;
import com.hi.fish.util.SharedPreferencesUtil;
import com.hi.fish.util.StringUtil;
import com.hi.fish.view.CustomViewPager;
import com.hi.fish.view.SlidingMenu;
import com.hi.fish.view.XListView;
import com.hi.fish.view.XListView.IXListViewListener;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A constructor takes the sliding menu, so the lint check that wants only a no-argument
 * constructor is suppressed.
 */
@SuppressLint("ValidFragment")
public class FragmentFishNews extends BaseFragment{
	/**
	 * Set in onActivityCreated, so the adapter, image views and intents built here need that
	 * callback to have run first.
	 */
	private Activity activity;
	/**
	 * Drives the header carousel; it is replaced on every header bind and every tap release, and
	 * the old one is shut down first except on the tap path.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	private CustomAdapter adapter;
	/**
	 * categoryData holds id/name maps for the sub-category buttons, topData the header news and
	 * data the news of the last parsed page only.
	 */
	private List<Map<String, String>> categoryData,data,topData;
	private List<ImageView> imageViews;
	private List<View> dots;
	/**
	 * Parallel to imageViews: titles[i] is the caption of the i-th header picture.
	 */
	private String [] titles;
	private LinearLayout categoryLinearLayout;
	private XListView listView;
	/**
	 * Kept as the strings the server returned; pageCount is parsed to decide whether pull-to-load
	 * stays enabled.
	 */
	private String pageNow="0",pageCount="1";
	private ImageButton leftImageButton,userImageButton;
	private TextView titleTextView;
	/**
	 * Two separate loaders: imageUtil serves the header pictures and its cache is recycled in
	 * onDestroy, imageLoader serves the list thumbnails.
	 */
	private ImageUtil imageUtil=new ImageUtil();
	private ImageLoader imageLoader=new ImageLoader();
	private String newsCategoryId="",newsCategoryName="";
	private int newsCategoryIcon=R.drawable.menu_yuxun;
	private MyPageChangeListener myPageChangeListener;
	/**
	 * Current header page, written by the page listener, the touch listener and the carousel
	 * thread alike.
	 */
	private int customPosition=0;
	private Button categoryButton1,categoryButton2,categoryButton3,categoryButton4,categoryButton5;
	/**
	 * Only the one-argument constructor sets this; with the no-argument one it stays null and the
	 * header buttons and touch listeners would dereference null.
	 */
	SlidingMenu mSlidingMenu;
	
	public FragmentFishNews(){
	}

	public FragmentFishNews(SlidingMenu mSlidingMenu){
		this.mSlidingMenu=mSlidingMenu;
	}
	
	/**
	 * Binds the widgets here, before onActivityCreated uses them; the tag set here also keys the
	 * saved refresh time.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		tag="FragmentNewsContent";
		View view = inflater.inflate(R.layout.hi_news, null);
		initView(view);
		return view;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity=getActivity();
		// The fragment needs arguments carrying the category id, name and icon resource; the id is
		// also sent with every page request.
		this.newsCategoryId=getArguments().getString("newsCategoryId");
		this.newsCategoryName=getArguments().getString("newsCategoryName");
		this.newsCategoryIcon=getArguments().getInt("newsCategoryIcon");
		
		this.titleTextView.setText(this.newsCategoryName);
		this.leftImageButton.setImageResource(this.newsCategoryIcon);
		handler.showProgressDialog("正在获取数据...",true);
		// Fetch and parse run off the UI thread; setView runs in the post step only after initData
		// has filled the lists.
		BaseThread baseThread=new BaseThread(handler, new DoInBackground() {
			@Override
			public Object doInBackground(Object... params) {
				String dataString=getDataString(0,"0");
				initData(dataString);
				return null;
			}
		});
		baseThread.setOnPostExecute(new OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}
	
	/**
	 * 初始化上端图片数据
	 */
	private void initTopData(){
		// Builds one ImageView per top-news entry, sized to the height DpiUtil gives, and fills
		// titles in the same order; the caller empties both lists first, since this method only
		// appends.
		if (this.imageViews==null) {
			this.imageViews=new ArrayList<ImageView>();
		}
		if (this.dots==null) {
			this.dots=new ArrayList<View>();
		}
		if (this.topData!=null&&this.topData.size()>0) {
			titles=new String[this.topData.size()];
			for (int i = 0; i < this.topData.size(); i++) {
				Map<String, String> map=this.topData.get(i);
				titles[i]= map.get("title");
				ImageView imageView=new ImageView(activity);
				FrameLayout.LayoutParams params =new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DpiUtil.getTopNewsWH(activity));
				imageView.setLayoutParams(params);
				String imagePath=map.get("newsImagePath");
				// A relative image path gets the configured server prefix; an empty one is passed
				// through so loadImage falls back to the placeholder.
				if (StringUtil.isNotEmpty(imagePath)) {
					imagePath=ConfigUtil.getString("url")+imagePath;
				}
				loadImage(imagePath, imageView, R.drawable.default_002);
				imageViews.add(imageView);
			}
		}
	}
	
	/**
	 * Any lookup failure is only logged, which leaves the field null for later use.
	 */
	private void initView(View v){
		try {
			this.listView=(XListView) v.findViewById(R.id.listView);
			this.leftImageButton=(ImageButton) v.findViewById(R.id.leftImageButton);
			this.userImageButton=(ImageButton) v.findViewById(R.id.userImageButton);
			this.titleTextView=(TextView) v.findViewById(R.id.titleTextView);
			this.categoryLinearLayout=(LinearLayout) v.findViewById(R.id.categoryLinearLayout);	
			this.categoryButton1=(Button) v.findViewById(R.id.categoryButton1);			
			this.categoryButton2=(Button) v.findViewById(R.id.categoryButton2);			
			this.categoryButton3=(Button) v.findViewById(R.id.categoryButton3);			
			this.categoryButton4=(Button) v.findViewById(R.id.categoryButton4);			
			this.categoryButton5=(Button) v.findViewById(R.id.categoryButton5);			
		} catch (Exception e) {
			Log.e(tag, msg+"initView",e);
		}
	}
	
	/**
	 * Marks only the button whose id matches as selected and reattaches a click listener to every
	 * child, so each child of categoryLinearLayout must be a Button. A click takes the button's
	 * tag as the new category id, which setView sets only when there are four or five
	 * sub-categories.
	 */
	private void selectedTopButton(Button selectedButton){
		if(this.categoryLinearLayout!=null && this.categoryLinearLayout.getChildCount()>0){
			for (int i = 0; i < this.categoryLinearLayout.getChildCount(); i++) {
				Button nowButton=(Button) this.categoryLinearLayout.getChildAt(i);
				if (nowButton.getId()==selectedButton.getId()) {
					nowButton.setSelected(true);
				} else {
					nowButton.setSelected(false);
				}
				nowButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						newsCategoryId=v.getTag().toString();
						selectedTopButton((Button)v);
						listView.setSelection(0);
						listView.loadData(activity);
					}
				});
			}
		}
	}
	
	/**
	 * Runs on the UI thread after the first load. Inserting the first top-news map at index 0
	 * gives the adapter a row for the header pager, which getView draws from topData rather than
	 * from that map.
	 */
	private void setView(){
		try {
			if (this.topData!=null&&this.topData.size()>0) {
				this.data.add(0, this.topData.get(0));
			}
			
			initListView(this.data);//初始化 XlistView显示
			// initListView enables pull-to-load unconditionally, so this check must come after it;
			// pageCount "1" (the default) disables it, "3" enables it.
			if(Integer.parseInt(this.pageCount)>1){
				this.listView.setPullLoadEnable(true);
			}else {
				this.listView.setPullLoadEnable(false);
			}
			
			/**
			 * 左边按钮点击事件
			 */
			this.leftImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSlidingMenu.showLeftView();
				}
			});
			/**
			 * 右边按钮点击事件
			 */
			this.userImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSlidingMenu.showRightView();
				}
			});
			
			/**
			 * 初始化中部Button
			 */
			if (this.categoryData!=null) {
				// With four sub-categories the fifth button is hidden; with any other count than
				// four or five the buttons keep their layout text and get no tag.
				if (this.categoryData.size()==4) {
					this.categoryButton5.setVisibility(View.GONE);
					this.categoryButton1.setText(this.categoryData.get(0).get("name"));
					this.categoryButton1.setTag(this.categoryData.get(0).get("id"));
					this.categoryButton2.setText(this.categoryData.get(1).get("name"));
					this.categoryButton2.setTag(this.categoryData.get(1).get("id"));
					this.categoryButton3.setText(this.categoryData.get(2).get("name"));
					this.categoryButton3.setTag(this.categoryData.get(2).get("id"));
					this.categoryButton4.setText(this.categoryData.get(3).get("name"));
					this.categoryButton4.setTag(this.categoryData.get(3).get("id"));
				} else if(this.categoryData.size()==5){
					this.categoryButton5.setVisibility(View.VISIBLE);
					this.categoryButton1.setText(this.categoryData.get(0).get("name"));
					this.categoryButton1.setTag(this.categoryData.get(0).get("id"));
					this.categoryButton2.setText(this.categoryData.get(1).get("name"));
					this.categoryButton2.setTag(this.categoryData.get(1).get("id"));
					this.categoryButton3.setText(this.categoryData.get(2).get("name"));
					this.categoryButton3.setTag(this.categoryData.get(2).get("id"));
					this.categoryButton4.setText(this.categoryData.get(3).get("name"));
					this.categoryButton4.setTag(this.categoryData.get(3).get("id"));
					this.categoryButton5.setText(this.categoryData.get(4).get("name"));
					this.categoryButton5.setTag(this.categoryData.get(4).get("id"));
				}
			}
			this.selectedTopButton(this.categoryButton1);
			
			//按下列表时重新允许侧滑菜单滑动
			this.listView.setClickable(true);
			// Returning false leaves list scrolling and clicks to the list itself; a press only
			// re-enables the sliding menu.
			this.listView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action=event.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						mSlidingMenu.setCanSliding(true,true);
						break;
					}
					return false;
				}
			});
		} catch (Exception e) {
			Log.e("---------------", "setView",e);
		}
	}
	
	/**
	 * 获取json数据
	 */
	private String getDataString(int flag,String pageNow){
		// flag -1 skips the network check because the refresh and load-more callers check before
		// starting their threads.
		String dataString=null;
		try {
			if (flag!=-1) {
				boolean netStatus=ConnectUtil.netWorkStatusNoToast(activity);
				if (!netStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return dataString;
				}
			}
			
			String jsonData=ConnectUtil.getDataFromServerByPost("WapNews_findNewsByCategory", new String[]{"pageNow","newsCategory.id"}, new String[]{pageNow,this.newsCategoryId});
			// A blank reply or an HTML page is turned into null so the JSON parse below fails, the
			// catch logs it and null is returned.
			if (jsonData==null||"".equals(jsonData.trim())||jsonData.trim().startsWith("<!DOCTYPE")) {
				jsonData=null;
			}
			JSONObject obj = new JSONObject(jsonData);
			// Only a reply whose status is exactly "Success" yields its "msg" string; any other
			// status returns null, which initData treats as no data.
			if(obj.get("status")!=null&&"Success".equals(obj.getString("status"))){
				dataString=obj.getString("msg");
			} 
		} catch (Exception e) {
			Log.e(tag, msg+"getDataString",e);
		}
		return dataString;
	}
	/**
	 * 初始化数据
	 */
	private void initData(String dataString){
		// These lists are created once and reused. Later loads append news to data in place; the
		// sub-categories and top news of a reply replace the ones held.
		if (this.categoryData==null) {
			this.categoryData=new ArrayList<Map<String,String>>();
		}
		if (this.topData==null) {
			this.topData=new ArrayList<Map<String,String>>();
		}
		if (this.data==null) {
			this.data=new ArrayList<Map<String,String>>();
		}
		try {
			// A null or empty string skips parsing entirely, so pageNow, pageCount and all lists
			// keep their previous values.
			if (dataString!=null&&!"".equals(dataString)) {
				JSONObject jsonObject=new JSONObject(dataString);
				if (jsonObject!=null) {
					this.pageNow=jsonObject.getString("pageNow");
					this.pageCount=jsonObject.getString("pageCount");
					// getJSONArray throws when a key is missing, which lands in the catch and
					// shows the failure toast; maps added before that point stay in the lists.
					JSONArray childCategoryArray=jsonObject.getJSONArray("childCategoryArray");
					// Sub-categories and top news are replaced only when the reply carries a
					// non-empty array, so an empty array keeps the previous ones.
					if (childCategoryArray!=null&&childCategoryArray.length()>0) {
						this.categoryData.clear();
						for (int i = 0; i <childCategoryArray.length(); ++i) {
							JSONObject obj = childCategoryArray.getJSONObject(i);
							Map<String, String> map=new HashMap<String, String>();
							map.put("id", obj.getString("id"));
							map.put("name", obj.getString("name"));
							this.categoryData.add(map);
						}
					}
					
					JSONArray topDataArray=jsonObject.getJSONArray("topNewsArray");
					if (topDataArray!=null&&topDataArray.length()>0) {
						this.topData.clear();
						for (int i = 0; i <topDataArray.length(); ++i) {
							JSONObject obj = topDataArray.getJSONObject(i);
							Map<String, String> map=new HashMap<String, String>();
							map.put("id", obj.getString("id"));
							map.put("title", obj.getString("title"));
							map.put("content", obj.getString("content"));
							map.put("collectCount", obj.getString("collectCount"));
							map.put("assistCount", obj.getString("assistCount"));
							map.put("commentCount", obj.getString("commentCount"));
							map.put("newsImagePath", obj.getString("newsImagePath"));
							this.topData.add(map);
						}
					}
					
					JSONArray newsArray=jsonObject.getJSONArray("newsArray");
					if (newsArray!=null&&newsArray.length()>0) {
						for (int i = 0; i <newsArray.length(); ++i) {
							JSONObject obj = newsArray.getJSONObject(i);
							Map<String, String> map=new HashMap<String, String>();
							map.put("id", obj.getString("id"));
							map.put("title", obj.getString("title"));
							map.put("content", obj.getString("content"));
							map.put("collectCount", obj.getString("collectCount"));
							map.put("assistCount", obj.getString("assistCount"));
							map.put("commentCount", obj.getString("commentCount"));
							map.put("newsImagePath", obj.getString("newsImagePath"));
							this.data.add(map);
						}
					}
				}
			}
			Log.e(tag, msg);
		} catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg+"initData",e);
		}
	}
	
	/**
	 * 初始化列表显示
	 */
	private void initListView(List<Map<String, String>> listData){
		// Each call builds a fresh adapter, so any earlier adapter list is dropped; later updates
		// go through appendToList on this instance.
		this.adapter=new CustomAdapter();
		this.adapter.appendToList(listData);//刷新XListView
		this.listView.setAdapter(adapter);		
		this.listView.setPullLoadEnable(true);//可以加载
		this.listView.setPullRefreshEnable(true);//可以刷新
		// Shows the time saved by stopLoadAdapter under tag plus "_RefreshDate".
		this.listView.setRefreshTime(SharedPreferencesUtil.getData(tag+"_RefreshDate", activity));//更新刷新时间
		
		/** 刷新加载更多监听 */
		this.listView.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				// Without a network the refresh returns at once after a toast, leaving the list's
				// refresh state to the list itself.
				boolean flag=ConnectUtil.netWorkStatusNoToast(activity);
				if (!flag) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
					return;
				}
				BaseThread baseThread=new BaseThread(handler, new DoInBackground() {
					@Override
					public Object doInBackground(Object... params) {
						// Resetting pageNow to "0" makes the request fetch the first page again.
						SystemClock.sleep(1000);//休眠1秒
						pageNow="0";
						return getDataString(-1,pageNow);
					}
				});
				baseThread.setOnPostExecute(new OnPostExecute() {
					@Override
					public void onPostExecute(Object result) {
						// initData only appends to data, so all three lists are emptied before
						// page 0 is parsed. This runs on the UI thread, which also reads them.
						if (data!=null) {
							data.clear();
						}
						if (topData!=null) {
							topData.clear();
						}
						if (categoryData!=null) {
							categoryData.clear();
						}
						initData((String) result);//-----更新数据
						// The adapter list is rebuilt from scratch: top-news placeholder first,
						// then the new page, mirroring setView.
						adapter.mList.clear();
						if (topData!=null&&topData.size()>0) {
							data.add(0,topData.get(0));
						}
						adapter.appendToList(data);
						stopLoadAdapter();//更换缓存及刷新时间
						
						// Pull-to-load is re-evaluated from the refreshed pageCount, e.g. "1"
						// disables it.
						if(Integer.parseInt(pageCount)>1){
							listView.setPullLoadEnable(true);
						}else {
							listView.setPullLoadEnable(false);
						}
					}
				});
				baseThread.start();
			}
			@Override
			public void onLoadMore() {
				boolean flag=ConnectUtil.netWorkStatusNoToast(activity);
				if (!flag) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
					return;
				}
				BaseThread baseThread=new BaseThread(handler, new DoInBackground() {
					@Override
					public Object doInBackground(Object... params) {
						SystemClock.sleep(1000);//休眠1秒
						// data is emptied before parsing so that it holds only the new page, and
						// appendToList then adds just that page to the adapter's accumulated list.
						if (data!=null) {
							data.clear();
						}
						String result="Success";
						// When pageNow already equals pageCount, e.g. both "2", no request is made
						// and data stays empty, so the post step appends nothing.
						if(pageNow.equals(pageCount)){
							handler.sendToastMessage("这是最后一页");
							result="lastData";
							return result;
						} else {
							String dataString=getDataString(-1,pageNow);
							initData(dataString);//-----更新数据
						}
						// If the page just parsed reaches pageCount, the last-page toast is shown
						// at once; onPostExecute ignores the result string either way.
						if(pageNow.equals(pageCount)){
							handler.sendToastMessage("这是最后一页");
							result="Success_lastData";
						}
						return result;
					}
				});
				baseThread.setOnPostExecute(new OnPostExecute() {
					@Override
					public void onPostExecute(Object result) {
						adapter.appendToList(data);
						stopLoadAdapter();//更换缓存及刷新时间
					}
				});
				baseThread.start();
			}
		});//刷新加载更多监听结束
	
		/***监听点击项目****/
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The list position is treated as one ahead of the adapter index, clamped at 0;
			// positions 0 and 1 both map to index 0, the top-news row when there is one.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int tempPosition = position - 1;
				tempPosition = tempPosition<0 ?0:tempPosition;
				Map<String, String> map = adapter.mList.get(tempPosition);
				if (map==null||map.get("id")==null) {
					return;
				}
				Intent intent=new Intent();
				intent.setClass(activity, FishNewsDetailActivity.class);
				intent.putExtra("id", map.get("id"));
				intent.putExtra("topTitle", newsCategoryName+"详情");
				intent.putExtra("newsCategoryIcon", newsCategoryIcon);
				intent.putExtra("newsCategoryId", newsCategoryId);
				startActivity(intent);
			}
		});
		/**监听点击项目结束*/
	}
		
	/**
	 * Ends both refresh and load-more indicators and stores the current time, formatted
	 * "yyyy-MM-dd HH:mm:ss", for the next initListView.
	 */
	private void stopLoadAdapter(){
		this.listView.stopRefresh();
		this.listView.stopLoadMore();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
		String refreshDate=formatter.format(new Date());
		SharedPreferencesUtil.saveData(tag+"_RefreshDate", activity, refreshDate);
		this.listView.setRefreshTime(refreshDate);
	}

	/**
	 * Receives the header page index and page count on page selection and on each press on the
	 * header pager.
	 */
	public void setMyPageChangeListener(MyPageChangeListener myPageChangeListener) {
		this.myPageChangeListener = myPageChangeListener;
	} 
	
	/**
	 * ListView 显示的Adapter
	 * @ClassName: CustomAdapter 
	 */
	private class CustomAdapter extends BaseAdapter{
		/**
		 * mList is the adapter's own accumulated copy, separate from data; it is also read
		 * directly by item clicks and cleared by refresh.
		 */
		private LayoutInflater layoutInflater=(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public List<Map<String, String>> mList=new ArrayList<Map<String, String>>();
		/**
		 * Counts ACTION_MOVE events of the current press on the header pager to tell a tap from a
		 * swipe.
		 */
		private int index=0;
		public void appendToList(List<Map<String, String>> list) {
			if(list == null) {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			/********规定flag==0表示头部位   flag==1表示第一种类型***********/
			CustomViewHolder holder;
			// Row 0 uses the pager layout only while topData is non-empty; every other row, and
			// row 0 without top news, uses the text-and-thumbnail layout.
			int flag=position==0?0:1;
			if(flag==0&&(topData==null||topData.size()<=0)){
				flag=1;
			}
			// A recycled view is reused only when its holder has the same flag; otherwise the
			// other layout is inflated.
			if (convertView==null||((CustomViewHolder)convertView.getTag()).flag!=flag) {
				holder=new CustomViewHolder();
				switch (flag) {
				case 0:
					holder.flag=0;
					convertView=layoutInflater.inflate(R.layout.hi_news_item_1, null);
					holder.headViewPager=(CustomViewPager) convertView.findViewById(R.id.pager);
		            holder.markLinearLayout=(LinearLayout) convertView.findViewById(R.id.markLinearLayout);
		            holder.titleTextView=(TextView) convertView.findViewById(R.id.titleTextView);
					break;
				case 1:
					holder.flag=1;
					convertView=layoutInflater.inflate(R.layout.hi_news_item_2, null);
					holder.picImageView=(ImageView) convertView.findViewById(R.id.picImageView);
					holder.titleTextView=(TextView) convertView.findViewById(R.id.titleTextView);
					holder.contentTextView=(TextView) convertView.findViewById(R.id.contentTextView);
					break;
				}
				convertView.setTag(holder);
			} else {
				holder= (CustomViewHolder)convertView.getTag();
			}
			
			Map<String, String> map=this.mList.get(position);
			if (map!=null) {
				switch (flag) {
				case 0:
					// Every bind of the header row rebuilds it: position back to 0, picture and
					// dot lists emptied and refilled, a new pager adapter and a restarted
					// carousel.
					customPosition=0;
					if (imageViews!=null){
						imageViews.clear();
					}
					if (dots!=null){
						dots.clear();
					}
					initTopData();
					final CustomPagerAdapter headViewPagerAdapter=new CustomPagerAdapter();
					final TextView titleTextView=holder.titleTextView;
					final CustomViewPager headViewPager=holder.headViewPager;
					
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DpiUtil.getTopNewsWH(activity));
					holder.headViewPager.setLayoutParams(params);
					holder.headViewPager.setAdapter(headViewPagerAdapter);//设置填充ViewPager页面的适配器
					holder.headViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						private int oldPosition = 0;
						public void onPageScrollStateChanged(int state) {
						}
						@Override
						public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) {
						}
						@Override
						public void onPageSelected(int position) {
							if (myPageChangeListener!=null) {
								// oldPosition remembers the dot to reset; with 3 pictures moving
								// from 0 to 1, dot 0 becomes normal and dot 1 focused.
								myPageChangeListener.onPageSelected(position, imageViews.size());
							}
							customPosition = position;
							//设置图片标题
							titleTextView.setText(titles[position]);
							
							dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
							dots.get(position).setBackgroundResource(R.drawable.dot_focused);
						
							oldPosition = position;
						}
					});
					//监听点击不滑动
					holder.headViewPager.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							int action=event.getAction();
							switch (action) {
							case MotionEvent.ACTION_MOVE:
								// More than 3 moves before release counts as a swipe, so no detail
								// screen is opened.
								index++;
								break;
							case MotionEvent.ACTION_DOWN:
								index=0;
								// A press stops the carousel; the listener is told the current
								// page only when neither side menu has been opened by its button.
								if (!mSlidingMenu.getHasClickLeft()&&!mSlidingMenu.getHasClickRight()) {
									if(myPageChangeListener!=null){
										myPageChangeListener.onPageSelected(customPosition, imageViews.size());
										headViewPager.setScrollDurationFactor(1);
									}
								} 
								if(scheduledExecutorService != null){
									scheduledExecutorService.shutdown();
								}
								return false;
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								if (index<=3) {
									// On the first and last page a tap needs fewer than 2 moves
									// instead of at most 3, e.g. 2 moves opens news on page 1 of 3
									// but not on page 0.
									if (customPosition==0||customPosition==imageViews.size()-1) {
										if (index<2) {
											Map<String, String> map=topData.get(customPosition);
											if (map!=null&&map.get("id")!=null) {
												Intent intent=new Intent();
												intent.setClass(activity, FishNewsDetailActivity.class);
												intent.putExtra("id", map.get("id"));
												intent.putExtra("topTitle", newsCategoryName+"详情");
												intent.putExtra("newsCategoryIcon", newsCategoryIcon);
												intent.putExtra("newsCategoryId", newsCategoryId);
												startActivity(intent);
											}
										} 
									} else {
										Map<String, String> map=topData.get(customPosition);
										if (map!=null&&map.get("id")!=null) {
											Intent intent=new Intent();
											intent.setClass(activity, FishNewsDetailActivity.class);
											intent.putExtra("id", map.get("id"));
											intent.putExtra("topTitle", newsCategoryName+"详情");
											intent.putExtra("newsCategoryIcon", newsCategoryIcon);
											intent.putExtra("newsCategoryId", newsCategoryId);
											startActivity(intent);
										}
									}
								}
								//开始轮播效果
								scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();  
								// Release always restarts the carousel with a 3 second delay and
								// period, whether or not a detail screen was opened.
								scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
									public void run() {  
										synchronized (headViewPager) {  
											// The counter wraps with modulo: with 3 pictures it
											// goes 1, 2, 0; the move back to 0 uses factor 1 and
											// the others factor 5, and the page change itself is
											// posted to the UI thread.
											customPosition = (customPosition + 1) % imageViews.size();  
											handler.post(new Runnable() {
												@Override
												public void run() {
													if (customPosition==0) {
														headViewPager.setScrollDurationFactor(1);
													} else {
														headViewPager.setScrollDurationFactor(5);
													}
													headViewPager.setCurrentItem(customPosition);
												}
											});
										}  
									}  
								}, 3, 3, TimeUnit.SECONDS);
								break;
							}
							return false;
						}
					});
					// Factor 5 is the default for the carousel's forward moves.
					holder.headViewPager.setClickable(true);
					holder.headViewPager.setScrollDurationFactor(5);
					
					/***开始轮换图片****/
					if(scheduledExecutorService != null){
						// The previous executor is shut down first, so re-binding the header row
						// leaves one carousel running.
						scheduledExecutorService.shutdown();
					}
					scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();  
					scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
						public void run() {  
							synchronized (headViewPager) {  
								customPosition = (customPosition + 1) % imageViews.size();  
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (customPosition==0) {
											headViewPager.setScrollDurationFactor(1);
										} else {
											headViewPager.setScrollDurationFactor(5);
										}
										headViewPager.setCurrentItem(customPosition);
									}
								});
							}  
						}  
					}, 3, 3, TimeUnit.SECONDS);
					/***开始轮换图片结束****/
					
					LinearLayout.LayoutParams params2 =new LinearLayout.LayoutParams(5, 5);
					// Each marker is a 5 by 5 view with 2 pixels on either side; the first starts
					// focused to match page 0.
					params2.setMargins(2,0,2,0);
					if (dots!=null&&dots.size()>0) {
						dots.clear();
						holder.markLinearLayout.removeAllViews();
					}
					holder.markLinearLayout.removeAllViews();
					
					for (int i = 0; i < imageViews.size(); i++) {
						View view=new View(activity);
						view.setLayoutParams(params2);
						if (i == 0) {
							view.setBackgroundResource(R.drawable.dot_focused);  
						} else {
							view.setBackgroundResource(R.drawable.dot_normal); 
						}
						holder.markLinearLayout.addView(view);
						dots.add(view);
					}
					// Assumes at least one top-news picture, which the flag choice guarantees
					// since this layout is used only with non-empty topData.
					holder.titleTextView.setText(titles[0]);
					break;
				case 1:
					holder.titleTextView.setText(map.get("title"));
					// Every full-width space is removed from the summary text.
					holder.contentTextView.setText(map.get("content").replaceAll("　", ""));
					if (StringUtil.isNotEmpty(map.get("newsImagePath"))) {
						// Builds the thumbnail path: "/pic/a.jpg" splits into "", "pic", "a.jpg"
						// and becomes "/pic/small_a.jpg" before the server prefix is added.
						String [] pic=map.get("newsImagePath").split("/");
						String loadImageUrl=null;
						if (pic.length>=3) {
							loadImageUrl="/"+pic[1]+"/small_"+pic[2];
						} 
						loadImageUrl=ConfigUtil.getString("url")+loadImageUrl;
						holder.picImageView.setVisibility(View.VISIBLE);
						loadImageByList(loadImageUrl, holder.picImageView, R.drawable.default_001);
					} else {
						holder.picImageView.setVisibility(View.GONE);
					}
					break;
				}
			}
		
			return convertView;
		}
	}
	
	/**
	 * A bitmap returned at once is shown; otherwise the placeholder is shown and the callback
	 * replaces it if it is handed a bitmap. The placeholder is decoded from resources once and
	 * then taken from the loader's cache under "defaultImage" plus the resource id.
	 */
	private void loadImageByList(String url,final ImageView imageView, int resId){
		Bitmap bitmap=null;
		if (url!=null&&!"".equals(url.trim())) {
			bitmap=imageLoader.loadImage(url, CommonUtil.News_Cache_File_Path, new ImageLoader.BitmapCallback() {
				@Override
				public void loadBitmapByFirst(Bitmap bitmap) {
					if (bitmap!=null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			
			if (bitmap!=null) {
				imageView.setImageBitmap(bitmap);
			} else {
				boolean flag=false;
				bitmap=imageLoader.getBitmapFromCache("defaultImage"+resId);
				if (bitmap!=null) {
					imageView.setImageBitmap(bitmap);
					flag=true;
				}
				if (!flag) {
					bitmap=BitmapFactory.decodeResource(this.getResources(), resId);
					imageView.setImageBitmap(bitmap);
					imageLoader.addImage2Cache("defaultImage"+resId, bitmap);
				}
			}
		} else {
			boolean flag=false;//初始化默认图片
			bitmap=imageLoader.getBitmapFromCache("defaultImage"+resId);
			if (bitmap!=null) {
				imageView.setImageBitmap(bitmap);
				flag=true;
			}
			if (!flag) {
				bitmap=BitmapFactory.decodeResource(this.getResources(), resId);
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage"+resId, bitmap);
			}
		}
		
	}
	
	
	/**
	 * Same fallback as loadImageByList, but the placeholder is held in imageUtil's soft-reference
	 * cache, so a reference cleared by the collector is decoded and stored again.
	 */
	private void loadImage(String url,final ImageView imageView, int resId){
		Bitmap bitmap=null;
		bitmap=imageUtil.loadAsynchronizationImage(url, CommonUtil.News_Cache_File_Path, new ImageUtil.BitmapCallback() {
			@Override
			public void loadBitmapByFirst(Bitmap bitmap) {
				if (bitmap!=null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		if (bitmap!=null) {
			imageView.setImageBitmap(bitmap);
		} else {
			boolean flag=false;
			if (imageUtil.imageCache.containsKey("defaultImage"+resId)) {
				SoftReference<Bitmap> bitmapSoftReference = imageUtil.imageCache.get("defaultImage"+resId);
				if(bitmapSoftReference.get()!=null){
					imageView.setImageBitmap(bitmapSoftReference.get());
					flag=true;
				}
			}

			if (!flag) {
				bitmap=BitmapFactory.decodeResource(this.getResources(), resId);
				imageView.setImageBitmap(bitmap);
				imageUtil.imageCache.put("defaultImage"+resId, new SoftReference<Bitmap>(bitmap));
			}
		}
	}
	/**
	 * flag records which layout the holder's view was inflated from: 0 for the header pager, 1 for
	 * a news row.
	 */
	private static class CustomViewHolder {
		int flag;
		CustomViewPager headViewPager;//0 首部分
	    TextView titleTextView;
	    LinearLayout markLinearLayout;
		ImageView picImageView;// 1 第一种类型
		TextView contentTextView;
	}
	
	/**
	 * Pages are the shared imageViews themselves, so any change to that list must be followed by a
	 * new adapter, as getView does.
	 */
	private class CustomPagerAdapter extends PagerAdapter{
        @Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// A picture view can still be attached to an earlier pager after a re-bind; Android
			// allows a view only one parent, so it is detached before being added here.
			if (imageViews.get(position).getParent()==null) {
				((ViewPager) container).addView(imageViews.get(position));
			} else {
				((ViewGroup)imageViews.get(position).getParent()).removeView(imageViews.get(position));
				((ViewPager) container).addView(imageViews.get(position), 0);
			}
			return imageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

    	@Override
    	public Parcelable saveState() {
    		return null;
    	}
    	
    	@Override
    	public void finishUpdate(View container) {
    	}
    	
    	@Override
    	public void restoreState(Parcelable state, ClassLoader loader) {

    	}

    	@Override
    	public void startUpdate(View container) {

    	}
    }
    
    @Override
    public void onDestroy() {
    	// Recycles every live bitmap in imageUtil's cache, placeholders included, then empties it,
    	// so no cached bitmap may be drawn after this.
    	if (imageUtil!=null&&imageUtil.imageCache!=null&&imageUtil.imageCache.size()>0) {
    		Log.e(tag, "开始释放Bitmap");
    		for(Entry<String, SoftReference<Bitmap>> item :imageUtil.imageCache.entrySet()){
    			if (item.getValue()!=null) {
    				SoftReference<Bitmap> bitmapSoftReference = item.getValue();
    				if(bitmapSoftReference.get()!=null&&!bitmapSoftReference.get().isRecycled()){
    					bitmapSoftReference.get().recycle();
    					Log.e(tag,msg);
    				}
				}
    		}
    		imageUtil.imageCache.clear();
    		Log.e(tag, "成功释放Bitmap");
    	}
    	// Stops the carousel so its thread no longer posts page changes after the fragment is
    	// gone.
    	if(scheduledExecutorService != null){
    		scheduledExecutorService.shutdown();
    	}
    	super.onDestroy();
    }
    
	/**
	 * Implemented outside this fragment; gets the current page index and the number of header
	 * pictures.
	 */
	public interface MyPageChangeListener{
		void onPageSelected(int currentIndex,int pagerSize);
	}
}
