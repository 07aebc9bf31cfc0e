/*
 * Opens the local SQLite database holding chat messages and creates its single chat_message table
 * the first time the database is opened.
 */
package com.draritra.sharefare.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ShareFareDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "sharefaredb";
	private static final int DB_VERSION = 1;
	public static final String CHAT_MESSAGE_TABLE = "chat_message";
	public static final String CHAT_MESSAGE_FROM_COLUMN = "chat_from";
	public static final String CHAT_MESSAGE_CONTENT_COLUMN = "chat_content";
	public static final String CHAT_MESSAGE_IN_OUT_COLUMN = "in_out";
	public static final String CHAT_MESSAGE_DATE_TIME_COLUMN = "chat_date_time";

	public ShareFareDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each row gets an autoincrementing _id, and all four data columns are not null, so an
		// insert missing sender, content, direction or time fails.
		String chat_message_table = "  create table IF NOT EXISTS "
				+ CHAT_MESSAGE_TABLE
				+ " (_id integer primary key autoincrement, "
				+ CHAT_MESSAGE_FROM_COLUMN + " text not null, "
				+ CHAT_MESSAGE_CONTENT_COLUMN + " text not null, "
				+ CHAT_MESSAGE_IN_OUT_COLUMN + " text not null, "
				+ CHAT_MESSAGE_DATE_TIME_COLUMN + " long not null" + ");";
		db.execSQL(chat_message_table);
	}

	/**
	 * Left empty, so raising DB_VERSION without adding steps here keeps the old schema and data.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
