/*
 * Browses an organisation tree one department at a time. Each level is loaded from the server,
 * listing sub-departments first and then employees; in select mode, tapped employees collect in a
 * horizontal strip and are returned as a "users" id list. curPos holds the department on screen.
 * listHisPos is a stack, newest at index 0, of parent levels with their scroll positions; drilling
 * down pushes onto it and goBack pops it. mapExclude hides ids from the list, mapAdded marks ids
 * as checked, and mDiscussionUsers is the ordered selection that feeds both the strip and the
 * result. onCreate fills these maps before initData issues the first request.
 */
package com.selvono.im.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.jomoo.imobile.R;

import com.selvono.RequestConfig;
import com.selvono.activity.BaseActivity;
import com.selvono.activity.DefaultFragmentActivity;
import com.selvono.activity.fragment.EmpInfoFragment;
import com.selvono.im.adapter.AddMemberGalleryAdapter;
import com.selvono.im.adapter.CompanyAdapter;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.utils.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.LogUtil;
import com.selvono.widget.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyActivity extends BaseActivity implements View.OnClickListener {

    private ListView lvDept;
    private ActionBar mActionBar;

    private List<CompanyAdapter.ContactItem> listData;
    private CompanyAdapter adapter;

    /**
     * Department now shown. Its pos and y are the row index and top offset to restore on display;
     * a freshly made level has 0 and 0, so it opens at the top.
     */
    private ItemPos curPos;
    /**
     * Parents waiting for goBack. Each entry keeps the scroll position saved when the user
     * descended from it.
     */
    private List<ItemPos> listHisPos;

    /**
     * Root department id from the "id" extra. goBack compares curPos against it to choose between
     * finishing and popping a level.
     */
    private String topId;
    private String TOP_NAME;

    private boolean selectModel;

    private GridView mGridView;
    private AddMemberGalleryAdapter mAddMemberGalleryAdapter;
    private Button mOkBt;
    private LinearLayout mSelectLayout;
    private HorizontalScrollView mHorizontalScrollView;

    /**
     * Selection in the order picked, seeded from "addedList". It drives the strip width, the OK
     * count and the returned ids.
     */
    private List<User> mDiscussionUsers = new ArrayList<User>();
    /**
     * Used as a set: only keys matter and values are always empty. Rows whose user id is a key are
     * never listed.
     */
    private Map<String, String> mapExclude = new HashMap<String, String>();
    private Map<String, String> mapAdded = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kim_activity_company);
        selectModel = getIntent().getBooleanExtra("selectModel", false);
        List<String> list = getIntent().getStringArrayListExtra("excludeList");
        for (int i = 0; list != null && i < list.size(); i++) {
            mapExclude.put(list.get(i), "");
        }
        // The current account is always excluded, so the user cannot pick themselves.
        mapExclude.put(MsgSyncCenter.getInstance(ct).getHttpUser(), "");

        list = getIntent().getStringArrayListExtra("addedList");
        for (int i = 0; list != null && i < list.size(); i++) {
            mapAdded.put(list.get(i), "");
            // Preset members are resolved through UserManager so the strip can show them before
            // any department loads.
            mDiscussionUsers.add(UserManager.getInstance(ct).getUserById(list.get(i)));
        }
        // initView must run first because initData uses lvDept and mActionBar. initData must
        // precede initGridView, because refreshScroll notifies the list adapter that initData
        // creates.
        initView();
        initData();
        initGridView();
    }

    @Override
    protected void onResume() {
        // Both adapters are re-notified on every resume, so the list and strip redraw from their
        // current backing lists.
        adapter.notifyDataSetChanged();
        mAddMemberGalleryAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private void initView() {
        this.lvDept = (ListView) findViewById(R.id.section_listview);
        mActionBar = (ActionBar) findViewById(R.id.company_actionbar);
        mActionBar.setLeftListenner(this);
    }

    private void initGridView() {
        this.mSelectLayout = (LinearLayout) findViewById(R.id.images_layout);
        this.mOkBt = (Button) findViewById(R.id.create_group_confirm);
        this.mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.discussion_h_scrollview);
        this.mGridView = (GridView) findViewById(R.id.discussion_group_gridview);

        mAddMemberGalleryAdapter = new AddMemberGalleryAdapter(ct, mDiscussionUsers);
        mGridView.setAdapter(mAddMemberGalleryAdapter);
        refreshScroll();
        mOkBt.setOnClickListener(this);
    }

    private void refreshScroll() {
        int len = mDiscussionUsers.size();
        // The grid is 55dp wide per selected user, with one column each, which keeps it to a
        // single row inside the scroll view. Example: 3 users gives a 165dp-wide grid with 3
        // columns.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Util.dip2px(ct, 55f) * len, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.mGridView.setLayoutParams(params);
        this.mGridView.setNumColumns(len);
        this.adapter.notifyDataSetChanged();
        this.mAddMemberGalleryAdapter.refreshList(mDiscussionUsers);
        // The strip is hidden with no selection and shown with any selected user.
        if (len == 0) {
            this.mSelectLayout.setVisibility(View.GONE);
        } else {
            this.mSelectLayout.setVisibility(View.VISIBLE);
            mOkBt.setText(getResources().getString(R.string.ok) + "(" + len + ")");
            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    mHorizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            });
        }
    }

    private void initData() {
        // If there is no "id" extra, topId is null, and goBack finishes straight away instead of
        // walking up levels.
        topId = getIntent().getStringExtra("id");
        listHisPos = new ArrayList<>();
        curPos = new ItemPos();
        curPos.id = topId;
        curPos.name = getIntent().getStringExtra("name");
        mActionBar.setTitle(curPos.name);

        listData = new ArrayList<CompanyAdapter.ContactItem>();
        adapter = new CompanyAdapter(this, listData, selectModel);
        lvDept.setAdapter(adapter);

        lvDept.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @SuppressLint("NewApi")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CompanyAdapter.ContactItem item = (CompanyAdapter.ContactItem) lvDept.getItemAtPosition(position);
                // type 1 is a department: descend into it
                if (item.user.type == 1) {
                    // The old curPos is pushed first, then its pos and y are recorded. This still
                    // works because the stack holds the same object, and getNetDepartment restores
                    // these values when goBack pops it.
                    listHisPos.add(0, curPos);
                    curPos.pos = position;
                    try {
                        // getView's getY needs a newer API level, hence the lint suppression. If
                        // it fails, the error is logged and y keeps its earlier value.
                        curPos.y = view.getY();
                    } catch (Exception e) {
                        LogUtil.exception(e);
                    }
                    curPos = new ItemPos();
                    curPos.id = item.user.id;
                    curPos.name = item.user.getName();
                    getNetDepartment();
                    return;
                }
                if (selectModel) {
                    // With maxValue 1, the tapped user is added and returned at once through
                    // callback, without toggling a check mark.
                    if (1 == getIntent().getIntExtra("maxValue", Integer.MAX_VALUE)) {
                        mDiscussionUsers.add(item.user);
                        callback();
                        return;
                    }
                    // A row is not checked past "maxValue" users.
                    int max = getIntent().getIntExtra("maxValue", Integer.MAX_VALUE);
                    // Example: with maxValue 3 and three users chosen, tapping an unchecked row
                    // only shows the toast, while unchecking a row is still allowed.
                    if (!item.isCheck && mDiscussionUsers.size() >= max) {
                        Toast.makeText(ct, "最多选择" + max + "位成员", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The list and mapAdded are changed together, because getNetDepartment
                    // rebuilds check marks from mapAdded when a level is reloaded.
                    item.isCheck = !item.isCheck;
                    if (item.isCheck) {
                        mDiscussionUsers.add(item.user);
                        mapAdded.put(item.user.id, "");
                    } else {
                        mDiscussionUsers.remove(item.user);
                        mapAdded.remove(item.user.id);
                    }
                    refreshScroll();
                    return;
                }
                // Outside select mode, tapping an employee opens their details in EmpInfoFragment.
                Intent it = new Intent(ct, DefaultFragmentActivity.class);
                it.putExtra("fragment", EmpInfoFragment.class.getName());
                it.putExtra("id", item.user.id);
                ct.startActivity(it);
            }
        });
        getNetDepartment();
    }

    private void getNetDepartment() {
        RequestConfig.LoadDepartment params = new RequestConfig.LoadDepartment();
        // The department id is appended to the base URL of the load-department request.
        params.url = params.url + curPos.id;
        new RequestTask(ct, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                listData.clear();
                List<User> listDept = new ArrayList<User>();
                // Entries under "org" become department rows (type 1) with only an id and name. A
                // null entry ends this loop early.
                JSONArray array = result.optJSONArray("org");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject jo = array.optJSONObject(i);
                    if (jo == null) {
                        break;
                    }
                    String id = jo.optString("id", "");
                    String name = jo.optString("name", "");
                    listDept.add(new User(id, name, 1, ""));
                }

                array = result.optJSONArray("emp");
                List<User> listEmp = new ArrayList<User>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject empInfo = array.optJSONObject(i);
                    if (empInfo != null) {
                        // Each employee is taken from UserManager's cache, overwritten with the
                        // server fields, and saved back, so later lookups by id see fresh data.
                        User emp = UserManager.getInstance(ct).getUserById(empInfo.optString("id"));
                        emp.setName(empInfo.optString("userName", "").trim());
                        emp.code = empInfo.optString("loginName");
                        emp.mail = empInfo.optString("email");
                        emp.imgUrl = empInfo.optString("imageAddress");
                        emp.phone = empInfo.optString("phone");
                        emp.telPhone = empInfo.optString("telephone");
                        UserManager.getInstance(ct).saveUser(emp);
                        listEmp.add(emp);
                    }
                }

                // Employees are sorted by User's natural order. Departments keep server order and
                // always come before employees.
                Collections.sort(listEmp);
                listDept.addAll(listEmp);
                mActionBar.setTitle(curPos.name);

                listData.clear();
                for (User user : listDept) {
                    // Excluded ids are dropped here, after loading. Each kept row starts checked
                    // only if its id is in mapAdded.
                    if (mapExclude.containsKey(user.id)) {
                        continue;
                    }
                    listData.add(new CompanyAdapter.ContactItem(user, mapAdded.containsKey(user.id)));
                }
                adapter.notifyDataSetChanged();
                // Restores the scroll saved in curPos. After goBack, that is the row and pixel
                // offset the user had when they drilled in.
                lvDept.setSelectionFromTop(curPos.pos, (int) curPos.y);
            }

            @Override
            public void responseException(String cause) {}
        }, true, null, "").execute((PubURL) params);
    }

    private void goBack() {
        // At the root, select mode returns the current selection without the minValue check or the
        // "finish" extra that callback adds. Deeper levels pop one parent and reload it.
        if (topId == null) {
            finish();
        } else {
            if (topId.equals(curPos.id)) {
                if (selectModel) {
                    Intent it = new Intent();
                    ArrayList<String> list = new ArrayList<>();
                    for (User user : mDiscussionUsers) {
                        list.add(user.id);
                    }
                    it.putStringArrayListExtra("users", list);
                    setResult(RESULT_OK, it);
                }
                finish();
            } else {
                curPos = listHisPos.remove(0);
                getNetDepartment();
            }
        }
    }

    /**
     * Navigation entry: id and name of a department, plus pos (first visible row) and y (its top
     * offset in pixels) for restoring scroll.
     */
    class ItemPos {
        String id, name;
        int pos;
        float y;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.actionbar_btn_back) {
            goBack();
        } else if (R.id.create_group_confirm == v.getId()) {
            callback();
        }
    }

    private void callback() {
        // minValue defaults to 1. Example: with minValue 2 and one user chosen, the toast shows
        // and the screen stays open. Otherwise the ids are returned with "finish" set to true.
        int count = getIntent().getIntExtra("minValue", 1);
        if (mDiscussionUsers.size() < count) {
            Toast.makeText(ct, String.format(getString(R.string.txt_at_least_member), count), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent it = new Intent();
        ArrayList<String> list = new ArrayList<>();
        for (User user : mDiscussionUsers) {
            list.add(user.id);
        }
        it.putStringArrayListExtra("users", list);
        it.putExtra("finish", true);
        setResult(RESULT_OK, it);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
            // Back walks up one department, or leaves at the root, through goBack instead of the
            // default finish.
            case KeyEvent.KEYCODE_BACK:
                goBack();
                ret = false;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }
}
