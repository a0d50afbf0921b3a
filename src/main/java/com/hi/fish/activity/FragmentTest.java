/*
 * Shows the hi_test layout and nothing more; after the activity is created it keeps that activity
 * and its CustomApplication, and it stores the SlidingMenu passed to its only constructor.
 */
package com.hi.fish.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hi.fish.common.BaseFragment;
import com.hi.fish.view.SlidingMenu;

@SuppressLint("ValidFragment")
public class FragmentTest extends BaseFragment
{

	private Activity activity;
	private SlidingMenu mSlidingMenu;
	
	private CustomApplication application;

	@SuppressLint("ValidFragment")
	public FragmentTest(SlidingMenu mSlidingMenu)
	{
		this.mSlidingMenu = mSlidingMenu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		tag = "FragmentEvent";

		View view = inflater.inflate(R.layout.hi_test, null);
		
		return view;
	}
	
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		// The cast requires the app's application class to be CustomApplication, otherwise it
		// throws ClassCastException.
		application = (CustomApplication)activity.getApplication();
	}
	
	
	

}
