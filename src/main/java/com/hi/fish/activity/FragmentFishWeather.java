/*
 * Shows a weather and sea-fishing forecast for one administrative division, fetched from a server
 * as JSON. On first show, a BaseThread worker loads the top-level divisions into provinceList. It
 * then fetches the forecast for the saved city id, or saves and uses the entry at index 1 of that
 * list, and flattens the reply into weatherMap. The post-execute callback wires the buttons and
 * fills the views through setView and setWeatherView. Tapping the chooser opens a CustomAlert fed
 * by provinceList and getChildDivision, whose execute callback repeats the fetch, parse and render
 * cycle for the picked division. The three day tabs rerender the sea details through initSeaView,
 * and a poster image, when the reply asks for one, is loaded through ImageUtil with a cached
 * default drawable; every cached bitmap is recycled in onDestroy.
 */
package com.hi.fish.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.fish.common.BaseFragment;
import com.hi.fish.common.BaseThread;
import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.ConfigUtil;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.CustomAlert;
import com.hi.fish.util.DpiUtil;
import com.hi.fish.util.ImageUtil;
import com.hi.fish.util.SharedPreferencesUtil;
import com.hi.fish.util.StringUtil;
import com.hi.fish.view.SlidingMenu;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * handler, tag and msg are not declared here, so they come from BaseFragment; network work runs
 * inside BaseThread workers, and view updates run in their post-execute callbacks.
 */
@SuppressLint("ValidFragment")
public class FragmentFishWeather extends BaseFragment {
	
	/**
	 * Set in onActivityCreated and null before that; the worker code, preference calls and
	 * CustomAlert all read it.
	 */
	private Activity activity;
	private SlidingMenu mSlidingMenu;
	private ImageButton leftImageButton;
	private ImageButton userImageButton;
	private LinearLayout mainLinearLayout;
	private LinearLayout weatherchoseLinearLayout;
	private TextView weatherTitleTextView;
	private TextView cityTextView;
	private TextView tempTextView;
	private TextView weatherTextView;
	private TextView fxTextView;
	private LinearLayout weather1LinearLayout;
	private TextView week1TextView;
	private TextView temp1TextView;
	private LinearLayout weather2LinearLayout;
	private TextView week2TextView;
	private TextView temp2TextView;
	private LinearLayout weather3LinearLayout;
	private TextView week3TextView;
	private TextView temp3TextView;
	private TextView windDirectionTextView;
	private TextView windPowerTextView;
	private TextView fishIndexTextView;
	private TextView promptTextView;
	private TextView waterQualityTextView;
	private TextView waterTempTextView;
	private TextView waveHeightTextView;
	private TextView highWaterDateTextView;
	private TextView highWaterTextView;
	private TextView lowWaterDateTextView;
	private TextView lowWaterTextView;
	/**
	 * seaImageLinearLayout and seaTextLinearLayout are shown alternately: the image panel when the
	 * reply flags a poster, the text panel otherwise.
	 */
	private LinearLayout seaImageLinearLayout;
	private ImageView posterImageView;
	private LinearLayout seaTextLinearLayout;
	
	/**
	 * Flat key-to-string copy of the latest forecast. It is created on the first initData and
	 * reused afterwards, so a later load overwrites keys rather than replacing the map. Keys
	 * ending in 1, 2 or 3 belong to the matching day tab.
	 */
	private Map<String,String> weatherMap;
	
	/**
	 * Top-level divisions, each a map with id, name and level. getProvince appends them on the
	 * first load, and they are passed to CustomAlert as the parent level.
	 */
	private List<Map<String,String>> provinceList = new ArrayList<Map<String,String>>();
	/**
	 * Holds the ids from the last CustomAlert confirmation until the worker thread in execute
	 * reads them; both are reset to empty once that fetch ends.
	 */
	private String provinceId = "";
	private String cityId = "";
	private String provinceName;
	private String cityName;
	
	/**
	 * A single CustomAlert is reused, and showDivisionAlertDialog reinitialises it each time the
	 * chooser opens.
	 */
	private CustomAlert customAlert = new CustomAlert();
	
	/**
	 * Its imageCache holds both poster and default bitmaps for loadImage and is emptied in
	 * onDestroy.
	 */
	private ImageUtil imageUtil = new ImageUtil();

	/**
	 * Leaves mSlidingMenu null.
	 */
	public FragmentFishWeather() {
	}

