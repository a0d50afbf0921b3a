/*
 * Drives an about screen with three tabbed panels (about, contact, feedback), a version check and
 * a feedback form. The tab buttons all route through selectstate, which keeps one button selected
 * and one panel visible. The update button runs loadData through a BaseThread: loadData reads the
 * installed version code, asks the server for the latest one, stores both in fields and posts the
 * update dialog when the server's is higher. The post-execute callback then reads the same fields
 * to choose its toast. The send button runs save the same way and shows either a success toast or
 * the message save returns.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.common.BaseThread;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.common.Log;

import org.json.JSONObject;

public class FishAboutActivity extends BaseActivity{
	private Activity activity = this;
	private ImageButton leftImageButton;
	private Button updateButton,button_about,button_contact,button_feedback,sendButton;
	private LinearLayout LinearLayout_about,LinearLayout_contact,LinearLayout_fackback,categoryLinearLayout;
	private EditText contentEditText;
	/**
	 * Download address that loadData builds from the configured base plus the server's path and
	 * that is passed to DownloadActivity; it stays null if no check has set it.
	 */
	private String apkUrl;
	/**
	 * Both stay 0 until loadData runs; loadData writes them and the update callback reads them
	 * afterward, so the comparison there reflects the latest check.
	 */
	private int lastVersion = 0;
	private int versionCode = 0;
	private CustomApplication application; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "FishAboutActivity";
		application = (CustomApplication)activity.getApplication();
		application.addActivity(activity);
		// Requesting the no-title feature has to come before setContentView, which Android
		// requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hi_about);
		// initview wires the tabs and makes the about panel the one shown first.
		initview();
		userInfo = application.getUserMap();
		leftImageButton = (ImageButton)findViewById(R.id.leftImageButton);
		leftImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		updateButton=(Button)findViewById(R.id.button_updata);
		updateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.showProgressDialog("正在检查版本...",true);
				BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
					@Override
					public Object doInBackground(Object... params) {
						return loadData();
					}
				});
				baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
					@Override
					public void onPostExecute(Object result) {
						handler.closeProgressDialog();
						// When a newer version exists, loadData has already posted the update
						// dialog, so this callback reports a failed check or the no-update case.
						boolean isUpdate = versionCode < lastVersion;
						// Boolean.TRUE.equals treats a null or false result alike, so any failed
						// check shows the failure toast. Example: installed 5 and server 7 give
						// true with isUpdate set, so no toast appears because the dialog is
						// already posted; installed 5 and server 5 give the up-to-date toast.
						if(!Boolean.TRUE.equals(result)){
							handler.sendToastMessage("检查版本失败");
						}else if(!isUpdate){
							handler.sendToastMessage("当前已是最新版本");
						}
					}
				});
				baseThread.start();
			}
		});
	}
	private void initview() {
		button_about = (Button) findViewById(R.id.button_about);
		button_contact = (Button) findViewById(R.id.button_contact);
		button_feedback = (Button) findViewById(R.id.button_feedback);
		sendButton = (Button) findViewById(R.id.sendButton);
		LinearLayout_about = (LinearLayout)findViewById(R.id.LinearLayout_about);
		LinearLayout_contact = (LinearLayout)findViewById(R.id.LinearLayout_contact);
		LinearLayout_fackback = (LinearLayout)findViewById(R.id.LinearLayout_fackback);
		categoryLinearLayout = (LinearLayout)findViewById(R.id.categoryLinearLayout);
		contentEditText = (EditText) findViewById(R.id.contentEditText);
		selectstate(R.id.button_about);
		button_about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectstate(R.id.button_about);
			}
		});
		button_contact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectstate(R.id.button_contact);
			}
		});
		button_feedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectstate(R.id.button_feedback);
			}
		});
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an exactly empty string is rejected; text made only of spaces is still
				// sent.
				if(contentEditText.getText().toString().equals("")){
					handler.sendToastMessage("请填写反馈信息，谢谢您的支持啊！");
					return;
				}
				  // Type 0 makes save check the network before posting.
				  saveByThread(0,contentEditText.getText().toString());		
			}
		});
	}
	/**
	 * Sets the selected state on the three tab buttons and shows only the matching panel; an id
	 * that matches no case changes nothing.
	 */
	private void selectstate(int id) {
		switch (id) {
		case R.id.button_about:
			button_about.setSelected(true);
			button_contact.setSelected(false);
			button_feedback.setSelected(false);
			LinearLayout_about.setVisibility(View.VISIBLE);
			LinearLayout_contact.setVisibility(View.GONE);
			LinearLayout_fackback.setVisibility(View.GONE);
			break;
		case R.id.button_contact:
			button_about.setSelected(false);
			button_contact.setSelected(true);
			button_feedback.setSelected(false);
			LinearLayout_about.setVisibility(View.GONE);
			LinearLayout_contact.setVisibility(View.VISIBLE);
			LinearLayout_fackback.setVisibility(View.GONE);
			break;
		case R.id.button_feedback:
			button_about.setSelected(false);
			button_contact.setSelected(false);
			button_feedback.setSelected(true);
			LinearLayout_about.setVisibility(View.GONE);
			LinearLayout_contact.setVisibility(View.GONE);
			LinearLayout_fackback.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	private boolean loadData() {
		try {
			// The installed version code is read first, so it is set even when the network check
			// below fails.
			versionCode = getPackageManager().getPackageInfo(CommonUtil.PACKAGE_NAME, 0).versionCode;
			boolean netState = ConnectUtil.getNetWorkState(activity);
			if (netState) {
				String result = ConnectUtil.getDataFromServerByPost("WapVersion_findVersionById",
						new String[] { "version.id"},
						new String[] { CommonUtil.APPLICATION_DATA_ID });
				JSONObject jo = new JSONObject(result);
				if (jo != null) {
					if (jo.get("url") != null
							&& !"".equals(jo.getString("url").trim())) {
						// A blank url leaves apkUrl unchanged.
						apkUrl = ConfigUtil.getString("url")+ jo.getString("url");
					}
					if (jo.get("version") != null) {
						// The version arrives as a string and is parsed; a non-numeric value
						// throws into the catch, so the method returns false.
						lastVersion = Integer.parseInt(jo.getString("version"));
						boolean isUpdate = versionCode < lastVersion;
						if (isUpdate) {
							// The dialog is posted through the handler rather than built here, and
							// the method still returns true, so the callback shows no toast for
							// this case.
							handler.post(new Runnable() {
								@Override
								public void run() {
									showUpdateDialog();
								}
							});
						}
					}
				}
				// True means the server answered and its reply was parsed, whether or not an
				// update exists.
				return true;
			} else {
				// With no network, netWorkStatus is called on the activity and control falls
				// through to return false.
				ConnectUtil.netWorkStatus(activity);
			}
		} catch (Exception e) {
			Log.e(tag, msg + "loadData", e);
		}
		return false;
	}
	private void showUpdateDialog() {
		// The dialog cannot be cancelled, so the user must pick a button; confirming opens
		// DownloadActivity with the current apkUrl.
		new AlertDialog.Builder(this).setTitle("应用更新").setCancelable(false)
				.setMessage("发现最新的版本，是否更新?").setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int i) {
								Intent intent = new Intent(activity,
										DownloadActivity.class);
								intent.putExtra("apkUrl", apkUrl);
								startActivity(intent);
								dialogInterface.cancel();
							}
						}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new Thread(new Runnable() {
									public void run() {
									}
								}).start();
								dialog.cancel();
							}
						}).show();
	}
	/**
	 * Passes type and content as BaseThread params; doInBackground unpacks them by position, so
	 * their order here must match.
	 */
	private void saveByThread(final int type,final String content) {
		handler.showProgressDialog("正在提交您的意见...",true);
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... params) {
				int type = (Integer)params[0];
				String content = (String)params[1];
				return save(type, content);
			}
		},type,content);
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				String msg = (String)result;
				handler.closeProgressDialog();
				// save returns either the literal Success or a message fit to show, so any other
				// value is toasted as is; on success the input field is cleared.
				if("Success".equals(msg)){
					handler.sendToastMessage("提交成功");
					contentEditText.setText("");
				}else{
					handler.sendToastMessage(msg);
				}
			}
		});
		baseThread.start();
	}
	private String save(int type,String content) {
		String msg = "";
		try {
			// Any type other than -1 checks connectivity first and returns the network message
			// without posting.
			if(type != -1){
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					msg = "您的网络连接失败,请检查您的网络";
					return msg;
				}
			}
			String jsonRequestString = ConnectUtil.getDataFromServerByPost(
					"WapFeedback_save", 
					new String[] { "feedback.content"},
					new String[] { content });
			// A null, blank or HTML page reply counts as failure rather than being parsed as JSON.
			if (jsonRequestString == null || "".equals(jsonRequestString.trim())
					|| jsonRequestString.trim().startsWith("<!DOCTYPE")) {
				msg = "提交失败";
			}
			else {
				JSONObject jsonObject = new JSONObject(jsonRequestString);
				// A status other than Success takes the server's error field as the message to
				// show.
				if (jsonObject == null || jsonObject.get("status") == null
						|| !"Success".equals(jsonObject.getString("status"))) {
					msg = jsonObject.getString("error");
				} else {
					msg = "Success";
				}
			}
		} catch (Exception e) {
			// Any exception, including a missing error field, yields the generic failure message.
			msg = "提交失败";
			Log.e(tag, this.msg + "saveCollect", e);
			return msg;
		}
		return msg;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed after the activity finishes.
		boolean flag = true;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			activity.finish();
			break;
		default:
			// Other keys keep the default handling.
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent is told of each resume and each pause, so its session timing follows
		// this screen.
		MobclickAgent.onResume(activity);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
