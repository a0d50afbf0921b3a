/*
 * Shows a login form: the view lookups run in a BaseThread background step under a progress
 * dialog, and the button listeners are attached only in that thread's post-execute step, once the
 * fields are filled. Login itself is a second BaseThread job whose Boolean result decides whether
 * the screen closes with RESULT_OK. A successful registration started from here also closes this
 * screen with RESULT_OK, so the caller gets the same result either way.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.common.BaseThread;
import com.hi.fish.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Activity - 用户登录
 * 
 * @encoding UTF-8
 */
public class UserLoginActivity extends BaseActivity {

	/**
	 * Held so anonymous listeners and thread callbacks can reach the activity without qualifying
	 * this.
	 */
	private Activity activity = this;
	private CustomApplication application;
	
	/** 用户名 */
	private EditText usernameEditText;

	/** 密码 */
	private EditText passwordEditText;

	/** 注册按钮 */
	private Button registerButton;

	/** 登录按钮 */
	private Button loginButton;

	private String pageNow = "0";
	private String pageCount = "1";
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "UserLoginActivity";
		
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hi_login);

		handler.showProgressDialog("正在获取信息...", true);
		BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... params) {
				// Only finds views and wires the back button here; setView reads these fields, so
				// it is deferred to the post-execute step below.
				initView();
				return null;
			}
		});
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	private void initView() {
		usernameEditText = (EditText) findViewById(R.id.usernameEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		loginButton = (Button) findViewById(R.id.loginButton);
		registerButton = (Button)findViewById(R.id.registerButton);
		
		ImageButton backButton = (ImageButton)findViewById(R.id.backImageButton);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	
	private void setView(){
		try {
			loginButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Username is checked before password, so with both fields blank only the
					// username toast appears and no thread is started.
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
					String username = usernameEditText.getText().toString();
					String password = passwordEditText.getText().toString();
					loginByThread(0, username, password);
				}
			});
			
			registerButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(activity,
							UserRegisterActivity.class);
					// Request code 0 is what onActivityResult matches to recognize a returning
					// registration screen.
					startActivityForResult(intent, 0);
				}
			});
			
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}

	private void loginByThread(int type,String username,String password) {
		handler.showProgressDialog("正在更新...", true);
		// The trailing arguments arrive as params in the same order, so the casts below must match
		// type, username, password; changing the argument list means changing both places.
		BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... params) {
				int type = (Integer)params[0];
				String username = (String)params[1];
				String password = (String)params[2];
				boolean isLogin = login(type,username,password);
				return isLogin;
			}
		},type,username,password);
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			public void onPostExecute(Object result) {
				boolean isLogin = (Boolean)result;
				handler.closeProgressDialog();
				// On a false result only the dialog is closed and the form stays open for another
				// try.
				if(isLogin){
					setResult(RESULT_OK);
					activity.finish();
				}
			}
		});
		baseThread.start();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply counts; if registration is backed out, this screen stays open.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Example: the register screen finishes with RESULT_OK, this case runs, and login
			// passes RESULT_OK on to its own caller without a separate login.
			case 0:
				setResult(RESULT_OK);
				activity.finish();
				break;
			default:
				break;
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishing without setResult leaves the caller with the default RESULT_CANCELED.
			activity.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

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
