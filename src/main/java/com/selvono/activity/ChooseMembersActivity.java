/*
 * Lists the members cached under GROUP_MEMBERS, leaving out the "add" and "remove" placeholder
 * entries and the current user, and lets the user pick one. On OK it sends the group id, the
 * current user's name and id, and the chosen member's name and id through
 * IMMsgCenter.fixGroupUpdate. On success it sets the Group's creater to the chosen id and finishes
 * with RESULT_OK; on failure it stays open with a toast. Only the title depends on the
 * CHOOSE_GANAPATI type, and confirm sends the same request either way.
 */
package com.selvono.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.jomoo.imobile.R;

import com.selvono.adapter.ChooseMembersAdapter;
import com.selvono.adapter.ChooseMembersAdapter.ContactItem;
import com.selvono.data.DataCache;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.util.IMPubConstant;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 从群成员(DataCache "group_numbers", 由群信息页放入)中选择成员。
 * type 为 ChooseGanapati 时把群主转让给选中的一位成员, 成功后 RESULT_OK。
 */
public class ChooseMembersActivity extends BaseActivity {

	private List<ContactItem> datas = new ArrayList<ContactItem>();
	private ChooseMembersAdapter adapter;
	private String groupId;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_choose_members);
		groupId = getIntent().getStringExtra("group_id");

		// 去掉"添加"/"删除"占位项和自己
		String me = MsgSyncCenter.getInstance(ct).getHttpUser();
		List<User> members = (List<User>) DataCache.getInstance().get(IMPubConstant.GROUP_MEMBERS);
		// The cached list may be absent; the loop condition then leaves datas empty instead of
		// failing.
		for (int i = 0; members != null && i < members.size(); i++) {
			User u = members.get(i);
			if (!"add".equals(u.id) && !"remove".equals(u.id) && !u.id.equals(me)) {
				datas.add(new ContactItem(u, false));
			}
		}

		ActionBar bar = (ActionBar) findViewById(R.id.im_choose_members_bar);
		bar.setTitle(IMPubConstant.CHOOSE_GANAPATI.equals(getIntent().getStringExtra("type")) ? "转让群主" : "选择成员");
		bar.setRightTxt(R.string.ok);
		bar.setRightListenner(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});

		ListView lv = (ListView) findViewById(R.id.choose_members_lv_user);
		adapter = new ChooseMembersAdapter(ct, datas, true);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 群主只能有一位, 单选
				for (int i = 0; i < datas.size(); i++) {
					// Tapping a row unchecks every other row, so at most one item is checked at a
					// time.
					datas.get(i).isCheck = i == position;
				}
				adapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.choose_members_contact_progress).setVisibility(View.GONE);
	}

	private void confirm() {
		User chosen = null;
		// Keeps the last checked item, and the single-choice click handler allows only one.
		for (ContactItem item : datas) {
			if (item.isCheck) {
				chosen = item.user;
			}
		}
		if (chosen == null) {
			ToastUtil.showToast(ct, "请选择成员");
			return;
		}
		final String newMaster = chosen.id;
		final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, false);
		dlg.show();
		IMMsgCenter.fixGroupUpdate(ct, groupId, IMMsgCenter.userName, MsgSyncCenter.getInstance(ct).getHttpUser(),
				chosen.getName(), chosen.id, new MsgSyncCenter.RequstListener() {
					@Override
					public void success(JSONObject obj) {
						// The progress dialog is dismissed in both the success and failure
						// branches, so it never stays on screen after the reply.
						dlg.dismiss();
						Group g = GroupManager.getInstance(ct).getGroup(groupId);
						if (g != null) {
							// Updates the Group object returned by GroupManager, so later reads
							// see the new owner id without reloading.
							g.creater = newMaster;
						}
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void faild(JSONObject obj) {
						dlg.dismiss();
						ToastUtil.showToast(ct, "转让失败");
					}
				});
	}
}
