package com.multiplatform.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.multiplatform.stage.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * The app's two SQLite databases.
 *
 * - The default one (new DataBaseHelper(context)) holds Iran's provinces and cities:
 *   province(fa, p_id) and city(fa, c_id, p_id), with Persian names in fa. It is filled on creation
 *   from res/raw/province_city.txt, whose lines are "p|p_id|name" and "c|c_id|p_id|name"; empty
 *   lines and lines starting with "#" are skipped.
 * - Any other name (the app uses "conversation.db") holds the chat store: conversation, one row per
 *   chat partner with the last message and the unread count, and message, one row per message.
 *   date holds epoch milliseconds (INTEGER affinity, so "order by date" is numeric); self holds
 *   "0" (received), "1" (sent) or "3" as text.
 *
 * createDataBase makes sure the database file and its tables exist; openDataBase opens it.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DEFAULT_NAME = "province_city.db";
    private static final int VERSION = 1;

    private final Context context;
    private final boolean provinces;

    public DataBaseHelper(Context context) {
        this(context, DEFAULT_NAME);
    }

    public DataBaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.provinces = DEFAULT_NAME.equals(name);
    }

    /** Makes sure the database exists, creating and filling it the first time. */
    public void createDataBase() throws IOException {
        try {
            getWritableDatabase();
        } catch (SQLiteException e) {
            throw new IOException("Unable to create database " + getDatabaseName(), e);
        }
    }

    /** Opens the database. Throws android.database.SQLException when it can't be opened. */
    public void openDataBase() {
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (provinces) {
            createProvinceTables(db);
        } else {
            createConversationTables(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void createConversationTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE conversation (user_id TEXT, name TEXT, image TEXT, date INTEGER, msg TEXT,"
                + " unread INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, name TEXT,"
                + " image TEXT, date INTEGER, msg TEXT, self TEXT)");
        db.execSQL("CREATE INDEX message_user ON message (user_id)");
    }

    private void createProvinceTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE province (fa TEXT, p_id INTEGER)");
        db.execSQL("CREATE TABLE city (fa TEXT, c_id INTEGER, p_id INTEGER)");
        try {
            loadProvinces(db, context.getResources().openRawResource(R.raw.province_city));
        } catch (IOException e) {
            throw new SQLiteException("cannot read the province and city list: " + e);
        }
    }

    private static void loadProvinces(SQLiteDatabase db, InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        Pattern bar = Pattern.compile(Pattern.quote("|"));
        try {
            String line;
            int number = 0;
            while ((line = reader.readLine()) != null) {
                number++;
                line = line.trim();
                if (number == 1 && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] field = bar.split(line, -1);
                ContentValues cv = new ContentValues();
                try {
                    if (field[0].equals("p") && field.length == 3) {
                        cv.put("p_id", Integer.parseInt(field[1].trim()));
                        cv.put("fa", field[2].trim());
                        db.insertOrThrow("province", null, cv);
                    } else if (field[0].equals("c") && field.length == 4) {
                        cv.put("c_id", Integer.parseInt(field[1].trim()));
                        cv.put("p_id", Integer.parseInt(field[2].trim()));
                        cv.put("fa", field[3].trim());
                        db.insertOrThrow("city", null, cv);
                    } else {
                        throw new IOException("line " + number + " of province_city.txt: " + line);
                    }
                } catch (NumberFormatException e) {
                    throw new IOException("line " + number + " of province_city.txt: " + line);
                }
            }
        } finally {
            reader.close();
        }
    }
}
