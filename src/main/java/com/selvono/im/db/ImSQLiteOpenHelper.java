/*
 * Creates and migrates the local chat database: fresh installs and upgrades both run through
 * onUpgrade. A first block builds the base tables when the stored version is 0 or 1. A loop then
 * applies one case per version, in ascending order, up to DB_VERSION. Some steps delete existing
 * rows as well as changing columns. The helper is kept as a lazily created single instance.
 */
package com.selvono.im.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImSQLiteOpenHelper extends SQLiteOpenHelper {
	private static String DB_NAME = "im.db";
	private static ImSQLiteOpenHelper mInstance = null;

	/**
	 * Must equal the highest case in onUpgrade; raising it without adding a matching case makes
	 * the loop pass that version with no change.
	 */
	private static final int DB_VERSION = 7;

	/**
	 * The first context passed is kept for all later calls; later contexts are ignored once the
	 * instance exists.
	 */
	public static ImSQLiteOpenHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ImSQLiteOpenHelper(context);
		}
		return mInstance;
	}

	public ImSQLiteOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Passing 0 sends a new database down the same path as an upgrade, so each schema change
		// is written once, as a case.
		onUpgrade(db, 0, DB_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		/* setp 1 create base all tables */
		if (oldVersion <= 1) {
			/* init chat message table */
			db.execSQL("DROP TABLE IF EXISTS [im_msg_his];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_msg_his] ([json] NVARCHAR, "
					+ "[cur_user] NVARCHAR, [local_id] NVARCHAR, [server_id] INTEGER, "
					+ "[tagert_id] NVARCHAR, [send_flag] INTEGER, [sender_id] NVARCHAR, "
					+ "[time] INTEGER, [content] NVARCHAR, [send_status] INTEGER, [his_flag] INTEGER, "
					+ "[file_id] INTEGER, [txt_content] NVARCHAR);");

			/* init notice table */
			db.execSQL("DROP TABLE IF EXISTS [im_notice];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_notice] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+ " [cur_user] NVARCHAR, [notice_id] NVARCHAR, [type] INTEGER,"
					+ " [msg_count] INTEGER, [time] INTEGER,"
					+ " [content] NVARCHAR, [top_weight] INTEGER, [draft] NVARCHAR);");
			/* init user table */
			db.execSQL("DROP TABLE IF EXISTS [im_user];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_user] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+ " [user_id] NVARCHAR, [type] INTEGER, [name] NVARCHAR, [img] NVARCHAR,"
					+ " [phone] NVARCHAR, [tel] NVARCHAR, [mail] NVARCHAR, [can_chat] INTEGER);");
			/* init user relation table */
			db.execSQL("DROP TABLE IF EXISTS [im_contact];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_contact] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+ " [cur_user] NVARCHAR, [contact_id] NVARCHAR);");
			/* init user group table */
			db.execSQL("DROP TABLE IF EXISTS [im_group];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_group] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+ " [cur_user] NVARCHAR, [id] NVARCHAR, [name] NVARCHAR, [creater] NVARCHAR);");
			/* init im file transfer table */
			db.execSQL("DROP TABLE IF EXISTS [im_file_transfer];");
			db.execSQL("CREATE TABLE IF NOT EXISTS [im_file_transfer] ([row_id] INTEGER NOT NULL PRIMARY KEY,"
					+ " [type] INTEGER, [path] NVARCHAR, [tmp_name] NVARCHAR,"
					+ " [pos] INTEGER, [size] INTEGER, [sha] NVARCHAR);");
			// Forcing 1 makes the loop start at case 2, so a new database gets the base tables and
			// then cases 2 to 7.
			oldVersion = 1;
		}

		int updateVersion = oldVersion;
		while (updateVersion < newVersion) {
			// Incremented before the switch so each case holds the change that brings the schema
			// to that version; for example, old version 4 runs cases 5, 6 and 7 only.
			updateVersion++;
			switch (updateVersion) {
			/* setp 2 upgrade database to version 2 */
			case 2:
				// Adding the column is followed by deleting all group and notice rows, so
				// upgrading past version 2 empties both tables.
				db.execSQL("ALTER TABLE [im_group] ADD [type] INTEGER;");
				/* clear IM group table data */
				db.execSQL("DELETE FROM [im_group];");
				db.execSQL("DELETE FROM [im_notice];");
				break;
			case 3:
				db.execSQL("ALTER TABLE [im_notice] ADD [sender] NVARCHAR");
				// Upgrading past version 3 removes every stored notice.
				db.execSQL("DELETE FROM [im_notice];");
				break;
			case 4:
				db.execSQL("ALTER TABLE [im_msg_his] ADD [readFlag] INTEGER;");
				break;
			case 5:
				// The collection table is dropped first, so any existing data in it is lost before
				// it is rebuilt.
				db.execSQL("DROP TABLE IF EXISTS [collection];");
				db.execSQL("CREATE TABLE IF NOT EXISTS [collection] ([_id] INTEGER NOT NULL PRIMARY KEY, [file_id] INTEGER,"
						+ " [cur_user] NVARCHAR);");

				break;
			case 6:
				// * 添加搜藏时间 *
				db.execSQL("ALTER TABLE [collection] ADD [time] INTEGER;");
				break;
			case 7:
				db.execSQL("ALTER TABLE [im_msg_his] ADD [tagert_type] INTEGER");
			
				db.execSQL("ALTER TABLE [im_msg_his] ADD [tagert_name] NVARCHAR");
				
				// Upgrading to version 7 deletes all message history and notices after the two
				// target columns are added.
				db.execSQL("DELETE FROM [im_msg_his];");
				db.execSQL("DELETE FROM [im_notice];");
				break;
			}
		}

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
