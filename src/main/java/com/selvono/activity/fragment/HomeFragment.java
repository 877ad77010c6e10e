/*
 * Shows the workbench as a list of modules, taken from the DataCache "function_key" entry, that
 * have at least one function. The action bar's right button opens the unzipped app-center page in
 * WebViewActivity when its text is empty. When its text is "完成", the button resets itself, reloads
 * modules through AccountDao and refreshes the adapter. A receiver live from onActivityCreated to
 * onDestroy redraws the list on REFRESH_QIPAO and, for a "workspace" REFRESH_WORKSHOP broadcast,
 * refetches modules from the server and stores them through AccountDao on a background thread.
 */
package com.selvono.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.jomoo.imobile.R;

import com.selvono.RequestConfig;
import com.selvono.activity.WebViewActivity;
import com.selvono.adapter.ModuleAdapter;
import com.selvono.data.DataCache;
import com.selvono.data.db.AccountDao;
import com.selvono.entity.Module;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.AppManager;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private ListView mListView;

    private ModuleAdapter mModuleAdapter;

    private List<Module> mModuleList = new ArrayList<Module>();

    /**
     * Static so the static accessors below can reach it; it holds the action bar of the most
     * recently initialized instance and stays null until initView runs.
     */
    private static ActionBar bar;

    /**
     * Created in initData; both the right-button listener and refreshWorkShop use it.
     */
    private AccountDao mAccountDao = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.activity_tab_work, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        // initView must run first, because initData sets the adapter on the list view it finds.
        initView();
        initData();
        initReceiver();
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PubConstant.REFRESH_QIPAO);
        filter.addAction(PubConstant.REFRESH_WORKSHOP);
        getActivity().registerReceiver(receiver, filter);
    }

    private void initData() {
        mAccountDao = new AccountDao(getActivity());
        @SuppressWarnings("unchecked")
        List<Module> modules = (List<Module>) DataCache.getInstance().get("function_key");
        // Keeps only non-null modules with at least one function, and a missing cache entry leaves
        // the list empty. E.g. three cached modules with 2, 0 and 1 functions give a two-row list.
        mModuleList.clear();
        for (int i = 0; modules != null && i < modules.size(); i++) {
            Module module = modules.get(i);
            if (module != null && module.getModuleFuncs() != null
                    && module.getModuleFuncs().size() > 0) {
                mModuleList.add(module);
            }
        }

        mModuleAdapter = new ModuleAdapter(mModuleList, getActivity());
        mListView.setAdapter(mModuleAdapter);

    }

    private void initView() {
        mListView = (ListView) getActivity().findViewById(R.id.main_tab_work_list);
        bar = (ActionBar) getActivity().findViewById(R.id.work_actionbar);
        bar.setLeftGongOrVisibility(View.GONE);
        bar.setTitle(R.string.main_worksop);
        bar.setRightImage(R.drawable.ic_naviber_zengjia);
        bar.setRightTxt("");
        bar.setRightListenner(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty right text is the normal state and opens the app center. The "完成" text,
                // which setActionBarRightTxt can set, marks a state that this tap ends by
                // restoring the icon and clearing the text.
                if (bar.getRightTxt().toString().equals("")) {
                    String path = FilePathUtils.getDefaultUnzipFile() + "/app-center/index.html";
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("htmlPath", "file://" + path);
                    AppManager.getAppManager().startActivity(getActivity(), intent);
                } else if (bar.getRightTxt().equals("完成")) {
                    bar.setRightImage(R.drawable.ic_naviber_zengjia);
                    bar.setRightTxt("");
                    // The adapter is refreshed from the "function_key" cache entry right after
                    // findWorkModule runs.
                    mAccountDao.findWorkModule();
                    @SuppressWarnings("unchecked")
                    List<Module> modules = (List<Module>) DataCache.getInstance().get(
                            "function_key");
                    mModuleAdapter.refreshList(modules);
                }
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PubConstant.REFRESH_QIPAO.equals(action)) {
                mModuleAdapter.notifyDataSetChanged();
            } else if (PubConstant.REFRESH_WORKSHOP.equals(action)) {
                // A missing type extra becomes the empty string, so only an explicit "workspace"
                // type triggers a server refetch.
                String type = intent.hasExtra("type") ? intent.getStringExtra("type") : "";
                if (type.equals("workspace")) {
                    refreshWorkShop();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public static ActionBar getActionBar() {
        return bar;
    }

    public static void setActionBarRightTxt(String txt) {
        bar.setRightTxt(txt);
    }

    public static String getActionBarRightTxt() {
        return bar.getRightTxt();
    }

    /**
     * 刷新工作台
     */
    private void refreshWorkShop() {
        // Fetches the "modules" and "smodules" arrays and hands both to initFunction. On an error,
        // the message is parsed as JSON for its errorMessage field, and a parse failure is only
        // logged.
        RequestConfig.GetWorkFuncsInfo pubUrl = new RequestConfig.GetWorkFuncsInfo();
        RequestTask task;
        String newType = mAccountDao.findOldData("newType").toString().replaceAll("\\\\/", "/");
        task = new RequestTask(getActivity(), new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject jsonObject) {

                JSONArray moduleList = jsonObject.optJSONArray("modules");
                JSONArray sortList = jsonObject.optJSONArray("smodules");
                initFunction(moduleList, sortList);
            }

            @Override
            public void responseException(String errorMessage) {

                String error = "";
                try {
                    JSONObject jsonObject = new JSONObject(errorMessage);
                    error = jsonObject.optString("errorMessage");
                } catch (JSONException e) {
                    LogUtil.exception(e);
                }
            }
        }, false, "", "获取用户功能模块");
        task.execute(pubUrl);
    }

    /**
     * 功能module初始化
     * 
     * @param moduleInfos
     */
    protected void initFunction(final JSONArray moduleInfos, final JSONArray moduleSorts) {
        // Database work runs in doInBackground and the adapter refresh runs in onPostExecute on
        // the UI thread. All modules are first stored with init, then entries whose k1 equals
        // "add" in any case go through addModule, initSort applies the sort array, and
        // findWorkModule runs before the list reads "function_key". A null module array skips the
        // database and only re-reads the cache.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                if (moduleInfos != null) {
                    mAccountDao.init(moduleInfos);
                    int len = moduleInfos.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject object = moduleInfos.optJSONObject(i);
                        String mk = object.optString("k1");
                        if ("add".equalsIgnoreCase(mk)) {
                            mAccountDao.addModule(object);
                        }
                    }

                    mAccountDao.initSort(moduleSorts);

                    mAccountDao.findWorkModule();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                @SuppressWarnings("unchecked")
                List<Module> modules = (List<Module>) DataCache.getInstance().get(
                        "function_key");
                mModuleAdapter.refreshList(modules);
            }
        }.execute();
    }
}
