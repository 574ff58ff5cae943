/*
 * Lists downloadable emotion packages, showing name, size, download count and an icon loaded
 * asynchronously for each row, plus a button that either removes or installs a package. An install
 * click marks the package isDownloading, swaps the button for a progress circle and runs
 * DownloadFile on a new thread. DownloadFile streams the zip to external storage and reports to
 * the listener's handler with codes 0 (start), 1 (percent), 2 (done) and 3 (failed). Code 2 unzips
 * into a folder named after the package id, registers the package through MyEmotion and broadcasts
 * PackagesChange; removal sends the same broadcast. Rows are recycled through MyHolder, and
 * holder.packageid is checked so progress is drawn only on the row still showing that package.
 */
package com.alvero.emoji;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvero.emoji.database.MyEmotion;
import com.alvero.emoji.imageloader.AsyncImageLoader;
import com.alvero.emoji.model.EmotionPackage;
import com.alvero.emoji.progress.CircleProgress;
import com.alvero.emoji.unzip.UnzipCallBack;
import com.alvero.emoji.unzip.ZipTool;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class PackagesAdapter extends BaseAdapter {
	private Context context;
	private List<EmotionPackage> list;
	private LayoutInflater mInflater;
	private AsyncImageLoader asyncImageLoader;
    private ListView listView;
	
	public PackagesAdapter(Context c, List<EmotionPackage> list,ListView listview) {
		this.context = c;
		asyncImageLoader = new AsyncImageLoader();
		this.listView = listview;
		this.list = list;
		mInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	}
	
	public void setData(List<EmotionPackage> list)
	{
		this.list = list;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() { 
	  return list .size(); 
	}
	@Override 
	public Object getItem(int index) { 
	  return list.get(index);
	}
	@Override 
	public long getItemId(int index) { 
	  return index;
	}
	
	/**
	 * A linear search of the current list; it returns null when no package has that id, for
	 * example after setData has replaced the list.
	 */
	private EmotionPackage getInfoById(int packageid)
	{
		for(EmotionPackage pack: list)
		{
			if (pack.PackageId==packageid)
			{
				return pack;
			}
		}
		return null;
	}
	
	/**
	 * Runs on the download thread. A malformed URL or a failed connection sends code 3 (arg1 0,
	 * arg2 the package id) and returns before anything is written. Otherwise the body goes to
	 * PPEmoji/packages/<id>.zip under external storage, and code 0 carries the content length.
	 */
	private void DownloadFile(int packageid,String urlString,Handler handler) {
		   InputStream inputStream = null;
		   URLConnection urlConnection = null;
		   try {
		    URL url = new URL(urlString);
		    urlConnection = url.openConnection();
		    
		    if (urlConnection.getReadTimeout()==5)
            {
				 Log.d("Emoji","当前网络有问题");
            }           
		    
		    inputStream = urlConnection.getInputStream();
		   }catch (MalformedURLException e1) {
			   handler.sendMessage(handler.obtainMessage(3, 0, packageid));
			   return;
		   }
		   
		   catch (IOException e1) {
			   handler.sendMessage(handler.obtainMessage(3, 0, packageid));
			   return;
		   }
		   
		    // mkdirs creates the whole PPEmoji/packages chain if it is missing.
		    String savePath = Environment.getExternalStorageDirectory()+"/PPEmoji/packages";
		   
		     File file1 = new File(savePath);
		     if(!file1.exists()){
		      file1.mkdirs(); 
		  }
		   //定义要保存为的文件
		   String savePathString = Environment.getExternalStorageDirectory()+"/PPEmoji/packages/"+packageid+".zip"; 
		   File file = new File(savePathString); 
		  // A failure here is only printed; FileOutputStream below creates or truncates the file
		  // anyway.
		  if(!file.exists()){ 
		     try {
		      file.createNewFile();
		     } catch (IOException e) {
		      e.printStackTrace();
		     } 
		  }

		  OutputStream outputStream;
		  try {
		   outputStream = new FileOutputStream(file);
		   byte buffer[] = new byte[4096];
		   int length = 0;
		   int DownedFileLength = 0;
		   
		   
		   Message message = new Message();
		   message.what = 0;
		   message.arg1 = urlConnection.getContentLength();
		   message.arg2 = packageid;
		   
		   int FileLength = urlConnection.getContentLength();
		   
		   handler.sendMessage(message);
		   
		    // read returns -1 at end of stream, which ends the loop.
		    while((length = inputStream.read(buffer)) > 0){
		    outputStream.write(buffer,0,length); //将获取到的流写入文件中
		    DownedFileLength += length;
		    
		    Message message1 = new Message();
		    message1.what = 1;
		    message1.arg2 = packageid;
		    // The multiplication is done in long so it cannot overflow for files above about 21
		    // MB. Example: 1,000,000 of 2,000,000 bytes gives 100,000,000 / 2,000,000 = 50. An
		    // unknown length (-1) keeps the percent at 0.
		    message1.arg1 = FileLength > 0 ? (int) (DownedFileLength * 100L / FileLength) : 0;
		    
		    handler.sendMessage(message1);
		    }
		    outputStream.close();
		    inputStream.close();
		  
		   Message message2 = new Message();
		   message2.what = 2;
		   message2.arg2 = packageid;
		   
		   handler.sendMessage(message2);
		   
		   	        
		  } catch (FileNotFoundException e) {
		   e.printStackTrace();
		   handler.sendMessage(handler.obtainMessage(3, 0, packageid));
		  }    
		  
		  catch (IOException e) {
			   e.printStackTrace();
			   handler.sendMessage(handler.obtainMessage(3, 0, packageid));
		   }
		  
		  
		  //++后台记录点击量
		  try {
		    // Reached after both success and failure of the download above, but not after the
		    // early returns. The response is read byte by byte and discarded, and any exception is
		    // ignored.
		    URL url = new URL("http://clicks.example/emoji/clicks.jsp?packageid="+packageid);
		    URLConnection updateClick = url.openConnection();
		    InputStream myInputStreamFromURLConnection = updateClick.getInputStream();
		  
		    int readInt = myInputStreamFromURLConnection.read();

		    while (readInt > 0) {
		     
		    readInt = myInputStreamFromURLConnection.read();
		     }
		    myInputStreamFromURLConnection.close();
		  
		   } catch (Exception e) {
		     }
		  
	}
	
	/**
	 * Divides by 1,048,576 to two decimals, rounding up. Example: 1,500,000 bytes gives 1.4305, so
	 * the result is "1.44MB"; 0 gives "0.0MB".
	 */
	public String bytes2mb(long bytes) {
		BigDecimal filesize = new BigDecimal(bytes);
		BigDecimal megabyte = new BigDecimal(1024 * 1024);
		float returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP)
				.floatValue();
		return (returnValue + "MB");
	}
	
	/**
	 * Rounds up to one decimal. Example: 12,345 gives 1.2345, so the result is "1.3万次", and 1,500
	 * gives "1.5千次". Exactly 10,000 falls into the thousands branch as "10.0千次"; 1,000 or less is
	 * shown as a plain count.
	 */
	public String clicks2k(long clicks) {
		String str;
		BigDecimal count = new BigDecimal(clicks);
		BigDecimal tenThousand = new BigDecimal(10000);
		BigDecimal thousand = new BigDecimal(1000);
		if (clicks>10000) {
			float returnValue = count.divide(tenThousand, 1, BigDecimal.ROUND_UP).floatValue();
			str = returnValue + "万次";
		} else if (clicks>1000) {
			float returnValue = count.divide(thousand, 1, BigDecimal.ROUND_UP).floatValue();
		    str = returnValue + "千次";
		} 
		else {
		    str = clicks + "次";
		}
		return str;
	}
    
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		
		EmotionPackage info = list.get(index);
		MyHolder myHolder;
		
	    if(convertView == null)
	    {
	    	convertView = mInflater.inflate(R.layout.package_item, null);
	    	RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.packageitem);
		    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);//为 AbsListView.LayoutParams
		    rl.setLayoutParams(lp);
		    myHolder = new MyHolder();
		    myHolder.title = (TextView)convertView.findViewById(R.id.packageTitle);
		    myHolder.txtSize = (TextView)convertView.findViewById(R.id.packageSize);
		    myHolder.txtClicks = (TextView)convertView.findViewById(R.id.packageClicks);
		    myHolder.icon = (ImageView)convertView.findViewById(R.id.packageIcon);
		    myHolder.btnDownload = (Button)convertView.findViewById(R.id.btnDownload);
		    myHolder.progress = (CircleProgress)convertView.findViewById(R.id.downloadProgress);
		    convertView.setTag(myHolder);
	    }
	    else{
	    	// Recycled rows reuse the holder stored as the row's tag, so the view lookups happen
	    	// only once per row.
	    	myHolder = (MyHolder)convertView.getTag();
	    }
	    // A recycled row now belongs to this package, so progress of another package's download
	    // no longer reaches it.
	    myHolder.packageid = info.PackageId;
	    
	    // Visibility is rebuilt from the package's isDownloading flag on every bind, so a row
	    // scrolled back into view shows the right control.
	    if(info.isDownloading)
	    {
	    	myHolder.progress.setVisibility(View.VISIBLE);
	    	myHolder.btnDownload.setVisibility(View.INVISIBLE);
	    }
	    else
	    {
	    	myHolder.progress.setVisibility(View.INVISIBLE);
	    	myHolder.btnDownload.setVisibility(View.VISIBLE);
	    }
	    
	    myHolder.title.setText(info.PackageName);
	    myHolder.txtSize.setText(bytes2mb(info.PackageSize));
	    myHolder.txtClicks.setText("下载:"+clicks2k(info.Clicks));
	    myHolder.icon.setTag(info.Icon);//设置标签
	    // Each bind creates a new listener bound to this holder and package id, with its own
	    // download handler.
	    myHolder.btnDownload.setOnClickListener(new btnDownloadListener(myHolder,info.PackageId));
	    
	    // The label chosen here is the state the click handler reads: "移除" means remove, anything
	    // else means download.
	    if(info.show)
	    {
	    	myHolder.btnDownload.setText("移除");
	    	myHolder.btnDownload.setTextColor(Color.rgb(255, 0, 0));
	    }
	    else{
	    	myHolder.btnDownload.setTextColor(Color.rgb(0, 0, 0));
	    	myHolder.btnDownload.setText("使用");
	    }
	    
	    
	    // A non-null return is drawn at once. The callback finds the view through the icon URL tag
	    // set above, so it updates only a view still tagged with that URL; if none is found,
	    // nothing changes. A null drawable falls back to R.drawable.icon.
	    Drawable cachedImage = asyncImageLoader.loadDrawable(info.Icon, new AsyncImageLoader.ImageCallback() {                

			public void imageLoaded(Drawable imageDrawable, String imageUrl) {      
				View view = listView.findViewWithTag(imageUrl);//查找拥有标签的对象

	            if (view != null) {
	            	ImageView iconView = (ImageView) view.findViewById(R.id.packageIcon);

	 	            	if (iconView != null) {

	 	            		if (imageDrawable != null) {
		 	            		iconView.setImageDrawable(imageDrawable); 
		
			                    } else {
			           
			                    	iconView.setImageResource(R.drawable.icon); 
			                 }
	 	                 }                           
	            	
	            }
	        }   

		  });   

	    if (cachedImage != null) {

	         myHolder.icon.setImageDrawable(cachedImage); 

	     } 

	    return convertView;
	}
	
	/**
	 * Holds the row's holder, shared with getView, so holder.packageid may change after recycling.
	 * The handler and unzip callback compare against it before drawing progress.
	 */
	class btnDownloadListener implements View.OnClickListener
	{

		private Button btn;
		private CircleProgress progress;
		private int packageid;
		private MyHolder holder;
		
		public btnDownloadListener(MyHolder holder ,int packageid)
		{
			this.holder = holder;
			this.btn = holder.btnDownload;
			this.progress = holder.progress;
			this.packageid = packageid;
		}
		
		/**
		 * Created when getView builds the listener on the UI thread, so messages from the download
		 * thread are handled there. Codes 0 and 1 touch the progress view only while the holder
		 * still shows this package; codes 2 and 3 update the package state whatever the row shows.
		 */
		private Handler downloadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				int packageid = msg.arg2;
				if (msg.what==2) //下载成功，解压zip
				{
					getInfoById(packageid).isDownloading = false;
                    // The unzip target sits next to the zip: PPEmoji/packages/<id> under external
                    // storage.
                    String savePath = Environment.getExternalStorageDirectory()+"/PPEmoji/packages/"+packageid;
					
				    File fileDir = new File(savePath);
				    if(!fileDir.exists()){
				    	fileDir.mkdirs(); 
				    }
				    
				    String packageFile = Environment.getExternalStorageDirectory()+"/PPEmoji/packages/"+packageid + ".zip";
						
					unzipPackage(savePath,packageFile,packageid);
				}
				else if(msg.what==3) //下载失败，行重新显示按钮，可以再下载
				{
					getInfoById(packageid).isDownloading = false;
					notifyDataSetChanged();
					Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
				}
				else if(msg.what==0 && holder.packageid == packageid)
				{
					progress.setProgress(0);
				}
				else if(msg.what==1 && holder.packageid == packageid)
				{
					progress.setProgress(msg.arg1);	
				}
			}
		};
		
		//解压包
		private void unzipPackage(String tarDir,String zipFile,int packageid)
		{
			// Converts unzip progress to a percentage with integer math. Example: prog 30 of max
			// 120 gives 3000 / 120 = 25.
			class MyUnZipCallback implements UnzipCallBack
			{

				@Override
				public void run(int max, int prog) {
					if (holder.packageid == packageid) {
						progress.setProgress(prog*100/max);
					}
				}

				@Override
				public void error() {
					
				}
			}
			
			MyUnZipCallback callback = new MyUnZipCallback();
			
			ZipTool.unzip(tarDir, zipFile,callback);
			
			MyEmotion.installPackage(context,packageid); //解压后加入到数据库
			
			// Lets any registered receiver react to the changed set of installed packages.
			Intent intent = new Intent();
			intent.setAction("com.alvero.emoji.PackagesChange");
			context.sendBroadcast(intent);
		}
		
		@Override
		public void onClick(View v) {
			// Compares against the same label getView sets when info.show is true.
			if (btn.getText().equals("移除"))
			{
				//移除
				MyEmotion.removePackage(context,packageid);
				Intent intent = new Intent();
				intent.setAction("com.alvero.emoji.PackagesChange");
				context.sendBroadcast(intent);
			}
			else
			{
				final EmotionPackage pack = getInfoById(packageid);
				
				// Set before the thread starts, so a rebind during the download keeps showing the
				// progress circle.
				pack.isDownloading = true;
				
				MobclickAgent.onEvent(context, "package");//添加下载次数
				
				progress.setVisibility(View.VISIBLE);
				btn.setVisibility(View.INVISIBLE);
				
				//下载zip包
				Thread thread = new Thread(){

					@Override
					public void run() {
						try {

							// DownloadFile reports its own failures through the handler; this
							// catch only prints anything else that escapes.
							DownloadFile(packageid,pack.Package,downloadHandler);

						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				};
				
				thread.start();
			
			}
		}
		
	}
	
	/**
	 * Per-row cache of view references, stored as the row's tag; packageid records which package
	 * the row currently shows.
	 */
	class MyHolder
	{
		private int packageid;
		private TextView title;
		private TextView txtSize;
		private TextView txtClicks;
		private ImageView icon;
		
		private Button btnDownload;
		private CircleProgress progress;
		
	}

}
