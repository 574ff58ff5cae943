/*
 * Loads images by URL, checking an in-memory map of soft references first, then a file cache, then
 * the network. loadDrawable returns a memory hit at once, or returns null after queuing a task on
 * the pool. That task calls loadImageFromUrl, stores any result in the map, and posts it through a
 * Handler so the ImageCallback runs on the thread that called loadDrawable. Images fetched from
 * the network are written to the file cache by a separate thread, so later loads can read them
 * from disk.
 */
package com.alvero.emoji.imageloader;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {

    // Pool threads fill the cache while the caller's thread reads it.
    private Map<String, SoftReference<Drawable>> imageCache;
    /**
     * Shared by two sides: loadImageFromUrl reads file paths from it, and FileSaveThread writes
     * downloaded bitmaps into it.
     */
    private ImageFileCache fileCache;
    private LoadThreadPool loadThreadPool;


    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }

    public AsyncImageLoader() {
        imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
        fileCache = new ImageFileCache();
        loadThreadPool=new LoadThreadPool(2);
    }

    /**
     * Returns the drawable directly on a memory hit; otherwise returns null and delivers the
     * result later, possibly null, through imageCallback. The Handler binds to the calling
     * thread's Looper, so the caller must be on a thread that has one.
     */
    @SuppressLint("HandlerLeak")
    public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
        // A key can map to a reference the garbage collector has already cleared; that case falls
        // through to a fresh load as if the key were missing.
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
                    // Failed loads are not cached, so the next request for the same URL tries
                    // again.
                    imageCache.put(imageUrl, new SoftReference<Drawable>(
                            drawable));
                }
                // A null drawable is still sent, so the callback also hears about failures.
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        };
    }

    /**
     * Uses a decodable cached file first; otherwise fetches through URL.getContent, logging
     * malformed URLs and I/O errors instead of throwing them.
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
        // 文件中没有时，从网络中下载
        InputStream inputStream = null;
        URL url;
        try {
            url = new URL(imageUrl);
            inputStream = (InputStream) url.getContent();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Drawable drawable = Drawable.createFromStream(inputStream, "src");
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //开线程，将所下载的图片保存到本地
        if(drawable!=null){
            BitmapDrawable bd = (BitmapDrawable) drawable;
            new FileSaveThread(bd,imageUrl).start();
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

        @Override
        public void run() {
            //将新下载的图片保存到本地
            fileCache.saveBitmap(bd.getBitmap(),url);
        }

    }
}
