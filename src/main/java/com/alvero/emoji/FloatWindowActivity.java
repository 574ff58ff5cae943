/*
 * Shows the user's saved emotions in a four-tab popup with a preview area. onCreate builds the
 * tabs and then calls setupLayer1, which loads the "myemotions" table into the first tab's grid
 * and makes that tab's preview view and list the shared targets in gifView and currentList.
 * Tapping a cell calls selectEmotion, which records currentEmotion and, on a worker thread, checks
 * the image cache on disk or passes the fetch to Spider. Results come back through spideHandler on
 * the UI thread, where code 3 draws the cached file into the preview.
 */
package com.alvero.emoji;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvero.emoji.database.DatabaseHelper;
import com.alvero.emoji.gifviewer.GifView;
import com.alvero.emoji.imageloader.ImageFileCache;
import com.alvero.emoji.model.Emotion;
import com.alvero.emoji.spider.Spider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FloatWindowActivity extends ActionBarActivity {
	protected static final String TAG = "FloatWindowActivity";
	private List<Emotion> emotionlistFav;
	private String currentPackage;
	
	private TabHost tabHost;
	
	private GifView gifView;
	private GifView gifView1;

	private Emotion currentEmotion;
	private View currentEmotionView;
	private List<Emotion> currentList;
	
	   /**
	    * Built during construction on the UI thread, so handleMessage runs there even when Spider
	    * or the worker thread sends from elsewhere. Codes 1 and 2 only log a warning; code 3 means
	    * the file for the current selection is in the cache.
	    */
	   Handler spideHandler = new Handler() {  
	        public void handleMessage(Message msg) {   
	           super.handleMessage(msg);   
	                   switch (msg.what) {   
                        case 1:
                        	 Log.w("QQTHEME","抓取失败，没有parse出数据。");	
                        	 break;
                        case 2:
                        	 Log.w("QQTHEME","抓取时出错。");
                        	 break;  
                        case 3:
                        	 // The path is rebuilt from currentEmotion at handling time rather
                        	 // than from the message, so if another emotion was tapped meanwhile,
                        	 // the newer selection is what gets drawn.
                        	 String dir = new ImageFileCache().getDirectory();
                        	 String tmpFile = new ImageFileCache().convertUrlToFileName(currentEmotion.file);
                        	 File file = new File(dir + "/" + tmpFile);
                        	 // If the cache file is absent, the preview keeps the loading
                        	 // animation set by selectEmotion.
                        	 if (file.exists()) {
                        		 try {
                        			FileInputStream fis = new FileInputStream(dir + "/" + tmpFile);
                        			// GIFs first go through the movie decoder; when
                        			// setMovieResource returns false, the same file is decoded
                        			// again as a static Drawable. Every other type is decoded
                        			// straight from the open stream.
                        			if (currentEmotion.type.equals("gif")) {
                        				boolean ret = gifView.setMovieResource(fis);
                        				if (!ret) {
                        					Drawable d = Drawable.createFromPath(dir + "/" + tmpFile);
                        		 			gifView.setImageDrawable(d);
                        				}
                        			} else {
                        				Drawable d = Drawable.createFromStream(fis, "src");
                        		 		gifView.setImageDrawable(d);
                        			}
                        			// The stream is closed on both branches; an IOException from
                        			// opening or closing it is only printed.
                        			fis.close();
		                         } catch (IOException e) {
		        				    e.printStackTrace();
		                         }
                        	 }
                     	 	 break;
	                   }
	            }   
	       };   
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_float_window);
		
		// Kept only to hand on to FloatSearch in openSearch.
		currentPackage = getIntent().getStringExtra("packageName");
		// Any exception during setup is printed and logged, leaving the activity open with
		// whatever was built so far.
		try {
			
			tabHost = (TabHost) findViewById(R.id.TabHost01);  
	        tabHost.setup();  
	        
	        // Each tab shows a layout already present in activity_float_window; only tab_1's
	        // layout is filled with data here.
	        tabHost.addTab(tabHost.newTabSpec("tab_1")  
	                .setContent(R.id.FloatWindow_Layer1)  
	                .setIndicator("常用",getResources().getDrawable(R.drawable.btn)));  
	  	        
	        tabHost.addTab(tabHost.newTabSpec("tab_2")  
	                .setContent(R.id.FloatWindow_Layer2)  
	                .setIndicator("发现",getResources().getDrawable(R.drawable.btn))); 
	        
	        tabHost.addTab(tabHost.newTabSpec("tab_3")  
	                .setContent(R.id.FloatWindow_Layer3)  
	                .setIndicator("动态",getResources().getDrawable(R.drawable.btn))); 
	        
	        tabHost.addTab(tabHost.newTabSpec("tab_4")  
	                .setContent(R.id.FloatWindow_Layer4)  
	                .setIndicator("更多",getResources().getDrawable(R.drawable.btn))); 
    
	        tabHost.setCurrentTab(0);
	        
	        setupLayer1();
	        
	        updateTabHost(tabHost);
	        
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d("EXCEPTION", ex.getMessage());
		}
	}

	/**
	 * Reads every myemotions row, newest first because of the descending _id order, into a fresh
	 * list, and closes the cursor, database and helper before binding the list. The grid gets
	 * 200-pixel cells through BaiduGridAdapter.
	 */
	private void setupLayer1() {
		LinearLayout layer1 = (LinearLayout) findViewById(R.id.FloatWindow_Layer1);
		gifView1 = (GifView) layer1.findViewById(R.id.gifView);
		
		int iconWidth = 200;
        
        emotionlistFav = new ArrayList<Emotion>();
        emotionlistFav.clear();
        DatabaseHelper hlp = new DatabaseHelper(FloatWindowActivity.this);
        SQLiteDatabase mDatabase = hlp.getReadableDatabase();
        Cursor mCursor = mDatabase.query(false, "myemotions", new String[] { "_id", "type", "thumburl", "fileurl" },
        		null, null, null, null, "_id desc", null);
        while (mCursor.moveToNext()) {
        	// Column indexes 0 to 3 follow the projection order _id, type, thumburl, fileurl.
        	Emotion emotion = new Emotion(mCursor.getInt(0), mCursor.getString(1), mCursor.getString(2), mCursor.getString(3), "");
        	emotionlistFav.add(emotion);
        }
        mCursor.close();
        mDatabase.close();
        hlp.close();
        
        // These two fields are what selectEmotion and the handler work on, so this tab becomes the
        // active one.
        gifView = gifView1;
        currentList = emotionlistFav;
        GridView gridview = (GridView) layer1.findViewById(R.id.gridEmotion);
        BaiduGridAdapter adapter = new BaiduGridAdapter(FloatWindowActivity.this, emotionlistFav, gridview, iconWidth);
        gridview.setAdapter(adapter);
	}
	
	private void updateTabHost(TabHost tabHost) {
		int count = tabHost.getTabWidget().getChildCount();
		for (int i = 0; i < count; i++) {
			TextView view = (TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	
	public void goBack(View v) {
		finish();
	}
	
	/**
	 * Forwards packageName to FloatSearch. The intent flag and overridePendingTransition(0, 0)
	 * after finish() suppress both the opening and closing animations.
	 */
	public void openSearch(View v) {
		Intent intent = new Intent(FloatWindowActivity.this,FloatSearch.class);
		Bundle bundle = new Bundle();
		bundle.putString("packageName", currentPackage);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
		overridePendingTransition( 0, 0);
	}
	
	/**
	 * The tapped view's tag must hold an Integer emotion id, or the cast throws. Only the first
	 * emotion in currentList with that id is used; if none matches, the preview stays on the
	 * loading animation.
	 */
	public void selectEmotion(View v) {
		gifView.setImageResource(R.drawable.blank);
        gifView.setMovieResource(R.raw.loading);
        
        currentEmotionView = v;
        int eid = (Integer)v.getTag();
		
		for(Emotion e: currentList) {
			if (e.id == eid) {
				currentEmotion = e;
				// The disk check and any fetch run off the UI thread; all results reach the UI
				// only through spideHandler.
				new Thread(new Runnable(){
					@Override
					public void run() {
						String dir = new ImageFileCache().getDirectory();
						String tmpFile = new ImageFileCache().convertUrlToFileName(e.file);
						File file = new File(dir + "/" + tmpFile);
						// A cached file is announced at once with code 3; otherwise Spider
						// receives the source URL, the cache file name and the handler.
						if (file.exists()) {
							Message msg = new Message();  
	                        msg.what = 3;  
	                        spideHandler.sendMessage(msg); 
						} else {
							new Spider().spideBaiduGif(e.file, tmpFile, spideHandler);
						}
					}
				}).start();
				break;
			}
		}
	}
	
}
