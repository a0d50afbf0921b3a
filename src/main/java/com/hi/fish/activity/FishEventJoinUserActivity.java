/*
 * Shows the users who have joined one event, as a paged, pull-to-refresh list fetched from the
 * server with the event id taken from the "eventId" intent extra. onCreate shows a progress dialog
 * and runs view lookup, the first request and JSON parsing on a BaseThread, then binds the adapter
 * in the post-execute step. The field data acts as a one-page buffer: background code clears it,
 * initData fills it from the response, and the UI step copies it into the adapter's own list.
 * pageNow and pageCount are replaced from each response and drive whether load-more is enabled and
 * when it stops. Tapping a row opens the user's detail page.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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

public class FishEventJoinUserActivity extends BaseActivity {

	private Activity activity = this;
	private ImageLoader imageLoader = new ImageLoader();
	private CustomAdapter adapter;
	private LinearLayout mateLinearLayout;
	private PopupWindow popupWindow;
	private XListView listView;
	private CustomApplication application;
	
	/**
	 * Holds only the rows of the most recent response; the adapter's mList keeps the accumulated
	 * rows shown on screen.
	 */
	private List<Map<String,String>> data;
	/**
	 * Sent as-is as the "pageNow" request parameter; it starts at "0" and is then overwritten by
	 * the value in each parsed response.
	 */
	private String pageNow = "0";	//当前页
	/**
	 * Compared as a string with pageNow to detect the last page, and parsed as an int to decide
	 * whether load-more is enabled.
	 */
	private String pageCount = "1";	//总页数
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.tag = "FishEventJoinUserActivity";
		//添加activity
		application = (CustomApplication)activity.getApplication();
		application.addActivity(activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.hi_event_join_user);
		this.userInfo = application.getUserMap();
		
		this.handler.showProgressDialog("正在获取数据...", true);
		// The background task must finish initView before setView runs, because setView uses
		// listView and mateLinearLayout assigned there.
		BaseThread baseThread = new BaseThread(this.handler,new DoInBackground(){
			@Override
			public Object doInBackground(Object... params) {
				initView();
				String result = getDataString(0,pageNow);
				initData(result);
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

	private void initView()
	{
		//初始化界面控件
		mateLinearLayout = (LinearLayout)this.findViewById(R.id.mateLinearLayout);
		listView  = (XListView)this.findViewById(R.id.listView);

		ImageButton backButton = (ImageButton)this.findViewById(R.id.backImageButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	
	private void setView()
	{
		try
		{
			initListView(data);
			// initListView enables pull-to-load unconditionally, so this step runs after it and
			// overrides that setting. With pageCount "1", load-more is turned off.
			if(Integer.parseInt(pageCount)>1)
			{
				listView.setPullLoadEnable(true);
			}
			else{
				listView.setPullLoadEnable(false);
			}
			//菜单工具条按钮事件
			mateLinearLayout.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// Nothing in this class assigns popupWindow, so the toggle only acts if it is
					// set elsewhere.
					if(popupWindow!=null)
					{
						if(!popupWindow.isShowing()){
							popupWindow.showAsDropDown(mateLinearLayout);
						}
						else{
							popupWindow.dismiss();
						}
					}
				}
			});
		}
		catch(Exception e)
		{
			Log.e(this.tag,this.msg + "setView",e);
		}
	}
	
	
	/**
	 * Returns the "msg" string of a JSON reply whose "status" is "Success", and null in every
	 * other case: no network, an empty or HTML reply, a different status, or any exception. A type
	 * of -1 skips the network check, which the refresh and load-more callers have already done.
	 */
	private String getDataString(int type,String pageNow)
	{
		String resultMsg=null;
		try
		{
			if(type != -1)
			{
				boolean netWorkStatus=ConnectUtil.netWorkStatusNoToast(
						activity);//网络连接状态
				//没有网络连接
				if(!netWorkStatus)
				{
					this.handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return resultMsg;
				}
			}
			// POSTs to the "WapEvent_findJoinByEvent" action with the page and event id as
			// parallel name and value arrays.
			String result = ConnectUtil.getDataFromServerByPost("WapEvent_findJoinByEvent",new String[]{"pageNow","event.id"},
					new String[]{pageNow,this.getIntent().getStringExtra("eventId")});
			if(result==null||"".equals(result.trim())
					||result.trim().startsWith("<!DOCTYPE"))result=null;
			JSONObject object=new JSONObject(result);
			if(object.get("status")!=null&&"Success".equals(object.getString("status"))){
				resultMsg = object.getString("msg");
			}
		}
		catch(Exception e)
		{
			Log.e(this.tag,this.msg + "getDataString",e);
		}
		
		return resultMsg;
	}
	
	//初始化数据
	private void initData(String result)
	{
		//初始化集合
		if(data==null)
			this.data = new ArrayList<Map<String,String>>();
		try
		{
			// A null or empty result leaves both data and the paging fields unchanged.
			if(result!=null&&!"".equals(result))
			{
				JSONObject jsonObject = new JSONObject(result);
				
				if(jsonObject!=null){
					//参与用户的JSONArray
					JSONArray jsonArray = jsonObject.getJSONArray("joinArray");
					if((jsonArray!=null)&&(jsonArray.length()>0))
					{
						// Each entry becomes a map with six string keys that getView and
						// onItemClick read. getString throws on a missing key, so earlier entries
						// stay added and the catch below shows a toast.
						for(int i=0;i<jsonArray.length();i++)
						{
							JSONObject joinUser = jsonArray.getJSONObject(i);
							if(joinUser!=null)
							{
								Map<String,String> map = new HashMap<String,String>();
								map.put("id", joinUser.getString("id"));	//id
								map.put("name", joinUser.getString("name"));	//名称
								map.put("sex",joinUser.getString("sex"));	//性别
								map.put("fishAge", joinUser.getString("fishAge"));	//钓龄
								map.put("city", joinUser.getString("city"));	//城市
								map.put("userHeadPath", joinUser.getString("userHeadPath"));	//头像路径
								this.data.add(map);
							}
						}
					}
					//分页属性
					this.pageNow = jsonObject.getString("pageNow");
					this.pageCount = jsonObject.getString("pageCount");
				}
			}
			Log.i(this.tag,this.msg);
		}
		catch(Exception e)
		{
			this.handler.sendToastMessage("初始化数据失败");
			Log.e(this.tag,this.msg + "initData",e);
		}
	}
	
	//初始化listView
	@SuppressWarnings("unchecked")
	private void initListView(List<Map<String,String>> listData)
	{				
		//list数据绑定适配器
		adapter = new CustomAdapter();
		adapter.appendToList(listData);
		this.listView.setAdapter(adapter);	//设置适配器
		// Both pull modes are enabled here; setView and onRefresh then set load-more from
		// pageCount.
		this.listView.setPullLoadEnable(true);
		this.listView.setPullRefreshEnable(true);
		// Reads the timestamp that stopLoadAdapter saves under the same key.
		this.listView.setRefreshTime(SharedPreferencesUtil.getData(this.tag + "_RefreshDate",activity));//刷新时间
		this.listView.setXListViewListener(new IXListViewListener(){
			public void onRefresh() {
				//判断是否有网络连接
				boolean netWorkStatus=ConnectUtil.netWorkStatusNoToast(activity);//网络连接状态
				//没有网络连接
				if(!netWorkStatus)
				{
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				}
				else
				{
					BaseThread baseThread = new BaseThread(handler,new DoInBackground(){
						@Override
						public Object doInBackground(Object... params) {
							// The one-second pause runs on the background thread before the
							// request, so the refresh indicator stays visible at least that long.
							SystemClock.sleep(1000);
							if(data!=null)
							data.clear();
							// Resetting to "0" makes the request ask for the same page as the
							// first load, so the adapter's list is cleared and rebuilt rather than
							// appended.
							pageNow = "0";
							String resultData = getDataString(-1,pageNow);
							initData(resultData);
							return null;
						}
					});
					baseThread.setOnPostExecute(new OnPostExecute(){
						@Override
						public void onPostExecute(Object result) {
							adapter.mList.clear();
							adapter.appendToList(data);
							stopLoadAdapter();
							if(Integer.parseInt(pageCount)>1){
								listView.setPullLoadEnable(true);
							}
							else{
								listView.setPullLoadEnable(false);
							}
						}
					});
					baseThread.start();
				}
			}
			public void onLoadMore() {
				//判断是否有网络连接
				boolean netWorkStatus=ConnectUtil.netWorkStatusNoToast(activity);//网络连接状态
				//没有网络连接
				if(!netWorkStatus)
				{
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				}
				else
				{
					BaseThread baseThread = new BaseThread(handler,new DoInBackground(){
						@Override
						public Object doInBackground(Object... params) {
							SystemClock.sleep(1000);
							if(data!=null)
								data.clear();
							String status="";
							// When the stored page already equals pageCount, no request is sent
							// and data stays empty. For example, pageNow "3" and pageCount "3"
							// only shows the last-page toast.
							if(pageNow.equals(pageCount))
							{
								handler.sendToastMessage("这是最后一页");
								status="lastData";
							}
							else{
								String resultData = getDataString(-1,pageNow);
								initData(resultData);
								if(pageNow.equals(pageCount))
								{
									handler.sendToastMessage("这是最后一页");
									status="Success_lastData";
								}
								else{
									status="Success";
								}
							}
							// The returned status is passed to onPostExecute, which appends data
							// whatever the status is.
							return status;
						}
					});
					baseThread.setOnPostExecute(new OnPostExecute(){
						@Override
						public void onPostExecute(Object result) {
							// Appends only the newly fetched page, because data was cleared before
							// the fetch.
							adapter.appendToList(data);
							stopLoadAdapter();
						}
					});
					baseThread.start();
				}
			}
		});
		
		//监听事件
		this.listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id)
			{
				// Moves the list position back by one so that row 1 maps to mList index 0;
				// position 0 is clamped to index 0.
				position = position-1<0?0:position-1;
				Map<String,String> map = adapter.mList.get(position);
				if(map!=null&&map.get("id")!=null){
					Intent intent=new Intent();
					intent.setClass(activity, UserDetailShowActivity.class);
					intent.putExtra("userId", map.get("id"));
					startActivity(intent);
				}
			}
		});
	}
	
	//停止刷新
	private void stopLoadAdapter()
	{
		//停止刷新和加载
		listView.stopRefresh();
		listView.stopLoadMore();
		
		//保存刷新时间
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
		//获取当前时间
		String refreshTime = format.format(new Date());
		// Stores the time under tag + "_RefreshDate" so the next visit to this screen can show the
		// last refresh time.
		SharedPreferencesUtil.saveData(this.tag + "_RefreshDate", activity, refreshTime);
		
		listView.setRefreshTime(refreshTime);
	}
	
	//适配器内部类
	private class CustomAdapter extends BaseAdapter{
		private LayoutInflater layoutInflater; 
		/**
		 * Public so that the refresh callback can clear it and the item click can index it
		 * directly.
		 */
		public List<Map<String,String>> mList;

		public CustomAdapter()
		{
			this.layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.mList = new ArrayList<Map<String,String>>();
		}

		/**
		 * Adds rows to the shown list and redraws. A null list is ignored, while an empty list
		 * still triggers a redraw.
		 */
		public void appendToList(List<Map<String,String>> list)
		{
			if(list!=null)
			{
				mList.addAll(list);
				notifyDataSetChanged();
			}
		}

		public int getCount() {
			return this.mList.size();
		}

		public Object getItem(int position) {
			return this.mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView with a CustomViewHolder stored in its tag, so the findViewById
		 * lookups happen only when a row view is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			CustomViewHolder viewHolder;
			if(convertView ==null)
			{
				viewHolder = new CustomViewHolder();
				convertView = layoutInflater.inflate(R.layout.list_item_pengyou, null);

				viewHolder.headImageView = (ImageView)convertView.findViewById(R.id.headImageView);
				viewHolder.nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
				viewHolder.sexImageView = (ImageView)convertView.findViewById(R.id.sexImageView);
				viewHolder.fishAgeTextView = (TextView)convertView.findViewById(R.id.fishAgeTextView);
				viewHolder.cityTextView = (TextView)convertView.findViewById(R.id.cityTextView);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (CustomViewHolder)convertView.getTag();
			}
			Map<String,String> map = this.mList.get(position);
			if(map!=null)
			{
				viewHolder.nameTextView.setText(map.get("name"));
				// Only "0" selects the female icon; any other value, including a missing one,
				// shows the male icon.
				if("0".equals(map.get("sex"))){
					viewHolder.sexImageView.setImageResource(R.drawable.nv_icon);
				}
				else{
					viewHolder.sexImageView.setImageResource(R.drawable.nan_icon);
				}
				viewHolder.fishAgeTextView.setText(map.get("fishAge"));
				viewHolder.cityTextView.setText(map.get("city"));
				
				String url = null;
				//处理图片
				if(StringUtil.isNotEmpty(map.get("userHeadPath"))){
					// The avatar URL is the configured "url" prefix joined to the relative
					// userHeadPath. An empty path leaves url null, which makes loadImageByList
					// show the default image.
					url = ConfigUtil.getString("url") + map.get("userHeadPath");
				}
				loadImageByList(url,viewHolder.headImageView,R.drawable.user_logo_null);
			}

			return convertView;
		}
	}
	
	/**
	 * 从服务器加载图片并显示
	 * 
	 * @param imageUrl
	 *            图片url地址
	 * @param imageView 显示图片的ImageView
	 * @param defaultImage 默认图片
	 */
	private void loadImageByList(String imageUrl, final ImageView imageView, int defaultImage) 
	{
		// loadImage either returns a bitmap at once or returns null and later delivers one to
		// loadBitmapByFirst. In the null case the default image is shown first and is replaced
		// when the callback arrives.
		Bitmap bitmap;
		if (imageUrl != null&&!"".equals(imageUrl.trim())) {
			bitmap = imageLoader.loadImage(imageUrl,CommonUtil.News_Cache_File_Path,new BitmapCallback() {
				@Override
				public void loadBitmapByFirst(Bitmap bitmap) 
				{
					if(bitmap!=null)
					{
						imageView.setImageBitmap(bitmap);
					}
				}
			});

			if (bitmap != null) {
				//内存有，直接显示
				imageView.setImageBitmap(bitmap);
			}
			else{
				boolean isExists = false;
				//判断是否存在缓存中
				bitmap = imageLoader.getBitmapFromCache("defaultImage" + defaultImage);
				if(bitmap != null)
				{
					imageView.setImageBitmap(bitmap);
					isExists = true;
				}
				//缓存中没有，则创建默认图片
				if(!isExists)
				{
					bitmap = BitmapFactory.decodeResource(getResources(), defaultImage);
					imageView.setImageBitmap(bitmap);
					//添加到缓存中
					imageLoader.addImage2Cache("defaultImage" + defaultImage, bitmap);
				}
			}
		}
		else
		{
			boolean isExists = false;
			//判断是否存在缓存中
			bitmap = imageLoader.getBitmapFromCache("defaultImage" + defaultImage);
			if(bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
				isExists = true;
			}
			//缓存中没有，则创建默认图片
			if(!isExists)
			{
				bitmap = BitmapFactory.decodeResource(getResources(), defaultImage);
				imageView.setImageBitmap(bitmap);
				//添加到缓存中
				imageLoader.addImage2Cache("defaultImage" + defaultImage, bitmap);
			}
		}
	}
	
	//用来标识项的类
	static private class CustomViewHolder {
		ImageView headImageView;
		TextView nameTextView;
		ImageView sexImageView;
		TextView fishAgeTextView;
		TextView cityTextView;
	}
	
	//监听返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		 // Handles the back key by finishing this activity and returning true, so the default back
		 // handling does not run.
		 if(keyCode == KeyEvent.KEYCODE_BACK)
		 { 
			 activity.finish();
			 return true;
		 }
		  return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume and pause to the Umeng analytics agent, which pairs these calls to track
		// time spent on this page.
		MobclickAgent.onResume(activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
