/*
 * Shows one news article fetched from the server and lets the reader praise it, bookmark it or
 * open its comments. onCreate resolves the bookmark category from the launching intent and shows a
 * progress dialog. It then hands a background task to BaseThread that binds the views, downloads
 * and parses the article into the news map, and asks whether the logged-in user has already
 * bookmarked it. setView then builds the body and wires the three action bars in the post-execute
 * callback. The praise, bookmark and bookmark-check requests follow one pattern: optional network
 * check, POST, then a JSON status test. Bitmaps gathered in imageUtil's cache are recycled when
 * the activity is destroyed.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.common.BaseHandler.OnAlertDialogButton;
import com.hi.fish.common.BaseThread;
import com.hi.fish.common.BaseThread.DoInBackground;
import com.hi.fish.common.BaseThread.OnPostExecute;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.DpiUtil;
import com.hi.fish.util.ImageLoader;
import com.hi.fish.util.ImageUtil;
import com.hi.fish.util.ImageUtil.BitmapCallback;
import com.hi.fish.util.SharedPreferencesUtil;
import com.hi.fish.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class FishNewsDetailActivity extends BaseActivity
{
    /**
     * Kept so the anonymous listeners and callbacks below can reach the activity without a
     * qualified this.
     */
    private Activity activity = this;

    private CustomApplication application;

    private LinearLayout allLinearLayout;

    private TextView topTitleTextView;

    private ImageButton backButton;

    private TextView titleTextView;

    private TextView sourceTextView;

    private TextView createDateTextView;

    private LinearLayout contentLinearLayout;

    private LinearLayout collectLinearLayout;

    private TextView collectTextView;

    private LinearLayout assistLinearLayout;

    private TextView assistTextView;

    private LinearLayout commentLinearLayout;

    private TextView commentTextView;

    /**
     * Article fields filled by initData under the keys id, title, content, source, createDate,
     * collectCount, assistCount and commentCount; empty if loading failed.
     */
    private Map<String, String> news = new HashMap<String, String>();

    /**
     * Owns the soft-reference bitmap cache that loadImage reads and writes and onDestroy recycles.
     */
    private ImageUtil imageUtil = new ImageUtil();

    private ImageLoader imageLoader = new ImageLoader();

    /**
     * Set to true by isExistCollect during loading or by a successful bookmark; read by setView
     * and the bookmark click handler, so a second bookmark tap does nothing.
     */
    private boolean isExistCollect = false;

    /**
     * Bookmark category "1", "2" or "3" from initCollectType, or null when the intent carries no
     * category id or the id lies below every range.
     */
    private String collectType = null;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.tag = "FishNewsDetailActivity";
        application = (CustomApplication) activity.getApplication();
        application.addActivity(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hi_news_detail);
        userInfo = application.getUserMap();

        // The whole page stays hidden until setView finishes without an exception, so a failed
        // load leaves a blank screen rather than half-filled views.
        allLinearLayout = (LinearLayout) findViewById(R.id.allLinearLayout);
        allLinearLayout.setVisibility(View.GONE);

        topTitleTextView = (TextView) findViewById(R.id.topTitleTextView);
        topTitleTextView.setText(getIntent().getStringExtra("topTitle"));
        backButton = (ImageButton) findViewById(R.id.backImageButton);
        backButton
                .setImageResource(getIntent().getIntExtra("newsCategoryIcon",
                        R.drawable.menu_yuxun));
        backButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                activity.finish();
            }
        });

        // Must run before the background task, which passes collectType to the bookmark check.
        initCollectType();

        handler.showProgressDialog("正在获取数据...", true);
        BaseThread baseThread = new BaseThread(handler, new DoInBackground()
        {
            public Object doInBackground(Object... objects)
            {
                initView();
                // Type 0 makes getDataString check connectivity first; a null result leaves news
                // empty.
                String dataString = getDataString(0, getIntent()
                        .getStringExtra("id"));
                initData(dataString);

                // The bookmark check runs only for a logged-in user; its -1 type skips the network
                // check, and its effect is the isExistCollect flag, not the returned string.
                if (userInfo != null
                        && StringUtil.isNotEmpty(userInfo.get("id")))
                {
                    String userId = userInfo.get("id");
                    String newsId = news.get("id");
                    isExistCollect(-1, userId, newsId, collectType);
                }

                return null;
            }
        });
        baseThread.setOnPostExecute(new OnPostExecute()
        {
            public void onPostExecute(Object object)
            {
                // Runs after the background work, so the news map and isExistCollect are already
                // set when the views are filled.
                setView();
                handler.closeProgressDialog();
            }
        });
        baseThread.start();
    }

    private void initView()
    {
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        sourceTextView = (TextView) findViewById(R.id.sourceTextView);
        createDateTextView = (TextView) findViewById(R.id.createDateTextView);
        contentLinearLayout = (LinearLayout) findViewById(R.id.contentLinearLayout);
        collectLinearLayout = (LinearLayout) findViewById(R.id.collectLinearLayout);
        assistLinearLayout = (LinearLayout) findViewById(R.id.assistLinearLayout);
        commentLinearLayout = (LinearLayout) findViewById(R.id.commentLinearLayout);
        collectTextView = (TextView) findViewById(R.id.collectTextView);
        assistTextView = (TextView) findViewById(R.id.assistTextView);
        commentTextView = (TextView) findViewById(R.id.commentTextView);
    }

    /**
     * Maps the numeric category id from the intent onto three consecutive ranges bounded by the
     * YuXun, ZhuangBei and JiaoXue constants. For example, an id equal to the ZhuangBei constant
     * fails the first test, passes the second and yields "2"; any id at or above the JiaoXue
     * constant yields "3". A non-numeric id makes parseInt throw, which nothing here catches.
     */
    private void initCollectType()
    {
        String newsCategoryId = getIntent().getStringExtra("newsCategoryId");
        if (StringUtil.isNotEmpty(newsCategoryId))
        {
            int newsCategoryIdInt = Integer.parseInt(newsCategoryId);
            int newsCategoryIdYuXun = Integer
                    .parseInt(CommonUtil.News_Category_Id_YuXun);
            int newsCategoryIdZhuangBei = Integer
                    .parseInt(CommonUtil.News_Category_Id_ZhuangBei);
            int newsCategoryIdJiaoXue = Integer
                    .parseInt(CommonUtil.News_Category_Id_JiaoXue);
            if (newsCategoryIdInt >= newsCategoryIdYuXun
                    && newsCategoryIdInt < newsCategoryIdZhuangBei)
            {
                collectType = "1";
            }
            else if (newsCategoryIdInt >= newsCategoryIdZhuangBei
                    && newsCategoryIdInt < newsCategoryIdJiaoXue)
            {
                collectType = "2";
            }
            else if (newsCategoryIdInt >= newsCategoryIdJiaoXue)
            {
                collectType = "3";
            }
        }
    }

    private void setView()
    {
        try
        {
            titleTextView.setText(news.get("title"));
            String source = news.get("source");
            sourceTextView.setText("来源：" + source);
            createDateTextView.setText(news.get("createDate"));

            String content = news.get("content");
            if (null != content && !"".equals(content.trim()))
            {
                // The body is cut at each <customImage> marker. For
                // "Intro<customImage>P/a.jpg<customImage>Outro", where P is the server file path,
                // this gives a text view, an image and a text view, in order.
                String[] contents = content.split("<customImage>");
                if (null != contents && contents.length > 0)
                {
                    for (int i = 0; i < contents.length; i++)
                    {
                        String nowContent = contents[i];
                        // A piece counts as an image only when it starts with the server file
                        // path; a piece that merely contains the path is shown as text.
                        if (0 == nowContent
                                .indexOf(CommonUtil.News_Server_File_Path))
                        {
                            ImageView imageView = new ImageView(activity);
                            LayoutParams layoutParams = new LayoutParams(
                                    LayoutParams.FILL_PARENT,
                                    LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.CENTER;
                            imageView.setLayoutParams(layoutParams);
                            String imagePath = nowContent;
                            if (StringUtil.isNotEmpty(imagePath))
                            {
                                // The stored path is relative, so the configured base url is put
                                // in front before loading.
                                imagePath = ConfigUtil.getString("url") + imagePath;
                            }
                            loadImage(imagePath, imageView,
                                    R.drawable.default_001);
                            contentLinearLayout.addView(imageView);
                        }
                        else
                        {
                            TextView textView = new TextView(activity);
                            LayoutParams layoutParams = new LayoutParams(
                                    LayoutParams.FILL_PARENT,
                                    LayoutParams.WRAP_CONTENT);
                            textView.setLayoutParams(layoutParams);
                            textView.setText(nowContent);
                            textView.setTextSize(CommonUtil.Text_Size);
                            textView.setLineSpacing(
                                    CommonUtil.Text_Line_Spacing, 1);
                            textView.setTextColor(getResources().getColor(
                                    R.color.huise));
                            // Turns web addresses, e-mail addresses, phone numbers and map
                            // addresses in the text into tappable links.
                            Linkify.addLinks(textView, Linkify.ALL);
                            contentLinearLayout.addView(textView);
                        }
                    }
                }
            }

            collectTextView.setText(news.get("collectCount"));
            assistTextView.setText(news.get("assistCount"));
            commentTextView.setText(news.get("commentCount"));

            // The praise flag lives in shared preferences under a key built from the tag and the
            // article id, such as FishNewsDetailActivity_42_Praise for id 42, so it survives
            // restarts and is kept per article.
            String isPraise = SharedPreferencesUtil
                    .getData(tag + "_" + news.get("id") + "_Praise",
                            activity);
            if (StringUtil.isNotEmpty(isPraise) && "true".equals(isPraise))
            {
                assistLinearLayout.setSelected(true);
            }
            assistLinearLayout.setOnClickListener(new OnClickListener()
            {
                public void onClick(View arg0)
                {
                    // Re-read on every tap because assistByThread stores the flag only after the
                    // server confirms, so the earlier lookup may be stale.
                    String isPraise = SharedPreferencesUtil.getData(
                            tag + "_" + news.get("id") + "_Praise", activity);
                    if (StringUtil.isNotEmpty(isPraise) && "true".equals(isPraise))
                    {
                        return;
                    }

                    // The flag is saved once the server has counted the praise, so a failed tap
                    // may be tried again.
                    assistByThread(0, news.get("id"));
                }
            });

            if (isExistCollect)
            {
                collectLinearLayout.setSelected(true);
            }
            collectLinearLayout.setOnClickListener(new OnClickListener()
            {
                public void onClick(View arg0)
                {
                    if (!isExistCollect)
                    {
                        // Fetched again because the user may have logged in through
                        // UserLoginActivity since the page loaded.
                        userInfo = application.getUserMap();
                        if (userInfo != null
                                && StringUtil.isNotEmpty(userInfo.get("id")))
                        {
                            String userId = userInfo.get("id");
                            String newsId = news.get("id");

                            saveCollectByThread(0, userId, newsId, collectType);
                        }
                        else
                        {
                            // With no logged-in user, a dialog offers to open the login screen;
                            // cancelling only closes the dialog.
                            handler.setOnAlertDialogButton(new OnAlertDialogButton()
                            {
                                public void onOkClick(View view)
                                {
                                    handler.closeAlertDialog();
                                    Intent intent = new Intent();
                                    intent.setClass(activity,
                                            UserLoginActivity.class);
                                    startActivityForResult(intent, 0);
                                }

                                public void onCancelClick(View view)
                                {
                                    handler.closeAlertDialog();
                                }
                            });
                            handler.showAlertDialog("登录提示", "您尚未登录，是否登录？",
                                    "登录", "取消", false);
                        }

                    }
                }
            });

            commentLinearLayout.setOnClickListener(new OnClickListener()
            {
                public void onClick(View arg0)
                {
                    String newsId = news.get("id");
                    Intent intent = new Intent();
                    intent.setClass(activity, FishNewsCommentActivity.class);
                    // Passes the same category icon on so the comment screen's back button matches
                    // this one.
                    intent.putExtra("newsCategoryIcon", getIntent()
                            .getIntExtra("newsCategoryIcon",
                                    R.drawable.menu_yuxun));
                    intent.putExtra("newsId", newsId);
                    startActivityForResult(intent, 0);
                }
            });

            allLinearLayout.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            Log.e(tag, msg + "setView", e);
        }
    }

    /**
     * Fetches the article JSON for newsId and returns the string stored under "msg" when "status"
     * equals "Success", otherwise null. A type of -1 skips the connectivity check, and any other
     * value checks it and toasts on failure. A null, blank or HTML reply is set to null so the
     * JSON parse fails into the catch, which logs it and returns null.
     */
    private String getDataString(int type, String newsId)
    {
        String result = null;
        try
        {
            if (-1 != type)
            {
                boolean netWorkStatus = ConnectUtil
                        .netWorkStatusNoToast(activity);

                if (!netWorkStatus)
                {
                    handler.sendToastMessage("您的网络连接失败,请检查您的网络");
                    return result;
                }
            }

            String strResult = ConnectUtil.getDataFromServerByPost("WapNews_findNewsDetail",
                    new String[] { "news.id" },
                    new String[] { newsId });

            if (null == strResult || "".equals(strResult.trim())
                    || strResult.trim().startsWith("<!DOCTYPE"))
            {
                strResult = null;
            }

            JSONObject object = new JSONObject(strResult);
            if (null != object.get("status")
                    && "Success".equals(object.getString("status")))
            {
                result = object.getString("msg");
            }
        }
        catch (Exception e)
        {
            Log.e(tag, msg + "getDataString", e);
        }

        return result;
    }

    /**
     * Parses the string from getDataString into the news map. A null or empty input leaves the map
     * untouched. If a key is missing, getString throws, the user gets a toast, and the fields put
     * before the failure stay in the map.
     */
    private void initData(String result)
    {
        try
        {
            if (null != result && !"".equals(result))
            {
                JSONObject jsonObject = new JSONObject(result);
                if (null != jsonObject)
                {
                    news.put("id", jsonObject.getString("id"));
                    news.put("title", jsonObject.getString("title"));
                    news.put("content", jsonObject.getString("content"));
                    news.put("source", jsonObject.getString("source"));
                    news.put("createDate", jsonObject.getString("createDate"));
                    news.put("collectCount", jsonObject
                            .getString("collectCount"));
                    news.put("assistCount", jsonObject.getString("assistCount"));
                    news
                            .put("commentCount", jsonObject
                                    .getString("commentCount"));
                }
            }
        }
        catch (Exception e)
        {
            handler.sendToastMessage("初始化数据失败");
            Log.e(tag, msg + "initData", e);
        }
    }

    /**
     * Sends a praise request off the UI thread. On success the post-execute step adds one to the
     * shown count, marks the bar selected and saves the per-article flag that blocks later taps;
     * otherwise the returned text is shown as a toast.
     */
    private void assistByThread(int type, String newsId)
    {
        handler.showProgressDialog("正在提交信息...", true);
        BaseThread baseThread = new BaseThread(handler,
                new DoInBackground()
                {
                    public Object doInBackground(Object... objects)
                    {
                        int type = (Integer) objects[0];
                        String newsId = (String) objects[1];

                        String resultMsg = assist(type, newsId);
                        return resultMsg;
                    }
                }, type, newsId);

        baseThread.setOnPostExecute(new OnPostExecute()
        {
            public void onPostExecute(Object object)
            {
                String msg = (String) object;
                handler.closeProgressDialog();
                if ("Success".equals(msg))
                {
                    handler.sendToastMessage("关注成功");

                    // Assumes assistCount holds a decimal integer, as it does after a successful
                    // initData; for "7" the bar then shows "8".
                    int assistCount = Integer.parseInt(news.get("assistCount"));
                    news.put("assistCount", String.valueOf(assistCount + 1));
                    assistTextView.setText(news.get("assistCount"));
                    assistLinearLayout.setSelected(true);
                    SharedPreferencesUtil.saveData(
                            tag + "_" + news.get("id") + "_Praise", activity, "true");
                }
                else
                {
                    handler.sendToastMessage(msg);
                }
            }
        });
        baseThread.start();
    }

    /**
     * Returns "Success" when the server reports success, the server's "error" text when it does
     * not, or a fixed failure message for a missing or HTML reply, a network failure or any
     * exception. A type of -1 skips the connectivity check.
     */
    private String assist(int type, String newsId)
    {
        String result = null;
        try
        {
            if (-1 != type)
            {
                boolean netWorkStatus = ConnectUtil
                        .netWorkStatusNoToast(activity);

                if (!netWorkStatus)
                {
                    return "您的网络连接失败,请检查您的网络";
                }
            }

            String strResult = ConnectUtil.getDataFromServerByPost(
                    "WapNews_updateByNewsAssist",
                    new String[] { "news.id" },
                    new String[] { newsId });
            if (null == strResult || "".equals(strResult.trim())
                    || strResult.trim().startsWith("<!DOCTYPE"))
            {
                return "关注失败";
            }

            JSONObject object = new JSONObject(strResult);
            if (null != object && null != object.get("status")
                    && "Success".equals(object.getString("status")))
            {
                result = "Success";
            }
            else
            {
                result = object.getString("error");
            }
        }
        catch (Exception e)
        {
            Log.e(tag, msg + "update", e);
            result = "关注失败";
        }

        return result;
    }

    /**
     * Same flow as assistByThread, but for bookmarking. On success it raises collectCount by one,
     * selects the bar and sets isExistCollect so the click handler ignores later taps.
     */
    private void saveCollectByThread(int type, final String userId,
            final String newsId, final String collectType)
    {
        handler.showProgressDialog("正在提交评论...", true);
        BaseThread baseThread = new BaseThread(handler,
                new DoInBackground()
                {
                    public Object doInBackground(Object... objects)
                    {
                        int type = (Integer) objects[0];
                        String userId = (String) objects[1];
                        String newsId = (String) objects[2];
                        String collectType = (String) objects[3];

                        String resultMsg = saveCollect(type, userId, newsId,
                                collectType);
                        return resultMsg;
                    }
                }, type, userId, newsId, collectType);

        baseThread.setOnPostExecute(new OnPostExecute()
        {
            public void onPostExecute(Object object)
            {
                String msg = (String) object;
                handler.closeProgressDialog();
                if ("Success".equals(msg))
                {
                    handler.sendToastMessage("收藏成功");

                    int collectCount = Integer.parseInt(news
                            .get("collectCount"));
                    news.put("collectCount", String
                            .valueOf(collectCount + 1));
                    collectTextView.setText(news.get("collectCount"));
                    collectLinearLayout.setSelected(true);
                    isExistCollect = true;
                }
                else
                {
                    handler.sendToastMessage(msg);
                }
            }
        });
        baseThread.start();
    }

    /**
     * Posts the user id, bookmark category and article id. It returns "Success", the server's
     * "error" text, or a fixed failure message, using the same rules as assist.
     */
    private String saveCollect(int type, String userId, String newsId,
            String collectType)
    {
        String result = null;
        try
        {
            if (-1 != type)
            {
                boolean netWorkStatus = ConnectUtil
                        .netWorkStatusNoToast(activity);

                if (!netWorkStatus)
                {
                    return "您的网络连接失败,请检查您的网络";
                }
            }

            String strResult = ConnectUtil.getDataFromServerByPost(
                    "WapCollect_saveByCollect",
                    new String[] { "collect.user.id", "collect.type",
                            "collect.newsId" },
                    new String[] { userId, collectType, newsId });
            if (null == strResult || "".equals(strResult.trim())
                    || strResult.trim().startsWith("<!DOCTYPE"))
            {
                return "收藏失败";
            }

            JSONObject object = new JSONObject(strResult);
            if (null != object && null != object.get("status")
                    && "Success".equals(object.getString("status")))
            {
                result = "Success";
            }
            else
            {
                result = object.getString("error");
            }
        }
        catch (Exception e)
        {
            Log.e(tag, msg + "saveCollect", e);
            result = "收藏失败";
        }

        return result;
    }

    /**
     * Asks the server whether this user has already bookmarked the article and sets isExistCollect
     * to true only when the reply status is "Success". Any other reply or failure leaves the flag
     * as it was. The returned string mirrors saveCollect's results.
     */
    private String isExistCollect(int type, String userId, String newsId,
            String collectType)
    {
        String result = null;
        try
        {
            if (-1 != type)
            {
                boolean netWorkStatus = ConnectUtil
                        .netWorkStatusNoToast(activity);

                if (!netWorkStatus)
                {
                    return "您的网络连接失败,请检查您的网络";
                }
            }

            String strResult = ConnectUtil.getDataFromServerByPost(
                    "WapCollect_isExistCollect",
                    new String[] { "collect.user.id", "collect.type",
                            "collect.newsId" },
                    new String[] { userId, collectType, newsId });
            if (null == strResult || "".equals(strResult.trim())
                    || strResult.trim().startsWith("<!DOCTYPE"))
            {
                return "收藏失败";
            }

            JSONObject object = new JSONObject(strResult);
            if (null != object && null != object.get("status")
                    && "Success".equals(object.getString("status")))
            {
                isExistCollect = true;
                result = "Success";
            }
            else
            {
                result = object.getString("error");
            }
        }
        catch (Exception e)
        {
            Log.e(tag, msg + "saveCollect", e);
            result = "收藏失败";
        }

        return result;
    }

    /**
     * Width fills the parent and height comes from DpiUtil given the bitmap's own size, so each
     * image gets a height scaled to its proportions instead of the wrap-content height set when
     * the view was created.
     */
    private void setImageViewByBitmap(ImageView imageView, Bitmap bitmap)
    {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int height = DpiUtil.getHeightByNews(activity, bitmapWidth,
                bitmapHeight);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
                height);
        layoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(layoutParams);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Shows the bitmap at once if imageUtil returns one. Otherwise it shows the default drawable,
     * and the callback swaps in the real bitmap if it later arrives non-null. The decoded default
     * is cached under "defaultImage" plus its resource id, so every image on the page reuses one
     * decode until the soft reference is cleared.
     */
    private void loadImage(String url, final ImageView imageView,
            final int defaultId)
    {
        Bitmap bitmap = imageUtil.loadAsynchronizationImage(url,
                CommonUtil.News_Cache_File_Path, new BitmapCallback()
                {
                    public void loadBitmapByFirst(Bitmap bitmap)
                    {
                        if (null != bitmap)
                        {
                            setImageViewByBitmap(imageView, bitmap);
                        }
                    }
                });
        if (null != bitmap)
        {
            setImageViewByBitmap(imageView, bitmap);
        }
        else
        {
            boolean isExists = false;
            if (imageUtil.imageCache.containsKey("defaultImage" + defaultId))
            {
                SoftReference<Bitmap> softReference = imageUtil.imageCache
                        .get("defaultImage" + defaultId);
                // The soft reference may have been cleared by the garbage collector even though
                // the key remains, so it falls through to decoding again.
                if (null != softReference.get())
                {
                    setImageViewByBitmap(imageView, softReference.get());
                    isExists = true;
                }
            }

            if (!isExists)
            {
                Bitmap nowBitmap = BitmapFactory.decodeResource(
                        getResources(), defaultId);
                setImageViewByBitmap(imageView, nowBitmap);
                imageUtil.imageCache.put("defaultImage" + defaultId,
                        new SoftReference<Bitmap>(nowBitmap));
            }
        }
    }

    protected void onDestroy()
    {
        // Recycles every bitmap still held in the cache, including the shared default image, and
        // then empties the cache. The image views must not draw these bitmaps after this point,
        // which holds because the activity is going away.
        if (null != imageUtil && null != imageUtil.imageCache
                && imageUtil.imageCache.size() > 0)
        {
            Log.e(tag, "开始释放Bitmap");
            for (Entry<String, SoftReference<Bitmap>> entry : imageUtil.imageCache
                    .entrySet())
            {
                if (null != entry.getValue())
                {
                    SoftReference<Bitmap> softReference = entry.getValue();
                    if (null != softReference.get()
                            && !softReference.get().isRecycled())
                    {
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

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;

        // Back closes this screen directly and returns true to consume the key; other keys go to
        // the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            activity.finish();
            result = true;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    protected void onResume()
    {
        super.onResume();
        // The Umeng analytics session is resumed here and paused in onPause, so time on this
        // screen is counted.
        MobclickAgent.onResume(activity);
    }

    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(activity);
    }
}
