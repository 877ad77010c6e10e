/*
 * Shows the details screen for a one-to-one chat or a group chat, chosen by the "id" and "type"
 * intent extras: type 0 is a single user, and any other type is a group looked up in GroupManager.
 * Only type 2 allows renaming and owner transfer. onCreate must call initView first because it
 * sets mUser, which initGirdView and initMsgSwitch read. mUsers is the list shared with the grid
 * adapter; server callbacks and onActivityResult change it and then call notifyDataSetChanged.
 * Taps on grid cells and rows lead to adding or removing members, clearing history, leaving the
 * group, renaming it and transferring ownership.
 */
package com.selvono.im.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jomoo.imobile.R;

import com.selvono.activity.BaseActivity;
import com.selvono.activity.ChooseMembersActivity;
import com.selvono.activity.DefaultFragmentActivity;
import com.selvono.activity.InputActivity;
import com.selvono.activity.fragment.EmpInfoFragment;
import com.selvono.data.DataCache;
import com.selvono.im.adapter.GroupInfoMemberAdapter;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.manager.RemoveMemberLisner;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.utils.Util;
import com.selvono.im.widget.SwitchButton;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.AlertDialogEx;
import com.selvono.widget.MGirdView;
import com.selvono.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupInfoActivity extends BaseActivity implements View.OnClickListener {

	private MGirdView mGridView;
	private TextView mTxtPhone, mTxtTelePhone, mTxtEmail, mTxtChatName;
	private GroupInfoMemberAdapter mAdapter;
	private Button base_exit;
	/**
	 * Flipped each time the "remove" cell is tapped, and the new value is passed to the adapter to
	 * show or hide delete marks.
	 */
	private boolean showDel = false;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the returning screens apart
	 * by these values.
	 */
	private static final int CODE_MEMBER = 0x00;
	private static final int CODE_NAME = 0x01;

	private static final int CODE_CHOOSEMEMBERS = 0x03;
	/**
	 * Holds real members followed by placeholder entries whose id is "add" or "remove". The grid
	 * click handler and the owner checks treat these placeholders as ordinary list entries, so
	 * they count toward the size thresholds.
	 */
	private List<User> mUsers = new ArrayList<>();

	private RelativeLayout groupManage;
	private User mUser;
	/**
	 * Id of the member whose "job" is "1". It stays null until members load, and
	 * String.equals(null) is false, so every owner-only check fails before then.
	 */
	private String groupMan_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_group_info);

		initView();
		initGirdView();
		initMsgSwitch();

	}

    @Override
    protected void onResume() {
        // Refreshes the grid each time the activity comes back to the front, before the base class
        // resumes.
        mAdapter.notifyDataSetChanged();
        super.onResume();
    }

	private void initView() {
		ActionBar bar = (ActionBar) findViewById(R.id.im_actionbar);
		bar.setTitle(R.string.group_chat_details_txt);

		mGridView = (MGirdView) findViewById(R.id.group_chat_gridview);

		mTxtPhone = (TextView) findViewById(R.id.group_chat_user_phone);
		mTxtTelePhone = (TextView) findViewById(R.id.group_chat_user_telephone);
		mTxtEmail = (TextView) findViewById(R.id.group_chat_user_email);

		groupManage = (RelativeLayout) findViewById(R.id.group_chat_manage_relalayout);
		groupManage.setOnClickListener(this);
		mTxtPhone.setOnClickListener(this);
		mTxtTelePhone.setOnClickListener(this);
		mTxtEmail.setOnClickListener(this);

		mTxtChatName = (TextView) findViewById(R.id.group_chat_name);

		findViewById(R.id.emptyMsg).setOnClickListener(this);

		base_exit = (Button) findViewById(R.id.base_exit);
		base_exit.setOnClickListener(this);

		RelativeLayout chatThemeRelayout=(RelativeLayout) findViewById(R.id.group_chat_name_relalayout);

		findViewById(R.id.group_chat_name).setOnClickListener(this);

		// For a group, a User stands in for the group, named from the cached Group or given a
		// placeholder name if the group is not cached; type 0 loads the real user.
		String id = this.getIntent().getStringExtra("id");
		int type = this.getIntent().getIntExtra("type", 0);
		if (type != 0){
			Group g = GroupManager.getInstance(ct).getGroup(id);
			mUser = new User(id, g != null?g.name:"????", type, "");
		}else {
			mUser = UserManager.getInstance(this).getUserById(id);
		}

		// Type 0 hides all group sections and the exit button. Groups show their name; type 1
		// hides the exit button, while type 2 keeps it with its own label.
		if (mUser.type == 0) {
			findViewById(R.id.group_chat_name_view).setVisibility(View.GONE);
			findViewById(R.id.group_chat_user_info).setVisibility(View.GONE);
			chatThemeRelayout.setVisibility(View.GONE);
			base_exit.setVisibility(View.GONE);
		} else {
			mTxtChatName.setText(mUser.getName());
			findViewById(R.id.group_chat_user_info).setVisibility(View.GONE);
			if (mUser.type == 1) {
				base_exit.setVisibility(View.GONE);
				base_exit.setText(getResources().getString(R.string.exit_group_chat));
			}else {
				base_exit.setText(getResources().getString(R.string.txt_exit_groupchat));
			}
		}

	}

	private void loadGroupInfo(){
		IMMsgCenter.loadGroupInfo(ct, mUser.id, new MsgSyncCenter.RequstListener() {


			@Override
			public void success(JSONObject obj) {


			}

			@Override
			public void faild(JSONObject obj) {

			}
		});
	}

	/**
	 * Fetches the member list and refreshes each cached User with the server name and image,
	 * keeping the cached image when none is sent. The dialog is dismissed in both callbacks.
	 */
	private void loadGroupMembers(){
		final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, true);
		dlg.show();
		IMMsgCenter.getGroupMembers(ct, mUser.id, new MsgSyncCenter.RequstListener() {
			@Override
			public void success(JSONObject obj) {
				JSONArray arr = obj.optJSONArray("list");
				User creater = null;
				List<User>list = new ArrayList<>();
				for(int i =0; arr!=null &&i < arr.length(); i++){
					JSONObject emp = arr.optJSONObject(i);
					if (emp != null){
						User user = UserManager.getInstance(ct).getUserById(emp.optString("id", ""));
						user.setName(emp.optString("name", ""));
						user.imgUrl = emp.optString("image_address", user.imgUrl);
						UserManager.getInstance(ct).saveUser(user);

						// A missing "job" defaults to "2", so the entry is treated as an ordinary
						// member; the "1" entry is held back and put first.
						if ("1".equals(emp.optString("job","2"))){
							groupMan_id = user.id;
							mAdapter.showGanapatiView(groupMan_id);
							creater = user;
						}else {
							list.add(user);
						}
						// Placeholders are appended to mUsers only when the current user is the
						// owner. Type 1 adds "add" here, while type 2 already got it in
						// initGirdView.
						if ("1".equals(emp.optString("job","2"))&&user.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())){
							if(mUser.type == 1) {
								mUsers.add(new User("add", "", 0, ""));
							}
							mUsers.add(new User("remove", "", 0, ""));
						}

					}
				}
				if (creater != null){
					list.add(0, creater);
				}
				// Members are inserted at index 0 so the placeholders stay last. Example, type 2
				// with owner B as the current user and members A and C: mUsers goes [add] → [add,
				// remove] → [B, A, C, add, remove].
				mUsers.addAll(0, list);
				DataCache.getInstance().put(IMPubConstant.GROUP_MEMBERS, mUsers);

				mAdapter.notifyDataSetChanged();

				// The manage row needs type 2, the current user as owner and more than 3 entries;
				// placeholders count, so the example list of size 5 shows it.
				if (mUser.type == 2&&MsgSyncCenter.getInstance(ct).getHttpUser().equals(groupMan_id) && mUsers.size() > 3) {
					groupManage.setVisibility(View.VISIBLE);
				} else {
					groupManage.setVisibility(View.GONE);
				}
				dlg.dismiss();
			}

			@Override
			public void faild(JSONObject obj) {
				ToastUtil.showToast(ct, obj.toString());
				dlg.dismiss();
			}
		});
	}

	/**
	 * Builds a fresh list and a fresh adapter, so calling this again reloads the screen from
	 * scratch; the listener reads the mUsers field at the time of the call.
	 */
	private void initGirdView() {
		mUsers = new ArrayList<User>();
		mAdapter = new GroupInfoMemberAdapter(GroupInfoActivity.this, mUsers, new RemoveMemberLisner() {
			@Override
			public void removeId(int id) {
				final User user = mUsers.get(id);
				List<User> list = new ArrayList<>();
				list.add(user);
				Group g = GroupManager.getInstance(ct).getGroup(mUser.id);

				final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, true);
				dlg.show();
				MsgSyncCenter.RequstListener l = new MsgSyncCenter.RequstListener() {
					@Override
					public void success(JSONObject obj) {
						dlg.dismiss();
						mUsers.remove(user);
						mAdapter.notifyDataSetChanged();
						if (mUsers.size() <= 3) {
							groupManage.setVisibility(View.GONE);
						}
					}

					@Override
					public void faild(JSONObject obj) {
						dlg.dismiss();
						Toast.makeText(ct, obj.toString(), Toast.LENGTH_SHORT).show();
					}
				};
				if (mUser.type == 1){
					IMMsgCenter.kickFixGroupMembers(ct, g, list, l);
				}else {
					IMMsgCenter.kickGroupMembers(ct, g, list, l);
				}
			}
		});

		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				// An "add" cell opens the address book in select mode, excluding every current id.
				// A "remove" cell toggles delete mode. Any other cell opens that member's profile,
				// except the current user's own.
				User user = mUsers.get(index);
				if ("add".equals(user.id)) {
					ArrayList<String> list = new ArrayList<>();
					for (User u : mUsers) {
						list.add(u.id);
					}

					Intent it = new Intent(ct, AddressBookActivity.class);
					it.putExtra("selectModel", true);
					it.putStringArrayListExtra("excludeList", list);
					startActivityForResult(it, CODE_MEMBER);
				} else if("remove".equals(user.id)){
					showDel = !showDel;
					mAdapter.showDeleteView(showDel);
				} else {
					if (!user.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())){
						Intent it = new Intent(ct, DefaultFragmentActivity.class);
						it.putExtra("fragment", EmpInfoFragment.class.getName());
						it.putExtra("id", user.id);
						ct.startActivity(it);
					}
				}
			}
		});


		// Type 0 shows just the other user. Type 2 gets its "add" cell before loading, so it ends
		// up after the members once loadGroupMembers inserts them at the front.
		if(mUser.type == 0) {
			mUsers.add(mUser);
			mAdapter.notifyDataSetChanged();
		} else {
			if (mUser.type == 2) {
				mUsers.add(new User("add", "", 0, ""));
				mAdapter.notifyDataSetChanged();
			}
			loadGroupInfo();
			loadGroupMembers();

		}
	}

	private void initMsgSwitch(){
		SwitchButton chatTopBT = ((SwitchButton) findViewById(R.id.switch_chat_top_btn));
		// The switch starts from NoticeManager's state. Changes are sent out as an ACTION_TO_TOP
		// broadcast carrying id, type and the new flag rather than stored here.
		chatTopBT.setChecked(NoticeManager.getInstance(ct).isToTop(mUser.id, mUser.type));
		chatTopBT.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void checkedChange(boolean isChecked) {
				Intent it = new Intent(IMPubConstant.ACTION_TO_TOP);
				it.putExtra("id", mUser.id);
				it.putExtra("type", mUser.type);
				it.putExtra("flag", isChecked);
				ct.sendBroadcast(it);
			}
		});
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Dispatches on the clicked view's id; exit, rename and manage each check group type or
		// ownership before acting.
		if (R.id.emptyMsg == id) {// 删除聊天记录
			emptyDialog(getResources().getString(R.string.txt_del_chat_history),
					getResources().getString(R.string.txt_clear), 1);
		} else if (R.id.base_exit == id) {// 删除并退出
			// An owner of a group with more than 3 entries is asked to transfer ownership first
			// (action 3) instead of leaving.
			if (MsgSyncCenter.getInstance(ct).getHttpUser().equals(groupMan_id) && mUsers.size() > 3) {
				emptyDialog(getResources().getString(R.string.txt_exit_del_groupchat_make_groupMan),
						getString(R.string.txt_transfer), 3);
			} else {
				emptyDialog(getResources().getString(R.string.txt_exit_del_groupchat_make),
						getString(android.R.string.ok), 2);
			}

		} else if (R.id.group_chat_user_phone == id) {// 电话
			Util.openPhone(ct, mTxtPhone.getText().toString());
		} else if (R.id.group_chat_user_telephone == id) {// 座机
			Util.openPhone(ct, mTxtTelePhone.getText().toString());
		} else if (R.id.group_chat_user_email == id) {// 邮箱
			Util.openEmail(ct, mTxtEmail.getText().toString(), "", "");
		} else if (R.id.group_chat_name == id) {// 名字

			// Only type 2 groups can be renamed. The input screen is limited to 50 characters,
			// must not be blank, and returns under CODE_NAME.
			if (mUser.type == 2) {
				Intent it = new Intent(ct, InputActivity.class);
				it.putExtra("title", "修改群组名称");
				it.putExtra("data", mUser.getName());
				it.putExtra("max", 50);
				it.putExtra("notBlank", true);
				startActivityForResult(it, CODE_NAME);
			} else {
				new AlertDialogEx.Builder(ct).setMessage("固定群组不允许修改名字").setPositiveButton("确定", null).show();
			}
		} else if (R.id.group_chat_manage_relalayout == id) {
			// Only the owner may open the transfer picker; everyone else gets a toast.
			if (MsgSyncCenter.getInstance(ct).getHttpUser().equals(groupMan_id)) {
				Intent it = new Intent(ct, ChooseMembersActivity.class);
				it.putExtra("group_id", mUser.id);
				// 递交了一个自定义的标识'ChooseGanapati'
				it.putExtra("type", IMPubConstant.CHOOSE_GANAPATI);
				it.putExtra("isMultipleChoice", true);
				startActivityForResult(it, CODE_CHOOSEMEMBERS);
			} else {
				ToastUtil.showToast(ct, "您不是管理员");
			}
		}
	}

	/**
	 * Leaves the group by sending a kick request that lists only the current user. On success it
	 * deletes the local group record and closes the screen; on failure it shows the server reply.
	 */
	private void exitDiscusstion(){
		User user = UserManager.getInstance(ct).getUserById(MsgSyncCenter.getInstance(ct).getHttpUser());
		List<User> list = new ArrayList<>();
		list.add(user);
		Group g = GroupManager.getInstance(ct).getGroup(mUser.id);

		final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, true);
		dlg.show();
		IMMsgCenter.kickGroupMembers(ct, g, list, new MsgSyncCenter.RequstListener() {
			@Override
			public void success(JSONObject obj) {
				GroupManager.getInstance(ct).removeGroup(mUser.id);
				dlg.dismiss();
				finish();
			}

			@Override
			public void faild(JSONObject obj) {
				dlg.dismiss();
				Toast.makeText(ct, obj.toString(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void modifyGroupName(final String name){
		Group g = GroupManager.getInstance(ct).getGroup(mUser.id);
		// Skips the request when the name did not change; a group not cached locally is always
		// renamed.
		if (g == null || !name.equals(g.name)) {
			final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, true);
			dlg.show();
			Group group = new Group(mUser.id, name, mUser.type);
			IMMsgCenter.updateGroupInfo(ct, group, new MsgSyncCenter.RequstListener() {

				@Override
				public void success(JSONObject obj) {
					// The label and mUser change only after the server accepts the new name, so a
					// failed request leaves the old name on screen.
					mTxtChatName.setText(name);
					mUser.setName(name);
					dlg.dismiss();
				}

				@Override
				public void faild(JSONObject obj) {
					Toast.makeText(ct, obj.toString(), Toast.LENGTH_SHORT).show();
					dlg.dismiss();
				}
			});

		}
	}


	/**
	 * action chooses what to do: 1 clears history, 2 leaves the group, 3 opens the ownership
	 * transfer picker.
	 */
	protected void emptyDialog(String message, String positiveBtn, final int action) {
		AlertDialogEx.Builder builder = new AlertDialogEx.Builder(this);
		builder.setMessage(message);
		builder.setTitle(getResources().getString(R.string.net_prompt_title));
		builder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Action 1 deletes the stored messages for this id and type, then announces it
				// with an ACTION_EMPTY_HISTORY_MESSAGE broadcast carrying the same id and type.
				if (action == 1) {
					MessageManager.getInstance(ct).delMessageById(mUser.id, mUser.type);
					Toast.makeText(ct, "已经完成清空", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(IMPubConstant.ACTION_EMPTY_HISTORY_MESSAGE);
					intent.putExtra("id", mUser.id);
					intent.putExtra("type", mUser.type);
					sendBroadcast(intent);

				} else if (action == 2) {

					exitDiscusstion();
				} else if(action == 3){
					Intent it = new Intent(ct, ChooseMembersActivity.class);
					it.putExtra("group_id", mUser.id);
					// 递交了一个自定义的标识'ChooseGanapati'
					it.putExtra("type", IMPubConstant.CHOOSE_GANAPATI);
					it.putExtra("isMultipleChoice", true);
					startActivityForResult(it, CODE_CHOOSEMEMBERS);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, which also keeps a null data intent from being
		// read.
		if (RESULT_OK == resultCode) {
			if (requestCode == CODE_MEMBER) {
				// Picked ids are turned into cached Users and sent to the server with the
				// fixed-group or normal add request. Only on success are they appended and mUsers
				// sorted by User's natural order.
				List<String> list = data.getStringArrayListExtra("users");
				final List<User> members = new ArrayList<>();
				for (String id : list) {
					members.add(UserManager.getInstance(ct).getUserById(id));
				}

				final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, false);
				dlg.show();
				Group g = GroupManager.getInstance(ct).getGroup(mUser.id);
				MsgSyncCenter.RequstListener l = new MsgSyncCenter.RequstListener() {
					@Override
					public void success(JSONObject obj) {
						mUsers.addAll(members);
						Collections.sort(mUsers);
						mAdapter.notifyDataSetChanged();
						dlg.dismiss();

						if (mUser.type == 2 &&MsgSyncCenter.getInstance(ct).getHttpUser().equals(groupMan_id)) {
							groupManage.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void faild(JSONObject obj) {
						dlg.dismiss();
						Toast.makeText(ct, obj.toString(), Toast.LENGTH_SHORT).show();
					}
				};
				if (mUser.type == 1) {
					IMMsgCenter.addFixGroupMember(ct, g, members, l);
				}else {
					IMMsgCenter.addGroupMembers(ct, g, members, l);
				}

			} else if (requestCode == CODE_NAME) {// 修改群的名称
				modifyGroupName(data.getStringExtra("result"));

			} else if (requestCode == CODE_CHOOSEMEMBERS){//修改群的管理员
				// After a transfer, initGirdView rebuilds the list and adapter and reloads
				// members, so the new owner and placeholders are worked out again.
				Toast.makeText(ct, "您已将群主转让", Toast.LENGTH_SHORT).show();
				initGirdView();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
