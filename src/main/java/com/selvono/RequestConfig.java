/*
 * Catalogue of server requests, with one nested PubURL subclass per endpoint, each constructor
 * filling the inherited url, type, header and param fields. Every URL is built from
 * AppContext.getAppHost when the object is constructed, so a host changed in preferences affects
 * only objects created afterwards. Several constructors also read the app key, source system,
 * device id or version through AppContext and Util. Keys put with a null value are only declared
 * here and get no value from this class.
 */
package com.selvono;

import android.os.Build;

import com.selvono.data.PreferenceUtils;
import com.selvono.msgsync.Http;
import com.selvono.network.entity.PubURL;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;

public class RequestConfig {
	/**
	 * 配置获取服务端信息
	 */
	public static class GetServerInfo extends PubURL {
		public GetServerInfo() {
			// GET with no params; the device id, the app key and a fixed AEM tag travel as
			// X-xSimple headers instead.
			url = AppContext.getInstance().getAppHost() + "/server/info";
			type = Http.HTTP_TYPE.get;
			header.put("X-xSimple-IMEI", Util.getDevId(AppContext.getInstance()));
			header.put("X-xSimple-AppKey", AppContext.getInstance().getAppKey());
			header.put("X-xSimple-AppTopEM", "['AEM']");
		}
	}

	/**
	 * 配置获取Cookie
	 */
	public static class GetCookie extends PubURL {
		public GetCookie() {
			url = AppContext.getInstance().getAppHost() + "/api/login";
			type = Http.HTTP_TYPE.post;
			// user and password are declared with null; only remember has a value.
			param.put("user", null);
			param.put("password", null);
			param.put("remember", "true");
		}
	}

