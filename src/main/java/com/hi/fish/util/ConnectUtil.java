/*
 * Builds HTTP connections and exchanges requests with a remote server whose base URLs and endpoint
 * paths come from ConfigUtil properties. requestHttpURLConnectionByNetOrWap opens each connection,
 * going through the system default HTTP proxy when one is set. The GET and POST openers configure
 * that connection, and the getDataFromServerBy methods send the request and return the UTF-8 body
 * for HTTP 200, or null for any other status. Parameters reach the server through buildParams for
 * POST bodies or through appendParams for GET query strings, and both URL-encode the values via
 * encode. Some POST variants add a JSESSIONID cookie read from the "user" shared preferences, or
 * an appkeyword pair taken from CommonUtil.
 */
package com.hi.fish.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.hi.fish.activity.MainActivity;

import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

public class ConnectUtil {
	public final static String TAG = "ConnectUtil";
	/**
     * 打开网络请求通道
     */
    public static HttpURLConnection requestHttpURLConnectionByNetOrWap(String path) throws Exception{
        URL url = new URL(path);
        HttpURLConnection conn = null;
        // A non-null default host means a proxy is configured, so the request goes through it on
        // the matching default port; otherwise the connection is direct.
        String proxyHost = android.net.Proxy.getDefaultHost();
        if(proxyHost != null) { //使用WAP方式接入，进行代理
        	Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
        	conn = (HttpURLConnection) url.openConnection(proxy);
        } else { //使用net方式接入
        	conn = (HttpURLConnection) url.openConnection();
        }
        return conn;
    }
    
    /**
     * 开启get方式请求连接
     */
    public static HttpURLConnection openGETConnection(String path) throws Exception {
    	HttpURLConnection conn = requestHttpURLConnectionByNetOrWap(path);
    	conn.setRequestMethod("GET");
		// Only the connect timeout is set, at 5000 ms; the actual connection is made later, by
		// getResponseCode or getInputStream.
		conn.setConnectTimeout(5000);
		return conn;
    }
    
