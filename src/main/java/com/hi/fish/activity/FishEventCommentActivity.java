/*
 * Shows the comments of one event, whose id comes from the launching intent's "eventId" extra, and
 * lets a logged-in user post a new comment. Creation hides the layout, then looks up views and
 * fetches the first page on a BaseThread, and binds the list and send button in that thread's
 * post-execute callback. Each page comes from the server as JSON whose "msg" string holds
 * commentArray, pageNow and pageCount. Each fetch is parsed into the shared data list, which the
 * adapter then copies into its own mList. Refresh restarts from page 0 and replaces the rows,
 * while load-more adds the next page. Avatars load through an ImageLoader, with a cached default
 * image as fallback.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.common.BaseHandler;
import com.hi.fish.common.BaseThread;
import com.hi.fish.common.BaseThread.DoInBackground;
import com.hi.fish.common.BaseThread.OnPostExecute;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.ImageLoader;
import com.hi.fish.util.SharedPreferencesUtil;
import com.hi.fish.util.StringUtil;
import com.hi.fish.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能描述: 活动的评论列表界面
 */
public class FishEventCommentActivity extends BaseActivity {
	/**
	 * Held as a field so the anonymous listeners and threads below can reach the Activity without
	 * qualifying this.
	 */
	private Activity activity = this;
	private CustomApplication application;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "FishEventCommentActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏

		setContentView(R.layout.hi_event_comment);

		userInfo = application.getUserMap();

		allLinearLayout = (LinearLayout) findViewById(R.id.allLinearLayout);
		allLinearLayout.setVisibility(LinearLayout.GONE);

