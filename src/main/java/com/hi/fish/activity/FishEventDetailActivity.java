/*
 * Shows one event whose id arrives as the "id" intent extra. onCreate hides the root layout and
 * shows a progress dialog. A BaseThread then binds the views, posts for the event detail, copies
 * its fields into the event map and, for a logged-in user, asks the server whether that user has
 * already collected or joined the event. After that work, setView fills the widgets and wires the
 * click handlers. The follow, join and collect actions each post on their own BaseThread, and on
 * "Success" bump the matching count in the event map and on screen; the follow action also saves a
 * SharedPreferences flag keyed by tag and event id.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.common.BaseHandler;
import com.hi.fish.common.BaseThread;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.DpiUtil;
import com.hi.fish.util.ImageLoader;
import com.hi.fish.util.ImageUtil;
import com.hi.fish.util.SharedPreferencesUtil;
import com.hi.fish.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on BaseActivity for tag, msg, userInfo and handler. The event map, isExistCollect and
 * isJoin are written on background threads and read later in setView or the click handlers.
 */
public class FishEventDetailActivity extends BaseActivity {

	/**
	 * Alias for this, so the anonymous listeners and callbacks can reach the activity without a
	 * qualified this.
	 */
	private Activity activity = this;
	private CustomApplication application;
	
	private TextView titleTextView;
	private LinearLayout contentLinearLayout;
	
	private TextView monthTextView;
	private TextView dayTextView;
	private TextView stateTextView;
	
	private Button stickButton;
	private Button eliteButton;
	
	private TextView joinCountTextView;
	private TextView assistCountTextView;
	
	private TextView startDateTextView;
	private TextView endDateTextView;
	
	private Button assistButton;
	private Button joinButton;
	private LinearLayout allLinearLayout;
	private LinearLayout imageLinearLayout;
	
	private Button moreButton;
	
	//收藏、关注、评论按钮
	private LinearLayout collectLinearLayout;
	private LinearLayout assist2LinearLayout;
	private LinearLayout commentLinearLayout;
	
	//收藏、关注、评论数量文字
	private TextView collectTextView;
	private TextView assist2TextView;
	private TextView commentTextView;
	
	private TextView userTextView;
	
	//赛事内容
	private Map<String,String> event = new HashMap<String,String>();
	
	/**
	 * Cache for the event-content images; its SoftReference bitmaps are recycled and the map
	 * cleared in onDestroy.
	 */
	private ImageUtil imageUtil = new ImageUtil();
	/**
	 * Cache for the joined-user avatars; onDestroy leaves this one alone.
	 */
	private ImageLoader imageLoader = new ImageLoader();

	/**是否存在收藏*/
	private boolean isExistCollect = false;
	