	/**
	 * 应用激活
	 * 
	 */
	public static class GetUserInfo extends PubURL {
		public GetUserInfo() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/device/register";
			type = Http.HTTP_TYPE.post;
			// Registration sends the source system and app key from preferences, the device id as
			// token, the device model as tname, and the version with its build type; login and
			// modules are null here.
			param.put("from", AppContext.getInstance().getFromSys());
			param.put("key", AppContext.getInstance().getAppKey());
			param.put("login", null);
			param.put("phone", Util.getPhone(AppContext.getInstance()));
			param.put("plat", "android");
			param.put("tname", Build.MODEL);
			param.put("token", Util.getDevId(AppContext.getInstance()));
			param.put("ver", Util.getSoftVersion());
			param.put("vtype", PubConstant.BUILD_VERSION_TYPE);
			param.put("modules", null);
		}
	}

	/**
	 * 获取联系人
	 * 
	 */
	public static class LoadContacts extends PubURL {
		public LoadContacts() {
			// The query p=0&s=10000 is fixed inside the URL string, so it cannot be changed
			// through param.
			url = AppContext.getInstance().getAppHost() + "/api/v1/org/employee-on-list/?p=0&s=10000";
			type = Http.HTTP_TYPE.get;
		}
	}

	/**
	 * 获取顶级部门
	 * 
	 */
	public static class GetTopDepartment extends PubURL {
		public GetTopDepartment() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/org/org/0";
			type = Http.HTTP_TYPE.get;
		}
	}

	/**
	 * 搜索联系人
	 * 
	 */
	public static class SearchEmp extends PubURL {
		public SearchEmp() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/org/employee-on/like";
			type = Http.HTTP_TYPE.post;
			param.put("name", null);
		}
	}

	/**
	 * 部门获取人员
	 * 
	 */
	public static class LoadDepartment extends PubURL {
		public LoadDepartment() {
			// The URL ends with a slash, so text appended to url becomes the last path segment;
			// LoadEmpInfo builds its URL the same way.
			url = AppContext.getInstance().getAppHost() + "/api/v1/org/org/org-emp/";
			type = Http.HTTP_TYPE.get;
		}
	}

	/**
	 * 更新检查
	 * 
	 */
	public static class CheckUpdate extends PubURL {
		public CheckUpdate() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/device/check-version";
			type = Http.HTTP_TYPE.post;
			// Same key, plat, ver and vtype values as GetUserInfo, without the device fields.
			param.put("key", AppContext.getInstance().getAppKey());
			param.put("plat", "android");
			param.put("ver", Util.getSoftVersion());
			param.put("vtype", PubConstant.BUILD_VERSION_TYPE);
		}
	}

	/**
	 * 校验设备和账号
	 * 
	 */
	public static class CheckDeviceStatus extends PubURL {
		public CheckDeviceStatus() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/device/check-device";
			type = Http.HTTP_TYPE.post;
			param.put("key", AppContext.getInstance().getAppKey());
			param.put("token", Util.getDevId(AppContext.getInstance()));
		}
	}

	/**
	 * 修改密码
	 * 
	 */
	public static class UpdatePwd extends PubURL {
		public UpdatePwd() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/emp/update-pwd";
			type = Http.HTTP_TYPE.post;
			param.put("old", null);
			param.put("new", null);
		}
	}

	/**
	 * 获取员工信息
	 * 
	 */
	public static class LoadEmpInfo extends PubURL {
		public LoadEmpInfo() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/org/employee/";
			type = Http.HTTP_TYPE.get;
		}
	}

	/**
	 * 更新员工信息
	 * 
	 */
	public static class UpdateEmpInfo extends PubURL {
		public UpdateEmpInfo() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/emp/update";
			type = Http.HTTP_TYPE.post;
			param.put("id", null);
		}
	}

	/**
	 * 软件信息
	 * 
	 */
	public static class LoadSoftInfo extends PubURL {
		public LoadSoftInfo() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/app/info";
			type = Http.HTTP_TYPE.post;
			param.put("key", AppContext.getInstance().getAppKey());
		}
	}

	/**
	 * 退出登录
	 * 
	 */
	public static class LogOut extends PubURL {
		public LogOut() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/device/logout";
			type = Http.HTTP_TYPE.post;
			// Only the device id and the platform are sent.
			param.put("token", Util.getDevId(AppContext.getInstance()));
			param.put("plat", "android");
		}
	}

	/**
	 * 投诉建议条目
	 * 
	 */
	public static class OpinionSys extends PubURL {
		public OpinionSys() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/opinion/sys";
			type = Http.HTTP_TYPE.get;
		}
	}

	/**
	 * 云盘文件列表
	 * 
	 */
	public static class CloudFileList extends PubURL {
		public CloudFileList() {
			url = AppContext.getInstance().getAppHost() + "/attr/search-file";
			type = Http.HTTP_TYPE.post;
			// p and s are passed as strings, "0" and "1000000", not as numbers.
			param.put("p", "0");
			param.put("s", "1000000");
		}
	}

	/**
	 * 云盘文件检测
	 * 
	 */
	public static class CloudFileCheck extends PubURL {
		public CloudFileCheck() {
			url = AppContext.getInstance().getAppHost() + "/attr/check-file";
			type = Http.HTTP_TYPE.post;
		}
	}

	/**
	 * 云盘文件删除
	 * 
	 */
	public static class CloudFileDel extends PubURL {
		public CloudFileDel() {
			url = AppContext.getInstance().getAppHost() + "/attr/delete-file";
			type = Http.HTTP_TYPE.post;
			param.put("fileIds", null);
		}
	}

	/**
	 * 获取客服列表
	 * 
	 */
	public static class GetJmCusSerList extends PubURL {
		public GetJmCusSerList() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/cusser/getJmCusSerList";
			type = Http.HTTP_TYPE.get;
		}
	}

	public static class GetThemeList extends PubURL {
		public GetThemeList() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/theme/getThemeList";
			type = Http.HTTP_TYPE.get;
		}
	}

	public static class GetWorkFuncsInfo extends PubURL {
		public GetWorkFuncsInfo() {
			// plat is the only parameter set here.
			url = AppContext.getInstance().getAppHost() + "/api/v1/workspace/function";
			type = Http.HTTP_TYPE.post;
			param.put("plat", "android");
		}
	}

	public static class SubscribeInfo extends PubURL {
		public SubscribeInfo() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/myself/subscribe";
			type = Http.HTTP_TYPE.post;
		}
	}

	/**
	 * 二维码扫描
	 * 
	 */
	public static class QcodeScan extends PubURL {
		/**
		 * The only constructor here that takes an argument: code becomes qrcodeNum, and the saved
		 * login name and password are read from preferences under save_name and save_pwd, becoming
		 * empty strings when absent.
		 */
		public QcodeScan(String code) {
			url = AppContext.getInstance().getAppHost() + "/qrcode/v1/scan";
			type = Http.HTTP_TYPE.post;
			param.put("qrcodeNum", code);
			param.put("loginName", PreferenceUtils.getInstance().getString("save_name", ""));
			param.put("password", PreferenceUtils.getInstance().getString("save_pwd", ""));
			param.put("appKey", AppContext.getInstance().getAppKey());
		}
	}
}
