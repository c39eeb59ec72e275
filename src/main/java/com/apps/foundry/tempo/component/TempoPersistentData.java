/*
 * Maps each PersistentTable constant to a SQLite table name and a fixed column list, and uses
 * those two lookups to load, insert, update and delete rows through DatabaseHelper. Every public
 * operation builds a fresh DatabaseHelper, calls createDatabase and then openDatabase, runs one
 * statement kind and closes the helper, so no connection is held between calls. Rows cross the
 * boundary as JSON: loadData turns each row into a JSONObject keyed by getFieldNames, and
 * insertData reads exactly those keys back out of each element. All four operations are static
 * synchronized, so within one process they lock on the class and never run at the same time.
 */
package com.apps.foundry.tempo.component;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempoPersistentData {

	/**
	 * One constant per cached data set; a new constant also needs a branch in getTableName and in
	 * getFieldNames, otherwise it gets a null table name and an empty field list.
	 */
	public enum PersistentTable {
		TOP_NEWS,
		LAST_UPDATES,
		ADS,
		FAVORITES,
		FOLLOWED_TOPICS,
		FOLLOWED_NEWS,
		NEWS_DETAIL,
		CITIZEN_NEWS,
		NEWS_PHOTO,
		PHOTO_DETAIL,
		NEWS_READ,
		COMMENTS
	}
	
	/**
	 * Compares the constant against each value in turn; a constant without a branch falls through
	 * to null, which the query, insert, update and delete calls then receive as their table
	 * argument.
	 */
	static String getTableName(PersistentTable table) {
		if (table == PersistentTable.TOP_NEWS) {
			return "top_news";
		}
		else if (table == PersistentTable.LAST_UPDATES) {
			return "last_updates";
		}
		else if (table == PersistentTable.ADS) {
			return "ads";
		}
		else if (table == PersistentTable.FAVORITES) {
			return "favorites";
		}
		else if (table == PersistentTable.FOLLOWED_TOPICS) {
			return "followed_topics";
		}
		else if (table == PersistentTable.FOLLOWED_NEWS) {
			return "followed_news";
		}
		else if (table == PersistentTable.NEWS_DETAIL) {
			return "news_detail";
		}
		else if (table == PersistentTable.CITIZEN_NEWS){
			return "citizen_news";
		}
		else if (table == PersistentTable.NEWS_PHOTO){
			return "news_photo";
		}
		else if (table == PersistentTable.PHOTO_DETAIL){
			return "photo_detail";
		}
		//for knowing if an artice of news is already read
		else if (table == PersistentTable.NEWS_READ){
			return "news_read";
		}
		else if (table==  PersistentTable.COMMENTS){
			return "comments";
		}
		
		return null;
	}
	
	/**
	 * Builds a new list on every call, so callers may keep or change it. The order here is the
	 * order in which loadData fills each JSONObject and insertData fills ContentValues; it need
	 * not match the column order of the table.
	 */
	static ArrayList<String> getFieldNames(PersistentTable table) {
		ArrayList<String> fields = new ArrayList<String>();
		
		// These four tables share twelve base columns, and FAVORITES and NEWS_DETAIL add seven
		// detail columns, so a FAVORITES row carries 19 fields while a TOP_NEWS or FOLLOWED_NEWS
		// row carries 12.
		if (table == PersistentTable.TOP_NEWS || 
				table == PersistentTable.FOLLOWED_NEWS ||
				table == PersistentTable.FAVORITES ||
				table == PersistentTable.NEWS_DETAIL) {
			fields.add("newsId");
			fields.add("title");
			fields.add("shortContent");
			fields.add("created");
			fields.add("thumbnailUrl");
			fields.add("author");
			fields.add("topicId");
			fields.add("topicTitle");
			fields.add("categoryId");
			fields.add("isRead");
			fields.add("channel");
			fields.add("channelName");
			if (table == PersistentTable.FAVORITES || table == PersistentTable.NEWS_DETAIL) {
				fields.add("content");
				fields.add("imageUrl");
				fields.add("imageCaption");
				fields.add("newsUrl");
				fields.add("newsTinyUrl");
				fields.add("relatedTotal");
				fields.add("commentTotal");
			}
		}
		else if (table == PersistentTable.LAST_UPDATES) {
			fields.add("page");
			fields.add("timestamp");
		}
		else if (table == PersistentTable.ADS) {
			fields.add("channel");
			fields.add("position");
			fields.add("thumbnailUrl");
			fields.add("duration");
			fields.add("validFrom");
			fields.add("validTo");
			fields.add("detailType");
			fields.add("detailUrl");
		}
		else if (table == PersistentTable.FOLLOWED_TOPICS) {
			fields.add("channel");
			fields.add("channelName");
			fields.add("topicId");
			fields.add("topicTitle");
		}
		else if (table == PersistentTable.CITIZEN_NEWS){
			fields.add("newsId");
			fields.add("title");
			fields.add("shortContent");
			fields.add("created");
			fields.add("thumbnailUrl");
			fields.add("author");
			fields.add("topicId");
			fields.add("topicTitle");
			fields.add("categoryId");
			fields.add("channel");
			fields.add("channelName");
			fields.add("latitude");
			fields.add("longitude");
			fields.add("distance");
			fields.add("isRead");
			
		}
		//foto menu
		else if(table == PersistentTable.NEWS_PHOTO){
			fields.add("newsId");
			fields.add("categoryId");
			fields.add("title");
			fields.add("created");
			fields.add("author");
			fields.add("topicId");
			fields.add("topicTitle");
			fields.add("thumbnailUrl");
			fields.add("photoTotal");
			fields.add("isRead");	
			fields.add("channel");
			fields.add("channelName");
		}
		//detail when clicked article
		else if (table == PersistentTable.PHOTO_DETAIL){
			fields.add("newsId");
			fields.add("categoryId");
			fields.add("title");
			fields.add("created");
			fields.add("author");
			fields.add("topicId");
			fields.add("topicTitle");
			fields.add("photos");
			fields.add("photoTotal");
			fields.add("newsUrl");
			fields.add("newsTinyUrl");
			fields.add("isRead");
			fields.add("thumbnailUrl");
			
		}
		else if (table == PersistentTable.NEWS_READ){
			fields.add("newsId");
			fields.add("categoryId");
			fields.add("pageType");
			fields.add("timestamp");
		}
		else if (table == PersistentTable.COMMENTS){
			fields.add("newsId");
			fields.add("categoryId");
			fields.add("userName");
			fields.add("created");
			fields.add("content");
			
		}
		return fields;
	}
	
	/**
	 * Function untuk memuat data dari persistent storage.
	 * 
	 * @param context
	 * @param table
	 * @param where
	 * 			Tambahan parameter untuk query. Biarkan kosong apabila tidak perlu
	 * 			 Contoh : 
	 * 				String where = "newsId = '" + newsId + "' ";
	 * @param orderBy
	 * 			// order by ASC/DESC
	 * 				Contoh:
	 * 				String orderBy = "title DESC";
	 * @return
	 * 			+ code [200/300]
	 *			+ status [Success/No Result Found]
	 *			+ total [total]
				+ results [ 
				    {
				        fields..
				    }
				]
	 * 		apabila data tidak ditemukan, maka return berupa sbb:
	 * 	
	 * 		+ code [300]
	 * 		+ status [No Result Found.]
	 * 		+ total [0]
	 * 		+ results []
	 */
	
	public static synchronized JSONObject loadData(Context context, PersistentTable table, String where, String orderBy) {
		JSONArray resultsJson = new JSONArray();
		
        // createDatabase must run before openDatabase. An IOException is turned into an Error and
        // an SQLException is rethrown, each after closing the helper; any other exception only
        // closes the helper and execution goes on to openDatabase.
        DatabaseHelper myDbHelper = new DatabaseHelper(context);
        try {
	        myDbHelper.createDatabase();
        }
        catch (IOException ioe) {
            myDbHelper.close();
            throw new Error("Unable to create database");
        }
		catch (SQLException sqle) {
            myDbHelper.close();
         	throw sqle;
 		}
		catch (Exception e) {
            myDbHelper.close();
		}
 
        try {
	        myDbHelper.openDatabase();
        }
    	catch (SQLException sqle) {
            myDbHelper.close();
        	throw sqle;
    	}
		
		// Selects every column with the caller's where and orderBy passed straight in as SQL
		// fragments and no selection arguments; a null where returns every row and a null orderBy
		// leaves the order to SQLite.
		Cursor c = myDbHelper.getDatabase().query(getTableName(table), 
				new String[] {"*"}, 
				where, null, null, null, orderBy);
		// moveToFirst is false on an empty result, so the loop body runs only when at least one
		// row matched.
		if(c != null && c.moveToFirst()) {
			// Only columns named by getFieldNames are copied and extra table columns are ignored;
			// every value is read with getString, so a stored number comes back as text, e.g. 5
			// becomes "5".
			ArrayList<String> fields = getFieldNames(table);
			do {
				JSONObject jsonObject = new JSONObject();
				for(String field : fields) {
					int index = c.getColumnIndex(field);
	 				String value = c.getString(index);
	 				try {
						jsonObject.put(field, value);					
	 				} catch (JSONException e) {
	 					e.printStackTrace();
	 				}
	 				
				}
				resultsJson.put(jsonObject);
				
			} while(c.moveToNext());
		}
		
		// The cursor and helper are closed before the envelope is built, so the returned JSON
		// holds no database resources.
		c.close();
		myDbHelper.close();
		
		JSONObject finalJsonObject = new JSONObject();
		try {			
			
			// Zero rows give code 300 and one or more give 200; total always equals the length of
			// results, e.g. three matching rows give code 200, total 3 and a three-element results
			// array.
			if (resultsJson.length() < 1) {
				finalJsonObject.put("code", 300);
				finalJsonObject.put("status", "No Result Found.");
			}
			else {
				finalJsonObject.put("code", 200);
				finalJsonObject.put("status", "Success.");
			}
			finalJsonObject.put("total", resultsJson.length());
			finalJsonObject.put("results", resultsJson);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return finalJsonObject;
	}
	
	/**
	 * 
	 * @param context
	 * @param table
	 * @param data
	 * 			Key dan value yang ingin diupdate
	 * @param where
	 */
	public static synchronized void updateData(Context context, PersistentTable table, JSONObject data, String where) {

        DatabaseHelper myDbHelper = new DatabaseHelper(context);
        try {
	        myDbHelper.createDatabase();
        }
        catch (IOException ioe) {
            myDbHelper.close();
            throw new Error("Unable to create database");
        }
		catch (SQLException sqle) {
            myDbHelper.close();
         	throw sqle;
 		}
		catch (Exception e) {
            myDbHelper.close();
		}
 
        try {
	        myDbHelper.openDatabase();
        }
    	catch (SQLException sqle) {
            myDbHelper.close();
        	throw sqle;
    	}
        
		// Every key in data becomes a column to set, with its value converted by getString; keys
		// are used as given and are not checked against getFieldNames.
		ContentValues values = new ContentValues();
		Iterator<?> iter = data.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value = "";
			
			try {
				value = data.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			values.put(key, value.replace("'", "'"));
		}
		
		// The update runs in its own transaction, committed by setTransactionSuccessful before
		// endTransaction; a null where updates every row of the table.
		myDbHelper.getDatabase().beginTransaction();
		myDbHelper.getDatabase().update(getTableName(table), values, where, null);
		myDbHelper.getDatabase().setTransactionSuccessful();
		myDbHelper.getDatabase().endTransaction();
		
		myDbHelper.close();
	
	}

	/**
	 * Opens and closes its own helper like the other operations and returns the count from
	 * SQLiteDatabase.delete; a null where removes every row and the returned count is then 0.
	 */
	public static synchronized int deleteData(Context context, PersistentTable table, String where) {
		
		DatabaseHelper myDbHelper = new DatabaseHelper(context);
		try {
			myDbHelper.createDatabase();
		}
		catch (IOException ioe) {
			myDbHelper.close();
			throw new Error("Unable to create database");
		}
		catch (SQLException sqle) {
			myDbHelper.close();
			throw sqle;
		}
		catch (Exception e) {
			myDbHelper.close();
		}
 
        try {
	        myDbHelper.openDatabase();
        }
    	catch (SQLException sqle) {
            myDbHelper.close();
        	throw sqle;
    	}

        myDbHelper.getDatabase().beginTransaction();
        int retVal = myDbHelper.getDatabase().delete(getTableName(table), where, null);
		myDbHelper.getDatabase().setTransactionSuccessful();
		myDbHelper.getDatabase().endTransaction();

		myDbHelper.close();

		return retVal;
		
	}
	
	/**
	 * Function untuk menyimpan data ke persistent storage.
	 * Kolom yang disimpan ditentukan oleh getFieldNames sesuai tabelnya.
	 *
	 * @param context
	 * @param table
	 * 			Nama Tabel.
	 * @param data
	 * 			Data yang ingin disimpan
	 * @param where
	 * 			Tidak dipakai
	 */
	public static synchronized void insertData(Context context, PersistentTable table, JSONArray data, String where) {
		// Returns before any database work when data is null or serializes to "[]", so an empty
		// batch never opens storage.
		if (data == null || data.toString().equals("[]")) {
			return;
		}
		
		DatabaseHelper myDbHelper = new DatabaseHelper(context);
		try {
			myDbHelper.createDatabase();
		}
		catch (IOException ioe) {
			myDbHelper.close();
			throw new Error("Unable to create database");
		}
		catch (SQLException sqle) {
			myDbHelper.close();
			throw sqle;
		}
		catch (Exception e) {
			myDbHelper.close();
		}
 
        try {
	        myDbHelper.openDatabase();
        }
    	catch (SQLException sqle) {
            myDbHelper.close();
        	throw sqle;
    	}

		// Each array element becomes one row. Values are pulled by the table's field list, not by
		// the element's keys, so extra keys are dropped and a listed field missing from the
		// element is stored as "", because value keeps its default when get throws.
		for (int i = 0; i < data.length(); i++) {
			
			JSONObject jsonObject = null;
			try {
				jsonObject = data.getJSONObject(i);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			ContentValues values = new ContentValues();
            
            ArrayList<String> fields = getFieldNames(table);
            for(String field : fields) {
				String value = "";
				
				try {
					// toString stores numbers and nested arrays as text, e.g. 12 becomes "12".
					value = jsonObject.get(String.valueOf(field)).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				values.put(field, value.replace("'", "'"));
            }
	
			// Each row is committed in its own transaction, so rows inserted before a later
			// element throws stay in the table.
			myDbHelper.getDatabase().beginTransaction();
			myDbHelper.getDatabase().insert(getTableName(table), null, values);
			myDbHelper.getDatabase().setTransactionSuccessful();
			myDbHelper.getDatabase().endTransaction();
		}

		myDbHelper.close();
	}

}
