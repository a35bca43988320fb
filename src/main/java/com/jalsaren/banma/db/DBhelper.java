/*
 * Stores text under a name in the "httpcache" table of the private database banma.db, which the
 * constructor creates if it is missing. Each public method reopens the database first if it has
 * been closed, so an instance can still be used after close(). queryCache reads one entry, and
 * addCache inserts one. updateCache updates an entry and falls back to addCache when no row
 * matched, so callers can use it as an insert-or-replace. The constructor also sets the
 * "fristuser" flag in the app settings preferences to false.
 */
package com.jalsaren.banma.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalsaren.banma.util.SystemSetting;

public class DBhelper {
	Context context;
	SQLiteDatabase db ;

	public DBhelper(Context context) {
		this.context = context;
		this.db =  context.openOrCreateDatabase("banma.db", Context.MODE_PRIVATE, null);
		db.execSQL("create table if not exists "
				+ "httpcache"
				+ "(name TEXT PRIMARY KEY,content TEXT)");
		// 用于判断 app 是否第一次打开
        SharedPreferences mySharedPreferences = context.getSharedPreferences(SystemSetting.APPSETTING,Context.MODE_PRIVATE);  
        // The flag defaults to true when the key is absent, so only the first DBhelper created
        // after the preferences are empty sees true, and it writes false right away.
        boolean firstuser = mySharedPreferences.getBoolean("fristuser", true);
        if(firstuser){
        	SharedPreferences.Editor editor = mySharedPreferences.edit();
        	editor.putBoolean("fristuser", false).commit();
        }
        
	}




	public String queryCache(String name) {
		// close() may have been called on this same instance earlier, so the handle is reopened
		// instead of failing on a closed database.
		if(!this.db.isOpen()){
			this.db =  this.context.openOrCreateDatabase("banma.db", Context.MODE_PRIVATE, null);
		}
		Cursor c = null;
		String content = "";
		// Any exception, including a failed query, is swallowed, and the method returns the empty
		// string it started with.
		try{
			c = this.db.rawQuery("select * from " + "httpcache"
							+ " where name = ?", new String[] { name });
			// name is the primary key, so at most one row matches. With no match, isAfterLast is
			// true at once, the loop is skipped, and "" is returned.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				int contentindex = c.getColumnIndex("content");
				content = c.getString(contentindex);
				c.moveToNext();
			}
		}catch(Exception e){
		 
		}finally{
			if(c!=null){
				c.close();
			}
		}
		return content;
	}

	public void addCache(String name, String content) {
		if(!this.db.isOpen()){
			this.db =  this.context.openOrCreateDatabase("banma.db", Context.MODE_PRIVATE, null);
		}
		ContentValues values = new ContentValues(); // 创建一个ContentValues对象
		values.put("name", name); // 向该对象中插入键值对，其中键是列名，值是希望插入到这一列的值，值必须和数据库当中的数据类型一致
		values.put("content", content);
		// Because name is the primary key, inserting an existing name fails; SQLiteDatabase.insert
		// reports this by returning -1 rather than throwing.
		this.db.insert("httpcache", null, values);
	}

	public void updateCache(String name, String content) {
		if(!this.db.isOpen()){
			this.db =  this.context.openOrCreateDatabase("banma.db", Context.MODE_PRIVATE, null);
		}
		ContentValues values = new ContentValues(); // 创建一个ContentValues对象
		values.put("name", name); // 向该对象中插入键值对，其中键是列名，值是希望插入到这一列的值，值必须和数据库当中的数据类型一致
		values.put("content", content);

		String whereClause = "name = ?"; // 修改条件
		String[] whereArgs = { String.valueOf(name) }; // 修改条件的参数
		int result = this.db.update("httpcache", values,
				whereClause, whereArgs);
		// update returns the count of rows changed, so zero means no row had this name yet and a
		// new row is inserted instead.
		if (result == 0) {
			addCache(name, content);
		}
	}


	public void close() {
		this.db.close();
	}

}
