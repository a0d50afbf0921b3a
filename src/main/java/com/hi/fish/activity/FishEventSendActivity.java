/*
 * Lets a signed-in user publish a fishing event. onCreate looks up the views and loads the
 * province list on a background thread, then wires the date, city and send listeners once that
 * work finishes. Both date pickers write into one shared calendar and record a display string, a
 * posted string and a millisecond time for the start or the end. The city dialog loads child
 * divisions on demand through getChildDivision and reports the choice back into the division
 * fields. Sending validates the form, then save posts it on a worker thread, and a "Success"
 * result closes the screen.
 */
package com.hi.fish.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.common.BaseThread;
import com.hi.fish.common.BaseThread.DoInBackground;
import com.hi.fish.common.BaseThread.OnPostExecute;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.CustomAlert;
import com.hi.fish.util.CustomAlert.ChildDataInterface;
import com.hi.fish.util.CustomAlert.ExecuteInterface;
import com.hi.fish.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机钓鱼发布活动
 */
@SuppressLint("ShowToast")
public class FishEventSendActivity extends BaseActivity {
	private CustomApplication application;
	private Activity activity = this;
	private EditText titleEditText;// 标题
	private Button startDateButton;// 开始日期
	private Button endDateButton;// 结束日期
	private EditText contentEditText;// 内容
	private Button sendButton;// 发布按钮
	/**
	 * Shared by both date pickers, so each dialog opens on the last date chosen in either one, and
	 * its time of day stays at the moment the screen was created.
	 */
	private Calendar calendar = Calendar.getInstance(Locale.CHINA);// 请求当前时间
	private List<Map<String, String>> provinceList = new ArrayList<Map<String, String>>();// 省/直辖市
	private TextView cityTextView;// 市
	private CustomAlert customAlert = new CustomAlert();// 弹出层
	private String provinceId;// 省/直辖市ID
	private String provinceName;// 省/直辖市名称
	private String cityId;// 市ID
	private String cityName;// 市名称
	/**
	 * The string forms are what gets posted; the millisecond forms are used only to compare start
	 * against end before sending.
	 */
	private String startDate;// 开始日期
	private String endDate;// 结束日期
	private long startDateTime;// 开始日期
	private long endDateTime;// 结束日期

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "FishEventSendActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		// Must run before setContentView, because a window feature cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hi_huodong_fabu);
		userInfo = application.getUserMap();

