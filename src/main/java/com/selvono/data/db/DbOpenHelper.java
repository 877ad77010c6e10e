/*
 * Process-wide SQLite helper for the app's main database, whose file name comes from the package
 * name. onCreate and onUpgrade share one stepwise upgrade loop, so a new install runs every step
 * from version 0 up to 5. closeDB and removeDB clear the cached instance, so the next getInstance
 * builds a new helper. removeDB also drops the tables and sets the stored version to 0, so the
 * next open rebuilds the schema through onCreate.
 */
package com.selvono.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvono.AppContext;
import com.selvono.utils.LogUtil;

public class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade. Each new version needs a matching case
     * in the switch.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * Created lazily without synchronization. closeDB and removeDB reset it to null.
     */
    private static DbOpenHelper instance;

    private static final String CREATE_LOGIN_ACCOUNT = "CREATE TABLE IF NOT EXISTS [login_account] (a_id INTEGER PRIMARY KEY autoincrement, name VARCHAR, pwd VARCHAR, isSavePwd VARCHAR);";

    private static final String CREATE_M_DATA = "CREATE TABLE IF NOT EXISTS [mdatas] (a_id INTEGER PRIMARY KEY autoincrement, mid VARCHAR, msid VARCHAR, mtitle VARCHAR, mversion VARCHAR, k1 VARCHAR, msort VARCHAR);";

    private static final String CREATE_F_DATA = "CREATE TABLE IF NOT EXISTS [fdatas] (a_id INTEGER PRIMARY KEY autoincrement, fid VARCHAR, fsid VARCHAR, title VARCHAR, k2 VARCHAR, zip VARCHAR, size VARCHAR, zver VARCHAR, status VARCHAR, icon VARCHAR, ver VARCHAR, url VARCHAR, key VARCHAR, mid VARCHAR, newmsg INTEGER, fsort VARCHAR);";

    private static final String CREATE_LEFT_LATELY = "CREATE TABLE IF NOT EXISTS [left_lately] (a_id INTEGER PRIMARY KEY autoincrement, icon VARCHAR, name VARCHAR, key VARCHAR, url VARCHAR, time VARCHAR);";

    private static final String CREATE_FILE_INFO = "CREATE TABLE IF NOT EXISTS [file_info] (a_id INTEGER PRIMARY KEY autoincrement, json VARCHAR, sha VARCHAR, filePath VARCHAR, fileSize VARCHAR);";

    private static final String CREATE_FILE_TRANSFER = "CREATE TABLE IF NOT EXISTS [im_file_transfer] ([row_id] INTEGER NOT NULL PRIMARY KEY, [type] INTEGER, [path] NVARCHAR, [tmp_name] NVARCHAR, [pos] INTEGER, [size] INTEGER, [sha] NVARCHAR);";

    private static final String CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS [contacts_info] (a_id INTEGER PRIMARY KEY autoincrement, id VARCHAR, loginName VARCHAR, userName VARCHAR, email VARCHAR, imageAddress VARCHAR, address VARCHAR, sex VARCHAR, phone VARCHAR, telephone VARCHAR, signature VARCHAR, orgName VARCHAR, post VARCHAR, userId VARCHAR, parentOrgName VAECHAR, userSystem VARCHAR, userType VARCHAR, catalog VARCHAR, pinyin VARCHAR);";

    /**
     * Used in upgrade step 5 to add a column to the fdatas table created in step 1.
     */
    public static final String ADD_COLUMN_TYPE = "alter table [fdatas] add column [type] varchar";

    public static final String ADD_COLUMN_ANDROIDPACKAGE = "alter table [fdatas] add column [androidPackage] varchar";

    public static final String ADD_COLUMN_ADDRESS = "alter table [fdatas] add column [address] varchar";

    /**
     * Runs after the three column additions in step 5, so fdatas is left empty at version 5.
     */
    public static final String DELETE_TABLE_FDATAS = "delete from [fdatas]";

    private DbOpenHelper(Context context) {
        super(context, getUserDatabaseName(), null, DATABASE_VERSION);
    }

    public static DbOpenHelper getInstance(Context context) {
        if (instance == null) {
            // Holds the application context rather than the caller's context.
            instance = new DbOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    private static String getUserDatabaseName() {
        // For example, a package named a.b.c gives the file name a_b_c.db.
        return AppContext.getInstance().getPackageName().replace(
                ".", "_") + ".db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Starting from version 0 runs every upgrade step, so new and upgraded installs reach the
        // same schema.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion is incremented before the switch. For (3, 5) the cases hit are 4, 5 and then
        // 6, which goes to default. From (0, 5) the cases run 1 through 6, and case 2 does
        // nothing.
        for (int i = oldVersion; i <= newVersion; i++) {
            switch (++oldVersion) {
                case 1:
                    createTable(db);
                    break;
                case 3:
                    db.execSQL("CREATE TABLE IF NOT EXISTS [alarm] (id VARCHAR PRIMARY KEY, msg VARCHAR, time INTEGER, cur_user VARCHAR);");
                    break;
                case 4:
                    db.execSQL("CREATE TABLE IF NOT EXISTS [theme] (id INTEGER PRIMARY KEY, url VARCHAR, local_path VARCHAR, start INTEGER, end INTEGER);");
                    break;
                // Alters the existing fdatas table, so it relies on step 1 having created it.
                case 5:
                    db.execSQL(ADD_COLUMN_TYPE);
                    db.execSQL(ADD_COLUMN_ANDROIDPACKAGE);
                    db.execSQL(ADD_COLUMN_ADDRESS);
                    db.execSQL(DELETE_TABLE_FDATAS);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so running it again leaves existing tables and their
     * data in place.
     */
    private void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_LOGIN_ACCOUNT);
        db.execSQL(CREATE_M_DATA);
        db.execSQL(CREATE_F_DATA);
        db.execSQL(CREATE_LEFT_LATELY);
        db.execSQL(CREATE_FILE_INFO);
        db.execSQL(CREATE_FILE_TRANSFER);
        db.execSQL(CREATE_CONTACTS);
    }

    /**
     * Works on the shared static instance. The field is set to null even when closing throws, so
     * the next getInstance builds a new helper.
     */
    public void closeDB() {
        if (instance != null) {
            try {
                SQLiteDatabase db = instance.getWritableDatabase();
                db.close();
            } catch (Exception e) {
                LogUtil.exception(e);
            }
            instance = null;
        }
    }

    /**
     * Drops the tables created in step 1 and in steps 3 and 4. Errors are only logged, and the
     * instance is cleared in either case.
     */
    public void removeDB() {
        if (instance != null) {
            try {
                SQLiteDatabase db = instance.getWritableDatabase();
                db.execSQL("DROP TABLE IF EXISTS [login_account];");
                db.execSQL("DROP TABLE IF EXISTS [mdatas];");
                db.execSQL("DROP TABLE IF EXISTS [fdatas];");
                db.execSQL("DROP TABLE IF EXISTS [left_lately];");
                db.execSQL("DROP TABLE IF EXISTS [file_info];");
                db.execSQL("DROP TABLE IF EXISTS [im_file_transfer];");
                db.execSQL("DROP TABLE IF EXISTS [contacts_info];");
                db.execSQL("DROP TABLE IF EXISTS [alarm];");
                db.execSQL("DROP TABLE IF EXISTS [theme];");
                // 版本归零, 下次打开时重新建表
                db.setVersion(0);
            } catch (Exception e) {
                LogUtil.exception(e);
            }
            instance = null;
        }
    }
}
