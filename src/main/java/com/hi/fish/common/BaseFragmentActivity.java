/*
 * FragmentActivity version of the shared base: it builds a CustomHandler at construction and
 * provides login, GET/POST requests and user-info lookup for subclasses. Network helpers return
 * the response string, or null for a blank reply, one starting with <!DOCTYPE, or any exception.
 * login reuses the POST helper, parses the JSON reply and, when the status is "Success", persists
 * the "msg" object, reloads it into userInfo and stores that map in the application. A flag of -1
 * makes login and the helpers skip the connectivity check and stay silent.
 */
package com.hi.fish.common;

import android.app.Activity;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.hi.fish.activity.CustomApplication;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.SharedPreferencesUtil;

import java.util.Map;

import org.json.JSONObject;

public class BaseFragmentActivity extends FragmentActivity {

	/**
	 * Used with msg as the prefix of the error logged from login.
	 */
	protected String tag = BaseFragmentActivity.class.getSimpleName();

	protected String msg = "---------------------";
	
	/**
	 * Bound to the Looper of the constructing thread, so worker threads can use it to show toasts
	 * and dialogs there.
	 */
	public CustomHandler handler;
	
	public Map<String, String> userInfo;
	
	private Activity baseActivity = this;
	
	/**
	 * Optional callback that CustomHandler invokes after its own handling of each message.
	 */
	private CustomBaseHandlerInterface customBaseHandlerInterface;

	public BaseFragmentActivity() {
		// baseActivity has already been initialised to this by its field initializer when this
		// runs.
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
		// Every failure path, including exceptions, leaves this false.
		boolean loginRTN = false;
		try {
			// A flag of -1 skips the network check and every toast in this method.
			if(flag!=BaseHandler.TOAST_MESSAGE){
				boolean netStatus = ConnectUtil.netWorkStatusNoToast(baseActivity);	//判断网络连接情况
				if(!netStatus){
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return false;
				}
			}
			
			// Calls the helper with -1 because connectivity was already checked, or skipped,
			// above.
			String content = getDataStringByPost(BaseHandler.TOAST_MESSAGE, "WapNews_loginByUser", new String[]{"user.username","user.password"}, new String[]{username, password});
			if(content==null){
				loginRTN = false;
				if(flag!=BaseHandler.TOAST_MESSAGE){
					handler.sendToastMessage("登录失败");
				}
			}else{
				JSONObject jsonObject = new JSONObject(content);
				// If "status" is absent, get throws and the catch handles it; if it is not
				// "Success", the server's "error" string is toasted.
				if(jsonObject==null || jsonObject.get("status")==null ||	!"Success".equals(jsonObject.getString("status"))){
					if(flag!=BaseHandler.TOAST_MESSAGE){
						handler.sendToastMessage(jsonObject.getString("error"));
					}
					loginRTN = false;
				}else{
					if(flag!=BaseHandler.TOAST_MESSAGE){
						handler.sendToastMessage("登录成功");
					}
					// Throws when "msg" is absent; the catch then toasts a failure after the
					// success toast and returns false.
					JSONObject userObject = jsonObject.getJSONObject("msg");
					if(userObject!=null){
						//保存用户信息，直接保存在配置文件中，可通过userInfo对象获取用户信息
						SharedPreferencesUtil.saveUserInfo(userObject, baseActivity);
						//获取用户信息
						userInfo = SharedPreferencesUtil.getUserInfo(baseActivity);
						//然后把用户信息添加到application里面
						CustomApplication application = (CustomApplication) baseActivity.getApplication();
						// Puts the reloaded user map on the application for other screens.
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
			// Blank replies, and replies that start with <!DOCTYPE as an HTML page does, are
			// reported as null.
			if(result==null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				result = null;
			}
		} catch (Exception e) {
			// Exceptions are not logged; null is the only signal.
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
			// Applies the same null mapping as the POST helper.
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
		// Swaps in a new handler; dialogs shown by the old one stay tracked there.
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
			// The callback sees every message after the built-in codes have been handled.
			super.handleMessage(msg);
			if(customBaseHandlerInterface!=null){
				customBaseHandlerInterface.customHandleMessage(msg);
			}
		}
		
	}
}
