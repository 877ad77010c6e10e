/*
 * Lists the groups held by GroupManager and filters them by name as the user types. Tapping a
 * group opens its chat, or in select mode returns its id as "groupId". The full list lives in
 * groups, which the broadcast receiver reloads from GroupManager. Search results go to a separate
 * list view whose adapter is rebuilt on every keystroke. Outside select mode, the add button opens
 * the address book for at least two users. onActivityResult then creates a group from the returned
 * ids through buildGroup, asking for confirmation first if only one id came back.
 */
package com.selvono.im.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.jomoo.imobile.R;

import com.selvono.activity.BaseActivity;
import com.selvono.im.adapter.GroupListAdapter;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;
import com.selvono.widget.AlertDialogEx;
import com.selvono.widget.ClearEditText;
import com.selvono.widget.ProgressDialog;
import com.selvono.widget.ProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 群组列表
 */
public class DiscussionGroupListActivity extends BaseActivity implements View.OnClickListener {

    private ListView mListView;
    private List<Group> groups;
    private GroupListAdapter mGroupAdapter;
    private ClearEditText mClearEditText;
    private ListView lvSearch;
    private ImageView ivSearchBg;
    private ProgressView progress;
    private boolean selectMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kim_activity_discussion_group);
        // Select mode comes from the "selectMode" extra. It hides the add button and turns taps
        // into a returned result.
        selectMode = getIntent().getBooleanExtra("selectMode", false);
        initView();
        initListData();
        initReceiver();
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(IMPubConstant.ACTION_UPDATE_GROUPS);
        filter.addAction(IMPubConstant.ACTION_EXIT_GROUP);
        // Both actions reload groups from GroupManager; the receiver is unregistered in onDestroy.
        // These broadcasts are internal to the app.
        Util.registerAppReceiver(this, receiver, filter);
    }

    private void initListData() {
        groups = new ArrayList<Group>();
        // The groups are copied into a local list, so the receiver can clear and refill what the
        // adapter shows without altering the list GroupManager returned.
        groups.addAll(GroupManager.getInstance(ct).getGroups());

        mGroupAdapter = new GroupListAdapter(ct, groups);
        mListView.setAdapter(mGroupAdapter);
        mListView.setOnItemClickListener(new ItemClick());
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.im_discussion_group_listview);
        ActionBar bar = (ActionBar) findViewById(R.id.im_actionbar);
        bar.setTitle(R.string.discussion_group);
        bar.setRightImage(R.drawable.ic_xx_nav_add);
        bar.setRightListenner(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent it = new Intent(ct, AddressBookActivity.class);
                it.putExtra("selectModel", true);
                // Asks the address book for at least two users, since the current user is added to
                // the group name separately in buildGroup.
                it.putExtra("minValue", 2);
                startActivityForResult(it, 0);
            }
        });
        if (selectMode) {
            bar.setRightGongOrVisibility(View.GONE);
        }
        mClearEditText = (ClearEditText) findViewById(R.id.im_contact_filter_edit);
        mClearEditText.setOnClickListener(this);
        mClearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both the query and each group name are lowercased in matchDatas, so matching
                // ignores case.
                matchDatas(s.toString().toLowerCase());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        ivSearchBg = (ImageView) findViewById(R.id.msg_iv_search_bg);
        ivSearchBg.setOnClickListener(this);

        lvSearch = (ListView) findViewById(R.id.im_discussion_group_listview_result);
        progress = (ProgressView) findViewById(R.id.discussion_group_list_progress);
    }

    private void matchDatas(String filterStr) {
        // An empty filter hides the result list. The adapter is still rebuilt, and with an empty
        // query it would hold every group, because every name contains "".
        if (filterStr.length() == 0) {
            lvSearch.setVisibility(View.GONE);
        } else {
            lvSearch.setVisibility(View.VISIBLE);
        }
        List<Group> list = new ArrayList<>();
        for (Group g : groups) {
            if (g.name.toLowerCase().contains(filterStr)) {
                list.add(g);
            }
        }
        // Result rows get the same ItemClick as the main list, so a search hit behaves exactly
        // like a normal row.
        lvSearch.setAdapter(new GroupListAdapter(ct, list));
        lvSearch.setOnItemClickListener(new ItemClick());
    }

    @Override
    public void onClick(View v) {
        if (R.id.im_contact_filter_edit == v.getId()) {
            mClearEditText.setCursorVisible(true);
            // Showing the overlay image while editing lets a tap on it dismiss the search: it
            // hides itself and the keyboard.
            ivSearchBg.setVisibility(View.VISIBLE);
        } else if (R.id.msg_iv_search_bg == v.getId()) {
            ivSearchBg.setVisibility(View.GONE);
            hideInput();
        }
    }

    private class ItemClick implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The group is read from the clicked list's own adapter, so one listener class serves
            // both the main list and the search results.
            Group group = (Group) parent.getItemAtPosition(position);
            if (selectMode) {
                Intent it = new Intent();
                it.putExtra("groupId", group.id);
                setResult(RESULT_OK, it);
                finish();
                return;
            }
            Intent intent = new Intent(ct, ChatActivity.class);
            intent.putExtra("id", group.id);
            intent.putExtra("type", group.type);
            // CLEAR_TOP makes an existing ChatActivity in the task come forward with the
            // activities above it removed, instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both actions do the same full reload from GroupManager, so an exit or an update
            // shows up without rebuilding the adapter.
            if (IMPubConstant.ACTION_UPDATE_GROUPS.equals(action)) {
                groups.clear();
                groups.addAll(GroupManager.getInstance(ct).getGroups());
                mGroupAdapter.notifyDataSetChanged();
            } else if (IMPubConstant.ACTION_EXIT_GROUP.equals(action)) {
                groups.clear();
                groups.addAll(GroupManager.getInstance(ct).getGroups());
                mGroupAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RESULT_OK == resultCode) {
            final List<String> list = data.getStringArrayListExtra("users");
            // A missing "users" list ends handling quietly, with no dialog and no group created.
            if (list == null) {
                return;
            }
            // A single returned member triggers a confirmation dialog, and building goes ahead
            // only on the positive button.
            if (list.size() == 1) {
                new AlertDialogEx.Builder(ct).setTitle(R.string.exit_prompt_title).setMessage(R.string.txt_just_one_member).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        buildGroup(list);
                    }
                }).show();
            } else {
                buildGroup(list);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void buildGroup(List<String> list) {
        StringBuffer buffer = new StringBuffer();
        // The name starts with the current user's name, followed by each member's name joined by
        // commas. Example: members A and B give userName,A,B. With more than three members, only
        // the first three are named, followed by a suffix.
        buffer.append(IMMsgCenter.userName);
        UserManager manager = UserManager.getInstance(ct);
        for (String id : list) {
            User user = manager.getUserById(id);
            buffer.append("," + user.getName());
        }
        String groupName = buffer.toString();
        if (list.size() > 3) {
            groupName = IMMsgCenter.userName + "," + manager.getUserById(list.get(0)).getName() + "," + manager.getUserById(list.get(1)).getName() + "," + manager.getUserById(list.get(2)).getName() + "...等";
        }
        // The dialog is shown before the request and dismissed in both the success and failure
        // callbacks.
        final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, false);
        dlg.show();
        List<User> members = new ArrayList<>();
        for (String id : list) {
            members.add(UserManager.getInstance(ct).getUserById(id));
        }
        IMMsgCenter.createGroup(ct, groupName, members, new MsgSyncCenter.RequstListener() {
            @Override
            public void success(JSONObject result) {
                Intent intent = new Intent(ct, ChatActivity.class);
                // On success, the "result" field is used as the new group's id. The chat opens as
                // type 2, the same type ChooseChatUserActivity uses for groups.
                intent.putExtra("id", result.optString("result", ""));
                intent.putExtra("type", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dlg.dismiss();
            }

            @Override
            public void faild(JSONObject result) {
                dlg.dismiss();
                // On failure, the raw JSON response is shown as the toast text.
                Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
