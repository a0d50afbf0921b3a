/*
 * Thread that runs a background task and posts its pre-execute, progress and post-execute
 * callbacks to a Handler, so those callbacks run on the handler's thread. Callers set the
 * listeners and then call start.
 */
package com.hi.fish.common;

import android.os.Handler;

public class BaseThread extends Thread {

	private Handler handler;
	private DoInBackground doInBackground;
	private Object[] params;
	private OnPreExecute onPreExecute;
	private OnPostExecute onPostExecute;
	private OnProgressUpdate onProgressUpdate;
	private Object result;
	private Object[] values;

	public BaseThread(Handler handler, DoInBackground doInBackground,
			Object... params) {
		super();
		this.handler = handler;
		this.doInBackground = doInBackground;
		this.params = params;
	}

	public void setOnPreExecute(OnPreExecute onPreExecute) {
		this.onPreExecute = onPreExecute;
	}

	public void setOnPostExecute(OnPostExecute onPostExecute) {
		this.onPostExecute = onPostExecute;
	}

	public void setOnProgressUpdate(OnProgressUpdate onProgressUpdate) {
		this.onProgressUpdate = onProgressUpdate;
	}

	@Override
	public void run() {
		// This is only posted, not awaited, so onPreExecute can run after doInBackground has
		// already started.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (BaseThread.this.onPreExecute != null) {
					BaseThread.this.onPreExecute.onPreExecute();
				}
			}
		});
		// If this throws, onPostExecute is never posted.
		result = this.doInBackground.doInBackground(params);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (BaseThread.this.onPostExecute != null) {
					BaseThread.this.onPostExecute.onPostExecute(result);
				}
			}
		});
	}
	
	/**
	 * Values go through a shared field that the posted Runnable reads only when it runs, so a
	 * quicker second call can replace what the first update delivers.
	 */
	public void doPublishProgress(Object... values){
		this.values = values;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(BaseThread.this.onProgressUpdate!=null){
					BaseThread.this.onProgressUpdate.onProgressUpdate(BaseThread.this.values);
				}
			}
		});
	}
	
	public interface DoInBackground {
		Object doInBackground(Object... params);
	}

	public interface OnPreExecute {
		void onPreExecute();
	}

	public interface OnPostExecute {
		void onPostExecute(Object result);
	}
	
	public interface OnProgressUpdate {
		void onProgressUpdate(Object... values);
	}

}
