/*
 * Holds one titled group of ModuleFunc entries with an id and a sort key, and is Serializable so a
 * whole group can be stored or passed along. compareTo orders groups numerically by mSort, so a
 * list of modules can be sorted before display.
 */
package com.selvono.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 *@ClassName Module.java
 *@Description 模板（标题）
 */
public class Module implements Serializable,Comparable<Module>{

	private static final long serialVersionUID = 1L;
	private String mId;			//标识
	private String moduleTitle;	//标题
	/**
	 * Kept as a String but compared as an integer in compareTo.
	 */
	private String mSort;		//排序
	private List<ModuleFunc> moduleFuncs;	//标题下的功能

	
	
	public Module() {
		super();
	}
	public Module(String moduleTitle, List<ModuleFunc> moduleFuncs) {
		super();
		this.moduleTitle = moduleTitle;
		this.moduleFuncs = moduleFuncs;
	}

	public String getmId() {
		return mId;
	}
	public void setmId(String mId) {
		this.mId = mId;
	}
	public String getModuleTitle() {
		return moduleTitle;
	}
	public void setModuleTitle(String moduleTitle) {
		this.moduleTitle = moduleTitle;
	}
	public List<ModuleFunc> getModuleFuncs() {
		return moduleFuncs;
	}
	public void setModuleFuncs(List<ModuleFunc> moduleFuncs) {
		this.moduleFuncs = moduleFuncs;
	}
	
	public String getmSort() {
		return mSort;
	}
	public void setmSort(String mSort) {
		this.mSort = mSort;
	}
	/**
	 * Parses both mSort values as ints, so "9" sorts before "10", which plain string order would
	 * reverse. If either is null or empty it returns 0, so that module ties with every other. A
	 * non-numeric value makes Integer.parseInt throw NumberFormatException.
	 */
	@Override
	public int compareTo(Module another) {
		int num = 0;
		if (!TextUtils.isEmpty(this.getmSort())&& !TextUtils.isEmpty(another.getmSort())) {
			Integer n1 = Integer.parseInt(this.getmSort()); 
			Integer n2 = Integer.parseInt(another.getmSort());
			num = n1.compareTo(n2);
		}
		return num;
	}
}
