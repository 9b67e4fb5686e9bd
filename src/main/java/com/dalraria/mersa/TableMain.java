/*
 * SQLite helper that stores news, adverts, users, bookmarks and recent visits locally, each keyed
 * by an integer kindex. open() must be called before any query or insert, since every method uses
 * db_write or db_read, which are assigned there, and close() closes both. Each search method
 * appends a caller-supplied SQL tail, such as "where kindex=5", to a fixed select and maps every
 * row into a new object. A read error is logged and the rows read so far are returned. reCreate
 * drops and rebuilds all tables, clears the user fields in Main and their saved settings, and
 * deletes the cached media files.
 */
package com.dalraria.mersa;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TableMain extends SQLiteOpenHelper{

	public SQLiteDatabase db_write;
	public SQLiteDatabase db_read;
	public static final String DATABASE_NAME = "main_database";
	/**
	 * Raising this number makes onUpgrade drop every table and all local data rather than migrate
	 * it.
	 */
	public static final int DATABASE_VERSION = 1;
	private Context context;

	public TableMain(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context=context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String news="create table news ("
				+"kindex integer primary key, "
				+"note text not null, "
				+"kind text not null, "
				+"des text not null, "
				+"d1 text not null, "		
				+"d3 text not null)";

		String adver="create table adver ("
				+"kindex integer primary key, "
				+"kname text not null, "
				+"price integer, "
				+"des text not null, "
				+"d1 text not null, "
				+"d2 text not null, "				
				+"data1 text not null, "
				+"data2 text not null, "
				+"data3 text not null, "
				+"data4 text not null, "
				+"sublist integer, "
				+"data5 text not null)";		

		String user="create table user ("
				+"kindex integer primary key, "
				+"mobile text not null, "
				+"email text not null, "				
				+"name text not null)";

		// Only bookmark and recent_visit use autoincrement, so their ids are never reused after
		// deletes. The other tables take kindex from the caller or from SQLite's rowid.
		String bookmark="create table bookmark ("
				+"kindex integer primary key autoincrement, "
				+"adver_index integer)";

		String recent_visit="create table recent_visit ("
				+"kindex integer primary key autoincrement, "
				+"adver_index integer)";



		db.execSQL(news);
		db.execSQL(adver);
		db.execSQL(user);
		db.execSQL(bookmark);
		db.execSQL(recent_visit);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every version change discards all data through reCreate; there is no migration path.
		reCreate(db);	
	}

	public void reCreate(SQLiteDatabase db) {
		db.execSQL("drop table if exists news");
		db.execSQL("drop table if exists adver");
		db.execSQL("drop table if exists user");
		db.execSQL("drop table if exists bookmark");
		db.execSQL("drop table if exists recent_visit");

		onCreate(db);


		// Resets user_index to 0 and password_code and mobile to empty, in memory here and in
		// SharedPreferences below.
		Main.user_index=0;
		Main.password_code="";
		Main.mobile="";

		SharedPreferences.Editor ed=context.getSharedPreferences(Main.SETTINGS, Context.MODE_PRIVATE).edit();
		ed.putInt(Main.USER_INDEX, Main.user_index);
		ed.putString(Main.PASSWORD_CODE, Main.password_code);
		ed.putString(Main.MOBILE, Main.mobile);
		ed.commit();

		File dir;
		File[] list;

		// Only files directly inside each folder are deleted. listFiles returns null for a missing
		// folder, and the loop condition checks for that.
		dir=new File(Main.MEDIA_PATH+"/adver");
		list=dir.listFiles();
		for(int i=0;list!=null && i<list.length;i++){
			list[i].delete();
		}
		dir=new File(Main.MEDIA_PATH+"/sublist");
		list=dir.listFiles();
		for(int i=0;list!=null && i<list.length;i++){
			list[i].delete();
		}

		dir=new File(Main.MEDIA_PATH+"/temp");
		list=dir.listFiles();
		for(int i=0;list!=null && i<list.length;i++){
			list[i].delete();
		}

	}

	public void open()
	{
		db_write=getWritableDatabase();
		db_read=getReadableDatabase();
	}

	@Override
	public void close()
	{
		db_write.close();
		db_read.close();
	}

	public void runSql(String sql)
	{				
		db_write.execSQL(sql);		
	}


	public int takeCount(String table, String where)
	{
		int count=0;
		// The where text follows a single space; pass "" to count every row.
		String query="select kindex from "+table+" "+where;
		Cursor cursor;
		cursor=db_read.rawQuery(query, null);
		count=cursor.getCount();
		cursor.close();
		return count;
	}

	public void addAdver(Adver adver)
	{		
		ContentValues cv = new ContentValues();
		cv.put("kname", adver.kname);
		// kindex 0 means "not set", so SQLite assigns the key. A non-zero kindex that already
		// exists makes insert fail and return -1 without throwing.
		if(adver.kindex!=0){
			cv.put("kindex", adver.kindex);
		}		
		cv.put("des", adver.des);		
		cv.put("d1", adver.d1);
		cv.put("d2", adver.d2);			
		cv.put("sublist", adver.sublist);
		cv.put("price", adver.price);
		cv.put("data1", adver.data1);		
		cv.put("data2", adver.data2);
		cv.put("data3", adver.data3);
		cv.put("data4", adver.data4);
		cv.put("data5", adver.data5);

		db_write.insert("adver", null, cv);	
	}


	public List<Adver> searchAdver(String where){
		// The column order here fixes the cursor indexes 0 to 11 used below; change both together.
		String query="select kindex, kname, des, sublist, price, d1, d2, data1, data2, data3, data4, data5 from adver "+where;
		Cursor cursor=null;

		cursor=db_read.rawQuery(query, null);
		List<Adver> adver_array=new ArrayList<Adver>();
		Adver adver;

		try{				
			if(cursor.moveToFirst()){
				do{					
					adver=new Adver();
					adver.kindex=cursor.getInt(0);
					adver.kname=cursor.getString(1);
					adver.des=cursor.getString(2);
					adver.sublist=cursor.getInt(3);
					adver.price=cursor.getInt(4);
					adver.d1=cursor.getString(5);
					adver.d2=cursor.getString(6);

					adver.data1=cursor.getString(7);
					adver.data2=cursor.getString(8);
					adver.data3=cursor.getString(9);
					adver.data4=cursor.getString(10);
					adver.data5=cursor.getString(11);

					// The icon is decoded from the file named by d1 in the adver media folder. If
					// that file is missing, icon keeps its default.
					File file=new File(Main.MEDIA_PATH+"/adver/"+adver.d1);

					if(file.exists()){
						adver.icon=BitmapFactory.decodeFile(file.getAbsolutePath());
					}

					adver_array.add(adver);
				}while(cursor.moveToNext());			
			}
		}catch (Exception e) {
			// Stops reading at the failing row, and the method still returns whatever rows were
			// added before it.
			android.util.Log.e("message", "error", e);
		}
		cursor.close();
		return adver_array;
	}	



	public void addUser(User user)
	{		
		ContentValues cv = new ContentValues();
		cv.put("mobile", user.mobile);
		if(user.kindex!=0){
			cv.put("kindex", user.kindex);
		}		
		cv.put("email", user.email);
		cv.put("name", user.name);

		db_write.insert("user", null, cv);	
	}


	public List<User> searchUser(String where){
		// email comes before mobile here, which is the reverse of the table's order; indexes 1 and
		// 2 below follow this select.
		String query="select kindex, email, mobile, name from user "+where;
		Cursor cursor=null;

		cursor=db_read.rawQuery(query, null);
		List<User> user_array=new ArrayList<User>();
		User user;

		try{				
			if(cursor.moveToFirst()){
				do{					
					user=new User();
					user.kindex=cursor.getInt(0);
					user.email=cursor.getString(1);
					user.mobile=cursor.getString(2);
					user.name=cursor.getString(3);

					user_array.add(user);
				}while(cursor.moveToNext());			
			}
		}catch (Exception e) {
			android.util.Log.e("message", "error", e);
		}
		cursor.close();
		return user_array;
	}	


	public void addNews(News news)
	{		
		ContentValues cv = new ContentValues();
		cv.put("note", news.note);
		if(news.kindex!=0){
			cv.put("kindex", news.kindex);
		}		
		cv.put("des", news.des);		
		cv.put("d1", news.d1);
		cv.put("d3", news.d3);
		cv.put("kind", news.kind);

		db_write.insert("news", null, cv);	
	}


	public List<News> searchNews(String where){
		// kind is selected last, at index 5, although it is the third column in the table.
		String query="select kindex, note, des, d1, d3, kind from news "+where;
		Cursor cursor=null;

		cursor=db_read.rawQuery(query, null);
		List<News> news_array=new ArrayList<News>();
		News news;

		try{				
			if(cursor.moveToFirst()){
				do{					
					news=new News();
					news.kindex=cursor.getInt(0);
					news.note=cursor.getString(1);
					news.des=cursor.getString(2);
					news.d1=cursor.getString(3);
					news.d3=cursor.getString(4);
					news.kind=cursor.getString(5);

					news_array.add(news);
				}while(cursor.moveToNext());			
			}
		}catch (Exception e) {
			android.util.Log.e("message", "error", e);
		}
		cursor.close();
		return news_array;
	}	


	public void addBookmark(Bookmark bookmark)
	{		
		ContentValues cv = new ContentValues();
		cv.put("adver_index", bookmark.adver_index);
		// As in addAdver, 0 leaves the key to autoincrement.
		if(bookmark.kindex!=0){
			cv.put("kindex", bookmark.kindex);
		}

		db_write.insert("bookmark", null, cv);	
	}


	public List<Bookmark> searchBookmark(String where){
		String query="select kindex, adver_index from bookmark "+where;
		Cursor cursor=null;

		cursor=db_read.rawQuery(query, null);
		List<Bookmark> bookmark_array=new ArrayList<Bookmark>();
		Bookmark bookmark;

		try{				
			if(cursor.moveToFirst()){
				do{					
					bookmark=new Bookmark();
					bookmark.kindex=cursor.getInt(0);
					bookmark.adver_index=cursor.getInt(1);

					bookmark_array.add(bookmark);
				}while(cursor.moveToNext());			
			}
		}catch (Exception e) {
			android.util.Log.e("message", "error", e);
		}
		cursor.close();
		return bookmark_array;
	}	


	public void addRecentVisit(RecentVisit recent_visit)
	{		
		ContentValues cv = new ContentValues();
		cv.put("adver_index", recent_visit.adver_index);
		if(recent_visit.kindex!=0){
			cv.put("kindex", recent_visit.kindex);
		}

		db_write.insert("recent_visit", null, cv);	
	}


	public List<RecentVisit> searchRecentVisit(String where){
		String query="select kindex, adver_index from recent_visit "+where;
		Cursor cursor=null;

		cursor=db_read.rawQuery(query, null);
		List<RecentVisit> recent_visit_array=new ArrayList<RecentVisit>();
		RecentVisit recent_visit;

		try{				
			if(cursor.moveToFirst()){
				do{					
					recent_visit=new RecentVisit();
					recent_visit.kindex=cursor.getInt(0);
					recent_visit.adver_index=cursor.getInt(1);

					recent_visit_array.add(recent_visit);
				}while(cursor.moveToNext());			
			}
		}catch (Exception e) {
			android.util.Log.e("message", "error", e);
		}
		cursor.close();
		return recent_visit_array;
	}	
}
