/*
 * Stores chat data in a local SQLite file through one shared static DataBaseHelper. The
 * conversation table has a summary row per user (last message, date, unread count, name, image),
 * and the message table holds each message. Every method first makes sure the helper exists,
 * creating and opening it on first use through create_database_helper; if that fails it returns an
 * empty list or false. insert_message keeps both tables in step by updating or adding the summary
 * row and appending the message. get_messages pages messages ten at a time, and update_unread and
 * delete_conversation act on one user's rows.
 */
package com.multiplatform.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.multiplatform.models.ChatObject;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;

public class ConversationHelper {
	/**
	 * Shared by every method; null until create_database_helper runs, which replaces it on each
	 * call.
	 */
	public static DataBaseHelper database;
	
	/**
	 * Returns every summary row newest first by its date column; if the unread value cannot be
	 * read, that field is left unset and the row is still kept.
	 */
	public static LinkedList<ChatObject> get_chatlist (Context context) {
		LinkedList<ChatObject> chat_conversation_list = new LinkedList<ChatObject>();
		String query;
		if (database != null || create_database_helper(context)) {
			query = "SELECT  user_id , name , image , date , msg , unread   FROM  conversation order by date desc";
			chat_conversation_list = new LinkedList<ChatObject>();
			
			SQLiteDatabase db = database.getWritableDatabase();
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do{
					ChatObject chat = new ChatObject();
					chat.user_id = cursor.getString(0);
					chat.name=cursor.getString(1);
					chat.image=cursor.getString(2);
					chat.date=cursor.getString(3);
					chat.msg=cursor.getString(4);
					try {
						chat.unread=cursor.getInt(5);
					} catch (Exception e) {
					}
					chat_conversation_list.add(chat);
				}while(cursor.moveToNext());
			}

			cursor.close();
		}
		return chat_conversation_list;
	}
	
	/**
	 * Removes the summary row and all messages whose user_id matches through LIKE.
	 */
	public static void delete_conversation(Context context , String user_id){
		
		String query_conversation;
		String query_message;
		
		if (database != null || create_database_helper(context)) {
			query_conversation = "delete from conversation where    user_id like  ?";
			query_message = "delete from message where    user_id like ?";
			SQLiteDatabase db = database.getWritableDatabase();
			db.execSQL(query_conversation, new Object[] { user_id });
			db.execSQL(query_message, new Object[] { user_id });
		}
	}
	
	/**
	 * Empties both tables but keeps the tables and the database file.
	 */
	public static void clear_db (Context context){
		
		String query_conversation;
		String query_message;
		
		if (database != null || create_database_helper(context)) {
			query_conversation = "delete from conversation";
			query_message = "delete from message ";
			SQLiteDatabase db = database.getWritableDatabase();
			db.execSQL(query_conversation);
			db.execSQL(query_message);
		}
	}
	
	
	/**
	 * Returns up to ten messages for one user in ascending id order, skipping those whose self
	 * value is 3. minid "0" asks for the newest ten, and any other value asks for the ten just
	 * below that id, so a caller pages backwards by passing the smallest id it holds. Example: ids
	 * 1 to 25 with minid "0" give 16..25; passing "16" then asks for those below 16.
	 */
	public static LinkedList<ChatObject> get_messages (Context context , String user_id , String minid) {
		String query;
		String[] args;
		LinkedList<ChatObject> chat_message_list = new LinkedList<ChatObject>();
		if (database != null || create_database_helper(context)) {
			
			// minid must be non-null, since it is compared with equals.
			if (minid.equals("0")) {
				query = "SELECT  user_id , name , image , date , msg , id , self   FROM  message where user_id like ? and self != 3 order by id desc limit 10";
				args = new String[] { String.valueOf(user_id) };
			}else {
				query = "SELECT  user_id , name , image , date , msg , id , self   FROM  message where id <? and user_id like ? and self != 3 order by id desc limit 10";
				args = new String[] { minid, String.valueOf(user_id) };
			}
			
			chat_message_list = new LinkedList<ChatObject>();
			
			SQLiteDatabase db = database.getWritableDatabase();
			Cursor cursor = db.rawQuery(query, args);
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					ChatObject chat = new ChatObject();
					chat.user_id = cursor.getString(0);
					chat.name=cursor.getString(1);
					chat.image=cursor.getString(2);
					chat.date=cursor.getString(3);
					chat.msg=cursor.getString(4);
					chat.id=cursor.getString(5);
					chat.self = cursor.getString(6);
					chat_message_list.add(chat);
				} while (cursor.moveToNext());
			}
			cursor.close();
			// The query reads newest first so that LIMIT keeps the latest ten; reversing puts them
			// oldest first.
			Collections.reverse(chat_message_list);
		}
		return chat_message_list;
	}
	
	
	/**
	 * Records one message and refreshes its user's summary row, returning false only when the
	 * database cannot be made ready. new_chat.self must be non-null. The code treats "0" as a
	 * remote message and never counts "1" or "3" as unread.
	 */
	public static boolean insert_message( Context context , ChatObject new_chat){
		String query;
		boolean is_open = false;
		String conversation_image = "";
		String conversation_name = "";
		int unread = 0;
		if (database != null || create_database_helper(context)) {
			
			query = "SELECT  unread , image ,name   FROM  conversation where user_id=?";
			SQLiteDatabase db = database.getWritableDatabase();
			
			// Reads the current unread count, image and name; is_open records whether a summary
			// row exists for this user.
			Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(new_chat.user_id) });
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					try {
						unread=cursor.getInt(0);
						conversation_image=cursor.getString(1);
						conversation_name=cursor.getString(2);
						is_open = true;
					} catch (Exception e) {
					}
					
				} while (cursor.moveToNext());
			}
			cursor.close();
			// Example: a stored unread of 2 and an incoming message with self "0" give 3; with
			// self "1" the count stays 2.
			if (!new_chat.self.equals("1") && !new_chat.self.equals("3")) {
				unread++;
			}
			db = database.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("user_id", new_chat.user_id); 
			cv.put("date", new_chat.date); 
			cv.put("msg", new_chat.msg);
			cv.put("unread", unread);
			
			if (is_open) {
				// For an existing row and a message with self "1", the stored name and image are
				// written back unchanged; any other self value replaces them with the message's.
				if (new_chat.self.equals("1")) {
					cv.put("image", conversation_image);
					cv.put("name", conversation_name);
				}else {
					cv.put("image", new_chat.image);
					cv.put("name", new_chat.name);
				}
				db.update("conversation", cv,"user_id=?", new String[] { String.valueOf(new_chat.user_id) });
			}else {
				if (new_chat.self.equals("0")) { //remote message
					cv.put("image", new_chat.image);
					cv.put("name", new_chat.name);
				}else {
					// A new row from a message that is not remote takes conversation_image and
					// conversation_name, which the caller must fill in.
					cv.put("image", new_chat.conversation_image);
					cv.put("name", new_chat.conversation_name);
				}
				
				db.insert("conversation", null, cv);
			}
			
			// The same values are reused for the message row: unread is dropped, the message's own
			// image and name replace the summary's, and self is added.
			cv.remove("unread");
			
			cv.remove("image");
			cv.put("image", new_chat.image);
			cv.remove("name");
			cv.put("name", new_chat.name);
			cv.put("self", new_chat.self);
			db.insert("message", null, cv);
			
			return true;
		}else {
			return false;
		}
	}
	
	
	/**
	 * True when at least one summary row exists for user_id whose unread value reads without an
	 * exception.
	 */
	public static boolean conversation_exist( Context context , String user_id){
		String query;
		boolean is_open = false;
		if (database != null || create_database_helper(context)) {
			
			query = "SELECT  unread   FROM  conversation where user_id=?";
			SQLiteDatabase db = database.getWritableDatabase();
			Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(user_id) });
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					try {
						cursor.getInt(0);
						is_open = true;
					} catch (Exception e) {
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return is_open;
	}

	/**
	 * Sets unread to 0 on user_id's summary row; returns true even when no row matches.
	 */
	public static boolean update_unread( Context context , String user_id) {
		if (database == null && !create_database_helper(context)) {
			return false;
		} else {
			SQLiteDatabase db = database.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("unread", "0");
			db.update("conversation", cv,"user_id=?", new String[] { String.valueOf(user_id) });
			return true;
		}
	}
	
	/**
	 * Always builds a fresh helper for conversation.db and stores it in database before trying
	 * createDataBase and openDataBase. A failure in either returns false, but database stays set,
	 * so later calls see it non-null and skip this method.
	 */
	public static boolean create_database_helper(Context context ) {
		database = new DataBaseHelper(context,"conversation.db");
		try {
			database.createDataBase();
		} catch (IOException e) {
			return false;
		}
		try {
			database.openDataBase();
		} catch (SQLException sqle) {
			return false;
		}
		return true;
	}
}
