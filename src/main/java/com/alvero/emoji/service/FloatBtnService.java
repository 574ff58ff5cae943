/*
 * Keeps a small draggable button in a system overlay window that is shown only while the
 * foreground app's package is one of two fixed names, and also refreshes local database tables
 * from three JSON endpoints. onCreate builds the button and starts a polling thread that checks
 * the top task every 500 ms and posts message 0 (show) or 1 (hide) to a handler on the main
 * thread, so the overlay is only touched there. onStart calls createView, which adds the view to
 * the WindowManager; refreshView's updateViewLayout needs that view to be added already. A click
 * that follows no drag opens FloatWindow with the package last seen on top, and the polling thread
 * also calls checkData, which fetches data at most once an hour.
 */
package com.alvero.emoji.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;

import com.alvero.emoji.FloatWindow;
import com.alvero.emoji.R;
import com.alvero.emoji.database.DatabaseHelper;
import com.alvero.emoji.util.PixelUtil;
import com.alvero.emoji.util.SettingUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FloatBtnService extends Service {

	/**
	 * Last position of the button: read from settings when it is shown, and set to the raw finger
	 * position when a drag ends.
	 */
	private Point point;
	WindowManager wm = null;
	private LayoutParams wmParams = null;
	/**
	 * addView throws if the same view is added twice, so this guards repeated onStart calls.
	 */
	private boolean bAdded = false;
	/**
	 * Zero means not measured yet, and refreshView measures it lazily.
	 */
	private int statusBarHeight = 0;
	private int btn_width = 0;
	/**
	 * Written on the main thread in onDestroy and read by the polling thread, so it is volatile to
	 * make the stop visible there.
	 */
	private volatile boolean threadDisable = false;
	
	/**
	 * Read and written only inside the handler and createView, so repeated show or hide messages
	 * from the 500 ms poll do nothing.
	 */
	private boolean isShow = false;

	/**
	 * Created on the main thread during service construction, so handleMessage runs there and may
	 * change the view safely.
	 */
	private Handler topActivityChangeHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted() || threadDisable) {
				return;
			}
			switch (msg.what) {
			case 0:
				if (!isShow) {
					isShow = true;
					int x = SettingUtils.getSetting(FloatBtnService.this, "point_x");
					// A saved 0 is treated as unset, so a button dropped at x 0 comes back at the
					// right edge; for example a 1080 px wide screen gives 1080.
					if (x == 0) {
						DisplayMetrics mDisplayMetrics = new DisplayMetrics();
						WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
						wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
						x = mDisplayMetrics.widthPixels;
					}
					// Saved values are finger positions, so half the button is subtracted to
					// center it: 1080 with a 150 px button gives 1005.
					x = x - btn_width / 2;
					
					int y = SettingUtils.getSetting(FloatBtnService.this, "point_y");
					if(y == 0) {
						y = PixelUtil.dip2px(getBaseContext(), 100);
					}
					y = y - btn_width / 2;
					
					point = new Point(x, y);
					view.setVisibility(View.VISIBLE);
					refreshView(point.x, point.y);
				}
				break;
			case 1:
				if (isShow) {
					view.setVisibility(View.INVISIBLE);
					isShow = false;
				}

				break;
			}
		}
	};

	/**
	 * Set by the polling thread and read on the main thread when the button is clicked.
	 */
	private String currentPackage;

	ImageButton view;

	@Override
	public void onCreate() {
		super.onCreate();

		wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wmParams = new WindowManager.LayoutParams();

		view = new ImageButton(this);
		view.setImageResource(R.drawable.btn_selector);
		view.setBackgroundColor(Color.TRANSPARENT);
		
		
		// Before layout getWidth returns 0, so in practice the 50 dp fallback sets the size of the
		// overlay window.
		btn_width = view.getWidth();
		if(btn_width <= 0){
			btn_width = PixelUtil.dip2px(this, 50);
		}

		new Thread(new Runnable() {

			// Starts at 120 so the first loop pass calls checkData at once; after that it runs
			// every 120 passes, about one minute of 500 ms sleeps.
			int counter = 120;
			
			@Override
			public void run() {
				while (!threadDisable) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					 checkActivity();
					counter ++;
					if(counter >= 120){
						counter = 0;
						checkData();
					}
				}
			}
		}).start();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		createView();
	}

	private void createView() {
		// A non-focusable system alert window floats over other apps and leaves key input to the
		// app below.
		wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.x = 0;
		wmParams.y = 0;
		// Forces the next show message to position and reveal the button again.
		isShow = false;
		
		wmParams.width = btn_width;
		wmParams.height = btn_width;
		wmParams.format = PixelFormat.RGBA_8888;
		if (!bAdded) {
			wm.addView(view, wmParams);
			view.setVisibility(View.INVISIBLE);
			bAdded = true;
		}

		view.setOnTouchListener(new OnTouchListener() {

			// Touch offset inside the button at ACTION_DOWN, used to keep the grab point under the
			// finger while dragging.
			float[] temp = { 0f, 0f };

			@Override
					public boolean onTouch(View v, MotionEvent event) {
						SettingUtils.setSetting(getApplicationContext(), "showMiuiHelpCount", 100);
						// down and up are left to the button itself so clicks still fire
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// isMove is declared further down; it is reset on each press so a
							// click can be told apart from a drag.
							isMove = false;
							temp[0] = event.getX();
							temp[1] = event.getY();
							// Returning false lets the button process the press itself, so its
							// click listener can still fire on release.
							return false;
						case MotionEvent.ACTION_MOVE:
							double _x = Math.abs(event.getX() - temp[0]);
							double _y = Math.abs(event.getY() - temp[1]);
							double c = Math.sqrt(_x * _x + _y * _y);
							// Drift is measured from the press point: dx 6 and dy 8 give exactly
							// 10, which still counts as a click.
							if (c > 10) {
								isMove = true;
							}
							// Raw screen position minus the grab offset gives the button's
							// top-left corner.
							int x = (int) (event.getRawX() - temp[0]);
							int y = (int) (event.getRawY() - temp[1]);
							refreshView(x, y);
							return true;
				case MotionEvent.ACTION_UP:
					// Stores the finger position rather than the top-left corner; the handler
					// subtracts half the width when it shows the button again.
					int xx = (int) event.getRawX();
					int yy = (int) event.getRawY();
					point = new Point(xx, yy);
					savePoint();
					return false;
				}
				return true;
			}
		});
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SettingUtils.setSetting(getApplicationContext(), "showMiuiHelpCount", 100);
				// A release after a drag still reaches onClick, so this check keeps a drag from
				// opening the window.
				if (!isMove) {
					createFloatWindow();
				}
			}
			
		});
		

	}

	private void refreshView(int x, int y) {
		// Measured again on each call until it is nonzero, then cached.
		if (statusBarHeight == 0) {
			View rootView = view.getRootView();
			Rect r = new Rect();
			rootView.getWindowVisibleDisplayFrame(r);
			statusBarHeight = r.top;
		}
		wmParams.x = x;
		if(wmParams.x < 0){
			wmParams.x = 0;
		}
		// Raw coordinates include the status bar, so it is subtracted here, and both axes are
		// clamped at 0 so the button cannot leave the top or left edge.
		wmParams.y = y - statusBarHeight;
		if(wmParams.y < 0){
			wmParams.y = 0;
		}
		wm.updateViewLayout(view, wmParams);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private void savePoint() {
		SettingUtils.setSetting(this, "point_x", point.x);
		SettingUtils.setSetting(this, "point_y", point.y);
	}

	private boolean isMove = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the polling loop within one sleep and makes the handler drop messages still
		// queued.
		threadDisable = true;
		if (view != null)
			wm.removeView(view);
	}

	protected static final int WHAT = 0x123456;
	protected static final String TAG = "FloatBtnService";

	private void checkActivity() {
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first entry, the task on top, is read.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(2);
		// With no task listed there is no top app, so the button is hidden as for any other app.
		ComponentName cn = taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity;
		String packageName = cn == null ? "" : cn.getPackageName();
		if(packageName.equals("com.tencent.mobileqq") || packageName.equals("com.tencent.mm")){
			this.currentPackage = packageName;
			Message msg = new Message();
			msg.what = 0;
			// Sent on every poll while a match stays on top; the handler's isShow check makes
			// repeats harmless.
			topActivityChangeHandler.sendMessage(msg);
		}
		else{
			Message msg = new Message();
			msg.what = 1;
			topActivityChangeHandler.sendMessage(msg);
		}

	}

	private void createFloatWindow() {
		Intent dialogIntent = new Intent(getBaseContext(), FloatWindow.class);
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		// FloatWindow reads this under the key "packageName"; it may be null if no match has been
		// seen yet.
		bundle.putString("packageName", currentPackage);
		dialogIntent.putExtras(bundle);
		getApplication().startActivity(dialogIntent);
	}
	
	private void checkData() {

		// checking the lastupdate
		long lastTime = SettingUtils.getLongSetting(this, "lastpulldatatime");
		// Throttles fetches to once an hour: a value saved 30 minutes earlier gives a difference
		// of 1,800,000 ms, under 3,600,000, so the method returns.
		if (System.currentTimeMillis() - lastTime < AlarmManager.INTERVAL_HOUR){
			return;
		}
		// Saved before fetching, so a failed fetch also waits a full hour before the next try.
		SettingUtils.setSetting(this, "lastpulldatatime", System.currentTimeMillis());
		
		// Each endpoint has its own try block, so a network or JSON error in one does not stop the
		// next.
		try {
			URL url = new URL("http://data.example/emoji/packages");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5 * 1000); // 超时时间
			conn.setRequestMethod("GET"); // 请求方式
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
				InputStream instream = conn.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int len = 0;
				// Reads the whole body into memory in 1024-byte chunks before decoding it as
				// UTF-8.
				while ((len = instream.read(data)) != -1) {
					outStream.write(data, 0, len);
				}
				instream.close();
				String strJson = new String(outStream.toByteArray(), "UTF-8");
				JSONObject json = new JSONObject(strJson);
				JSONArray array = json.getJSONArray("packages");
				
				String baseurl = json.getString("baseurl");
				// An empty array leaves the existing rows alone instead of clearing the table.
				if (array.length() > 0) {
					DatabaseHelper hlp = DatabaseHelper.getInstance(getBaseContext());
					SQLiteDatabase mDatabase = hlp.getWritableDatabase();

					// Polls every 10 ms until the database reports no lock from this or another
					// thread.
					while ((mDatabase.isDbLockedByOtherThreads()) || (mDatabase.isDbLockedByCurrentThread())) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// The table is emptied and then refilled from the response.
					mDatabase.execSQL("delete from packages");
					for (int i = 0; i < array.length(); i++) {
						JSONObject theme = array.getJSONObject(i);
						int packageid = theme.getInt("i");
						int packagesize = theme.getInt("s");
						String packagename = theme.getString("n");
						int price = theme.getInt("p");
						int clicks  = theme.getInt("c");
						
						// Asset URLs are built from the id: package 7 gives baseurl + "/i/7.png"
						// and baseurl + "/p/7.zip".
						String icon = baseurl + "/i/" + packageid + ".png";
						String pack = baseurl + "/p/" + packageid + ".zip";
						
						String insertCommand = "insert into packages(packageid,packagename,packagesize,icon,package,price,clicks) values (?,?,?,?,?,?,?);";
						mDatabase.execSQL(insertCommand,
								new Object[] { packageid, packagename, packagesize, icon, pack, price, clicks });
					}
					mDatabase.close();
					hlp.close();
				}
			}

		} catch (Exception e) {
			// Errors are only logged, so the tables keep their old rows.
			Log.d("", "GET ERROR:" + e.getMessage());
		}
		// get the hotword categories and words
		try {
			URL url = new URL("http://data.example/emoji/hotwords");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5 * 1000); // 超时时间
			conn.setRequestMethod("GET"); // 请求方式
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
				InputStream instream = conn.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int len = 0;
				while ((len = instream.read(data)) != -1) {
					outStream.write(data, 0, len);
				}
				instream.close();
				String strJson = new String(outStream.toByteArray(), "UTF-8");
				JSONObject json = new JSONObject(strJson);
				
				JSONArray arrayCates = json.getJSONArray("cates");
				
				// Categories and words are replaced separately, and only when each array has
				// entries.
				if (arrayCates.length() > 0) {
					DatabaseHelper hlp = DatabaseHelper.getInstance(getBaseContext());
					SQLiteDatabase mDatabase = hlp.getWritableDatabase();

					while ((mDatabase.isDbLockedByOtherThreads()) || (mDatabase.isDbLockedByCurrentThread())) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					mDatabase.execSQL("delete from hotwordscate");
					for (int i = 0; i < arrayCates.length(); i++) {
						JSONObject theme = arrayCates.getJSONObject(i);
						int cateid = theme.getInt("i");
						String catename = theme.getString("n");
					
						String insertCommand = "insert into hotwordscate(cateid,catename) values (?,?);";
						mDatabase.execSQL(insertCommand, new Object[] { cateid, catename });
					}
					mDatabase.close();
					hlp.close();
				}
				
				// If "words" is missing this throws after the categories have already been
				// replaced, and the catch skips the words.
				JSONArray arrayWords = json.getJSONArray("words");
				if (arrayWords.length() > 0) {
					DatabaseHelper hlp = DatabaseHelper.getInstance(getBaseContext());
					SQLiteDatabase mDatabase = hlp.getWritableDatabase();

					while ((mDatabase.isDbLockedByOtherThreads()) || (mDatabase.isDbLockedByCurrentThread())) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					mDatabase.execSQL("delete from hotwords");
					for (int i = 0; i < arrayWords.length(); i++) {
						JSONObject theme = arrayWords.getJSONObject(i);
						int cateid = theme.getInt("ci");
						String word = theme.getString("w");
					
						String insertCommand = "insert into hotwords(cateid,word) values (?,?);";
						mDatabase.execSQL(insertCommand, new Object[] { cateid, word });
					}
					mDatabase.close();
					hlp.close();
				}
				
			}

		} catch (Exception e) {
			Log.d("", "GET ERROR:" + e.getMessage());
		}
		
		try {
			URL url = new URL("http://data.example/emoji/discovery");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5 * 1000); // 超时时间
			conn.setRequestMethod("GET"); // 请求方式
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
				InputStream instream = conn.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int len = 0;
				while ((len = instream.read(data)) != -1) {
					outStream.write(data, 0, len);
				}
				instream.close();
				String strJson = new String(outStream.toByteArray(), "UTF-8");
				JSONObject json = new JSONObject(strJson);
				
				String qqgroup = json.getString("qqgroup");
				// An empty value falls back to the string resource default_qqgroup before it is
				// stored.
				if(qqgroup.equals("")){
					qqgroup = getBaseContext().getResources().getString(R.string.default_qqgroup);
				}
				// Saved before the emotions list is parsed, so it persists even if that parsing
				// fails.
				SettingUtils.setSetting(getBaseContext(), "qqgroup", qqgroup);
				
				JSONArray arrayCates = json.getJSONArray("emotions");
				
				if (arrayCates.length() > 0) {
					DatabaseHelper hlp = DatabaseHelper.getInstance(getBaseContext());
					SQLiteDatabase mDatabase = hlp.getWritableDatabase();

					while ((mDatabase.isDbLockedByOtherThreads()) || (mDatabase.isDbLockedByCurrentThread())) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Cleared only when the response has at least one emotion.
					mDatabase.execSQL("delete from allemotions");
					for (int i = 0; i < arrayCates.length(); i++) {
						JSONObject theme = arrayCates.getJSONObject(i);
						String type = theme.getString("t");
						String thumb = theme.getString("b");
						String file = theme.getString("f");
					
						String insertCommand = "insert into allemotions(type,thumburl,fileurl) values (?,?,?);";
						mDatabase.execSQL(insertCommand, new Object[] { type, thumb, file });
					}
					mDatabase.close();
					hlp.close();
				}
			}

		} catch (Exception e) {
			Log.d("", "GET ERROR:" + e.getMessage());
		}
		
	}

}
