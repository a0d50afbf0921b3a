/*
 * Builds the left-hand menu of seven rows and turns each tap into a swap of the centre content.
 * onCreateView inflates the layout and looks up the rows; onActivityCreated runs after it, lights
 * the first row and attaches the click handlers, so the rows must already be found by then. Each
 * handler replaces whatever sits in R.id.center_frame with a new fragment built with the shared
 * SlidingMenu, reports news and event fragments back to MainActivity, calls its showLeft, and then
 * moves the highlight so that one row is lit.
 */
package com.hi.fish.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.hi.fish.util.CommonUtil;
import com.hi.fish.view.SlidingMenu;

/**
 * 左侧布局
 * 
 */
@SuppressLint("ValidFragment")
public class FragmentLeft extends Fragment
{

	/**
	 * Menu rows, found in onCreateView; they stay null until then, so setSelectedLinearLayout and
	 * the click handlers depend on that call having run.
	 */
	private LinearLayout yuxunLinearLayout;
	private LinearLayout zhuangbeiLinearLayout;
	private LinearLayout jiaoxueLinearLayout;
	private LinearLayout huodongLinearLayout;
	private LinearLayout tianqiLinearLayout;
	private LinearLayout shousuoLinearLayout;
	private LinearLayout wangpuLinearLayout;
	
	private Activity activity;
 
	/**
	 * Handed to every fragment this menu creates; it stays null when the no-argument constructor
	 * was used.
	 */
	private SlidingMenu mSlidingMenu;
	
	/**
	 * Public no-argument constructor the framework uses when it recreates a fragment; such an
	 * instance has no SlidingMenu.
	 */
	public FragmentLeft()
	{
	}

