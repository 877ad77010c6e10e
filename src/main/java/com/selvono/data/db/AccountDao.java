package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.entity.Module;
import com.selvono.entity.ModuleFunc;
import com.selvono.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local store of modules (mdatas) and their functions (fdatas). A function row's fid is stored as
 * "fid_type", for example "12_h5", so that one fid can exist once per type.
 */
public class AccountDao {
	/**
	 * Static and set only by findOldData. It decides whether addFunction, findWorkModule and
	 * findFuncByKey read or write the type, androidPackage and address columns, so findOldData
	 * must run before them.
	 */
	private static String type = "";
	private DbOpenHelper dbOpenHelper;
	private Context mContext;

	public AccountDao(Context context) {
		this.mContext = context;
		dbOpenHelper = DbOpenHelper.getInstance(context);
	}

    public JSONArray findOldData(String type) {
    	AccountDao.type = type;
        JSONArray array = new JSONArray();

        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

        if (db.isOpen()) {
            try {

                Cursor mCursor = db.rawQuery("select mid, mversion from mdatas", null);
                if (mCursor != null) {
                    while (mCursor.moveToNext()) {

                        JSONObject obj = new JSONObject();
                        String mid = mCursor.getString(mCursor.getColumnIndex("mid"));
                        obj.put("mid", mid);

                        Cursor fCursor = null;
                        if ("newType".equals(type)) {
                            fCursor = db.rawQuery("select fid, type, zver, ver from fdatas where mid=?", new String[]{mid});
                        } else {
                            fCursor = db.rawQuery("select fid, zver, ver from fdatas where mid=?", new String[]{mid});
                        }
                        JSONArray funcArray = new JSONArray();
                        if (fCursor != null) {
                            while (fCursor.moveToNext()) {
                                JSONObject funcObject = new JSONObject();
                                String fid = fCursor.getString(fCursor.getColumnIndex("fid"));
                                // Strips the "_type" suffix added in addFunction, so "12_h5" is
                                // reported as "12".
                                int index = fid.indexOf("_");
                                if (index > -1 && index < fid.length()) {
                                    fid = fid.substring(0, index);
                                }
                                funcObject.put("fid",fid);
                                if ("newType".equals(type)) {
                                    funcObject.put("type", fCursor.getString(fCursor.getColumnIndex("type")));
                                }
                                funcObject.put("zver", fCursor.getString(fCursor.getColumnIndex("zver")));
                                funcObject.put("ver", fCursor.getString(fCursor.getColumnIndex("ver")));
                                funcArray.put(funcObject);
                            }
                            fCursor.close();
                        }
                        obj.put("funcs", funcArray);
                        array.put(obj);
                    }
                }
                mCursor.close();
            } catch (JSONException e) {
                LogUtil.exception(e);
            }
        }

        return array;
    }

