/*
 * Search screen for emotions. It shows hot-word categories read from the local database, runs
 * Baidu searches on background threads, pages further results, previews one chosen emotion and
 * shares it to WeChat or QQ. curView switches the single container between the hot-word page (1)
 * and the result page (2); both back paths use it. Worker threads hand their outcomes to
 * spideHandler as codes 0–4, and the handler redraws the UI. searchResult is one list shared by
 * the Spider calls, the grid adapter and selectEmotion, and currentEmotion links the chosen item
 * to the preview and the share.
 */
package com.alvero.emoji;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.alvero.emoji.api.GetEmotion;
import com.alvero.emoji.contants.Constans;
import com.alvero.emoji.database.DatabaseHelper;
import com.alvero.emoji.database.MyEmotion;
import com.alvero.emoji.gifviewer.GifView;
import com.alvero.emoji.imageloader.ImageFileCache;
import com.alvero.emoji.model.Emotion;
import com.alvero.emoji.model.HotwordsCate;
import com.alvero.emoji.spider.Spider;
import com.alvero.emoji.util.FileUtil;
import com.alvero.emoji.util.PixelUtil;
import com.alvero.emoji.util.Share;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FloatSearch extends ActionBarActivity {

	protected static final String TAG = "FloatSearch";

	/**
	 * These static defaults are replaced in onCreate with dp-converted pixel sizes. Because they
	 * are static, every instance sees the last values written.
	 */
	private static int PADING_TOP_BOTTOM = 20;
	private static int PADING_LEFT_RIGHT = 40;
	private static int MARGIN_LEFT_RIGHT = 15;
	private static int MARGIN_TOP_BOTTOM = 20;
	private static int CATENAME_WIDTH = 50;

	/**
	 * Width of the container, captured once after the first layout. Hot-word rows wrap against
	 * this width.
	 */
	private int displayWidth;

	private ArrayList<HotwordsCate> HotWordCateList;

	private String currentPackage;
	
	private List<Emotion> searchResult;
	
	/**
	 * Page index for paging: reset to 0 by each new search and incremented before each load-more
	 * request.
	 */
	private int currentSearchPage;
	private ProgressDialog dialog;
	
	private IWXAPI api;
	
	private Button btnSend;
	
	private Emotion currentEmotion;
	private View currentEmotionView;
	/**
	 * 1 means the hot-word page is showing and 2 means the result page is showing.
	 */
	private int curView;
	private GifView gifView;

	private EditText txtKey;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.floatsearch);
		
		// The text views built later read these pixel values, so the conversion must happen before
		// initHotWords runs.
		PADING_TOP_BOTTOM = PixelUtil.dip2px(this, 8);
		PADING_LEFT_RIGHT = PixelUtil.dip2px(this, 15);
		MARGIN_LEFT_RIGHT = PixelUtil.dip2px(this, 5);
		MARGIN_TOP_BOTTOM = PixelUtil.dip2px(this, 7);
		CATENAME_WIDTH = PixelUtil.dip2px(this, 70);
		Intent intent = this.getIntent();
		currentPackage = intent.getStringExtra("packageName");

		api = WXAPIFactory.createWXAPI(this, Constans.APP_ID,false);
		api.registerApp(Constans.APP_ID);
		
		curView = 1;
		
		txtKey = (EditText)findViewById(R.id.txt_keyword);
		txtKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The soft keyboard's search action comes with no KeyEvent; a hardware Enter comes
				// as a down and an up event, and only the down one searches. Returning true
				// consumes every editor action, including ones that are ignored.
				if (actionId == EditorInfo.IME_NULL  
						|| actionId == EditorInfo.IME_ACTION_SEARCH) {  
					if(event==null || event.getAction()==KeyEvent.ACTION_DOWN)
					{
						InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
						imm.hideSoftInputFromWindow(txtKey.getWindowToken(), 0);
						doSearch(v);
					}  
				}  
				return true;  
			}
		});

		final LinearLayout container = (LinearLayout) findViewById(R.id.FloatSearch_cont);
		ViewTreeObserver vto = container.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// Removing the listener first means displayWidth is taken from the first layout
				// pass only.
				container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				displayWidth = container.getWidth();
			}
		});

		

		HotWordCateList = new ArrayList<HotwordsCate>();

		DatabaseHelper hlp = new DatabaseHelper(this);
		SQLiteDatabase mDatabase = hlp.getReadableDatabase();
		// Categories come back in _id order, and each one's words are queried separately, also in
		// _id order. The cateid is an int taken from the cursor, so it is joined into the
		// selection text as a number.
		Cursor mCursor = mDatabase.query(false, "hotwordscate", new String[] { "_id", "cateid", "catename" }, null,
				null, null, null, "_id", null);
		while (mCursor.moveToNext()) {
			int cateid = mCursor.getInt(1);
			String catename = mCursor.getString(2);
			HotwordsCate cate = new HotwordsCate(catename);

			Cursor mCursor2 = mDatabase.query(false, "hotwords", new String[] { "word" }, "cateid=" + cateid, null,
					null, null, "_id", null);
			while (mCursor2.moveToNext()) {
				String word = mCursor2.getString(0);
				cate.addWord(word);
			}
			mCursor2.close();
			HotWordCateList.add(cate);
		}
		mCursor.close();
		// All hot words are copied into HotWordCateList here, so the database is not needed again
		// for this screen.
		mDatabase.close();
		hlp.close();
		searchResult = new ArrayList<Emotion>();

	}
	
	public void onResume() {
		MobclickAgent.onResume(this);
	    super.onResume();
	}
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	 }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The hot-word page is rebuilt on every focus change while it is showing. If this runs
		// before displayWidth is set, the wrapping width is negative and each word gets a row of
		// its own.
		if (curView == 1)
			initHotWords();

	}

	/**
	 * Each hot-word chip starts a new search with its own text when tapped.
	 */
	private TextView createTextView(String text) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = MARGIN_LEFT_RIGHT;
		lp.rightMargin = MARGIN_LEFT_RIGHT;
		lp.topMargin = MARGIN_TOP_BOTTOM;
		lp.bottomMargin = MARGIN_TOP_BOTTOM;

		TextView view = new TextView(getApplicationContext());
		view.setText(text);
		view.setLayoutParams(lp);

		view.setBackgroundResource(R.drawable.hotwordbg);

		view.setTextColor(Color.WHITE);
		view.setTextSize(14);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding(PADING_LEFT_RIGHT, PADING_TOP_BOTTOM, PADING_LEFT_RIGHT, PADING_TOP_BOTTOM);
		view.setGravity(Gravity.CENTER);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beginSearch(v);
			}
		});
		return view;
	}

	private TextView createCateNameView(String text) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(CATENAME_WIDTH,
				PixelUtil.dip2px(this, 50));

		TextView view = new TextView(getApplicationContext());
		view.setText(text);
		view.setLayoutParams(lp);

		view.setTextColor(Color.BLACK);
		view.setTextSize(14);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setGravity(Gravity.CENTER);
		return view;
	}

	private LinearLayout getHorizontalLinearLayout(LinearLayout.LayoutParams lp) {
		LinearLayout layout = new LinearLayout(getApplicationContext());
		layout.setLayoutParams(lp);
		layout.setGravity(Gravity.LEFT);
		return layout;
	}

	private LinearLayout getVerticalLinearLayout(LinearLayout.LayoutParams lp) {
		LinearLayout layout = new LinearLayout(getApplicationContext());
		layout.setLayoutParams(lp);
		layout.setGravity(Gravity.LEFT);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	/**
	 * Greedy row wrapping: each keyword's estimated width is its text width plus padding and
	 * margins on both sides, and a new row starts when the running total would pass displayWidth.
	 * Example with displayWidth 300 and chips 120 wide: the first chip opens a row (total 120),
	 * the second fits (240), and the third would make 360, so it opens a new row and the total
	 * restarts at 120.
	 */
	private void initSearchKeywordsView(List<String> keywords, int displayWidth, ViewGroup container) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		float rowWidth = 0;
		LinearLayout rowLayout = null;
		int length = keywords.size();
		for (int i = 0; i < length; i++) {
			String text = keywords.get(i);
			TextView keywordView = createTextView(text);
			float textWidth = keywordView.getPaint().measureText(text) + PADING_LEFT_RIGHT * 2 + MARGIN_LEFT_RIGHT
					* 2;
			rowWidth += textWidth;
			// A chip wider than the whole row still gets a row to itself, because the total is
			// reset to its own width.
			if (rowLayout == null || rowWidth > displayWidth) {
				rowWidth = textWidth;
				rowLayout = getHorizontalLinearLayout(lp);
				container.addView(rowLayout);
			}
			rowLayout.addView(keywordView);

		}

	}

	private void initHotWords() {
		curView = 1;
		LinearLayout container = (LinearLayout) findViewById(R.id.FloatSearch_cont);
		// Clearing the container replaces whatever page was shown, including the result grid.
		container.removeAllViews();
		
		View hotwordlayout = LayoutInflater.from(this).inflate(R.layout.hotwords, null);
		if (hotwordlayout != null) {
			container.addView(hotwordlayout);
			LinearLayout hotwords = (LinearLayout) hotwordlayout.findViewById(R.id.hotwords);
			for (HotwordsCate cate : HotWordCateList) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout cateLayout = getHorizontalLinearLayout(lp);
				TextView cateNameView = createCateNameView(cate.CateName);
				cateLayout.addView(cateNameView);
				LinearLayout hotwordsCont = getVerticalLinearLayout(lp);
				// The category label takes CATENAME_WIDTH, so words wrap in the space left beside
				// it.
				initSearchKeywordsView(cate.HotWords, displayWidth - CATENAME_WIDTH, hotwordsCont);
				cateLayout.addView(hotwordsCont);
				hotwords.addView(cateLayout);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	

	
	public void openWindow(){
		Intent intent = new Intent(this, FloatWindow.class);
		Bundle bundle = new Bundle();
        bundle.putString("packageName", currentPackage); 
        intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
		// Passing zero animations, together with FLAG_ACTIVITY_NO_ANIMATION, suppresses the
		// transition when this screen is swapped for FloatWindow.
		this.overridePendingTransition(0, 0);
	}
	
	/**
	 * On the result page, back returns to hot words; on the hot-word page, it leaves for
	 * FloatWindow. onKeyDown applies the same rule.
	 */
	public void goBack(View v){	
		if(curView == 2)
		{
			initHotWords();
		}else{	
			openWindow();
		}
		
	}
	
	/**
	 * Handles message 4. Does nothing when back has left the result page before the next page
	 * arrived.
	 */
	private void updateResult(){		
		View emotionpage = ((LinearLayout) findViewById(R.id.FloatSearch_cont)).findViewById(R.id.searchresult);
		if(emotionpage == null) return;
		GridView gridEmotion = (GridView)emotionpage.findViewById(R.id.gridEmotion);
		// The adapter was built in showResult over this same searchResult list, so setData mainly
		// triggers the grid's redraw.
		BaiduGridAdapter adapter = (BaiduGridAdapter)gridEmotion.getAdapter();
		adapter.setData(searchResult,gridEmotion);
		TextView txtMore = (TextView) emotionpage.findViewById(R.id.gridTextMore);
		txtMore.setText("上拉加载更多");
		GifView loading = (GifView) emotionpage.findViewById(R.id.gridFooterGif);
		loading.setImageResource(R.drawable.pullup);
	}
	
	private void showResult(){			
		// Sets curView to 2 and replaces the container's content with a fresh result page and a
		// new adapter over searchResult. Send stays disabled until a preview has loaded.
		curView = 2;
		LinearLayout container = (LinearLayout) findViewById(R.id.FloatSearch_cont);
		container.removeAllViews();		
		View emotionpage = LayoutInflater.from(this).inflate(R.layout.searchresult, null);
		if (emotionpage != null) {
			container.addView(emotionpage);
			
			gifView = (GifView)emotionpage.findViewById(R.id.gifView);
			
			btnSend = (Button)emotionpage.findViewById(R.id.btnSend);
			btnSend.setEnabled(false);
			// 获取播放相关的图标
			GifView loading = (GifView) emotionpage.findViewById(R.id.gridFooterGif);
			loading.setImageResource(R.drawable.pullup);
			
			TextView txtMore = (TextView) emotionpage.findViewById(R.id.gridTextMore);
			txtMore.setText("上拉加载更多");			
		}		
		int iconWidth = PixelUtil.dip2px(this, 70);
		GridView gridEmotion = (GridView)emotionpage.findViewById(R.id.gridEmotion);
		BaiduGridAdapter adapter = new BaiduGridAdapter(this, searchResult, gridEmotion, iconWidth);		
		gridEmotion.setAdapter(adapter);
		gridEmotion.invalidate();
		if(emotionpage!=null)
		{
			final ScrollView sv = (ScrollView) emotionpage.findViewById(R.id.gridScroll);
			final LinearLayout ll = (LinearLayout) emotionpage.findViewById(R.id.gridLinear);
			final TextView txtMore = (TextView) emotionpage.findViewById(R.id.gridTextMore);
			final GifView loading = (GifView) emotionpage.findViewById(R.id.gridFooterGif);
			sv.setOnTouchListener(new View.OnTouchListener() {
				private int	lastY	= 0;
				@Override
				public boolean onTouch(View v, MotionEvent me) {
					// Load-more fires when a touch ends with the scroll view at its bottom, where
					// scrollY equals content height minus viewport height. It needs an exact
					// match, so a release short of the end loads nothing.
					if (me.getAction() == MotionEvent.ACTION_UP) {						
						lastY = sv.getScrollY();
						if (lastY == (ll.getHeight() - sv.getHeight())) 
						{
							txtMore.setText("正在加载更多数据...");
							loading.setMovieResource(R.raw.loading2);
							getMoreData();
						}																											
					}
					// Returning false leaves the touch to ScrollView, so scrolling still works.
					return false;
				}
			});					
		}
	}
	
	//getmore
	public void getMoreData()
	{
		// The key is read from the text box, which beginSearch also fills, so more results follow
		// the last search term.
		final String key = txtKey.getText().toString();		
		new Thread(new Runnable(){
			@Override
			public void run() {				
				// The page index is bumped on the worker thread and then passed to the paging
				// overload of spideBaidu.
				currentSearchPage++;
				new Spider().spideBaidu(FloatSearch.this,key, spideHandler,currentSearchPage,searchResult);							
			}
		}).start();
	}
	
	//new search
	public void beginSearch(View v){
		
		
		// The dialog is dismissed by spideHandler when a message arrives, and again by the worker
		// when its call returns.
		showProgressDialog();
		
		TextView btn = (TextView)v;
		final String key = btn.getText().toString();	
		// Copying the tapped word into the box keeps getMoreData paging the same term.
		txtKey.setText(key);
		new Thread(new Runnable(){
			@Override
			public void run() {				
				currentSearchPage = 0;
				new Spider().spideBaidu(FloatSearch.this,key, spideHandler,searchResult);
				hideProgressDialog();
			}
		}).start();
		MobclickAgent.onEvent(this, "hotwordsearch");
		
	}
	
	public void doSearch(View v){
		final String key = txtKey.getText().toString();
		// An empty keyword starts no search and shows no dialog.
		if(key.equals("")) return;
		
		showProgressDialog();
		
		new Thread(new Runnable(){
			@Override
			public void run() {				
				currentSearchPage = 0;
				new Spider().spideBaidu(FloatSearch.this,key, spideHandler,searchResult);
				hideProgressDialog();
			}
		}).start();
		MobclickAgent.onEvent(this, "normalsearch");
	}
	
	public Bitmap createViewBitmap(View v) {
		  // Draws the view at its current laid-out size into a new ARGB bitmap. A view with zero
		  // width or height makes createBitmap throw.
		  Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		  Canvas canvas = new Canvas(bitmap);
		  v.draw(canvas);
		  return bitmap;
		}
	
	public void selectEmotion(View v){
		// Shows the loading animation in the preview until message 3 arrives with the file.
		gifView.setImageResource(R.drawable.blank);
		gifView.setMovieResource(R.raw.loading);
		currentEmotionView = v;
		// The tag is the emotion id that BaiduGridAdapter set on the cell, so it is unboxed as an
		// Integer. Only the first matching result is used.
		int eid = (Integer)v.getTag();
		for(final Emotion e : searchResult){
			if(e.id == eid){
				currentEmotion = e;
				new Thread(new Runnable() {				
					@Override
					public void run() {
						String dir = new ImageFileCache().getDirectory();	
						String tmpFile = new ImageFileCache().convertUrlToFileName(e.file);				
						File file = new File(dir + "/" + tmpFile);
						// A file already in the image cache skips the download and posts code 3
						// right away. Otherwise spideBaiduGif gets the cache file name and the
						// handler.
						if(file.exists())
						{
							Message msg = new Message();
							msg.what = 3;
							spideHandler.sendMessage(msg);
						}else
						{
							new Spider().spideBaiduGif(e.file, tmpFile,spideHandler);											
						}						
					}
				}).start();
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Only the first press is handled. Held-key repeats fall through and return false.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if(curView == 2)
			{
				initHotWords();
			}else{	
				openWindow();
			}
			return true;
		} else
			return false;
	}

	public void hideProgressDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void showProgressDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Any dialog still showing is dismissed first, so only one is on screen. The new one is
		// indeterminate and cannot be cancelled.
		dialog = ProgressDialog.show(this, null, "请稍候...", true, false);
	}
	

	/**
	 * Runs on the thread that created the activity and first hides any progress dialog. Codes: 0
	 * shows a new result page, 1 and 2 are logged, 3 previews the cached file for currentEmotion,
	 * and 4 refreshes the grid after more results.
	 */
	Handler spideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideProgressDialog();
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				showResult();
				break;
			case 1:
				Log.w("QQTHEME", "抓取失败，没有parse出数据。");
				break;
			case 2:
				Log.w("QQTHEME", "抓取时出错。");
				break;
			case 3:
				String dir = new ImageFileCache().getDirectory();
				// The path is rebuilt from currentEmotion, so the preview always shows the latest
				// selection, even when an earlier download finishes later.
				String tmpFile = new ImageFileCache().convertUrlToFileName(currentEmotion.file);
				File f = new File(dir + "/" + tmpFile);
				if(f.exists())
				{	
					try{						
						FileInputStream stream = new FileInputStream(dir + "/" + tmpFile) ;
						// The first stream is fully read into gifdata and closed. If movie decoding
						// fails, the file is decoded again, by its path, for the static fallback.
						if(currentEmotion.type.equals("gif")){
							byte[] gifdata = FileUtil.readBytes(stream);					
							
							InputStream streamfile = new ByteArrayInputStream(gifdata);
							// When the bytes cannot be played as a movie, the preview falls back
							// to a static drawable decoded from the same file.
							boolean ret = gifView.setMovieResource(streamfile);
							if(!ret)
							{
								Drawable d = Drawable.createFromPath(dir + "/" + tmpFile);
								gifView.setImageDrawable(d);
							}
						}else{
							Drawable d = Drawable.createFromStream(stream, "src");
							stream.close();
							gifView.setImageDrawable(d);
						}		
						
						if(btnSend!=null){
							// Send is enabled only when the preview code above ran without
							// throwing.
							btnSend.setEnabled(true);
						}						
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				break;
			case 4:	
				updateResult();

			} 

		}
	};	
	
	/**
	 * With no selection this does nothing. Otherwise the emotion goes through GetEmotion and into
	 * favourites, and is then sent according to the package name passed in with the intent. WeChat
	 * finishes the screen only on success and shows a toast on failure. QQ always finishes. Any
	 * other package is only saved.
	 */
	public void shareEmotion(View v){
		if(currentEmotion!=null){
			GetEmotion getemotion = new GetEmotion();
			getemotion.getemotion(currentEmotion.type, currentEmotion.thumb,currentEmotion.file);
			MyEmotion.add2Fav(this, currentEmotion);
			if(currentPackage.equals("com.tencent.mm")){
				boolean ret = Share.sendToWeiXin(api, currentEmotionView, currentEmotion,"");
				if(!ret)
				{
					Toast.makeText(this, "发送表情到微信失败", Toast.LENGTH_LONG).show();
				}else{
					finish();
				}
				MobclickAgent.onEvent(this, "searchtoqq");
			}else if(currentPackage.equals("com.tencent.mobileqq")){
				Share.shareToQQ(this, currentEmotion);
				finish();
				MobclickAgent.onEvent(this, "searchtoweixin");
			}
		}
	}

}
