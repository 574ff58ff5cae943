/*
 * Provides one shared SQLite helper for the app's emoji data: when it is built, it either opens
 * the existing database file into myDataBase or seeds the file by copying a prebuilt one from
 * assets. Table creation and the version 1 to 2 migration come through SQLiteOpenHelper callbacks,
 * while updateDiscovery rewrites the allemotions table from a JSON array. Callers reach it through
 * getInstance and then call getWritableDatabase.
 */
package com.alvero.emoji.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Lazily built singleton; the first Context passed to getInstance is kept for asset access and
	 * paths.
	 */
	private static DatabaseHelper helper = null;
	public static DatabaseHelper getInstance(Context context) {
		if (null == helper) {
			synchronized (DatabaseHelper.class) {
				// The second check inside the class lock stops concurrent first calls from each
				// building a helper.
				if (null == helper) {
					helper = new DatabaseHelper(context);
				}
			}
		}
		return helper;
	}
	
	private Context mycontext; 
	
	private static String DB_NAME ="mmemoji.db";
	public SQLiteDatabase	myDataBase;
	private String DB_PATH;

	public DatabaseHelper(Context context) {
		// Version 2: a file still at version 1 goes through onUpgrade the next time the helper
		// opens it.
		super(context, DB_NAME, null, 2);
		this.mycontext=context;
		// checkdatabase and copydatabase both use this path: the folder where SQLiteOpenHelper
		// keeps DB_NAME.
		this.DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
		// Only the file's presence is checked; an existing file is opened directly into
		// myDataBase, otherwise it is copied from assets.
		boolean dbexist = checkdatabase();
		if(dbexist){
			opendatabase();
		}else{
			System.out.println("Database doesn't exist");
			try {
				// A failed asset copy surfaces as an Error from createdatabase, which this
				// IOException catch does not intercept.
				createdatabase();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String ddl = "create table if not exists myemotions(_id integer primary key,type varchar(20),thumburl varchar(500), fileurl varchar(500));";
		db.execSQL(ddl);
		ddl = "create table if not exists searchresult(_id integer primary key,type varchar(20),thumburl varchar(500), fileurl varchar(500));";
		db.execSQL(ddl);
		ddl = "create table if not exists allemotions(_id integer primary key,type varchar(20),thumburl varchar(500), fileurl varchar(500));";
		db.execSQL(ddl);
		ddl = "create table if not exists hotlist(_id integer primary key,type varchar(20),thumburl varchar(500), fileurl varchar(500));";
		db.execSQL(ddl);
		ddl = "create table if not exists hotwords(_id integer primary key,cateid integer,word varchar(100));";
		db.execSQL(ddl);
		ddl = "create table if not exists hotwordscate(_id integer primary key,cateid integer,catename varchar(255));";
		db.execSQL(ddl);
		ddl = "create table if not exists packages(_id integer primary key,packageid integer,packagename varchar(100),packagesize integer,icon varchar(500),package varchar(500),price integer,clicks integer);";
		db.execSQL(ddl);
		ddl = "create table if not exists installedpackages(_id integer primary key,packageid integer,packagename varchar(100),icon varchar(500));";
		db.execSQL(ddl);
		ddl = "create table if not exists emotions(_id integer primary key,packageid integer,title varchar(100),thumb varchar(500),file varchar(500));";
		db.execSQL(ddl);
		ddl = "create table if not exists menuitems(_id integer primary key,packageid integer,packagename varchar(100),icon varchar(500));";
		db.execSQL(ddl);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the 1 to 2 step is handled; any other version pair leaves the schema unchanged.
		if (oldVersion == 1 && newVersion == 2)
		{
			String ddl =   "alter table packages add price integer;";
			db.execSQL(ddl);
			ddl =   "create table if not exists menuitems(_id integer primary key,packageid integer,packagename varchar(100),icon varchar(500));";
			db.execSQL(ddl);
		}
	}
	
	public void createdatabase() throws IOException{
		boolean dbexist=checkdatabase();
		if(dbexist){
		}else{
			// Opening through the helper first makes sure the databases folder exists, so the
			// FileOutputStream in copydatabase can create the file there.
			this.getReadableDatabase();
			try {
				this.copydatabase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}
	
	private boolean checkdatabase(){
		boolean checkdb=false;		
		try{
			String myPath=DB_PATH+DB_NAME;
			File dbfile=new File(myPath);
			checkdb=dbfile.exists();
		}catch(SQLiteException e){
			System.out.println("Database doesn't exist");
		}
		return checkdb;
	}
	
	// copies the prebuilt database shipped in assets into the app's database folder
	private void copydatabase() throws IOException{
		InputStream myinput=mycontext.getAssets().open(DB_NAME);
		String outfilename=DB_PATH+DB_NAME;
		OutputStream myoutput=new FileOutputStream(outfilename);
		byte[] buffer=new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
		// actually read.
		while ((length=(myinput.read(buffer)))>0) {
			myoutput.write(buffer,0,length);
		}
		myoutput.flush();
		myoutput.close();
		myinput.close();
	}
	
	public void opendatabase() throws SQLException
	{
		String mypath=DB_PATH+DB_NAME;
		myDataBase=SQLiteDatabase.openDatabase(mypath, null,SQLiteDatabase.OPEN_READWRITE);
	}
	
	@Override
	public synchronized void close() {
		// myDataBase is set only when the file already existed at construction, so it may be null
		// here.
		if(myDataBase!=null)
			myDataBase.close();
		super.close();
	}
	
	public synchronized  void updateDiscovery(JSONArray arrayCates)
	{
		SQLiteDatabase mDatabase = this.getWritableDatabase();
		// wait until the database is no longer locked
		while (mDatabase.isDbLockedByOtherThreads() || mDatabase.isDbLockedByCurrentThread()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The table is cleared first so it holds only the new list: for three entries where the
		// second lacks "f", two rows remain.
		mDatabase.execSQL("delete from allemotions");
		for (int i = 0; i < arrayCates.length(); i++) {
			try {
				// Each entry needs string keys t, b and f; an entry missing any of them throws and
				// is skipped by the empty catch.
				JSONObject theme = arrayCates.getJSONObject(i);
				String type = theme.getString("t");
				String thumb = theme.getString("b");
				String file = theme.getString("f");

				String insertCommand = "insert into allemotions(type,thumburl,fileurl) values (?,?,?);";
				// _id is left out so the integer primary key assigns it.
				mDatabase.execSQL(insertCommand, new Object[] { type, thumb, file });

			} catch (Exception e) {
			}
		}
		mDatabase.close();
	}
}