    /**
     * 开启Post请求连接
     */
    public static HttpURLConnection openPOSTConnection(String path, byte data[]) throws Exception {
    	HttpURLConnection conn = requestHttpURLConnectionByNetOrWap(path);
    	conn.setConnectTimeout(5000);
    	conn.setDoOutput(true);
		conn.setUseCaches(false);
    	conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");  
		conn.setRequestProperty("Charset", "UTF-8"); 
		conn.setRequestProperty("Content-Length", String.valueOf(data.length)); 
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    	// getOutputStream connects and sends the request line and headers, so every
    	// setRequestProperty call above must come before it.
    	DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());  
        outStream.write(data);
        outStream.flush();
		return conn;
    }
    
    /**
     * 开启Post请求连接
     */
    public static HttpURLConnection openPOSTConnection(String path, byte data[], String jsessionId) throws Exception {
    	HttpURLConnection conn = requestHttpURLConnectionByNetOrWap(path);
    	conn.setConnectTimeout(5000);
    	conn.setDoOutput(true);
		conn.setUseCaches(false);
    	conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		// The session id travels only as a cookie named JSESSIONID; the body is sent the same way
		// as in the two-argument overload.
		conn.setRequestProperty("Cookie","JSESSIONID="+jsessionId);
		conn.setRequestProperty("Charset", "UTF-8"); 
		conn.setRequestProperty("Content-Length", String.valueOf(data.length)); 
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    	DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());  
        outStream.write(data);
        outStream.flush();
		return conn;
    }
    
    /**
     * 以get的方式访问服务器，并返回服务器的数据信息
     */
    public static String getDataFromServerByGet(String path) throws Exception {
    	Log.i(TAG, "path:"+path);
    	HttpURLConnection conn = openGETConnection(path);
    	// getResponseCode completes the request; the second call in the if reuses the stored
    	// status rather than sending the request again.
    	Log.i(TAG, "ResponseCode:"+conn.getResponseCode());
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { 
			String result = IOUtil.inputStreamToString(conn.getInputStream(), "UTF-8");
			Log.i(TAG, "result:"+result);
			return result;
		}
		// Any status other than 200 yields null without reading the body, so callers must check
		// for null as well as catch exceptions.
		return null;
    }
    
    /**
     * 以get的方式封装参数访问服务器，并返回服务器的数据信息
     */
    public static String getDataFromServerByGet(String prePath,  String []params, String []paramValues) throws Exception {
    	String path = getRemotePath(prePath);
    	path = appendParams(params, paramValues, path);
    	return getDataFromServerByGet(path);
    }
    
    /**
     * 以Post方式，向远程服务器发送请求，并返回服务器的数据信息
     */
    public static String getDataFromServerByPost(String path, String paramStr, String jsessionId) throws Exception{
    	Log.i(TAG, "path:"+path);
    	Log.i(TAG, "param:"+paramStr);
    	// The body bytes use the platform default charset; the values are already URL-encoded
    	// ASCII, but the parameter names are not encoded.
    	HttpURLConnection conn = openPOSTConnection(path, paramStr.getBytes(), jsessionId);
    	Log.i(TAG, "ResponseCode:"+conn.getResponseCode());
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { 
			String result = IOUtil.inputStreamToString(conn.getInputStream(), "UTF-8");
			Log.i(TAG, "result:"+result);
			return result;
		}
		return null;
    }
    
    /**
     * 以Post方式，向远程服务器发送请求，并返回服务器的数据信息
     */
    public static String getDataFromServerByPost(String path, String paramStr) throws Exception{
    	Log.i(TAG, "path:"+path);
    	Log.i(TAG, "param:"+paramStr);
    	HttpURLConnection conn = openPOSTConnection(path, paramStr.getBytes());
    	Log.i(TAG, "ResponseCode:"+conn.getResponseCode());
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { 
			String result = IOUtil.inputStreamToString(conn.getInputStream(), "UTF-8");
			Log.i(TAG, "result:"+result);
			return result;
		}
		return null;
    }
    
    /**
     * 以POST的方式打开网络连接，并返回该连接的server端返回
     */
    public static String getDataFromServerByPost(String prePath,  String []params, String []paramValues, Context context) throws Exception {
    	String path = getRemotePath(prePath);
    	String paramStr = buildParams(params, paramValues);
    	SharedPreferences s = context.getSharedPreferences("user", Context.MODE_PRIVATE);    
		String jsessionId = s.getString("jsessionid", null);
		// The session id comes from the "user" preferences; when it is missing or blank the method
		// returns null without making any request.
		if(jsessionId != null && !"".equals(jsessionId.trim())) {
			return getDataFromServerByPost(path, paramStr, jsessionId);
		}
    	return null;
    }
    
    /**
     * 以POST的方式打开网络连接，并返回该连接的server端返回
     */
    public static String getDataFromServerByPostByDirectory(String prePath,  String []params, String []paramValues) throws Exception {
    	String path = getRemotePathByDirectory(prePath);
    	String paramStr = buildParams(params, paramValues);
    	return  getDataFromServerByPost(path, paramStr);
    }
    
    /**
     * 以POST的方式打开网络连接，并返回该连接的server端返回
     */
    public static String getDataFromServerByPost(String prePath,  String []params, String []paramValues) throws Exception {
    	String path = getRemotePath(prePath);
    	String []newParams;
    	// Each array is copied into one slot longer and ends with the appkeyword entry, so both
    	// arrays must have equal length for names and values to line up. For example {"page"} and
    	// {"2"} become {"page","appkeyword"} and {"2", APP_KEY_WORD}, giving the body
    	// page=2&appkeyword= followed by the encoded keyword.
    	if(params != null && params.length > 0) {
    		newParams = new String[params.length+1];
    		for(int i=0; i<params.length; i++) {
    			newParams[i] = params[i];
    		}
    		newParams[params.length] = "appkeyword";
    	} else {
    		newParams = new String[]{"appkeyword"};
    	}
    	String []newParamValues;
    	if(paramValues != null && paramValues.length > 0) {
    		newParamValues = new String[paramValues.length+1];
    		for(int i=0; i<paramValues.length; i++) {
    			newParamValues[i] = paramValues[i];
    		}
    		newParamValues[paramValues.length] = CommonUtil.APP_KEY_WORD;
    	} else {
    		newParamValues = new String[]{CommonUtil.APP_KEY_WORD};
    	}
    	String paramStr = buildParams(newParams, newParamValues);
    	return getDataFromServerByPost(path, paramStr);
    }
    
    /**
     * 取得远程数据的路径
     */
    public static String getRemotePath(String key) {
    	// The "url" property is the base, and the value of key is appended as given; a key with no
    	// property appends the text "null", while a missing "url" makes the StringBuilder
    	// constructor throw NullPointerException.
    	StringBuilder requestUrl = new StringBuilder(ConfigUtil.getString("url"));
		requestUrl.append(ConfigUtil.getString(key));
		return requestUrl.toString();
    }
    
    /**
     * 取得远程数据的路径
     */
    public static String getRemotePathByDirectory(String key) {
    	// Same concatenation as getRemotePath, but on the "directory_url" base;
    	// getDataFromServerByPostByDirectory uses it.
    	StringBuilder requestUrl = new StringBuilder(ConfigUtil.getString("directory_url"));
		requestUrl.append(ConfigUtil.getString(key));
		return requestUrl.toString();
    }
    
    /**
     * 组织参数字符串
     */
    public static String buildParams(String []params, String []paramValues) {
    	// Values are URL-encoded as UTF-8, so '&', '=', spaces and Chinese text stay in their pair.
    	// For example, {"a","b"} and {"1","2"} build "&a=1&b=2", and dropping the first '&' gives
    	// "a=1&b=2". If either array is null, the result is "". If paramValues is shorter than
    	// params, an ArrayIndexOutOfBoundsException is thrown.
    	String param = "";
    	if(params != null && paramValues != null )  {
    		for(int i=0; i<params.length; i++) {	 			
    			// Names are inserted unencoded; only the values pass through encode.
    			param += "&"+params[i]+"=";
    			param += encode(paramValues[i]);
    		}
    		param = param.replaceFirst("&", ""); 
    		return param;
    	}
    	return param;
    }
    
    /**
     * URL-encodes a parameter value as UTF-8; null is sent as the text "null", as before.
     */
    private static String encode(String value) {
    	try {
    		return URLEncoder.encode(String.valueOf(value), "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		// Every Java platform must support UTF-8, so this branch is not expected to run.
    		throw new IllegalStateException(e);
    	}
    }

    /**
     * 拼接参数
     */
    public static String appendParams(String []params, String []paramValues, String path) {
    	if(params != null && paramValues != null )  {
    		for(int i=0; i<params.length; i++) {	 			
    			path += "&"+params[i]+"=";
    			path += encode(paramValues[i]);
    		}
    		path = path.replaceFirst("&", "?"); 
    		return path;
    	}
    	return path;
    }
    
    /**
     * 判断网络是否连接
     */
    public static boolean getNetWorkState(Activity activity) {
    	try {
	    	 // Any exception here, including one from a null manager, is reported as no network.
	    	 ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	 NetworkInfo info = manager.getActiveNetworkInfo();
	    	 boolean netStatus = false;
	    	 // With no active network, info is null and the result stays false; otherwise it is
	    	 // isAvailable of the active network.
	    	 if(info != null){
	    		netStatus = manager.getActiveNetworkInfo().isAvailable();
	    	 }
             return netStatus;
    	} catch(Exception e) {
    		return false;
    	}
    	 
    }

    /**
     * 判断是否有网络
     */
    public static boolean netWorkStatus(final Activity activity)   
    {   
        // The return value is decided before the dialog is answered, because show() does not
        // block, so a caller that gets false carries on while the dialog is still up.
        boolean netStatus = false;   
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);   
        NetworkInfo info=connectivityManager.getActiveNetworkInfo();
        if(info!=null){   
        	netStatus = connectivityManager.getActiveNetworkInfo().isAvailable();
        }   
          
        // The dialog is built only when no network is available, and it offers either the settings
        // screen or a return to MainActivity.
        if(!netStatus){  
        	AlertDialog.Builder builder =new AlertDialog.Builder(activity)
            .setTitle("没有可用的网络")  
            .setMessage("是否对网络进行设置？"); 
        	builder.setPositiveButton("是", new DialogInterface.OnClickListener() {   
                public void onClick(DialogInterface dialog, int whichButton) {  
                        	// The explicit component selects the system wireless settings screen.
                        	// A device without that activity gets the standard wireless settings
                        	// action instead.
                        	Intent intent = new Intent("/");   
                        	// 设置ComponentName参数1:packagename参数2:Activity类名   
                        	ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");   
                        	intent.setComponent(comp);   
                        	intent.setAction(Intent.ACTION_VIEW);   
                        	try {
                        		// Request code 0 lets the activity's onActivityResult see when the
                        		// user comes back from settings.
                        		activity.startActivityForResult(intent,0);   
                        	} catch (ActivityNotFoundException e) {
                        		activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),0);
                        	}
                }   
        	}).setNeutralButton("否", new DialogInterface.OnClickListener() {
                        
        		public void onClick(DialogInterface dialog, int whichButton) {
        			dialog.cancel();
        			// Declining closes the dialog, starts MainActivity and finishes the calling
        			// activity, which removes it from the back stack.
        			Intent intent= new Intent(activity, MainActivity.class);
        			activity.startActivity(intent);
        			activity.finish();
                  }  
            }).show(); 
        }   
        return netStatus;
    }  
    
    /**
     *没有弹出框提示的判断是否有网络
     */
    public static boolean netWorkStatusNoToast(final Activity activity)   
    {   
        // Same availability test as netWorkStatus, but without the dialog; unlike getNetWorkState,
        // it does not catch the exception that a null ConnectivityManager throws.
        boolean netStatus = false;   
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);   
        NetworkInfo info=connectivityManager.getActiveNetworkInfo();
        if(info!=null){   
        	netStatus = connectivityManager.getActiveNetworkInfo().isAvailable();
        }   
        return netStatus;
    } 
}
