/*
 * Holds one chat message: its local and server ids, target, sender, time, JSON content and send
 * status. It can be parcelled to pass between Android components and sorted by time. Only eleven
 * fields cross a parcel, written and read in the same fixed order. param, rids, curUser, hisFlag
 * and readFlag are not written, so a parcelled copy comes back with null, "", "", 0 and 0.
 */
package com.selvono.im.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvono.im.manager.IMMsgCenter;
import com.selvono.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM Message information
 * @Title: IMMessage.java
 * @Package com.selvono.im.entity
 * 
 */
public class IMMessage implements Parcelable ,Comparable<IMMessage>{
	/**
	 * 消息ID
	 */
	public final static String IMESSAGE_ID = "immessage.id";

	public final static String IMMESSAGE_KEY = "immessage.key";

	/**
	 * 执行myparmas则在应答响应的时候会出现
	 */
	public Object param;
	/*
	 * 规定message最开始的标识
	 */
	public String localId = "";
	/**
	 * 服务器返回的id
	 */
	public long serviceId = -1;
	public String rids = "";
	/**
	 * 目标 好友|群|讨论组
	 */
	public String targetId;
	public String targetName;
	/**
	 * 第一伟头像和群头像
	 */
	public int targetType;
	/**
	 * false则为接受的消息，反之为发送的消息
	 */
	public boolean sendFlag = true;

	/*
	 * 发送者ID
	 */
	public String senderId;
	/*
	 * 发送时间
	 */
	public long time;
	/*
	 * 发送消息
	 */
	public JSONObject content;
	/*
	 * 发送状态 0为开始发送 1为发送成功 2为发送失败
	 */
	public int sendStatus;
	/*
	 * 判断是否是帐号的消息
	 */
	public String curUser = "";
	/*
	 * 带文件的消息携带fileid
	 */
	public int fileId = -1;
	/*
	 * 区分历史记录
	 */
	public int hisFlag;

	public int readFlag = 0;

	/**
	 * Copies id, name and type out of target, so target must not be null.
	 */
	public IMMessage(String localId, long serviceId, User target,
			boolean sendFlag, String senderId, long time, JSONObject content,
			int sendStatus) {
		this.localId = localId;
		this.serviceId = serviceId;
		this.targetId = target.id;
		this.targetName = target.getName();
		this.targetType = target.type;
		this.sendFlag = sendFlag;
		this.senderId = senderId;
		this.time = time;
		this.content = content;
		this.sendStatus = sendStatus;
	}

	public IMMessage(String localId, String sender, User target,
			JSONObject content) {
		this.localId = localId;
		this.targetId = target.id;
		this.targetName = target.getName();
		this.targetType = target.type;
		this.senderId = sender;
		// The time comes from the message center's server time, not the device clock.
		this.time = IMMsgCenter.getServerTime();
		this.content = content;
		this.sendStatus = 0;

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of writes must match the reads in createFromParcel exactly, or every later
		// field is read wrongly.
		dest.writeString(localId);
		dest.writeLong(serviceId);
		dest.writeString(targetId);
		dest.writeString(targetName);
		dest.writeInt(targetType);
		dest.writeInt(sendFlag ? 1 : 0);
		dest.writeString(senderId);
		dest.writeLong(time);
		// content is turned into text here, so a message with null content cannot be parcelled.
		dest.writeString(content.toString());
		dest.writeInt(sendStatus);
		dest.writeInt(fileId);
	}

	public final static Parcelable.Creator<IMMessage> CREATOR = new Creator<IMMessage>() {

		@Override
		public IMMessage createFromParcel(Parcel source) {
			String localId = source.readString();
			long serviceId = source.readLong();
			String targetId = source.readString();
			String targetName = source.readString();
			int targetType = source.readInt();
			// Reverses the 1 or 0 written for sendFlag.
			boolean sendFlag = source.readInt() > 0;
			String senderId = source.readString();
			long time = source.readLong();
			// Starts with an empty object, so unparseable text leaves empty content instead of
			// null.
			JSONObject content = new JSONObject();
			try {
				content = new JSONObject(source.readString());
			} catch (JSONException e) {
				LogUtil.exception(e);
			}
			int sendStatus = source.readInt();
			int fileId = source.readInt();
			// A User is rebuilt with an empty image address only to carry the target id, name and
			// type into the constructor.
			IMMessage msg = new IMMessage(localId, serviceId, new User(
					targetId, targetName, targetType, ""), sendFlag,
					senderId, time, content, sendStatus);
			// Set apart because neither constructor takes a file id.
			msg.fileId = fileId;
			return msg;
		}

		@Override
		public IMMessage[] newArray(int size) {
			return new IMMessage[size];
		}
	};

	@Override
	public int compareTo(IMMessage another) {
		// Sorts by ascending time using comparisons, not a long subtraction cast to int; time 5
		// against 9 gives -1, equal times give 0.
		return this.time > another.time ? 1 : (this.time < another.time) ? -1: 0;
	}

	public int getReadFlag() {
		return readFlag;
	}

	public void setReadFlag(int readFlag) {
		this.readFlag = readFlag;
	}
	
	
}
