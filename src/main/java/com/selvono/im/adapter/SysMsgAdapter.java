/*
 * Shows system notices about group invitations and fixed-group applications, each with a name, a
 * date, content and either Agree/Refuse buttons or a final status. getView reads every field from
 * each IMMessage's content JSON. A pending GROUP_ADD or FIXGROUP_APPLY notice gets buttons wired
 * to GroupListtener or FixGroupListtener. On a click, the listener shows a progress dialog and
 * calls IMMsgCenter. On success it writes agree into the notice, saves it through MessageManager
 * and refreshes the list, which the LazyAdapter parent throttles.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jomoo.imobile.R;

import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.util.DatePatternUtils;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;
import com.selvono.widget.ProgressDialog;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SysMsgAdapter extends LazyAdapter {

    private Context ct;
    private List<IMMessage> list;
    /**
     * Holds the most recent dialog created by a click, and each callback dismisses whichever
     * dialog the field holds when it runs.
     */
    private ProgressDialog mProgressDialog = null;

    public SysMsgAdapter(Context ct, List<IMMessage> list) {
        this.ct = ct;
        this.list = list;
    }


    @Override
    public void notifyDataSetChanged() {
        // Delegates to LazyAdapter, so refreshes from the click callbacks are still batched into
        // at most one per 500 ms.
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public IMMessage getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(ct, R.layout.kim_item_sys_msg, null);
            holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_head);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvContent = (TextView) convertView
                    .findViewById(R.id.tv_content);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            holder.tvAgree = (TextView) convertView.findViewById(R.id.tv_agree);
            holder.tvRefuse = (TextView) convertView.findViewById(R.id.tv_refuse);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // All three status views start hidden on every bind, because the row may be recycled from
        // a notice that showed them.
        holder.tvStatus.setVisibility(View.GONE);
        holder.tvAgree.setVisibility(View.GONE);
        holder.tvRefuse.setVisibility(View.GONE);

        IMMessage msg = getItem(position);
        String type = msg.content.optString("noticeType", "");
        String id = msg.content.optString("id", "");
        String name = msg.content.optString("name", "????");
        String groupName = "";
        String content = msg.content.optString("content", "");
        // Types starting with GROUP take this branch. FIXGROUP_APPLY does not start with GROUP, so
        // it falls to the else branch.
        if (type.startsWith("GROUP")) {
            holder.ivHead.setImageResource(R.drawable.ic_group);
            groupName = msg.content.optString("groupName", "");
            if ("GROUP_ADD".equals(type)) {
                // Once agree is present, as the listeners below write it on success, the row shows
                // the outcome text instead of buttons.
                if (msg.content.has("agree")) {
                    holder.tvStatus.setVisibility(View.VISIBLE);
                    if (msg.content.optBoolean("agree", false)) {
                        holder.tvStatus.setText("已同意");
                    } else {
                        holder.tvStatus.setText("已拒绝");
                    }
                } else {
                    holder.tvAgree.setVisibility(View.VISIBLE);
                    holder.tvRefuse.setVisibility(View.VISIBLE);
                    // Each bind attaches fresh listeners tied to this notice, replacing any left
                    // on a recycled row.
                    holder.tvAgree.setOnClickListener(new GroupListtener(msg, true));
                    holder.tvRefuse.setOnClickListener(new GroupListtener(msg, false));
                }
            }
        } else {

            // Every non-GROUP notice also gets the group icon and group name, but only
            // FIXGROUP_APPLY gets buttons or a status.
            holder.ivHead.setImageResource(R.drawable.ic_group);
            groupName = msg.content.optString("groupName", "");

            if ("FIXGROUP_APPLY".equals(type)) {
                if (msg.content.has("agree")) {
                    holder.tvStatus.setVisibility(View.VISIBLE);
                    if (msg.content.optBoolean("agree", false)) {
                        holder.tvStatus.setText("已同意");
                    } else {
                        holder.tvStatus.setText("已拒绝");
                    }
                } else {
                    holder.tvAgree.setVisibility(View.VISIBLE);
                    holder.tvRefuse.setVisibility(View.VISIBLE);
                    holder.tvAgree.setOnClickListener(new FixGroupListtener(msg, true));
                    holder.tvRefuse.setOnClickListener(new FixGroupListtener(msg, false));
                }
            }
        }
        // The name column shows the group name, which stays empty when the notice has no
        // groupName.
        holder.tvName.setText(groupName);
        holder.tvDate.setText(DatePatternUtils.getFormatTime(new Date(msg.time)));
        holder.tvContent.setText(content);
        return convertView;
    }

    class Holder {
        ImageView ivHead;
        TextView tvName, tvDate, tvContent, tvStatus, tvAgree, tvRefuse;
    }

    /**
     * 固定群组同意或拒绝
     */
    class FixGroupListtener implements View.OnClickListener {

        /**
         * The notice this button decides on, and whether the button is Agree or Refuse.
         */
        IMMessage msg;
        boolean agree;

        public FixGroupListtener(IMMessage msg, boolean agree) {
            this.msg = msg;
            this.agree = agree;
        }

        @Override
        public void onClick(View v) {

            mProgressDialog = ProgressDialog.createDialog(ct, null, false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
            // The request is built from the notice's groupId, groupName, applyPersonId and
            // applyPersonName, each of which defaults to an empty string.
            String groupId = msg.content.optString("groupId", "");
            String groupName = msg.content.optString("groupName", "");
            String applyPersonId = msg.content.optString("applyPersonId", "");
            String applyPersonName = msg.content.optString("applyPersonName", "");

            MsgSyncCenter.RequstListener listener = new MsgSyncCenter.RequstListener() {
                @Override
                public void success(JSONObject result) {
                    // The content string is taken before agree is added, so it still matches
                    // duplicates of the original application.
                    String msgContent = msg.content.toString();
                    try {
                        msg.content.put("agree", agree);
                    } catch (JSONException e) {
                        LogUtil.exception(e);
                    }

                    MessageManager.getInstance(ct).saveIMMessage(msg);

                    //更新通知消息的缓存
                    Iterator<IMMessage> it = list.iterator();

                    // Each cached notice whose content string equals the pre-update one is removed
                    // from the list and deleted from storage by serviceId. The decided notice no
                    // longer matches because its content now carries agree. Removing through the
                    // iterator avoids a ConcurrentModificationException.
                    while (it.hasNext()) {
                        IMMessage immsg = it.next();

                        String cachedContent = immsg.content.toString();
                        if (msgContent.equals(cachedContent)) {
                            it.remove();
                            String serviceId = immsg.serviceId + "";
                            MessageManager.getInstance(ct).delMessageByserverId(serviceId);
                        }
                    }

                    // The refresh goes through the throttled notifyDataSetChanged, so the new
                    // status may appear up to 500 ms later.
                    notifyDataSetChanged();
                    mProgressDialog.dismiss();
                }

                @Override
                public void faild(JSONObject result) {
                    // A failure leaves the notice unchanged, so its buttons stay and the decision
                    // can be retried.
                    mProgressDialog.dismiss();
                    Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
                }
            };
            // Both calls build a Group with type 1, the value GroupListAdapter draws with the
            // group icon, and a User from the applicant fields.
            if (agree) {
                IMMsgCenter.fixGroupAgree(ct,
                        new Group(groupId, groupName, 1),
                        new User(applyPersonId, applyPersonName, 1, ""),
                        listener);
            } else {
                IMMsgCenter.fixGroupRefuse(ct,
                        new Group(groupId, groupName, 1),
                        new User(applyPersonId, applyPersonName, 1, ""),
                        listener);
            }
        }
    }

    /**群组同意或拒绝*/
    class GroupListtener implements View.OnClickListener {

        /**
         * The invitation notice to answer, and whether the answer is Agree.
         */
        IMMessage msg;
        boolean agree;

        public GroupListtener(IMMessage msg, boolean agree) {
            this.msg = msg;
            this.agree = agree;
        }

        @Override
        public void onClick(View v) {
            mProgressDialog = ProgressDialog.createDialog(ct, null, false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();

            // The inviter comes from the notice's id and name keys, which getView reads but does
            // not display.
            final String groupId = msg.content.optString("groupId", "");
            final String groupName = msg.content.optString("groupName", "");
            final String inviterId = msg.content.optString("id", "");
            final String inviterName = msg.content.optString("name", "");

            IMMsgCenter.groupAgreeOrRefuse(ct, groupId,
                    groupName, inviterId, inviterName, agree,
                    new MsgSyncCenter.RequstListener() {

                        @Override
                        public void success(JSONObject result) {
                            try {
                                // The decision is written into the notice content before saving,
                                // so the next bind shows the status instead of buttons.
                                msg.content.put("agree", agree);
                            } catch (JSONException e) {
                                LogUtil.exception(e);
                            }

                            MessageManager.getInstance(ct).saveIMMessage(msg);

                            // Unlike the fixed-group path, no duplicate notices are removed from
                            // the list here.
                            SysMsgAdapter.this.notifyDataSetChanged();
                            // An agreed invitation saves the group locally with type 2 and
                            // subscribes its topic, as a GROUP_ADD notice does.
                            if (agree) {
                                GroupManager.getInstance(ct).saveGroup(new Group(groupId, groupName, 2));
                                MsgSyncCenter.getInstance(ct).addTopic("g/" + groupId);
                            }
                            mProgressDialog.dismiss();
                        }

                        @Override
                        public void faild(JSONObject result) {
                            // On failure the notice gets no agree key, so the buttons remain.
                            mProgressDialog.dismiss();
                            Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
}