    public void addModule(JSONObject object) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        if (db.isOpen()) {
            try {
                ContentValues mdatasvalues = new ContentValues();

                String mid = object.optString("mid");
                mdatasvalues.put("mid", mid);
                mdatasvalues.put("msid", object.optString("msid"));
                mdatasvalues.put("mtitle", object.optString("mtitle"));
                mdatasvalues.put("mversion", object.optString("mversion"));
                mdatasvalues.put("msort", "");

                // A module is replaced by delete-then-insert rather than updated. msort is reset
                // to empty until initSort runs.
                db.delete("mdatas", "mid=?", new String[]{mid});
                db.insert("mdatas", null, mdatasvalues);

                JSONArray functionArray = object.optJSONArray("funcs");
                if (functionArray != null) {
                    int len = functionArray.length();
                    for (int j = 0; j < len; j++) {
                        JSONObject objItem = functionArray.getJSONObject(j);
                        addFunction(db, mid, objItem);
                    }
                }

            } catch (Exception e) {
            	LogUtil.exception(e);
            }
        }
    }

    public void deleteModule(JSONObject object) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        if (db.isOpen()) {
            String mid = object.optString("mid");
            // Both tables are cleared for this mid, including its function rows.
            db.delete("mdatas", "mid=?", new String[]{mid});
            db.delete("fdatas", "mid=?", new String[]{mid});
        }
    }

    /**
     * Upserts one function under the compound fid. If no stored row with this fid has the same zip
     * name, the zip is flagged "update" in preferences, which also covers new functions. If JSON
     * parsing fails part way, the insert still runs with whatever values were already set.
     */
    public void addFunction(SQLiteDatabase db, String mid, JSONObject objItem) {
        ContentValues itemValues = new ContentValues();
        try {
			String zip = objItem.optString("zip");
			String fid = objItem.getString("fid") + "_" + objItem.optString("type");
			
	        Cursor cursor = db.rawQuery("select zip from fdatas where fid=?", new String[]{fid});
	        boolean update = true;
	        while (cursor.moveToNext()) {
	        	String curZip = cursor.getString(0);
	        	if(zip.equals(curZip)){
	        		update = false;
	        		break;
	        	}
	        }

			if(update){
				PreferenceUtils.getInstance().putString(zip, "update");
			}

	        db.delete("fdatas", "fid=?", new String[]{fid});

	        itemValues.put("mid", mid);
	        itemValues.put("fid", fid);
	        itemValues.put("fsid", objItem.optString("fsid"));
	        itemValues.put("title", objItem.optString("title"));
	        itemValues.put("zip", zip);
	        itemValues.put("size", objItem.optString("size"));
	        itemValues.put("zver", objItem.optString("zver"));
	        itemValues.put("status", objItem.optString("status"));
	        itemValues.put("icon", objItem.optString("icon"));
	        itemValues.put("ver", objItem.optString("ver"));
	        itemValues.put("url", objItem.optString("url"));
	        itemValues.put("key", objItem.optString("key"));
	        if (type.equals("newType")) {
	        	itemValues.put("type", objItem.optString("type"));
	        	itemValues.put("androidPackage", objItem.optString("androidPackage"));
	        	// With newType, the address column takes url, or falls back to "address" when url
	        	// is empty.
	        	String url = objItem.optString("url", "");
	        	if("".equals(url)){
	        		url = objItem.optString("address");
	        	}
	        	itemValues.put("address", url);
	        }
		} catch (JSONException e) {
			LogUtil.exception(e);
		} 

        db.insert("fdatas", null, itemValues);
    }

    public void deleteFunction(SQLiteDatabase db, String fid) {
        db.delete("fdatas", "fid=?", new String[]{fid});
    }

    /**
     * Applies server ordering. Module sort comes from msid and function sort from fsid. Functions
     * are matched by the same "fid_type" key used when storing.
     */
    public void initSort(JSONArray moduleSorts) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        if (db.isOpen()) {
            try {
                int mLen = moduleSorts.length();
                for (int i = 0; i < mLen; i++) {
                    JSONObject mObject = moduleSorts.getJSONObject(i);
                    String mid = mObject.optString("mid");

                    String msort = mObject.optString("msid");
                    LogUtil.d("---msort---", "---" + msort);
                    updateModuleSort(db, mid, msort);

                    JSONArray fArray = mObject.optJSONArray("funcs");
                    if (fArray != null) {
                        int fLen = fArray.length();
                        for (int j = 0; j < fLen; j++) {
                            JSONObject fObject = fArray.getJSONObject(j);

                            String fid = fObject.optString("fid");
                            String fsort = fObject.optString("fsid");
                            String type = fObject.optString("type");
                            LogUtil.d("-fsort-", "-" + fsort);
                            updateFunctionSort(db, fid + "_" + type, fsort);
                        }
                    }
                }
            } catch (Exception e) {
            	LogUtil.exception(e);
            }
        }
    }

    /**
     * Sets the badge count on every function that shares this key.
     */
    public void updateFunctionMsg(String key, int value) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("newmsg", value);
            db.update("fdatas", values, "key=?", new String[]{key});
        }
    }

    /**
     * 修改模块分组的顺序
     *
     * @param db
     * @param mid   模块分组中的id
     * @param msort 顺序
     */
    private void updateModuleSort(SQLiteDatabase db, String mid, String msort) {

        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("msid", msort);
            db.update("mdatas", values, "mid=?", new String[]{mid});
        }
    }

    /**
     * 修改模块分组中的模块的顺序
     *
     * @param db
     * @param fid   模块中的id
     * @param fsort 顺序
     */
    private void updateFunctionSort(SQLiteDatabase db, String fid, String fsort) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("fsid", fsort);
            db.update("fdatas", values, "fid=?", new String[]{fid});
        }
    }

    /**
     * Builds the home screen model and caches it. Functions with status PUBLICPACKAGE go into a
     * parallel module list under "public_function_key". All other usable statuses go under
     * "function_key". Every module appears in both lists, even with no functions.
     */
    public void findWorkModule() {
        List<Module> modules = new ArrayList<>();
        List<Module> publicZipModules = new ArrayList<>();

        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

        if (db.isOpen()) {
            try {
                // msid is text, so ordering is lexical: "10" sorts before "9". Collections.sort
                // then reorders by Module's own ordering.
                String moduleSql = "select mid, mtitle, msid from mdatas order by msid asc";

                Cursor mCursor = db.rawQuery(moduleSql, null);
                while (mCursor.moveToNext()) {
                    Module module = new Module();
                    Module publicZipModule = new Module();
                    String mid = mCursor.getString(mCursor.getColumnIndex("mid"));
                    String title = mCursor.getString(mCursor.getColumnIndex("mtitle"));
                    String sort = mCursor.getString(mCursor.getColumnIndex("msid"));

                    module.setmId(mid);
                    module.setModuleTitle(title);
                    module.setmSort(sort);

                    publicZipModule.setmId(mid);
                    publicZipModule.setModuleTitle(title);
                    publicZipModule.setmSort(sort);

                    List<ModuleFunc> mFuncs = new ArrayList<>();
                    List<ModuleFunc> mPublicZipFuncs = new ArrayList<>();
                    String funSql = "select * from fdatas where (upper(status)='USABLE' or upper(status)='ENABLE' or upper(status)='PUBLICPACKAGE' or upper(status)='FIX') and mid=? order by fsid asc";

                    try {
                        Cursor fCursor = db.rawQuery(funSql, new String[]{mid});
                        while (fCursor.moveToNext()) {
                            ModuleFunc moduleFunc = new ModuleFunc();
                            moduleFunc.setFid(fCursor.getString(fCursor.getColumnIndex("fid")));
                            moduleFunc.setZip(fCursor.getString(fCursor.getColumnIndex("zip")));
                            moduleFunc.setFtitle(fCursor.getString(fCursor.getColumnIndex("title")));
                            moduleFunc.setZipver(fCursor.getString(fCursor.getColumnIndex("zver")));
                            moduleFunc.setFicon(fCursor.getString(fCursor.getColumnIndex("icon")));
                            moduleFunc.setInterfaceUrl(fCursor.getString(fCursor.getColumnIndex("url")));
                            moduleFunc.setFversion(fCursor.getString(fCursor.getColumnIndex("ver")));

                            if (type.equals("newType")) {
                                moduleFunc.setType(fCursor.getString(fCursor.getColumnIndex("type")));
                                moduleFunc.setAndroidPackage(fCursor.getString(fCursor.getColumnIndex("androidPackage")));
                                moduleFunc.setAddress(fCursor.getString(fCursor.getColumnIndex("address")));
                            }
                            moduleFunc.setSize(fCursor.getString(fCursor.getColumnIndex("size")));
                            String funKey = fCursor.getString(fCursor.getColumnIndex("key"));
                            moduleFunc.setFunckey(funKey);
                            moduleFunc.setNewmsg(fCursor.getInt(fCursor.getColumnIndex("newmsg")));
                            String status = fCursor.getString(fCursor.getColumnIndex("status"));
                            moduleFunc.setFstatus(status);
                            moduleFunc.setFsort(fCursor.getString(fCursor.getColumnIndex("fsid")));
                            // Status compares ignore case, matching the upper() filter in the
                            // query.
                            if(status.equalsIgnoreCase("PUBLICPACKAGE")){
                            	mPublicZipFuncs.add(moduleFunc);
                        	}else{
                        		mFuncs.add(moduleFunc);
                        	}
                        }
                        Collections.sort(mFuncs);
                        module.setModuleFuncs(mFuncs);
                        modules.add(module);

                        publicZipModule.setModuleFuncs(mPublicZipFuncs);
                        publicZipModules.add(publicZipModule);
                        fCursor.close();
                    } catch (Exception e) {
                        LogUtil.exception(e);
                    }
                }
                mCursor.close();
            } catch (Exception e) {
            	LogUtil.exception(e);
            }
            Collections.sort(modules);
            DataCache.getInstance().put("function_key",modules);
            DataCache.getInstance().put("public_function_key",publicZipModules);
        }
    }
 
    public ModuleFunc findFuncByKey(String key) {

        ModuleFunc moduleFunc = null;

        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

        if (db.isOpen()) {

            // Returns the first usable function with this key, or null. Errors are swallowed and
            // also give null.
            String funSql = "select * from fdatas where (upper(status)='USABLE' or upper(status)='ENABLE' or upper(status)='PUBLICPACKAGE' or upper(status)='FIX') and key=?";
            try {
                Cursor fCursor = db.rawQuery(funSql, new String[]{key});
                if (fCursor.moveToNext()) {
                    moduleFunc = new ModuleFunc();
                    moduleFunc.setFid(fCursor.getString(fCursor.getColumnIndex("fid")));
                    moduleFunc.setZip(fCursor.getString(fCursor.getColumnIndex("zip")));
                    moduleFunc.setFtitle(fCursor.getString(fCursor.getColumnIndex("title")));
                    moduleFunc.setZipver(fCursor.getString(fCursor.getColumnIndex("zver")));
                    moduleFunc.setFicon(fCursor.getString(fCursor.getColumnIndex("icon")));
                    moduleFunc.setInterfaceUrl(fCursor.getString(fCursor.getColumnIndex("url")));
                    moduleFunc.setFversion(fCursor.getString(fCursor.getColumnIndex("ver")));

                    if (type.equals("newType")) {
                        moduleFunc.setType(fCursor.getString(fCursor.getColumnIndex("type")));
                        moduleFunc.setAndroidPackage(fCursor.getString(fCursor.getColumnIndex("androidPackage")));
                        moduleFunc.setAddress(fCursor.getString(fCursor.getColumnIndex("address")));
                    }
                    moduleFunc.setSize(fCursor.getString(fCursor.getColumnIndex("size")));
                    String funKey = fCursor.getString(fCursor.getColumnIndex("key"));
                    moduleFunc.setFunckey(funKey);
                    moduleFunc.setNewmsg(fCursor.getInt(fCursor.getColumnIndex("newmsg")));
                    String status = fCursor.getString(fCursor.getColumnIndex("status"));
                    moduleFunc.setFstatus(status);
                    moduleFunc.setFsort(fCursor.getString(fCursor.getColumnIndex("fsid")));
                }

            } catch (Exception e) {
            }
        }
        return moduleFunc;
    }
    
    public String getFuncVersion(String fid) {
	   SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
	   String oldVersion = "";
	   // Looks up by the stored fid, which must already carry its "_type" suffix. Returns an empty
	   // string when no row matches.
	   Cursor cursor = db.rawQuery("select zver from fdatas where fid=?", new String[]{fid});
       if (cursor.moveToNext()) {
    	   oldVersion = cursor.getString(cursor.getColumnIndex("zver"));
       }
       cursor.close();
       return oldVersion;
    }

    /**
     * Prunes local rows that are missing from the server list. An empty or null list clears both
     * tables. Quotes are doubled because ids are spliced into the SQL text.
     */
    public void init(JSONArray moduleInfos) {
    	String mids = "";
    	String fids = "";
    	for(int i = 0; moduleInfos != null && i < moduleInfos.length(); i++){
    		JSONObject m = moduleInfos.optJSONObject(i);
    		if(m != null){
    			String mid = m.optString("mid");
        		mids += "'"+ mid.replace("'", "''") +"',";
        		
        		JSONArray arr = m.optJSONArray("funcs");
        		for(int j = 0; arr != null && j < arr.length(); j++){
        			JSONObject f = arr.optJSONObject(j);
        			if(f != null){
        				String fid = f.optString("fid")+"_"+f.optString("type");
        				fids += "'"+ fid.replace("'", "''") +"',";
        			}
        		}
    		}
    	}
    	
    	SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
        	if(mids.isEmpty()){
        		db.execSQL("DELETE FROM [mdatas]");
        		db.execSQL("DELETE FROM [fdatas]");
        		
        	}else{
        		// Removes the trailing comma, so "'a','b'," becomes "'a','b'".
        		mids = mids.substring(0, mids.length()-1);
        		db.execSQL("DELETE FROM [mdatas] WHERE [mid] NOT IN ("+ mids +")");
        		db.execSQL("DELETE FROM [fdatas] WHERE [mid] NOT IN ("+ mids +")");
        		
        		// If modules exist but list no functions, every function row is deleted.
        		if(fids.isEmpty()){
        			db.execSQL("DELETE FROM [fdatas]");
        		}else{
        			fids = fids.substring(0, fids.length()-1);
        			db.execSQL("DELETE FROM [fdatas] WHERE [fid] NOT IN ("+ fids +")");
        		}
        	}
        }
    }
    
    public DbOpenHelper getDbOpenHelper(){
    	return dbOpenHelper;
    }
}
