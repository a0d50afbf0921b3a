/*
 * Fragment counterpart of the base activity: it offers the same login, GET/POST and user-info
 * helpers, plus a handler for toasts and dialogs. Unlike the activity versions, the host activity
 * and the handler are only assigned in onActivityCreated, so every helper that uses them must be
 * called after that callback. login checks connectivity unless flag is -1, posts the credentials
 * and, on a "Success" reply, saves the user through SharedPreferencesUtil and shares the map with
 * the application.
 */
package com.hi.fish.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.hi.fish.activity.CustomApplication;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.SharedPreferencesUtil;

import java.util.Map;

import org.json.JSONObject;

public class BaseFragment extends Fragment {

	/**
	 * Tag for the error logged when login throws.
	 */
	protected String tag = BaseFragmentActivity.class.getSimpleName();

	protected String msg = "---------------------";
	
	public CustomHandler handler;
	
	public Map<String, String> userInfo;
	
	/**
	 * Null until onActivityCreated; the network check, preference access and application lookup
	 * all depend on it.
	 */
	private Activity baseActivity;
	
	/**
	 * Consulted by CustomHandler each time a message arrives; null leaves only the base handling.
	 */
	private CustomBaseHandlerInterface customBaseHandlerInterface;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		// The fragment is attached by now, so getActivity returns the host that the handler and
		// the preference calls use.
		baseActivity = this.getActivity();
		// Built here rather than in a constructor, so handler is null before onActivityCreated and
		// any earlier toast would fail.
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
		// Returned as false unless the reply status is "Success".
		boolean loginRTN = false;
		try {
			// With flag -1 neither the connectivity test nor any toast happens.
			if(flag!=BaseHandler.TOAST_MESSAGE){
				boolean netStatus = ConnectUtil.netWorkStatusNoToast(baseActivity);	//判断网络连接情况
				if(!netStatus){
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return false;
				}
			}
			
			// The inner request is given -1 so connectivity is not checked a second time.
			String content = getDataStringByPost(BaseHandler.TOAST_MESSAGE, "WapNews_loginByUser", new String[]{"user.username","user.password"}, new String[]{username, password});
			if(content==null){
				loginRTN = false;
				if(flag!=BaseHandler.TOAST_MESSAGE){
					handler.sendToastMessage("登录失败");
				}
			}else{
				JSONObject jsonObject = new JSONObject(content);
				// A missing "status" key makes org.json throw, which lands in the catch and
				// returns false; a different status toasts the "error" field.
				if(jsonObject==null || jsonObject.get("status")==null ||	!"Success".equals(jsonObject.getString("status"))){
					if(flag!=BaseHandler.TOAST_MESSAGE){
						handler.sendToastMessage(jsonObject.getString("error"));
					}
					loginRTN = false;
				}else{
					if(flag!=BaseHandler.TOAST_MESSAGE){
						handler.sendToastMessage("登录成功");
					}
					JSONObject userObject = jsonObject.getJSONObject("msg");
					if(userObject!=null){
						//保存用户信息，直接保存在配置文件中，可通过userInfo对象获取用户信息
						SharedPreferencesUtil.saveUserInfo(userObject, baseActivity);
						//获取用户信息
						userInfo = SharedPreferencesUtil.getUserInfo(baseActivity);
						//然后把用户信息添加到application里面
						CustomApplication application = (CustomApplication) baseActivity.getApplication();
						// Shares the freshly read user map with the application object.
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
			// For example a reply of "  " or one starting with "<!DOCTYPE html>" is returned as
			// null.
			if(result==null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				result = null;
			}
		} catch (Exception e) {
			// Any exception yields null, and nothing is logged.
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
			// Same null mapping for blank and <!DOCTYPE replies as in the POST helper.
			if(result==null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				result = null;
			}
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	public Map<String, String> getUserInfoBySharedPreferences(){
		return SharedPreferencesUtil.getUserInfo(baseActivity);
	}
	/**
	 * 在子类创建handler时用
	 * @param baseActivity
	 */
	public void initCustomHandler(Activity baseActivity){
		// The previous handler keeps its own dialog references; after replacing it, those dialogs
		// can only be closed through the old instance.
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
			// Base codes are processed before the optional subclass callback sees the same
			// message.
			super.handleMessage(msg);
			if(customBaseHandlerInterface!=null){
				customBaseHandlerInterface.customHandleMessage(msg);
			}
		}
		
	}
}
