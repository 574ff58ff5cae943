package com.alvero.emoji.unzip;

/**
 * Progress of ZipTool.unzip: run after each entry, error when the zip can't be read.
 */
public interface UnzipCallBack {

	public void run(int max, int prog);

	public void error();
}
