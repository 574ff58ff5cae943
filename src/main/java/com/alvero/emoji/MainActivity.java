/*
 * Main screen of an emoji-sharing app: a left menu of tabs, a content area rebuilt for each tab, a
 * preview view, and buttons that send the selected emotion to QQ or WeChat. Tab ids are negative
 * for built-in pages and positive for package ids. refreshTabs rebuilds the menu from the
 * menuitems table and restores the last tab and scroll offset from settings. Tapping a grid cell
 * runs selectEmotion, which finds the file in the cache, uses a file URL directly, or hands it to
 * Spider on a worker thread; spideHandler then loads it into the preview on the main thread. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, rebuilds the menu, the
 * discovery page or the score page when other components announce a change.
 */
package com.alvero.emoji;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.gakix.ickveho;
import cn.gakix.jzjqpsz;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.alvero.emoji.api.Discovery;
import com.alvero.emoji.api.Logon;
import com.alvero.emoji.contants.Constans;
import com.alvero.emoji.database.DatabaseHelper;
import com.alvero.emoji.database.MyEmotion;
import com.alvero.emoji.gifviewer.GifView;
import com.alvero.emoji.imageloader.ImageFileCache;
import com.alvero.emoji.model.Emotion;
import com.alvero.emoji.model.EmotionPackage;
import com.alvero.emoji.model.MenuItem;
import com.alvero.emoji.service.FloatBtnService;
import com.alvero.emoji.spider.Spider;
import com.alvero.emoji.update.SelfUpdate;
import com.alvero.emoji.util.FileUtil;
import com.alvero.emoji.util.MiPhone;
import com.alvero.emoji.util.PixelUtil;
import com.alvero.emoji.util.SettingUtils;
import com.alvero.emoji.util.Share;
import com.umeng.analytics.MobclickAgent;
import com.umeng.example.analytics.MyUm;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends ActionBarActivity {

	private ListView menuItems;
	private MenuAdapter menuAdapter;
	/**
	 * Position of the highlighted menu row; the click listener ignores taps on this position, so
	 * tapping the current tab again does not rebuild the page.
	 */
	private int currentSelectedIndex;
	/**
	 * gridEmotion, gifView and both share buttons first point into activity_main, then into
	 * whatever layout the last tab method inflated; each tab switch reassigns them.
	 */
	private GridView gridEmotion;
	private BaiduGridAdapter gridAdapter;
	private GifView gifView;
	private Button btnShareQQ;
	private Button btnShareWeixin;

	private MyBroadcastReceiver receiver;
	/**
	 * Set by selectEmotion and read by spideHandler case 3 and both share methods; null until the
	 * first selection, while the share buttons stay disabled.
	 */
	private Emotion currentEmotion;
	/**
	 * One list instance shared with gridAdapter: tab methods clear and refill it in place, then
	 * call setData, instead of assigning a new list.
	 */
	private List<Emotion> currentList;

	/**
	 * The grid cell last tapped, later passed to Share.sendToWeiXin along with the emotion.
	 */
	private View currentEmotionView;

	private IWXAPI api;

	private TextView txtScore;

	/**
	 * Returns the installed versionName, or "1.0" when the package lookup throws
	 * NameNotFoundException; callers use it as a key suffix so first-run flags are kept per
	 * version.
	 */
	private String getVersionName() {
		PackageManager packageManager = this.getPackageManager();
		String s = "1.0";
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			s = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}

	/**
	 * For version 2.1 this reads haverun_2.1; only when it is false are haverun_2.1 and
	 * firstruntime_2.1 written, so firstruntime keeps the earliest launch of that version.
	 */
	private void firstTimeRunCheck() {
		boolean haveRun = SettingUtils.getBooleanSetting(this, "haverun_"
				+ getVersionName(), false);
		if (!haveRun) {
			SettingUtils.setSetting(this, "haverun_" + getVersionName(), true);
			SettingUtils.setSetting(this, "firstruntime_" + getVersionName(),
					System.currentTimeMillis());
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyUm.ac(this);
		MyUm.ac(this);
		setContentView(R.layout.activity_main);
		
		// The service is started on every creation of this activity.
		Intent intent = new Intent(this,FloatBtnService.class);
		startService(intent);

		// The WeChat API object is created and registered here, before any share, and kept in api
		// for shareEmotionWeixin.
		api = WXAPIFactory.createWXAPI(this, Constans.APP_ID, false);
		api.registerApp(Constans.APP_ID);

		firstTimeRunCheck();

		SelfUpdate update = new SelfUpdate(this);
		update.CheckUpdate();

		btnShareQQ = (Button) findViewById(R.id.btnSendQQ);
		// Share buttons stay disabled until selectEmotion picks an emotion.
		btnShareQQ.setEnabled(false);
		btnShareWeixin = (Button) findViewById(R.id.btnSendWeixin);
		btnShareWeixin.setEnabled(false);

		gifView = (GifView) findViewById(R.id.gifView);
		gridEmotion = (GridView) findViewById(R.id.gridEmotion);

		// Three custom actions are handled; registration here pairs with unregisterReceiver in
		// onDestroy.
		receiver = new MyBroadcastReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alvero.emoji.PackagesChange");
		filter.addAction("com.alvero.emoji.DiscoveryChange");
		filter.addAction("com.alvero.emoji.ScoreChange");
		registerReceiver(receiver, filter);

		// Placeholder menu; refreshTabs below replaces it with the database-backed list before the
		// user can interact.
		List<MenuItem> items = new ArrayList<MenuItem>();
		items.add(new MenuItem("常用", -1));
		items.add(new MenuItem("发现", -2));
		
		items.add(new MenuItem("+", -4));
		
		menuItems = (ListView) findViewById(R.id.menuList);

		// Menu rows are 50dp tall, converted to pixels for this screen's density.
		menuAdapter = new MenuAdapter(this, items, PixelUtil.dip2px(this, 50));
		menuItems.setAdapter(menuAdapter);
		menuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View curView,
					int index, long id) {
				if (currentSelectedIndex != index) {
					// The row view's tag holds the id being dispatched on: -1 favorites, -2
					// discovery, -3 hot, -4 package management, -5 score page, any other value a
					// package id.
					int tag = (Integer) curView.getTag();
					currentSelectedIndex = index;
					menuAdapter.setSelectedIndex(currentSelectedIndex);
					// The tab is persisted before the page is built, so refreshTabs, refreshScore
					// and the share analytics all see the new choice.
					SettingUtils.setSetting(MainActivity.this,
							"lastselectedtab", tag);

					if (tag == -1) {
						selectTabFav();
					} else if (tag == -2) {
						selectTabRandom();
					} else if (tag == -3) {
						selectTabHot();
					} else if (tag == -4) {
						selectTabMore();
					}else if(tag == -5){
						selectTabApp();
					} else {
						selectTabEmotion(tag);
					}
				}
			}
		});

		menuItems.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only when scrolling stops are the first visible row and its pixel top saved; a
				// row scrolled partly off screen gives a negative top, which setSelectionFromTop
				// in refreshTabs restores exactly.
				if (scrollState == SCROLL_STATE_IDLE) {
					int index = view.getFirstVisiblePosition();
					View v = view.getChildAt(0);
					int top = (v == null) ? 0 : v.getTop();

					SettingUtils.setSetting(MainActivity.this,
							"lastscrolledindex", index);
					SettingUtils.setSetting(MainActivity.this, "lastscrolledy",
							top);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// Grid icons are 70dp wide in pixels.
		int iconWidth = PixelUtil.dip2px(this, 70);
		currentList = new ArrayList<Emotion>();

		// The adapter is created once; every tab's freshly inflated grid is given this same
		// adapter together with currentList.
		gridAdapter = new BaiduGridAdapter(this, currentList, gridEmotion,
				iconWidth);

		// Loads the real menu and reopens the last selected tab.
		refreshTabs();
		
		if(MiPhone.isMiui())
		{
			int showMiuiHelpCount = SettingUtils.getIntSetting(this, "showMiuiHelpCount");
			// The help screen opens while the stored count is below 3; each opening first
			// increments the count, so it stops after three displays.
			if(showMiuiHelpCount<3)
			{
				showMiuiHelpCount++;
				SettingUtils.setSetting(this, "showMiuiHelpCount", showMiuiHelpCount);
				
				Intent miuiHelpIntent = new Intent(this,MiuiHelpActivity.class);
				startActivity(miuiHelpIntent);
			}
		}
		
		Logon logon = new Logon();
		logon.logon(this);
		
		// Both calls groups receive the activity, and run last in onCreate, after the UI and
		// receiver are set up.
		ickveho.a(this);
		ickveho.c(this);
		ickveho.d(this);
		jzjqpsz.a(this);
		jzjqpsz.c(this);
		jzjqpsz.d(this);
	}

	public void onResume() {
		// MobclickAgent onResume and onPause are paired per lifecycle for session tracking.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Builds favorites, discovery, one row per menuitems record in _id order (column 1 packageid,
	 * column 2 packagename), and "+" last, then restores scroll and tab. Example: stored tab 17
	 * with ids [-1, -2, 17, -4] selects index 2 and calls selectTabEmotion(17). If the stored id
	 * is not in the list, no tab method runs here.
	 */
	private void refreshTabs() {
		List<MenuItem> items = new ArrayList<MenuItem>();
		items.add(new MenuItem("常用", -1));
		items.add(new MenuItem("发现", -2));
		DatabaseHelper hlp = new DatabaseHelper(this);
		SQLiteDatabase mDatabase = hlp.getReadableDatabase();
		Cursor mCursor = mDatabase.query(false, "menuitems", new String[] {
				"_id", "packageid", "packagename" }, null, null, null,
				null, "_id", null);

		while (mCursor.moveToNext()) {
			int packageid = mCursor.getInt(1);
			String packagename = mCursor.getString(2);

			items.add(new MenuItem(packagename, packageid));
		}
		mCursor.close();
		mDatabase.close();
		hlp.close();
		items.add(new MenuItem("+", -4));
		menuAdapter.setData(items);

		int lastSelectedTab = SettingUtils
				.getSetting(this, "lastselectedtab");
		int lastScrolledY = SettingUtils.getSetting(this, "lastscrolledy");
		int lastScrolledIndex = SettingUtils
				.getSetting(this, "lastscrolledindex");

		menuItems.setSelectionFromTop(lastScrolledIndex, lastScrolledY);

		// A stored value of 0 means no tab has been saved yet, so favorites is used.
		if (lastSelectedTab == 0) {
			lastSelectedTab = -1;
		}

		for (int i = 0; i < items.size(); i++) {
			MenuItem item = items.get(i);
			if (item.packageId == lastSelectedTab) {
				currentSelectedIndex = i;
				menuAdapter.setSelectedIndex(i);

				if (lastSelectedTab == -1) {
					selectTabFav();
				} else if (lastSelectedTab == -2) {
					selectTabRandom();
				} else if (lastSelectedTab == -3) {
					selectTabHot();
				} else if (lastSelectedTab == -4) {
					selectTabMore();
				} else if (lastSelectedTab==-5){
					selectTabApp();
				} 
				else {
					selectTabEmotion(lastSelectedTab);
				}
			}
		}
	}
	
	
	/**
	 * Rebuilds the score page only when it is the saved tab, so a ScoreChange broadcast leaves any
	 * other page untouched.
	 */
	private void refreshScore(){
		int lastSelectedTab = SettingUtils
				.getSetting(this, "lastselectedtab");
		if(lastSelectedTab==-5){
			selectTabApp();
		}
	}
	
	
	

	/**
	 * Loads the 30 newest rows of myemotions (by _id descending) into currentList, then swaps in a
	 * fresh emotionlist2 layout and rebinds the grid, preview and buttons.
	 */
	private void selectTabFav() {
		currentList.clear();

		DatabaseHelper hlp = new DatabaseHelper(this);
		SQLiteDatabase mDatabase = hlp.getReadableDatabase();
		Cursor mCursor = mDatabase.query(false, "myemotions", new String[] {
				"_id", "type", "thumburl", "fileurl" }, null, null, null, null,
				"_id desc", "30");

		while (mCursor.moveToNext()) {
			// Constructor arguments are id, type, thumbnail URL, file URL and an empty string.
			Emotion emotion = new Emotion(mCursor.getInt(0),
					mCursor.getString(1), mCursor.getString(2),
					mCursor.getString(3), "");
			currentList.add(emotion);
		}

		mCursor.close();
		mDatabase.close();
		hlp.close();

		LinearLayout container = (LinearLayout) this
				.findViewById(R.id.maincontent);
		// Removing the old page detaches the views the fields still point at, so they must be
		// reassigned from the new layout below.
		container.removeAllViews();

		LayoutInflater flater = LayoutInflater.from(this);
		View emotionlist = flater.inflate(R.layout.emotionlist2, null);
		container.addView(emotionlist);

		btnShareQQ = (Button) emotionlist.findViewById(R.id.btnSendQQ);
		// Disabled again because the new page starts with no selection shown.
		btnShareQQ.setEnabled(false);
		btnShareWeixin = (Button) emotionlist.findViewById(R.id.btnSendWeixin);
		btnShareWeixin.setEnabled(false);

		gifView = (GifView) emotionlist.findViewById(R.id.gifView);
		gridEmotion = (GridView) emotionlist.findViewById(R.id.gridEmotion);
		gridEmotion.setAdapter(gridAdapter);
		gridAdapter.setData(currentList, gridEmotion);
	}

	/**
	 * Loads every row of allemotions, newest first, into a discovery2 layout. That layout's
	 * btnChange is what the receiver checks for to decide whether this page is showing.
	 */
	public void selectTabRandom() {
		currentList.clear();

		DatabaseHelper hlp = new DatabaseHelper(this);
		SQLiteDatabase mDatabase = hlp.getReadableDatabase();
		Cursor mCursor = mDatabase.query(false, "allemotions", new String[] {
				"_id", "type", "thumburl", "fileurl" }, null, null, null, null,
				"_id desc", null);

		while (mCursor.moveToNext()) {
			Emotion emotion = new Emotion(mCursor.getInt(0),
					mCursor.getString(1), mCursor.getString(2),
					mCursor.getString(3), "");
			currentList.add(emotion);
		}

		mCursor.close();
		mDatabase.close();
		hlp.close();

		LinearLayout container = (LinearLayout) this
				.findViewById(R.id.maincontent);
		container.removeAllViews();

		LayoutInflater flater = LayoutInflater.from(this);
		View emotionlist = flater.inflate(R.layout.discovery2, null);
		container.addView(emotionlist);

		btnShareQQ = (Button) emotionlist.findViewById(R.id.btnSendQQ);
		btnShareQQ.setEnabled(false);
		btnShareWeixin = (Button) emotionlist.findViewById(R.id.btnSendWeixin);
		btnShareWeixin.setEnabled(false);

		Button btnChange = (Button) emotionlist.findViewById(R.id.btnChange);
		btnChange.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The reload runs on a new thread when the finger lifts; returning false leaves
				// the touch unconsumed, so normal button handling still happens.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Discovery.ReloadData(MainActivity.this);
						}
					}).start();
				}
				return false;
			}
		});

		gifView = (GifView) emotionlist.findViewById(R.id.gifView);
		gridEmotion = (GridView) emotionlist.findViewById(R.id.gridEmotion);
		gridEmotion.setAdapter(gridAdapter);
		gridAdapter.setData(currentList, gridEmotion);
	}

	/**
	 * Same as the favorites page but reads all rows of hotlist.
	 */
	private void selectTabHot() {
		currentList.clear();

		DatabaseHelper hlp = new DatabaseHelper(this);
		SQLiteDatabase mDatabase = hlp.getReadableDatabase();
		Cursor mCursor = mDatabase.query(false, "hotlist", new String[] {
				"_id", "type", "thumburl", "fileurl" }, null, null, null, null,
				"_id desc", null);

		while (mCursor.moveToNext()) {
			Emotion emotion = new Emotion(mCursor.getInt(0),
					mCursor.getString(1), mCursor.getString(2),
					mCursor.getString(3), "");
			currentList.add(emotion);
		}

		mCursor.close();
		mDatabase.close();
		hlp.close();

		LinearLayout container = (LinearLayout) this
				.findViewById(R.id.maincontent);
		container.removeAllViews();

		LayoutInflater flater = LayoutInflater.from(this);
		View emotionlist = flater.inflate(R.layout.emotionlist2, null);
		container.addView(emotionlist);

		btnShareQQ = (Button) emotionlist.findViewById(R.id.btnSendQQ);
		btnShareQQ.setEnabled(false);
		btnShareWeixin = (Button) emotionlist.findViewById(R.id.btnSendWeixin);
		btnShareWeixin.setEnabled(false);

		gifView = (GifView) emotionlist.findViewById(R.id.gifView);
		gridEmotion = (GridView) emotionlist.findViewById(R.id.gridEmotion);
		gridEmotion.setAdapter(gridAdapter);
		gridAdapter.setData(currentList, gridEmotion);
	}

	/**
	 * Lists all rows of packages, marking show true for each whose packageid appears in menuitems.
	 * Example: menuitems holding 5 and 9 marks packages 5 and 9 and leaves the rest false. Both
	 * queries run on one open database, which is closed only after the second.
	 */
	private void selectTabMore() {
		List<EmotionPackage> packageList = new ArrayList<EmotionPackage>();

		List<Integer> packageShow = new ArrayList<Integer>();
		DatabaseHelper hlp = new DatabaseHelper(this);
		SQLiteDatabase mDatabase = hlp.getReadableDatabase();
		Cursor mCShow = mDatabase.query(false, "menuitems", new String[] {
				"_id", "packageid" }, null, null, null, null, "_id", null);
		while (mCShow.moveToNext()) {
			packageShow.add(mCShow.getInt(1));
		}
		mCShow.close();

		Cursor mCursor = mDatabase.query(false, "packages", new String[] {
				"_id", "packageid", "packagename", "packagesize", "icon",
				"package", "clicks", "price" }, null, null, null, null, "_id",
				null);

		while (mCursor.moveToNext()) {
			EmotionPackage pack = new EmotionPackage();
			pack.PackageId = mCursor.getInt(1);
			pack.PackageName = mCursor.getString(2);
			pack.PackageSize = mCursor.getLong(3);
			pack.Icon = mCursor.getString(4);
			pack.Package = mCursor.getString(5);
			pack.Clicks = mCursor.getInt(6);
			pack.Price = mCursor.getInt(7);
			pack.show = false;

			for (Integer integer : packageShow) {
				// Integer compared with an int unboxes, so this compares values, not references.
				if (integer == pack.PackageId) {
					pack.show = true;
				}
			}
			packageList.add(pack);
		}

		mCursor.close();
		mDatabase.close();
		hlp.close();

		LinearLayout container = (LinearLayout) this
				.findViewById(R.id.maincontent);
		container.removeAllViews();

		LayoutInflater flater = LayoutInflater.from(this);
		View viewList = flater.inflate(R.layout.packageslist, null);
		container.addView(viewList);
		ListView listPackages = (ListView) viewList
				.findViewById(R.id.packageList);
		PackagesAdapter packagesAdapter = new PackagesAdapter(this,
				packageList, listPackages);
		listPackages.setAdapter(packagesAdapter);

		// Scroll state for this list is saved under packages_ keys, separate from the menu's
		// lastscrolled keys, and restored below.
		listPackages.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					int index = view.getFirstVisiblePosition();
					View v = view.getChildAt(0);
					int top = (v == null) ? 0 : v.getTop();

					SettingUtils.setSetting(MainActivity.this,
							"packages_lastscrolledindex", index);
					SettingUtils.setSetting(MainActivity.this,
							"packages_lastscrolledy", top);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		int lastScrolledY = SettingUtils.getSetting(this,
				"packages_lastscrolledy");
		int lastScrolledIndex = SettingUtils.getSetting(this,
				"packages_lastscrolledindex");

		listPackages.setSelectionFromTop(lastScrolledIndex, lastScrolledY);

	}

	
	/**
	 * Builds the membership and score page from settings: VIPLEVEL 2 shows VVIP, 1 shows VIP, and
	 * any other value shows a normal member with no expiry. VIPEXPIRE is epoch milliseconds
	 * formatted as yyyy.MM.dd in the device's default time zone.
	 */
	public void selectTabApp(){
		LinearLayout container = (LinearLayout) this.findViewById(R.id.maincontent);
		container.removeAllViews();

		LayoutInflater flater = LayoutInflater.from(this);
		View emotionlist = flater.inflate(R.layout.myscore, null);
		container.addView(emotionlist);

		int viplevel = SettingUtils.getIntSetting(MainActivity.this, "VIPLEVEL");
		long vipexpire = SettingUtils.getLongSetting(MainActivity.this, "VIPEXPIRE");
		
		TextView txtlevel = (TextView) emotionlist.findViewById(R.id.myscore_viplevel);
		TextView txtExpire = (TextView) emotionlist.findViewById(R.id.myscore_vipexpire);
		
		if(viplevel == 2){
			txtlevel.setText("VVIP会员");
			
			Date expireDate = new Date(vipexpire);
			SimpleDateFormat dateformat1 =  new SimpleDateFormat("yyyy.MM.dd");
			String strDate = dateformat1.format(expireDate)+" 过期";
			txtExpire.setText(strDate);
			
			// These layers are found through the activity, which works because the myscore view
			// was added to the content container above; exactly one of the three is left visible.
			LinearLayout layer = (LinearLayout)this.findViewById(R.id.myscore_viplevel0);
			layer.setVisibility(View.INVISIBLE);
			LinearLayout layer1 = (LinearLayout)this.findViewById(R.id.myscore_viplevel1);
			layer1.setVisibility(View.INVISIBLE);
			LinearLayout layer2 = (LinearLayout)this.findViewById(R.id.myscore_viplevel2);
			layer2.setVisibility(View.VISIBLE);
		}
		else if(viplevel==1)
		{
			txtlevel.setText("VIP会员");
			
			Date expireDate = new Date(vipexpire);
			SimpleDateFormat dateformat1 =  new SimpleDateFormat("yyyy.MM.dd");
			String strDate = dateformat1.format(expireDate)+" 过期";
			txtExpire.setText(strDate);
			
			LinearLayout layer = (LinearLayout)this.findViewById(R.id.myscore_viplevel0);
			layer.setVisibility(View.INVISIBLE);
			LinearLayout layer1 = (LinearLayout)this.findViewById(R.id.myscore_viplevel1);
			layer1.setVisibility(View.VISIBLE);
			LinearLayout layer2 = (LinearLayout)this.findViewById(R.id.myscore_viplevel2);
			layer2.setVisibility(View.INVISIBLE);
		}
		else{
			txtlevel.setText("普通会员");
			txtExpire.setText("永不过期");
			
			LinearLayout layer = (LinearLayout)this.findViewById(R.id.myscore_viplevel0);
			layer.setVisibility(View.VISIBLE);
			LinearLayout layer1 = (LinearLayout)this.findViewById(R.id.myscore_viplevel1);
			layer1.setVisibility(View.INVISIBLE);
			LinearLayout layer2 = (LinearLayout)this.findViewById(R.id.myscore_viplevel2);
			layer2.setVisibility(View.INVISIBLE);
		}
		
		int currentScore = SettingUtils.getIntSetting(this, "CURRENTSCORE");
		TextView curScore = (TextView)emotionlist.findViewById(R.id.myscore_score);
		curScore.setText(""+currentScore);
		curScore.setTextColor(Color.RED);
		// The score view is kept in txtScore so it can be reached after this method returns.
		txtScore = curScore;
		
		TextView group = (TextView)emotionlist.findViewById(R.id.myscore_qqgroup);
		String qqgroup = this.getResources().getString(R.string.default_qqgroup);
		// The stored qqgroup setting overrides the string resource default.
		qqgroup = SettingUtils.getStringSetting(this, "qqgroup", qqgroup);
		
		group.setText("技术支持QQ群："+qqgroup);
		
		
		Button btnOfferwall1 = (Button)emotionlist.findViewById(R.id.btnOfferwall1);
		// The three offerwall buttons only log the same "offerwall" event on finger-up and return
		// false to let the click proceed.
		btnOfferwall1.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					MobclickAgent.onEvent(MainActivity.this, "offerwall");
				}
				return false;
			}
		});
		
		Button btnOfferwall2 = (Button)emotionlist.findViewById(R.id.btnOfferwall2);
		btnOfferwall2.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					MobclickAgent.onEvent(MainActivity.this, "offerwall");
				}
				return false;
			}
		});
		
		Button btnOfferwall3 = (Button)emotionlist.findViewById(R.id.btnOfferwall3);
		btnOfferwall3.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					MobclickAgent.onEvent(MainActivity.this, "offerwall");
				}
				return false;
			}
		});
		
		
	}
	
	
	/**
	 * Loads the emotions rows of one package in _id order. The packageid is concatenated into the
	 * selection string rather than bound.
	 */
	private void selectTabEmotion(int packageid) {
		currentList.clear();

		DatabaseHelper hlp = new DatabaseHelper(this);
		SQLiteDatabase mDatabase = hlp.getReadableDatabase();
		Cursor mCursor = mDatabase.query(false, "emotions", new String[] {
				"_id", "thumb", "file" }, "packageid=" + packageid, null, null,
				null, "_id", null);
		while (mCursor.moveToNext()) {
			String type = "gif";
			// Type comes from the lowercased file extension: "x/B.GIF" gives ".gif", so type is
			// gif; "y.png" gives ".png", so type is jpg.
			String file = mCursor.getString(2).toLowerCase();
			String ext = file.substring(file.lastIndexOf("."));
			if (ext.equals(".gif")) {
				type = "gif";
			} else {
				type = "jpg";
			}
			Emotion emotion = new Emotion(mCursor.getInt(0), type,
					mCursor.getString(1), mCursor.getString(2), "");
			currentList.add(emotion);
		}

		mCursor.close();
		mDatabase.close();
		hlp.close();

		LinearLayout container = (LinearLayout) this
				.findViewById(R.id.maincontent);
		container.removeAllViews();

		LayoutInflater flater = LayoutInflater.from(this);
		View emotionlist = flater.inflate(R.layout.emotionlist2, null);
		container.addView(emotionlist);

		btnShareQQ = (Button) emotionlist.findViewById(R.id.btnSendQQ);
		btnShareQQ.setEnabled(false);
		btnShareWeixin = (Button) emotionlist.findViewById(R.id.btnSendWeixin);
		btnShareWeixin.setEnabled(false);

		gifView = (GifView) emotionlist.findViewById(R.id.gifView);
		gridEmotion = (GridView) emotionlist.findViewById(R.id.gridEmotion);
		gridEmotion.setAdapter(gridAdapter);
		gridAdapter.setData(currentList, gridEmotion);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * Double-press-to-exit state: waitTime is the window in ms, touchTime the previous back press.
	 */
	long waitTime = 2000;
	long touchTime = 0;

	/**
	 * Example: a back press at 10000 ms is 10000 ms past touchTime 0, so it toasts and stores
	 * 10000; a press at 11500 ms is within 2000 ms, so the session is reported and the activity
	 * finishes. Key repeats are ignored, and other keys return false without calling super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			long currentTime = System.currentTimeMillis();
			if ((currentTime - touchTime) >= waitTime) {
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				touchTime = currentTime;
			} else {
				MobclickAgent.onKillProcess(this);
				finish();
			}
			return true;
		}
		return false;
	}

	/**
	 * Receiver that routes the three custom actions to the activity it was constructed with.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		private MainActivity activity;

		public MyBroadcastReceiver(MainActivity mainActivity) {
			activity = mainActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			// A package change rebuilds the whole menu and reopens the saved tab.
			if (act.equals("com.alvero.emoji.PackagesChange")) {
				activity.refreshTabs();
			} else if (act.equals("com.alvero.emoji.DiscoveryChange")) {
				// Redrawn only while the discovery page is showing, not after a switch to another tab.
				if (activity.findViewById(R.id.btnChange) != null) {
					activity.selectTabRandom();
				}
			}
			else if (act.equals("com.alvero.emoji.ScoreChange")) {
				activity.refreshScore();
			}

		}

	}

	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs there and may touch gifView. Only what 3 loads an image; 1 and 2 only
	 * log.
	 */
	Handler spideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3: {
				// The cache path is built the same way as in selectEmotion, so both agree on
				// whether the file exists.
				String dir = new ImageFileCache().getDirectory();
				// Uses currentEmotion as it is when the message is handled; after a quick second
				// tap that is the later selection.
				String tmpFile = new ImageFileCache()
						.convertUrlToFileName(currentEmotion.file);

				String gifFile = dir + "/" + tmpFile;
				try {
					URL imgUrl = new URL(currentEmotion.file);
					// For a file URL the local path from the URL is used instead of the cache
					// path.
					if (imgUrl.getProtocol().equals("file")) {
						gifFile = imgUrl.getFile();
					}
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}

				File file = new File(gifFile);
				// If the file is absent nothing replaces the loading animation set by
				// selectEmotion.
				if (file.exists()) {
					try {
						FileInputStream fis = new FileInputStream(gifFile);
						if (currentEmotion.type.equals("gif")) {
							byte[] gifData = FileUtil.readBytes(fis);
							InputStream is = new ByteArrayInputStream(gifData);

							// The whole file is read into memory, and fis closed, before it is
							// handed to the animated view. If setMovieResource reports false, a
							// static Drawable is decoded from the file again, by its path.
							boolean ret = gifView.setMovieResource(is);
							if (!ret) {
								Drawable d = Drawable.createFromPath(gifFile);

								gifView.setImageDrawable(d);
							}
						} else {
							// Non-gif files are decoded straight from the stream as a static
							// Drawable.
							Drawable d = Drawable.createFromStream(fis, "src");
							fis.close();
							gifView.setImageDrawable(d);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
				break;
			case 1: {
				Log.w("QQTHEME", "抓取失败，没有parse出数据。");
			}
				break;
			case 2: {
				Log.w("QQTHEME", "抓取时出错。");

			}
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		// Unregisters the receiver from onCreate before the activity is torn down.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public void openSetting(View v) {
		// 设置
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

	public void openSearch(View v) {
		// 搜索
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
	}

	/**
	 * Shows a blank image with the loading animation first, enables sharing, then finds the tapped
	 * emotion by the view's Integer tag and loads its file on a worker thread. The loop stops at
	 * the first id match.
	 */
	public void selectEmotion(View v) {
		gifView.setImageResource(R.drawable.blank);
		gifView.setMovieResource(R.raw.loading);

		currentEmotionView = v;
		btnShareQQ.setEnabled(true);
		btnShareWeixin.setEnabled(true);

		int eid = (Integer) v.getTag();
		for (Emotion item : currentList) {
			if (item.id == eid) {
				final Emotion e = item;
				currentEmotion = e;

				// A level of 2 or more labels both buttons VVIP and disables them, 1 labels them
				// VIP and disables them, and 0 restores the normal send labels with the buttons
				// left enabled.
				if(e.viplevel>=2){
					btnShareQQ.setText("VVIP免费");
					btnShareWeixin.setText("VVIP免费");
					btnShareQQ.setEnabled(false);
					btnShareWeixin.setEnabled(false);
				}
				else if(e.viplevel>=1){
					btnShareQQ.setText("VIP免费");
					btnShareWeixin.setText("VIP免费");
					btnShareQQ.setEnabled(false);
					btnShareWeixin.setEnabled(false);
				}
				else{
					btnShareQQ.setText("发送到QQ");
					btnShareWeixin.setText("发送到微信");
				}
				
				
				new Thread(new Runnable() {
					@Override
					public void run() {

						String dir = new ImageFileCache().getDirectory();
						String tmpFile = new ImageFileCache()
								.convertUrlToFileName(e.file);

						File file = new File(dir + "/" + tmpFile);
						// A cached file skips the download and goes straight to the handler's
						// display case.
						if (file.exists()) {
							Message msg = new Message();
							msg.what = 3;
							spideHandler.sendMessage(msg);

						} else {
							try {
								URL imgUrl = new URL(e.file);
								// A file URL needs no download, so the handler is told to display
								// it and the thread ends.
								if (imgUrl.getProtocol().equals("file")) {
									Message msg = new Message();
									msg.what = 3;
									spideHandler.sendMessage(msg);
									return;
								}
							} catch (MalformedURLException e1) {
								e1.printStackTrace();
							}

							// Otherwise Spider fetches the file under the cache name tmpFile and
							// reports back through spideHandler.
							new Spider().spideBaiduGif(e.file, tmpFile,
									spideHandler);

						}
					}
				}).start();

				break;
			}
		}
	}

	/**
	 * Logs an event chosen by the saved tab (discovery, favorites or any other), adds the emotion
	 * through MyEmotion.add2Fav, then shares it. It relies on currentEmotion being set, which the
	 * disabled buttons ensure until selectEmotion runs.
	 */
	public void shareEmotionQQ(View v) {
		int lastSelectedTab = SettingUtils
				.getSetting(this, "lastselectedtab");
		if (lastSelectedTab == -2) {
			MobclickAgent.onEvent(this, "discoverytoqq");
		} else if (lastSelectedTab == -1) {
			MobclickAgent.onEvent(this, "favtoqq");
		} else {
			MobclickAgent.onEvent(this, "sendtoqq");
		}

		MyEmotion.add2Fav(this, currentEmotion);

		Share.shareToQQ(this, currentEmotion);
	}

	/**
	 * Same analytics and favorite step as the QQ share, then sends through the registered api with
	 * the tapped cell; a false result shows a failure toast.
	 */
	public void shareEmotionWeixin(View v) {
		int lastSelectedTab = SettingUtils
				.getSetting(this, "lastselectedtab");
		if (lastSelectedTab == -2) {
			MobclickAgent.onEvent(this, "discoverytoweixin");
		} else if (lastSelectedTab == -1) {
			MobclickAgent.onEvent(this, "favtoweixin");
		} else {
			MobclickAgent.onEvent(this, "sendtoweixin");
		}

		MyEmotion.add2Fav(this, currentEmotion);

		boolean ret = Share.sendToWeiXin(api, this.currentEmotionView,
				currentEmotion, "");
		if (!ret) {
			Toast.makeText(this, "发送表情到微信失败", Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Each VIP method opens VIPActivity with an integer action extra, 1 to 5, which VIPActivity
	 * reads to decide what to show.
	 */
	public void buyVIP(View v){
		Intent intent = new Intent(this,VIPActivity.class);
		intent.putExtra("action", 1);
        startActivity(intent);
	}
	
	public void buySVIP(View v){
		Intent intent = new Intent(this,VIPActivity.class);
		intent.putExtra("action", 2);
        startActivity(intent);
	}
	
	
	public void continueVIP(View v){
		Intent intent = new Intent(this,VIPActivity.class);
		intent.putExtra("action", 3);
        startActivity(intent);
	}
	
	public void continueSVIP(View v){
		Intent intent = new Intent(this,VIPActivity.class);
		intent.putExtra("action", 4);
        startActivity(intent);
	}
	
	public void upgradeSVIP(View v){
		Intent intent = new Intent(this,VIPActivity.class);
		intent.putExtra("action", 5);
        startActivity(intent);
	}
	

}
