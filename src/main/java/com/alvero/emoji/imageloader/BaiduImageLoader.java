/*
 * Loads images by URL in the same memory, then disk, then remote order as the other loader in this
 * package, with the same callback flow. It adds direct reads for file: URLs and fetches remote
 * images with an Apache HttpClient GET that sends fixed browser-like headers. loadDrawable returns
 * a memory hit at once, or null after queuing a task. That task stores any non-null result in the
 * soft-reference map and posts it through a Handler to the calling thread. Network bodies are
 * buffered fully in memory and decoded, and each decoded image goes to FileSaveThread for the file
 * cache.
 */
package com.alvero.emoji.imageloader;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BaiduImageLoader {

    // Pool threads fill the cache while the caller's thread reads it.
    private Map<String, SoftReference<Drawable>> imageCache;
    private ImageFileCache fileCache;
    private LoadThreadPool loadThreadPool;


    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }

    public BaiduImageLoader() {
        imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
        fileCache = new ImageFileCache();
        loadThreadPool=new LoadThreadPool(4);
    }

    /**
     * Returns a memory hit directly, or null after queuing the load; the caller's thread needs a
     * Looper because the Handler binds to it.
     */
    @SuppressLint("HandlerLeak")
    public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Drawable> softReference = imageCache.get(imageUrl);
            final Drawable cachedDrawable = softReference.get();
            if (cachedDrawable != null) {
                return cachedDrawable;
            }
        }

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
            }
        };

        loadThreadPool.execute(createTask(imageUrl,handler));

        return null;
    }

    private Runnable createTask(final String imageUrl,final Handler handler){
        return new Runnable() {
            @Override
            public void run() {
                Drawable drawable = loadImageFromUrl(imageUrl);
                if (drawable != null) {
                    imageCache.put(imageUrl, new SoftReference<Drawable>(
                            drawable));
                }
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        };
    }

    /**
     * Tries, in order, a cached file path, a local path for file: URLs, then an HTTP download.
     * Every exception in the download path is caught and logged, so failure ends in a null return.
     */
    public Drawable loadImageFromUrl(String imageUrl) {
        // 查看图片是否已經存在文件中
        String fileName = fileCache.getImage(imageUrl);
        if (fileName != null) {
            Drawable drawable = Drawable.createFromPath(fileName);
            if(drawable!=null){
                return drawable;
            }
        }
        //如果是file协议
        try {
            URL url=new URL(imageUrl);
            if(url.getProtocol().equals("file")){
                Drawable drawable = Drawable.createFromPath(url.getFile());
                if(drawable!=null){
                    return drawable;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        //如果是网络
        Drawable drawable=null;
        InputStream instream = null;
        ByteArrayInputStream tmpStream = null;
        ByteArrayOutputStream outStream = null;
        byte[] data;
        // A new client is created for each call, and the finally block shuts down its connection
        // manager whether the request succeeds or throws.
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpGet httpget = new HttpGet(imageUrl);
            URL objurl = new URL(imageUrl);
            // Only the Host header comes from the parsed URL; the other headers are fixed strings
            // sent with every request.
            httpget.addHeader("Host", objurl.getHost());
            httpget.setHeader("Accept-Language","zh-CN");
            httpget.setHeader("Cookie","hdCover=1; HOME_COVER_SHOW=2; HOME_COVER_SHOW_TIME=%; BAIDUID=YOUR_BAIDUID:FG=1");
            httpget.setHeader("Referer","http://m.baidu.com/img?tn=bdidxiphone&itj=41&ssid=0&from=2001a&uid=&pu=sz%401320_1003%2Cta%40iphone_2_4.4_1_9.9&bd_page_type=1");
            httpget.setHeader("User-Agent","Mozilla/5.0 (Linux; U; Android 4.4.4; zh-CN; MI 3C Build/KTU84P) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/9.9.6.495 U3/0.8.0 Mobile Safari/533.1");
            httpget.setHeader("Accept","image/png,image/webp,*/*;q=0.8");
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            // A response without an entity leaves drawable null.
            if (entity != null) {

                instream = entity.getContent();
                try {
                    outStream = new ByteArrayOutputStream();
                    int len = -1;
                    // Each read takes at most 1024 bytes, so a 5000-byte body needs at least five
                    // reads. The whole image sits in outStream before decoding starts.
                    data = new byte[1024];
                    while ((len = instream.read(data)) != -1) {
                        outStream.write(data, 0, len);
                    }

                    instream.close();
                    data = outStream.toByteArray();
                    // Decoding from the in-memory copy means the network stream has been read to
                    // its end before decoding begins.
                    tmpStream = new ByteArrayInputStream(data);
                    drawable=Drawable.createFromStream(tmpStream,"src");
                    tmpStream.close();
                    outStream.close();
                    //开线程，将所下载的图片保存到本地
                    if(drawable!=null){
                        BitmapDrawable bd = (BitmapDrawable) drawable;
                        new FileSaveThread(bd,imageUrl).start();
                    }
                } catch (RuntimeException ex) {
                    // On a runtime failure the request is aborted and the exception is rethrown.
                    // The outer catch then logs it and leaves drawable null.
                    httpget.abort();
                    throw ex;
                } finally {
                    try {
                        // Runs whether or not the read loop finished; any error from closing is
                        // ignored.
                        instream.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return drawable;
    }

    //保存线程，将下载完成的图片保存到文件
    private class FileSaveThread extends Thread {

        private BitmapDrawable bd;
        private String url;

        public FileSaveThread(BitmapDrawable b,String u) {
            this.bd = b;
            this.url=u;
        }

        /**
         * Passes the same URL string that loadImageFromUrl later gives to getImage.
         */
        @Override
        public void run() {
            //将新下载的图片保存到本地
            fileCache.saveBitmap(bd.getBitmap(),url);
        }

    }
}