	/**
	 * Constructor MainActivity uses; the ValidFragment lint check is suppressed on the class
	 * because fragments are expected to take no constructor arguments.
	 */
	public FragmentLeft(SlidingMenu mSlidingMenu)
	{
		super();
		this.mSlidingMenu = mSlidingMenu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// With a null parent, the root element's layout parameters are not resolved against the
		// container during inflation.
		View view = inflater.inflate(R.layout.left, null);
		
		yuxunLinearLayout = (LinearLayout)view.findViewById(R.id.yuxunLinearLayout);
		zhuangbeiLinearLayout = (LinearLayout)view.findViewById(R.id.zhuangbeiLinearLayout);
		jiaoxueLinearLayout = (LinearLayout)view.findViewById(R.id.jiaoxueLinearLayout);
		huodongLinearLayout = (LinearLayout)view.findViewById(R.id.huodongLinearLayout);
		tianqiLinearLayout = (LinearLayout)view.findViewById(R.id.tianqiLinearLayout);
		shousuoLinearLayout = (LinearLayout)view.findViewById(R.id.shousuoLinearLayout);
		wangpuLinearLayout = (LinearLayout)view.findViewById(R.id.wangpuLinearLayout);
		
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		// Starts with the first row lit, matching the news fragment with the same name and icon
		// that MainActivity places in the centre on startup.
		setSelectedLinearLayout(R.id.yuxunLinearLayout);
		

		yuxunLinearLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Each click builds a new fragment rather than reusing one, so the centre content
				// starts again from its initial state.
				FragmentTransaction t = ((MainActivity)getActivity()).getSupportFragmentManager().beginTransaction();
				FragmentFishNews fragment = new FragmentFishNews(mSlidingMenu);
				// The three news rows share FragmentFishNews and differ only in these arguments
				// (category id, display name, icon resource), which must be set before the
				// fragment is added.
				Bundle bundle = new Bundle();
				bundle.putString("newsCategoryId", CommonUtil.News_Category_Id_YuXun);
				bundle.putString("newsCategoryName", "渔汛");
				bundle.putInt("newsCategoryIcon", R.drawable.menu_yuxun);
				fragment.setArguments(bundle);
				t.replace(R.id.center_frame, fragment);
				// commit schedules the replace rather than running it at once, so the MainActivity
				// calls below run before the new fragment is attached.
				t.commit();
				((MainActivity)getActivity()).setFragmentFishNews(fragment);
				((MainActivity)getActivity()).showLeft();
				// Done last, after navigation is requested; tapping the row that is already lit
				// still rebuilds the fragment.
				setSelectedLinearLayout(R.id.yuxunLinearLayout);
				
			}
		});
		
		zhuangbeiLinearLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				FragmentTransaction t = ((MainActivity)getActivity()).getSupportFragmentManager().beginTransaction();
				FragmentFishNews fragment = new FragmentFishNews(mSlidingMenu);
				Bundle bundle = new Bundle();
				bundle.putString("newsCategoryId", CommonUtil.News_Category_Id_ZhuangBei);
				bundle.putString("newsCategoryName", "装备");
				bundle.putInt("newsCategoryIcon", R.drawable.menu_zhuangbei);
				fragment.setArguments(bundle);
				t.replace(R.id.center_frame, fragment);
				t.commit();
				((MainActivity)getActivity()).setFragmentFishNews(fragment);
				((MainActivity)getActivity()).showLeft();
				setSelectedLinearLayout(R.id.zhuangbeiLinearLayout);
			}
		});
		
		jiaoxueLinearLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				FragmentTransaction t = ((MainActivity)getActivity()).getSupportFragmentManager().beginTransaction();
				FragmentFishNews fragment = new FragmentFishNews(mSlidingMenu);
				Bundle bundle = new Bundle();
				bundle.putString("newsCategoryId", CommonUtil.News_Category_Id_JiaoXue);
				bundle.putString("newsCategoryName", "教学");
				bundle.putInt("newsCategoryIcon", R.drawable.menu_jiaoxue);
				fragment.setArguments(bundle);
				t.replace(R.id.center_frame, fragment);
				t.commit();
				((MainActivity)getActivity()).setFragmentFishNews(fragment);
				((MainActivity)getActivity()).showLeft();
				setSelectedLinearLayout(R.id.jiaoxueLinearLayout);
			}
		});
		
		huodongLinearLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				FragmentTransaction t = ((MainActivity)getActivity()).getSupportFragmentManager().beginTransaction();
				// Event rows pass no arguments, and the new instance goes to
				// MainActivity.setFragmentFishEvent, just as news fragments go to
				// setFragmentFishNews.
				FragmentFishEvent fragment = new FragmentFishEvent(mSlidingMenu);
				t.replace(R.id.center_frame, fragment);
				t.commit();
				((MainActivity)getActivity()).setFragmentFishEvent(fragment);
				((MainActivity)getActivity()).showLeft();
				setSelectedLinearLayout(R.id.huodongLinearLayout);
			}
		});
		
		tianqiLinearLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				FragmentTransaction t = ((MainActivity)getActivity()).getSupportFragmentManager().beginTransaction();
				// Weather, search and directory fragments are not reported to MainActivity; only
				// the centre frame holds them.
				FragmentFishWeather fragment = new FragmentFishWeather(mSlidingMenu);
				t.replace(R.id.center_frame, fragment);
				t.commit();
				((MainActivity)getActivity()).showLeft();
				setSelectedLinearLayout(R.id.tianqiLinearLayout);
			}
		});
		
		shousuoLinearLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				FragmentTransaction t = ((MainActivity)getActivity()).getSupportFragmentManager().beginTransaction();
				FragmentFishSearch fragment = new FragmentFishSearch(mSlidingMenu);
				t.replace(R.id.center_frame, fragment);
				t.commit();
				((MainActivity)getActivity()).showLeft();
				setSelectedLinearLayout(R.id.shousuoLinearLayout);
			}
		});
		
		wangpuLinearLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				FragmentTransaction t = ((MainActivity)getActivity()).getSupportFragmentManager().beginTransaction();
				FragmentFishDirectory fragment = new FragmentFishDirectory(mSlidingMenu);
				t.replace(R.id.center_frame, fragment);
				t.commit();
				((MainActivity)getActivity()).showLeft();
				setSelectedLinearLayout(R.id.wangpuLinearLayout);
			}
		});
	}
	
	/**
	 * 暂时用于显示收藏所使用的方法
	 */
	public void setSelectedCollect(){
		// Moves the highlight to the search row without replacing the centre fragment;
		// MainActivity forwards its own setSelectedCollect here.
		setSelectedLinearLayout(R.id.shousuoLinearLayout);
	}
	
	/**
	 * @param id
	 * 设置当前选中的linearLayout
	 */
	private void setSelectedLinearLayout(int id)
	{
		// Sets exactly one row selected and the other six unselected; an id outside the seven
		// cases changes nothing. For example, passing R.id.huodongLinearLayout selects only the
		// fourth row.
		switch (id)
		{
			case R.id.yuxunLinearLayout:
				yuxunLinearLayout.setSelected(true);
				zhuangbeiLinearLayout.setSelected(false);
				jiaoxueLinearLayout.setSelected(false);
				huodongLinearLayout.setSelected(false);
				tianqiLinearLayout.setSelected(false);
				shousuoLinearLayout.setSelected(false);
				wangpuLinearLayout.setSelected(false);
				break;
			case R.id.zhuangbeiLinearLayout:
				yuxunLinearLayout.setSelected(false);
				zhuangbeiLinearLayout.setSelected(true);
				jiaoxueLinearLayout.setSelected(false);
				huodongLinearLayout.setSelected(false);
				tianqiLinearLayout.setSelected(false);
				shousuoLinearLayout.setSelected(false);
				wangpuLinearLayout.setSelected(false);
				break;
			case R.id.jiaoxueLinearLayout:
				yuxunLinearLayout.setSelected(false);
				zhuangbeiLinearLayout.setSelected(false);
				jiaoxueLinearLayout.setSelected(true);
				huodongLinearLayout.setSelected(false);
				tianqiLinearLayout.setSelected(false);
				shousuoLinearLayout.setSelected(false);
				wangpuLinearLayout.setSelected(false);
				break;
			case R.id.huodongLinearLayout:
				yuxunLinearLayout.setSelected(false);
				zhuangbeiLinearLayout.setSelected(false);
				jiaoxueLinearLayout.setSelected(false);
				huodongLinearLayout.setSelected(true);
				tianqiLinearLayout.setSelected(false);
				shousuoLinearLayout.setSelected(false);
				wangpuLinearLayout.setSelected(false);
				break;
			case R.id.wangpuLinearLayout:
				yuxunLinearLayout.setSelected(false);
				zhuangbeiLinearLayout.setSelected(false);
				jiaoxueLinearLayout.setSelected(false);
				huodongLinearLayout.setSelected(false);
				tianqiLinearLayout.setSelected(false);
				shousuoLinearLayout.setSelected(false);
				wangpuLinearLayout.setSelected(true);
				break;
			case R.id.tianqiLinearLayout:
				yuxunLinearLayout.setSelected(false);
				zhuangbeiLinearLayout.setSelected(false);
				jiaoxueLinearLayout.setSelected(false);
				huodongLinearLayout.setSelected(false);
				tianqiLinearLayout.setSelected(true);
				shousuoLinearLayout.setSelected(false);
				wangpuLinearLayout.setSelected(false);
				break;
			case R.id.shousuoLinearLayout:
				yuxunLinearLayout.setSelected(false);
				zhuangbeiLinearLayout.setSelected(false);
				jiaoxueLinearLayout.setSelected(false);
				huodongLinearLayout.setSelected(false);
				tianqiLinearLayout.setSelected(false);
				shousuoLinearLayout.setSelected(true);
				wangpuLinearLayout.setSelected(false);
				break;
		}
	}
	
	
}
