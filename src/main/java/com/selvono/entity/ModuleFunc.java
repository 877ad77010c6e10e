/*
 * Holds one function entry inside a Module: its ids, titles in two languages, icon, download
 * address, versions, status, new-message count and sort key, plus package, address and size
 * strings. It orders by fsort the same way Module orders by mSort. toString prints every field for
 * logging.
 */
package com.selvono.entity;

import android.text.TextUtils;

import java.io.Serializable;

/**
 *@ClassName ModuleFunc.java
 *@Description 模板内部的功能
 */
public class ModuleFunc implements Serializable,Comparable<ModuleFunc>{

	private static final long serialVersionUID = 1L;
	private String fid;			//功能表示
	private String zip;			//功能下载地址（ZIP或图片地址）
	private String K2;			//扩展key（不同的处理）
	private String ftitle;		//标题（中/英）
	private String fstatus;		//状态（显示/隐藏）
	private String zipver;		//压缩包版本
	private String ficon;		//功能图标
	private String enftitle;	//英文标题
	private String interfaceUrl;//接口
	private String fversion;	//版本（显示用）
	private String funckey;		
	/**
	 * Starts at 0 unless set, since it is a primitive int.
	 */
	private int newmsg;			//新功能消息提示
	/**
	 * Kept as a String but compared as an integer in compareTo.
	 */
	private String fsort;		// 排序
	private String type;  
	private String androidPackage;
	private String address;
	private String size;

	public ModuleFunc() {
		super();
	}
	

	public ModuleFunc(String ftitle) {
		super();
		this.ftitle = ftitle;
	}

	/**
	 * Leaves every field except fid and ftitle null and newmsg at 0.
	 */
	public ModuleFunc(String fid, String ftitle) {
		super();
		this.fid = fid;
		this.ftitle = ftitle;
	}
	

	public String getFsort() {
		return fsort;
	}

	public void setFsort(String fsort) {
		this.fsort = fsort;
	}

	public String getFstatus() {
		return fstatus;
	}

	public void setFstatus(String fstatus) {
		this.fstatus = fstatus;
	}

	public int getNewmsg() {
		return newmsg;
	}

	public void setNewmsg(int newmsg) {
		this.newmsg = newmsg;
	}


	public String getFversion() {
		return fversion;
	}

	public void setFversion(String fversion) {
		this.fversion = fversion;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getK2() {
		return K2;
	}

	public void setK2(String k2) {
		K2 = k2;
	}

	public String getFtitle() {
		return ftitle;
	}

	public void setFtitle(String ftitle) {
		this.ftitle = ftitle;
	}

	public String getZipver() {
		return zipver;
	}

	public void setZipver(String zipver) {
		this.zipver = zipver;
	}

	public String getFicon() {
		return ficon;
	}

	public void setFicon(String ficon) {
		this.ficon = ficon;
	}

	public String getEnftitle() {
		return enftitle;
	}

	public void setEnftitle(String enftitle) {
		this.enftitle = enftitle;
	}


	public String getFunckey() {
		return funckey;
	}

	public void setFunckey(String funckey) {
		this.funckey = funckey;
	}

	public String getInterfaceUrl() {
		return interfaceUrl;
	}

	public void setInterfaceUrl(String interfaceUrl) {
		this.interfaceUrl = interfaceUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAndroidPackage() {
		return androidPackage;
	}

	public void setAndroidPackage(String androidPackage) {
		this.androidPackage = androidPackage;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * This accessor pair and getFstatus/setFstatus read and write the same fstatus field, so a
	 * value set through either is seen by both.
	 */
	public String getFStatus() {
		return fstatus;
	}

	public void setFStatus(String FStatus) {
		this.fstatus = FStatus;
	}


	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}


	/**
	 * Compares fsort values as integers, so "2" comes before "11". If either side is null or
	 * empty, the result is 0 and the two entries tie. A non-numeric fsort makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	@Override
	public int compareTo(ModuleFunc another) {
		int num = 0;
		if (!TextUtils.isEmpty(this.getFsort())&& !TextUtils.isEmpty(another.getFsort())) {
			Integer n1 = Integer.parseInt(this.getFsort()); 
			Integer n2 = Integer.parseInt(another.getFsort());
			num = n1.compareTo(n2);
		}
		return num;
	}
	
	@Override
	public String toString() {
		// String concatenation turns null fields into the text "null" and prints newmsg as a
		// number.
		return "ModuleFunc [fid=" + fid + ", zip=" + zip + ", K2=" + K2
				+ ", ftitle=" + ftitle + ", fstatus=" + fstatus + ", zipver="
				+ zipver + ", ficon=" + ficon + ", enftitle=" + enftitle
				+ ", interfaceUrl=" + interfaceUrl + ", fversion=" + fversion
				+ ", funckey=" + funckey + ", newmsg=" + newmsg + ", fsort="
				+ fsort + ", type=" + type + ", androidPackage="
				+ androidPackage + ", address=" + address + ", size=" + size
				+ "]";
	}
	
	
	

	
}
