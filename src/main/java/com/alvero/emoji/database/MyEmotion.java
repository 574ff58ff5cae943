/*
 * Carries out user actions against the shared DatabaseHelper database: saving an emotion to
 * favorites, installing a downloaded package and removing a package's menu entry. Each public
 * method gets a writable handle, waits until it is not locked, runs its statements and closes the
 * handle. Installing reads package metadata from the packages table, then lists the package folder
 * on external storage to rebuild that package's emotions rows.
 */
package com.alvero.emoji.database;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.alvero.emoji.model.Emotion;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MyEmotion {
	public static void add2Fav(Context context, Emotion e) {
		Application app = ((Application) context.getApplicationContext());
		// The helper is looked up with the application's base context, so every caller shares the
		// same singleton.
		DatabaseHelper hlp = DatabaseHelper.getInstance(app.getBaseContext());
		SQLiteDatabase mDatabase = hlp.getWritableDatabase();
		while (mDatabase.isDbLockedByOtherThreads()|| mDatabase.isDbLockedByCurrentThread()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		// Favorites are unique by file URL: a second call with the same file inserts nothing, and
		// a null file is queried as the text null.
		Cursor mCursorFav = mDatabase.rawQuery("select _id from myemotions where fileurl=?",
				new String[] { String.valueOf(e.file) });
		if (!mCursorFav.moveToNext()) {
			String insertCommand = "insert into myemotions (type,thumburl,fileurl) values (?, ?, ?);";
			try {
				mDatabase.execSQL(insertCommand, new Object[] { e.type, e.thumb, e.file });
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		}
		mCursorFav.close();
		mDatabase.close();
	}
	
	public static void installPackage(Context context, int packageid) {
		Application app = ((Application) context.getApplicationContext());
		DatabaseHelper hlp = DatabaseHelper.getInstance(app.getBaseContext());
		SQLiteDatabase mDatabase = hlp.getWritableDatabase();
		while (mDatabase.isDbLockedByOtherThreads()|| mDatabase.isDbLockedByCurrentThread()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}

		Cursor mCursorPak = mDatabase
				.rawQuery(
						"select packagename,icon from packages where packageid="
								+ packageid, null);
		// If the package id has no row in packages, nothing is inserted or deleted.
		if (mCursorPak.moveToNext())
		{
			String packagename = mCursorPak.getString(0);
			String icon = mCursorPak.getString(1);
			// A menu item is added only once per package id, so reinstalling keeps a single entry.
			Cursor mCursorMenu = mDatabase.rawQuery("select packageid from menuitems where packageid=" + packageid, null);
			if (!mCursorMenu.moveToNext())
			{
				// The int id is formatted straight into the SQL, while name and icon are bound as
				// parameters.
				String insertCommand = String.format("insert into menuitems (packageid,packagename,icon) values (%d, ?, ?);",
						packageid);
				mDatabase.execSQL(insertCommand, new Object[] { packagename, icon });
			}
			mCursorMenu.close();
			// Existing rows for the package are deleted before the rescan, so the table mirrors
			// the folder's current contents; for package 7 the folder is PPEmoji/packages/7 under
			// external storage.
			mDatabase.execSQL("delete from emotions where packageid=" + packageid);
			String packDir = Environment.getExternalStorageDirectory()
					+ "/PPEmoji/packages/" + packageid;

			List<Emotion> emotions = scanFolder(packDir);

			for (Emotion e : emotions) {
				String insertCommand = String
						.format("insert into emotions (packageid,title,thumb,file) values (%d, '', ?, ?);",
								packageid);
				mDatabase.execSQL(insertCommand, new Object[] { e.thumb, e.file });
			}
		}
		mCursorPak.close();
		mDatabase.close();
	}

	private static String getFileExt(String filename) {
		// Returns the lowercased text after the last dot, or empty when there is none: "a.Fun.GIF"
		// gives gif, while "readme" and "a." give empty.
		int p = filename.lastIndexOf(".");
		return (p < 0) ? "" : (p >= filename.length()) ? "" : filename
				.substring((p + 1)).toLowerCase();
	}
	
	// collects jpg/gif files of a package folder, preferring a ".thb" thumbnail when present
	private static  List<Emotion> scanFolder(String packDir) {
		File dir = new File(packDir);
		List<Emotion> emotions = new ArrayList<Emotion>();
		File temp = null;
		String[] file = dir.list();
		// A folder that can't be listed (missing, or storage unavailable) gives no emotions.
		for (int i = 0; file != null && i < file.length; i++) {
			// Avoids a doubled separator when packDir already ends with one.
			if (packDir.endsWith(File.separator)) {
				temp = new File(packDir + file[i]);
			} else {
				temp = new File(packDir + File.separator + file[i]);
			}
			if (temp.isFile()) {
				String ext = getFileExt(file[i]);
				// Only jpg and gif files become emotions; the .thb thumbnails have another
				// extension and are skipped.
				if (ext.equals("jpg") || ext.equals("gif")) {
					try {
						URL thumbUrl = temp.toURI().toURL();
						URL fileUrl = temp.toURI().toURL();
						// The thumbnail sits beside the image with .thb appended, as in
						// smile.gif.thb; without it the image URL also serves as the thumbnail.
						String thumbFile = temp.getPath() + ".thb";
						File fileThumb = new File(thumbFile);
						if (fileThumb.exists()) {
							thumbUrl = fileThumb.toURI().toURL();
						}
						Emotion e = new Emotion(-1, ext, thumbUrl.toString(),
								fileUrl.toString(), "");
						emotions.add(e);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}

				}
			}
		}
		return emotions;
	}
	
	public static void removePackage(Context context, int packageid)
	{
		Application app = ((Application) context.getApplicationContext());
		DatabaseHelper hlp = DatabaseHelper.getInstance(app.getBaseContext());
		SQLiteDatabase mDatabase = hlp.getWritableDatabase();
		while (mDatabase.isDbLockedByOtherThreads()|| mDatabase.isDbLockedByCurrentThread()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		// Only the menu entry is removed; the package's emotions rows and files stay in place.
		String sql = "delete from menuitems where packageid=" + packageid;
		mDatabase.execSQL(sql);
		mDatabase.close();
	}
}
