/*
 * Shows one poster fetched from the server by the id in the launching intent's "posterId" extra.
 * onCreate hides the page and starts a BaseThread whose background step binds the views, downloads
 * the poster and parses it into the poster map; the post-execute step then builds the body from
 * that map and reveals the page. The body is split into text blocks and remote images. Images go
 * through ImageUtil with a bundled placeholder, and bitmaps still held in its cache are recycled
 * in onDestroy. Back finishes the activity, and resume and pause are reported to the Umeng
 * analytics agent.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.common.BaseThread;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.DpiUtil;
import com.hi.fish.util.ImageUtil;
import com.hi.fish.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class FishPosterDetailActivity extends BaseActivity {

	private Activity activity = this;
	private TextView titleTextView;
	private LinearLayout contentLinearLayout;
	private LinearLayout allLinearLayout;

	/**
	 * Filled by initData with the id, title and content strings. It stays empty when the fetch or
	 * parse fails, so setView then sets a null title and adds no body.
	 */
	private Map<String, String> poster = new HashMap<String, String>();

	/**
	 * Its imageCache holds the placeholder bitmap under "defaultImage" plus its resource id, next
	 * to whatever ImageUtil stores there; onDestroy recycles every live entry.
	 */
	private ImageUtil imageUtil = new ImageUtil();

	private CustomApplication application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "FishNewsDetailActivity";
		application = (CustomApplication) activity.getApplication();
		application.addActivity(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hi_poster_detail);
		userInfo = application.getUserMap();
		allLinearLayout = (LinearLayout) this.findViewById(R.id.allLinearLayout);
		// Kept hidden until setView has built the body; if setView throws, it stays hidden.
		allLinearLayout.setVisibility(View.GONE);
		handler.showProgressDialog("正在获取数据...", true);
		// initView must run before setView, because setView uses the title view and content
		// container it binds. getDataString returns null on any failure, which initData treats as
		// no data.
		BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
			@Override
			public Object doInBackground(Object... arg) {
				initView();
				String result = getDataString(0, getIntent().getStringExtra("posterId"));
				initData(result);
				return null;
			}
		});
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
			@Override
			public void onPostExecute(Object onPostExecute) {
				setView();
				handler.closeProgressDialog();
			}
		});
		baseThread.start();
	}

	private void initView() {
		titleTextView = (TextView) this.findViewById(R.id.titleTextView);
		contentLinearLayout = (LinearLayout) this.findViewById(R.id.contentLinearLayout);
		ImageButton backButton = (ImageButton) this.findViewById(R.id.backImageButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * Splits the content on the <customImage> marker and adds one child per piece, in order.
	 * Pieces starting with CommonUtil.Poster_Server_File_Path become images and the rest become
	 * text: "Hi<customImage>" + that path + "a.jpg<customImage>Bye" yields text "Hi", an image,
	 * then text "Bye". A leading marker yields an empty first piece, which is added as an empty
	 * text view.
	 */
	private void setView() {
		try {
			titleTextView.setText(poster.get("title"));
			String content = poster.get("content");

			if (content != null && !"".equals(content.trim())) {
				String contents[] = content.split("<customImage>");
				if (contents != null && contents.length > 0) {
					for (int i = 0; i < contents.length; i++) {
						String nowContent = contents[i];
						if (nowContent.indexOf(CommonUtil.Poster_Server_File_Path) == 0) {
							//说明是图片
							ImageView imageView = new ImageView(activity);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParams.gravity = Gravity.CENTER;
							imageView.setLayoutParams(layoutParams);
							String imagePath = nowContent;
							if (StringUtil.isNotEmpty(imagePath)) {
								// The path from the content is joined onto the configured "url"
								// base to form the download address.
								imagePath = ConfigUtil.getString("url") + imagePath;
							}
							loadImage(imagePath, imageView, R.drawable.default_001);
							contentLinearLayout.addView(imageView);
						} else {
							//说明是文字
							TextView textView = new TextView(activity);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							textView.setLayoutParams(layoutParams);
							textView.setText(nowContent);
							textView.setTextSize(CommonUtil.Text_Size);
							textView.setLineSpacing(CommonUtil.Text_Line_Spacing, 1);
							textView.setTextColor(getResources().getColor(R.color.huise));
							// Turns web and e-mail addresses, phone numbers and map addresses in
							// the text into tappable links.
							Linkify.addLinks(textView, Linkify.ALL);
							contentLinearLayout.addView(textView);
						}
					}
				}
			}
			allLinearLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e(tag, msg + "setView", e);
		}
	}

	/**
	 * Posts the id as "poster.id" and returns the response's "msg" text only when "status" is
	 * "Success", otherwise null. An HTML error page is set to null, so building the JSONObject
	 * throws and the catch returns null; unparsable text ends the same way. Type -1 skips the
	 * network check; onCreate passes 0, so when offline it toasts and returns null before any
	 * request.
	 */
	private String getDataString(int type, String posterId) {
		String resultMsg = null;
		String result = null;
		try {
			boolean netWorkStatus = true;
			//进入页面默认调用,type为-1的时候避免第一次进行弹框提示
			if (type != -1) {
				netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if (!netWorkStatus) {
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return resultMsg;
				}
			}
			result =
				ConnectUtil.getDataFromServerByPost("WapPoster_findPosterById", new String[] { "poster.id" }, new String[] { posterId });
			if (result != null && !"".equals(result.trim())) {
				//后台返回错误页面时视为无数据
				if (result.trim().startsWith("<!DOCTYPE")) {
					result = null;
				}
			}
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.get("status") != null && "Success".equals(jsonObject.getString("status"))) {
				resultMsg = jsonObject.getString("msg");
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
		}
		return resultMsg;
	}

	/**
	 * Parses msg as a JSON object. A missing id, title or content key makes getString throw, keeps
	 * the keys already stored and shows a toast. Null or empty input leaves poster unchanged with
	 * no toast.
	 */
	private void initData(String result) {
		try {
			if (result != null && !"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject != null) {
					poster.put("id", jsonObject.getString("id"));
					poster.put("title", jsonObject.getString("title"));
					poster.put("content", jsonObject.getString("content"));
				}
			}
		} catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag, msg + "initData", e);
		}
	}

	/**
	 * Makes the view full width with a height that DpiUtil derives from the bitmap's width and
	 * height, then shows it centred.
	 */
	private void setImageViewByBitmap(ImageView imageView, Bitmap bitmap) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		int height = DpiUtil.getHeightByNews(activity, bitmapWidth, bitmapHeight);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, height);
		layoutParams.gravity = Gravity.CENTER;
		imageView.setLayoutParams(layoutParams);
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * 加载远程图片 
	 */
	private void loadImage(String url, final ImageView imageView, int defaultId) {
		// A non-null return is shown at once. Otherwise the placeholder is shown now, and the
		// callback swaps in the downloaded bitmap when it arrives non-null.
		Bitmap bitmap =
			imageUtil.loadAsynchronizationImage(url, CommonUtil.Poster_Cache_File_Path, new ImageUtil.BitmapCallback() {
				public void loadBitmapByFirst(Bitmap bitmap) {
					if (bitmap != null) {
						setImageViewByBitmap(imageView, bitmap);
					}
				}
			});
		if (bitmap != null) {
			setImageViewByBitmap(imageView, bitmap);
		}else {
			// The placeholder is decoded once and shared through the cache. A soft reference the
			// collector has cleared forces a fresh decode, and the new bitmap replaces the stale
			// entry.
			boolean isExists = false;
			if (imageUtil.imageCache.containsKey("defaultImage" + defaultId)) {
				SoftReference<Bitmap> softReference = imageUtil.imageCache.get("defaultImage" + defaultId);
				if (softReference.get() != null) {
					setImageViewByBitmap(imageView, softReference.get());
					isExists = true;
				}
			}
			if (!isExists) {
				Bitmap nowBitmap = BitmapFactory.decodeResource(getResources(), defaultId);
				setImageViewByBitmap(imageView, nowBitmap);
				imageUtil.imageCache.put("defaultImage" + defaultId, new SoftReference<Bitmap>(nowBitmap));
			}
		}
	}

	protected void onDestroy() {
		// Recycles before super.onDestroy and then clears the map, so no entry is left pointing at
		// a recycled bitmap. Referents that were already collected or recycled are skipped.
		if (imageUtil != null && imageUtil.imageCache != null && imageUtil.imageCache.size() > 0) {
			Log.e(tag, "开始释放Bitmap");
			for (Entry<String, SoftReference<Bitmap>> entry : imageUtil.imageCache.entrySet()) {
				if (entry.getValue() != null) {
					SoftReference<Bitmap> softReference = entry.getValue();
					if (softReference.get() != null && !softReference.get().isRecycled()) {
						softReference.get().recycle();
						Log.e(tag, msg);
					}
				}
			}
			imageUtil.imageCache.clear();
			Log.e(tag, "成功释放Bitmap");
		}
		super.onDestroy();
	}

	//拦截返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back finishes the activity directly and reports the key as handled; other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity.finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	protected void onResume() {
		super.onResume();
		// Paired with the pause call in onPause so the analytics agent can bound each visible
		// period.
		MobclickAgent.onResume(activity);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
	}
}
