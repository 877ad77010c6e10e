/*
 * Plain holder for one file in a batch download: its name, URL and a flag string, each null until
 * set.
 */
package com.selvono.entity;

/**
 * 批量下载的文件项：名称、地址、标识
 */
public class DownFileEntity {

	private String name;
	private String url;
	private String flag;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
}