		handler.showProgressDialog("正在获取数据...", true);
		// Views and provinces are loaded in the background and setView runs in the post step, so
		// the listeners are attached only after the province list has been filled.
		BaseThread baseThread = new BaseThread(handler, new DoInBackground() {

			@Override
			public Object doInBackground(Object... params) {
				initView();// 初始化组件
				getProvince();// 初始化省、直辖市
				return null;
			}
		});
		baseThread.setOnPostExecute(new OnPostExecute() {

			@Override
			public void onPostExecute(Object result) {
				setView();// 设置组件
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		// Looks up the form views kept in fields; both back controls simply finish the activity.
		this.titleEditText = (EditText) findViewById(R.id.titleEditText);
		this.startDateButton = (Button) findViewById(R.id.startDateButton);
		this.endDateButton = (Button) findViewById(R.id.endDateButton);
		this.contentEditText = (EditText) findViewById(R.id.contentEditText);
		this.sendButton = (Button) findViewById(R.id.sendButton);
		this.cityTextView = (TextView) findViewById(R.id.cityTextView);
		ImageButton backImageButton = (ImageButton) findViewById(R.id.backImageButton);
		backImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		Button backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * 设置组件
	 */
	private void setView() {
		// Any exception while attaching listeners is logged and leaves the remaining listeners
		// unset.
		try {
			// 开始时间事件
			this.startDateButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int month, int day) {
							// The picker passes a zero-based month, matching Calendar.MONTH, so it
							// can be stored unchanged.
							calendar.set(Calendar.YEAR, year);
							calendar.set(Calendar.MONTH, month);
							calendar.set(Calendar.DAY_OF_MONTH, day);
							updateDate(1);
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
					datePickerDialog.show();
				}
			});
			// 结束时间事件
			this.endDateButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int month, int day) {
							calendar.set(Calendar.YEAR, year);
							calendar.set(Calendar.MONTH, month);
							calendar.set(Calendar.DAY_OF_MONTH, day);
							updateDate(2);
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
					datePickerDialog.show();
				}
			});

			// 发布事件
			this.sendButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Checks run in order and stop at the first failure, each showing its own
					// toast; the user id must be present and not blank.
					if (userInfo == null || userInfo.get("id") == null || "".equals(userInfo.get("id").trim())) {
						handler.sendToastMessage("你还未登录，请先登录后在发布活动");
					} else {
						String userId = userInfo.get("id");
						String title = titleEditText.getText().toString();
						String content = contentEditText.getText().toString();
						if (!StringUtil.isNotEmpty(title)) {
							handler.sendToastMessage("请填写标题");
						} else if (!StringUtil.isNotEmpty(content)) {
							handler.sendToastMessage("请填写内容");
						} else if (!StringUtil.isNotEmpty(startDate)) {
							handler.sendToastMessage("请选择开始时间");
						} else if (!StringUtil.isNotEmpty(endDate)) {
							handler.sendToastMessage("请选择结束时间");
						} else if (startDateTime > endDateTime) {
							handler.sendToastMessage("结束时间必须大于等于开始时间");
						} else if (!StringUtil.isNotEmpty(cityId)) {
							handler.sendToastMessage("请选择城市");
						} else {
							// Type 0 makes save check the network before posting.
							saveByThread(0, userId, cityId, title, content, startDate, endDate);
						}
					}
				}
			});
			// 选择城市
			this.cityTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showDivisionAlertDialog();
				}
			});
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}

	/**
	 * 更新所选日期
	 */
	@SuppressLint("SimpleDateFormat")
	private void updateDate(int type) {
		// Type 1 fills the start fields and type 2 the end fields; any other value changes
		// nothing.
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy-MM-dd");// 年月日
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");// 月日
		switch (type) {
		case 1:
			// The button shows only month and day, while the posted string carries the year too;
			// Calendar month index 2 formats as "03" because MM counts from 1.
			this.startDateButton.setText(dateFormat.format(calendar.getTime()));
			startDateTime = calendar.getTimeInMillis();
			startDate = yearFormat.format(calendar.getTime());
			break;
		case 2:
			this.endDateButton.setText(dateFormat.format(calendar.getTime()));
			endDateTime = calendar.getTimeInMillis();
			endDate = yearFormat.format(calendar.getTime());
			break;
		default:
			break;
		}
	}

	/**
	 * 启动线程操作
	 * 
	 * @param type
	 *            -1为无网络条件，0为有网络
	 */
	private void saveByThread(int type, String userId, String cityId, String title, String content, String startDate,
			String endDate) {
		handler.showProgressDialog("正在发布活动...", true);
		// The arguments are handed to BaseThread after the callback and read back by position, so
		// their order here must match the indexes below.
		BaseThread baseThread = new BaseThread(handler, new DoInBackground() {

			@Override
			public Object doInBackground(Object... params) {
				int type = (Integer) params[0];
				String userId = (String) params[1];
				String cityId = (String) params[2];
				String title = (String) params[3];
				String content = (String) params[4];
				String startDate = (String) params[5];
				String endDate = (String) params[6];
				return save(type, userId, cityId, title, content, startDate, endDate);
			}
		}, type, userId, cityId, title, content, startDate, endDate);
		baseThread.setOnPostExecute(new OnPostExecute() {

			@Override
			public void onPostExecute(Object result) {
				String msg = (String) result;
				handler.closeProgressDialog();
				// save returns the literal "Success" on success; anything else is an error text
				// shown as a toast while the screen stays open.
				if ("Success".equals(msg)) {
					handler.sendToastMessage("发布成功！我们的管理人员将尽快对您的活动进行审核");
					activity.finish();
				} else {
					handler.sendToastMessage(msg);
				}
			}
		});
		baseThread.start();
	}

	/**
	 * 发布钓鱼活动
	 * 
	 * @param type
	 * @return
	 */
	private String save(int type, String userId, String cityId, String title, String content, String startDate,
			String endDate) {
		String result;
		try {
			// Type -1 skips the connectivity check; any other type returns a network error message
			// early when there is no connection.
			if (type != -1) {
				boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					return "您的网络连接失败,请检查您的网络";
				}
			}
			String path = "WapEvent_save";
			// Names and values are parallel arrays matched by index, so a new field must go at the
			// same position in both.
			String[] names = new String[] { "event.user.id", "event.division.id", "event.title", "event.content",
					"event.startDate", "event.endDate" };
			String[] values = new String[] { userId, cityId, title, content, startDate, endDate };
			String json = ConnectUtil.getDataFromServerByPost(path, names, values);
			// An empty reply, or one starting with an HTML doctype, counts as failure without
			// being parsed.
			if (json != null && !"".equals(json.trim()) && !json.trim().startsWith("<!DOCTYPE")) {
				JSONObject jsonObject = new JSONObject(json);
				if (jsonObject != null && jsonObject.get("status") != null
						&& "Success".equals(jsonObject.getString("status"))) {
					result = "Success";
				} else {
					// Without a "Success" status, the server's "error" field becomes the message;
					// if that field is missing, the exception is caught and the generic failure
					// text is returned.
					result = jsonObject.getString("error");
				}
			} else {
				result = "发布失败";
			}
		} catch (Exception e) {
			// Parse and network exceptions all end in the generic failure message.
			Log.e(tag, msg + "update", e);
			result = "发布失败";
		}
		return result;
	}

	/**
	 * 取得省或直辖市
	 */
	private void getProvince() {
		try {
			// Fills provinceList with id, name and level maps from the server's "msg" array;
			// without a "Success" status the list stays empty. An exception is logged and keeps
			// whatever entries were added before it.
			String path = "WapWeather_getParentList";
			String[] names = new String[] {};
			String[] values = new String[] {};
			String json = ConnectUtil.getDataFromServerByPost(path, names, values);
			if (json == null || "".equals(json.trim()) || json.trim().startsWith("<!DOCTYPE")) {
				json = null;
			}
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject != null && jsonObject.get("status") != null
					&& "Success".equals(jsonObject.getString("status"))) {
				JSONArray jsonArray = jsonObject.getJSONArray("msg");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jo = jsonArray.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", jo.getString("id"));
					map.put("name", jo.getString("name"));
					map.put("level", jo.getString("level"));
					provinceList.add(map);
				}
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getProvince", e);
		}
	}

	/**
	 * 获取市、区级
	 * 
	 * @param parentId
	 * @return
	 */
	private List<Map<String, String>> getChildDivision(String parentId) {
		// Same request and parsing as getProvince, but for the children of parentId; returns a new
		// list, which is empty when the reply is unusable or an error occurs before any entry is
		// added.
		List<Map<String, String>> List = new ArrayList<Map<String, String>>();
		try {
			String path = "WapWeather_getChildrenList";
			String[] names = new String[] { "weather.id" };
			String[] values = new String[] { parentId };
			String json = ConnectUtil.getDataFromServerByPost(path, names, values);
			if (json == null || "".equals(json.trim()) || json.trim().startsWith("<!DOCTYPE")) {
				json = null;
			}
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject != null && jsonObject.get("status") != null
					&& "Success".equals(jsonObject.getString("status"))) {
				JSONArray jsonArray = jsonObject.getJSONArray("msg");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jo = jsonArray.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", jo.getString("id"));
					map.put("name", jo.getString("name"));
					map.put("level", jo.getString("level"));
					List.add(map);
				}
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getChildDivision", e);
		}
		return List;
	}

	/**
	 * 省、城市弹出框
	 */
	private void showDivisionAlertDialog() {
		// Gives the dialog a way to load the children of the chosen parent id through
		// getChildDivision.
		ChildDataInterface childDataInterface = new ChildDataInterface() {

			@Override
			public List<Map<String, String>> getChildList(String parentId) {
				List<Map<String, String>> childList = getChildDivision(parentId);
				return childList;
			}
		};
		ExecuteInterface executeInterface = new ExecuteInterface() {

			@Override
			public void execute(String parentId, String parentName, String childId, String childName) {
				try {
					// Records the chosen parent and child; the send check requires cityId to have
					// been set here.
					provinceId = parentId;
					cityId = childId;
					provinceName = parentName;
					cityName = childName;
				} catch (Exception e) {
					Log.e(tag, msg, e);
				}
			}
		};
		// The province list passed here is the one filled by getProvince during onCreate.
		customAlert.init(activity, provinceList, cityTextView, "请选择省市", "请选择市区", childDataInterface, executeInterface);
		customAlert.showParentCustomDialog();
	}

	// 此处为重写返回按钮的实现
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and returns true so the event is consumed; every other key
		// goes to the default handling.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity.finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 友盟统计
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with MobclickAgent.onPause below, so the analytics session for this screen is
		// opened and closed along with its visibility.
		MobclickAgent.onResume(activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}

}
