/*
 * Lets the current user edit their profile, change their head picture and send a picture for a VIP
 * request, all against a remote server. onCreate binds the views and loads the top-level division
 * list on a BaseThread, then setView fills the form from the shared user map and attaches the
 * click handlers. Text edits go through updateByThread and update. Picture flows launch the
 * gallery, camera or crop screen and come back through onActivityResult by request code. There the
 * bitmap is saved as a PNG on external storage, uploaded with uploadFileByServer, and the returned
 * path is posted. The user map (userInfo), photoFile and the chosen cityId are shared between the
 * handlers and the BaseThread callbacks, and every successful submission ends the screen with
 * RESULT_OK.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.common.BaseThread;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.CustomAlert;
import com.hi.fish.util.ImageUtil;
import com.hi.fish.util.ImageUtil.BitmapCallback;
import com.hi.fish.util.SharedPreferencesUtil;
import com.hi.fish.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state is shared between click handlers, onActivityResult and BaseThread callbacks.
 * userInfo is replaced inside update and updateUserHeadPath, which the doInBackground bodies call,
 * while the handlers read it to build file names and request parameters.
 */
public class UserUpdateActivity extends BaseActivity {
    /**
     * Kept as a field so anonymous listeners and helper calls can pass the Activity without
     * qualifying this.
     */
    private Activity activity = this;
    private CustomApplication application;
    private ImageUtil imageUtil = new ImageUtil();
    /**
     * Target file for the camera. goTakePhoto or goTakePhotoByVip sets it before launching, and
     * onActivityResult reads it again for request codes 1 and 10, so the latest launch decides
     * which file gets cropped.
     */
    private File photoFile;
    private int uploadType = 0;
    
    private ImageView headImageView;
    private TextView nameTextView;
    private EditText nameEditText;
    private EditText moodEditText;
    private EditText fishAgeEditText;
    private EditText jobEditText;
    private EditText aboutEditText;
    private EditText sinaEditText;
    private EditText weixinEditText;
    private TextView numberTextView;
    private LinearLayout vipLinearLayout;
    private TextView cityTextView;
    private LinearLayout cityLinearLayout;
    private EditText ageEditText;
    private RadioButton womanRadioButton;
    private RadioButton manRadioButton;
    private ImageButton submitImageButton;
    
    /**
     * Top-level divisions loaded by getProvince in onCreate, each a map with id, name and level
     * strings. It is handed to CustomAlert as the first dialog's list and is left empty if loading
     * fails.
     */
    private List<Map<String, String>> provinceList = new ArrayList<Map<String, String>>();
    /**
     * Id of the child division picked in the division dialog; it starts empty and the submit
     * handler reads it.
     */
    private String cityId = "";
    private String cityName;
    /**
     * One instance serves every dialog opening; showDivisionAlertDialog calls init again each time
     * before showing it.
     */
    private CustomAlert customAlert = new CustomAlert();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "UserDetailActivity";
        application = (CustomApplication) activity.getApplication();
        application.addActivity(activity);
        // Must run before setContentView, because a window feature has to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_data_edit);
        