	/**
	 * Set to true only by isJoin() on a "Success" reply; setView reads it to hide the join button.
	 */
	private boolean isJoin = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Serves as the log tag and also as the prefix of the SharedPreferences follow key, so
		// renaming it makes earlier saved follow flags unreachable.
		this.tag = "FishEventDetailActivity";
		
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hi_event_detail);
		
		userInfo = application.getUserMap();
		
		allLinearLayout = (LinearLayout)findViewById(R.id.allLinearLayout);
		// Stays hidden until setView reaches its last step, so any exception during setup leaves
		// the page blank behind the dismissed dialog.
		allLinearLayout.setVisibility(View.GONE);
		
		handler.showProgressDialog("正在获取数据...", true);
		
		// The order of steps matters here: the views are bound before setView uses them, and
		// initData must fill event before its "id" is read for the two checks. The checks pass -1
		// to skip the network test and ignore their returned messages; only the flags they set are
		// used.
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			public Object doInBackground(Object... params) {
				
				initView();
				
				String result = getDataString(0, getIntent().getStringExtra("id"));
				
				initData(result);
				
				if(userInfo != null && StringUtil.isNotEmpty(userInfo.get("id"))){
					
					String userId = userInfo.get("id");
					
					String eventId = event.get("id");
					
					// The collect type "4" is the same value the collect button later posts, so
					// this check and the save refer to the same kind of record.
					isExistCollect(-1, userId, eventId, "4");
					
					isJoin(-1, userId, eventId);
				}
				
				return null;
			}
		});
		
		// Runs after doInBackground has returned, so event, isExistCollect and isJoin are already
		// filled when setView reads them.
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			public void onPostExecute(Object result) {
				
				setView();
				
				handler.closeProgressDialog();
			}
		});
		
		baseThread.start();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		
		titleTextView = (TextView)findViewById(R.id.titleTextView);
		contentLinearLayout = (LinearLayout)findViewById(R.id.contentLinearLayout);
		
		monthTextView = (TextView)findViewById(R.id.monthTextView);
		dayTextView = (TextView)findViewById(R.id.dayTextView);
		stateTextView = (TextView)findViewById(R.id.stateTextView);
		
		stickButton = (Button)findViewById(R.id.stickButton);
		eliteButton = (Button)findViewById(R.id.eliteButton);
		
		joinCountTextView = (TextView)findViewById(R.id.joinCountTextView);
		assistCountTextView = (TextView)findViewById(R.id.assistCountTextView);
		
		startDateTextView = (TextView)findViewById(R.id.startDateTextView);
		endDateTextView = (TextView)findViewById(R.id.endDateTextView);
		
		joinButton = (Button)findViewById(R.id.joinButton);
		assistButton = (Button)findViewById(R.id.assistButton);
		
		imageLinearLayout = (LinearLayout)findViewById(R.id.imageLinearLayout);
		
		collectLinearLayout = (LinearLayout) findViewById(R.id.collectLinearLayout);
		assist2LinearLayout = (LinearLayout) findViewById(R.id.assist2LinearLayout);
		commentLinearLayout = (LinearLayout) findViewById(R.id.commentLinearLayout);

		collectTextView = (TextView) findViewById(R.id.collectTextView);
		assist2TextView = (TextView) findViewById(R.id.assist2TextView);
		commentTextView = (TextView) findViewById(R.id.commentTextView);
		
		moreButton = (Button)findViewById(R.id.moreButton);
		
		userTextView = (TextView) findViewById(R.id.userTextView);
		
		ImageButton backButton = (ImageButton) findViewById(R.id.backImageButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	
	/**
	 * Every step sits in one try block, so a failure anywhere skips the rest, including the click
	 * wiring and making allLinearLayout visible.
	 */
	private void setView() {
	
		try{
			
			titleTextView.setText(event.get("title"));
			
			// startDate must split on "-" into at least three parts. For example "XXXX-07-15"
			// gives "07月" and "15". A null or shorter value throws, and the catch below ends
			// setView.
			String[] startDates = event.get("startDate").split("-");
			monthTextView.setText(startDates[1]+"月");
			dayTextView.setText(startDates[2]);
			
			stateTextView.setText(event.get("state"));
			titleTextView.setText(event.get("title"));
			joinCountTextView.setText("已参加 "+event.get("joinCount")+" 人");
			
			assistCountTextView.setText("关注 "+event.get("assistCount")+" 人");
			startDateTextView.setText(event.get("startDate"));
			endDateTextView.setText(event.get("endDate"));
			userTextView.setText(event.get("name"));
			
			// Both badges start hidden and are shown only when the matching field is exactly "1".
			stickButton.setVisibility(View.GONE);
			eliteButton.setVisibility(View.GONE);
			
			//1.置顶
			if(event.get("stick") != null && "1".equals(event.get("stick"))){
				stickButton.setVisibility(View.VISIBLE);
			}
			
			//1.精华
			if(event.get("elite") != null && "1".equals(event.get("elite"))){
				eliteButton.setVisibility(View.VISIBLE);
			}
			
			//收藏、关注、评论数量
			collectTextView.setText(event.get("collectCount"));
			assist2TextView.setText(event.get("assistCount"));
			commentTextView.setText(event.get("commentCount"));
			
			// The follow state is kept only on the device under the key tag + "_" + id +
			// "_Praise". It hides the follow button when the stored value is "true".
			String isPraise = SharedPreferencesUtil.getData(tag + "_"
					+ event.get("id") + "_Praise", activity);

			// 如果已关注过，选中关注按钮并隐藏关注按钮
			if (StringUtil.isNotEmpty(isPraise) && "true".equals(isPraise)) {
				assist2LinearLayout.setSelected(true);
				assistButton.setVisibility(View.GONE);
			}
			
			// A click here only posts when no "true" flag is stored; once followed, the click does
			// nothing and shows no message.
			assist2LinearLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					String isPraise = SharedPreferencesUtil.getData(tag + "_"
							+ event.get("id") + "_Praise", activity);

					// 如果未点赞
					if (!StringUtil.isNotEmpty(isPraise) || !"true".equals(isPraise)) {
						// The flag is saved once the server has counted the follow.
						// 增加赞值
						assistByThread(0, event.get("id"));
					}
				}
			});
			
			// Unlike the panel above, this button shows a toast when the event is already
			// followed.
			assistButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					String isPraise = SharedPreferencesUtil.getData(tag + "_"
							+ event.get("id") + "_Praise", activity);

					// 如果点赞过
					if (StringUtil.isNotEmpty(isPraise) && "true".equals(isPraise)) {
						handler.sendToastMessage("已关注过");
					} else {
						// 增加赞值
						assistByThread(0, event.get("id"));
					}
				}
			});
			
			// isExistCollect was set by the server check in onCreate; a failed or skipped check
			// leaves it false.
			if(isExistCollect){
				collectLinearLayout.setSelected(true);
			}
			
			collectLinearLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					
					// After a collect succeeds, isExistCollect becomes true, so later clicks are
					// ignored and no duplicate save is posted.
					if(!isExistCollect){
						
						// The user map is read again because the user may have logged in through
						// the dialog below after the page loaded.
						userInfo = application.getUserMap();
						
						if(userInfo != null && StringUtil.isNotEmpty(userInfo.get("id"))){
							String userId = userInfo.get("id");
							
							String eventId = event.get("id");
							
							String collectType = "4";
							
							saveCollectByThread(0, userId, eventId, collectType);
							
						}else{
							// The dialog's OK path opens the login screen for a result. Nothing
							// here reloads the flags on return, so the user has to tap again.
							handler.setOnAlertDialogButton(new BaseHandler.OnAlertDialogButton() {
								public void onOkClick(View v) {
									handler.closeAlertDialog();
									
									Intent intent = new Intent();
									intent.setClass(activity, UserLoginActivity.class);
									startActivityForResult(intent, 0);
								}
								public void onCancelClick(View v) {
									handler.closeAlertDialog();
								}
							});
							
							handler.showAlertDialog("登录提示", "您尚未登录，是否登录？", "登录", "取消", false);
						}
					}
				}
			});
			
			commentLinearLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					
					String eventId = event.get("id");
					
					Intent intent = new Intent();
					intent.setClass(activity, FishEventCommentActivity.class);
					intent.putExtra("eventId", eventId);
					startActivityForResult(intent, 0);
				}
			});
			
			//下面是设置赛事内容
			String content = event.get("content");
			if(content != null && !"".equals(content.trim())){
				String[] contents = content.split("<customImage>");
				
				if(contents != null && contents.length > 0){
					
					for(int i = 0;i < contents.length;i++){
						
						String nowContent = contents[i];
						
						// A piece counts as an image only when the path prefix is at index 0, so a
						// leading space or newline makes it render as text.
						if(nowContent.indexOf(CommonUtil.Event_Server_File_Path) == 0){
							
							ImageView imageView = new ImageView(activity);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							imageView.setLayoutParams(layoutParams);
							
							String imagePath = nowContent;
							
							if(StringUtil.isNotEmpty(imagePath)){
								// The stored path is relative; the configured "url" base is put in
								// front to make it loadable.
								imagePath = ConfigUtil.getString("url")+imagePath;
							}
							
							loadImage(imagePath, imageView, R.drawable.default_001);
							
							contentLinearLayout.addView(imageView);
						}else{
							
							TextView textView = new TextView(activity);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							textView.setLayoutParams(layoutParams);
							textView.setText(nowContent);
							textView.setTextSize(CommonUtil.Text_Size);
							textView.setLineSpacing(CommonUtil.Text_Line_Spacing,1);
							textView.setTextColor(getResources().getColor(R.color.huise));
							
							// Makes web addresses, emails and phone numbers in the text clickable.
							Linkify.addLinks(textView, Linkify.ALL);
							
							contentLinearLayout.addView(textView);
						}
					}
				}
			}
			
			// joinUserArray holds the JSON array text that initData copied out as a string. A null
			// or malformed value throws here and ends setView.
			JSONArray jsonArray = new JSONArray(event.get("joinUserArray"));
			
			if(jsonArray != null && jsonArray.length() > 0){
				
				// The sizes are raw pixels, because LayoutParams takes pixel values, so avatars
				// appear smaller on dense screens.
				LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(50,50);
				imageParams.setMargins(5,5,5,5);
				
				// Clears the avatars first, so a second setView call does not duplicate them.
				imageLinearLayout.removeAllViews();
				
				//显示参加用户头像
				for(int i = 0;i < jsonArray.length();i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					
					// getString throws when "id", "userId" or "userHeadPath" is missing, which
					// would end setView. An empty "id" only skips that user.
					if(jsonObject != null && StringUtil.isNotEmpty(jsonObject.getString("id"))){
						final ImageView imageView = new ImageView(activity);
						imageView.setLayoutParams(imageParams);
						imageLinearLayout.addView(imageView);
						
						//点击头像跳转到用户详情
						imageView.setTag(jsonObject.getString("userId"));
						imageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								String id = view.getTag().toString();
								
								Intent intent = new Intent();
								intent.setClass(activity, UserDetailShowActivity.class);
								intent.putExtra("userId", id);
								startActivity(intent);
							}
						});
						
						String imagePath = null;
						
						if(StringUtil.isNotEmpty(jsonObject.getString("userHeadPath"))){
							imagePath = ConfigUtil.getString("url")+jsonObject.getString("userHeadPath");
						}
						
						// A null imagePath (no head path) makes loadImageByList go straight to the
						// placeholder avatar.
						loadImageByList(imagePath, imageView, R.drawable.user_logo_null);
					}
				}
			}
			
			//已经参与过
			if(isJoin){
				joinButton.setVisibility(View.GONE);
			}
			//已结束的赛事不能参加
			if("已结束".equals(event.get("state"))){
				joinButton.setVisibility(View.GONE);
			}
			
			joinButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					
					userInfo = application.getUserMap();
					
					if(userInfo != null && StringUtil.isNotEmpty(userInfo.get("id"))){
						
						String eventId = event.get("id");
						String userId = userInfo.get("id");
						
						saveJoinByThread(0, eventId, userId);
					}else{
						handler.setOnAlertDialogButton(new BaseHandler.OnAlertDialogButton() {
							public void onOkClick(View v) {
								handler.closeAlertDialog();
								
								Intent intent = new Intent();
								intent.setClass(activity, UserLoginActivity.class);
								startActivityForResult(intent, 0);
							}
							public void onCancelClick(View v) {
								handler.closeAlertDialog();
							}
						});
						
						handler.showAlertDialog("登录提示", "您尚未登录，是否登录？", "登录", "取消", false);
					}
				}
			});
			
			moreButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					
					String eventId = event.get("id");
					
					Intent intent = new Intent();
					intent.setClass(activity, FishEventJoinUserActivity.class);
					intent.putExtra("eventId", eventId);
					startActivity(intent);
				}
			});
			
			// Reached only if every step above succeeded.
			allLinearLayout.setVisibility(View.VISIBLE);
			
		}catch(Exception e){
			Log.e(tag, msg + "setView", e);
		}
	}
	
	/**
	 * @param type -1 不检查网络   其他值检查网络并提示
	 * @param eventId
	 */
	private String getDataString(int type, String eventId) {
		String data = null;
		
		try{
			//-1 时不检查网络
			if(type != -1){
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				
				if(!netWorkStatus){
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return data;
				}
			}
			
			String result = ConnectUtil.getDataFromServerByPost("WapEvent_findEventDetail", new String[] {"event.id" },
					new String[] { eventId });
			
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}
			
			JSONObject object = new JSONObject(result);
			if (object.get("status") != null
					&& "Success".equals(object.getString("status"))) {
				data = object.getString("msg");
			}
		}catch(Exception e){
			Log.e(tag, msg + "getDataString", e);
		}
		return data;
	}

	/**
	 * Copies a fixed set of keys into event. getString throws on the first missing key, so keys
	 * before it stay stored while the rest are absent, and a toast is shown. A null or empty
	 * result leaves event unchanged, and setView later fails on startDate.
	 */
	private void initData(String result) {
		try{
			
			if(result != null && !"".equals(result)){
				//赛事对象
				JSONObject jsonObject = new JSONObject(result);
				if(jsonObject != null){			
					//********* 赛事Bean内容
					event.put("id", jsonObject.getString("id"));
					event.put("name", jsonObject.getString("name"));
					event.put("title", jsonObject.getString("title"));
					event.put("content", jsonObject.getString("content"));
					event.put("collectCount", jsonObject.getString("collectCount"));
					event.put("assistCount", jsonObject.getString("assistCount"));
					event.put("commentCount", jsonObject.getString("commentCount"));
					event.put("joinCount", jsonObject.getString("joinCount"));
					event.put("stick", jsonObject.getString("stick"));
					event.put("elite", jsonObject.getString("elite"));
					event.put("state", jsonObject.getString("state"));
					event.put("startDate", jsonObject.getString("startDate"));
					event.put("endDate", jsonObject.getString("endDate"));
					event.put("joinUserArray", jsonObject.getString("joinUserArray"));
				}
			}
		}catch(Exception e){
			handler.sendToastMessage("初始化数据失败");
			
			Log.e(tag, msg + "initData", e);
		}
	}
	
	/**
	 * The arguments travel through BaseThread as varargs (type, eventId, userId) and are cast back
	 * by position, so the two lists must stay in the same order.
	 */
	private void saveJoinByThread(int type, String eventId, String userId) {
		handler.showProgressDialog("正在处理...", true);
		
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			public Object doInBackground(Object... params) {
				
				int type = (Integer)params[0];
				
				String eventId = (String)params[1];
				String userId = (String)params[2];
				
				return saveJoin(type, eventId, userId);
			}
		},type, eventId, userId);
		
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			public void onPostExecute(Object result) {
				// This local msg is the returned result and hides the inherited log prefix of the
				// same name inside the callback.
				String msg = (String)result;
				
				handler.closeProgressDialog();
				
				if("Success".equals(msg)){
					
					handler.sendToastMessage("参与成功");
					
					//参加完成后隐藏参加按钮
					joinButton.setVisibility(View.GONE);
					
					//参加人数+1
					int joinCount = Integer.parseInt(event.get("joinCount"));
					event.put("joinCount", Integer.toString(joinCount + 1));
					joinCountTextView.setText("已参加 "+event.get("joinCount")+" 人");
				}else{
					// Any other return is already a user-facing message: a network notice, the
					// server's "error" text or the local failure text.
					handler.sendToastMessage(msg);
				}
			}
		});
		
		baseThread.start();
	}
	
	/**
	 * Returns "Success", a network notice, the server's "error" text or a fixed failure text. The
	 * caller treats only the exact string "Success" as a success.
	 */
	private String saveJoin(int type, String eventId, String userId) {
		
		String message = null;
		
		try {
			if (type != -1) {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);

				if (!netWorkStatus) {
					return "您的网络连接失败,请检查您的网络";
				}
			}

			// Posts eventId and then userId. isJoin() takes the same two values in the opposite
			// parameter order.
			String result = ConnectUtil.getDataFromServerByPost("WapEvent_saveByJoin", new String[] { "event.id", "user.id" },
					new String[] { eventId, userId });

			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				message = "参与失败";
			} else {
				JSONObject object = new JSONObject(result);

				if (object != null && object.get("status") != null
						&& "Success".equals(object.getString("status"))) {
					message = "Success";
				} else {
					message = object.getString("error");
				}
			}
		} catch (Exception e) {
			message = "参与失败";
			
			Log.e(tag, msg + "update", e);
		}
		
		return message;
	}
	
	/**
	 * Same BaseThread pattern as saveJoinByThread, with the arguments ordered (type, eventId).
	 */
	private void assistByThread(int type, String eventId) {
		handler.showProgressDialog("正在提交信息...", true);
		
		BaseThread baseThread = new BaseThread(handler,
				new BaseThread.DoInBackground() {
					public Object doInBackground(Object... params) {

						int type = (Integer) params[0];

						String eventId = (String) params[1];

						return assist(type, eventId);
					}
				}, type, eventId);

		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			public void onPostExecute(Object result) {

				String msg = (String) result;
				
				//关闭进度条
				handler.closeProgressDialog();
				
				if ("Success".equals(msg)) {
					//提示关注成功
					handler.sendToastMessage("关注成功");
					
					//关注值
					int assistCount = Integer.parseInt(event.get("assistCount"));
					event.put("assistCount", Integer.toString(assistCount+1));
					assist2TextView.setText(event.get("assistCount"));
					
					assist2LinearLayout.setSelected(true);
					
					assistButton.setVisibility(View.GONE);
					SharedPreferencesUtil.saveData(tag + "_"
							+ event.get("id") + "_Praise", activity, "true");
					
				} else {
					// 提示信息
					handler.sendToastMessage(msg);
				}
			}
		});
		baseThread.start();
	}
	
	//关注赛事
	private String assist(int type, String eventId) {
		
		String message = null;
		
		try {
			if (type != -1) {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);

				if (!netWorkStatus) {
					return "您的网络连接失败,请检查您的网络";
				}
			}

			String result = ConnectUtil.getDataFromServerByPost("WapEvent_updateByNewsAssist", new String[] { "event.id"},
					new String[] { eventId });

			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				message = "关注失败";
			} else {
				JSONObject object = new JSONObject(result);

				if (object != null && object.get("status") != null
						&& "Success".equals(object.getString("status"))) {
					message = "Success";
				} else {
					message = object.getString("error");
				}
			}
		} catch (Exception e) {
			message = "关注失败";
			
			Log.e(tag, msg + "update", e);
		}
		
		return message;
	}
	
	/**
	 * The arguments are ordered (type, userId, eventId, collectType), unlike saveJoinByThread's
	 * (type, eventId, userId).
	 */
	private void saveCollectByThread(int type, String userId, String eventId, String collectType) {
		handler.showProgressDialog("正在提交评论...", true);
		
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			public Object doInBackground(Object... params) {
				
				int type = (Integer)params[0];
				
				String userId = (String)params[1];
				String eventId = (String)params[2];
				String collectType = (String)params[3];
				
				return saveCollect(type, userId, eventId, collectType);
			}
		},type, userId, eventId, collectType);
		
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			public void onPostExecute(Object result) {
				String msg = (String)result;
				
				handler.closeProgressDialog();
				
				if("Success".equals(msg)){
					handler.sendToastMessage("收藏成功");
					
					//收藏值
					int collectCount = Integer.parseInt(event.get("collectCount"));
					event.put("collectCount", Integer.toString(collectCount+1));

					collectTextView.setText(event.get("collectCount"));
					
					collectLinearLayout.setSelected(true);
					// Setting the flag here makes the collect panel ignore further clicks for the
					// rest of this page's life.
					isExistCollect = true;
				}else{
					handler.sendToastMessage(msg);
				}
			}
		});
		
		baseThread.start();
	}
	
	private String saveCollect(int type, String userId, String eventId, String collectType) {
		
		String message = null;
		
		try {
			if (type != -1) {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);

				if (!netWorkStatus) {
					return "您的网络连接失败,请检查您的网络";
				}
			}

			// The event id is sent in the "collect.newsId" field, with collectType "4" from the
			// caller.
			String result = ConnectUtil.getDataFromServerByPost("WapCollect_saveByCollect", new String[] { "collect.user.id", "collect.type", "collect.newsId"},
					new String[] { userId, collectType, eventId });
			
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				message = "收藏失败";
			} else {
				JSONObject object = new JSONObject(result);

				if (object != null && object.get("status") != null
						&& "Success".equals(object.getString("status"))) {
					message = "Success";
				} else {
					message = object.getString("error");
				}
			}
		} catch (Exception e) {
			message = "收藏失败";
			
			Log.e(tag, msg + "saveCollect", e);
		}
		
		return message;
	}
	
	/**
	 * Called from the background thread in onCreate. Its only useful effect is setting
	 * isExistCollect on a "Success" reply; any other outcome leaves the flag false.
	 */
	private String isExistCollect(int type, String userId, String eventId, String collectType) {
		
		String message = null;
		
		try {
			if (type != -1) {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);

				if (!netWorkStatus) {
					return "您的网络连接失败,请检查您的网络";
				}
			}

			String result = ConnectUtil.getDataFromServerByPost("WapCollect_isExistCollect", new String[] { "collect.user.id", "collect.type", "collect.newsId"},
					new String[] { userId, collectType, eventId });
			
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				message = "收藏失败";
			} else {
				JSONObject object = new JSONObject(result);

				if (object != null && object.get("status") != null
						&& "Success".equals(object.getString("status"))) {
					isExistCollect = true;
					message = "Success";
				} else {
					message = object.getString("error");
				}
			}
		} catch (Exception e) {
			message = "收藏失败";
			
			Log.e(tag, msg + "saveCollect", e);
		}
		
		return message;
	}
	
	/**
	 * Mirrors isExistCollect: a "Success" reply sets isJoin, and the returned text is ignored by
	 * onCreate. Its parameters are (userId, eventId), the reverse of saveJoin.
	 */
	private String isJoin(int type, String userId, String eventId) {
		
		String message = null;
		
		try {
			if (type != -1) {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);

				if (!netWorkStatus) {
					return "您的网络连接失败,请检查您的网络";
				}
			}

			String result = ConnectUtil.getDataFromServerByPost("WapEvent_isJoin", new String[] { "user.id", "event.id"},
					new String[] {userId, eventId });
			
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				message = "参加失败";
			} else {
				JSONObject object = new JSONObject(result);

				if (object != null && object.get("status") != null
						&& "Success".equals(object.getString("status"))) {
					isJoin = true;
					message = "Success";
				} else {
					message = object.getString("error");
				}
			}
		} catch (Exception e) {
			message = "参加失败";
			
			Log.e(tag, msg + "saveCollect", e);
		}
		
		return message;
	}
	
	/**
	 * 异步加载图片
	 */
	private void loadImageByList(String url, final ImageView imageView, final int defaultId){
		boolean isExists = false;
		
		if(url != null && !"".equals(url.trim())){
			Bitmap bitmap = imageLoader.loadImage(url, CommonUtil.News_Cache_File_Path, new ImageLoader.BitmapCallback() {
				public void loadBitmapByFirst(Bitmap bitmap) {
					if(bitmap != null){
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
			}else{
				//从缓存中获取
				bitmap = imageLoader.getBitmapFromCache("defaultImage"+defaultId);
				if(bitmap != null){
					imageView.setImageBitmap(bitmap);
					isExists = true;
				}
				
				//通过默认获得
				if(!isExists){
					bitmap = BitmapFactory.decodeResource(getResources(), defaultId);
					imageView.setImageBitmap(bitmap);
					
					//加入到缓存中
					imageLoader.addImage2Cache("defaultImage"+defaultId, bitmap);
				}
			}		
		}else{
			//从缓存中获取
			Bitmap bitmap = imageLoader.getBitmapFromCache("defaultImage"+defaultId);
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
				isExists = true;
			}
			
			//通过默认获得
			if(!isExists){
				bitmap = BitmapFactory.decodeResource(getResources(), defaultId);
				imageView.setImageBitmap(bitmap);
				
				//加入到缓存中
				imageLoader.addImage2Cache("defaultImage"+defaultId, bitmap);
			}
		}
	}
	
	/**
	 * 设置imageView
	 */
	private void setImageViewByBitmap(ImageView imageView, Bitmap bitmap){
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		
		int height = DpiUtil.getHeightByNews(activity, bitmapWidth, bitmapHeight);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
		layoutParams.gravity = Gravity.CENTER;
		imageView.setLayoutParams(layoutParams);
		
		imageView.setImageBitmap(bitmap);
	}
	
	/***
	* 异步加载图片
	*/
	private void loadImage(String url,final ImageView imageView, final int defaultId){

		// Same pattern as loadImageByList, but using imageUtil, whose cache is a map of
		// SoftReferences that onDestroy later recycles.
		Bitmap bitmap = imageUtil.loadAsynchronizationImage(url, CommonUtil.Event_Cache_File_Path, new ImageUtil.BitmapCallback() {
			public void loadBitmapByFirst(Bitmap bitmap) {
				
				if(bitmap != null){
					setImageViewByBitmap(imageView, bitmap);
				}
			}
		});
		
		if(bitmap != null){

			setImageViewByBitmap(imageView, bitmap);
		}else{

			boolean isExists = false;
			
			//从缓存中获取
			if(imageUtil.imageCache.containsKey("defaultImage"+defaultId)){
				SoftReference<Bitmap> softReference = imageUtil.imageCache.get("defaultImage"+defaultId);
				// The placeholder may have been reclaimed by the garbage collector; in that case
				// it is decoded again and the cache entry replaced.
				if(softReference.get() != null){
					setImageViewByBitmap(imageView, softReference.get());
					isExists = true;
				}
			}
			
			//通过默认获得
			if(!isExists){
				Bitmap nowBitmap = BitmapFactory.decodeResource(getResources(), defaultId);
				setImageViewByBitmap(imageView, nowBitmap);
				imageUtil.imageCache.put("defaultImage"+defaultId, new SoftReference<Bitmap>(nowBitmap));
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// 释放BITMAP
		if(imageUtil != null && imageUtil.imageCache != null && imageUtil.imageCache.size() > 0){
			
			Log.e(tag, "开始释放Bitmap");
			
			Set<Entry<String,SoftReference<Bitmap>>> entrySet = imageUtil.imageCache.entrySet();
			
			Iterator<Entry<String,SoftReference<Bitmap>>> iterator = entrySet.iterator();
			
			while(iterator.hasNext()){
				Entry<String,SoftReference<Bitmap>> entry = iterator.next();
				
				if(entry.getValue() != null){
					SoftReference<Bitmap> softReference = entry.getValue();
					
					// The isRecycled check stops a bitmap that is reachable under two keys from
					// being recycled twice.
					if(softReference.get() != null && !softReference.get().isRecycled()){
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key just finishes the activity and returns true, so the default handling does
		// not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity.finish();
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent records the resume and pause of each page, so the two calls must
		// stay paired.
		MobclickAgent.onResume(activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
