package com.alvero.emoji.imageloader;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the loaders' tasks, at most the given number at once. Idle threads end after a while.
 */
public class LoadThreadPool {

	private ThreadPoolExecutor executor;

	public LoadThreadPool(int threads) {
		executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "image-loader");
						t.setDaemon(true);
						return t;
					}
				});
		executor.allowCoreThreadTimeOut(true);
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}
}
