/*
 * Keeps groups in a static in-memory map keyed by group id, and broadcasts intents so other
 * components refresh when groups change. The singleton resolves an application Context, falling
 * back to AppContext when null, and uses it for the database and for broadcasts. saveGroups clears
 * the current HTTP user's im_group rows and then caches each group. removeGroup evicts one group,
 * deletes its messages and notices, and broadcasts delete, count and exit intents. clear only
 * empties the map.
 */
package com.selvono.im.manager;

import android.content.Context;
import android.content.Intent;

import com.selvono.AppContext;
import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.entity.Group;
import com.selvono.im.util.IMPubConstant;
import com.selvono.msgsync.MsgSyncCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * 群组数据管理类。
 * 主要是内存管理，不用保存数据
 * */
public class GroupManager{
	
	private static Context ct;
	private static GroupManager groupManager = null;
	private static DBManager manager = null;
	
	//群组Map,保存群组
	private static HashMap<String, Group> mapCache = new HashMap<String, Group>();
	
	private GroupManager(Context context){
		if(context == null){
			// Used when no Context is supplied, so ct is never left null here.
			ct = AppContext.getInstance();
		}else{
			ct = context.getApplicationContext();
		}
		manager = DBManager.getInstance(ct);
	}
	
	public static GroupManager getInstance(Context context){
		if(groupManager == null){
			groupManager = new GroupManager(context);
		}
		return groupManager;
	}
	
	public List<Group> getGroups(){
		// A copy, so callers can change the list without touching the cache; HashMap iteration
		// order is unspecified.
		List<Group> list = new ArrayList<Group>();
		for(Group g : mapCache.values()) {
			list.add(g);
		}
		return list;
	}
	
	/**
	 * 获取群组
	 * */
	public Group getGroup(String id){
		return mapCache.get(id);
	}
	
	/**
	 * 保存群组
	 * */
	public void saveGroup(Group g){
		mapCache.put(g.id, g);
		if(ct != null){
			ct.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_GROUPS));
		}
	}
	
	public void saveGroups(List<Group> groups){
		
		SQLiteTemplate sqLite = SQLiteTemplate.getInstance(manager, false);
		
		// 清除原来登陆用户下的所有的旧讨论组
		sqLite.deleteByCondition("im_group", "[cur_user]=?", 
				new String[] { "" + MsgSyncCenter.getInstance(ct).getHttpUser() });
		
		for(Group g : groups){
			// saveGroup already caches the group and broadcasts, so each group sends one update
			// intent, and one more is sent after the loop.
			saveGroup(g);
			mapCache.put(g.id, g);
		}
		
		ct.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_GROUPS));
	}
	
	/***
	 * 退出群
	 * */
	public void removeGroup(String id){
		// remove returns null for an unknown id, so nothing is deleted or broadcast and repeated
		// calls do nothing.
		Group g = mapCache.remove(id);
		if(g != null){
			//删除消息表对应的聊天记录
			MessageManager.getInstance(ct).delMessageById(id, g.type);
			//删除系统消息的聊天记录
			NoticeManager.getInstance(ct).delChatNoticeHisWithSb(id, g.type);
			
			// Carries the id and group type so receivers can drop the matching chat history.
			Intent broadcast = new Intent(IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE);
			broadcast.putExtra("id", id);
			broadcast.putExtra("type", g.type);
			ct.sendBroadcast(broadcast);
			
			// 发送广播更新chat通信录中未读消息总数
			ct.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_MSG_COUNT));
			
			//退出群发广播
			Intent intent = new Intent(IMPubConstant.ACTION_EXIT_GROUP);
			intent.putExtra("id", id);
			ct.sendBroadcast(intent);
		}	
	}
	
	public void clear(){
		mapCache.clear();
	}
	
}
