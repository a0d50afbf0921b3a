/*
 * Base activity that gives subclasses a message handler for toasts and dialogs, a login call,
 * GET/POST helpers that return a response string or null, and access to the saved user info. login
 * checks the network first unless flag is -1, posts the form through getDataStringByPost and
 * parses the JSON reply. On success it stores the user object through SharedPreferencesUtil, reads
 * it back into userInfo and hands the same map to the application. Every user-facing notice is
 * sent through handler, so these methods can run on a worker thread and the toast still shows on
 * the thread that built the handler.
 */
package com.hi.fish.common;

import android.app.Activity;
import android.os.Message;
import android.util.Log;

import com.hi.fish.activity.CustomApplication;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.SharedPreferencesUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * 基类activity
 * 	该基类有以下功能：
 * 	1、提供handler类
 * 	2、提供身份信息userInfo，结合静态类SharedPreferencesUtil使用
 *  3、提供内部接口和内部类：
 *  	CustomBaseHandlerInterface（自定义消息接口），在BaseHandler的handleMessage处理之后处理自定义消息
 *  	CustomHandler（继承公共的BaseHandler），提供如下功能方法：
 *  		sendToastMessage：发送吐丝信息
 *  		showProgressDialog：显示进度框
 *  		closeProgressDialog：关闭进度框
 *  		showAlertDialog：显示提示框
 *  		closeAlertDialog：关闭提示框
 *  4、提供网络请求方法：
 *  	getDataStringByGet：以url请求方式请求获取字符串信息
 *  	getDataStringByPost：以表单请求方式请求获取字符串信息
 *  	login：根据用户名和密码登陆，登陆成功则保存身份信息，通过userInfo属性获取用户信息
 *  	isLoginPast：登陆是不是已经过期
 *  5、提供获取保存用户身份信息方法，将用户登陆信息保存在xml中
 *  	getUserInfoBySharedPreferences：从xml中获取保存的身份信息
 * 
 */
public class BaseActivity extends Activity {

	/**
	 * Log tag; msg is joined to the method name as the prefix of the error logged when login
	 * throws.
	 */
	protected String tag = BaseActivity.class.getSimpleName();

	protected String msg = "---------------------";
	
	/**
	 * Created in the constructor, so it is bound to the Looper of the thread that constructs the
	 * activity, and messages sent from worker threads are handled there.
	 */
	public CustomHandler handler;
	
	public Map<String, String> userInfo;
	
	private Activity baseActivity = this;
	
	/**
	 * Read by CustomHandler on every message; while null, messages get only the base toast and
	 * dialog handling.
	 */
	private CustomBaseHandlerInterface customBaseHandlerInterface;
	
	public BaseActivity() {
		// Field initializers run before the constructor body, so baseActivity already equals this
		// here.
		handler = new CustomHandler(baseActivity);
	}
	
	/**
	 * 提供子类使用的登陆功能
	 * 	自动保存登陆信息，通过userInfo可直接获取用户信息
	 * @param flag 为-1时不检查网络连接，也不发送提示消息
	 * @param username	用户名，字符串形式
	 * @param password	密码字符串形式
	 * @return
	 */
	protected boolean login(int flag, String username, String password){
		// Stays false on every failure path, including any exception caught below.
		boolean loginRTN = false;
		try {
			// A flag of -1 suppresses both the network check and all toasts, so a silent login
			// reports only through its return value.
			if(flag!=BaseHandler.TOAST_MESSAGE){
				boolean netStatus = ConnectUtil.netWorkStatusNoToast(baseActivity);	//判断网络连接情况
				if(!netStatus){
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return false;
				}
			}
			
			// Passes -1 so getDataStringByPost skips its own network check, which was already done
			// above or was deliberately skipped.
			String content = getDataStringByPost(BaseHandler.TOAST_MESSAGE, "WapNews_loginByUser", new String[]{"user.username","user.password"}, new String[]{username, password});
			if(content==null){
				loginRTN = false;
				if(flag!=BaseHandler.TOAST_MESSAGE){
					handler.sendToastMessage("登录失败");
				}
			}else{
				JSONObject jsonObject = new JSONObject(content);
				// org.json's get throws when "status" is absent, so that case goes to the catch;
				// any status other than "Success" toasts the server's "error" text.
				if(jsonObject==null || jsonObject.get("status")==null ||	!"Success".equals(jsonObject.getString("status"))){
					if(flag!=BaseHandler.TOAST_MESSAGE){
						handler.sendToastMessage(jsonObject.getString("error"));
					}
					loginRTN = false;
				}else{
					if(flag!=BaseHandler.TOAST_MESSAGE){
						handler.sendToastMessage("登录成功");
					}
					// getJSONObject also throws if "msg" is missing, and the catch then returns
					// false even though the success toast was already sent.
					JSONObject userObject = jsonObject.getJSONObject("msg");
					if(userObject!=null){
						//保存用户信息，直接保存在配置文件中，可通过userInfo对象获取用户信息
						SharedPreferencesUtil.saveUserInfo(userObject, baseActivity);
						//获取用户信息
						userInfo = SharedPreferencesUtil.getUserInfo(baseActivity);
						//然后把用户信息添加到application里面
						CustomApplication application = (CustomApplication) baseActivity.getApplication();
						// The same map is put in the application so other screens can read the
						// logged-in user.
						application.setUserMap(userInfo);
					}
					loginRTN = true;
				}
			}
		} catch (Exception e) {
			if(flag!=BaseHandler.TOAST_MESSAGE){
				handler.sendToastMessage("登录失败");
			}
			Log.e(tag, msg+"login", e);
		}
		
		return loginRTN;
	}
	
