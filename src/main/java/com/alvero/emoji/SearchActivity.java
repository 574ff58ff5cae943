/*
 * Shows a keyword search screen for emotion images. On create it loads hot-word categories from
 * the local database, and whenever the window's focus changes while that page is current it lays
 * them out as wrapped rows of clickable word chips sized to the measured container width. Tapping
 * a chip or submitting the text field runs a spider on a background thread, which fills the shared
 * searchResult list and posts a message code to spideHandler; on the main thread that handler
 * swaps in the result grid (code 0), refreshes it after a further page (code 4), or shows a chosen
 * image once its file is cached (code 3). curView records which page is showing, and Back or
 * goBack steps from results to hot words before finishing. A selected emotion can then be shared,
 * being added to favourites first.
 */
package com.alvero.emoji;

import android.app.ProgressDialog;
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

public class SearchActivity extends ActionBarActivity {
	protected static final String TAG = "SearchActivity";
	/**
	 * Spacing in pixels; onCreate replaces these initial values with dip conversions, so they only
	 * hold before the first activity is created.
	 */
	private static int PADING_TOP_BOTTOM = 20;
	private static int PADING_LEFT_RIGHT = 40;
	private static int MARGIN_LEFT_RIGHT = 15;
	private static int MARGIN_TOP_BOTTOM = 20;
	private static int CATENAME_WIDTH = 50;
	/**
	 * 1 while the hot-word page is shown and 2 while the result page is shown; it decides what
	 * Back does and whether a focus change rebuilds the hot words.
	 */
	private int curView = 1;
	private EditText txtKey;
	private GifView gifView;
	private Button btnSendWeixin;
	private Button btnSendQQ;
	private IWXAPI api;
	private ProgressDialog dialog;
	/**
	 * Width in pixels of the search container, set after the first layout pass; it is 0 until
	 * then, and initHotWords uses it to wrap chip rows.
	 */
	private int displayWidth;
	private ArrayList<HotwordsCate> HotWordCateList;
	/**
	 * Shared with the spider threads, which fill it, and with the grid adapter and selectEmotion,
	 * which read it; the same instance is kept across searches.
	 */
	private List<Emotion> searchResult;
	private View currentEmotionView;
	private Emotion currentEmotion;
	/**
	 * Page index for loading more results: a new search sets it to 0 and each extra page request
	 * increases it first.
	 */
	private int currentSearchPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		PADING_TOP_BOTTOM = PixelUtil.dip2px(this, 8);
		PADING_LEFT_RIGHT = PixelUtil.dip2px(this, 15);
		MARGIN_LEFT_RIGHT = PixelUtil.dip2px(this, 5);
		MARGIN_TOP_BOTTOM = PixelUtil.dip2px(this, 7);
		CATENAME_WIDTH = PixelUtil.dip2px(this, 70);

