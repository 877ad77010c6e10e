/*
 * Drives the settings tab: it inflates its layout, then in onActivityCreated looks up views
 * through the hosting activity, wires the skin, update and exit rows to onClick, and labels the
 * version. A new-version marker is shown either from a cached update_url at start or when a
 * SHOW_UPDATA_SOFT broadcast arrives. checkUpdate is the sender of that broadcast: on a response
 * carrying a url it broadcasts, caches url, vf and remark, and opens the update dialog. The
 * receiver is registered on the activity in onActivityCreated and unregistered from it in
 * onDestroy, so the two calls must stay paired.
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
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.RequestConfig;
import com.selvono.activity.LoginUIActivity;
import com.selvono.data.DataCache;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;

import org.json.JSONObject;

public class SettingFragment extends Fragment implements View.OnClickListener{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_tab_setting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through getActivity() rather than the fragment's own view, so every id
        // used here must be reachable from the activity's view hierarchy.
        ActionBar actionBar = (ActionBar)getActivity().findViewById(R.id.set_actionbar);
        actionBar.setLeftGongOrVisibility(View.GONE);
        actionBar.setTitle("设置");
        getActivity().findViewById(R.id.llayout_skin).setOnClickListener(this);
        getActivity().findViewById(R.id.llayout_update).setOnClickListener(this);
        getActivity().findViewById(R.id.tv_exit).setOnClickListener(this);
        // For example, a soft version of 1.2 on a "test" build gives the label "v 1.2_test"; any
        // other build type gives "v 1.2".
        String vStr = "v " + Util.getSoftVersion();
        if (PubConstant.BUILD_VERSION_TYPE.equals("test"))
            vStr += "_test";
        ((TextView)getActivity().findViewById(R.id.tv_version)).setText(vStr);
        // The marker shows for any cached value other than the empty string, and a null from the
        // cache also passes this test.
        if (!"".equals(DataCache.getInstance().get("update_url"))) {
            getActivity().findViewById(R.id.new_iv).setVisibility(View.VISIBLE);
        }
        // Registration comes after the views are wired, so a broadcast can only arrive once the
        // marker view has been looked up.
        initReceiver();
    }

    /**
     *  注册新版本提示广播
     */
    private void initReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(PubConstant.SHOW_UPDATA_SOFT);
        // Registered on the activity, not the fragment, so onDestroy must unregister it from the
        // same activity.
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Created when the fragment is constructed, so the same instance is available to both
     * initReceiver and onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PubConstant.SHOW_UPDATA_SOFT.equals(action)) {
                getActivity().findViewById(R.id.new_iv).setVisibility(View.VISIBLE);
            }
        }

    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration in initReceiver; onActivityCreated and onDestroy must keep
        // running once each for this to balance.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        // Clicks on ids other than these three are ignored.
        switch (v.getId()){
            case R.id.llayout_skin:
                startActivity(new Intent(getActivity(), LoginUIActivity.class));
                break;
            case R.id.llayout_update:
                checkUpdate();
                break;
            case R.id.tv_exit:
                Util.showLogOutDialog(getActivity(), false);
                break;
        }
    }

    /**
     * 检测时候有更新
     */
    private void checkUpdate(){
        final RequestConfig.CheckUpdate params = new RequestConfig.CheckUpdate();
        new RequestTask(getActivity(), new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject jsonObject) {
                // optString gives an empty string, not null, when url is absent; Util.isNull
                // decides whether that means no new version.
                String url = jsonObject.optString("url");
                if (Util.isNull(url)){//为空的话证明当前无新版本
                    ToastUtil.showToast(getActivity(), R.string.setting_the_new_version);
                } else {//不为空表示有，更新
                    // The broadcast goes out before vf is parsed, so the marker appears even if
                    // the parse below fails.
                    getActivity().sendBroadcast(new Intent(PubConstant.SHOW_UPDATA_SOFT));
                    try {
                        // A missing or non-numeric vf throws here before anything is cached, so
                        // the catch below leaves the cache untouched and no dialog is shown.
                        int flag = Integer.parseInt(jsonObject.optString("vf"));
                        DataCache.getInstance().put("update_url", url);
                        // The parsed flag is stored back as text, for example 3 becomes "3".
                        DataCache.getInstance().put("update_vf", "" + flag);
                        DataCache.getInstance().put("update_remark", jsonObject.optString("remark"));
                        Util.showUpdateDialog(getActivity(), url, getString(R.string.soft_update_prompt), getString(R.string.exit_prompt_title), flag, false);
                    } catch (Exception e) {
                        LogUtil.exception(e);
                    }
                }
            }

            @Override
            public void responseException(String errorMessage) {
                // The server or transport error text is appended to a fixed prefix and shown as a
                // toast.
                ToastUtil.showToast(getActivity(), "版本更新接口错误信息：" + errorMessage);
            }
        }, true, null, "检测版本更新update").execute(params);
    }
}