        // userInfo is inherited from BaseActivity. Every read on this screen goes through this map
        // until update or updateUserHeadPath replaces it with the freshly stored copy.
        userInfo = application.getUserMap();
        handler.showProgressDialog("正在获取信息...", true);
        // initView runs first so the view fields exist before setView, which runs in the post
        // step, reads them. getProvince fills provinceList in the same step, so the division
        // dialog has data once the progress dialog closes.
        BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
            @Override
            public Object doInBackground(Object... params) {
                initView();
                getProvince();
                return null;
            }
        });
        baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
            @Override
            public void onPostExecute(Object result) {
                setView();
                handler.closeProgressDialog();
            }
        });
        baseThread.start();
    }
    
    /**
     * Binds the view fields by id. The back button only finishes the screen and never calls
     * setResult, so the caller sees RESULT_CANCELED.
     */
    private void initView() {
        headImageView = (ImageView) findViewById(R.id.headImageView);
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        nameEditText = (EditText) findViewById(R.id.nameEditText);
        moodEditText = (EditText) findViewById(R.id.moodEditText);
        fishAgeEditText = (EditText) findViewById(R.id.fishAgeEditText);
        jobEditText = (EditText) findViewById(R.id.jobEditText);
        aboutEditText = (EditText) findViewById(R.id.aboutEditText);
        sinaEditText = (EditText) findViewById(R.id.sinaEditText);
        weixinEditText = (EditText) findViewById(R.id.weixinEditText);
        numberTextView = (TextView) findViewById(R.id.numberTextView);
        vipLinearLayout = (LinearLayout) findViewById(R.id.vipLinearLayout);
        cityTextView = (TextView) findViewById(R.id.cityTextView);
        cityLinearLayout = (LinearLayout) findViewById(R.id.cityLinearLayout);
        ageEditText = (EditText) findViewById(R.id.ageEditText);
        womanRadioButton = (RadioButton) findViewById(R.id.womanRadioButton);
        manRadioButton = (RadioButton) findViewById(R.id.manRadioButton);
        submitImageButton = (ImageButton) findViewById(R.id.submitImageButton);
        
        ImageButton backButton = (ImageButton) findViewById(R.id.backImageButton);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }
    
    /**
     * Copies userInfo into the form and attaches the click handlers. Everything sits in one try,
     * so an exception such as a missing view is logged and skips the rest of the wiring.
     */
    private void setView() {
        try {
            nameTextView.setText(userInfo.get("name"));
            // The head path is relative, so it is appended to the configured server url; with no
            // path the layout's own image stays.
            if (userInfo.get("userHeadPath") != null) {
                String url = ConfigUtil.getString("url") + userInfo.get("userHeadPath");
                loadImage(url, headImageView, R.drawable.user_logo_null);
            }
            nameEditText.setText(userInfo.get("name"));
            moodEditText.setText(userInfo.get("mood"));
            fishAgeEditText.setText(userInfo.get("fishAge"));
            jobEditText.setText(userInfo.get("job"));
            aboutEditText.setText(userInfo.get("about"));
            sinaEditText.setText(userInfo.get("sina"));
            weixinEditText.setText(userInfo.get("weixin"));
            numberTextView.setText(userInfo.get("number"));
            // Only vipStatus "2" hides the VIP entry; "1", any other value or a missing key keeps
            // it visible and clickable.
            if ("2".equals(userInfo.get("vipStatus"))) {
                vipLinearLayout.setVisibility(View.GONE);
            } else {
                vipLinearLayout.setVisibility(View.VISIBLE);
            }
            cityTextView.setText(userInfo.get("city"));
            ageEditText.setText(userInfo.get("age"));
            // Sex "0" checks the woman button; anything else, null included, falls back to man.
            // This matches the submit handler, which sends "1" only when man is checked.
            if ("0".equals(userInfo.get("sex"))) {
                womanRadioButton.setChecked(true);
            } else {
                manRadioButton.setChecked(true);
            }
            
            // Reads every field at click time, so edits made after setView are sent. Name and
            // fishAge must be non-empty, or a toast is shown and nothing is sent. Mood, job,
            // about, sina, weixin and age may be empty and are sent as typed.
            submitImageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = nameEditText.getText().toString();
                    String mood = moodEditText.getText().toString();
                    String fishAge = fishAgeEditText.getText().toString();
                    String job = jobEditText.getText().toString();
                    String about = aboutEditText.getText().toString();
                    String sina = sinaEditText.getText().toString();
                    String weixin = weixinEditText.getText().toString();
                    if (!StringUtil.isNotEmpty(name)) {
                        handler.sendToastMessage("请填写昵称");
                        return;
                    }
                    if (!StringUtil.isNotEmpty(fishAge)) {
                        handler.sendToastMessage("请填写钓龄");
                        return;
                    }
                    // city is sent as "" unless StringUtil.isNotEmpty(cityId) returns true. In that
                    // case the id chosen in the division dialog is sent as user.division.id.
                    String city = "";
                    if (StringUtil.isNotEmpty(cityId)) {
                        city = cityId;
                    }
                    // Example: with man checked sex is "1"; with woman checked, or neither, it
                    // stays "0".
                    String sex = "0";
                    if (manRadioButton.isChecked()) {
                        sex = "1";
                    }
                    String age = ageEditText.getText().toString();
                    // Type 0 makes update run its network check before posting.
                    updateByThread(0, name, mood, fishAge, city, job, about, sina, weixin, sex, age);
                }
            });
            // Dialog item 0 opens the gallery and item 1 the camera, as AlertDialogOnClickListener
            // decides. The resulting picture is saved and uploaded as the new head image.
            headImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadType = 0;
                    String[] items = new String[] {"相册", "拍照"};
                    AlertDialog aDialog = new AlertDialog.Builder(activity)
                    .setTitle("选择头像图片").setItems(items, new AlertDialogOnClickListener()).create();
                    aDialog.show();
                }
            });
            
            // Same picker as the head image, but routed through the ByVip launchers, so results
            // arrive under request codes 10 and 20 and end in userVipByThread.
            vipLinearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadType = 1;
                    String[] items = new String[] {"相册", "拍照"};
                    AlertDialog aDialog = new AlertDialog.Builder(activity)
                    .setTitle("选择身份证图片").setItems(items, new AlertDialogOnClickListenerByVip()).create();
                    aDialog.show();
                }
            });
            
            // Opens the two-level division dialog; the choice lands in cityId and is only sent
            // with the next submit.
            cityLinearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDivisionAlertDialog();
                }
            });
        } catch (Exception e) {
            Log.e(tag, msg + "setView", e);
        }
    }
    
    /**
     * Passes the eleven values to BaseThread after the callback. doInBackground reads them back
     * from params in that same order, so the constructor arguments and the casts must stay
     * aligned.
     */
    private void updateByThread(int type, final String name, final String mood, final String fishAge, final String city,
            final String job, final String about, final String sina, final String weixin, final String sex, final String age) {
        handler.showProgressDialog("正在上传头像...", true);
        BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
            @Override
            public Object doInBackground(Object... params) {
                int type = (Integer) params[0];
                String name = (String) params[1];
                String mood = (String) params[2];
                String fishAge = (String) params[3];
                String city = (String) params[4];
                String job = (String) params[5];
                String about = (String) params[6];
                String sina = (String) params[7];
                String weixin = (String) params[8];
                String sex = (String) params[9];
                String age = (String) params[10];
                return update(type, name, mood, fishAge, city, job,
                        about, sina, weixin, sex, age);
            }
        }, type, name, mood, fishAge, city, job, about, sina, weixin, sex, age);
        // update returns either the literal "Success" or a message for the user. Anything else,
        // including a server error text, is shown as a toast and the screen stays open.
        baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
            @Override
            public void onPostExecute(Object result) {
                String msg = (String) result;
                handler.closeProgressDialog();
                if ("Success".equals(msg)) {
                    handler.sendToastMessage("修改成功");
                    setResult(RESULT_OK);
                    activity.finish();
                } else {
                    handler.sendToastMessage(msg);
                }
            }
        });
        baseThread.start();
    }
    
    /**
     * Posts the edited fields with the stored id and username to WapNews_updateByUser and returns
     * "Success" or a user message. On success the msg object from the reply is saved through
     * SharedPreferencesUtil and read back, so userInfo and the application's user map both hold
     * the server's copy of the profile.
     */
    private String update(int type, String name, String mood, String fishAge, String city,
            String job, String about, String sina, String weixin, String sex, String age) {
        String result = "";
        try {
            // A type of -1 skips the connectivity check; the only caller passes the 0 given by the
            // submit handler.
            if (type != -1) {
                boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
                if (!netWorkStatus) {
                    result = "您的网络连接失败,请检查您的网络";
                    return result;
                }
            }
            String url = "WapNews_updateByUser";
            // paramKey and paramValue are paired by index, so the twelve keys and twelve values
            // must keep the same order. user.division.id carries the chosen cityId or an empty
            // string.
            String[] paramKey = new String[] {
                    "user.id", "user.username", "user.name", "user.mood", "user.fishAge", "user.division.id",
                    "user.job", "user.about", "user.sina", "user.weixin", "user.sex", "user.age"
            };
            String[] paramValue = new String[] {
                    userInfo.get("id"), userInfo.get("username"), name, mood, fishAge, city,
                    job, about, sina, weixin, sex, age
            };
            String jsonString = ConnectUtil.getDataFromServerByPost(url, paramKey, paramValue);
            // A null or blank body, or an HTML page starting with <!DOCTYPE, counts as failure
            // before any JSON parsing is tried.
            if (jsonString == null || "".equals(jsonString.trim()) || jsonString.trim().startsWith("<!DOCTYPE")) {
                return result = "更新信息失败";
            }
            JSONObject jsonObject = new JSONObject(jsonString);
            // A reply without a status key, or a failed reply without an error key, throws from
            // the JSONObject getters and lands in the catch below, giving the generic failure
            // message.
            if (jsonObject != null && jsonObject.get("status") != null
                    && "Success".equals(jsonObject.getString("status"))) {
                JSONObject msgObject = jsonObject.getJSONObject("msg");
                if (msgObject != null) {
                    SharedPreferencesUtil.saveUserInfo(msgObject, activity);
                    userInfo = SharedPreferencesUtil.getUserInfo(activity);
                    application.setUserMap(userInfo);
                }
                result = "Success";
            } else {
                // The server's error text is returned as-is and the caller shows it in a toast.
                result = jsonObject.getString("error");
            }
        } catch (Exception e) {
            Log.e(tag, msg + "update", e);
            result = "更新信息失败";
        }
        return result;
    }
    
    /**
     * Head image flow: uploads the saved PNG to /UploadServlet. Only if that returns a non-empty
     * path is the path recorded on the user through updateUserHeadPath. A failed upload returns
     * the fixed message without contacting WapNews_updateByUser.
     */
    private void userHeadByThread(int type, String sdcardPicPath) {
        handler.showProgressDialog("正在上传头像...", true);
        BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
            @Override
            public Object doInBackground(Object... params) {
                int type = (Integer) params[0];
                String sdcardPicPath = (String) params[1];
                String uploadedPath = uploadFileByServer(sdcardPicPath, "/UploadServlet");
                if (StringUtil.isNotEmpty(uploadedPath)) {
                    return updateUserHeadPath(type, userInfo.get("id"), userInfo.get("username"), uploadedPath);
                } else {
                    return "上传头像失败";
                }
            }
        }, type, sdcardPicPath);
        baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
            @Override
            public void onPostExecute(Object result) {
                String msg = (String) result;
                handler.closeProgressDialog();
                if ("Success".equals(msg)) {
                    handler.sendToastMessage("上传头像成功");
                    setResult(RESULT_OK);
                    activity.finish();
                } else {
                    handler.sendToastMessage(msg);
                }
            }
        });
        baseThread.start();
    }
    
    /**
     * Same request and reply handling as update, but the post carries only id, username and the
     * uploaded userHeadPath, so the other profile fields are left out.
     */
    private String updateUserHeadPath(int type, String id, String username, String userHeadPath) {
        String result = "";
        try {
            if (type != -1) {
                boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
                if (!netWorkStatus) {
                    result = "您的网络连接失败,请检查您的网络";
                    return result;
                }
            }
            String url = "WapNews_updateByUser";
            String[] paramKey = new String[] {
                    "user.id", "user.username", "user.userHeadPath"
            };
            String[] paramValue = new String[] {
                    id, username, userHeadPath
            };
            String jsonString = ConnectUtil.getDataFromServerByPost(url, paramKey, paramValue);
            if (jsonString == null || "".equals(jsonString.trim()) || jsonString.trim().startsWith("<!DOCTYPE")) {
                return result = "更新信息失败";
            }
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject != null && jsonObject.get("status") != null
                    && "Success".equals(jsonObject.getString("status"))) {
                JSONObject msgObject = jsonObject.getJSONObject("msg");
                if (msgObject != null) {
                    SharedPreferencesUtil.saveUserInfo(msgObject, activity);
                    userInfo = SharedPreferencesUtil.getUserInfo(activity);
                    application.setUserMap(userInfo);
                }
                result = "Success";
            } else {
                result = jsonObject.getString("error");
            }
        } catch (Exception e) {
            Log.e(tag, msg + "update", e);
            result = "更新信息失败";
        }
        return result;
    }
    
    /**
     * VIP flow: uploads the PNG to /VipServlet, then files the request with the returned path
     * through updateUserVip. An empty upload result becomes the fixed failure message.
     */
    private void userVipByThread(int type, String sdcardPicPath) {
        handler.showProgressDialog("正在提交信息...", true);
        BaseThread baseThread = new BaseThread(handler, new BaseThread.DoInBackground() {
            @Override
            public Object doInBackground(Object... params) {
                int type = (Integer) params[0];
                String sdcardPicPath = (String) params[1];
                String picPath = uploadFileByServer(sdcardPicPath, "/VipServlet");
                if (StringUtil.isNotEmpty(picPath)) {
                    return updateUserVip(type, userInfo.get("id"), picPath);
                } else {
                    return "申请会员失败";
                }
            }
        }, type, sdcardPicPath);
        baseThread.setOnPostExecute(new BaseThread.OnPostExecute() {
            @Override
            public void onPostExecute(Object result) {
                String msg = (String) result;
                handler.closeProgressDialog();
                if ("Success".equals(msg)) {
                    handler.sendToastMessage("恭喜您！会员申请信息提交成功！");
                    // Sets vipStatus "1" in the shared user map without a server reload. setView
                    // hides the VIP row only for "2", so a later setView on this map still shows
                    // the row.
                    application.getUserMap().put("vipStatus", "1");
                    setResult(RESULT_OK);
                    activity.finish();
                } else {
                    handler.sendToastMessage(msg);
                }
            }
        });
        baseThread.start();
    }
    
    /**
     * Posts the user id and the uploaded picture path to WapNews_saveByUserVip. Unlike update it
     * stores nothing locally on success. It returns "Success" or a message, using the same rules
     * for blank, HTML and error replies.
     */
    private String updateUserVip(int type, String id, String picPath) {
        String result = "";
        try {
            if (type != -1) {
                boolean netWorkStatus = ConnectUtil.netWorkStatusNoToast(activity);
                if (!netWorkStatus) {
                    result = "您的网络连接失败,请检查您的网络";
                    return result;
                }
            }
            String url = "WapNews_saveByUserVip";
            String[] paramKey = new String[] {
                    "vip.user.id", "vip.picPath"
            };
            String[] paramValue = new String[] {
                    id, picPath
            };
            String jsonString = ConnectUtil.getDataFromServerByPost(url, paramKey, paramValue);
            if (jsonString == null || "".equals(jsonString.trim()) || jsonString.trim().startsWith("<!DOCTYPE")) {
                return result = "申请会员失败";
            }
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject != null && jsonObject.get("status") != null
                    && "Success".equals(jsonObject.getString("status"))) {
                result = "Success";
            } else {
                result = jsonObject.getString("error");
            }
        } catch (Exception e) {
            Log.e(tag, msg + "update", e);
            result = "申请会员失败";
        }
        return result;
    }
    
    /**
     * Requires mounted external storage, otherwise it toasts and returns. The camera writes its
     * full image to photoFile through EXTRA_OUTPUT, and request code 1 hands that file to
     * doCropPhoto when the camera returns.
     */
    private void goTakePhoto() {
        try {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(activity, "没有SD卡", Toast.LENGTH_SHORT).show();
                return;
            }
            String sdcardPicPath = Environment.getExternalStorageDirectory().getPath();
            // Example: id "12" gives <external storage><Head_Cache_File_Path>12_fishhead.png, the
            // same path that case 2 of onActivityResult later overwrites with the cropped bitmap.
            sdcardPicPath = sdcardPicPath + CommonUtil.Head_Cache_File_Path + userInfo.get("id") + "_fishhead.png";
            photoFile = new File(sdcardPicPath);
            if (!photoFile.getParentFile().exists()) {
                photoFile.getParentFile().mkdirs();
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE,null);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, 1);
        } catch (Exception e) {
        }
    }
    
    /**
     * Camera launch for the VIP picture. It uses the same storage check, but the file name ends in
     * _fishvip.png under Vip_Cache_File_Path and the result comes back as request code 10.
     */
    private void goTakePhotoByVip() {
        try {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(activity, "没有SD卡", Toast.LENGTH_SHORT).show();
                return;
            }
            String sdcardPicPath = Environment.getExternalStorageDirectory().getPath();
            sdcardPicPath = sdcardPicPath + CommonUtil.Vip_Cache_File_Path + userInfo.get("id") + "_fishvip.png";
            photoFile = new File(sdcardPicPath);
            if (!photoFile.getParentFile().exists()) {
                photoFile.getParentFile().mkdirs();
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE,null);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, 10);
        } catch (Exception e) {
        }
    }
    
    /**
     * Asks a gallery app for an image with crop extras: a 3 by 3 aspect, a 100 by 100 output and
     * return-data. The cropped bitmap is then expected in the result's extras under "data", which
     * case 2 of onActivityResult reads.
     */
    private void goPhotoPick() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT,null);
            intent.setType("image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 3);
            intent.putExtra("aspectY", 3);
            intent.putExtra("outputX", 100);
            intent.putExtra("outputY", 100);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);
        } catch (Exception e) {
        }
    }
    
    /**
     * Same gallery request as goPhotoPick but without outputX and outputY, so the returned size is
     * left to the picking app; results come back as request code 20.
     */
    private void goPhotoPickByVip() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT,null);
            intent.setType("image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 3);
            intent.putExtra("aspectY", 3);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 20);
        } catch (Exception e) {
        }
    }
    
    /**
     * Crops the camera file with the same extras as goPhotoPick and reuses request code 2, so
     * gallery and camera head images finish in one code path.
     */
    private void doCropPhoto(File file) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(Uri.fromFile(file), "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 3);
            intent.putExtra("aspectY", 3);
            intent.putExtra("outputX", 100);
            intent.putExtra("outputY", 100);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);
        } catch (Exception e) {
        }
    }
    
    /**
     * VIP counterpart of doCropPhoto: no fixed output size and request code 20, so camera and
     * gallery VIP pictures share one save-and-upload step.
     */
    private void doCropPhotoByVip(File file) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(Uri.fromFile(file), "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 3);
            intent.putExtra("aspectY", 3);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 20);
        } catch (Exception e) {
        }
    }
    
    /**
     * 上传图片到服务器
     * @param srcPath 需要上传的图片
     * @return
     */
    @SuppressWarnings("null")
    private String uploadFileByServer(String srcPath, String servletPath) {
        // Returns the server's msg string when the reply's status is "Success". In every other
        // case it returns null, including any I/O or JSON exception, which the empty catch
        // swallows.
        String result = null;
        String uploadUrl = ConfigUtil.getString("url") + servletPath;
        try {
            String end = "\r\n";
            String twoHyphens = "--";
            // The boundary must match the value declared in Content-Type. The part starts with
            // "--" plus the boundary, and the body ends with "--", the boundary and "--" again.
            String boundary = "******";
            URL url = new URL(uploadUrl);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoInput(true); // 允许输入流
            httpURLConnection.setDoOutput(true); // 允许输出流
            httpURLConnection.setUseCaches(false); // 不允许使用缓存
            httpURLConnection.setRequestMethod("POST"); // 请求方式，默认为GET
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive"); // 设置传送的方式为Keep-Alive
            httpURLConnection.setRequestProperty("Charset", "UTF-8"); // 设置字符集
            // 设置Content-Type以及boundary的值，其中boundary表示多种的边界，即为分割符的值
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
            dos.writeBytes(twoHyphens + boundary + end);
            // Only the last path segment is sent as fileName, e.g. /x/y/12_fishhead.png gives
            // 12_fishhead.png; the form field is named file.
            dos.writeBytes("Content-Disposition: form-data; name=\"file\"; fileName=\""
                    + srcPath.substring(srcPath.lastIndexOf("/") + 1) + "\"" + end);
            // The blank line separates the part headers from the raw image bytes.
            dos.writeBytes(end);
            FileInputStream fis = new FileInputStream(srcPath);
            byte[] buffer = new byte[8192]; // 8k
            int count = 0;
            // Copies the file in chunks of up to 8192 bytes. read returns -1 at end of file, and
            // only count bytes are written each pass, so the last partial chunk is not padded.
            while ((count = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, count);
            }
            fis.close();
            dos.writeBytes(end);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
            
            // Getting the input stream completes the request and waits for the reply. Only the
            // reply's first line is read, so the JSON has to arrive on one line to be parsed.
            InputStream is = httpURLConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "utf-8");
            BufferedReader br = new BufferedReader(isr);
            String jsonString = br.readLine();
            dos.close();
            is.close();
            Log.i(msg, "uploadFileByServer:" + jsonString);
            // An empty or missing first line leaves result null, which callers treat as a failed
            // upload.
            if (StringUtil.isNotEmpty(jsonString)) {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject != null && jsonObject.get("status") != null
                        && "Success".equals(jsonObject.getString("status"))) {
                    result = jsonObject.getString("msg");
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * Shows the cached bitmap if ImageUtil returns one at once. Otherwise a default image from the
     * defaultId resource is shown, and the callback replaces it when it receives a non-null
     * bitmap.
     */
    private void loadImage(final String url, final ImageView imageView, int defaultId) {
        Bitmap bitmap = imageUtil.loadAsynchronizationImage(url, CommonUtil.Head_Cache_File_Path, new BitmapCallback() {
            @Override
            public void loadBitmapByFirst(Bitmap bitmap) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // The default bitmap is shared under the key "defaultImage" through a SoftReference.
            // If it has been collected, the resource is decoded again and the cache entry is
            // replaced.
            boolean isExists = false;
            if (imageUtil.imageCache.containsKey("defaultImage")) {
                SoftReference<Bitmap> softReference = imageUtil.imageCache.get("defaultImage");
                if (softReference.get() != null) {
                    imageView.setImageBitmap(softReference.get());
                    isExists = true;
                }
            }
            if (!isExists) {
                Bitmap nowBitmap = BitmapFactory.decodeResource(getResources(), defaultId);
                imageView.setImageBitmap(nowBitmap);
                imageUtil.imageCache.put("defaultImage", new SoftReference<Bitmap>(nowBitmap));
            }
        }
    }
    
    /**
     * This method will be called when an activity you launched exits, giving
     * you the requestCode you started it with, the resultCode it returned, and
     * any additional data from it. The <var>resultCode</var> will be
     * {@link #RESULT_CANCELED} if the activity explicitly returned that, didn't
     * return any result, or crashed during its operation.
     * 
     * <p>
     * You will receive this call immediately before onResume() when your
     * activity is re-starting.
     * 
     * @param requestCode
     *            The integer request code originally supplied to
     *            startActivityForResult(), allowing you to identify who this
     *            result came from.
     * @param resultCode
     *            The integer result code returned by the child activity through
     *            its setResult().
     * @param data
     *            An Intent, which can return result data to the caller (various
     *            data can be attached to Intent "extras").
     * 
     * @see #startActivityForResult
     * @see #createPendingResult
     * @see #setResult(int)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera, gallery or crop screen does nothing here.
        switch (resultCode) {
        case RESULT_OK:
            // Request codes: 1 and 10 are camera shots that go on to cropping, and 2 and 20 are
            // cropped or picked bitmaps to save and upload, for head and VIP respectively. 0 ends
            // the screen with RESULT_OK.
            switch (requestCode) {
            case 0:
                setResult(RESULT_OK);
                activity.finish();
                break;
            case 1:
                doCropPhoto(photoFile);
                break;
            case 2:
                try {
                    // A null data intent or a failed write ends in the empty catch, and missing
                    // extras leave photo null, so either way the pick is dropped without a
                    // message.
                    Bundle extras = data.getExtras();
                    Bitmap photo = null;
                    if (extras != null) {
                        photo = extras.getParcelable("data");
                    }
                    if (photo != null) {
                        String sdcardPicPath = Environment.getExternalStorageDirectory().getPath();
                        sdcardPicPath = sdcardPicPath + CommonUtil.Head_Cache_File_Path + userInfo.get("id") + "_fishhead.png";
                        File picFile = new File(sdcardPicPath);
                        if (!picFile.getParentFile().exists()) {
                            picFile.getParentFile().mkdirs();
                        }
                        try (OutputStream stream = new FileOutputStream(picFile)) {
                            // PNG is lossless, so the quality value 100 does not change the
                            // output. The try-with-resources closes the stream before the upload
                            // reads the file.
                            photo.compress(CompressFormat.PNG, 100, stream);
                            stream.flush();
                        }
                        // The new head picture is shown at once, before the upload result is
                        // known.
                        headImageView.setImageBitmap(photo);
                        // Type 0 keeps the network check in updateHeadPath; the file just written
                        // is what gets uploaded.
                        userHeadByThread(0, sdcardPicPath);
                    }
                } catch (Exception e) {
                }
                break;
            case 10:
                doCropPhotoByVip(photoFile);
                break;
            case 20:
                try {
                    Bundle extras = data.getExtras();
                    Bitmap photo = null;
                    if (extras != null) {
                        photo = extras.getParcelable("data");
                    }
                    if (photo != null) {
                        String sdcardPicPath = Environment.getExternalStorageDirectory().getPath();
                        // Saved as <external storage><Head_Cache_File_Path><id>_fishvip.png and
                        // uploaded from there; the head image view is left unchanged.
                        sdcardPicPath = sdcardPicPath + CommonUtil.Head_Cache_File_Path + userInfo.get("id") + "_fishvip.png";
                        File picFile = new File(sdcardPicPath);
                        if (!picFile.getParentFile().exists()) {
                            picFile.getParentFile().mkdirs();
                        }
                        try (OutputStream stream = new FileOutputStream(picFile)) {
                            photo.compress(CompressFormat.PNG, 100, stream);
                            stream.flush();
                        }
                        // Starts the VIP submission with the saved file; type 0 keeps the network
                        // check in updateUserVip.
                        userVipByThread(0, sdcardPicPath);
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
            }
            break;
        case RESULT_CANCELED:
            break;
        default:
            break;
        }
    }
    
    /**
     * Fetches the top-level divisions from WapWeather_getParentList with no parameters and appends
     * them to provinceList. A blank or HTML body is not parsed as data, and any failure is logged
     * while provinceList keeps what it had.
     */
    private void getProvince() {
        try {
            String url = "WapWeather_getParentList";
            String[] paramKey = new String[] {};
            String[] paramValue = new String[] {};
            String jsonString = ConnectUtil.getDataFromServerByPost(url, paramKey, paramValue);
            if (jsonString == null || "".equals(jsonString.trim()) || jsonString.trim().startsWith("<!DOCTYPE")) {
                jsonString = null;
            }
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject != null && jsonObject.get("status") != null
                    && "Success".equals(jsonObject.getString("status"))) {
                JSONArray jsonArray = jsonObject.getJSONArray("msg");
                // Each entry keeps only id, name and level as strings; getString turns numeric
                // JSON values into text.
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
     * Same parsing as getProvince, for the children of parentId sent as weather.id to
     * WapWeather_getChildrenList. It returns a new list, which is empty when the request or
     * parsing fails.
     */
    private List<Map<String, String>> getChildDivision(String parentId) {
        List<Map<String, String>> division = new ArrayList<Map<String, String>>();
        try {
            String url = "WapWeather_getChildrenList";
            String[] paramKey = new String[] {
                    "weather.id"
            };
            String[] paramValue = new String[] {
                    parentId
            };
            String jsonString = ConnectUtil.getDataFromServerByPost(url, paramKey, paramValue);
            if (jsonString == null || "".equals(jsonString.trim()) || jsonString.trim().startsWith("<!DOCTYPE")) {
                jsonString = null;
            }
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject != null && jsonObject.get("status") != null
                    && "Success".equals(jsonObject.getString("status"))) {
                JSONArray jsonArray = jsonObject.getJSONArray("msg");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("id", jo.getString("id"));
                    map.put("name", jo.getString("name"));
                    map.put("level", jo.getString("level"));
                    division.add(map);
                }
            }
        } catch (Exception e) {
            Log.e(tag, msg + "getChildDivision", e);
        }
        return division;
    }
    
    /**
     * Builds the two callbacks CustomAlert needs: one fetches the children of a selected parent
     * through getChildDivision, and one receives the final parent and child choice. Only the child
     * id and name are kept, and submit sends cityId.
     */
    private void showDivisionAlertDialog() {
        CustomAlert.ChildDataInterface childDataInterface = new CustomAlert.ChildDataInterface() {
            @Override
            public List<Map<String, String>> getChildList(String parentId) {
                List<Map<String, String>> childList = getChildDivision(parentId);
                return childList;
            }
        };
        CustomAlert.ExecuteInterface executeInterface = new CustomAlert.ExecuteInterface() {
            @Override
            public void execute(String parentId, String parentName, String childId, String childName) {
                try {
                    cityId = childId;
                    cityName = childName;
                } catch (Exception e) {
                    Log.e(tag, msg, e);
                }
            }
        };
        customAlert.init(activity, provinceList, cityTextView, "请选择省市", "请选择市区",
                childDataInterface, executeInterface);
        customAlert.showParentCustomDialog();
    }
    
    /**
     * The item index follows the items array built in setView: index 1 is the camera entry, and
     * any other index opens the gallery.
     */
    private class AlertDialogOnClickListener implements
    android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface arg0, int item) {
            if (item == 1) {
                goTakePhoto();
            } else {
                goPhotoPick();
            }
        }

    }
    
    /**
     * Same index mapping as AlertDialogOnClickListener, routed to the VIP launchers.
     */
    private class AlertDialogOnClickListenerByVip implements
    android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface arg0, int item) {
            if (item == 1) {
                goTakePhotoByVip();
            } else {
                goPhotoPickByVip();
            }
        }

    }
    
    @Override
    protected void onDestroy() {
        // Recycles every cached bitmap that is still reachable and not yet recycled, including the
        // shared default image, then empties the cache before super.onDestroy runs.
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
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without calling setResult, so the caller gets RESULT_CANCELED; other keys
        // keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the page resume to the Umeng MobclickAgent, paired with MobclickAgent.onPause in
        // onPause.
        MobclickAgent.onResume(activity);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
    }
    
}
