/*
 * Runs the right-hand slide-out menu: a profile header plus rows that open other screens, with a
 * share dialog and avatar upload. Rows that need a login send logged-out users to the login screen
 * with request code 0, and a successful return refreshes the header from the application's user
 * map. An avatar comes from the album (request 2) or the camera (request 1, then a crop with
 * request 2). The cropped bitmap is saved as a PNG, uploaded on a background thread and written to
 * the user profile on the server. The inherited userInfo map is the shared login state: it is read
 * at startup, replaced on login or update, and nulled on logout.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hi.fish.common.BaseFragment;
import com.hi.fish.common.BaseThread;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.ImageUtil;
import com.hi.fish.util.SharedPreferencesUtil;
import com.hi.fish.util.StringUtil;
import com.hi.fish.view.SlidingMenu;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FragmentRight extends BaseFragment {

	private LinearLayout headLinearLayout,huodongLinearLayout,pinglunLinearLayout,shouchangLinearLayout,pipeiLinearLayout,fenxiangLinearLayout,shezhiLinearLayout,guanyuLinearLayout,diaolingLinearLayout,
	exitLinearLayout;
	private TextView headNameTextView,headFishAgeTextView,headCityTextView;
	private ImageView headImageView,headSexImageView;
	private Activity activity;
	private CustomApplication application;
	private SlidingMenu mSlidingMenu;
	/**
	 * Caches bitmaps by string key, including the "defaultImage" placeholder; onDestroy recycles
	 * and clears it.
	 */
	private ImageUtil imageUtil=new ImageUtil();
	/**
	 * Set by goTakePhoto and read back when request 1 returns, so the camera's output file is
	 * known when the crop starts.
	 */
	private File photoFile;
	/**
	 * Replaced each time the share row is tapped; the cancel and item listeners dismiss the one
	 * built in that call.
	 */
	private Dialog dialog;
	/**
	 * Read directly by CustomAdapter, so reassigning this field changes what the share list shows.
	 */
	private List<AppInfo> shareAppInfos;
	private CustomAdapter shareAdapter;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // Set before anything can log, because every Log call in this class uses tag.
         tag = "RightFragment";
         View view = inflater.inflate(R.layout.right, null);
         initView(view);
         return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    	// activity must be set before setView, because the listeners and loadImage use it.
    	activity = getActivity();
    	application=(CustomApplication) activity.getApplication();
    	application.addActivity(activity);
    	// Taken from the application before setView so the header can show an already logged-in
    	// user.
    	userInfo=application.getUserMap();
		setView();
    }
    /**
     * Only caches view references; it runs from onCreateView, before activity is available.
     */
    private void initView(View view){
    	headLinearLayout=(LinearLayout) view.findViewById(R.id.headLinearLayout);
    	headImageView=(ImageView) view.findViewById(R.id.headImageView);
    	headNameTextView=(TextView) view.findViewById(R.id.headNameTextView);
    	headFishAgeTextView=(TextView) view.findViewById(R.id.headFishAgeTextView);
    	headSexImageView=(ImageView) view.findViewById(R.id.headSexImageView);
    	headCityTextView=(TextView) view.findViewById(R.id.headCityTextView);
    	huodongLinearLayout=(LinearLayout) view.findViewById(R.id.huodong_LinearLayout);
    	pinglunLinearLayout=(LinearLayout) view.findViewById(R.id.pinglun_LinearLayout);
    	shouchangLinearLayout=(LinearLayout) view.findViewById(R.id.shouchang_LinearLayout);
    	pipeiLinearLayout=(LinearLayout) view.findViewById(R.id.pipeiLinearLayout);
    	fenxiangLinearLayout=(LinearLayout) view.findViewById(R.id.fenxiangLinearLayout);
    	shezhiLinearLayout=(LinearLayout) view.findViewById(R.id.shezhiLinearLayout);
    	guanyuLinearLayout=(LinearLayout) view.findViewById(R.id.guanyuLinearLayout);
    	diaolingLinearLayout=(LinearLayout) view.findViewById(R.id.diaolingLinearLayout);
    	exitLinearLayout=(LinearLayout) view.findViewById(R.id.exitLinearLayout);
    }
    /**
     * Wires every row and fills the header; one try covers everything, so an exception logs and
     * leaves the later listeners unset.
     */
    private void setView(){
    	try {
			headLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A user counts as logged in only when the map exists and holds an "id" entry;
					// the rows below use the same test.
					if(userInfo!=null && userInfo.get("id")!=null){
						Intent intent = new Intent();
						intent.setClass(activity, UserDetailActivity.class);
						// Both branches use request code 0, so returning with RESULT_OK from
						// either screen refreshes the header in onActivityResult.
						startActivityForResult(intent, 0);
					}else{
						Intent intent = new Intent();
						intent.setClass(activity, UserLoginActivity.class);
						startActivityForResult(intent, 0);
					}
				}
			});
			headImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Index 0 is the album and index 1 the camera, matching the checks in
					// AlertDialogOnClickListener.
					CharSequence[] items = { "相册", "拍照" }; 
					AlertDialog aDialog=new AlertDialog.Builder(activity).setTitle("选择头像图片") 
			                .setItems(items, new AlertDialogOnClickListener()).create();
					aDialog.show();
				}
			});
			if(userInfo!=null && userInfo.get("id")!=null){
				diaolingLinearLayout.setVisibility(View.VISIBLE);
				headNameTextView.setText(userInfo.get("name"));
				headFishAgeTextView.setText(userInfo.get("age"));
				headCityTextView.setText(userInfo.get("city"));
				// Only the exact string "0" picks nv_icon; any other value, including a missing
				// one, falls to nan_icon.
				if("0".equals(userInfo.get("sex"))){
					headSexImageView.setImageResource(R.drawable.nv_icon);
				}else{
					headSexImageView.setImageResource(R.drawable.nan_icon);
				}
				if (userInfo.get("userHeadPath") != null) {
					// Full URL is the configured base URL followed by the stored relative path.
					String url = ConfigUtil.getString("url") + userInfo.get("userHeadPath");
					loadImage(url, headImageView, R.drawable.user_logo_null);
				}
			}
			huodongLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(userInfo!=null && userInfo.get("id")!=null){
						Intent intent = new Intent();
						intent.setClass(activity, FishMyEventActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent();
						intent.setClass(activity, UserLoginActivity.class);
						startActivityForResult(intent, 0);
					}
				}
			});
			pinglunLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(userInfo!=null && userInfo.get("id")!=null){
						Intent intent = new Intent();
						intent.setClass(activity, FishMyCommentActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent();
						intent.setClass(activity, UserLoginActivity.class);
						startActivityForResult(intent, 0);
					}
				}
			});
			shouchangLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(userInfo!=null && userInfo.get("id")!=null){
						Intent intent = new Intent();
						intent.setClass(activity, FishMyCollectActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent();
						intent.setClass(activity, UserLoginActivity.class);
						startActivityForResult(intent, 0);
					}
				}
			});
			// Opens without a login check.
			pipeiLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(activity, FishMateActivity.class);
					startActivity(intent);
				}
			});
			fenxiangLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds a fresh dialog on every tap, so the list of share apps is queried
					// again each time.
					createAlertDialog();
					dialog.show();
				}
			});
			shezhiLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(userInfo!=null && userInfo.get("id")!=null){
						Intent intent = new Intent();
						intent.setClass(activity, UserUpdateActivity.class);
						startActivityForResult(intent, 0);
					}else{
						Intent intent = new Intent();
						intent.setClass(activity, UserLoginActivity.class);
						startActivityForResult(intent, 0);
					}
				}
			});
			guanyuLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(activity, FishAboutActivity.class);
					startActivity(intent);
				}
			});
			exitLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Logout clears the persisted user, empties the application's map in place so
					// every holder of that map sees it empty, then drops the local reference.
					SharedPreferencesUtil.deleteUserInfo(activity);
					if(application!=null && application.getUserMap()!=null){
						application.getUserMap().clear();
					}
					userInfo=null;
					diaolingLinearLayout.setVisibility(View.GONE);
					headNameTextView.setText("登录账号");
					headCityTextView.setText("Hi您还未登录");
					headImageView.setImageResource(R.drawable.user_logo_null);
				}
			});
		} catch (Exception e) {
			Log.e(tag,msg+"setView",e);
		}
    }
    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data) {
    	super.onActivityResult(requestCode,resultCode, data);
       	if(resultCode == Activity.RESULT_OK){
	       	switch (requestCode) {
			case 0:
				// Rereads the map from the application, where the login and update screens store
				// the current user.
				userInfo = application.getUserMap();
				diaolingLinearLayout.setVisibility(View.VISIBLE);
				headNameTextView.setText(userInfo.get("name"));
				headFishAgeTextView.setText(userInfo.get("age"));
				headCityTextView.setText(userInfo.get("city"));
				if("0".equals(userInfo.get("sex"))){
					headSexImageView.setImageResource(R.drawable.nv_icon);
				}else{
					headSexImageView.setImageResource(R.drawable.nan_icon);
				}
				if (userInfo.get("userHeadPath") != null) {
					String url = ConfigUtil.getString("url") + userInfo.get("userHeadPath");
					loadImage(url, headImageView, R.drawable.user_logo_null);
				}
				break;
			case 1:
				// The camera wrote its full image to photoFile through EXTRA_OUTPUT; the crop step
				// turns it into the 100x100 bitmap handled under code 2.
				doCropPhoto(photoFile);
				break;
			case 2:
				try {
					// Because the crop requests used return-data true, the cropped bitmap comes
					// back in the "data" extra.
					Bitmap photo = data.getParcelableExtra("data");
					if (photo != null) {
						String sdcardPicPath = Environment.getExternalStorageDirectory().getPath();
						// Same path as goTakePhoto, e.g. external root + Head_Cache_File_Path +
						// "12_fishhead.png" for id 12, so the cropped image overwrites the camera
						// file.
						sdcardPicPath += CommonUtil.Head_Cache_File_Path + userInfo.get("id") + "_fishhead.png";
						File picFile = new File(sdcardPicPath);
						if (!picFile.getParentFile().exists()) {
							picFile.getParentFile().mkdirs();
						}
						// try-with-resources closes the file before the upload thread reads it.
						try (OutputStream oStream = new FileOutputStream(picFile)) {
							photo.compress(Bitmap.CompressFormat.PNG, 100, oStream);
							oStream.flush();
						}
						headImageView.setImageBitmap(photo);
						// Type 0 makes updateUserHeadPath check the network first.
						userHeadByThread(0, sdcardPicPath);
					}
				} catch (Exception e) {
				}
				break;
			}
       	}
    }
    
    /**
     * The progress dialog opens here and closes in onPostExecute. The background work uploads the
     * file, then records the returned path on the user profile. The result string is "Success" or
     * a message shown as a toast.
     */
    private void userHeadByThread(int type,String sdcardPicPath){
		handler.showProgressDialog("正在上传头像...", true);
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... params) {
				// The values arrive through the varargs given to the BaseThread constructor, in
				// the order type, path.
				int type = (Integer) params[0];
				String sdcardPicPath = (String) params[1];
				// 上传图片到服务器
				String uploadedPath = uploadFileByServer(sdcardPicPath);
				// A null or empty path from the upload means it failed, so the profile update is
				// skipped.
				if (!StringUtil.isNotEmpty(uploadedPath)) {
					return "上传头像失败";
				} else {
					return updateUserHeadPath(type, userInfo.get("id"), userInfo.get("username"), uploadedPath);
				}
			}
		}, type,sdcardPicPath);

		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			public void onPostExecute(Object result) {
				String msg = (String) result;
				handler.closeProgressDialog();
				if ("Success".equals(msg)) {
					handler.sendToastMessage("上传头像成功");
				} else {
					handler.sendToastMessage(msg);
				}
			}
		});
		baseThread.start();
    }
	/**
	 * Runs on the background thread and returns "Success" or a message to show. On success it also
	 * replaces userInfo and the application's map with the server's copy of the user.
	 */
	private String updateUserHeadPath(int type,String userId, String username,String userHeadPath) {
		String rsString = null;
		try {
			// Type -1 skips the network check; any other type, including the 0 used here, runs it.
			if (type != -1) {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					return "您的网络连接失败,请检查您的网络";
				}
			}
			String result = ConnectUtil.getDataFromServerByPost("WapNews_updateByUser", new String[] { "user.id", "user.username", "user.userHeadPath" }, new String[] { userId, username, userHeadPath });
			// A null or blank response, or one that starts with "<!DOCTYPE" (an HTML page instead
			// of JSON), gives the generic failure message.
			if (result != null && !"".equals(result.trim()) && !result.trim().startsWith("<!DOCTYPE")) {
				JSONObject object = new JSONObject(result);
				if (object != null && object.get("status") != null && "Success".equals(object.getString("status"))) {
					rsString = "Success";
					JSONObject jsonObject = object.getJSONObject("msg");
					if (jsonObject != null) {
						// The server's user object is saved, then read back from preferences, so
						// userInfo and the application hold the same stored form.
						SharedPreferencesUtil.saveUserInfo(jsonObject, activity);
						userInfo = SharedPreferencesUtil.getUserInfo(activity);
						application.setUserMap(userInfo);
					}
				} else {
					// On a non-success status, the server's "error" text becomes the message shown
					// to the user.
					rsString = object.getString("error");
				}
			} else {
				rsString = "更新信息失败";
			}
		} catch (Exception e) {
			rsString = "更新信息失败";
			Log.e(tag, msg + "update", e);
		}
		return rsString;
	}
    /**
     * Needs mounted external storage; the target file is named by user id, so each user has one
     * avatar file that later captures overwrite.
     */
    private void goTakePhoto() {
        try {
            String status = Environment.getExternalStorageState();
            if (status.equals(Environment.MEDIA_MOUNTED)) {
                String sdcardPicPath = Environment.getExternalStorageDirectory().getPath();
                sdcardPicPath +=  CommonUtil.Head_Cache_File_Path + userInfo.get("id") +"_fishhead.png";
                photoFile = new File(sdcardPicPath);
                if(!photoFile.getParentFile().exists()){
                    photoFile.getParentFile().mkdirs();
                }
                // With EXTRA_OUTPUT the camera writes the full image to the file rather than
                // returning a thumbnail.
                Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE,null); 
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile)); 
                startActivityForResult(intent,1);
            } else {
                Toast.makeText(activity, "没有SD卡", Toast.LENGTH_SHORT).show();
            }
         }catch (Exception e) {
         }
    }
   /**
     * 处理选择相册图片
     */
    private void goPhotoPick() {
        try {
            Intent intent=new Intent(Intent.ACTION_GET_CONTENT,null);
            //如果限制上传到服务器的图片类型时可以直接写如：image/jpeg 、 image/png等的类型
            intent.setType("image/*");
            // Asks the picker to crop to a 3:3 aspect at 100x100 and return the bitmap. Request 2
            // is the same code the crop uses, so both routes end in one branch.
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 3);
            intent.putExtra("aspectY", 3);
            intent.putExtra("outputX", 100);
            intent.putExtra("outputY", 100);
            intent.putExtra("return-data", true);
            startActivityForResult(intent,2);
        }catch (Exception e) {
        }
    }
    /**
     * 剪切图片
     * @param file
     */
    private void doCropPhoto(File file){
         // Uses the same crop settings and request code as goPhotoPick, so camera and album images
         // reach onActivityResult in the same form.
         try {
              // 启动gallery去剪辑这个照片  
              final Intent intent = new Intent("com.android.camera.action.CROP");  
              intent.setDataAndType(Uri.fromFile(file), "image/*");  
              intent.putExtra("crop", "true");  
              intent.putExtra("aspectX", 3);  
              intent.putExtra("aspectY", 3);  
              intent.putExtra("outputX", 100);  
              intent.putExtra("outputY", 100);  
              intent.putExtra("return-data", true);  
              startActivityForResult(intent, 2);  
         } catch (Exception e) {
         }
    }
    private class AlertDialogOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialogInterface,int item) {
            // Index 1 is the camera; any other index, in practice 0, opens the album.
            if(item == 1) {
                goTakePhoto();
            }else {
                goPhotoPick();
            }
        }  
    }

	/**
	 * Builds the multipart body by hand: boundary line, part header, blank line, raw file bytes,
	 * CRLF, closing boundary. It returns the server's "msg" on a "Success" status and null
	 * otherwise, including on any exception.
	 */
	private String uploadFileByServer(String srcPath) {
		String end = "\r\n";
		String twoHyphens = "--";
		String boundary = "******";
		String uploadUrl = ConfigUtil.getString("url") + "/UploadServlet";
		String result = null;
		try {
			URL url = new URL(uploadUrl);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
			httpURLConnection.setRequestProperty("Charset", "UTF-8");
			httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
			dos.writeBytes(twoHyphens + boundary + end);
			// The file name sent is the text after the last "/", e.g. ".../12_fishhead.png"
			// becomes "12_fishhead.png".
			dos.writeBytes("Content-Disposition: form-data; name=\"file\"; fileName=\"" + srcPath.substring((srcPath.lastIndexOf("/") + 1)) + "\"" + end);
			dos.writeBytes(end);

			FileInputStream fis = new FileInputStream(srcPath);
			byte[] buffer = new byte[8192]; // 8k
			int count = 0;
			// Copies the file in chunks of up to 8192 bytes; read returns -1 at end of file.
			while ((count = fis.read(buffer)) != -1) {
				dos.write(buffer, 0, count);
			}
			fis.close();

			dos.writeBytes(end);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);

			// Getting the input stream finishes sending the request and waits for the reply; only
			// its first line is parsed as JSON.
			InputStream is = httpURLConnection.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			result = br.readLine();
			dos.close();
			is.close();
			Log.i(msg, "uploadFileByServer:" + result);
			if (StringUtil.isNotEmpty(result)) {
				JSONObject object = new JSONObject(result);
				if (object != null && object.get("status") != null && "Success".equals(object.getString("status"))) {
					result = object.getString("msg");
				} else {
					result = null;
				}
			} else {
				result = null;
			}
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
    /**
     * ImageUtil may return a cached bitmap at once; otherwise the callback sets the image when
     * loading ends. Until then a placeholder is shown.
     */
    private void loadImage(String url,final ImageView imageView,int defaultId){
    	Bitmap bitmap=imageUtil.loadAsynchronizationImage(url, CommonUtil.Head_Cache_File_Path, new ImageUtil.BitmapCallback() {
			@Override
			public void loadBitmapByFirst(Bitmap bitmap) {
				if(bitmap!=null){
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		if(bitmap!=null){
			imageView.setImageBitmap(bitmap);
		}else{
			boolean isExists=false;
			// The placeholder is cached under the single key "defaultImage", whatever defaultId is
			// passed.
			if(imageUtil.imageCache.containsKey("defaultImage")){
				SoftReference<Bitmap> softReference=imageUtil.imageCache.get("defaultImage");
				// The soft reference can be cleared by the garbage collector, so a present key may
				// still hold no bitmap.
				if(softReference.get()!=null){
					imageView.setImageBitmap(softReference.get());
					isExists=true;
				}
			}
			if(!isExists){
				 Bitmap nowBitmap=BitmapFactory.decodeResource(getResources(),defaultId);
				imageView.setImageBitmap(nowBitmap); 
				// Decodes the resource once and caches it so later calls can reuse the
				// placeholder.
				imageUtil.imageCache.put("defaultImage", new SoftReference<Bitmap>(nowBitmap));;
			}
		}
    }
    private void createAlertDialog() {
        dialog = new Dialog(activity, R.style.custom_dialog);
        LayoutInflater inflater = LayoutInflater.from(activity);
    	View view=inflater.inflate(R.layout.popup_share, null);
        
        //加载布局文件，即dialog样式  
        dialog.addContentView(view, new ViewGroup.LayoutParams(  
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));  
        // Tapping outside the dialog dismisses it, like the cancel button.
        dialog.setCanceledOnTouchOutside(true);
        
        Button cancelButton=(Button)view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();  
            }
        });
        ListView shareList=(ListView)view.findViewById(R.id.share_list);
        // The list must be assigned before the adapter is set, because CustomAdapter reads this
        // field in getCount.
        shareAppInfos=getShareAppList();
        shareAdapter=new CustomAdapter(); 
        shareList.setAdapter(shareAdapter);
        shareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		dialog.dismiss();
        		Intent shareIntent=new Intent(android.content.Intent.ACTION_SEND);
        		AppInfo appInfo=(AppInfo)shareAdapter.getItem(position);
        		// An explicit component sends the text straight to the chosen activity, with no
        		// system chooser.
        		shareIntent.setComponent(new ComponentName(appInfo.getAppPkgName(),appInfo.getAppLauncherClassName()));
        		shareIntent.setType("text/plain");
        		
        		String content="我正在使用Hi钓手机平台；鱼讯钓友不能少，快来同体验：http://www.fishapp.example";
        		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        		// NEW_TASK starts the share activity in its own task.
        		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		activity.startActivity(shareIntent);
        	}
		});
    }
    /**
     * Holds one row's icon and label views so recycled rows skip findViewById.
     */
    private static class CustomHodler {
    	ImageView imageView ;
		TextView textView;
	}
    /**
     * Asks the package manager for activities in the default category that accept ACTION_SEND with
     * text/plain. PERMISSION_GRANTED is 0, so no extra query flags are passed.
     */
    private List<ResolveInfo> getShareApps(Context context) {
		List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("text/plain");
		PackageManager pManager = context.getPackageManager();
		mApps = pManager.queryIntentActivities(intent, PackageManager.PERMISSION_GRANTED);
		return mApps;
	}
    /**
     * Turns each match into an AppInfo, loading label and icon at once. A null query result gives
     * null instead of an empty list.
     */
    private List<AppInfo> getShareAppList(){
    	List<AppInfo> shareAppInfos=new ArrayList<AppInfo>();
    	PackageManager packageManager = activity.getPackageManager();
    	List<ResolveInfo> mApps = getShareApps(activity);
    	if (mApps == null) {
    		shareAppInfos = null;
		} else {
			for (int i = 0; i < mApps.size(); i++) {
				ResolveInfo resolveInfo = mApps.get(i);
				AppInfo appInfo=new AppInfo();
				appInfo.setAppPkgName(resolveInfo.activityInfo.packageName);
				appInfo.setAppLauncherClassName(resolveInfo.activityInfo.name);
				appInfo.setAppName(resolveInfo.loadLabel(packageManager).toString());
				appInfo.setAppIcon(resolveInfo.loadIcon(packageManager));
				shareAppInfos.add(appInfo);
			}
		}
    	return shareAppInfos;
    }
	/**
	 * Package and activity name together form the component that createAlertDialog launches; name
	 * and icon fill the row.
	 */
	private class AppInfo {
		private String appPkgName;
		private String appLauncherClassName;
        private String appName;
        private Drawable appIcon;
        
		public String getAppPkgName() {
			return appPkgName;
		}
		public void setAppPkgName(String appPkgName) {
			this.appPkgName = appPkgName;
		}
		public String getAppLauncherClassName() {
			return appLauncherClassName;
		}
		public void setAppLauncherClassName(String appLauncherClassName) {
			this.appLauncherClassName = appLauncherClassName;
		}
		public String getAppName() {
			return appName;
		}
		public void setAppName(String appName) {
			this.appName = appName;
		}
		public Drawable getAppIcon() {
			return appIcon;
		}
		public void setAppIcon(Drawable appIcon) {
			this.appIcon = appIcon;
		}
	}
    /**
     * Reads the outer shareAppInfos field on each call instead of holding its own list.
     */
    private class CustomAdapter extends BaseAdapter {
    	private LayoutInflater layoutInflater;
    	
    	public CustomAdapter() {
    		super();
    		// The inflater comes from activity, so an adapter can be built only after
    		// onActivityCreated.
    		layoutInflater=(LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return shareAppInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return shareAppInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomHodler hodler = null;
			// A null convertView means a new row; a recycled row reuses the holder stored in its
			// tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.popup_share_item, null);
				hodler = new CustomHodler();
				hodler.imageView = (ImageView) convertView.findViewById(R.id.share_item_icon);
				hodler.textView = (TextView) convertView.findViewById(R.id.share_item_name);
				convertView.setTag(hodler);
			} else {
				hodler = (CustomHodler) convertView.getTag();
			}
			if (shareAppInfos != null && shareAppInfos.size() > 0) {
				AppInfo appInfo = shareAppInfos.get(position); 
				if (appInfo != null) {
					hodler.imageView.setImageDrawable(appInfo.getAppIcon());
					hodler.textView.setText(appInfo.getAppName());
				}
			}
			return convertView;
		}
	}
	/**
	 * Recycles every cached bitmap that is still present and not already recycled, then clears the
	 * cache before the base class finishes destruction.
	 */
	@Override
	public void onDestroy() {
		// 释放imageCache中的Bitmap
		if(imageUtil!=null && imageUtil.imageCache!=null && imageUtil.imageCache.size()>0){
			Log.e(tag, "开始释放Bitmap");
			for (Map.Entry<String, SoftReference<Bitmap>> entry : imageUtil.imageCache.entrySet()) {
				if(entry.getValue()!=null){
					SoftReference<Bitmap> softReference=entry.getValue();
					if(softReference.get()!=null && !softReference.get().isRecycled()){
						softReference.get().recycle();
						Log.e(tag, msg);
					}
				}
			}
			imageUtil.imageCache.clear();
			Log.e(tag, "成功释放Bitmap");
		}
		super.onDestroy();
	}
}
