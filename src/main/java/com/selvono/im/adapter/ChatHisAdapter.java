/*
 * Renders the recent-conversation list from Notice records and adds swipe-left-to-delete on each
 * row. getView picks a title and icon for each kind of notice (group, discussion, the current
 * account, function keys, system, or a user). It builds a one-line preview from a draft or the
 * JSON message body and wires clicks and touches to a MoveListenner. Swipe state is shared across
 * all rows in three fields: move while an animation runs, offet while one row sits slid open, and
 * mMoveJid naming that row. offetDistance finds a row's views in the ListView by the
 * "move"/"delete" tags set in getView.
 */
package com.selvono.im.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.data.db.AccountDao;
import com.selvono.entity.ModuleFunc;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.DatePatternUtils;
import com.selvono.im.util.ExpressionUtil;
import com.selvono.im.util.ImageUtil;
import com.selvono.utils.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatHisAdapter extends BaseAdapter {

	private List<Notice> notices;
	private Context mContext;
	private ListView mListView;
	/**
	 * True only while a slide animation runs; touches on rows are swallowed until onAnimationEnd
	 * clears it.
	 */
	private boolean move = false;
	/**
	 * True while one row rests slid left with its delete button showing; the next press on a row
	 * slides it back instead of acting.
	 */
	private boolean offet = false;
	private String mMoveJid;
	private int moveDistance = 0;
	private MoveListenner mMoveListenner;

	public ChatHisAdapter(Context mContext, List<Notice> notices,
			ListView listView) {
		this.mContext = mContext;
		this.notices = notices;
		this.mListView = listView;
		// The slide distance is 60 dp converted to pixels by Util.dip2px, used both to open a row
		// and to fly it back.
		this.moveDistance = Util.dip2px(mContext, 60);
	}

	public int getCount() {
		return notices != null ? notices.size() : 0;
	}

	public Notice getItem(int position) {
		return notices.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.kim_item_chat_his,
					null);
			holder.newTitle = (TextView) convertView.findViewById(R.id.new_title);
			holder.itemIcon = (ImageView) convertView.findViewById(R.id.new_icon);
			holder.newContent = (TextView) convertView.findViewById(R.id.new_content);
			holder.newDate = (TextView) convertView.findViewById(R.id.new_date);
			holder.paopao = (TextView) convertView.findViewById(R.id.paopao);
			holder.delete = (TextView) convertView.findViewById(R.id.recent_chat_item_delete);
			holder.chatLayout = (LinearLayout) convertView.findViewById(R.id.recent_chat_layout);
			holder.tvDraft = (TextView) convertView.findViewById(R.id.tv_draft);
			holder.ivContentIcon = (ImageView) convertView.findViewById(R.id.iv_content_icon);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final Notice notice = notices.get(position);
		if (notice != null) {
			// Types 1 and 2 are both looked up as groups and differ only in icon; a missing group
			// shows "????" as its title.
			if (1 == notice.type) {
				Group g = GroupManager.getInstance(mContext).getGroup(
						notice.id);
				holder.newTitle.setText(g != null ? g.name : "????");
				holder.itemIcon.setImageResource(R.drawable.ic_group);
				holder.itemIcon.setTag("");
			} else if (2 == notice.type) {
				Group g = GroupManager.getInstance(mContext).getGroup(
						notice.id);
				holder.newTitle.setText(g != null ? g.name : "????");
				holder.itemIcon.setImageResource(R.drawable.ic_discussion);
				holder.itemIcon.setTag("");
			} else {
				// A notice keyed by the logged-in account's own id gets a fixed title and icon.
				if(notice.id.equals(MsgSyncCenter.getInstance(mContext).getHttpUser())) {
					holder.newTitle.setText("文件助手");
					holder.itemIcon.setImageResource(R.drawable.ic_share_pc);
					holder.itemIcon.setTag("");
				}
				else if (notice.id.equalsIgnoreCase("response")
						|| notice.id.equalsIgnoreCase("meeting")
						|| notice.id.equalsIgnoreCase("todo")
						|| notice.id.equalsIgnoreCase("question")
						|| notice.id.equalsIgnoreCase("weChat")
						|| notice.id.equalsIgnoreCase("task")
						|| notice.id.equalsIgnoreCase("ticket")) {
					// The seven function keys above are compared ignoring case; title and icon
					// come from the ModuleFunc stored under that key, with a fixed fallback title
					// and icon when none is found.
					ModuleFunc f = new AccountDao(mContext)
							.findFuncByKey(notice.id);
					if (f != null) {
						holder.newTitle.setText(f.getFtitle());
						String iconUrl = AppContext.getInstance().getAppHost()
							 + f.getFicon();
						ImageUtil.setImage(holder.itemIcon, iconUrl,
								R.drawable.ic_app_load,
								ImageUtil.IMAGE_TYPE.CHAT_IMG_DETAIL);
					} else {
						holder.newTitle.setText("未知功能");
						holder.itemIcon.setImageResource(R.drawable.ic_main_yhby);
					}
				} else if(notice.id.equalsIgnoreCase("kingnode")) {
					holder.itemIcon.setTag("");
					holder.itemIcon.setImageResource(R.drawable.ic_xx_mesege);
					holder.newTitle.setText("系统消息");
				} else {
					// Any other id is taken as a user id; the result is dereferenced directly, so
					// getUserById must return a non-null user.
					User user = UserManager.getInstance(mContext).getUserById(
							notice.id);
					holder.newTitle.setText(user.getName());
					ImageUtil.setImage(holder.itemIcon,
							AppContext.getInstance().getAppHost()
									+ user.imgUrl, R.drawable.ic_emp,
							ImageUtil.IMAGE_TYPE.ME_HEAD);
				}
			}

			// The background is set in both branches because a recycled row view would otherwise
			// keep the tint of an earlier notice.
			if (notice.topWeight > 0) {
				holder.chatLayout.setBackgroundColor(Color.parseColor("#eeffee"));
			} else {
				holder.chatLayout.setBackgroundColor(Color.parseColor("#ffffff"));
			}
			try {
				String content = "";
				// A non-empty draft takes precedence over the last message and shows the draft
				// label; an empty draft means there is none.
				if (notice.draft.length() > 0) {
					holder.tvDraft.setVisibility(View.VISIBLE);
					content = notice.draft;
					holder.ivContentIcon.setVisibility(View.GONE);
				}
				else{
					// notice.content is parsed as a JSON object; "content" defaults to empty and
					// "type" to IM_txt, so a body with neither field previews as an empty text
					// message.
					JSONObject jsonContent = new JSONObject(notice.content);
					content = jsonContent.optString("content", "");
					String type = jsonContent.optString("type", "IM_txt");
					if (type.equals("IM_txt") || type.equals("sys")) {
						holder.ivContentIcon.setVisibility(View.GONE);
					} else {
						// Media messages show only a type icon and no text; IM_share reuses the
						// picture icon.
						content = "";
						holder.ivContentIcon.setVisibility(View.VISIBLE);
						if (type.equals("IM_img"))
							holder.ivContentIcon
									.setImageResource(R.drawable.ic_list_talk_state_pic);
						else if (type.equals("IM_file"))
							holder.ivContentIcon
									.setImageResource(R.drawable.ic_list_talk_state_file);
						else if (type.equals("IM_audio"))
							holder.ivContentIcon
									.setImageResource(R.drawable.ic_list_talk_state_mic);
						else if (type.equals("IM_share"))
							holder.ivContentIcon
									.setImageResource(R.drawable.ic_list_talk_state_pic);
					}
					// For group and discussion notices the preview is prefixed with the sender:
					// "我:" for the current account, otherwise the sender's name and a colon, left
					// off when that name is "????".
					if (1 == notice.type || 2 == notice.type) {
						String senderId = jsonContent.optString("senderId", "");
						if (senderId
								.equals(MsgSyncCenter.getInstance(mContext)
										.getHttpUser())) {
							content = "我:" + content;
						} else {
							User sender = UserManager.getInstance(mContext)
									.getUserById(senderId);
							if (!sender.getName().equals("????")) {
								content = sender.getName() + ":" + content;
							}
						}
					}
					holder.tvDraft.setVisibility(View.GONE);
				}

				// Matches k_n_d_f000 through k_n_d_f099 and k_n_d_f100 through k_n_d_f107; any hit
				// sends the preview, with a space appended, through ExpressionUtil.txtToFace with
				// 16 dp images.
				String zhengze = "k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]";
				Pattern p = Pattern.compile(zhengze);
				if (content != null && p.matcher(content).find()) {
					try {
						int px = Util.dip2px(mContext, 16);
						SpannableString spannableString = ExpressionUtil
								.txtToFace(mContext, content + " ", zhengze, px, px);
						holder.newContent.setText(spannableString);
					} catch (Exception e) {
						LogUtil.exception(e);
					}
				} else {
					holder.newContent.setText(content);
				}
			} catch (JSONException e) {
				holder.newContent.setText("");
			}

			holder.newDate.setText(DatePatternUtils.getFormatTime(new Date(
					notice.time)));

			// Unread badge: 150 shows "99+", 7 shows "7", and zero or below hides it.
			if (notice.msgCount > 99) {
				holder.paopao.setText("99+");
				holder.paopao.setVisibility(View.VISIBLE);
			} else if (notice.msgCount > 0) {
				holder.paopao.setText(notice.msgCount + "");
				holder.paopao.setVisibility(View.VISIBLE);
			} else {
				holder.paopao.setVisibility(View.GONE);
			}
			// The delete button always starts hidden on bind; only the end of an opening slide
			// shows it.
			holder.delete.setVisibility(View.GONE);
			// offetDistance finds this row's views later by these tags; a recycled view is
			// retagged, so the lookup follows whichever row now shows the notice.
			holder.delete.setTag("delete" + notice.id);
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// mMoveListenner is used without a null check, so setMoveListenner must run
					// before any row is clicked or slid.
					mMoveListenner.deleteItem(notice);
				}
			});
			holder.chatLayout.setTag("move" + notice.id);
			holder.chatLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mMoveListenner.onclickItem(notice);
				}
			});

			try {
				holder.chatLayout.clearAnimation();

				// Swipe left to reveal the delete button
				holder.chatLayout.setOnTouchListener(new View.OnTouchListener() {
					private int lastX = 0;

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						// A press first hides the keyboard. During an animation it is swallowed.
						// If a row is open, that row flies back and the press is swallowed, so at
						// most one row stays open. Otherwise the start x is recorded and false
						// lets the clickable layout handle the press itself.
						case MotionEvent.ACTION_DOWN:
							hindInput();
							if (move) {
								return true;
							} else if (offet) {
								setFlybackMove(mMoveJid);
								return true;
							} else {
								lastX = (int) event.getX();
								return false;
							}
						case MotionEvent.ACTION_MOVE:
							if (move || offet) {
								return false;
							}
							int x = (int) event.getX();
							// A leftward drag of more than 30 pixels from the press point opens
							// this row; smaller or rightward moves fall through to normal
							// handling.
							if (lastX - x > 30) {
								mMoveJid = notice.id;
								move = true;
								holder.delete.setVisibility(View.GONE);
								offetDistance(mMoveJid, -moveDistance);
								return true;
							} else {
								return false;
							}
						case MotionEvent.ACTION_UP:
							// Consuming the release while sliding or open keeps it from also
							// becoming a click on the row.
							if (move || offet) {
								return true;
							} else {
								return false;
							}
						}
						return false;
					}
				});

			} catch (Exception e) {
				LogUtil.exception(e);
			}

			
		}
		return convertView;
	}

	public void setMoveListenner(MoveListenner mMoveListenner) {
		this.mMoveListenner = mMoveListenner;
	}

	class Holder {
		TextView newTitle;
		ImageView itemIcon;
		TextView newContent;
		TextView newDate;
		TextView paopao;
		TextView delete;
		LinearLayout chatLayout;
		TextView tvDraft;
		ImageView ivContentIcon;
	}

	/**
	 * Slides the row with the given id: a negative offset animates from 0 to the offset (opening),
	 * a positive one from minus the offset back to 0 (closing). With 120 px, opening moves 0 →
	 * -120 over 300 ms and fillAfter holds it there. If either tagged view is not in the list,
	 * nothing happens and the flags stay as they were.
	 */
	public void offetDistance(final String aid, final int offset_x) {
		final TextView viewTxt = (TextView) mListView
				.findViewWithTag("delete" + aid);

		final LinearLayout layout = (LinearLayout) mListView
				.findViewWithTag("move" + aid);

		if (viewTxt == null || layout == null) {
			return;
		}

		TranslateAnimation animation = null;
		if (offset_x < 0) {
			animation = new TranslateAnimation(0, offset_x, 0, 0);
		} else {
			animation = new TranslateAnimation(-offset_x, 0, 0, 0);
		}
		animation.setDuration(300);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				move = false;
				if (offset_x > 0) {
					offet = false;
					viewTxt.setVisibility(View.GONE);
					mMoveListenner.showDeleteView(false);
				} else {
					offet = true;
					viewTxt.setVisibility(View.VISIBLE);
					mMoveListenner.showDeleteView(true);
				}
			}
		});

		layout.startAnimation(animation);
	}

	public void setMove(boolean move) {
		this.move = move;
	}

	public boolean isMove() {
		return move;
	}

	public void setOffet(boolean offet) {
		this.offet = offet;
	}

	public boolean isOffet() {
		return offet;
	}

	public String getMoveJid() {
		return mMoveJid;
	}

	/**
	 * Closes a row by sliding it back the same distance used to open it; does nothing without a
	 * ListView.
	 */
	public void setFlybackMove(String aid) {
		if (mListView != null) {
			offetDistance(aid, moveDistance);
		}
	}

	/**
	 * Needs mContext to be an Activity with a focused view; otherwise the cast or the
	 * getCurrentFocus dereference throws and is only logged.
	 */
	public void hindInput() {
		try {
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow((((Activity) mContext)).getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}

	/**
	 * True only when the path names an existing file; a null path or any exception yields false.
	 */
	public boolean fileIsExists(String strFile) {
		try {
			File f = new File(strFile);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
