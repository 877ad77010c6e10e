/*
 * Shows the message tab's conversation list and keeps it current while the fragment lives. Notice
 * records load from NoticeManager into listNotice, ChatHisAdapter draws them in mListView, and
 * receiver edits that same list in place and then refreshes the adapter. Row taps open system
 * messages, function pages or ChatActivity, while the search box queries MessageManager and shows
 * results in a separate list. The action bar's right button opens a popup menu for group creation,
 * the user's own file chat, feedback, QR scanning and favorites. Placement logic in receiver
 * assumes pinned entries (topWeight above zero) sit at the front of listNotice.
 */
package com.selvono.im.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.access.AccessInstance;
import com.selvono.activity.CollectionActivity;
import com.selvono.activity.FeedbackActivity;
import com.selvono.activity.QrCodeResultActivity;
import com.selvono.im.activity.AddressBookActivity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.SysMsgActivity;
import com.selvono.im.adapter.ChatHisAdapter;
import com.selvono.im.adapter.MoveListenner;
import com.selvono.im.adapter.SearchResultAdapter;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.msgsync.EncryptCenter;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;
import com.selvono.widget.AlertDialogEx;
import com.selvono.widget.ClearEditText;
import com.selvono.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the popup buttons, the search box and the search overlay, and
 * as a touch listener that closes a swiped-open row.
 */
