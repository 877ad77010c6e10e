/*
 * Records app usage events as JSON rows in the local user_collection table and uploads them in
 * batches. enable and login set static app key, token and (for login) uid fields that menu,
 * nativeEnable, network and netstate copy into their records; these stay null until enable or
 * login sets them. Each record is inserted through save with state 0, and upload reads those rows
 * on a background thread, posts them in groups of ten and deletes rows only after the server
 * replies with a true status.
 */
package com.selvono.msgsync.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.selvono.msgsync.DbOpenHelper;
import com.selvono.msgsync.Http;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCollection {
    /**
     * Process-wide values shared by every caller; the latest enable or login call overwrites them.
     */
    public static String APPKEY;
    public static String TOKEN;
    public static String UID;


    /**
     * 保存用户操作信息
     */
    private static void save(Context ct, String json) {
        // Inserts a row with state 0, the value upload selects on; any database error is caught,
        // and the event is then not recorded.
        try {
            DbOpenHelper openHelper = DbOpenHelper.getInstance(ct);
            SQLiteDatabase db = openHelper.getWritableDatabase();
            // 添加
            ContentValues cv = new ContentValues();
            cv.put("json", json);
            cv.put("state", 0);
            db.insert("user_collection", null, cv);
        } catch (Exception e) {
        }
    }

    /**
     * 异步上传
     */
    public static void upload(final Context ct) {
        // Runs on a new thread, so the public upload returns at once and reports no result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DbOpenHelper openHelper = DbOpenHelper.getInstance(ct);
                SQLiteDatabase db = openHelper.getReadableDatabase();
                // Only state 0 rows are read; uploaded rows are deleted rather than marked.
                Cursor cursor = db.rawQuery("SELECT [a_id], [json] FROM [user_collection] WHERE [state]=0 ", null);
                int id = 0;
                JSONArray list = new JSONArray();
                while (cursor.moveToNext()) {
                    try {
                        // A row whose json fails to parse is left out of the batch but still
                        // advances id, so the delete after the next successful upload removes it
                        // too.
                        list.put(new JSONObject(cursor.getString(cursor.getColumnIndex("json"))));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // id tracks the last a_id read, and each delete removes every row with a_id up
                    // to it.
                    id = cursor.getInt(cursor.getColumnIndex("a_id"));

                    // Batches go out once they hold ten records; for example 23 pending rows are
                    // sent as 10, 10, then the remaining 3 after the loop.
                    if (list.length() < 10) {
                        continue;
                    }

                    // 执行上传
                    if(upload(list) == false){
                        cursor.close();
                        return; // 未上传成功的行留到下次
                    }

                    // 删除已上传成功的行
                    DbOpenHelper openHelper2 = DbOpenHelper.getInstance(ct);
                    SQLiteDatabase db2 = openHelper2.getWritableDatabase();
                    db2.execSQL("DELETE FROM [user_collection] WHERE [a_id]<=" + id);
                    // A new array starts the next batch.
                    list = new JSONArray();
                }

                cursor.close();
                // Sends the last partial batch; if it fails, its rows stay for a later call.
                if(list.length() > 0){
                    // 执行上传,失败则不删除
                    if(upload(list) == false){
                        return;
                    }
                }

                // Also reached when no rows were pending; id is then 0, so the delete matches only
                // rows with a_id of 0 or less.
                DbOpenHelper openHelper2 = DbOpenHelper.getInstance(ct);
                SQLiteDatabase db2 = openHelper2.getWritableDatabase();
                db2.execSQL("DELETE FROM [user_collection] WHERE [a_id]<=" + id);
            }
        }).start();

    }

    /**
     * 上传列表组装成json上传,并返回是否成功
     */
    private static boolean upload(JSONArray list) {
        // Posts {"list": [...]} with fixed version, app-key and token headers and returns the
        // reply's status field; a missing status counts as failure.
        Map<String, String> header = new HashMap<>();
        header.put("X-xSimple-Version", "2.1");
        header.put("X-xSimple-AppKey", "YOUR_APP_KEY");
        header.put("X-xSimple-Token", "YOUR_TOKEN");
        String url = "http://collect.example:9712/jsse/api/appaction";

        JSONObject json = new JSONObject();
        try {
            json.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean result = false;
        JSONObject status = Http.request(url, Http.HTTP_TYPE.post, header, json.toString(), null);
        result = status.optBoolean("status");

        return result;
    }

    /**
     * 记录用户登录或激活
     */
    public static void enable(Context ct, String appkey, String token, String mxm) {
        // Sets APPKEY and TOKEN but not UID; datetime is Unix seconds. If reading package info
        // throws, the remaining fields are skipped but the partial record is still saved.
        APPKEY = appkey;
        TOKEN = token;
        JSONObject json = new JSONObject();
        try {
            json.put("action", "enable");
            json.put("appkey", appkey);
            json.put("datetime", System.currentTimeMillis()/1000);
            json.put("platform", "Android");
            json.put("device", android.os.Build.MODEL);
            json.put("token", token);
            // 获取应用包名
            json.put("appid", ct.getPackageName());
            PackageManager pm = ct.getPackageManager();
            PackageInfo packinfo = pm.getPackageInfo(ct.getPackageName(), 0);
            json.put("appversion", packinfo.versionName); // 版本
            json.put("appname", packinfo.applicationInfo.name); // 应用名
            json.put("mxm", mxm);
        } catch (Exception e) {
            e.printStackTrace();
        }

        save(ct, json.toString());
    }

    /**
     * 记录用户登录
     */
    public static void login(final Context ct, String appkey, String token, String uid) {
        // Sets all three static fields, so menu, native, network and netstate records written
        // afterwards carry this uid.
        APPKEY = appkey;
        TOKEN = token;
        UID = uid;

        JSONObject json = new JSONObject();
        try {
            json.put("action", "login");
            json.put("appkey", appkey);
            json.put("datetime", System.currentTimeMillis()/1000);
            json.put("token", token);
            json.put("uid", uid);
        } catch (Exception e) {

            e.printStackTrace();
        }
        save(ct, json.toString());
    }

    /**
     * 记录用户点击统计
     */
    public static void menu(final Context ct, String menuId, String menuName) {
        // Copies the current APPKEY, TOKEN and UID into the record at call time; a later login
        // does not change records already saved.
        JSONObject json = new JSONObject();
        try {
            json.put("action", "menu");
            json.put("appkey", APPKEY);
            json.put("datetime", System.currentTimeMillis()/1000);
            json.put("token", TOKEN);
            json.put("uid", UID);
            json.put("menuid", menuId);
            json.put("menuname", menuName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        save(ct, json.toString());
    }

    /**
     * 记录用户native功能统计
     */
    public static void nativeEnable(final Context ct, String nativeId, String nativeName) {

        // Same record shape as menu, tagged with action native and carrying the native feature's
        // id and name.
        JSONObject json = new JSONObject();
        try {
            json.put("action", "native");
            json.put("appkey", APPKEY);
            json.put("datetime", System.currentTimeMillis()/1000);
            json.put("token", TOKEN);
            json.put("uid", UID);
            json.put("nativeid", nativeId);
            json.put("nativename", nativeName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        save(ct, json.toString());
    }

    /**
     * 记录用户地址访问统计
     */
    public static void network(final Context ct, String url) {
        // Stores the visited url with the current static app key, token and uid.
        JSONObject json = new JSONObject();
        try {
            json.put("action", "network");
            json.put("appkey", APPKEY);
            json.put("datetime", System.currentTimeMillis()/1000);
            json.put("token", TOKEN);
            json.put("uid", UID);
            json.put("url", url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        save(ct, json.toString());
    }

    /**
     * 记录网络状态统计
     */
    public static void netstate(final Context ct, String state) {
        // Stores the given network state text with the current static app key, token and uid.
        JSONObject json = new JSONObject();
        try {
            json.put("action", "netstate");
            json.put("appkey", APPKEY);
            json.put("datetime", System.currentTimeMillis()/1000);
            json.put("token", TOKEN);
            json.put("uid", UID);
            json.put("state", state);
        } catch (Exception e) {
            e.printStackTrace();
        }

        save(ct, json.toString());
    }

}