		// The dialog stays up until the post-execute callback closes it, covering both the view
		// lookup and the first fetch.
		handler.showProgressDialog("正在获取数据...", true);
		BaseThread initThread = new BaseThread(handler,
				new DoInBackground() {
					@Override
					public Object doInBackground(Object... params) {
						// 初始化视图
						initView();

						// 初始化数据
						String resultData = getCommentDataString(
								0,
								getIntent().getStringExtra("eventId"));

						// A null result from a failed or offline fetch leaves data empty and the
						// page counters at their defaults, so setView still shows an empty list.
						initCommentData(resultData);

						return null;
					}
				});
		// setView needs the fields that initView and initCommentData fill, so it must run only
		// after doInBackground has returned.
		initThread.setOnPostExecute(new OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				// 设置视图
				setView();

				handler.closeProgressDialog();
			}
		});
		initThread.start();
	}

	/** 初始化视图方法 */
	private EditText sendEditText;
	private Button sendButton;
	private XListView listView;

	/**
	 * Only looks up views and wires the back button; the list adapter and the send handler are
	 * attached later in setView.
	 */
	private void initView() {
		sendEditText = (EditText) findViewById(R.id.sendEditText);
		sendButton = (Button) findViewById(R.id.sendButton);

		listView = (XListView) findViewById(R.id.listView);

		// 返回按键
		ImageButton backButton = (ImageButton) findViewById(R.id.backImageButton);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});
	}

	/** 设置视图方法 */
	private LinearLayout allLinearLayout;

	/**
	 * Any exception here, such as a pageCount that is not numeric, is logged, and allLinearLayout
	 * then stays GONE.
	 */
	private void setView() {
		try {
			initListView(data);

			// initListView has just enabled pull-to-load, and this overrides it, so a single page
			// (pageCount "1") gets no load-more footer.
			if (Integer.parseInt(pageCount) > 1) {
				listView.setPullLoadEnable(true);
			} else {
				listView.setPullLoadEnable(false);
			}

			sendButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The user map is read again on each tap, so a login finished through
					// UserLoginActivity counts without reopening this screen.
					userInfo = application.getUserMap();
					if (userInfo != null
							&& StringUtil.isNotEmpty(userInfo.get("id"))) {
						String eventId = getIntent().getStringExtra("eventId");
						String userId = userInfo.get("id");
						String content = sendEditText.getText().toString();

						// Type 0 makes save check the network first. The content is sent as typed,
						// including an empty string.
						saveByThread(0, eventId, userId, content);
					} else {
						// If the user is not logged in, a confirm dialog is shown whose OK button
						// opens the login screen for a result.
						handler.setOnAlertDialogButton(new BaseHandler.OnAlertDialogButton() {
							@Override
							public void onOkClick(View v) {
								handler.closeAlertDialog();
								// 设置跳转
								Intent intent = new Intent();
								intent.setClass(activity, UserLoginActivity.class);
								startActivityForResult(intent, 0);
							}

							@Override
							public void onCancelClick(View v) {
								handler.closeAlertDialog();
							}
						});
						handler.showAlertDialog("登录提示", "您尚未登录，是否登录？", "登录",
								"取消", false);
					}
				}
			});

			allLinearLayout.setVisibility(LinearLayout.VISIBLE);
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}

	/**
	 * Kept as strings because they are sent and received as text; load-more compares them with
	 * equals, and they are parsed to int only for the >1 check.
	 */
	private String pageNow = "0";
	private String pageCount = "1";
	/**
	 * 获取服务端数据
	 * 
	 * @param type
	 *            请求类型 -1:不检查网络;其他:先检查网络
	 * @param eventId
	 *            活动Id
	 * @return 返回的评论数据字符串
	 */
	private String getCommentDataString(int type, String eventId) {
		// Returns null on no network, on a failed or non-"Success" response, or on any exception.
		// Otherwise it returns the inner "msg" JSON text that initCommentData expects.
		String result = null;
		try {
			// 判断是否联网
			if (type != -1) {
				// Type -1, used by refresh and load-more, skips this check because their listeners
				// have already checked the network.
				boolean netStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return result;
				}
			}

			// 从网络上获取数据
			String[] bindKey = new String[] { "event.id", "pageNow"};
			// pageNow is the current field value. It is "0" for the first request, and after that
			// it is whatever page the last response reported.
			String[] bindValue = new String[] { eventId, pageNow };
			result = ConnectUtil.getDataFromServerByPost(
					"WapEvent_findCommentByEvent", bindKey, bindValue);
			// An empty body or an HTML page (starting with <!DOCTYPE) is not a JSON reply.
			if (result == null || "".equals(result.trim())
					|| result.trim().startsWith("<!DOCTYPE")) {
				result = null;
			}

			JSONObject jo = new JSONObject(result);
			// jo.get throws when "status" is missing, and the catch below then leaves result as it
			// was.
			if (jo.get("status") != null && "Success".equals(jo.getString("status"))) {
				result = jo.getString("msg");
			} else {
				result = null;
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getCommentDataString", e);
		}
		return result;
	}

	/**
	 * Written on the background threads and read in post-execute callbacks. It holds only the rows
	 * of the latest fetch, because refresh and load-more clear it first.
	 */
	private List<Map<String, String>> data;
	/**
	 * 初始化数据
	 * @param result 数据集合
	 */
	private void initCommentData(String result) {
		try {
			if (data == null) {
				data = new ArrayList<Map<String, String>>();
			}

			// An empty or null result changes nothing, so pageNow and pageCount keep their
			// previous values.
			if (result != null && !"".equals(result)) {
				JSONObject jo = new JSONObject(result);
				if (jo != null) {
					JSONArray commentArray = jo.getJSONArray("commentArray");
					if (commentArray != null && commentArray.length() > 0) {
						JSONObject commentObject;
						Map<String, String> map;

						for (int i = 0; i < commentArray.length(); i++) {
							commentObject = commentArray.getJSONObject(i);
							if (commentObject != null) {
								map = new HashMap<String, String>();

								// getString throws if any of these six keys is missing. That
								// aborts the loop and jumps to the catch, keeping the rows already
								// added and leaving the page counters unchanged.
								map.put("id", commentObject.getString("id"));
								map.put("content", commentObject.getString("content"));
								map.put("createDate", commentObject.getString("createDate"));
								map.put("userId", commentObject.getString("userId"));
								map.put("userName", commentObject.getString("userName"));
								map.put("userHeadPath", commentObject.getString("userHeadPath"));

								data.add(map);
							}
						}
					}

					// The counters are updated only after the whole array parsed, so the next
					// request asks for the page the server reports here.
					pageNow = jo.getString("pageNow");
					pageCount = jo.getString("pageCount");
				}
			}
		} catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initCommentData", e);
		}
	}

	private CustomAdapter adapter;

	/**
	 * 初始化列表
	 * @param listData 列表数据集合
	 */
	private void initListView(List<Map<String, String>> listData) {
		// A new adapter is built each time. appendToList copies the rows into mList, so later
		// clearing data does not remove rows already shown.
		adapter = new CustomAdapter();
		adapter.appendToList(listData);

		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);

		// Shows the last refresh time saved by stopLoadAdapter under tag + "_RefreshDate", which
		// carries over between visits.
		listView.setRefreshTime(SharedPreferencesUtil.getData(tag
				+ "_RefreshDate", activity));
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// 判断是否联网
				boolean netStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netStatus) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					// 刷新操作
					BaseThread loadMoreThread = new BaseThread(handler,
							new DoInBackground() {
								@Override
								public Object doInBackground(Object... params) {
									// The one-second pause happens on the worker thread, before
									// the fetch.
									SystemClock.sleep(1000);

									if (data != null) {
										// Clearing data and resetting pageNow to "0" makes the
										// next fetch start again from the first page, the same
										// request onCreate sends.
										data.clear();
									}
									// 重置pageNow参数
									pageNow = "0";
									
									// 从服务端获取数据
									String resultData = getCommentDataString(
											-1,
											getIntent().getStringExtra("eventId"));

									// 初始化数据
									initCommentData(resultData);

									return null;
								}
							});
					loadMoreThread.setOnPostExecute(new OnPostExecute() {
						@Override
						public void onPostExecute(Object result) {
							// mList is emptied before appending, so a refresh replaces the rows
							// instead of doubling them.
							adapter.mList.clear();
							adapter.appendToList(data);

							// 停止刷新
							stopLoadAdapter();
							
							// 是否加载更多
							if (Integer.parseInt(pageCount) > 1) {
								listView.setPullLoadEnable(true);
							} else {
								listView.setPullLoadEnable(false);
							}
						}
					});
					loadMoreThread.start();
				}
			}

			@Override
			public void onLoadMore() {
				// 判断是否联网
				boolean netStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netStatus) {
					handler.sendToastMessage("您的网络连接错误，请检查网络");
				} else {
					BaseThread loadMoreThread = new BaseThread(handler,
							new DoInBackground() {
								@Override
								public Object doInBackground(Object... params) {
									SystemClock.sleep(1000);

									// 加载更多
									String status = "Success";

									// data is cleared so that the post-execute callback appends
									// only the newly fetched page to what mList already holds.
									if (data != null) {
										data.clear();
									}

									// 如果不是最后一页
									if (!pageNow.equals(pageCount)) {
										// 从服务端获取数据
										String resultData = getCommentDataString(
												-1,
												getIntent().getStringExtra(
														"eventId"));

										// 初始化数据
										initCommentData(resultData);

										// Example: with pageCount "3", fetching while pageNow is
										// "2" may return pageNow "3", which equals pageCount, so
										// the last-page toast is shown here.
										if (pageNow.equals(pageCount)) {
											// 如果是最后一页（初始化后）
											handler.sendToastMessage("这是最后一页");
											status += "_lastData";
										}
									} else {
										// 如果是最后一页（初始化前）
										handler.sendToastMessage("这是最后一页");
										// Nothing is fetched here, so data stays empty and the
										// callback appends nothing.
										status = "lastData";
									}

									// The returned status is not read by the post-execute callback
									// below.
									return status;
								}
							});

					// Runs whatever status was returned: it appends the (possibly empty) data and
					// ends the loading state.
					loadMoreThread.setOnPostExecute(new OnPostExecute() {
						@Override
						public void onPostExecute(Object result) {
							// 加载更多数据
							adapter.appendToList(data);

							// 停止加载
							stopLoadAdapter();
						}
					});
					loadMoreThread.start();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Shifts the list position down by one and clamps it at zero. Position 3 reads
				// mList index 2, and positions 0 and 1 both read index 0.
				int pos = (position - 1) < 0 ? 0 : (position - 1);

				// Tapping a row opens that commenter's details if the row has a userId.
				Map<String, String> map = adapter.mList.get(pos);
				if (map != null && map.get("userId") != null) {
					// 设置跳转
					Intent intent = new Intent();
					intent.setClass(activity, UserDetailShowActivity.class);
					intent.putExtra("userId", map.get("userId"));
					startActivity(intent);
				}
			}
		});
	}

	/** 加载完成方法 */
	private void stopLoadAdapter() {
		// Ends both refresh and load-more states, because the same method closes either operation.
		listView.stopRefresh();
		listView.stopLoadMore();
		
		// 刷新时间
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		// Uses the pattern yyyy-MM-dd HH:mm:ss in the China locale. The value is saved so that
		// initListView shows it the next time the screen opens.
		String date = dateFormat.format(new Date());
		SharedPreferencesUtil.saveData(tag + "_RefreshDate", activity,
				date);
		listView.setRefreshTime(date);
	}

	/** 用来提交评论 */
	private void saveByThread(final int type, String eventId, String userId, String content) {
		// The progress dialog is closed in the post-execute callback, whatever the result.
		handler.showProgressDialog("正在提交评论...", true);
		// The arguments are handed to BaseThread as varargs and read back in order from params, so
		// their order here must match the casts below.
		BaseThread saveThread = new BaseThread(handler, new DoInBackground() {
			@Override
			public Object doInBackground(Object... params) {
				// 获取参数
				int type = (Integer) params[0];
				String eventId = (String) params[1];
				String userId = (String) params[2];
				String content = (String) params[3];

				return save(type, eventId, userId, content);
			}
		}, type, eventId, userId, content);
		saveThread.setOnPostExecute(new OnPostExecute() {
			@Override
			public void onPostExecute(Object result) {
				// 获取结果
				String msg = (String) result;
				handler.closeProgressDialog();
				// Only the exact "Success" string counts as success. Any other value is an error
				// message and is shown as a toast.
				if ("Success".equals(msg)) {
					handler.sendToastMessage("评论成功");
					
					sendEditText.setText("");
					listView.setSelection(0);
					// Clears the input and scrolls to the top before asking the list to load
					// again.
					listView.loadData(activity);
				} else {
					handler.sendToastMessage(msg);
				}
			}
		});
		saveThread.start();
	}

	/**
	 * Returns "Success" or a message to show the user. No network, an empty or HTML reply, a
	 * non-success status, or any exception each gives a message.
	 */
	private String save(int type, String eventId, String userId, String content) {
		String result = "Success";
		try {
			// 判断是否联网
			if (type != -1) {
				boolean netStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netStatus) {
					result = "您的网络连接失败,请检查您的网络";
					return result;
				}
			}
			
			// 提交评论到服务端
			String[] bindKey = new String[] { "comment.event.id", "comment.user.id", "comment.content" };
			String[] bindValue = new String[] { eventId, userId, content };

			String json = ConnectUtil.getDataFromServerByPost(
					"WapEvent_saveByComment", bindKey, bindValue);

			// Same check as the fetch: an empty or HTML reply means the comment was not accepted.
			if (json == null || "".equals(json.trim())
					|| json.trim().startsWith("<!DOCTYPE")) {
				result = "评论失败";
			} else {
				JSONObject jo = new JSONObject(json);
				if (jo != null && jo.get("status") != null
						&& "Success".equals(jo.getString("status"))) {
					result = "Success";
				} else {
					if (jo != null) {
						// If the failed reply has no "error" key, getString throws, and the catch
						// turns that into the generic failure text.
						result = jo.getString("error");
					}
				}
			}
		} catch (Exception e) {
			result = "评论失败";
			Log.e(tag, msg + "update", e);
		}
		return result;
	}

	/**
	 * Keeps its own list separate from data, so rows build up across load-more calls while data
	 * holds one page at a time.
	 */
	private class CustomAdapter extends BaseAdapter {
		/** 声明LayoutInflate */
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/** 数据对象 */
		public List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

		/** 添加数据方法，List方式添加 */
		public void appendToList(List<Map<String, String>> lists) {
			// A null list is ignored and no change is signalled.
			if (lists != null) {
				mList.addAll(lists);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/** 相应函数 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final CustomViewHolder viewHolder;
			// Rows are recycled. A new view is inflated only when none is offered, and the holder
			// kept in its tag avoids repeated findViewById calls.
			if (convertView == null) {
				viewHolder = new CustomViewHolder();
				// 获取局部布局
				convertView = layoutInflater.inflate(
						R.layout.hi_yuxun_xiangqing_item, null);
				// 获取各个组件
				viewHolder.headImageView = (ImageView) convertView
						.findViewById(R.id.headImageView);
				viewHolder.nameTextView = (TextView) convertView
						.findViewById(R.id.nameTextView);
				viewHolder.contentTextView = (TextView) convertView
						.findViewById(R.id.contentTextView);
				viewHolder.dateTextView = (TextView) convertView
						.findViewById(R.id.dateTextView);
				// 将viewholder存储在view中
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (CustomViewHolder) convertView.getTag();
			}
			
			// 设置各个控件
			final Map<String, String> map = mList.get(position);

			if (map != null) {
				viewHolder.nameTextView.setText(map.get("userName"));
				viewHolder.contentTextView.setText(map.get("content"));
				viewHolder.dateTextView.setText(map.get("createDate"));

				String headPath = null;
				// The stored head path is relative and is prefixed with the configured "url"
				// setting. An empty path stays null, so the default avatar is shown.
				if (StringUtil.isNotEmpty(map.get("userHeadPath"))) {
					headPath = ConfigUtil.getString("url") + map.get("userHeadPath");
				}
				loadImageByList(headPath, viewHolder.headImageView,
						R.drawable.user_logo_null);
			}

			return convertView;
		}
	}

	/**
	 * Caches the four views of one comment row and is stored in that row's tag.
	 */
	private static class CustomViewHolder {
		/** 头像 */
		ImageView headImageView;
		/** 姓名 */
		TextView nameTextView;
		/** 评论内容 */
		TextView contentTextView;
		/** 评论日期 */
		TextView dateTextView;
	}

	/** 图片缓存 */
	private ImageLoader imageLoader = new ImageLoader();

	/**
	 * 图片加载方法
	 * 
	 * @param path
	 *            加载的图片路径
	 * @param imageView
	 *            imageView视图
	 * @param defResId
	 *            默认加载图片
	 */
	private void loadImageByList(String path, final ImageView imageView,
			int defResId) {
		// Holds the bitmap returned right away from the cache, or the default bitmap when none
		// comes back.
		Bitmap bitmap = null;
		// A null or blank path falls back to the default resource. The callback sets the image
		// when it later delivers a non-null bitmap, unless the recycled row has asked for another.
		imageView.setTag(R.id.headImageView, path);
		if (path != null && !"".equals(path.trim())) {
			bitmap = imageLoader.loadImage(path, CommonUtil.News_Cache_File_Path,
					new ImageLoader.BitmapCallback() {
						@Override
						public void loadBitmapByFirst(Bitmap bitmap) {
							if (bitmap != null && path.equals(imageView.getTag(R.id.headImageView))) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});

			// If no bitmap comes back right away, the default image is shown until the callback
			// supplies the real one.
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// 获取cache中的图片
				boolean hasImage = false;
				// The decoded default image is cached under "defaultImage" plus the resource id,
				// so each resource id is decoded once and then reused.
				bitmap = imageLoader.getBitmapFromCache("defaultImage"
						+ defResId);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					hasImage = true;
				}

				// 如果不存在，那么重新生成
				if (!hasImage) {
					bitmap = BitmapFactory.decodeResource(getResources(),
							defResId);
					imageView.setImageBitmap(bitmap);
					imageLoader.addImage2Cache("defaultImage" + defResId,
							bitmap);
				}
			}
		} else {
			// 获取cache中的图片
			boolean hasImage = false;
			bitmap = imageLoader.getBitmapFromCache("defaultImage" + defResId);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				hasImage = true;
			}

			// 如果不存在，那么重新生成
			if (!hasImage) {
				bitmap = BitmapFactory.decodeResource(getResources(), defResId);
				imageView.setImageBitmap(bitmap);
				imageLoader.addImage2Cache("defaultImage" + defResId, bitmap);
			}
		}
	}

	/** 重写返回键回退 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and returns true to mark the key as handled. Every other key
		// goes to the superclass.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity.finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics is told about each resume and pause, so this screen's time is tracked
		// for the session.
		MobclickAgent.onResume(activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