	/**
	 * 判断用户登陆信息是否过期
	 * @return
	 */
	public boolean isLoginPast(){
		return SharedPreferencesUtil.judgeLoginPast(baseActivity);
	}
	/**
	 * 根据post方式，提交请求
	 * @param path
	 * @param field
	 * @param value
	 * @return
	 */
	protected String getDataStringByPost(int flag, String path, String[] field, String[] value) {
		String result = null;
		try {
			if(flag!=BaseHandler.TOAST_MESSAGE){
				boolean netStatus = ConnectUtil.netWorkStatusNoToast(baseActivity);	//判断网络连接情况
				if(!netStatus){
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return result;
				}
			}
			result = ConnectUtil.getDataFromServerByPost(path,field,value);
			// A blank reply, or one beginning with <!DOCTYPE as an HTML page does, becomes null,
			// so callers test only for null.
			if(result==null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				result = null;
			}
		} catch (Exception e) {
			// Exceptions are swallowed without logging; the caller sees only null.
			result = null;
		}
		return result;
	}
	/**
	 * 根据get方式，提交请求
	 * @param path
	 * @param field
	 * @param value
	 * @return
	 */
	protected String getDataStringByGet(int flag, String path, String[] field, String[] value) {
		String result = null;
		try {
			if(flag!=BaseHandler.TOAST_MESSAGE){
				boolean netStatus = ConnectUtil.netWorkStatusNoToast(baseActivity);	//判断网络连接情况
				if(!netStatus){
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return result;
				}
			}
			result = ConnectUtil.getDataFromServerByGet(path,field,value);
			// Same filtering as the POST variant: blank or <!DOCTYPE replies become null.
			if(result==null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				result = null;
			}
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	/**
	 * 获取用户信息
	 * 	从xml中获取用户信息，并返回
	 * @return
	 */
	public Map<String, String> getUserInfoBySharedPreferences(){
		return SharedPreferencesUtil.getUserInfo(baseActivity);
	}
	/**
	 * 在子类创建handler时用
	 * @param baseActivity
	 */
	public void initCustomHandler(Activity baseActivity){
		// Replaces the handler; a dialog opened through the old handler is tracked only by that
		// instance, so closing through the new one does not dismiss it.
		handler = new CustomHandler(baseActivity);
	}
	
	/******************************************************** 以下为实例内部接口 *********************************************************************************/
	/**
	 * 该内部接口，用于自定义消息提示
	 */
	public interface CustomBaseHandlerInterface{
		public void customHandleMessage(Message msg);
	}
	/**
	 * 供子类在创建handler时，重写handleMessage方法用
	 * @param customBaseHandlerInterface
	 */
	public void setCustomBaseHandlerInterface(CustomBaseHandlerInterface customBaseHandlerInterface){
		this.customBaseHandlerInterface = customBaseHandlerInterface;
	}
	
	/**
	 * 
	 * <br>类说明：自定义消息处理handler
	 */
	public class CustomHandler extends BaseHandler{
		
		public CustomHandler(Activity baseActivity){
			super(baseActivity);
		}
		
		public void handleMessage(Message msg) {
			// The built-in message codes are handled first, then every message, built-in or not,
			// is also passed to the subclass callback if one is set.
			super.handleMessage(msg);
			if(customBaseHandlerInterface!=null){
				customBaseHandlerInterface.customHandleMessage(msg);
			}
		}
		
	}
	
	
}
