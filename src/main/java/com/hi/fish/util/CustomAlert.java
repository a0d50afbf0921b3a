/*
 * Builds pop-up dialogs that let the user pick a value and then run a query with it. The value
 * comes from one list, from a parent list followed by a child list loaded on demand, or from a
 * text box. The chosen label is written into a given TextView. init must be called first to supply
 * the activity, data, target view and callbacks. Each show method builds a dialog, then posts
 * messages to an inner handler, whose handleMessage sets the title and wires the list or edit box
 * in the order posted. The dialogs share view, title and selection fields, so each newly shown
 * dialog replaces the view references the handler uses.
 */
package com.hi.fish.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.hi.fish.activity.R;
import com.hi.fish.common.BaseHandler;

import java.util.List;
import java.util.Map;

public class CustomAlert {

	/**
	 * Each map needs the keys "id" and "name": "name" is shown in the row, and both are read when
	 * a row is clicked.
	 */
	private List<Map<String, String>> parentList;
	/**
	 * Assigned by ChildDataInterface.getChildList on a worker thread, then bound by
	 * setChildListView.
	 */
	private List<Map<String, String>> childList;

	private String parentId;
	private String parentName;
	/**
	 * Used as the title of the parent list and of the edit dialog.
	 */
	private String parentString;
	private String childId;
	private String childName;
	/**
	 * Used as the child dialog's title, and also as the preset text of the edit dialog.
	 */
	private String childString;

	private SimpleAdapter adapter;

	private AlertDialog parentDialog;
	private AlertDialog childDialog;

	/**
	 * Overwritten by every dialog that is shown, so these always refer to the most recently built
	 * dialog's views.
	 */
	private TextView titleTextView;
	private ListView listView;
	private Button button_cancel;

	private TextView mTextView;
	private Activity activity;

	/**
	 * Read by handleMessage when the message is handled: SET_TEXT copies content into mTextView
	 * and SET_TITLE_TEXT copies title into titleTextView.
	 */
	private String content;
	private String title;

	private CustomHandler handler;
	private ChildDataInterface childDataInterface;
	private ExecuteInterface executeInterface;

	/**
	 * Must run before any show method, since it creates the handler they all post to; parentList
	 * is stored as given, not copied.
	 */
	public void init(Activity activity, List<Map<String, String>> parentList,
			TextView mTextView, String parentString, String childString,
			ChildDataInterface childDataInterface,
			ExecuteInterface executeInterface) {

		this.parentList = parentList;
		this.mTextView = mTextView;
		this.activity = activity;

		this.handler = new CustomHandler(activity);
		this.childDataInterface = childDataInterface;
		this.executeInterface = executeInterface;

		this.parentString = parentString;
		this.childString = childString;
	}

