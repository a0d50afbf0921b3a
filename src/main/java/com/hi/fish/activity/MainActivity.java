/*
 * Hosts the three-panel screen: a SlidingMenu whose left, right and centre frames get the menu, a
 * right-side fragment and a news list in one transaction. A background thread then caches a
 * welcome poster on external storage and asks the server for a newer app version, posting an
 * update dialog through handler when one exists. FragmentLeft calls the setters and showLeft after
 * each menu tap, and pager listeners tell the sliding menu when it may slide.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;

import com.hi.fish.common.BaseFragmentActivity;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.IOUtil;
import com.hi.fish.view.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.umeng.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity
{

	private Activity activity = this;
	
	private CustomApplication application;
	
	private SlidingMenu mSlidingMenu;
	private FragmentLeft leftFragment;
	private FragmentRight rightFragment;
	private FragmentFishNews fishNewsFragment;
	private FragmentFishEvent fragmentFishEvent;
	
	/**
	 * lastVersion comes from the server and versionCode from the installed package; the dialog
	 * shows only when versionCode < lastVersion.
	 */
	private int lastVersion = 0;
	private int versionCode = 0;
	private String apkUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		tag = "MainActivity";
		
		application = (CustomApplication)activity.getApplication();
		application.addActivity(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		mSlidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);
		// The three frames must be set on the SlidingMenu before the transaction below, whose
		// replace calls target them by id.
		mSlidingMenu.setLeftView(getLayoutInflater().inflate(R.layout.left_frame, null));
		mSlidingMenu.setRightView(getLayoutInflater().inflate(R.layout.right_frame, null));
		mSlidingMenu.setCenterView(getLayoutInflater().inflate(R.layout.center_frame, null));
		
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		leftFragment = new FragmentLeft(mSlidingMenu);
		t.replace(R.id.left_frame, leftFragment);
		rightFragment = new FragmentRight();
		t.replace(R.id.right_frame, rightFragment);
		fishNewsFragment = new FragmentFishNews(mSlidingMenu);
		Bundle bundle = new Bundle();
		bundle.putString("newsCategoryId", "4");
		bundle.putString("newsCategoryName", "渔汛");
		bundle.putInt("newsCategoryIcon", R.drawable.menu_yuxun);
		fishNewsFragment.setArguments(bundle);
		// Listeners are attached right after each fragment is built; fragments later handed to
		// setFragmentFishNews or setFragmentFishEvent are stored without a listener being attached
		// here.
		initListener();
		fragmentFishEvent = new FragmentFishEvent(mSlidingMenu);
		initEventListener();
		
		t.replace(R.id.center_frame, fishNewsFragment);
		t.commit();
		
		//加载广告
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Runs off the UI thread because both steps make network calls; the poster is
				// fetched first, then the version check.
				preLoadAdvert(CommonUtil.Welcome_Poster_Id);
				loadData();
			}
			
		}).start();
		
	}
	
	private void initListener(){
		fishNewsFragment.setMyPageChangeListener(new FragmentFishNews.MyPageChangeListener() {
			
			@Override
			public void onPageSelected(int position, int num) {
				// Page 0 passes (true, false), the last page num-1 passes (false, true), any other
				// (false, false); with num 1 the only page is 0 and takes the first branch.
				if(position == 0){
					mSlidingMenu.setCanSliding(true, false);
				}else if(position == (num-1)){
					mSlidingMenu.setCanSliding(false, true);
				}else{
					mSlidingMenu.setCanSliding(false, false);
				}
			}
		});
	}
	
	private void initEventListener(){
		fragmentFishEvent.setMyPageChangeListener(new FragmentFishEvent.MyPageChangeListener() {
			
			@Override
			public void onPageSelected(int position, int num) {
				if(position == 0){
					mSlidingMenu.setCanSliding(true, false);
				}else if(position == (num-1)){
					mSlidingMenu.setCanSliding(false, true);
				}else{
					mSlidingMenu.setCanSliding(false, false);
				}
			}
		});
	}
	
	public void setFragmentFishNews(FragmentFishNews fishNewsFragment){
		this.fishNewsFragment = fishNewsFragment;
	}
	
	public void setFragmentFishEvent(FragmentFishEvent fragmentFishEvent){
		this.fragmentFishEvent  = fragmentFishEvent;
	}
	
	public void showLeft(){
		mSlidingMenu.showLeftView();
	}
	public void showRight(){
		mSlidingMenu.showRightView();
	}
	
	public void setSelectedCollect(){
		leftFragment.setSelectedCollect();
	}
	
	/**
	 * @param posterId
	 * 通过id查找推广位位置
	 * preLoadAdvert
	 */
	private void preLoadAdvert(String posterId)
	{
		try
		{
			// Without a network connection no request is made and storage is left untouched.
			boolean netState = ConnectUtil.getNetWorkState(activity);
			if (netState)
			{
				String result = ConnectUtil.getDataFromServerByPost("WapPoster_findPosterPathById", new String[] {"poster.id"}, new String[]{posterId});
				// An empty body or one starting with an HTML DOCTYPE is replaced by null instead
				// of being parsed as the poster reply.
				if(result!=null && !"".equals(result.trim()) && (!result.trim().startsWith("<!DOCTYPE")))
				{
					
				} else {
					result = null;
				}
				JSONObject json = new JSONObject(result);
				// A usable reply has status Success and a msg object with posterPath; that path is
				// relative and gets the configured url prefixed.
				if (json.get("status") != null && "Success".equals(json.getString("status")))
				{
					JSONObject object = json.getJSONObject("msg");
					String floorPoster = object.getString("posterPath");
					if (floorPoster != null && !"".equals(floorPoster.trim()))
					{
						floorPoster = ConfigUtil.getString("url") + floorPoster;
						// 把该图片载入到本地
						String status = Environment.getExternalStorageState();
						if (status.equals(Environment.MEDIA_MOUNTED))
						{
							// The File only serves to take the URL's last path segment as the
							// local name, e.g. .../img/a.png gives a.png.
							File imageFile = new File(floorPoster);
							String urlName = imageFile.getName();
							String dirPath = Environment.getExternalStorageDirectory().getPath() + "/.fish/welcome/";
							File file = new File(dirPath);
							// The folder is made on the first run, and the poster saved in the same run.
							if (file.exists() || file.mkdirs())
							{
								File detailFile = new File(dirPath + urlName);
								if (!detailFile.exists())
								{
									// 只保存一张广告，其他的更该
									File[] files = file.listFiles();
									// Every cached file named posterId_ something is deleted
									// before downloading, so one poster per id stays on disk; for
									// posterId 7 this removes 7_old.png but keeps 8_b.png.
									if (files != null && files.length > 0)
									{
										for (File fileObject : files)
										{
											String fileName = fileObject.getName();
											if (fileName.startsWith(posterId + "_"))
											{
												fileObject.delete();
											}
										}
									}
									URL imageURL = new URL(floorPoster);
									Bitmap bitmap;
									try (InputStream in = imageURL.openStream())
									{
										bitmap = BitmapFactory.decodeStream(in);
									}
									if (bitmap != null)
									{
										OutputStream oStream = new FileOutputStream(new File(dirPath + posterId + "_" + urlName));
										// Saved as PNG under posterId_urlName whatever the source
										// format; the quality argument has no effect for lossless
										// PNG.
										bitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
										oStream.flush();
										oStream.close();
										if (!bitmap.isRecycled())
										{
											bitmap.recycle();
										}
									}
								}
							}
							else
							{
								file.mkdirs();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any network, JSON or I/O failure is logged and skipped; the app carries on without
			// the poster.
			Log.e("MainActivity", "----------------------preLoadAdvert", e);
		}
	}
	
	
	private void loadData()
	{
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(CommonUtil.PACKAGE_NAME, 0);
			versionCode = info.versionCode;
			boolean netState = ConnectUtil.getNetWorkState(activity);
			if (netState)
			{		
				String result = ConnectUtil.getDataFromServerByPost("WapVersion_findVersionById", new String[] {"version.id"},new String[] { CommonUtil.APPLICATION_DATA_ID });
				JSONObject jo = new JSONObject(result);
				if (jo != null)
				{
					// JSONObject.get throws when the key is missing, so a reply without url
					// reaches the catch before the version is read.
					if (jo.get("url") != null && !"".equals(jo.getString("url").trim()))
					{
						apkUrl = ConfigUtil.getString("url") + jo.getString("url");
					}
					if (jo.get("version") != null)
					{
						// The version arrives as a string; installed 3 and server "5" posts the
						// dialog, while a non-numeric value throws and is logged.
						lastVersion = Integer.parseInt(jo.getString("version"));
						if (versionCode < lastVersion)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showUpdateDialog();
								}
							});
						} 
					}
				}
			}
			else
			{
				ConnectUtil.netWorkStatus(activity);
			}
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "loadData", e);
		}
	}
	
	private void showUpdateDialog()
	{
		// Not cancellable, so the user must choose; confirm starts DownloadActivity with apkUrl,
		// which stays null if the server sent no url.
		new AlertDialog.Builder(this).setTitle("应用更新").setCancelable(false).setMessage("发现最新的版本，是否更新?").setPositiveButton("确认", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				Intent intent = new Intent(activity, DownloadActivity.class);
				intent.putExtra("apkUrl", apkUrl);
				startActivity(intent);
				dialogInterface.cancel();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
					}
				}).start();
				dialog.cancel();
			}
		}).show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = false;
		// Back is consumed and handed to IOUtil.exitBy2Click, so the default back handling that
		// would finish the activity does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			IOUtil.exitBy2Click(activity);
			flag = true;
		}
		else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(activity);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(activity);
	}
	
}
