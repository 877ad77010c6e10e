/*
 * Renders groups as rows with an icon, a name and, when the group's object field is true, an apply
 * link. getView recycles rows through a Holder kept in the view tag. The apply link calls
 * IMMsgCenter.applyFixGroup and reports the outcome in a toast.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.im.entity.Group;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.ToastUtil;

import java.util.List;

import org.json.JSONObject;

public class GroupListAdapter extends BaseAdapter {

    private Context ct;
    private List<Group> groups;

    public GroupListAdapter(Context ct, List<Group> groups) {
        this.ct = ct;
        this.groups = groups;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView, and with it getItem, is not reached for a null
        // list.
        return groups != null ? groups.size() : 0;
    }

    @Override
    public Group getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // A row is inflated only when there is no view to recycle, and its child views are looked
        // up once and cached in the tag.
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(ct, R.layout.kim_item_group_list, null);
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.im_group_item_icon);
            holder.name = (TextView) convertView
                    .findViewById(R.id.im_group_item_name);
            holder.apply = (TextView) convertView
                    .findViewById(R.id.tv_apply);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final Group group = getItem(position);

        holder.name.setText(group.name);

        //如果是可申请加入的固定群组, 右侧显示申请
        if(group.object!=null && (boolean)group.object){
            // When group.object is set it must hold a Boolean. The listener is set again on every
            // bind, so a recycled row applies for the group it now shows.
            holder.apply.setVisibility(View.VISIBLE);
            holder.apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyGroup(group);
                }
            });
        }else{
            // Hiding the link here matters because a recycled row may still show it from an
            // earlier group.
            holder.apply.setVisibility(View.GONE);
        }

        // Type 1 gets the group icon, and every other type gets the discussion icon.
        if (group.type == 1) {
            holder.icon.setImageResource(R.drawable.ic_group);
        } else {
            holder.icon.setImageResource(R.drawable.ic_discussion);
        }
        return convertView;
    }

    class Holder {
        ImageView icon;
        TextView name;
        //显示申请
        TextView apply;
    }

    /**申请加入固定群组*/
    private void applyGroup(Group g){
        IMMsgCenter.applyFixGroup(ct, g, new MsgSyncCenter.RequstListener() {  //申请
            @Override
            public void success(JSONObject result) {
                ToastUtil.showToast(ct, "申请已提交");
            }
            @Override
            public void faild(JSONObject result) {
                // On failure the toast shows the raw JSON of the result.
                ToastUtil.showToast(ct, result.toString());
            }
        });
    }
}
