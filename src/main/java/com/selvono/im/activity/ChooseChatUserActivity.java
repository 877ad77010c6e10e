/*
 * Presents a share menu where the user picks who to talk to: one friend, one group, or the "pc"
 * entry, which targets the signed-in account's own id. The choice is reported to the callback
 * registered on AccessInstance. The friend and group pickers are started for a result.
 * onActivityResult turns their replies into callback(chatId, chatType), with type 0 for a person
 * and 2 for a group. The cancel button, a tap on the menu layout, and Back all go through
 * cancel(). Both callback and cancel finish the activity even when no callback is registered.
 */
package com.selvono.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import cn.jomoo.imobile.R;

import com.selvono.access.AccessInstance;
import com.selvono.activity.BaseActivity;
import com.selvono.msgsync.MsgSyncCenter;

import java.util.List;

/**
 * 选择会话对象
 */
public class ChooseChatUserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that tell onActivityResult which picker is answering.
     */
    private static final int CODE_FRIEND = 1;
    private static final int CODE_GROUP = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the system to dismiss a non-secure keyguard when this window is shown, so the share
        // menu is reachable right away.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.include_share);
        findViewById(R.id.llayout_share_menu).setOnClickListener(this);
        findViewById(R.id.llayout_friend).setOnClickListener(this);
        findViewById(R.id.llayout_group).setOnClickListener(this);
        findViewById(R.id.llayout_pc).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
            case R.id.llayout_share_menu:
                cancel();
                break;
            case R.id.llayout_friend:// 好友
                Intent it = new Intent(ct, AddressBookActivity.class);
                // Limits the address book to a single pick; onActivityResult reads only index 0 of
                // the returned "users" list.
                it.putExtra("maxValue", 1);
                it.putExtra("selectModel", true);
                startActivityForResult(it, CODE_FRIEND);
                break;
            case R.id.llayout_group:// 群
                Intent itSelectGroup = new Intent(ct, DiscussionGroupListActivity.class);
                itSelectGroup.putExtra("selectMode", true);
                // Marks the group list as a picker, so it answers with a "groupId" extra instead
                // of opening a chat.
                itSelectGroup.putExtra("type", 2);
                startActivityForResult(itSelectGroup, CODE_GROUP);
                break;
            case R.id.llayout_pc:// pc
                // The pc target is the logged-in account id from MsgSyncCenter, sent with chat
                // type 0 like a friend.
                callback(MsgSyncCenter.getInstance(ct).getHttpUser(), 0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns no OK result, so the menu stays open and no callback fires.
        if (RESULT_OK == resultCode) {
            if (CODE_FRIEND == requestCode) {
                List<String> list = data.getStringArrayListExtra("users");
                callback(list.get(0), 0);
            } else if (CODE_GROUP == requestCode) {
                callback(data.getStringExtra("groupId"), 2);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true) after notifying cancel, so the default back handling
        // does not run as well.
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                cancel();
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * chatType is 0 for a user id and 2 for a group id, matching what onClick and onActivityResult
     * pass in.
     */
    private void callback(String chatId, int chatType) {
        AccessInstance.ChooseChatUserCallBack cb = AccessInstance.getInstance(ct).getChooseChatUserCallBack();
        if (cb != null) {
            cb.result(chatId, chatType);
        }
        finish();
    }

    private void cancel() {
        AccessInstance.ChooseChatUserCallBack cb = AccessInstance.getInstance(ct).getChooseChatUserCallBack();
        if (cb != null) {
            cb.cancel();
        }
        finish();
    }
}
