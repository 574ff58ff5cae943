/*
 * Runs an emotion picker: a menu of fixed tabs, the user's packages and a "+" entry, beside a
 * content pane that is rebuilt from a different layout on every tab switch. Each emotion tab reads
 * rows from a local SQLite table into one shared list, which a single grid adapter renders, and
 * points the button, preview and grid fields at the newly inflated views. Picking an emotion shows
 * a loading animation while a worker thread finds or fetches the file, then posts to a main-thread
 * handler that plays or draws it. Sending first adds the emotion to favourites, then passes it to
 * the messaging package named by the launching intent. Broadcasts rebuild the menu, the discovery
 * page or the score page, and the menu selection and scroll positions persist in settings between
 * launches.
 */
package com.alvero.emoji;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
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
import com.alvero.emoji.spider.Spider;
import com.alvero.emoji.util.FileUtil;
import com.alvero.emoji.util.PixelUtil;
import com.alvero.emoji.util.SettingUtils;
import com.alvero.emoji.util.Share;
import com.umeng.analytics.MobclickAgent;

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

public class FloatWindow extends ActionBarActivity {
	
	protected static final String TAG = "FloatWindow";
	/**
	 * Position of the selected row in the menu list, not the tab id; a click on the row already at
	 * this position is ignored.
	 */
	private int currentSelectedIndex;
	/**
	 * A single list instance that each emotion tab clears and refills and that gridAdapter
	 * renders, so selectEmotion matches ids against whichever tab was built last.
	 */
	private List<Emotion> currentList;
	private IWXAPI api;
	/**
	 * btnShare, gifView and gridEmotion are reassigned on every tab switch to the widgets inside
	 * the newly inflated pane; the values taken from the floatwindow layout in onCreate serve only
	 * until refreshTabs builds a tab.
	 */
	private Button btnShare;
	/**
	 * Taken from the launching intent; shareEmotion compares it with two messaging package names
	 * to choose the send path, and openSearch passes it on.
	 */
	private String currentPackage;
	private BaiduGridAdapter gridAdapter;
	private MyBroadcastReceiver receiver;
	/**
	 * Set by selectEmotion and read later by the handler and by shareEmotion, so both act on the
	 * most recently picked emotion.
	 */
	private Emotion currentEmotion;
	private View currentEmotionView;
	private MenuAdapter menuAdapter;
	private ListView menuItems;
	private GridView gridEmotion;
	private GifView gifView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.floatwindow);
		
		// The IWXAPI handle is created and registered under Constans.APP_ID once here and is later
		// given to Share.sendToWeiXin.
		api = WXAPIFactory.createWXAPI(this, Constans.APP_ID, false);
		api.registerApp(Constans.APP_ID);
		
		currentPackage = getIntent().getStringExtra("packageName");
		
		btnShare = (Button)this.findViewById(R.id.btnSend);
		// Sending stays disabled until an emotion is picked.
		btnShare.setEnabled(false);
		
		gifView = (GifView)FloatWindow.this.findViewById(R.id.gifView);
		gridEmotion = (GridView)FloatWindow.this.findViewById(R.id.gridEmotion);

		// Registered here and unregistered in onDestroy, so broadcasts are acted on only while
		// this activity exists.
		receiver = new MyBroadcastReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alvero.emoji.PackagesChange");
		filter.addAction("com.alvero.emoji.DiscoveryChange");
		filter.addAction("com.alvero.emoji.ScoreChange");
		this.registerReceiver(receiver, filter);
		
		// Placeholder menu; refreshTabs replaces it with the stored package rows placed between
		// the first two entries and "+".
		List<MenuItem> items = new ArrayList<MenuItem>();
		items.add(new MenuItem("常用", -1));
		items.add(new MenuItem("发现", -2));
		items.add(new MenuItem("+", -4));
		
		menuItems = (ListView)FloatWindow.this.findViewById(R.id.menuList);
		
		// Menu rows are 50 dp high, converted to pixels for this screen.
		menuAdapter = new MenuAdapter(FloatWindow.this, items, PixelUtil.dip2px(FloatWindow.this, 50));
        menuItems.setAdapter(menuAdapter);
        
        menuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View curView, int index, long arg3) {
				// Re-clicking the current row does nothing, so the pane is not rebuilt for no
				// change.
				if (currentSelectedIndex != index) {
					// The row's tag holds the tab id: the negative values pick fixed tabs, and any
					// other value is a package id passed to selectTabEmotion.
					int tag = (Integer)curView.getTag();
					currentSelectedIndex = index;
					menuAdapter.setSelectedIndex(currentSelectedIndex);
					// The tab is saved before it is built, so the next launch reopens it and
					// shareEmotion picks its analytics event from it.
					SettingUtils.setSetting(FloatWindow.this, "lastselectedtab", tag);
					if (tag == -1) {
						selectTabFav();
					} else if (tag == -2) {
						selectTabRandom();
					} else if (tag == -3) {
						selectTabHot();
					} else if (tag == -4) {
						selectTabMore();
					} else if (tag == -5) {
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
				// Position is saved only once scrolling stops, as the first visible row and that
				// row's top offset; a top of -20 means the row sits 20 px above the list edge,
				// which setSelectionFromTop in refreshTabs restores exactly.
				if (scrollState == SCROLL_STATE_IDLE) {
					int index = view.getFirstVisiblePosition();
					View v=view.getChildAt(0);
					// getChildAt(0) is null while the list has no rows, so the offset falls back
					// to 0.
					int top = (v == null) ? 0 : v.getTop();
					SettingUtils.setSetting(FloatWindow.this, "lastscrolledindex", index);
					SettingUtils.setSetting(FloatWindow.this, "lastscrolledy", top);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
        int iconWidth = PixelUtil.dip2px(FloatWindow.this, 70);
		currentList = new ArrayList<Emotion>();
		// Built before refreshTabs because the tab builders it calls bind this adapter and fill
		// currentList.
		gridAdapter = new BaiduGridAdapter(FloatWindow.this, currentList, gridEmotion, iconWidth);

		refreshTabs();
		
		// Logon starts only after the first tab has been built.
		Logon logon = new Logon();
		logon.logon(FloatWindow.this);
	}
	
	/**
	 * MobclickAgent session tracking, paired with the call in onPause.
	 */
	@Override
	public void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Rebuilds the menu from the menuitems table in _id order, restores the saved scroll position
	 * and reopens the saved tab; the PackagesChange broadcast also calls it, so package changes
	 * redraw the menu.
	 */
	private void refreshTabs(){
		List<MenuItem> items = new ArrayList<MenuItem>();
		items.add(new MenuItem("常用", -1));
		items.add(new MenuItem("发现", -2));
		DatabaseHelper hlp = new DatabaseHelper(FloatWindow.this);
		SQLiteDatabase mDatabase = hlp.getReadableDatabase();
		Cursor mCursor= mDatabase.query(false,"menuitems",
				new String[] {"_id","packageid","packagename"},
				null, null, null, null,"_id", null); 
		while(mCursor.moveToNext())
		{
			int packageid = mCursor.getInt(1);
			String packagename = mCursor.getString(2);
			
			MenuItem item = new MenuItem(packagename, packageid);
			items.add(item);
		}
		mCursor.close();
		// Rows are already copied into items, so the cursor, database and helper are closed before
		// any view work.
		mDatabase.close();
		hlp.close();
		items.add(new MenuItem("+", -4));
		
		menuAdapter.setData(items);
		// These values come from the settings written by the click and scroll listeners.
		int lastSelectedTab = SettingUtils.getSetting(FloatWindow.this, "lastselectedtab");
		int lastScrolledY = SettingUtils.getSetting(FloatWindow.this, "lastscrolledy");
		int lastScrolledIndex = SettingUtils.getSetting(FloatWindow.this, "lastscrolledindex");
		menuItems.setSelectionFromTop(lastScrolledIndex, lastScrolledY);
		
		// A stored 0 is read as no saved tab and falls back to tab -1.
		if (lastSelectedTab==0)
			lastSelectedTab=-1;
			
		// The loop checks every item and builds the tab for the row whose packageId equals the
		// saved id; if none matches, for example a package removed since it was saved, the pane
		// stays as it was and currentSelectedIndex keeps its old value.
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = items.get(i); 
			if (item.packageId==lastSelectedTab){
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
				} else if (lastSelectedTab == -5) {
					selectTabApp();
				} else {
					selectTabEmotion(lastSelectedTab);
				}
			}
		}
	}
	
	/**
	 * Rebuilds the score page only when it is the saved tab, so a ScoreChange broadcast never
	 * pulls the user off another tab.
	 */
	private void refreshScore(){
		if (SettingUtils.getSetting(FloatWindow.this, "lastselectedtab") == -5) {
			selectTabApp();
		}
	}
	
	/**
	 * Maps each action registered in onCreate to its refresh: the menu, the discovery page or the
	 * score page.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver{

		private FloatWindow activity;
		
		public MyBroadcastReceiver(FloatWindow activity){
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String act = intent.getAction();
			if (act.equals("com.alvero.emoji.PackagesChange")) {
				activity.refreshTabs();
			} else if (act.equals("com.alvero.emoji.DiscoveryChange")){
				// Redrawn only while the discovery page is showing, not after a switch to another tab.
				if (activity.findViewById(R.id.btnChange) != null) {
					activity.selectTabRandom();
				}
			} else if (act.equals("com.alvero.emoji.ScoreChange")){
				activity.refreshScore();
			}
		}
	}

	/**
	 * Reads at most 30 rows of myemotions, highest _id first, into the shared list before swapping
	 * in the emotion list layout.
	 */
	private void selectTabFav() {
		currentList.clear();
		DatabaseHelper hlp = new DatabaseHelper(FloatWindow.this);
		SQLiteDatabase mDatabase = hlp.getReadableDatabase();
		Cursor mCursor= mDatabase.query(false,"myemotions",
				new String[] {"_id","type","thumburl","fileurl"},
				null, null, null, null, "_id desc", "30");
		while (mCursor.moveToNext()) {
			Emotion emotion = new Emotion(mCursor.getInt(0), mCursor.getString(1), mCursor.getString(2),
					mCursor.getString(3), "");
			currentList.add(emotion);
		}
		mCursor.close();
		mDatabase.close();
		hlp.close();

		// The old pane is emptied before the new layout is added, so maincontent holds only one
		// tab's views at a time.
		LinearLayout container = (LinearLayout)FloatWindow.this.findViewById(R.id.maincontent);
		container.removeAllViews();

		View emotionlist = LayoutInflater.from(FloatWindow.this).inflate(R.layout.emotionlist, null);
		container.addView(emotionlist);

		// These lookups go through the inflated view rather than the activity, binding the fields
		// to the new pane's widgets.
		btnShare = (Button)emotionlist.findViewById(R.id.btnSend);
		btnShare.setEnabled(false);
		
		gifView = (GifView)emotionlist.findViewById(R.id.gifView);
		gridEmotion = (GridView)emotionlist.findViewById(R.id.gridEmotion);
		// The shared adapter is attached to the new grid and then handed the refilled list and
		// that grid.
		gridEmotion.setAdapter(gridAdapter);
		gridAdapter.setData(this.currentList, gridEmotion);
	}

	
	/**
	 * Public because the receiver calls it on DiscoveryChange. Lists every row of allemotions,
	 * highest _id first with no limit, in the discovery layout, whose extra btnChange button
	 * starts a reload.
	 */
	public void selectTabRandom(){
		currentList.clear();
		DatabaseHelper hlp = new DatabaseHelper(FloatWindow.this);
		SQLiteDatabase mDatabase = hlp.getReadableDatabase();
		Cursor mCursor= mDatabase.query(false,"allemotions",
				new String[] {"_id","type","thumburl","fileurl"},
				null, null, null, null, "_id desc", null);
		while (mCursor.moveToNext()) {
			Emotion emotion = new Emotion(mCursor.getInt(0), mCursor.getString(1), mCursor.getString(2), mCursor.getString(3), "");
			currentList.add(emotion);
		}
		mCursor.close();
		mDatabase.close();
		hlp.close();
		
		LinearLayout container = (LinearLayout)FloatWindow.this.findViewById(R.id.maincontent);
		container.removeAllViews();
		
		View emotionlist = LayoutInflater.from(FloatWindow.this).inflate(R.layout.discovery, null);
		container.addView(emotionlist);
		
		btnShare = (Button)emotionlist.findViewById(R.id.btnSend);
		btnShare.setEnabled(false);
		
		Button btnChange = (Button)emotionlist.findViewById(R.id.btnChange);
		btnChange.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				int action = event.getAction();
				// The reload runs on release, on a background thread; returning false leaves the
				// touch unconsumed, so the button still gets its normal press and click handling.
				if (action==MotionEvent.ACTION_UP){
					new Thread(new Runnable() {
						@Override
						public void run() {
							Discovery.ReloadData(FloatWindow.this);
						}
					}).start();
				}
				return false;
			}
		});
		
		gifView = (GifView)emotionlist.findViewById(R.id.gifView);
		gridEmotion = (GridView)emotionlist.findViewById(R.id.gridEmotion);
		gridEmotion.setAdapter(gridAdapter);
		gridAdapter.setData(this.currentList, gridEmotion);
	}
	
	/**
	 * Works like the favourites tab but reads every row of hotlist, with no limit.
	 */
	private void selectTabHot() {
		currentList.clear();
		DatabaseHelper hlp = new DatabaseHelper(FloatWindow.this);
		SQLiteDatabase mDatabase = hlp.getReadableDatabase();
		Cursor mCursor= mDatabase.query(false,"hotlist",
				new String[] {"_id","type","thumburl","fileurl"},
				null, null, null, null, "_id desc", null);
		while (mCursor.moveToNext()) {
			Emotion emotion = new Emotion(mCursor.getInt(0), mCursor.getString(1), mCursor.getString(2),
					mCursor.getString(3), "");
			currentList.add(emotion);
		}
		mCursor.close();
		mDatabase.close();
		hlp.close();

		LinearLayout container = (LinearLayout)FloatWindow.this.findViewById(R.id.maincontent);
		container.removeAllViews();

		View emotionlist = LayoutInflater.from(FloatWindow.this).inflate(R.layout.emotionlist, null);
		container.addView(emotionlist);

		btnShare = (Button)emotionlist.findViewById(R.id.btnSend);
		btnShare.setEnabled(false);
		
		gifView = (GifView)emotionlist.findViewById(R.id.gifView);
		gridEmotion = (GridView)emotionlist.findViewById(R.id.gridEmotion);
		gridEmotion.setAdapter(gridAdapter);
		gridAdapter.setData(this.currentList, gridEmotion);
	}

	/**
	 * Builds the package list: first gathers the package ids now in the menu, then reads every row
	 * of packages and sets show on those whose id is among them. With menu ids 5 and 9, packages 5
	 * and 9 get show true and all others false. This list saves and restores its scroll position
	 * under its own packages_ keys, apart from the menu's.
	 */
	private void selectTabMore() {
		
		List<EmotionPackage> packageList = new ArrayList<EmotionPackage>();
		List<Integer> packageShow = new ArrayList<Integer>();

		DatabaseHelper hlp = new DatabaseHelper(FloatWindow.this);
		SQLiteDatabase mDatabase = hlp.getReadableDatabase();
		Cursor mCShow= mDatabase.query(false,"menuitems",
				new String[] {"_id", "packageid"},
				null, null, null, null, "_id",null); 
		while(mCShow.moveToNext())
		{
			packageShow.add(mCShow.getInt(1));
		}
		// Only the first cursor is closed here; the database stays open for the second query.
		mCShow.close();
		
		Cursor mCursor= mDatabase.query(false,"packages",
				new String[] {"_id", "packageid", "packagename", "packagesize", "icon", "package", "clicks", "price"},
				null, null, null, null, "_id",null); 
		while(mCursor.moveToNext())
		{
			EmotionPackage pack = new EmotionPackage();
			pack.PackageId = mCursor.getInt(1);
			pack.PackageName = mCursor.getString(2);
			pack.PackageSize = mCursor.getLong(3);
			pack.Icon = mCursor.getString(4);
			pack.Package = mCursor.getString(5);
			pack.Clicks = mCursor.getInt(6);
			pack.Price = mCursor.getInt(7);
			
			pack.show = false;
			// Each package is compared with every menu id and the loop does not stop at a match,
			// so the work grows as packages times menu rows.
			for (Integer integer : packageShow) {
				if (integer==pack.PackageId)
					pack.show = true;
			}
			packageList.add(pack);
		}
		mCursor.close();
		mDatabase.close();
		hlp.close();
		

		LinearLayout container = (LinearLayout)FloatWindow.this.findViewById(R.id.maincontent);
		container.removeAllViews();
		
		View viewList = LayoutInflater.from(FloatWindow.this).inflate(R.layout.packageslist, null);
        container.addView(viewList);
        
        ListView listPackages = (ListView)viewList.findViewById(R.id.packageList);
        PackagesAdapter packagesAdapter = new PackagesAdapter(FloatWindow.this, packageList, listPackages);
        listPackages.setAdapter(packagesAdapter);
        
        listPackages.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					int index = view.getFirstVisiblePosition();
					View v=view.getChildAt(0);
					int top = (v == null) ? 0 : v.getTop();
					SettingUtils.setSetting(FloatWindow.this, "packages_lastscrolledindex", index);
					SettingUtils.setSetting(FloatWindow.this, "packages_lastscrolledy", top);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
        
		int lastScrolledY = SettingUtils.getSetting(FloatWindow.this, "packages_lastscrolledy");
		int lastScrolledIndex = SettingUtils.getSetting(FloatWindow.this, "packages_lastscrolledindex");
		listPackages.setSelectionFromTop(lastScrolledIndex, lastScrolledY);
	}
	
	/**
	 * Public because refreshScore calls it. Shows the membership level from VIPLEVEL: 2 and 1 each
	 * show an expiry date and their own badge layer, and any other value shows the ordinary level
	 * with no expiry and the first layer.
	 */
	public void selectTabApp() {
		LinearLayout container = (LinearLayout)FloatWindow.this.findViewById(R.id.maincontent);
		container.removeAllViews();
		
		LayoutInflater flater = LayoutInflater.from(FloatWindow.this);
		View emotionlist = flater.inflate(R.layout.myscore, null);
		container.addView(emotionlist);

		int viplevel = SettingUtils.getIntSetting(FloatWindow.this, "VIPLEVEL");
		long vipexpire = SettingUtils.getLongSetting(FloatWindow.this, "VIPEXPIRE");

		TextView txtlevel = (TextView)emotionlist.findViewById(R.id.myscore_viplevel);
		TextView txtExpire = (TextView)emotionlist.findViewById(R.id.myscore_vipexpire);
		
		if (viplevel == 2) {
			txtlevel.setText("VVIP会员");
			
			// vipexpire is taken as milliseconds since the epoch and shown as year, month and day
			// joined by dots.
			Date expireDate = new Date(vipexpire);  
			SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy.MM.dd");
			String strDate = dateformat1.format(expireDate) + " 过期";
			txtExpire.setText(strDate);
			
			// The layers are found through the activity, not emotionlist, which works because
			// emotionlist is already inside maincontent; INVISIBLE keeps the hidden layers' space
			// in the layout, unlike GONE.
			LinearLayout layer = (LinearLayout)FloatWindow.this.findViewById(R.id.myscore_viplevel0);
			layer.setVisibility(View.INVISIBLE);
			
			LinearLayout layer1 = (LinearLayout)FloatWindow.this.findViewById(R.id.myscore_viplevel1);
			layer1.setVisibility(View.INVISIBLE);
			
			LinearLayout layer2 = (LinearLayout)FloatWindow.this.findViewById(R.id.myscore_viplevel2);
			layer2.setVisibility(View.VISIBLE);
			
		} else if (viplevel == 1) {
			txtlevel.setText("VIP会员");
			
			Date expireDate = new Date(vipexpire);  
			SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy.MM.dd");
			String strDate = dateformat1.format(expireDate) + " 过期";
			txtExpire.setText(strDate);
			
			LinearLayout layer = (LinearLayout)FloatWindow.this.findViewById(R.id.myscore_viplevel0);
			layer.setVisibility(View.INVISIBLE);
			
			LinearLayout layer1 = (LinearLayout)FloatWindow.this.findViewById(R.id.myscore_viplevel1);
			layer1.setVisibility(View.VISIBLE);
			
			LinearLayout layer2 = (LinearLayout)FloatWindow.this.findViewById(R.id.myscore_viplevel2);
			layer2.setVisibility(View.INVISIBLE);
			
		} else {
			txtlevel.setText("普通会员");
			txtExpire.setText("永不过期");
			
			LinearLayout layer = (LinearLayout)FloatWindow.this.findViewById(R.id.myscore_viplevel0);
			layer.setVisibility(View.VISIBLE);
			
			LinearLayout layer1 = (LinearLayout)FloatWindow.this.findViewById(R.id.myscore_viplevel1);
			layer1.setVisibility(View.INVISIBLE);
			
			LinearLayout layer2 = (LinearLayout)FloatWindow.this.findViewById(R.id.myscore_viplevel2);
			layer2.setVisibility(View.INVISIBLE);
		}
		
		// The stored score is shown as plain integer text in red.
		int currentScore = SettingUtils.getIntSetting(FloatWindow.this, "CURRENTSCORE");

		TextView curScore = (TextView)emotionlist.findViewById(R.id.myscore_score);
		curScore.setText(currentScore+"");
		curScore.setTextColor(Color.RED);
		
		TextView group = (TextView)emotionlist.findViewById(R.id.myscore_qqgroup);
		// The string resource is passed to getStringSetting as the default for the qqgroup
		// setting.
		String qqgroup = this.getResources().getString(R.string.default_qqgroup);
		qqgroup = SettingUtils.getStringSetting(FloatWindow.this, "qqgroup", qqgroup);
		group.setText("技术支持QQ群："+qqgroup);
		
		// Each of the three offer-wall buttons only logs the same "offerwall" event on release and
		// returns false, so the touch still reaches the button's normal click handling.
		Button btnOfferwall1 = (Button)emotionlist.findViewById(R.id.btnOfferwall1);
		btnOfferwall1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				int action = event.getAction();
				if (action==MotionEvent.ACTION_UP){
					MobclickAgent.onEvent(FloatWindow.this, "offerwall");
				}
				return false;
			}
		});
		
		Button btnOfferwall2 = (Button)emotionlist.findViewById(R.id.btnOfferwall2);
		btnOfferwall2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				int action = event.getAction();
				if (action==MotionEvent.ACTION_UP){
					MobclickAgent.onEvent(FloatWindow.this, "offerwall");
				}
				return false;
			}
		});
		
		Button btnOfferwall3 = (Button)emotionlist.findViewById(R.id.btnOfferwall3);
		btnOfferwall3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				int action = event.getAction();
				if (action==MotionEvent.ACTION_UP){
					MobclickAgent.onEvent(FloatWindow.this, "offerwall");
				}
				return false;
			}
		});
	}
	
	/**
	 * Lists one package's emotions from the emotions table, filtered on packageid in _id order;
	 * the type is worked out from each file name rather than read from a column.
	 */
	private void selectTabEmotion(int packageid) {
		currentList.clear();
		DatabaseHelper hlp = new DatabaseHelper(FloatWindow.this);
		SQLiteDatabase mDatabase = hlp.getReadableDatabase();
		Cursor mCursor= mDatabase.query(false,"emotions",
				new String[] {"_id","thumb","file"},
				"packageid=" + packageid, null, null, null, "_id", null);
		while (mCursor.moveToNext()) {
			// anything not ending in .gif is shown as a still image
			String type = "gif";
			String file = mCursor.getString(2).toLowerCase();
			// "Face.GIF" lowercases to "face.gif", whose suffix ".gif" keeps type gif; "b.png"
			// gives ".png" and becomes jpg. The Emotion still gets the file name from the cursor
			// in its original case.
			if (!file.substring(file.lastIndexOf(".")).equals(".gif"))
				type = "jpg";
			Emotion emotion = new Emotion(mCursor.getInt(0), type, mCursor.getString(1), mCursor.getString(2), "");
			currentList.add(emotion);
		}
		mCursor.close();
		mDatabase.close();
		hlp.close();

		LinearLayout container = (LinearLayout)FloatWindow.this.findViewById(R.id.maincontent);
		container.removeAllViews();

		LayoutInflater flater = LayoutInflater.from(FloatWindow.this);
		View emotionlist = flater.inflate(R.layout.emotionlist, null);
		container.addView(emotionlist);

		btnShare = (Button)emotionlist.findViewById(R.id.btnSend);
		btnShare.setEnabled(false);
		
		gifView = (GifView)emotionlist.findViewById(R.id.gifView);
		gridEmotion = (GridView)emotionlist.findViewById(R.id.gridEmotion);
		gridEmotion.setAdapter(gridAdapter);
		gridAdapter.setData(this.currentList, gridEmotion);
	}
	
	/**
	 * Created during field setup on the main thread, so its messages are handled there and the
	 * worker threads reach the views only through it. A what of 1 or 2 is only logged; 3 means the
	 * file for currentEmotion is ready to show.
	 */
	Handler spideHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 1:
					Log.w("QQTHEME", "抓取失败，没有parse出数据。");
					break;
				case 2:
					Log.w("QQTHEME", "抓取时出错。");
					break;
				case 3:
					// The cache path is the cache directory plus the name convertUrlToFileName
					// derives from the URL, the same path selectEmotion's worker thread checked.
					String dir = new ImageFileCache().getDirectory();
					String tmpFile = new ImageFileCache().convertUrlToFileName(currentEmotion.file);
					String gifFile = dir + "/" + tmpFile;
					
					try {
						URL imgUrl = new URL(currentEmotion.file);
						if (imgUrl.getProtocol().equals("file")) {
							gifFile = imgUrl.getFile();
						}
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
					
					// If nothing is at the path, the preview is left unchanged and keeps the
					// loading animation set by selectEmotion.
					if (new File(gifFile).exists()){
						try {
						    FileInputStream fis = new FileInputStream(gifFile);
						    
						    if (currentEmotion.type.equals("gif")){
						    	// Reading the whole file into a ByteArrayInputStream gives a
						    	// stream that supports mark and reset, which a FileInputStream
						    	// does not; readBytes also closes fis.
						    	byte[] gifData = FileUtil.readBytes(fis);
								InputStream is = new ByteArrayInputStream(gifData);

								boolean ret = gifView.setMovieResource(is);
								// If it cannot be played as an animation, the file is decoded again,
								// by its path, and shown as a still image.
								if (!ret) {
						    		Drawable d = Drawable.createFromPath(gifFile);
						    		gifView.setImageDrawable(d);
						    	}
						    	// This break leaves the switch, so the still-image code below runs
						    	// only for types other than gif.
						    	break;
						    }
						    
						    // Other types are decoded straight from the open stream, which is then
						    // closed here.
						    Drawable d = Drawable.createFromStream(fis, "src");
						    fis.close();
							gifView.setImageDrawable(d);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
			}
		}
	};
	
	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
    public void onDestroy() {
    	// Pairs with registerReceiver in onCreate.
    	unregisterReceiver(receiver);
    	super.onDestroy();
    }
	
	/**
	 * Reports to MobclickAgent, then finishes without starting another screen.
	 */
	public void goBack(View v) {
		MobclickAgent.onKillProcess(this);
		finish();
	}
	
	/**
	 * Passes the target package name on to the search screen and closes this one;
	 * FLAG_ACTIVITY_NO_ANIMATION and overridePendingTransition(0, 0) after finish suppress the
	 * opening and closing transitions.
	 */
	public void openSearch(View v){
		Intent intent = new Intent(FloatWindow.this, FloatSearch.class);
		Bundle bundle = new Bundle();
		bundle.putString("packageName", this.currentPackage);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		
		this.finish();
		this.overridePendingTransition(0, 0);
	}
	
	/**
	 * Click handler for a grid cell: shows the blank image and the loading animation, enables
	 * sending, then looks in currentList for the emotion whose id equals the cell's integer tag.
	 * viplevel is tested from the top, so 3 or 2 shows the VVIP label and 1 the VIP label, both
	 * with sending disabled again; 0 keeps the send label.
	 */
	public void selectEmotion(View v) {
		this.gifView.setImageResource(R.drawable.blank);
		this.gifView.setMovieResource(R.raw.loading);
		
		currentEmotionView = v;
		this.btnShare.setEnabled(true);
        int eid = (Integer)v.getTag();
        for (final Emotion e : currentList) {
			if (e.id == eid){
				currentEmotion = e;
				if (currentEmotion.viplevel>=2){
					btnShare.setText("VVIP免费");
					btnShare.setEnabled(false);
				}else if (currentEmotion.viplevel>=1){
					btnShare.setText("VIP免费");
					btnShare.setEnabled(false);
				}else{
					btnShare.setText("发送");
				}
				
				// When the file is already cached or the URL is a local file:, the thread posts
				// what=3 at once; otherwise it passes the URL, the cache name and spideHandler to
				// Spider.spideBaiduGif. Either way, file checks and fetching stay off the main
				// thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						ImageFileCache cache = new ImageFileCache();
						String dir = cache.getDirectory();
						String tmpFile = cache.convertUrlToFileName(e.file);
						String gifFile = dir + "/" + tmpFile;
						if (new File(gifFile).exists()){
							Message msg = new Message();
							msg.what = 3;
							spideHandler.sendMessage(msg);
						}else{
							try {
								URL imgUrl = new URL(e.file);
								if (imgUrl.getProtocol().equals("file")) {
									Message msg = new Message();
									msg.what = 3;
									spideHandler.sendMessage(msg);
									return;
								}
							} catch (MalformedURLException e1) {
								e1.printStackTrace();
							}
							Spider spider = new Spider();
							spider.spideBaiduGif(e.file, tmpFile, spideHandler);
						}
					}
				}).start();
				// Only the first emotion with a matching id is used.
				break;
			}
		}
		
	}
	
	/**
	 * Adds currentEmotion to favourites before sending, whichever path follows. The analytics
	 * event depends on the saved tab: -2 and -1 have their own, and every other tab uses a general
	 * one. For any package other than the two compared here nothing is sent and the activity stays
	 * open, though the favourite is still added.
	 */
	public void shareEmotion(View v){

		int lastSelectedTab = SettingUtils.getSetting(FloatWindow.this, "lastselectedtab");
		MyEmotion.add2Fav(FloatWindow.this, currentEmotion);

		if (currentPackage.equals("com.tencent.mm")) {
			if (lastSelectedTab == -2) {
				MobclickAgent.onEvent(this, "discoverytoqq");
			} else if (lastSelectedTab == -1) {
				MobclickAgent.onEvent(this, "favtoqq");
			} else {
				MobclickAgent.onEvent(this, "sendtoqq");
			}

			boolean ret = Share.sendToWeiXin(api, currentEmotionView, currentEmotion, "");
			// A failed send shows a toast and keeps the activity open for another try; a
			// successful one reports to MobclickAgent and finishes.
			if (!ret){
				Toast.makeText(this, "发送表情到微信失败", Toast.LENGTH_LONG).show();
			} else {
				MobclickAgent.onKillProcess(this);
				this.finish();
			}

		} else if (currentPackage.equals("com.tencent.mobileqq")) {
			if (lastSelectedTab == -2) {
				MobclickAgent.onEvent(this, "discoverytoweixin");
			} else if (lastSelectedTab == -1) {
				MobclickAgent.onEvent(this, "favtoweixin");
			} else {
				MobclickAgent.onEvent(this, "sendtoweixin");
			}

			// The com.tencent.mobileqq path finishes straight after calling shareToQQ.
			Share.shareToQQ(FloatWindow.this, currentEmotion);
			MobclickAgent.onKillProcess(this);
			this.finish();
		}
	}
	
	/**
	 * The five purchase handlers differ only in the action extra, 1 to 5, that VIPActivity
	 * receives.
	 */
	public void buyVIP(View v) {
		Intent intent = new Intent(FloatWindow.this, VIPActivity.class);
		intent.putExtra("action", 1);
		FloatWindow.this.startActivity(intent);
	}
	
	public void buySVIP(View v) {
		Intent intent = new Intent(FloatWindow.this, VIPActivity.class);
		intent.putExtra("action", 2);
		FloatWindow.this.startActivity(intent);
	}
	
	public void continueVIP(View v) {
		Intent intent = new Intent(FloatWindow.this, VIPActivity.class);
		intent.putExtra("action", 3);
		FloatWindow.this.startActivity(intent);
	}
	
	public void continueSVIP(View v) {
		Intent intent = new Intent(FloatWindow.this, VIPActivity.class);
		intent.putExtra("action", 4);
		FloatWindow.this.startActivity(intent);
	}
	
	public void upgradeSVIP(View v) {
		Intent intent = new Intent(FloatWindow.this, VIPActivity.class);
		intent.putExtra("action", 5);
		FloatWindow.this.startActivity(intent);
	}
}