	/** 只查询一级 */
	public void showCustomDialog() {

		// Single-level mode; the layout is set into the dialog's window only after show(), and the
		// views are then looked up from that layout.
		parentDialog = new AlertDialog.Builder(activity).create();
		parentDialog.setCanceledOnTouchOutside(true);
		parentDialog.show();

		Window window = parentDialog.getWindow();
		window.setContentView(R.layout.custom_list_alert);

		titleTextView = (TextView) window.findViewById(R.id.titleTextView);
		listView = (ListView) window.findViewById(R.id.listView);
		button_cancel = (Button) window.findViewById(R.id.button_cancel);

		// 取消按钮监听
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				parentDialog.dismiss();
			}
		});

		// 设置title
		this.title = parentString;
		// Posted before SET_LISTVIEW from the same thread, so the title is set before the list is
		// wired.
		handler.sendEmptyMessage(CustomHandler.SET_TITLE_TEXT);

		// 显示ListView
		handler.sendEmptyMessage(CustomHandler.SET_LISTVIEW);
	}

	/**
	 * On a click, closes the dialog and shows the row's name in mTextView. When the id is
	 * non-blank, it runs execute(id, name, null, null) on a new thread behind a progress dialog; a
	 * null or blank id only updates the text.
	 */
	private void setListView() {

		adapter = new SimpleAdapter(activity, parentList,
				R.layout.custom_list_alert_item, new String[] { "name" },
				new int[] { R.id.textView });
		listView.setAdapter(adapter);

		// ListView监听
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				parentDialog.dismiss();

				parentId = parentList.get(position).get("id");
				parentName = parentList.get(position).get("name");
				content = parentName;

				handler.sendEmptyMessage(CustomHandler.SET_TEXT);
				if (parentId != null && !"".equals(parentId.trim())) {
					handler.showProgressDialog("正在查询中...", true);

					new Thread(new Runnable() {
						public void run() {
							executeInterface.execute(parentId, parentName,
									null, null);

							handler.closeProgressDialog();

						}
					}).start();
				}
			}
		});
	}

	/** 两级查询 */
	public void showParentCustomDialog() {

		// Two-level mode: same dialog setup as showCustomDialog, but the list is wired by
		// setParentListView so a row can open a child list.
		parentDialog = new AlertDialog.Builder(activity).create();
		parentDialog.setCanceledOnTouchOutside(true);
		parentDialog.show();

		Window window = parentDialog.getWindow();
		window.setContentView(R.layout.custom_list_alert);

		titleTextView = (TextView) window.findViewById(R.id.titleTextView);
		listView = (ListView) window.findViewById(R.id.listView);
		button_cancel = (Button) window.findViewById(R.id.button_cancel);

		// 取消按钮监听
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				parentDialog.dismiss();
			}
		});

		// 设置title
		this.title = parentString;
		handler.sendEmptyMessage(CustomHandler.SET_TITLE_TEXT);

		// 显示ListView
		handler.sendEmptyMessage(CustomHandler.SET_PARENT_LISTVIEW);
	}

	private void setParentListView() {

		adapter = new SimpleAdapter(activity, parentList,
				R.layout.custom_list_alert_item, new String[] { "name" },
				new int[] { R.id.textView });
		listView.setAdapter(adapter);

		// ListView监听
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				parentDialog.dismiss();

				parentId = parentList.get(position).get("id");
				parentName = parentList.get(position).get("name");
				content = parentName;
				handler.sendEmptyMessage(CustomHandler.SET_TEXT);

				// An id of "-1" queries the parent level alone: no child list is fetched and the
				// child values are cleared, so row {id "-1", name X} runs execute("-1", X, null,
				// null).
				if ("-1".equals(parentId)) {
					// 只查询一级
					handler.showProgressDialog("正在查询中...", true);
					new Thread(new Runnable() {
						public void run() {
							childId = null;
							childName = null;
							executeInterface.execute(parentId, parentName,
									childId, childName);

							handler.closeProgressDialog();
						}
					}).start();
				} else {
					// Any other non-blank id fetches its child rows on a new thread and hands the
					// child dialog to the handler; a null or blank id stops after updating the
					// text.
					if (parentId != null && !"".equals(parentId.trim())) {

						handler.showProgressDialog("正在查询中...", true);

						new Thread(new Runnable() {
							public void run() {
								childList = childDataInterface
										.getChildList(parentId);

								// childList is assigned before this message is sent, so the child
								// dialog binds the fetched rows.
								handler.sendEmptyMessage(CustomHandler.SHOW_CHILD_CUSTOM_DIALOG);

								handler.closeProgressDialog();

							}
						}).start();
					}
				}
			}
		});
	}

	/**
	 * A click closes the child dialog, shows "parent-child" in mTextView (parent A, child B gives
	 * "A-B") and always runs execute with both levels; a child id of "-1" shows only the parent
	 * name but still passes the child values.
	 */
	private void setChildListView() {

		adapter = new SimpleAdapter(activity, childList,
				R.layout.custom_list_alert_item, new String[] { "name" },
				new int[] { R.id.textView });
		listView.setAdapter(adapter);

		// ListView监听
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				childDialog.dismiss();

				childId = childList.get(position).get("id");
				childName = childList.get(position).get("name");
				content = parentName + "-" + childName;
				if ("-1".equals(childId)) {
					content = parentName;
				}
				handler.sendEmptyMessage(CustomHandler.SET_TEXT);

				handler.showProgressDialog("正在查询中...", true);
				new Thread(new Runnable() {
					public void run() {
						executeInterface.execute(parentId, parentName, childId,
								childName);

						handler.closeProgressDialog();
					}
				}).start();

			}
		});
	}

	/**
	 * Reached from handleMessage once the child rows are fetched; it points titleTextView,
	 * listView and button_cancel at this dialog's views and uses childString as title.
	 */
	private void showChildCustomDialog() {
		childDialog = new AlertDialog.Builder(activity).create();
		childDialog.setCanceledOnTouchOutside(true);
		childDialog.show();

		Window window = childDialog.getWindow();
		window.setContentView(R.layout.custom_list_alert);

		titleTextView = (TextView) window.findViewById(R.id.titleTextView);
		listView = (ListView) window.findViewById(R.id.listView);
		button_cancel = (Button) window.findViewById(R.id.button_cancel);

		// 取消按钮监听
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				childDialog.dismiss();
			}
		});

		// 设置title
		this.title = childString;
		handler.sendEmptyMessage(CustomHandler.SET_TITLE_TEXT);

		// 显示ListView
		handler.sendEmptyMessage(CustomHandler.SET_CHILD_LISTVIEW);
	}

	/** 编辑框查询 */
	public void showEditCustomDialog(final int inputType) {

		// Free-text mode: a title-less Dialog in the custom_dialog style with an edit box whose
		// input type is inputType; the button listeners and preset text are added by
		// setEditCustomDialog through the handler.
		dialog = new Dialog(this.activity, R.style.custom_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题

		dialog.setContentView(R.layout.dialog_edittext);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		titleTextView = (TextView) dialog.findViewById(R.id.titleTextView); // 标题
		contentEditText = (EditText) dialog.findViewById(R.id.contentEditText); // 输入框
		contentEditText.setInputType(inputType); // 设置输入类型
		contentEditText.setSingleLine(false); // 设置多行(可回车换行)

		enterButton = (Button) dialog.findViewById(R.id.enterButton); // 确定按钮
		cancelButton = (Button) dialog.findViewById(R.id.cancelButton); // 取消按钮

		// 设置标题
		this.title = parentString;
		handler.sendEmptyMessage(CustomHandler.SET_TITLE_TEXT);

		// 设置编辑框
		handler.sendEmptyMessage(CustomHandler.SET_EDIT_CUSTOM_DIALOG);

	}

	private Dialog dialog;
	private EditText contentEditText;
	private Button enterButton;
	private Button cancelButton;

	/**
	 * A non-blank childString is put in the box with the cursor at its end. Confirm closes the
	 * dialog, copies the text to mTextView only if non-blank, and always runs execute(null, text,
	 * null, null) on a new thread behind a progress dialog.
	 */
	private void setEditCustomDialog() {

		if (childString != null && !"".equals(childString.trim())) {
			contentEditText.setText(childString);
			contentEditText.setSelection(childString.length());
		}

		// 确定按钮监听
		enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				parentName = contentEditText.getText().toString();
				if (parentName != null && !"".equals(parentName.trim())) {
					mTextView.setText(parentName);
				}

				handler.showProgressDialog("正在查询中...", true);
				new Thread(new Runnable() {
					public void run() {
						executeInterface.execute(null, parentName, null, null);

						handler.closeProgressDialog();
					}
				}).start();

			}
		});

		// 取消按钮监听
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Maps each message code to one setup step above; unknown codes are ignored.
	 */
	private class CustomHandler extends BaseHandler {

		public static final int SET_TEXT = 0X0001;
		public static final int SET_TITLE_TEXT = 0X0002;
		public static final int SET_PARENT_LISTVIEW = 0X0003;
		public static final int SET_CHILD_LISTVIEW = 0X0004;
		public static final int SHOW_CHILD_CUSTOM_DIALOG = 0X0005;
		public static final int SET_LISTVIEW = 0X0006;
		public static final int SET_EDIT_CUSTOM_DIALOG = 0X0007;

		public CustomHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message message) {

			super.handleMessage(message);

			switch (message.what) {
			case SET_TEXT:
				mTextView.setText(content);
				break;
			case SET_TITLE_TEXT:
				titleTextView.setText(title);
				break;
			case SET_PARENT_LISTVIEW:
				/** 设置ListView */
				setParentListView();
				break;
			case SET_CHILD_LISTVIEW:
				setChildListView();
				break;
			case SHOW_CHILD_CUSTOM_DIALOG:
				showChildCustomDialog();
				break;
			case SET_LISTVIEW:
				setListView();
				break;
			case SET_EDIT_CUSTOM_DIALOG:
				setEditCustomDialog();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Returns a parent's child rows with the same "id" and "name" keys; it is called on a newly
	 * started thread.
	 */
	public interface ChildDataInterface {
		public List<Map<String, String>> getChildList(String parentId);
	}

	/** 查询方法 */
	public interface ExecuteInterface {
		/**
		 * Runs the query for a selection; every caller invokes it on a newly started thread and
		 * closes the progress dialog after it returns, passing null for levels not chosen.
		 */
		public void execute(String parentId, String parentName,
				String childId, String childName);
	}
}
