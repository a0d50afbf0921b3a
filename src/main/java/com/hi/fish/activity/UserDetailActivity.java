/*
 * Shows the signed-in user's own profile on the user_data layout, filled from the application's
 * user map. onCreate shows a progress dialog and starts a BaseThread. Its background step binds
 * the views and calls login with the stored username and password. Its post-execute step casts
 * that result to boolean, toasts and finishes on false, then fills the views through setView and
 * closes the dialog. The edit button opens UserUpdateActivity with request code 0, and
 * onActivityResult re-reads the map and refills the same views. Avatar bitmaps go through an
 * ImageUtil cache that onDestroy recycles and empties.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.common.BaseThread;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ImageUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.Map;

public class UserDetailActivity extends BaseActivity {
	private Activity activity = this;// 初始化
	private CustomApplication application;// 获取全局变量
	/**
	 * Per-activity image loader; its imageCache maps keys to soft references of bitmaps, including
	 * the shared placeholder under defaultImage, and onDestroy empties it.
	 */
	private ImageUtil imageUtil = new ImageUtil();// 图片工具类
	
	// 声明组件参数
	private ImageView headImageView;
	/**
	 * The view fields stay null until initView runs inside the background task, so setView and
	 * onActivityResult depend on that task having finished.
	 */
	private TextView nameTextView;
	private ImageView sexImageView;
	private TextView moodTextView;
	private TextView numberTextView;
	private TextView fishAgeTextView;
	private TextView fishAge2TextView;
	private TextView ageTextView;
	private TextView cityTextView;
	private TextView city2TextView;
	private TextView jobTextView;
	private TextView aboutTextView;
	private TextView sinaTextView;
	private TextView weixinTextView;
	private ImageButton editImageButton;
	private ImageView vipImageView;
	private TextView vipTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag="UserDetailActivity";
		
		// 初始化全局变量
		application = (CustomApplication)activity.getApplication();
		application.addActivity(activity);
		
		// 取消标题栏,并初始化视图
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to run before setContentView; the user_data layout is also used
		// by UserDetailShowActivity.
		setContentView(R.layout.user_data);
		
		// 获取全局变量
		userInfo = application.getUserMap();
		
		// 加载进度条
		handler.showProgressDialog("正在获取信息...", true);
		BaseThread baseThread=new BaseThread(handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... objects) {
				
				// 初始化控件
				initView();
				
				String username = userInfo.get("username");
				String password = userInfo.get("password");
				//异步获取数据
				return login(-1, username, password);
			}
		});
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object o) {
				boolean isLogin=(boolean)o;
				// On false the user gets a toast and finish is requested, but execution still goes
				// on into setView and closing the dialog, so the views are filled from the current
				// map anyway.
				if(!isLogin){
					handler.sendToastMessage("获取个人信息失败");
					activity.finish();
				}
				setView();
				//初始化完毕后，关闭进度条
				handler.closeProgressDialog();
			}
		});
		baseThread.start();//启动子线程
	}
	
	// 初始化控件的方法
	private void initView(){
		// 初始化组件参数
		headImageView=(ImageView)findViewById(R.id.headImageView);
		nameTextView=(TextView)findViewById(R.id.nameTextView);
		sexImageView=(ImageView)findViewById(R.id.sexImageView);
		moodTextView=(TextView)findViewById(R.id.moodTextView);
		numberTextView=(TextView)findViewById(R.id.numberTextView);
		fishAgeTextView = (TextView)findViewById(R.id.fishAgeTextView);
		fishAge2TextView = (TextView)findViewById(R.id.fishAge2TextView);
		ageTextView = (TextView)findViewById(R.id.ageTextView);
		cityTextView = (TextView)findViewById(R.id.cityTextView);
		city2TextView = (TextView)findViewById(R.id.city2TextView);
		jobTextView = (TextView)findViewById(R.id.jobTextView);
		aboutTextView = (TextView)findViewById(R.id.aboutTextView);
		sinaTextView = (TextView)findViewById(R.id.sinaTextView);
		weixinTextView = (TextView)findViewById(R.id.weixinTextView);
		editImageButton = (ImageButton)findViewById(R.id.editImageButton);
		vipImageView=(ImageView)findViewById(R.id.vipImageView);
		vipTextView=(TextView)findViewById(R.id.vipTextView);
		// Like the hardware back key in onKeyDown, this button sets RESULT_OK before finishing, so
		// the caller sees the same result either way.
		ImageButton backButton=(ImageButton)findViewById(R.id.backImageButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserDetailActivity.this.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		});
	}
	
	// 异步类启动完成后,通过数据显示对应控件内容
	private void setView(){
		// An exception from any fill is logged under tag and skips the rest, leaving the later
		// views with their previous content.
		try{
			// 填充组件内容
			nameTextView.setText(userInfo.get("name"));
			moodTextView.setText(userInfo.get("mood"));
			numberTextView.setText(userInfo.get("number"));
			fishAgeTextView.setText(userInfo.get("fishAge"));
			fishAge2TextView.setText(userInfo.get("fishAge"));
			ageTextView.setText(userInfo.get("age"));
			cityTextView.setText(userInfo.get("city"));
			city2TextView.setText(userInfo.get("city"));
			jobTextView.setText(userInfo.get("job"));
			aboutTextView.setText(userInfo.get("about"));
			sinaTextView.setText(userInfo.get("sina"));
			weixinTextView.setText(userInfo.get("weixin"));
			
			// Sex "0" picks nv_icon; any other value, a missing one included, picks nan_icon.
			if("0".equals(userInfo.get("sex"))){
				sexImageView.setImageResource(R.drawable.nv_icon);
			}else{
				sexImageView.setImageResource(R.drawable.nan_icon);
			}
			//加载头像图片
			if(userInfo.get("userHeadPath") != null){
				// The avatar address is the configured url prefix plus userHeadPath; without
				// userHeadPath the head image keeps its current picture.
				String url = ConfigUtil.getString("url")+userInfo.get("userHeadPath");
				loadImage(url, headImageView, R.drawable.user_logo_null);
			}
			
			// vipStatus "0" and "1" hide the badge with not-verified and verification-in-progress
			// text, "2" shows it with verified text, and any other value leaves both views
			// unchanged.
			if("0".equals(userInfo.get("vipStatus"))){
				vipImageView.setVisibility(View.GONE);
				vipTextView.setText("尚未认证");
			}else if("1".equals(userInfo.get("vipStatus"))){
				vipImageView.setVisibility(View.GONE);
				vipTextView.setText("认证中");
			}else if("2".equals(userInfo.get("vipStatus"))){
				vipImageView.setVisibility(View.VISIBLE);
				vipTextView.setText("已认证");
			}
			
			// Request code 0 is the code onActivityResult checks to refresh this screen after
			// editing.
			editImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent=new Intent();
					intent.setClass(activity, UserUpdateActivity.class);
					startActivityForResult(intent, 0);
				}
			});
		}catch(Exception e){
			Log.e(tag,msg+"setView",e);
		}
	}
	
	// 加载网络图片
	private void loadImage(String url,final ImageView imageView,int defaultImageId){
		// If loadAsynchronizationImage returns a bitmap it is shown at once; the callback sets the
		// image when it receives a non-null bitmap.
		Bitmap bitmap=this.imageUtil.loadAsynchronizationImage(url, CommonUtil.Head_Cache_File_Path, new ImageUtil.BitmapCallback() {
			@Override
			public void loadBitmapByFirst(Bitmap bitmap) {
				if(bitmap != null){
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		if(bitmap !=  null){
			imageView.setImageBitmap(bitmap);
		}else{
			// With no bitmap returned, a placeholder is shown: the defaultImage bitmap if its soft
			// reference still holds one, otherwise defaultImageId decoded from resources and
			// cached under that key for later calls.
			boolean isExists= false;
			if(this.imageUtil.imageCache.containsKey("defaultImage")){
				SoftReference<Bitmap> bitmapSoftReference=this.imageUtil.imageCache.get("defaultImage");
				if(bitmapSoftReference.get() != null){
					imageView.setImageBitmap(bitmapSoftReference.get());
					isExists=true;
				}
			}
			if(!isExists){
				Bitmap nowBitmap= BitmapFactory.decodeResource(getResources(),defaultImageId);
				imageView.setImageBitmap(nowBitmap);
				this.imageUtil.imageCache.put("defaultImage",new SoftReference<Bitmap>(nowBitmap));
			}
		}
	}
	
	// 更新完成后的处理事件
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK together with request code 0, the code used when starting
		// UserUpdateActivity, refreshes the screen; any other result leaves it as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The map is read from the application again rather than reused. The fills below
			// repeat setView's steps without its try block and without re-registering the edit
			// listener.
			case 0:
				//需重新获取全局变量
				userInfo = application.getUserMap();
				
				// 组件重新赋值
				nameTextView.setText(userInfo.get("name"));
				moodTextView.setText(userInfo.get("mood"));
				numberTextView.setText(userInfo.get("number"));
				fishAgeTextView.setText(userInfo.get("fishAge"));
				fishAge2TextView.setText(userInfo.get("fishAge"));
				ageTextView.setText(userInfo.get("age"));
				cityTextView.setText(userInfo.get("city"));
				city2TextView.setText(userInfo.get("city"));
				jobTextView.setText(userInfo.get("job"));
				aboutTextView.setText(userInfo.get("about"));
				sinaTextView.setText(userInfo.get("sina"));
				weixinTextView.setText(userInfo.get("weixin"));
				
				if("0".equals(userInfo.get("sex"))){
					sexImageView.setImageResource(R.drawable.nv_icon);
				}else{
					sexImageView.setImageResource(R.drawable.nan_icon);
				}
				//加载头像图片
				if(userInfo.get("userHeadPath") != null){
					String url = ConfigUtil.getString("url")+userInfo.get("userHeadPath");
					loadImage(url, headImageView, R.drawable.user_logo_null);
				}
				
				if("0".equals(userInfo.get("vipStatus"))){
					vipImageView.setVisibility(View.GONE);
					vipTextView.setText("尚未认证");
				}else if("1".equals(userInfo.get("vipStatus"))){
					vipImageView.setVisibility(View.GONE);
					vipTextView.setText("认证中");
				}else if("2".equals(userInfo.get("vipStatus"))){
					vipImageView.setVisibility(View.VISIBLE);
					vipTextView.setText("已认证");
				}
				break;
			default:
				break;
			}
		}
	}
	
	// 重写销毁方法
	@Override
	protected void onDestroy() {
		//释放图片
		if(imageUtil!=null){
			// Every cached bitmap still held by its soft reference and not yet recycled is
			// recycled, then the cache is cleared, all before super.onDestroy; an empty cache
			// skips this.
			if(imageUtil.imageCache!=null && imageUtil.imageCache.size()>0){
				Log.e(tag,"开始释放Bitmap");
				for(Map.Entry<String, SoftReference<Bitmap>> soEntry : imageUtil.imageCache.entrySet()) {
					if(soEntry.getValue() != null){
						SoftReference<Bitmap> reference=soEntry.getValue();
						//释放旧内存中的图片
						if(reference.get()!=null&&!reference.get().isRecycled()){
							//从内存中释放
							reference.get().recycle();
							Log.e(tag,msg);
						}
					}
				}
				imageUtil.imageCache.clear();
				Log.e(tag,"成功释放Bitmap");
			}
		}
		super.onDestroy();
	}
	
	// 重写返回事件
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true after setting RESULT_OK and finishing; every other
		// key goes to the default handling and returns its result.
		boolean result=true;
		if(keyCode==KeyEvent.KEYCODE_BACK){// 按返回键进行状态判断并处理
			UserDetailActivity.this.setResult(Activity.RESULT_OK);
			activity.finish();
		}else{// 如果返回指令不属于自定义指令，则执行系统指令
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	// 重写Activity恢复事件
	@Override	
	protected void onResume() {
		// Paired with MobclickAgent.onPause in onPause so Umeng analytics can track time on this
		// page.
		super.onResume();
		// 统计页面恢复
		MobclickAgent.onResume(activity);
	}
	
	// 重写Activity暂停事件
	@Override	
	protected void onPause() {
		super.onPause();
		// 统计页面暂停
		MobclickAgent.onPause(activity);
	}
}