		// The share API is created and registered once here so shareEmotionWeixin can use it
		// later.
		api = WXAPIFactory.createWXAPI(this, Constans.APP_ID, false);
		api.registerApp(Constans.APP_ID);
		curView = 1;
		txtKey = (EditText) findViewById(R.id.txt_keyword);
		txtKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
					// The soft keyboard's search action comes with no key event; a hardware Enter
					// comes as a down and an up event, and only the down one searches.
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(txtKey.getWindowToken(), 0);
						doSearch(v);
					}
				}
				// Returning true for every action keeps the default editor handling from running,
				// including for the ignored key-up event.
				return true;
			}
		});
		final LinearLayout container = (LinearLayout) findViewById(R.id.FloatSearch_cont);
		ViewTreeObserver vto = container.getViewTreeObserver();
		// The container's width is 0 until it is laid out, so it is read in the first global
		// layout callback; the listener removes itself so later layouts do not overwrite it.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				displayWidth = container.getWidth();
			}
		});
		HotWordCateList = new ArrayList<HotwordsCate>();
		DatabaseHelper hlp = new DatabaseHelper(this);
		SQLiteDatabase mDatabase = hlp.getReadableDatabase();
		// Each category row gives its id and display name, in _id order; a nested query then
		// collects that category's words, also in _id order, into the HotwordsCate before it joins
		// the list.
		Cursor mCursor = mDatabase.query(false, "hotwordscate", new String[] { "_id", "cateid", "catename" }, null, null, null, null, "_id", null);
		while (mCursor.moveToNext()) {
			int cateid = mCursor.getInt(1);
			String catename = mCursor.getString(2);
			HotwordsCate cate = new HotwordsCate(catename);
			// The numeric cateid is concatenated into the selection; a category with no words is
			// still added, with an empty word list.
			Cursor mCursor2 = mDatabase.query(false, "hotwords", new String[] { "word" }, "cateid=" + cateid, null, null, null, "_id", null);
			while (mCursor2.moveToNext()) {
				String word = mCursor2.getString(0);
				cate.addWord(word);
			}
			mCursor2.close();
			HotWordCateList.add(cate);
		}
		mCursor.close();
		// The database is closed only after both cursors are done, leaving the hot words held in
		// memory for every later rebuild.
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

	/**
	 * Runs on every focus change, gained or lost, and rebuilds the whole hot-word page from
	 * scratch while it is current, replacing the earlier views.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (curView == 1) {
			initHotWords();
		}
	}

	/**
	 * Builds one clickable hot-word chip; its click passes the chip itself to beginSearch, which
	 * reads the word back from the view's text.
	 */
	private TextView createTextView(String text) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT
				, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = MARGIN_LEFT_RIGHT;
		lp.rightMargin = MARGIN_LEFT_RIGHT;
		lp.topMargin = MARGIN_TOP_BOTTOM;
		lp.bottomMargin = MARGIN_TOP_BOTTOM;
		TextView view = new TextView(getApplicationContext());
		view.setText(text);
		view.setLayoutParams(lp);
		view.setBackgroundResource(R.drawable.hotwordbg);

		view.setTextColor(Color.WHITE);
		view.setTextSize(14.0F);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding(PADING_LEFT_RIGHT, PADING_TOP_BOTTOM, PADING_LEFT_RIGHT, PADING_TOP_BOTTOM);
		// This later gravity call replaces the vertical-only one, so the text is centred both
		// ways.
		view.setGravity(Gravity.CENTER);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SearchActivity.this.beginSearch(v);
			}
		});
		return view;
	}

	private TextView createCateNameView(String text) {
		// The fixed width CATENAME_WIDTH matches what initHotWords subtracts from the row width,
		// so words wrap in the space left beside the name.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(CATENAME_WIDTH, PixelUtil.dip2px(this, 50));

		TextView view = new TextView(getApplicationContext());

		view.setText(text);
		view.setLayoutParams(lp);

		view.setTextColor(Color.BLACK);
		view.setTextSize(14.0F);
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
	 * Greedy line wrapping: each chip's width is estimated as measured text plus both paddings and
	 * both margins, and a new horizontal row starts when the running total would exceed
	 * displayWidth. For example, with displayWidth 300 and chip widths 120, 120 and 100, the first
	 * two fit (240), the third makes 340, so it opens a second row whose running width is 100. A
	 * chip wider than displayWidth still gets a row of its own.
	 */
	private void initSearchKeywordsView(List<String> keywords, int displayWidth, ViewGroup container) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		float rowWidth = 0.0F;
		LinearLayout rowLayout = null;

		int length = keywords.size();
		for (int i = 0; i < length; i++) {
			String text = keywords.get(i);
			TextView keywordView = createTextView(text);
			float textWidth = keywordView.getPaint().measureText(text) + PADING_LEFT_RIGHT * 2 + MARGIN_LEFT_RIGHT * 2;

			rowWidth += textWidth;
			if ((rowLayout == null) || (rowWidth > displayWidth)) {
				rowWidth = textWidth;
				rowLayout = getHorizontalLinearLayout(lp);
				container.addView(rowLayout);
			}
			rowLayout.addView(keywordView);
		}
	}

	/**
	 * Replaces everything in the container with a freshly inflated hot-word layout and adds one
	 * horizontal row per category: the fixed-width name on the left and a vertical stack of
	 * wrapped chip rows on the right.
	 */
	private void initHotWords() {
		curView = 1;
		LinearLayout container = (LinearLayout) findViewById(R.id.FloatSearch_cont);
		container.removeAllViews();
		View hotwordlayout = LayoutInflater.from(this).inflate(R.layout.hotwords, null);
		if (hotwordlayout != null) {
			container.addView(hotwordlayout);
			LinearLayout hotwords = (LinearLayout) hotwordlayout.findViewById(R.id.hotwords);
			for (final HotwordsCate cate : HotWordCateList) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout cateLayout = getHorizontalLinearLayout(lp);

				TextView cateNameView = createCateNameView(cate.CateName);
				cateLayout.addView(cateNameView);

				LinearLayout hotwordsCont = getVerticalLinearLayout(lp);
				// Chips wrap within the width left over after the category name column.
				initSearchKeywordsView(cate.HotWords, this.displayWidth - CATENAME_WIDTH, hotwordsCont);
				cateLayout.addView(hotwordsCont);

				hotwords.addView(cateLayout);
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void openWindow() {
		finish();
	}

	public void goBack(View v) {
		if (curView == 2) {
			initHotWords();
		} else {
			openWindow();
		}
	}

	/**
	 * Created on the main thread, so messages posted by the spider threads are handled there and
	 * may touch views. Every message first dismisses the progress dialog; codes 1 and 2 only log,
	 * and unlisted codes do nothing more.
	 */
	Handler spideHandler = new Handler() {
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
			case 4:
				updateResult();
				break;
			case 3:
				// Code 3 means the selected emotion's file is in the image cache, found under the
				// cache directory plus the name derived from its URL.
				String dir = new ImageFileCache().getDirectory();
				String tmpFile = new ImageFileCache().convertUrlToFileName(currentEmotion.file);

				if (new File(dir + "/" + tmpFile).exists()) {
					try {
						FileInputStream fis = new FileInputStream(dir + "/" + tmpFile);
						// Gif files are read fully into memory and played as a movie; other types
						// are decoded as a single still drawable.
						if (currentEmotion.type.equals("gif")) {
							byte[] gifData = FileUtil.readBytes(fis);
							InputStream is = new ByteArrayInputStream(gifData);
							// The first stream was read to the end and closed, so the fallback
							// decodes the cached file again, by its path, as a still image.
							boolean ret = gifView.setMovieResource(is);
							if (!ret) {
								Drawable d = Drawable.createFromPath(dir + "/" + tmpFile);
								gifView.setImageDrawable(d);
							}
						} else {
							Drawable d = Drawable.createFromStream(fis, "src");
							fis.close();
							gifView.setImageDrawable(d);
						}
						// The send buttons, disabled when the result page was built, are enabled
						// only after an image has been set without an exception.
						if (btnSendQQ != null) {
							btnSendQQ.setEnabled(true);
						}
						if (btnSendWeixin != null) {
							btnSendWeixin.setEnabled(true);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};

	/**
	 * Runs for code 4 after another page has been appended to searchResult; it hands the list back
	 * to the existing adapter and resets the footer to its pull-up prompt.
	 */
	private void updateResult() {
		View emotionpage = ((LinearLayout) findViewById(R.id.FloatSearch_cont)).findViewById(R.id.searchresult);
		// Back may have left the result page before the next page arrived.
		if (emotionpage == null) {
			return;
		}
		GridView gridEmotion = (GridView) emotionpage.findViewById(R.id.gridEmotion);
		BaiduGridAdapter adapter = (BaiduGridAdapter) gridEmotion.getAdapter();
		adapter.setData(searchResult, gridEmotion);
		((TextView) emotionpage.findViewById(R.id.gridTextMore)).setText("上拉加载更多");
		((GifView) emotionpage.findViewById(R.id.gridFooterGif)).setImageResource(R.drawable.pullup);
	}

	/**
	 * Runs for code 0: replaces the container with a fresh result page, keeps references to its
	 * image view and send buttons, disabled until an image is chosen, and binds a new grid adapter
	 * to searchResult.
	 */
	private void showResult() {
		this.curView = 2;
		LinearLayout container = (LinearLayout) findViewById(R.id.FloatSearch_cont);
		container.removeAllViews();
		View emotionpage = LayoutInflater.from(this).inflate(R.layout.searchresult2, null);

		if (emotionpage != null) {
			container.addView(emotionpage);
			this.gifView = (GifView) emotionpage.findViewById(R.id.gifView);

			this.btnSendQQ = (Button) emotionpage.findViewById(R.id.btnSendQQ);
			this.btnSendQQ.setEnabled(false);

			this.btnSendWeixin = (Button) emotionpage.findViewById(R.id.btnSendWeixin);
			this.btnSendWeixin.setEnabled(false);
			((GifView) emotionpage.findViewById(R.id.gridFooterGif)).setImageResource(R.drawable.pullup);
			((TextView) emotionpage.findViewById(R.id.gridTextMore)).setText("上拉加载更多");

		}
		int iconWidth = PixelUtil.dip2px(this, 70);
		GridView gridEmotion = (GridView) emotionpage.findViewById(R.id.gridEmotion);
		BaiduGridAdapter adapter = new BaiduGridAdapter(this, searchResult, gridEmotion, iconWidth);
		gridEmotion.setAdapter(adapter);
		gridEmotion.invalidate();
		if (emotionpage != null) {
			final ScrollView sv = (ScrollView) emotionpage.findViewById(R.id.gridScroll);
			final LinearLayout ll = (LinearLayout) emotionpage.findViewById(R.id.gridLinear);
			final TextView txtMore = (TextView) emotionpage.findViewById(R.id.gridTextMore);
			final GifView loading = (GifView) emotionpage.findViewById(R.id.gridFooterGif);
			// Loads the next page when a touch is released with the scroll view at its very
			// bottom, where scrollY equals content height minus viewport height; with content 2000
			// and viewport 800 it fires only at scrollY 1200. Returning false lets the scroll view
			// still handle the touch.
			sv.setOnTouchListener(new View.OnTouchListener() {
				private int lastY = 0;

				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						this.lastY = sv.getScrollY();
						if (this.lastY == ll.getHeight() - sv.getHeight()) {
							txtMore.setText("正在加载更多数据...");
							loading.setMovieResource(R.raw.loading2);
							SearchActivity.this.getMoreData();
						}
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Requests the next page for the text now in the field, appending into searchResult; the
	 * outcome comes back as a handler message.
	 */
	public void getMoreData() {
		final String key = txtKey.getText().toString();
		new Thread(new Runnable() {
			public void run() {
				// The page counter is advanced on the worker thread, just before the request that
				// uses it.
				currentSearchPage++;
				new Spider().spideBaidu(SearchActivity.this, key, spideHandler, currentSearchPage, searchResult);
			}
		}).start();
	}

	/**
	 * Used by the hot-word chips: the chip's text becomes the search key and is copied into the
	 * field, so later pages search the same word.
	 */
	public void beginSearch(View v) {
		showProgressDialog();
		TextView btn = (TextView) v;
		final String key = btn.getText().toString();
		this.txtKey.setText(key);
		new Thread(new Runnable() {
			public void run() {
				// A new search resets the page to 0 and uses the spider call without a page
				// argument.
				currentSearchPage = 0;
				new Spider().spideBaidu(SearchActivity.this, key, spideHandler, searchResult);
				hideProgressDialog();
			}
		}).start();
		MobclickAgent.onEvent(this, "hotwordsearch");
	}
	
	/**
	 * Searches for the field's text; an empty key does nothing, with no dialog and no analytics
	 * event.
	 */
	public void doSearch(View v) {
		final String key = txtKey.getText().toString();
		if (!key.equals("")) {
			showProgressDialog();
			new Thread(new Runnable() {
				public void run() {
					currentSearchPage = 0;
					new Spider().spideBaidu(SearchActivity.this, key, spideHandler, searchResult);
					hideProgressDialog();
				}
			}).start();
			MobclickAgent.onEvent(this, "normalsearch");
		}
	}


	/**
	 * Draws the view at its current size into a new ARGB bitmap, so the view must already be laid
	 * out: a width or height of 0 makes createBitmap throw.
	 */
	public Bitmap createViewBitmap(View v) {
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		return bitmap;
	}
	/**
	 * Handles a tap on a grid cell whose tag holds an emotion id: shows a loading animation, finds
	 * the matching emotion in searchResult, and on a worker thread either posts code 3 at once
	 * when its file is cached or asks the spider to download it. With no matching id the loading
	 * animation stays and currentEmotion keeps its old value.
	 */
	public void selectEmotion(View v) {
		gifView.setImageResource(R.drawable.blank);
		gifView.setMovieResource(R.raw.loading);
		currentEmotionView = v;
		final int eid = (Integer) v.getTag();
		for (final Emotion e : searchResult) {
			if (e.id == eid) {
				currentEmotion = e;
				new Thread(new Runnable() {
					public void run() {
						String dir = new ImageFileCache().getDirectory();
						String tmpFile = new ImageFileCache().convertUrlToFileName(e.file);

						if (new File(dir + "/" + tmpFile).exists()) {
							Message msg = new Message();
							msg.what = 3;
							spideHandler.sendMessage(msg);
						} else {
							new Spider().spideBaiduGif(e.file, tmpFile, spideHandler);
						}
					}
				}).start();
				// Only the first emotion with that id is used.
				break;
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 makes a held key act only once, and every other key returns false.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Back mirrors goBack: from results it returns to the hot-word page, otherwise it
			// finishes the activity.
			if (curView == 2) {
				initHotWords();
			} else {
				openWindow();
			}
			return true;
		}
		return false;
	}

	public void hideProgressDialog() {
		if ((this.dialog != null) && (this.dialog.isShowing())) {
			this.dialog.dismiss();
		}
	}

	/**
	 * Any dialog still showing is dismissed first so only one is on screen; the new one is
	 * indeterminate and cannot be cancelled.
	 */
	public void showProgressDialog() {
		if ((this.dialog != null) && (this.dialog.isShowing())) {
			this.dialog.dismiss();
		}
		this.dialog = ProgressDialog.show(this, null, "请稍候...", true, false);
	}

	/**
	 * Does nothing until an emotion is selected; otherwise it records the event, calls getemotion
	 * with the type, thumb and file, adds the emotion to favourites, then shares it.
	 */
	public void shareEmotionQQ(View v) {
		if (currentEmotion != null) {
			MobclickAgent.onEvent(this, "searchtoqq");
			new GetEmotion().getemotion(currentEmotion.type, currentEmotion.thumb, currentEmotion.file);
			MyEmotion.add2Fav(this, this.currentEmotion);
			Share.shareToQQ(this, this.currentEmotion);
		}
	}
	public void shareEmotionWeixin(View v) {
		if (this.currentEmotion != null) {
			MobclickAgent.onEvent(this, "searchtoweixin");
			new GetEmotion().getemotion(this.currentEmotion.type, this.currentEmotion.thumb, this.currentEmotion.file);
			MyEmotion.add2Fav(this, this.currentEmotion);
			// The selected grid cell view is passed along with the emotion; a false return shows a
			// failure toast.
			boolean ret = Share.sendToWeiXin(this.api, this.currentEmotionView, this.currentEmotion, "");
			if (!ret) {
				Toast.makeText(this, "发送表情到微信失败", Toast.LENGTH_LONG).show();
			}
		}
	}
}
