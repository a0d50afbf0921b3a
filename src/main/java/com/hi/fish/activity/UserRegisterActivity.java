/*
 * Collects a registration form, validates it in the submit listener, then posts it to the server
 * in a BaseThread and closes with RESULT_OK once the server reports success. Views are looked up
 * and wired directly in onCreate, so the submit listener is ready as soon as the layout is set. On
 * success the user data from the reply is written to shared preferences, read back, and put on the
 * application object.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.common.BaseThread;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.SharedPreferencesUtil;
import com.hi.fish.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * Activity - 用户注册
 * 
 * @encoding UTF-8
 */
public class UserRegisterActivity extends BaseActivity {

	private Activity activity = this;
	private CustomApplication application;
	
	/** 用户名 */
	private EditText usernameEditText;

	/** 密码 */
	private EditText passwordEditText;

	/** 确认密码 */
	private EditText confirmEditText;

	/** 姓名 */
	private EditText nameEditText;
	
	/**
	 * Only this radio is read: when checked the sex value sent is "0", otherwise "1", whatever the
	 * other buttons show.
	 */
	private RadioButton femaleRadio;
	/** 提交按钮 */
	private Button submitButton;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "UserRegisterActivity";
		
		
		
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hi_reg);

		// initView must run first because setView attaches the listener to the submitButton field
		// it fills.
		initView();
		setView();
	}

	private void initView() {
		usernameEditText = (EditText) findViewById(R.id.usernameEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		confirmEditText = (EditText) findViewById(R.id.confirmEditText);
		nameEditText = (EditText) findViewById(R.id.nameEditText);
		submitButton = (Button) findViewById(R.id.submitButton);
		femaleRadio = (RadioButton)findViewById(R.id.female);
		
		ImageButton backButton = (ImageButton)findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	
	private void setView(){
		try {
			submitButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Fields are checked top to bottom and the first empty one stops the submit
					// with its own toast.
					if (!StringUtil.isNotEmpty(usernameEditText.getText()
							.toString())) {
						handler.sendToastMessage("请输入登录用户名");
						return;
					}
					if (!StringUtil.isNotEmpty(passwordEditText.getText()
							.toString())) {
						handler.sendToastMessage("请输入登录密码");
						return;
					}
					if (!StringUtil.isNotEmpty(confirmEditText.getText()
							.toString())) {
						handler.sendToastMessage("请输入确认密码");
						return;
					}
					if (!StringUtil.isNotEmpty(nameEditText.getText()
							.toString())) {
						handler.sendToastMessage("请输入您的姓名");
						return;
					}
					String gender = "1";
					if(femaleRadio.isChecked()){
						gender = "0";
					}
					String username = usernameEditText.getText().toString();
					String password = passwordEditText.getText().toString();
					String confirm = confirmEditText.getText().toString();
					String name = nameEditText.getText().toString();
					// The comparison trims both values but the untrimmed password is sent, so "abc
					// " and "abc" pass here and "abc " is what the server gets.
					if(!password.trim().equals(confirm.trim())){
						handler.sendToastMessage("密码不一致");
						return;
					}
					
					// Type 0 is not -1, so register always runs its network check for submits from
					// this form.
					registerByThread(0, username, password,name,gender);
				}
			});
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}

	private void registerByThread(int type,String username,String password,String name,String sex) {
		handler.showProgressDialog("正在注册...", true);
		// params arrive in the order of the trailing arguments, type, username, password, name,
		// sex, and the casts depend on that order.
		BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... params) {
				int type = (Integer)params[0];
				String username = (String)params[1];
				String password = (String)params[2];
				String name = (String)params[3];
				String sex = (String)params[4];
				boolean isRegister =  register(type,username,password,name,sex);
				return isRegister;
			}
		},type,username,password,name,sex);
		
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			public void onPostExecute(Object result) {
				boolean isRegister = (Boolean)result;
				handler.closeProgressDialog();
				if(isRegister){
					setResult(RESULT_OK);
					activity.finish();
				}
			}
		});
		baseThread.start();
	}
	
	private boolean register(int type,String username,String password,String name,String sex) {
		try {
			// A type of -1 skips the connectivity check; any other type returns false with a toast
			// when the network is down.
			if (type != -1) {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return false;
				}
			}

			String result = ConnectUtil.getDataFromServerByPost("WapNews_registerByUser", 
					new String[] { 
							"user.username",
							"user.password",
							"user.name",
							"user.sex" }, new String[] {
							username,
							password,
							name,
							sex
							});

			// A blank reply or one that begins with an HTML doctype is treated as failure before
			// any JSON parsing is tried.
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				handler.sendToastMessage("注册失败");
				return false;
			}
			if (result != null) {
				// Non-JSON text, or a reply with no status key, makes JSONObject throw and ends in
				// the catch below with the generic failure toast.
				JSONObject object = new JSONObject(result);
				if (object != null && object.get("status") != null
						&& "Success".equals(object.getString("status"))) {
					JSONObject jsonObject = object.getJSONObject("msg");
					if(jsonObject != null){
						// Saving then rereading keeps userInfo and the application's map in the
						// form SharedPreferencesUtil returns, not the raw reply.
						SharedPreferencesUtil.saveUserInfo(jsonObject, activity);
						userInfo = SharedPreferencesUtil.getUserInfo(activity);
						application.setUserMap(userInfo);
					}
					handler.sendToastMessage("注册成功");
					return true;
				}else{
					// The server's error text is shown as is; if the reply has no error key,
					// getString throws and the catch shows the generic message.
					handler.sendToastMessage(object.getString("error"));
					return false;
				}
			}
		} catch (Exception e) {
			Log.e(tag, msg + "login", e);
			handler.sendToastMessage("注册失败");
			return false;
		}
		// Reached when there was no reply.
		handler.sendToastMessage("注册失败");
		return false;
	}

	/**
	 * umeng统计APP,调用onResume方法
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(activity);
	}

	/**
	 * umeng统计APP,调用onPause方法
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