	/**
	 * The sliding menu is passed in through this constructor, so the lint rule that wants a
	 * no-argument fragment constructor is suppressed.
	 */
	@SuppressLint("ValidFragment")
	public FragmentFishWeather(SlidingMenu mSlidingMenu) {
		this.mSlidingMenu = mSlidingMenu;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// tag prefixes the preference keys, so the saved city lives under FragmentWeather_city_id
		// and FragmentWeather_city_name; renaming it loses the saved choice. It is set here
		// because onActivityCreated, which reads those keys, runs after onCreateView.
		tag = "FragmentWeather";
		View view = inflater.inflate(R.layout.hi_tianqi, null);
		initView(view);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = this.getActivity();
		
		// The content stays hidden until setView has filled it; if setView throws, it stays
		// hidden.
		mainLinearLayout.setVisibility(View.GONE);

		handler.showProgressDialog("正在获取数据...", true);
		BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground(){

			@Override
			public Object doInBackground(Object... params) {
				// getProvince runs first so provinceList is ready both for the default below and
				// for the chooser dialog opened later.
				getProvince();
				
				// This local shadows the cityId field.
				String cityId = SharedPreferencesUtil.getData(tag+"_city_id",activity);
				if(StringUtil.isNotEmpty(cityId)){
					String responseData = getDataString(0,cityId);
					
					initData(responseData);
				}else{
					if(provinceList != null && provinceList.size() > 0){
						// With no saved city, the entry at index 1 of provinceList becomes the
						// default and is saved. For example, if getProvince returned A, B and C,
						// then B's id and name are stored and B's forecast is fetched. These keys
						// are written only here; picks made in the chooser do not change them.
						SharedPreferencesUtil.saveData(tag+"_city_id",activity, provinceList.get(1).get("id"));
						SharedPreferencesUtil.saveData(tag+"_city_name",activity, provinceList.get(1).get("name"));
						String responseData = getDataString(0,provinceList.get(1).get("id"));
						
						initData(responseData);
					}
				}
				return null;
			}
			
		});
		baseThread.setOnPostExecute(new BaseThread.OnPostExecute(){

			@Override
			public void onPostExecute(Object result) {
				// Runs whether or not a forecast arrived, rendering whatever weatherMap holds at
				// that point.
				setView();
				
				handler.closeProgressDialog();
			}
			
		});
		baseThread.start();
	}
	
	/**
	 * Only looks up views. Listeners and text are set later in setView and setWeatherView, once
	 * data exists.
	 */
	private void initView(View view){
		leftImageButton = (ImageButton)view.findViewById(R.id.leftImageButton);
		userImageButton = (ImageButton)view.findViewById(R.id.userImageButton);
		mainLinearLayout = (LinearLayout)view.findViewById(R.id.mainLinearLayout);
		weatherchoseLinearLayout = (LinearLayout)view.findViewById(R.id.weatherchoseLinearLayout);
		weatherTitleTextView = (TextView)view.findViewById(R.id.weatherTitleTextView);
		cityTextView = (TextView)view.findViewById(R.id.cityTextView);
		tempTextView = (TextView)view.findViewById(R.id.tempTextView);
		weatherTextView = (TextView)view.findViewById(R.id.weatherTextView);
		fxTextView = (TextView)view.findViewById(R.id.fxTextView);
		weather1LinearLayout = (LinearLayout)view.findViewById(R.id.weather1LinearLayout);
		week1TextView = (TextView)view.findViewById(R.id.week1TextView);
		temp1TextView = (TextView)view.findViewById(R.id.temp1TextView);
		weather2LinearLayout = (LinearLayout)view.findViewById(R.id.weather2LinearLayout);
		week2TextView = (TextView)view.findViewById(R.id.week2TextView);
		temp2TextView = (TextView)view.findViewById(R.id.temp2TextView);
		weather3LinearLayout = (LinearLayout)view.findViewById(R.id.weather3LinearLayout);
		week3TextView = (TextView)view.findViewById(R.id.week3TextView);
		temp3TextView = (TextView)view.findViewById(R.id.temp3TextView);
		windDirectionTextView = (TextView)view.findViewById(R.id.windDirectionTextView);
		windPowerTextView = (TextView)view.findViewById(R.id.windPowerTextView);
		fishIndexTextView = (TextView)view.findViewById(R.id.fishIndexTextView);
		promptTextView = (TextView)view.findViewById(R.id.promptTextView);
		waterQualityTextView = (TextView)view.findViewById(R.id.waterQualityTextView);
		waterTempTextView = (TextView)view.findViewById(R.id.waterTempTextView);
		waveHeightTextView = (TextView)view.findViewById(R.id.waveHeightTextView);
		highWaterDateTextView = (TextView)view.findViewById(R.id.highWaterDateTextView);
		highWaterTextView = (TextView)view.findViewById(R.id.highWaterTextView);
		lowWaterDateTextView = (TextView)view.findViewById(R.id.lowWaterDateTextView);
		lowWaterTextView = (TextView)view.findViewById(R.id.lowWaterTextView);
		seaImageLinearLayout = (LinearLayout)view.findViewById(R.id.seaImageLinearLayout);
		posterImageView = (ImageView)view.findViewById(R.id.posterImageView);
		seaTextLinearLayout = (LinearLayout)view.findViewById(R.id.seaTextLinearLayout);
	}
	
	/**
	 * Attaches the header listeners and sets the title from the saved city name, then renders the
	 * forecast; setWeatherView then replaces the title with the name from the reply. Any exception
	 * is logged, and mainLinearLayout stays hidden because its visibility change comes last.
	 */
	private void setView(){
		try{
			// The click handlers cast the host to MainActivity, so under any other host activity
			// they throw ClassCastException.
			leftImageButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					((MainActivity)FragmentFishWeather.this.getActivity()).showLeft();
				}
				
			});
			
			userImageButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					((MainActivity)FragmentFishWeather.this.getActivity()).showRight();
				}
				
			});
			
			// Opens the division chooser; a confirmed pick reloads the forecast through the
			// callbacks built in showDivisionAlertDialog.
			weatherchoseLinearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDivisionAlertDialog();
				}
			});
			
			weatherTitleTextView.setText(SharedPreferencesUtil.getData(tag+"_city_name",activity));
			
			setWeatherView();
			
			mainLinearLayout.setVisibility(View.VISIBLE);
		}catch (Exception e) {
			Log.e(tag,msg+"setView",e);
		}
	}
	
	/**
	 * Fills the eleven sea-condition rows for one day tab, and flag chooses the key suffix, so
	 * flag 2 reads WindDirection2 through LowWater2. Each row shows its label plus the value when
	 * StringUtil.isNotEmpty accepts the value and is hidden otherwise. For example, WaveHeight2 of
	 * 1.5 shows the wave-height label followed by 1.5. Flags other than 1, 2 or 3 change nothing.
	 */
	private void initSeaView(int flag){
		switch (flag) {
			// Day-one keys; setWeatherView selects this case after every load.
			case 1:
				if(StringUtil.isNotEmpty(weatherMap.get("WindDirection1"))){
					windDirectionTextView.setText("风向："+weatherMap.get("WindDirection1"));
					windDirectionTextView.setVisibility(View.VISIBLE);
				}else{
					windDirectionTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("WindPower1"))){
					windPowerTextView.setText("风力(级)："+weatherMap.get("WindPower1"));
					windPowerTextView.setVisibility(View.VISIBLE);
				}else{
					windPowerTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("FishIndex1"))){
					fishIndexTextView.setText("海钓指数："+weatherMap.get("FishIndex1"));
					fishIndexTextView.setVisibility(View.VISIBLE);
				}else{
					fishIndexTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("Prompt1"))){
					promptTextView.setText("提示："+weatherMap.get("Prompt1"));
					promptTextView.setVisibility(View.VISIBLE);
				}else{
					promptTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("WaterQuality1"))){
					waterQualityTextView.setText("水质："+weatherMap.get("WaterQuality1"));
					waterQualityTextView.setVisibility(View.VISIBLE);
				}else{
					waterQualityTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("WaterTemp1"))){
					waterTempTextView.setText("水温 ："+weatherMap.get("WaterTemp1"));
					waterTempTextView.setVisibility(View.VISIBLE);
				}else{
					waterTempTextView.setVisibility(View.GONE);
				}	
				if(StringUtil.isNotEmpty(weatherMap.get("WaveHeight1"))){
					waveHeightTextView.setText("浪高(米)："+weatherMap.get("WaveHeight1"));
					waveHeightTextView.setVisibility(View.VISIBLE);
				}else{
					waveHeightTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("HighWaterDate1"))){
					highWaterDateTextView.setText("高潮时刻(时间)："+weatherMap.get("HighWaterDate1"));
					highWaterDateTextView.setVisibility(View.VISIBLE);
				}else{
					highWaterDateTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("HighWater1"))){
					highWaterTextView.setText("高潮(CM)："+weatherMap.get("HighWater1"));
					highWaterTextView.setVisibility(View.VISIBLE);
				}else{
					highWaterTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("LowWaterDate1"))){
					lowWaterDateTextView.setText("低潮时刻(时间)："+weatherMap.get("LowWaterDate1"));
					lowWaterDateTextView.setVisibility(View.VISIBLE);
				}else{
					lowWaterDateTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("LowWater1"))){
					lowWaterTextView.setText("低潮(CM)："+weatherMap.get("LowWater1"));
					lowWaterTextView.setVisibility(View.VISIBLE);
				}else{
					lowWaterTextView.setVisibility(View.GONE);
				}
				break;
			// The same eleven rows, read from the day-two keys.
			case 2:
				if(StringUtil.isNotEmpty(weatherMap.get("WindDirection2"))){
					windDirectionTextView.setText("风向："+weatherMap.get("WindDirection2"));
					windDirectionTextView.setVisibility(View.VISIBLE);
				}else{
					windDirectionTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("WindPower2"))){
					windPowerTextView.setText("风力(级)："+weatherMap.get("WindPower2"));
					windPowerTextView.setVisibility(View.VISIBLE);
				}else{
					windPowerTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("FishIndex2"))){
					fishIndexTextView.setText("海钓指数："+weatherMap.get("FishIndex2"));
					fishIndexTextView.setVisibility(View.VISIBLE);
				}else{
					fishIndexTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("Prompt2"))){
					promptTextView.setText("提示："+weatherMap.get("Prompt2"));
					promptTextView.setVisibility(View.VISIBLE);
				}else{
					promptTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("WaterQuality2"))){
					waterQualityTextView.setText("水质："+weatherMap.get("WaterQuality2"));
					waterQualityTextView.setVisibility(View.VISIBLE);
				}else{
					waterQualityTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("WaterTemp2"))){
					waterTempTextView.setText("水温 ："+weatherMap.get("WaterTemp2"));
					waterTempTextView.setVisibility(View.VISIBLE);
				}else{
					waterTempTextView.setVisibility(View.GONE);
				}	
				if(StringUtil.isNotEmpty(weatherMap.get("WaveHeight2"))){
					waveHeightTextView.setText("浪高(米)："+weatherMap.get("WaveHeight2"));
					waveHeightTextView.setVisibility(View.VISIBLE);
				}else{
					waveHeightTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("HighWaterDate2"))){
					highWaterDateTextView.setText("高潮时刻(时间)："+weatherMap.get("HighWaterDate2"));
					highWaterDateTextView.setVisibility(View.VISIBLE);
				}else{
					highWaterDateTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("HighWater2"))){
					highWaterTextView.setText("高潮(CM)："+weatherMap.get("HighWater2"));
					highWaterTextView.setVisibility(View.VISIBLE);
				}else{
					highWaterTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("LowWaterDate2"))){
					lowWaterDateTextView.setText("低潮时刻(时间)："+weatherMap.get("LowWaterDate2"));
					lowWaterDateTextView.setVisibility(View.VISIBLE);
				}else{
					lowWaterDateTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("LowWater2"))){
					lowWaterTextView.setText("低潮(CM)："+weatherMap.get("LowWater2"));
					lowWaterTextView.setVisibility(View.VISIBLE);
				}else{
					lowWaterTextView.setVisibility(View.GONE);
				}
				break;
			// The same eleven rows, read from the day-three keys.
			case 3:
				if(StringUtil.isNotEmpty(weatherMap.get("WindDirection3"))){
					windDirectionTextView.setText("风向："+weatherMap.get("WindDirection3"));
					windDirectionTextView.setVisibility(View.VISIBLE);
				}else{
					windDirectionTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("WindPower3"))){
					windPowerTextView.setText("风力(级)："+weatherMap.get("WindPower3"));
					windPowerTextView.setVisibility(View.VISIBLE);
				}else{
					windPowerTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("FishIndex3"))){
					fishIndexTextView.setText("海钓指数："+weatherMap.get("FishIndex3"));
					fishIndexTextView.setVisibility(View.VISIBLE);
				}else{
					fishIndexTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("Prompt3"))){
					promptTextView.setText("提示："+weatherMap.get("Prompt3"));
					promptTextView.setVisibility(View.VISIBLE);
				}else{
					promptTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("WaterQuality3"))){
					waterQualityTextView.setText("水质："+weatherMap.get("WaterQuality3"));
					waterQualityTextView.setVisibility(View.VISIBLE);
				}else{
					waterQualityTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("WaterTemp3"))){
					waterTempTextView.setText("水温 ："+weatherMap.get("WaterTemp3"));
					waterTempTextView.setVisibility(View.VISIBLE);
				}else{
					waterTempTextView.setVisibility(View.GONE);
				}	
				if(StringUtil.isNotEmpty(weatherMap.get("WaveHeight3"))){
					waveHeightTextView.setText("浪高(米)："+weatherMap.get("WaveHeight3"));
					waveHeightTextView.setVisibility(View.VISIBLE);
				}else{
					waveHeightTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("HighWaterDate3"))){
					highWaterDateTextView.setText("高潮时刻(时间)："+weatherMap.get("HighWaterDate3"));
					highWaterDateTextView.setVisibility(View.VISIBLE);
				}else{
					highWaterDateTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("HighWater3"))){
					highWaterTextView.setText("高潮(CM)："+weatherMap.get("HighWater3"));
					highWaterTextView.setVisibility(View.VISIBLE);
				}else{
					highWaterTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("LowWaterDate3"))){
					lowWaterDateTextView.setText("低潮时刻(时间)："+weatherMap.get("LowWaterDate3"));
					lowWaterDateTextView.setVisibility(View.VISIBLE);
				}else{
					lowWaterDateTextView.setVisibility(View.GONE);
				}
				if(StringUtil.isNotEmpty(weatherMap.get("LowWater3"))){
					lowWaterTextView.setText("低潮(CM)："+weatherMap.get("LowWater3"));
					lowWaterTextView.setVisibility(View.VISIBLE);
				}else{
					lowWaterTextView.setVisibility(View.GONE);
				}
				break;
		}
	}
	
	/**
	 * Renders weatherMap. It chooses the poster or text panel, fills the header and the three day
	 * summaries, resets the selection to day one, and rebinds the tab listeners, which replace
	 * those set by the previous load.
	 */
	private void setWeatherView(){
		try{
			// Only the exact string true shows the poster panel; any other value, including a
			// missing key that returns null, shows the text panel.
			if("true".equals(weatherMap.get("isPoster"))){
				seaImageLinearLayout.setVisibility(View.VISIBLE);
				seaTextLinearLayout.setVisibility(View.GONE);
				
				String posterImage = weatherMap.get("posterPath");
				if(StringUtil.isNotEmpty(posterImage)){
					// The server-relative path is prefixed with the configured url, and the click
					// listener is attached only when a path exists.
					posterImage = ConfigUtil.getString("url") + posterImage;
					posterImageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
			           		intent.setClass(activity, FishPosterDetailActivity.class);
			           		// posterId is read from weatherMap at click time, so it reflects
			           		// whichever forecast was loaded last.
			           		intent.putExtra("posterId", weatherMap.get("posterId"));
			           		startActivity(intent);
						}
					});
				}
				// Also called when the path is empty, with the unprefixed value; loadImage then
				// shows the default drawable if ImageUtil returns no bitmap.
				loadImage(posterImage, posterImageView, R.drawable.default_001);
			}else{
				seaImageLinearLayout.setVisibility(View.GONE);
				seaTextLinearLayout.setVisibility(View.VISIBLE);
			}
			
			// The header shows day-one values, and temp1 feeds both the large temperature and the
			// first tab.
			weatherTitleTextView.setText(weatherMap.get("name"));
			cityTextView.setText(weatherMap.get("name"));
			tempTextView.setText(weatherMap.get("temp1"));
			weatherTextView.setText(weatherMap.get("weather1"));
			fxTextView.setText(weatherMap.get("fx1"));
			week1TextView.setText(weatherMap.get("week1"));
			week2TextView.setText(weatherMap.get("week2"));
			week3TextView.setText(weatherMap.get("week3"));
			temp1TextView.setText(weatherMap.get("temp1"));
			temp2TextView.setText(weatherMap.get("temp2"));
			temp3TextView.setText(weatherMap.get("temp3"));
			
			// Day one is selected after every load, so a new division never opens on a stale tab.
			weather1LinearLayout.setSelected(true);
			weather2LinearLayout.setSelected(false);
			weather3LinearLayout.setSelected(false);
			initSeaView(1);
			
			weather1LinearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					weather1LinearLayout.setSelected(true);
					weather2LinearLayout.setSelected(false);
					weather3LinearLayout.setSelected(false);
					initSeaView(1);
				}
			});
			
			weather2LinearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					weather1LinearLayout.setSelected(false);
					weather2LinearLayout.setSelected(true);
					weather3LinearLayout.setSelected(false);
					initSeaView(2);
				}
			});
			
			weather3LinearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					weather1LinearLayout.setSelected(false);
					weather2LinearLayout.setSelected(false);
					weather3LinearLayout.setSelected(true);
					initSeaView(3);
				}
			});
			
		}catch(Exception e){
			Log.e(tag,msg+"setWeatherView",e);
		}
	}
	
	/**
	 * Posts weather.id to WapWeather_findWeatherByDivision and returns the reply's msg field as
	 * text. It returns null when the network check fails, the reply is empty or an HTML page,
	 * status is not Success, or anything throws. A type of -1 skips the network check; every
	 * caller here passes 0, so the check always runs.
	 */
	private String getDataString(int type,String weatherId){
		String responseData = null;
		try{
			if(type != -1){
				boolean netStatus = ConnectUtil.netWorkStatusNoToast(activity);
				if(!netStatus){
					// Returns before any request is made, and the toast goes through handler
					// because this is called from BaseThread work.
					handler.sendToastMessage("您的网络连接失败,请检查您的网络");
					return responseData;
				}
			}
			String result = ConnectUtil.getDataFromServerByPost("WapWeather_findWeatherByDivision", 
					new String[]{"weather.id"}, 
					new String[]{weatherId});
			// Nulling an empty or HTML reply makes the JSONObject constructor below fail, so the
			// catch logs it and null is returned.
			if(result==null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				result = null;
			}
			JSONObject jsonObject = new JSONObject(result);
			// get throws when status is missing, which also ends in the catch with a null result.
			if(jsonObject.get("status") != null && "Success".equals(jsonObject.getString("status"))) {
				// msg is handed on as text, and initData parses it a second time.
				responseData = jsonObject.getString("msg");
			}
		}catch(Exception e ){
			Log.e(tag,msg+"getDataString",e);
		}
		return responseData;
	}
	
	/**
	 * Copies each expected field of the forecast into weatherMap under the same key. Null or empty
	 * input leaves the map as it was, so the views keep showing the previous forecast. getString
	 * throws on any missing key: keys copied before it are updated, the rest keep their earlier
	 * values, and a toast reports the failure.
	 */
	private void initData(String responseData){
		// Created lazily and kept, so even a first load that returned nothing leaves an empty,
		// non-null map for setWeatherView.
		if(weatherMap == null){
			weatherMap = new HashMap<String,String>();
		}
		try{		
			if(responseData!=null && !"".equals(responseData)){
				JSONObject jsonObject = new JSONObject(responseData);
				if(jsonObject != null){
					weatherMap.put("id", jsonObject.getString("id"));
					weatherMap.put("name", jsonObject.getString("name"));
					weatherMap.put("week1", jsonObject.getString("week1"));
					weatherMap.put("week2", jsonObject.getString("week2"));
					weatherMap.put("week3", jsonObject.getString("week3"));
					weatherMap.put("temp1", jsonObject.getString("temp1"));
					weatherMap.put("temp2", jsonObject.getString("temp2"));
					weatherMap.put("temp3", jsonObject.getString("temp3"));
					weatherMap.put("weather1", jsonObject.getString("weather1"));
					weatherMap.put("weather2", jsonObject.getString("weather2"));
					weatherMap.put("weather3", jsonObject.getString("weather3"));
					weatherMap.put("fx1", jsonObject.getString("fx1"));
					
					// Per-day sea fields that initSeaView reads by suffix; a day's row hides when
					// its value is empty.
					weatherMap.put("WindDirection1", jsonObject.getString("WindDirection1"));
					weatherMap.put("WindDirection2", jsonObject.getString("WindDirection2"));
					weatherMap.put("WindDirection3", jsonObject.getString("WindDirection3"));
					weatherMap.put("WindPower1", jsonObject.getString("WindPower1"));
					weatherMap.put("WindPower2", jsonObject.getString("WindPower2"));
					weatherMap.put("WindPower3", jsonObject.getString("WindPower3"));
					weatherMap.put("FishIndex1", jsonObject.getString("FishIndex1"));
					weatherMap.put("FishIndex2", jsonObject.getString("FishIndex2"));
					weatherMap.put("FishIndex3", jsonObject.getString("FishIndex3"));
					weatherMap.put("Prompt1", jsonObject.getString("Prompt1"));
					weatherMap.put("Prompt2", jsonObject.getString("Prompt2"));
					weatherMap.put("Prompt3", jsonObject.getString("Prompt3"));
					weatherMap.put("WaterQuality1", jsonObject.getString("WaterQuality1"));
					weatherMap.put("WaterQuality2", jsonObject.getString("WaterQuality2"));
					weatherMap.put("WaterQuality3", jsonObject.getString("WaterQuality3"));
					weatherMap.put("WaterTemp1", jsonObject.getString("WaterTemp1"));
					weatherMap.put("WaterTemp2", jsonObject.getString("WaterTemp2"));
					weatherMap.put("WaterTemp3", jsonObject.getString("WaterTemp3"));
					weatherMap.put("WaveHeight1", jsonObject.getString("WaveHeight1"));
					weatherMap.put("WaveHeight2", jsonObject.getString("WaveHeight2"));
					weatherMap.put("WaveHeight3", jsonObject.getString("WaveHeight3"));
					weatherMap.put("HighWaterDate1", jsonObject.getString("HighWaterDate1"));
					weatherMap.put("HighWaterDate2", jsonObject.getString("HighWaterDate2"));
					weatherMap.put("HighWaterDate3", jsonObject.getString("HighWaterDate3"));
					weatherMap.put("HighWater1", jsonObject.getString("HighWater1"));
					weatherMap.put("HighWater2", jsonObject.getString("HighWater2"));
					weatherMap.put("HighWater3", jsonObject.getString("HighWater3"));
					weatherMap.put("LowWaterDate1", jsonObject.getString("LowWaterDate1"));
					weatherMap.put("LowWaterDate2", jsonObject.getString("LowWaterDate2"));
					weatherMap.put("LowWaterDate3", jsonObject.getString("LowWaterDate3"));
					weatherMap.put("LowWater1", jsonObject.getString("LowWater1"));
					weatherMap.put("LowWater2", jsonObject.getString("LowWater2"));
					weatherMap.put("LowWater3", jsonObject.getString("LowWater3"));
					
					// These decide which panel setWeatherView shows, which image it loads and
					// which poster the detail screen opens.
					weatherMap.put("isPoster", jsonObject.getString("isPoster"));
					weatherMap.put("posterId", jsonObject.getString("posterId"));
					weatherMap.put("posterPath", jsonObject.getString("posterPath"));
					
				}
			}
			Log.i(tag,msg);
		}
		catch (Exception e) {
			handler.sendToastMessage("初始化数据失败");
			Log.e(tag,msg+"initData", e);
		}
	}
	
	/**
	 * Posts WapWeather_getParentList with no parameters and appends each msg entry to provinceList
	 * as an id, name and level map. Each call appends without clearing; the only call here is the
	 * one in onActivityCreated. On failure the error is only logged, and the list keeps the
	 * entries added before the failure.
	 */
	private void getProvince(){
		try{
			String result = ConnectUtil.getDataFromServerByPost("WapWeather_getParentList", 
					new String[]{}, 
					new String[]{});
			// Same nulling as in getDataString, so a bad reply ends in the catch.
			if(result==null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				result = null;
			}
			JSONObject jsonObject = new JSONObject(result);
			if(jsonObject != null && jsonObject.get("status") != null && "Success".equals(jsonObject.getString("status"))) {
				JSONArray jsonArray = jsonObject.getJSONArray("msg");
				for(int i=0;i<jsonArray.length();i++){
					JSONObject jo = jsonArray.getJSONObject(i);
					Map<String,String> map = new HashMap<String,String>();
					map.put("id", jo.getString("id"));
					map.put("name", jo.getString("name"));
					map.put("level", jo.getString("level"));
					provinceList.add(map);
				}
			}
		} catch(Exception e ){
			Log.e(tag,msg+"getProvince",e);
		}
	}
	
	/**
	 * Sends the same kind of request to WapWeather_getChildrenList with weather.id set to
	 * parentId. It always returns a fresh list, never null: the list is empty when the request
	 * fails and holds only the entries parsed before a failure.
	 */
	private List<Map<String,String>> getChildDivision(String parentId){
		List<Map<String,String>> division = new ArrayList<Map<String,String>>();
		try{
			String result = ConnectUtil.getDataFromServerByPost("WapWeather_getChildrenList", 
					new String[]{"weather.id"}, 
					new String[]{parentId});
			if(result==null || "".equals(result.trim()) || result.trim().startsWith("<!DOCTYPE")){
				result = null;
			}
			JSONObject jsonObject = new JSONObject(result);
			if(jsonObject != null && jsonObject.get("status") != null && "Success".equals(jsonObject.getString("status"))) {
				JSONArray jsonArray = jsonObject.getJSONArray("msg");
				for(int i=0;i<jsonArray.length();i++){
					JSONObject jo = jsonArray.getJSONObject(i);
					Map<String,String> map = new HashMap<String,String>();
					map.put("id", jo.getString("id"));
					map.put("name", jo.getString("name"));
					map.put("level", jo.getString("level"));
					division.add(map);
				}
			}
		} catch(Exception e ){
			Log.e(tag,msg+"getChildDivision",e);
		}
		return division;
	}
	
	/**
	 * Builds the two callbacks CustomAlert needs: one lists a parent's children, the other loads
	 * the forecast for the confirmed pick. It then reinitialises the shared customAlert with
	 * provinceList as the first level and opens the parent dialog.
	 */
	private void showDivisionAlertDialog(){
		CustomAlert.ChildDataInterface childDataInterface = new CustomAlert.ChildDataInterface(){
			@Override
			public List<Map<String, String>> getChildList(String parentId) {
				List<Map<String, String>> childList = getChildDivision(parentId);
				// For parent ids 12, 34, 36 and 41, an entry with id -1 and a whole-city label
				// goes first. execute maps -1 back to the parent id, so picking that entry under
				// 12 fetches the forecast for 12.
				if(childList != null && ("12".equals(parentId) || "34".equals(parentId) || "36".equals(parentId) || "41".equals(parentId))){
					Map<String,String> map = new HashMap<String,String>();
					map.put("id", "-1");
					map.put("name", "全市");
					map.put("level", "");
					
					childList.add(0,map);
				}
					
				// Copies cityTextView's current text into the title through handler; cityTextView
				// is the view given to CustomAlert.init below.
				handler.post(new Runnable(){
		            public void run() {
		            	weatherTitleTextView.setText(cityTextView.getText());
		            }
		        });
				
				return childList;
			}
		};
		
		CustomAlert.ExecuteInterface executeInterface = new CustomAlert.ExecuteInterface(){
			@Override
			public void execute(String parentId, String parentName, String childId,
					String childName) {
				try{
					// The pick is kept in fields so the worker thread started below can read it
					// after this callback returns.
					provinceId = parentId;
					cityId = childId;
					provinceName = parentName;
					cityName = childName;
					
					// Nothing loads when no parent id came back.
					if(StringUtil.isNotEmpty(provinceId)){
						handler.showProgressDialog("正在获取数据...", true);
						BaseThread baseThread = new BaseThread(handler,new BaseThread.DoInBackground(){

							@Override
							public Object doInBackground(Object... params) {
								
								// This local shadows the field, hence the qualified reads. It
								// starts as the parent id and takes the child id unless that is
								// empty or -1: parent 12 with child 5 fetches 5, and parent 12
								// with child -1 fetches 12.
								String cityId = provinceId;
								if(StringUtil.isNotEmpty(FragmentFishWeather.this.cityId) && !"-1".equals(FragmentFishWeather.this.cityId)){
									cityId = FragmentFishWeather.this.cityId;
								}
								
								String responseData = getDataString(0,cityId);
								
								initData(responseData);
								
								// Cleared after the fetch so the next confirmation starts from
								// empty ids.
								provinceId = "";
								FragmentFishWeather.this.cityId = "";
								
								return null;
							}
							
						});
						baseThread.setOnPostExecute(new BaseThread.OnPostExecute(){

							@Override
							public void onPostExecute(Object result) {
								// Only setWeatherView runs here, because the header listeners from
								// setView are already attached; it also replaces the title with
								// the fetched name.
								setWeatherView();
								
								handler.closeProgressDialog();
							}
							
						});
						baseThread.start();
					}
				}catch(Exception e){
					Log.e(tag,msg,e);
				}
			}
			
		};
		
		// provinceList must already be loaded here, because the parent dialog lists only what it
		// holds when the chooser opens.
		customAlert.init(activity, this.provinceList, cityTextView, "请选择省市", "请选择市区", childDataInterface, executeInterface);
		customAlert.showParentCustomDialog();
    }
	
	//根据获取到的bitmap设置ImageView的大小并展示Bitmap
	private void setImageViewByBitmap(ImageView imageView,Bitmap bitmap){
		// The height comes from DpiUtil.getHeightByNews, given the bitmap's own width and height,
		// and the width fills the parent.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newHeight = DpiUtil.getHeightByNews(activity,width,height);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, newHeight);
		params.gravity = Gravity.CENTER;
		imageView.setLayoutParams(params);
		imageView.setImageBitmap(bitmap);
	}
	
	/**
	 * Shows the bitmap for url at once if ImageUtil returns one; otherwise it shows the default
	 * drawable now, and the callback sets the real bitmap if one arrives non-null. Default bitmaps
	 * are cached in imageUtil.imageCache under defaultImage plus the resource id, wrapped in soft
	 * references, so repeated loads reuse the decoded bitmap while memory allows.
	 */
	private void loadImage(final String url,final ImageView imageView,final int defaultImageId){
        Bitmap bitmap = imageUtil.loadAsynchronizationImage(url,CommonUtil.Poster_Cache_File_Path, new ImageUtil.BitmapCallback() {
            @Override
            public void loadBitmapByFirst(Bitmap bitmap) {
            	if(bitmap != null){
            		setImageViewByBitmap(imageView,bitmap);
                }
            }
        });
        if(bitmap != null){
        	setImageViewByBitmap(imageView,bitmap);
        }else{
        	boolean isExists = false;
            // The collector may have cleared the soft reference, so a cache hit counts only when
            // get returns a bitmap.
            if(imageUtil.imageCache.containsKey("defaultImage"+defaultImageId)){
            	SoftReference<Bitmap> softReference = imageUtil.imageCache.get("defaultImage"+defaultImageId);
	   			if(softReference.get() != null){
	   				setImageViewByBitmap(imageView,softReference.get());
	   				isExists = true;
	   			}
            }
            
            if(!isExists){
            	// Decodes the resource and stores it, replacing any cleared entry under the same
            	// key.
            	Bitmap nowBitmap = BitmapFactory.decodeResource(getResources(), defaultImageId);
            	setImageViewByBitmap(imageView,nowBitmap);
            	imageUtil.imageCache.put("defaultImage"+defaultImageId, new SoftReference<Bitmap>(nowBitmap));
            }
        }
    }
	
	@Override
    public void onDestroy() {
		// Recycles every live, not-yet-recycled bitmap in imageCache, the cached default drawable
		// included, then empties the cache before the framework teardown.
		if(imageUtil != null && imageUtil.imageCache != null && imageUtil.imageCache.size() > 0){
  			Log.e(tag,"开始释放Bitmap");
  			Bitmap nowBitmap;
  			for (Map.Entry<String, SoftReference<Bitmap>> entry : imageUtil.imageCache.entrySet()) {
  				if(entry.getValue() != null){
  					SoftReference<Bitmap> softReference = entry.getValue();
  	     			// Skips cleared references and bitmaps that were already recycled, so none is
  	     			// recycled twice.
  	     			if(softReference.get() != null && !softReference.get().isRecycled()){
  	     				nowBitmap = softReference.get();
  	     				nowBitmap.recycle();
  	     				Log.e(tag,msg);
  	     			}
  				}
  			}
  			// Runs after the loop so the entry set is not changed while it is being iterated.
  			imageUtil.imageCache.clear();
  			Log.e(tag,"成功释放Bitmap");
  		}
    	
        super.onDestroy();
    }
}
