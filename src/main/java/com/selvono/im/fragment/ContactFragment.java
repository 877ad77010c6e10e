/*
 * Shows a contact list loaded from the server. When the host intent sets "selectModel", it also
 * lets the user pick members and returns their ids as the activity result. onActivityCreated reads
 * the intent's exclude and pre-added id lists, builds the views, then starts two requests: one for
 * the top department id and one for the contacts. The selection is shared state kept in two
 * places: mDiscussionUsers drives the bottom gallery and the confirm count, while mapAdded drives
 * the row check marks, so both must change together. Picking ends in callback or onActivityResult,
 * which hand the ids to the caller, and also to AccessInstance's callback when the intent has
 * "access".
 */
package com.selvono.im.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Toast;

import cn.jomoo.imobile.R;

import com.selvono.RequestConfig;
import com.selvono.access.AccessInstance;
import com.selvono.access.AccessInstance.SeleUsersCallBack;
import com.selvono.activity.DefaultFragmentActivity;
import com.selvono.activity.fragment.EmpInfoFragment;
import com.selvono.im.activity.CompanyActivity;
import com.selvono.im.activity.DiscussionGroupListActivity;
import com.selvono.im.adapter.AddMemberGalleryAdapter;
import com.selvono.im.adapter.AddressBookAdapter;
import com.selvono.im.adapter.AddressBookAdapter.ContactItem;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.utils.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.UIHelper;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ClearEditText;
import com.selvono.widget.ProgressView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFragment extends Fragment implements OnClickListener {
	/**
	 * Host activity, set in onActivityCreated. Views are looked up through it rather than
	 * getView(), which works because onActivityCreated runs after this fragment's inflated layout
	 * is attached.
	 */
	private FragmentActivity ct;
	private ClearEditText mClearEditText;
	private ImageView ivSearchBg;
	private ListView mLinkmanListView;
	private ProgressView progress;
	private AddressBookAdapter linkManChatAdapter;
	private boolean selectModel;
	/**
	 * Rows of the full contact list, built once in loadContacts. Search results are shown from a
	 * separate list, so these rows survive a search.
	 */
	private List<ContactItem> users = new ArrayList<AddressBookAdapter.ContactItem>();
	private WindowManager mWindowManager;
	private GridView mGridView;
	private AddMemberGalleryAdapter mAddMemberGalleryAdapter;
	private LinearLayout mSelectLayout;
	private HorizontalScrollView mHorizontalScrollView;
	/**
	 * Current selection in pick order; new picks are appended at the end. The gallery adapter is
	 * built on this same list.
	 */
	private List<User> mDiscussionUsers = new ArrayList<User>();
	private Button mOkBt;
	/**
	 * Stays null until the top-department response arrives with at least one entry. It is passed
	 * as "id" when opening CompanyActivity.
	 */
	private String topOrgId;
	/**
	 * Used as a set: only keys matter and every value is an empty string. Ids in it never become
	 * rows.
	 */
	private Map<String, String> mapExclude = new HashMap<String, String>();
	/**
	 * Ids of selected users, kept in step with mDiscussionUsers so rows can be re-checked by id
	 * lookup.
	 */
	private Map<String, String> mapAdded = new HashMap<String, String>();
	private LinearLayout layoutHeader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.kim_activity_address_book, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ct = getActivity();
		selectModel = ct.getIntent().getBooleanExtra("selectModel", false);
		List<String> list = ct.getIntent().getStringArrayListExtra(
				"excludeList");
		for (int i = 0; list != null && i < list.size(); i++) {
			mapExclude.put(list.get(i), "");
		}
		// The id from MsgSyncCenter's getHttpUser is always excluded, so it never appears as a row
		// even when the caller's excludeList omits it.
		mapExclude.put(MsgSyncCenter.getInstance(ct).getHttpUser(), "");
		list = ct.getIntent().getStringArrayListExtra("addedList");
		for (int i = 0; list != null && i < list.size(); i++) {
			mapAdded.put(list.get(i), "");
			// Pre-added ids are turned into User objects through UserManager, so the gallery shows
			// them before any contacts load.
			mDiscussionUsers.add(UserManager.getInstance(ct).getUserById(
					list.get(i)));
		}
		// Order matters: initListView needs mLinkmanListView from initView, and initGridView calls
		// refreshScroll, which uses linkManChatAdapter from initListView.
		initView();
		initListView();
		initGridView();
		loadTopDepartment();
		loadContacts();
	}

	@Override
	public void onResume() {
		// Redraws both lists with the current check state and selection when the screen returns to
		// the front.
		linkManChatAdapter.notifyDataSetChanged();
		mAddMemberGalleryAdapter.notifyDataSetChanged();
		super.onResume();
	}

	private void initView() {
		mLinkmanListView = (ListView) ct.findViewById(R.id.lv_user);
		ActionBar bar = (ActionBar) ct.findViewById(R.id.im_actionbar_contact);
		// Select mode hides the discussion-group entry; normal mode hides the action bar's left
		// button instead.
		if (selectModel) {
			bar.setTitle("选择成员");
			getActivity().findViewById(R.id.llayout_group).setVisibility(
					View.GONE);
		} else {
			bar.setTitle(R.string.contact);
			bar.setLeftGongOrVisibility(View.GONE);
		}
		// The mere presence of "showLeftBtn" re-shows the left button, whatever its value.
		if (ct.getIntent().hasExtra("showLeftBtn")) {
			bar.setLeftGongOrVisibility(View.VISIBLE);
		}
		progress = (ProgressView) ct.findViewById(R.id.contact_progress);
		ivSearchBg = (ImageView) ct.findViewById(R.id.contact_iv_search_bg);
		ivSearchBg.setOnClickListener(this);
		layoutHeader = (LinearLayout) ct.findViewById(R.id.llayout_header);
		mClearEditText = (ClearEditText) ct.findViewById(R.id.filter_edit);
		// The watcher only reacts when the text becomes empty. A search itself starts from the
		// tv_search click.
		mClearEditText.addTextChangedListener(filterWatcher);
		mClearEditText.setOnClickListener(this);
		ct.findViewById(R.id.tv_search).setOnClickListener(this);
		// Returning false consumes nothing, so the list keeps its normal scrolling and item
		// clicks.
		mLinkmanListView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		getActivity().findViewById(R.id.llayout_org).setOnClickListener(this);
		getActivity().findViewById(R.id.llayout_group).setOnClickListener(this);
		getActivity().findViewById(R.id.llayout_circle)
				.setOnClickListener(this);
	}

	private void initGridView() {
		mSelectLayout = (LinearLayout) ct.findViewById(R.id.images_layout);
		mOkBt = (Button) ct.findViewById(R.id.create_group_confirm);
		mHorizontalScrollView = (HorizontalScrollView) ct
				.findViewById(R.id.discussion_h_scrollview);
		mGridView = (GridView) ct.findViewById(R.id.discussion_group_gridview);
		mAddMemberGalleryAdapter = new AddMemberGalleryAdapter(ct,
				mDiscussionUsers);
		mGridView.setAdapter(mAddMemberGalleryAdapter);
		refreshScroll();
		mOkBt.setOnClickListener(this);
	}

	private void refreshScroll() {
		// Sizes the gallery to one column per selected user. For example, 3 users give 3 columns
		// and a width of three times Util.dip2px(ct, 55).
		int len = mDiscussionUsers.size();
		LayoutParams params = new LayoutParams(Util.dip2px(ct, 55) * len,
				LayoutParams.WRAP_CONTENT);
		mGridView.setLayoutParams(params);
		mGridView.setNumColumns(len);
		linkManChatAdapter.notifyDataSetChanged();
		mAddMemberGalleryAdapter.refreshList(mDiscussionUsers);
		// An empty selection hides the bar; any other count shows it, including a selection that
		// starts with or is replaced by several users.
		if (len == 0) {
			mSelectLayout.setVisibility(View.GONE);
		} else {
			mSelectLayout.setVisibility(View.VISIBLE);
			mOkBt.setText(getResources().getString(R.string.ok) + "(" + len
					+ ")");
			// Posting delays the scroll until after this call returns, so it measures the newly
			// set width. Scrolling right keeps the newest pick, which sits last, in view.
			android.os.Handler mHandler = new android.os.Handler();
			mHandler.post(new Runnable() {
				public void run() {
					mHorizontalScrollView
							.fullScroll(View.FOCUS_RIGHT);
				}
			});
		}
	}

	private void initListView() {
		linkManChatAdapter = new AddressBookAdapter(ct, users, selectModel);
		mLinkmanListView.setAdapter(linkManChatAdapter);
		mLinkmanListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row clicks are ignored while the search overlay ivSearchBg is showing.
				if (ivSearchBg.getVisibility() != View.VISIBLE) {
					ContactItem item = (ContactItem) parent
							.getItemAtPosition(position);
					// 选人模式
					if (selectModel) {
						// 单选直接确定
						if (1 == ct.getIntent().getIntExtra("maxValue",
								Integer.MAX_VALUE)) {
							mDiscussionUsers.add(item.user);
							callback();
						} else {
							// Toggles the row and mirrors the change into both mDiscussionUsers
							// and mapAdded. Removal relies on User equality against the instance
							// stored in the list. A row is not checked past "maxValue" users.
							int max = ct.getIntent().getIntExtra("maxValue", Integer.MAX_VALUE);
							// For example, with max 3 and 3 users already chosen, tapping an
							// unchecked row only shows a toast. Tapping a checked row is still
							// allowed, so the user can uncheck it.
							if (!item.isCheck && mDiscussionUsers.size() >= max) {
								Toast.makeText(ct, "最多选择" + max + "位成员", Toast.LENGTH_SHORT).show();
								return;
							}
							item.isCheck = item.isCheck ? false : true;
							if (item.isCheck) {
								mDiscussionUsers.add(item.user);
								mapAdded.put(item.user.id, "");
							} else {
								mDiscussionUsers.remove(item.user);
								mapAdded.remove(item.user.id);
							}
							refreshScroll();
						}
					} else {
						// Outside select mode a tap opens the employee's details:
						// DefaultFragmentActivity hosts the fragment class named in the extra.
						Intent it = new Intent(ct,
								DefaultFragmentActivity.class);
						it.putExtra("fragment",
								EmpInfoFragment.class.getName());
						it.putExtra("id", item.user.id);
						ct.startActivity(it);
					}
				}
			}
		});
	}

	private void loadTopDepartment() {
		progress.show();
		RequestConfig.GetTopDepartment pubUrl = new RequestConfig.GetTopDepartment();
		RequestTask request = new RequestTask(ct,
				new RequestTask.RequestListener() {

					@Override
					public void responseResult(JSONObject jsonObject) {
						// Only the first entry of "list" is read. An entry without "id" gives "0",
						// and an empty or missing list leaves topOrgId null.
						JSONArray listArray = jsonObject.optJSONArray("list");
						if (listArray != null && listArray.length() > 0) {
							JSONObject dept = listArray.optJSONObject(0);
							if (dept != null) {
								topOrgId = dept.optString("id", "0");
							}
						}
					}

					@Override
					public void responseException(String errorMessage) {
						progress.hide();
						Toast.makeText(getActivity(), errorMessage,
								Toast.LENGTH_SHORT).show();
					}
				});
		request.execute(pubUrl);
	}

	/**
	 * 加载联系人
	 */
	private void loadContacts() {
		RequestConfig.LoadContacts pubUrl = new RequestConfig.LoadContacts();
		RequestTask request = new RequestTask(ct,
				new RequestTask.RequestListener() {

					@Override
					public void responseResult(JSONObject jsonObject) {
						// Each user is fetched from UserManager, overwritten with the server
						// fields, then saved back, so the shared cache holds the latest data.
						// Entries that are not objects are skipped.
						JSONArray listArray = jsonObject.optJSONArray("list");
						List<User> listEmp = new ArrayList<User>();
						for (int i = 0; listArray != null
								&& i < listArray.length(); i++) {
							JSONObject emp = listArray.optJSONObject(i);
							if (emp != null) {
								String id = emp.optString("id");
								User user = UserManager.getInstance(ct)
										.getUserById(id);
								user.setName(emp.optString("userName", "")
										.trim());
								user.code = emp.optString("loginName");
								user.mail = emp.optString("email");
								user.imgUrl = emp.optString("imageAddress");
								user.phone = emp.optString("phone");
								user.telPhone = emp.optString("telephone");
								UserManager.getInstance(ct).saveUser(user);
								listEmp.add(user);
							}
						}
						// Uses User's own ordering.
						Collections.sort(listEmp);
						for (User user : listEmp) {
							// Excluded ids get no row. Pre-added ids start checked because the
							// check state comes from mapAdded.
							if (!mapExclude.containsKey(user.id)) {
								users.add(new ContactItem(user, mapAdded
										.containsKey(user.id)));
							}
						}
						// users is only ever appended to here. The search results use a separate
						// list, so clearing the search can restore users with their check state.
						linkManChatAdapter.refreshList(users);
						layoutHeader.setVisibility(View.VISIBLE);
						UIHelper.setListViewHeightBasedOnChildren(mLinkmanListView);
						progress.hide();
					}

					@Override
					public void responseException(String errorMessage) {
						progress.hide();
						ToastUtil.showToast(getActivity(), errorMessage);
					}
				});
		request.execute(pubUrl);
	}

	@Override
	public void onClick(View v) {
		// All clickable views registered in initView and initGridView are dispatched here by id.
		switch (v.getId()) {
		case R.id.tv_search:
			search();
			break;
		case R.id.create_group_confirm:
			callback();
			break;
		case R.id.filter_edit:
			// Tapping the field while it is empty brings the search overlay back.
			if (mClearEditText.getText().toString().length() == 0) {
				ivSearchBg.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.contact_iv_search_bg:
			// Clearing the text fires filterWatcher at once, which restores the full list and
			// shows ivSearchBg. The next line must run after it to hide the overlay again.
			mClearEditText.setText("");
			ivSearchBg.setVisibility(View.GONE);
			// 显示标签
			layoutHeader.setVisibility(View.VISIBLE);
			// 关闭软键盘
			hideInput();
			break;
		// In select mode the org browser receives the same limits, the exclude list and the
		// current selection ids, so it starts from this screen's state. Its answer comes back
		// through onActivityResult with request code 0.
		case R.id.llayout_org:
			Intent it = new Intent(ct, CompanyActivity.class);
			it.putExtra("id", topOrgId);
			it.putExtra("name", "组织架构");
			if (selectModel) {
				it.putExtra("selectModel", true);
				it.putExtra("maxValue", ct.getIntent().getIntExtra("maxValue",
						Integer.MAX_VALUE));
				it.putExtra("minValue",
						ct.getIntent().getIntExtra("minValue", 1));
				it.putExtra("excludeList", ct.getIntent()
						.getStringArrayListExtra("excludeList"));
				ArrayList<String> list = new ArrayList<String>();
				for (User user : mDiscussionUsers) {
					list.add(user.id);
				}
				it.putStringArrayListExtra("addedList", list);
			}
			startActivityForResult(it, 0);
			break;
		case R.id.llayout_group:
			it = new Intent(getActivity(), DiscussionGroupListActivity.class);
			// The discussion-group screen opens with "type" 2 and returns no result here.
			it.putExtra("type", 2);
			startActivity(it);
			break;
		}
	}

	public void hideInput() {
		InputMethodManager imm = (InputMethodManager) ct
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mClearEditText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void callback() {
		// "minValue" defaults to 1. For example, with minValue 2 and one user chosen, a toast
		// appears and the screen stays open.
		int count = ct.getIntent().getIntExtra("minValue", 1);
		if (mDiscussionUsers.size() < count) {

			Toast.makeText(ct,
					String.format(getString(R.string.txt_at_least_member),
							count), Toast.LENGTH_SHORT).show();
		} else {

			ArrayList<String> list = new ArrayList<String>();
			for (User user : mDiscussionUsers) {
				list.add(user.id);
			}

			// Both the access callback and the activity result receive the same id list, in pick
			// order.
			if (ct.getIntent().hasExtra("access")) {
				SeleUsersCallBack callback = AccessInstance.getInstance(ct)
						.getSeleUsersCallBack();
				callback.success(list);
			}
			Intent it = new Intent();
			it.putStringArrayListExtra("users", list);
			ct.setResult(Activity.RESULT_OK, it);
			ct.finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (Activity.RESULT_OK == resultCode) {
			// The list may be null; the else branch guards its loop against that.
			ArrayList<String> list = data.getStringArrayListExtra("users");
			// 终极确定
			if (data.getBooleanExtra("finish", false)) {
				if (ct.getIntent().hasExtra("access")) {
					SeleUsersCallBack callback = AccessInstance
							.getInstance(ct).getSeleUsersCallBack();
					callback.success(list);
				}

				Intent it = new Intent();
				it.putStringArrayListExtra("users", list);
				ct.setResult(Activity.RESULT_OK, it);
				ct.finish();
			} else {
				// Otherwise the returned list replaces the whole selection rather than merging
				// with it. Then every row's check mark is recomputed from mapAdded.
				mapAdded.clear();
				mDiscussionUsers.clear();
				for (int i = 0; list != null && i < list.size(); i++) {
					mapAdded.put(list.get(i), "");
					mDiscussionUsers.add(UserManager.getInstance(ct)
							.getUserById(list.get(i)));
				}
				refreshScroll();
				// 重新设置已选，保证选择状态刷新
				for (ContactItem item : users) {
					item.isCheck = mapAdded.containsKey(item.user.id);
				}
				linkManChatAdapter.notifyDataSetChanged();
			}
		} else {
			// Any result other than RESULT_OK reports the error "cancle" to the access callback
			// but keeps this screen open.
			if (ct.getIntent().hasExtra("access")) {
				SeleUsersCallBack callback = AccessInstance.getInstance(ct)
						.getSeleUsersCallBack();
				callback.error("cancle");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 输入过滤
	 */
	private TextWatcher filterWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only an empty field acts here. The null check covers text changes that arrive before
			// initListView has created the adapter.
			if (s.toString().length() == 0 && linkManChatAdapter != null) {
				// 搜索为空时显示所有联系人, 选中状态按 mapAdded 重新设置(搜索结果中的选择也算)
				for (ContactItem item : users) {
					item.isCheck = mapAdded.containsKey(item.user.id);
				}
				// The field rows get fresh check marks first, because toggles made on search rows
				// updated mapAdded but not these rows.
				linkManChatAdapter.refreshList(users);
				UIHelper.setListViewHeightBasedOnChildren(mLinkmanListView);
				ivSearchBg.setVisibility(View.VISIBLE);
			}

		}
	};

	private void search() {
		// A blank or all-space query does nothing. The same trimmed text is sent as "name".
		String key = mClearEditText.getText().toString().trim();
		if (!"".equals(key)) {
			progress.show();
			RequestConfig.SearchEmp pubURL = new RequestConfig.SearchEmp();
			pubURL.param.put("name",
					mClearEditText.getText().toString().trim());
			RequestTask request = new RequestTask(getActivity(),
					new RequestTask.RequestListener() {

						@Override
						public void responseResult(JSONObject jsonObject) {
							progress.hide();
							JSONArray listArray = jsonObject.optJSONArray("list");
							// This local list shadows the field of the same name, so search
							// results never alter the full contact rows.
							List<User> users = new ArrayList<User>();
							for (int i = 0; listArray != null
									&& i < listArray.length(); i++) {
								JSONObject emp = listArray.optJSONObject(i);
								if (emp != null) {
									String id = emp.optString("id");
									User user = UserManager.getInstance(ct)
											.getUserById(id);
									user.setName(emp.optString("userName", "")
											.trim());
									// Unlike loadContacts, this parse leaves user.code as it is in
									// the cache.
									user.mail = emp.optString("email");
									user.imgUrl = emp.optString("imageAddress");
									user.phone = emp.optString("phone");
									user.telPhone = emp.optString("telephone");
									UserManager.getInstance(ct).saveUser(user);
									users.add(user);
								}
							}
							Collections.sort(users);
							List<ContactItem> list = new ArrayList<ContactItem>();
							for (User user : users) {
								if (!mapExclude.containsKey(user.id)) {
									list.add(new ContactItem(user, mapAdded
											.containsKey(user.id)));
								}
							}
							// The adapter now shows new ContactItem objects. Toggling them updates
							// mDiscussionUsers and mapAdded, and afterTextChanged copies those
							// changes onto the full rows when the field is cleared.
							linkManChatAdapter.refreshList(list);
							// Hiding the overlay makes rows clickable and shows the results
							// without the header.
							ivSearchBg.setVisibility(View.GONE);
							// 隐藏标签
							layoutHeader.setVisibility(View.GONE);
							UIHelper.setListViewHeightBasedOnChildren(mLinkmanListView);
						}

						@Override
						public void responseException(String errorMessage) {
							progress.hide();
							Toast.makeText(getActivity(), errorMessage,
									Toast.LENGTH_SHORT).show();
						}
					});
			request.execute(pubURL);
		}
	}
}
