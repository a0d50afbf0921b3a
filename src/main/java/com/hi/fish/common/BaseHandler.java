/*
 * Handler that turns five negative message codes into UI actions on its own thread: a toast,
 * showing or closing a progress dialog, and showing or closing a two-button alert. The public send
 * methods pack their arguments into the message Bundle and post it, so they can be called from any
 * thread, and handleMessage unpacks them where the handler's Looper runs. Each handler instance
 * keeps at most one progress dialog and one alert reference, and the close codes dismiss only the
 * ones it holds. Alert button clicks are forwarded to an OnAlertDialogButton listener.
 */
package com.hi.fish.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.hi.fish.activity.R;

public class BaseHandler extends Handler {
	
	/**
	 * Also used as the flag value -1 by the login and request helpers to mean no network check and
	 * no toasts.
	 */
	public static final int TOAST_MESSAGE = -1;
	public static final int SHOW_PROGRESS_DIALOG = -2;
	public static final int CLOSE_PROGRESS_DIALOG = -3;
	public static final int SHOW_ALERT_DIALOG = -4;
	public static final int CLOSE_ALERT_DIALOG = -5;
	
	private Context context;
	/**
	 * The progress dialog most recently shown; a second show overwrites this reference, so a close
	 * dismisses only the latest one.
	 */
	private Dialog dialog;
	/**
	 * Latest alert dialog; it follows the same single-reference rule as the progress dialog.
	 */
	private Dialog alertDialog;
	/**
	 * Read when a button is clicked, not when the alert is built, so it must be set before the
	 * user can click.
	 */
	private OnAlertDialogButton onAlertDialogButton;
	
	
	public BaseHandler(Context context){
		this.context = context;
	}

	public void handleMessage(Message msg) {
		// Codes other than the five constants are ignored here and left to Handler's default and
		// to any subclass.
		switch(msg.what){
			case TOAST_MESSAGE:	//Toast形式提示
				String toastContent = msg.getData().getString("message");
				Toast.makeText(context, toastContent, Toast.LENGTH_SHORT).show();
				break;
			case SHOW_PROGRESS_DIALOG:	//显示进度框	
				String dialogContent = msg.getData().getString("content");
				// getBoolean returns false if the key was never put, so such a dialog cannot be
				// cancelled.
				boolean dialogCancelable = msg.getData().getBoolean("cancelable");
				// Built on this handler's thread, which is why showProgressDialog can be called
				// from a worker thread.
				dialog = createProgressDialog(dialogContent);
				dialog.setCancelable(dialogCancelable);
				dialog.show();
				break;
			case CLOSE_PROGRESS_DIALOG:	//关闭进度框
				// Closing when nothing is shown is a no-op; clearing the reference makes a
				// repeated close harmless.
				if(dialog!=null){
					dialog.dismiss();
					dialog = null;
				}
				break;
			case SHOW_ALERT_DIALOG:		//显示提示框
				String alertTitle = msg.getData().getString("title");
				String alertContent = msg.getData().getString("message");
				boolean alertCancelable = msg.getData().getBoolean("cancelable");
				String alertSubmit = msg.getData().getString("submit");
				String alertCancel = msg.getData().getString("cancel");
				// The buttons only call the listener and do not dismiss the alert;
				// closeAlertDialog does that.
				alertDialog = createAlertDialog(alertTitle, alertContent, alertSubmit, alertCancel);	//创建提示框
				alertDialog.setCancelable(alertCancelable);
				alertDialog.show();
				break;
			case CLOSE_ALERT_DIALOG:	//关闭提示框
				if(alertDialog!=null){
					alertDialog.dismiss();
					alertDialog = null;
				}
				break;
		}
		super.handleMessage(msg);
	}
	
	
	/**
	 * 
	 * 创建进度框
	 * content:进度框内容
	 */
	private Dialog createProgressDialog(String content){
		Dialog dialog = new Dialog(context,R.style.custom_dialog);
		//设置无标题栏
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_progressbar);

		TextView textView = (TextView)dialog.findViewById(R.id.textView);
		// The custom_progressbar layout must contain a TextView with id textView, or this line
		// throws.
		textView.setText(content);
		return dialog;
	}
	/**
	 * 发送吐司消息，该方法可以在线程中使用
	 * @param message
	 */
	public void sendToastMessage(String message){
		// The message is built on the calling thread, and the toast itself is shown when the
		// handler's Looper delivers it.
		Message msg = new Message();
		msg.what = TOAST_MESSAGE;
		msg.getData().putString("message", message);
		this.sendMessage(msg);
	}
	/**
	 * 显示进度框，该方法可以在线程中使用
	 * @param content	内容
	 * @param cancelable	是否可以通过点击屏幕外侧或按后退键取消对话框的显示
	 */
	public void showProgressDialog(String content, boolean cancelable){
		Message msg = new Message();
		msg.what = SHOW_PROGRESS_DIALOG;
		msg.getData().putString("content", content);
		msg.getData().putBoolean("cancelable", cancelable);
		this.sendMessage(msg);
	};
	/**
	 * 关闭进度框，该方法可以在线程中使用
	 */
	public void closeProgressDialog(){
		Message msg = new Message();
		msg.what = CLOSE_PROGRESS_DIALOG;
		this.sendMessage(msg);
	}
	/**
	 * 供提示框调用，设置点击监听后，重写onOkClick和onCancelClick方法
	 * @param onAlertDialogButton
	 */
	public void setOnAlertDialogButton(OnAlertDialogButton onAlertDialogButton){
		this.onAlertDialogButton = onAlertDialogButton;
	}
	/**
	 * 
	 * 创建提示框，带确定和取消两个按钮
	 */
	private Dialog createAlertDialog(String title, String content, String submitStr, String cancelStr){
		Dialog dialog = new Dialog(context,R.style.custom_dialog);
		//设置无标题栏
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.tishikuang);
		
		TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
		titleTextView.setText(title);
		TextView contentTextView = (TextView)dialog.findViewById(R.id.messageTextView);
		contentTextView.setText(content);
		Button okButton = (Button)dialog.findViewById(R.id.button_enter);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Throws if no listener was set, because the listener is not checked for null.
				onAlertDialogButton.onOkClick(v);
			}
		});
		okButton.setText(submitStr);
		Button cancelButton = (Button)dialog.findViewById(R.id.button_quxiao);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAlertDialogButton.onCancelClick(v);
			}
		});
		cancelButton.setText(cancelStr);
		return dialog;
	}
	/**
	 * 显示提示框
	 * cancelable：是否可以通过点击屏幕外侧或按后退键取消对话框的显示
	 */
	public void showAlertDialog(String title, String content, String submitStr, String cancelStr, boolean cancelable){
		// The keys put here must match the ones read in the SHOW_ALERT_DIALOG case.
		Message msg = new Message();
		msg.what = SHOW_ALERT_DIALOG;
		msg.getData().putString("title", title);
		msg.getData().putString("message", content);
		msg.getData().putString("submit", submitStr);
		msg.getData().putString("cancel", cancelStr);
		msg.getData().putBoolean("cancelable", cancelable);
		this.sendMessage(msg);
	}
	/**
	 * 关闭提示框
	 */
	public void closeAlertDialog(){
		Message msg = new Message();
		msg.what = CLOSE_ALERT_DIALOG;
		this.sendMessage(msg);
	}
	/**
	 * 
	 * <br>类说明：提示框按钮点击，重写onOkClick和onCancelClick方法
	 */
	public static interface OnAlertDialogButton{
		public void onOkClick(View v);
		public void onCancelClick(View v);
	}
	

}