public class KimFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private Context ct;
    /**
     * Shared by the adapter and every broadcast handler, which add, remove and reorder entries and
     * then call notifyDataSetChanged.
     */
    private List<Notice> listNotice = new ArrayList<Notice>();
    private ActionBar mActionBar;
    /**
     * The dialog is created once in init and reused on every tap of the action bar button.
     */
    private AlertDialog popMenu;
    private View popupView;
    private ListView mListView;
    private ClearEditText mClearEditText;
    private ChatHisAdapter noticeAdapter;
    /**
     * While this overlay is visible, conversation row taps are ignored, so search mode blocks
     * opening chats from the list.
     */
    private ImageView ivSearchBg;
    private ListView lvSearch;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.kim_fragment_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ct must be set before init and initListData, because both use it.
        ct = getActivity();
        // init has to run first because initListData hands mListView to the adapter and the row
        // listener reads ivSearchBg.
        init();
        initListData();
        // Registration comes after the adapter exists, because every handler in receiver calls
        // noticeAdapter.
        registMessageBrodcast();
    }

    /**
     * 注册广播
     */
    private void registMessageBrodcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IMPubConstant.ACTION_EXIT);
        intentFilter.addAction(IMPubConstant.ACTION_UPDATE_GROUPS);
        intentFilter.addAction(IMPubConstant.ACTION_UPDATE_NOTICE);
        intentFilter.addAction(IMPubConstant.ACTION_SAVE_DRAFT);
        intentFilter.addAction(IMPubConstant.ACTION_TO_TOP);
        intentFilter.addAction(IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE);
        intentFilter.addAction(IMPubConstant.ACTION_EMPTY_HISTORY_MESSAGE);
        intentFilter.addAction(PubConstant.CLEAR_FUNC_NUM);
        intentFilter.addAction(IMPubConstant.ACTION_FOREGROUND_WITHDRAW_MESSAGE_KIM);
        intentFilter.addAction(IMPubConstant.ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM);
        intentFilter.addAction(IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY_KIM);
        // These broadcasts are internal to the app.
        Util.registerAppReceiver(getActivity(), receiver, intentFilter);
    }

    /**
     * 初始化会话列表
     */
    private void initListData() {
        // Replaces the empty list created at field initialization with the stored conversations.
        listNotice = NoticeManager.getInstance(ct).getNotices();
        if(listNotice!=null && listNotice.size()==0){
        }
        noticeAdapter = new ChatHisAdapter(ct, listNotice,mListView);
        mListView.setAdapter(noticeAdapter);
        noticeAdapter.setMoveListenner(new MoveListenner() {
			
			@Override
			public void onclickItem(Notice chatHisBean) {
				// Taps count only when the search overlay is hidden.
				if (ivSearchBg.getVisibility()!=View.VISIBLE) {
					// The "kingnode" entry has its unread count zeroed and saved before
					// SysMsgActivity opens.
					if ("kingnode".equals(chatHisBean.id)) {
						chatHisBean.msgCount = 0;
						NoticeManager.getInstance(ct).saveNotice(chatHisBean);
						Intent intent = new Intent(ct,SysMsgActivity.class);
						startActivity(intent);
					}else if("response".equalsIgnoreCase(chatHisBean.id) || "todo".equalsIgnoreCase(chatHisBean.id)||
							"meeting".equalsIgnoreCase(chatHisBean.id) || "question".equalsIgnoreCase(chatHisBean.id) || "weChat".equalsIgnoreCase(chatHisBean.id)
							|| "task".equalsIgnoreCase(chatHisBean.id) || "ticket".equalsIgnoreCase(chatHisBean.id)) {
						// Ids are matched case-insensitively and passed unchanged to
						// Util.openFunc. This branch does not reset the unread count.
						Util.openFunc(ct, chatHisBean.id);
					}else {
						// Any other id is treated as a chat, opened with its id and type.
						// CLEAR_TOP reuses an existing ChatActivity. The unread count is then
						// zeroed and saved.
						Intent intent = new Intent(ct, ChatActivity.class);
						intent.putExtra("id", chatHisBean.id);
						intent.putExtra("type", chatHisBean.type);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						chatHisBean.msgCount = 0;
						NoticeManager.getInstance(ct).saveNotice(chatHisBean);
					}
					// Redraws the list so the cleared badge disappears.
					noticeAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void showDeleteView(boolean isShow) {
			}
			
			@Override
			public void deleteItem(Notice notice) {
				if (notice!=null) {
					// Removes the entry from memory, resets the adapter's swipe state, then
					// deletes the stored history for this id and type.
					listNotice.remove(notice);
					noticeAdapter.notifyDataSetChanged();
					noticeAdapter.setMove(false);
					noticeAdapter.setOffet(false);
					NoticeManager.getInstance(getActivity()).delChatNoticeHisWithSb(notice.id, notice.type);
					if(listNotice!=null && listNotice.size()==0){
					}
					if (noticeAdapter.isOffet()) {
						noticeAdapter.setFlybackMove(noticeAdapter.getMoveJid());
					} 
				}
			}
		});
    }
    /**
     * 初始化view
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init() {
    	// The action bar and the other views below are looked up in the activity's layout, which
    	// already exists by onActivityCreated.
    	mActionBar  = (ActionBar)getActivity().findViewById(R.id.im_actionbar);
    	mActionBar.setLeftGongOrVisibility(View.GONE);
    	mActionBar.setTitle(R.string.main_msg);
    	mActionBar.setRightImage(R.drawable.ic_nav_message_more);
    	mActionBar.setRightListenner(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The content view is set after show, which is when AlertDialog installs its own
				// layout; set earlier, it would be replaced.
				popMenu.show();
				popMenu.setContentView(popupView);
			}
		});
    	
    	 //设置按钮的点击事件  
        popupView = LayoutInflater.from(ct).inflate(R.layout.kim_pop_main_menu, null);   
        // Built once with the dialogBaseTheme style and positioned below before first use.
        popMenu = new AlertDialog.Builder(ct, R.style.dialogBaseTheme).create();  
        Window win=popMenu.getWindow();
        int x=10;//相对于屏幕，水平x方向
		int y=45;//相对于屏幕，垂直y方向
		// A fresh LayoutParams replaces the window's attributes wholesale. With TOP|RIGHT gravity,
		// x is measured from the right edge, so the negated 10dp value and the 45dp y value place
		// the menu near the top-right corner.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.x -= com.selvono.utils.Util.dip2px(ct, x);
		lp.y = com.selvono.utils.Util.dip2px(ct, y);
		win.setAttributes(lp);
		win.setGravity(Gravity.TOP | Gravity.RIGHT);
		
		// All five menu buttons route to onClick, which dismisses the menu after each action.
		popupView.findViewById(R.id.btn_pop_group).setOnClickListener(this);
		popupView.findViewById(R.id.btn_pop_file).setOnClickListener(this);
		popupView.findViewById(R.id.btn_pop_feedback).setOnClickListener(this);
		popupView.findViewById(R.id.btn_pop_qrcode).setOnClickListener(this);
		popupView.findViewById(R.id.btn_pop_favorite).setOnClickListener(this);
		
		mClearEditText = (ClearEditText)getActivity().findViewById(R.id.im_contact_filter_edit);
		// Each edit triggers matchDatas. Clicking the box (onClick) shows the cursor and the
		// search overlay.
		mClearEditText.addTextChangedListener(filterWatcher);
		mClearEditText.setOnClickListener(this);
		
		mListView = (ListView)getActivity().findViewById(R.id.communicate_listview);
		
		ivSearchBg = (ImageView) getActivity().findViewById(R.id.msg_iv_search_bg);
		ivSearchBg.setOnClickListener(this);
		
		lvSearch = (ListView) getActivity().findViewById(R.id.msg_lv_search_result);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Runs on every resume: the main context is handed to IMMsgCenter and pending chat
    	// notifications are cancelled.
    	IMMsgCenter.initMainContext(ct);
    	com.selvono.utils.Util.cancelChatMsgNotify(getActivity());
    	
    	// Redraws counts that may have changed while away and scrolls to the top. The cursor stays
    	// hidden until the box is tapped again.
    	noticeAdapter.notifyDataSetChanged();
		mListView.setSelection(0);
    	
    	mClearEditText.setCursorVisible(false);
    }
    private TextWatcher filterWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Search text is lowercased before matching.
			matchDatas(s.toString().toLowerCase());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Empty text only hides the result list; the query and adapter swap still run. A new adapter
	 * and item listener are built on every keystroke, and the listener reads the adapter it was
	 * created with.
	 */
	private void matchDatas(String filterStr){
		if (filterStr.length()==0) {
			lvSearch.setVisibility(View.GONE);
		}else {
			lvSearch.setVisibility(View.VISIBLE);
		}
		
		List<JSONObject> list = MessageManager.getInstance(ct).matchDatas(filterStr);
		final SearchResultAdapter adapter = new SearchResultAdapter(ct, list);
		lvSearch.setAdapter(adapter);
		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				JSONObject obj = adapter.getItem(position);
				// Missing fields fall back to type 0 and an empty id before the chat is opened.
				int type = obj.optInt("type", 0);
				String id = obj.optString("id", "");
				
				Intent intent = new Intent(ct, ChatActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("type", type);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Undoes the registration made in onActivityCreated.
    	getActivity().unregisterReceiver(receiver);
    }
    @Override
    public void onClick(View v) {
    	// Tapping the search box enters search mode; tapping the overlay leaves it and hides the
    	// keyboard.
    	if(R.id.im_contact_filter_edit==v.getId()){
    		mClearEditText.setCursorVisible(true);
			ivSearchBg.setVisibility(View.VISIBLE);
    	} else if (R.id.msg_iv_search_bg==v.getId()) {
			ivSearchBg.setVisibility(View.GONE);
			hideInput();
		}else if(R.id.btn_pop_group==v.getId()){//群聊
			// Opens the contact picker in selection mode with a minimum of 2. The chosen ids come
			// back in onActivityResult under "users".
			Intent it = new Intent(ct, AddressBookActivity.class);
			it.putExtra("selectModel", true);
			it.putExtra("minValue", 2);
			startActivityForResult(it, 0);
			popMenu.dismiss();
		}else if(R.id.btn_pop_file==v.getId()){//我的文件
			Intent intent = new Intent(ct, ChatActivity.class);
			// Opens a chat with the logged-in user's own id (getHttpUser) as type 0. It is started
			// through ct rather than the fragment.
			intent.putExtra("id", MsgSyncCenter.getInstance(ct).getHttpUser());
			intent.putExtra("type", 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ct.startActivity(intent);
			popMenu.dismiss();
		}else if(R.id.btn_pop_feedback==v.getId()){//反馈
			startActivity(new Intent(ct, FeedbackActivity.class));
			popMenu.dismiss();
		}else if(R.id.btn_pop_qrcode==v.getId()){//扫二维码
			// The menu is dismissed right after the scan starts, before any result arrives. Scan
			// errors are ignored.
			AccessInstance.getInstance(getActivity()).goScan(new AccessInstance.AccessCallBack() {
				
				@Override
				public void success(String result) {
					JSONObject json;
					try {
						json = new JSONObject(result);
						String num = json.optString("num", "");
						String sign = json.optString("sign","");
						// The code is accepted only when decrypting "sign" with the app host gives
						// the same string as "num". Anything else, including non-JSON text, shows
						// the raw scan result in a dialog.
						String exceptNum = EncryptCenter.getInstance().decryptXsimple(AppContext.getInstance().getAppHost(), sign);
						if (num.equals(exceptNum)) {
							Intent it = new Intent(ct, QrCodeResultActivity.class);
							it.putExtra("code", num);
							startActivity(it);
						}else {
							new AlertDialogEx.Builder(ct).setTitle("未识别的二维码").setMessage(result).setPositiveButton("确定", null).show();
						}
						
					} catch (JSONException e) {
						ToastUtil.showToast(ct, "未识别的二维码");
						new AlertDialogEx.Builder(ct).setTitle("未识别的二维码").setMessage(result).setPositiveButton("确定", null).show();
						e.printStackTrace();
					}
					
				}
				
				@Override
				public void error(String msg) {
					
				}
			});
			popMenu.dismiss();
		}else if(R.id.btn_pop_favorite==v.getId()){//收藏
			startActivity(new Intent(ct, CollectionActivity.class));
			popMenu.dismiss();
		}
    }
    /**
     * Uses the search box's window token. HIDE_NOT_ALWAYS leaves the keyboard open if the user
     * opened it explicitly.
     */
    public void hideInput() {
		InputMethodManager imm = (InputMethodManager) ct.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				this.mClearEditText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// -1 is Activity.RESULT_OK. requestCode is not checked; the group picker is the only
    	// activity started for a result here.
    	if (-1==resultCode) {
    		final List<String> list = data.getStringArrayListExtra("users");
    		if(list==null) return;
    		// Picking a single member asks for confirmation first. Cancel does nothing, and OK
    		// builds the group anyway.
    		if(list.size()==1){
    			new AlertDialogEx.Builder(ct)
				.setTitle(R.string.exit_prompt_title)
				.setMessage(R.string.txt_just_one_member)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								buildGroup(list);
							}
						}).show();
    		}else{
    			buildGroup(list);
    		}
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * The group name joins the current user's name with each member's name, separated by commas.
     * With more than three members it keeps only the first three and adds "...等". For ids a,b,c,d
     * the name becomes "Me,A,B,C...等"; for a,b it is "Me,A,B".
     */
    private void buildGroup(List<String> list){
    	
		StringBuffer sb = new StringBuffer();
		sb.append(IMMsgCenter.userName);
		UserManager um = UserManager.getInstance(ct);
		for(String id:list){
			User user = um.getUserById(id);
			sb.append(","+user.getName());
		}
		String groupName = sb.toString();
		if(list.size()>3){
			groupName = IMMsgCenter.userName+","+um.getUserById(list.get(0)).getName()
				+","+um.getUserById(list.get(1)).getName()+","+um.getUserById(list.get(2)).getName()+"...等";
		}
		final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, false);
		dlg.show();
		
		// Members are looked up again as User objects for the create request.
		List<User> members = new ArrayList<User>();
		for(String id:list){
			members.add(UserManager.getInstance(ct).getUserById(id));
		}
		IMMsgCenter.createGroup(ct, groupName, members, new MsgSyncCenter.RequstListener() {
			
			@Override
			public void success(JSONObject result) {
				// On success, the "result" field is the new group's id, opened as type 2 before
				// the progress dialog closes.
				Intent intent = new Intent(ct, ChatActivity.class);
				intent.putExtra("id", result.optString("result", ""));
				intent.putExtra("type", 2);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				dlg.dismiss();
			}
			
			@Override
			public void faild(JSONObject result) {
				dlg.dismiss();
				// On failure, the raw JSON response is shown as a short toast.
				Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
			}
		});
		
	}
    /**
     * Dispatches on the intent action. Each branch edits listNotice in place, and most also
     * persist through NoticeManager.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The dialog cannot be cancelled or dismissed by touching outside, so the only way out
            // is OK, which finishes the host activity.
            if (action.equals(IMPubConstant.ACTION_EXIT)) {
                AlertDialogEx dlg = new AlertDialogEx.Builder(ct).setTitle("账号异常").setMessage("你的账号已在其它地方登录").setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        }).create();
                dlg.setCancelable(false);
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            }
            //信息到来后处理数据
            else if (action.equals(IMPubConstant.ACTION_UPDATE_NOTICE)) {
                IMMessage msg = intent.getParcelableExtra("msg");
                // Type 0 sets the unread count outright. Any other type adds to it, treating a
                // stored -1 as zero first, so -1 plus 3 gives 3.
                int type = intent.getIntExtra("type", 0);//更新方式，0是设置有多少个新消息，其它是添加新消息
                int count = intent.getIntExtra("count", 0);
                Notice notice = NoticeManager.getInstance(ct).getNotice(msg.targetId, msg.targetType);
                if (notice == null) {
                    notice = new Notice(msg.targetId, msg.targetType, 0, msg.time, "", 0, "");
                }
                if (type == 0) {
                    notice.msgCount = count;
                } else {
                	if(-1==notice.msgCount){
                		notice.msgCount=0;
                	}
                    notice.msgCount += count;
                }
                try {
                    // senderId is written into the message's own content JSON, which is then
                    // stored as the notice preview.
                    msg.content.put("senderId", msg.senderId);
                    notice.content = msg.content.toString();
                } catch (JSONException e) {
                    LogUtil.exception(e);
                }
                notice.time = msg.time;
                String id = msg.targetId;
                // tempTop tracks the first unpinned index. The matching entry is removed. A pinned
                // entry, or one whose new count is -1, goes back at its own index; anything else
                // moves to the top of the unpinned block. For [P(pinned), A, B] with a message for
                // B, tempTop becomes 1 at A, B is removed at 2, and the result is [P, B, A].
                int tempTop = -1;
                boolean found = false;
                for(int i=0;i<listNotice.size();i++){
                	Notice bean = listNotice.get(i);
                	if(null==bean) continue;
                	if(bean.topWeight==0 && -1==tempTop){
                		tempTop = i;//第一个非置顶的位置
                	}
                	if(bean.id.equals(id) && bean.type==notice.type){
                		found=true;
	                	listNotice.remove(i);
	                	//在置顶区域不需要移动直接替换
	                	if(bean.topWeight>0 || -1==notice.msgCount){//无消息的只需覆盖
	                		tempTop =  i;
	                		break;
	                	}
                	}
                	if(found && tempTop>=0){
                		break;
                	}
                }
                // No unpinned entry was seen, so the notice is appended.
                if(-1==tempTop){
                	tempTop = listNotice.size();
                }
                listNotice.add(tempTop, notice);
                noticeAdapter.notifyDataSetChanged();
                // Tells other listeners the total unread count changed, then persists the notice.
                ct.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_MSG_COUNT));
                NoticeManager.getInstance(ct).saveNotice(notice);
            }
            else if (action.equals(IMPubConstant.ACTION_SAVE_DRAFT)) {
                // Uses the same placement as new messages. A pinned entry stays put, an empty
                // draft leaves a found entry where it was, and a non-empty draft moves it to the
                // top of the unpinned block. An unknown id gets a new notice stamped with server
                // time.
                String id = intent.getStringExtra("id");
                int type = intent.getIntExtra("type", 0);
                String draft = intent.getStringExtra("draft");
                Notice notice = null;
                int tempTop = -1;
                for(int i=0;i<listNotice.size();i++){
                	Notice bean = listNotice.get(i);
                	if(bean.topWeight==0 && -1==tempTop){
                		tempTop = i;//第一个非置顶的位置
                	}
                	if(bean.id.equals(id) && bean.type==type){
                		notice=bean;
                		listNotice.remove(i);
	                	//在置顶区域或有草稿可前进，无草稿在前面可后退
	                	if(bean.topWeight>0){
	                		tempTop =  i;
	                		break;
	                	}
	                	// An empty draft keeps the entry at its own index; only a non-empty draft
	                	// moves it up.
	                	if(draft.length()==0){
	                		tempTop = i;
	                		break;
	                	}
                	}
                	if(notice!=null && tempTop>=0){
                		break;
                	}
               }
               if(-1==tempTop){
               	tempTop = listNotice.size();
               }
                if (notice == null) {
                	notice = new Notice(id, type, 0, IMMsgCenter.getServerTime(), "", 0, draft);
                }
                notice.draft = draft;
                listNotice.add(tempTop, notice);
                NoticeManager.getInstance(ct).saveNotice(notice);
                noticeAdapter.notifyDataSetChanged();
            }
            else if (action.equals(IMPubConstant.ACTION_TO_TOP)) {
                // flag defaults to true. Pinning inserts at index 0 with the current time in
                // milliseconds as topWeight. Unpinning sets topWeight to 0 and inserts at the
                // first unpinned index.
                String id = intent.getStringExtra("id");
                int type = intent.getIntExtra("type", 0);
                boolean toTop = intent.getBooleanExtra("flag", true);
                Notice notice = null;
                int tempTop = -1;
                for(int i=0;i<listNotice.size();i++){
                	Notice bean = listNotice.get(i);
                	if(bean.topWeight==0 && -1==tempTop){
                		tempTop = i;//第一个非置顶的位置
                	}
                	if(bean.id.equals(id) && bean.type==type){
                		notice=bean;
                		listNotice.remove(i);
                		// Steps back after removal so the entry that shifted into index i is still
                		// examined. For [X(pinned), P2(pinned), A], unpinning X removes it, keeps
                		// scanning, finds A at 1 and gives [P2, X, A].
                		i--;
                	}
                	if(notice!=null && tempTop>=0){
                		break;
                	}
               }
               if(-1==tempTop){
               	tempTop = listNotice.size();
               }
               if(toTop){
            	   tempTop=0;
               }
               if(notice!=null && notice.topWeight==0 && !toTop){//直接丢弃
            	   return;
               }
                if (notice == null) {
                	// An unpin request for an id not in the list changes nothing.
                	if(!toTop) return;
                	notice = new Notice(id, type, 0, IMMsgCenter.getServerTime(), "", 0, "");
                }
                if(toTop){
                	notice.topWeight = new Date().getTime();
                }else{
                	notice.topWeight = 0;
                }
               
                listNotice.add(tempTop, notice);
                noticeAdapter.notifyDataSetChanged();
                NoticeManager.getInstance(ct).saveNotice(notice);
            }
            //清空聊天历史
            else if (action.equals(IMPubConstant.ACTION_EMPTY_HISTORY_MESSAGE)) {
                // Clears only the preview of the matching notice and saves it; its position and
                // unread count stay.
                String id = intent.getStringExtra("id");
                int type = intent.getIntExtra("type", 0);
                for(Notice bean:listNotice){
                	try{
                		if (!bean.id.equals(id) || type != bean.type) {
                			continue;
                		}
                		bean.content = "";
                		NoticeManager.getInstance(ct).saveNotice(bean);
                		break;
                	}catch(Exception e){
                		LogUtil.exception(e);
                	}
                }
                noticeAdapter.notifyDataSetChanged();
            }
            
            //删除聊天历史
            else if (action.equals(IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE)) {
                // Removes the matching entry from memory only; nothing is saved here.
                String id = intent.getStringExtra("id");
                int type = intent.getIntExtra("type", 0);
                for(Notice bean:listNotice){
                	try{
                		if (!bean.id.equals(id) || type != bean.type) {
                			continue;
                		}
                	
                		listNotice.remove(bean);
                		// The break right after remove stops the for-each from advancing its
                		// iterator past the change.
                		break;
                	}catch(Exception e){
                		LogUtil.exception(e);
                	}
                }
                noticeAdapter.notifyDataSetChanged();
            }
            
            else if(action.equals(PubConstant.CLEAR_FUNC_NUM)){
                // Zeroes and saves the count of the entry whose id equals "key". The adapter is
                // not refreshed here.
                String key = intent.getStringExtra("key");
                for(Notice bean:listNotice){
                	if(key.equals(bean.id)){
                		bean.msgCount = 0;
                		NoticeManager.getInstance(ct).saveNotice(bean);
                		break;
                	}
                }
            } else if(IMPubConstant.ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM.equals(action)) {
                // The notice id is groupId when it is non-empty, otherwise senderId. Entries are
                // matched by id alone, not by type.
                String senderId = intent.getExtras().getString("senderId");
                String groupId = intent.getExtras().getString("groupId");
                User user = UserManager.getInstance(getActivity()).getUserById(senderId);
                String noticeId;
                if(!"".equals(groupId) && groupId!= null) {
                    noticeId = groupId;//说明是群聊组
                } else {
                    noticeId = senderId;
                }
                String senderName = user.getName();
                // number keeps pace with the for-each position, so listNotice.get(number) is the
                // matching bean.
                int number = 0;
                for (Notice bean : listNotice) {
                    if (bean.id.equals(noticeId)) {
                        JSONObject js = new JSONObject();
                        try {
                            js.put("type","IM_txt");
                            js.put("content",senderName + "撤回了一条消息");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The withdrawal text replaces the preview in memory only and is not
                        // saved. Only the first match is updated.
                        listNotice.get(number).content = js.toString();
                        noticeAdapter.notifyDataSetChanged();
                        return;
                    }
                    number++;
                }
            } else if(IMPubConstant.ACTION_FOREGROUND_WITHDRAW_MESSAGE_KIM.equals(action)) {
                String senderId = intent.getExtras().getString("senderId");
                // The notice is located by targetId.
                String noticeId = intent.getExtras().getString("targetId");//信息显示人
                User user = UserManager.getInstance(getActivity()).getUserById(senderId);
                String senderName;
                // When the withdrawer is the logged-in user, the preview says "你" (you) instead of
                // the sender's name.
                if (user.id.equals(MsgSyncCenter.getInstance(getActivity()).getHttpUser())){
                    senderName = "你";
                } else {
                    senderName = user.getName();
                }
                int number = 0;
                for (Notice bean : listNotice) {
                    if (bean.id.equals(noticeId)) {
                        JSONObject js = new JSONObject();
                        try {
                            js.put("type","IM_txt");
                            js.put("content",senderName + "撤回了一条消息");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listNotice.get(number).content = js.toString();
                        noticeAdapter.notifyDataSetChanged();
                        return;
                    }
                    number++;
                }
            } else if(IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY_KIM.equals(action)) {
                // The preview becomes a "sys" type entry saying a message was deleted. It is
                // changed in memory only, and only the first match is updated.
                String noticeId = intent.getStringExtra("target_id");
                int number = 0;
                for (Notice bean : listNotice) {
                    if (bean.id.equals(noticeId)) {
                        JSONObject js = new JSONObject();
                        try {
                            js.put("type","sys");
                            js.put("content","你删除了一条消息");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listNotice.get(number).content = js.toString();
                        noticeAdapter.notifyDataSetChanged();
                        return;
                    }
                    number++;
                }
            }
        }
    };

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {// 当触摸屏幕移动背景的时候
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				hideInput();
				boolean isMove = noticeAdapter.isMove();// 判断是否是可移动状态
				if (!isMove) {// 如果不是移动状态则拦截当前事件，让当前view自己处理touch事件
					boolean isOffet = noticeAdapter.isOffet();
					if (isOffet) {
						noticeAdapter.setFlybackMove(noticeAdapter.getMoveJid());
						return true;
					} else {
						return false;
					}
				} else {
					return true;
				}
			} else if (MotionEvent.ACTION_MOVE == event.getAction()) {// 当移动的时候则不执行它的父元素的onTouch事件
				boolean isOffet = noticeAdapter.isOffet();// 判断当前是不是可以移动状态
				if (!isOffet) {// 如果不可以移动则让当然view自己处理Touch，如果可以移动则由listview处理，自行处理
					return false;
				} else {
					return true;
				}
			}
		} catch (Exception e) {
			LogUtil.exception(e);
			return true;
		}
		return false;
	}
}
