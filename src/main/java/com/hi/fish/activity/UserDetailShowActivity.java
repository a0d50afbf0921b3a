/*
 * Shows the profile of the user named by the starting intent's userId extra, fetched from the
 * server, on the shared user_data layout. onCreate shows a progress dialog and runs a BaseThread.
 * Its background step binds the views, posts WapNews_findUserById through getDataString and copies
 * the reply's JSON fields into the user map through initData. Its post-execute step then fills the
 * views from that map in setView and closes the dialog. The edit button is hidden, and avatars go
 * through an ImageUtil cache that onDestroy recycles and empties.
 */
package com.hi.fish.activity;

import android.app.Activity;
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
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.ImageUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserDetailShowActivity extends BaseActivity {
	private Activity activity = this;// 初始化
	private CustomApplication application;// 获取全局变量
	private ImageUtil imageUtil = new ImageUtil();// 图片工具类
	/**
	 * Filled only by initData on the background thread and read by setView afterwards; if fetching
	 * or parsing fails, absent keys make each get return null.
	 */
	private Map<String, String> user=new HashMap<String,String>();;
	
	// 声明组件参数
	private ImageView headImageView;
	/**
	 * These stay null until initView runs inside the background task; setView runs after it, in
	 * the post-execute step.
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
		tag="UserDetailShowActivity";
		
		// 初始化全局变量
		application = (CustomApplication)activity.getApplication();
		application.addActivity(activity);
		
		// 取消标题栏,并初始化视图
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_data);
		
		// 获取全局变量
		userInfo = application.getUserMap();
		
		// 加载进度条
		handler.showProgressDialog("正在获取信息...", true);
		// The background step binds the views and fetches with errorType 0, so the network check
		// runs, then parses the reply into user; getStringExtra gives null when the intent carries
		// no userId.
		BaseThread baseThread=new BaseThread(handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... objects) {
				// 初始化组件
				initView();
				// 取出传来的参数
				String userId = getIntent().getStringExtra("userId");
				// 获取服务器数据
				String data = getDataString(0,userId);
				// 解析有效数据
				initData(data);
				// Always null; the post-execute step ignores its argument, so a failed load shows
				// only as absent entries in user.
				return null;
			}
		});
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object o) {
				setView();//在此进行界面设定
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
		ImageButton backButton=(ImageButton)findViewById(R.id.backImageButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserDetailShowActivity.this.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		});
	}
	
	// 异步类启动完成后,通过数据显示对应控件内容
	private void setView(){
		// An exception from any fill is logged under tag and skips the remaining steps, hiding the
		// edit button included.
		try{
			// 填充组件内容
			nameTextView.setText(user.get("name"));
			moodTextView.setText(user.get("mood"));
			numberTextView.setText(user.get("number"));
			fishAgeTextView.setText(user.get("fishAge"));
			fishAge2TextView.setText(user.get("fishAge"));
			ageTextView.setText(user.get("age"));
			cityTextView.setText(user.get("city"));
			city2TextView.setText(user.get("city"));
			jobTextView.setText(user.get("job"));
			aboutTextView.setText(user.get("about"));
			sinaTextView.setText(user.get("sina"));
			weixinTextView.setText(user.get("weixin"));
			
			// Sex "0" picks nv_icon; any other value, a missing one included, picks nan_icon.
			if("0".equals(user.get("sex"))){
				sexImageView.setImageResource(R.drawable.nv_icon);
			}else{
				sexImageView.setImageResource(R.drawable.nan_icon);
			}
			//加载头像图片
			if(user.get("userHeadPath") != null){
				// The avatar address is the configured url prefix plus userHeadPath; without
				// userHeadPath the head image keeps its layout picture.
				String url = ConfigUtil.getString("url")+user.get("userHeadPath");
				loadImage(url, headImageView, R.drawable.user_logo_null);
			}
			
			// vipStatus "0" and "1" hide the badge with not-verified and verification-in-progress
			// text, "2" shows it with verified text, and any other value leaves both views
			// unchanged.
			if("0".equals(user.get("vipStatus"))){
				vipImageView.setVisibility(View.GONE);
				vipTextView.setText("尚未认证");
			}else if("1".equals(user.get("vipStatus"))){
				vipImageView.setVisibility(View.GONE);
				vipTextView.setText("认证中");
			}else if("2".equals(user.get("vipStatus"))){
				vipImageView.setVisibility(View.VISIBLE);
				vipTextView.setText("已认证");
			}
			
			// Hidden, so this screen offers no way to start UserUpdateActivity.
			editImageButton.setVisibility(View.GONE);
		}catch(Exception e){
			Log.e(tag,msg+"setView",e);
		}
	}
	
	// 从服务器获取指定用户的数据
	private String getDataString(int errorType,String userId) {
		// Returns the reply's msg field, or null when the network check fails, the status is not
		// Success, or anything throws. errorType -1 skips the network check; any other value, such
		// as the 0 from onCreate, runs it, and a failed check shows a toast and returns null.
		String result=null;
		try{
			// 判断网络状态(当errorType==-1的时候,不进行检查)
			if (errorType != -1) {
				boolean isNetWorkAvailable = ConnectUtil.netWorkStatusNoToast(activity);
				if(!isNetWorkAvailable){
					// 发送系统消息
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return result;
				}
			}
			
			// 获取服务器数据
			String strResult = ConnectUtil.getDataFromServerByPost("WapNews_findUserById",new String[] {"user.id"},new String[] {userId});
			// A null or blank reply, or one starting with <!DOCTYPE (an HTML page rather than
			// JSON), becomes null, so the JSONObject constructor below fails and the catch leaves
			// result null.
			if((strResult == null) || ("".equals(strResult.trim())) || (strResult.trim().startsWith("<!DOCTYPE"))){
				strResult = null;
			}
			JSONObject jsonObject = new JSONObject(strResult);
			// Only a status of exactly "Success" yields msg; a reply without a status key makes
			// get throw, and the catch logs it.
			if(jsonObject!=null && jsonObject.get("status")!=null && "Success".equals(jsonObject.getString("status"))){
				result=jsonObject.getString("msg");
			}
		}catch(Exception e){
			Log.e(tag,msg+"getDataString",e);
		}
		return result;
	}
	
	// 根据服务器返回的信息来填充数据集合
	private void initData(String data){
		try{
			// Null or empty data leaves user untouched with no toast. Otherwise each getString
			// throws on an absent key, so a reply lacking about keeps id through job, then toasts
			// a failure and logs it.
			if(data != null && !"".equals(data)){
				JSONObject jsonObject = new JSONObject(data);
				if(jsonObject != null){
					//填充钓友信息
					user.put("id",jsonObject.getString("id"));
					user.put("username",jsonObject.getString("username"));
					user.put("name",jsonObject.getString("name"));
					user.put("userHeadPath",jsonObject.getString("userHeadPath"));
					user.put("sex",jsonObject.getString("sex"));
					user.put("mood",jsonObject.getString("mood"));
					user.put("number",jsonObject.getString("number"));
					user.put("fishAge",jsonObject.getString("fishAge"));
					user.put("age",jsonObject.getString("age"));
					user.put("city",jsonObject.getString("city"));
					user.put("job",jsonObject.getString("job"));
					user.put("about",jsonObject.getString("about"));
					user.put("sina",jsonObject.getString("sina"));
					user.put("weixin",jsonObject.getString("weixin"));
					user.put("vipStatus",jsonObject.getString("vipStatus"));
					user.put("vipPath",jsonObject.getString("vipPath"));
					user.put("createDate",jsonObject.getString("createDate"));
				}
			}
		}catch(Exception e){
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag,msg+"initData",e);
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
			// With no bitmap returned, a placeholder is shown: the cached defaultImage bitmap if
			// its soft reference still holds one, otherwise defaultImageId decoded from resources
			// and stored under that key for later calls.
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
		// Back is consumed by returning true after setting RESULT_OK and finishing, as the
		// on-screen back button does; other keys go to the default handling.
		boolean result=true;
		if(keyCode==KeyEvent.KEYCODE_BACK){// 按返回键进行状态判断并处理
			UserDetailShowActivity.this.setResult(Activity.RESULT_OK);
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
