/*
 * Shared string constants for the app: default server endpoints, the client name, key names for
 * stored values and broadcast action names. The action names are built from BASE_KEY, so each one
 * starts with the app's package name; the other keys are plain strings.
 */
package com.selvono.utils;

import com.selvono.AppContext;

public class PubConstant {

    /**
     * Unlike the other fields, this one is not final, so any code can reassign it at run time.
     */
    public static String BUILD_VERSION_TYPE = "usable";
    public static final String FROM_SYS = "Northwind";//客户端名称

    public static final String MXM_HOST = "mobile.server.example:20000/mxm";
    public static final String MCHL_HOST = "203.0.113.10:10010/mchl/jsse";
    public static final String MQTT_SERVER = "tcp://203.0.113.10:17772";


    /**
     * Evaluated once, when the class is first used. If AppContext.getInstance() returns null at
     * that moment, class initialization throws. Each action built from it reads as the package
     * name, a dot, then the suffix.
     */
    private static final String BASE_KEY = AppContext.getInstance().getPackageName() + ".";
    public static final String PLATEFORM = "android";

    public static final String IS_CLEAR_CLIENT = "clear_client";//是否清除用户浏览器缓存

    public static final String REFRESH_WORKSHOP = BASE_KEY + "refresh_workshop";//刷新工作台广播

    public static final String ACTION_NEW_LOG = BASE_KEY + "new_log";

    public static final String REFRESH_SCAN = BASE_KEY + "refresh_scan";//app扫一扫刷新工作台

    public static final String REFRESH_QIPAO = BASE_KEY + "refresh_qipao";//应用页面 没有图片后刷新气泡

    public static final String MSG_SOUND_NOTIFY = "msg_sound_notify";//消息页面是否开启声音通知

    public static final String TYPE_WORKSHOP = "workspace";//表示从工作台进入的应用
    public static final String USER_INFO = "user_info";
    public static final String PHONE_NUMBER = "phone_number";

    public static final String UPDATE_URL = "update_url";//更新链接
    public static final String UPDATE_REMARK = "update_remark";//更新提示
    public static final String UPDATE_VF = "update_vf";//更新版本号

    public static final String SAVE_NAME_KEY = "save_name";
    public static final String SAVE_PWD_KEY = "save_pwd";
    public static final String CLEAR_LOGIN_PWD = BASE_KEY + "clear_login_pwd";//清除保存的用户名密码
    public static final String REFRESH_LOGIN_PWD = BASE_KEY + "refresh_login_pwd";//清除H5保存的用户名密码
    public static final String SHOW_UPDATA_SOFT = BASE_KEY + "show_update_soft";//检查更新的广播

    public static final String CLEAR_FUNC_NUM = BASE_KEY + "clear.func.num"; // 清除应用模块数量
    //本地保存密码状态key
    public static final String IS_SAVE_USER_KEY = "is_save_account";
    public static final String LAST_LOGIN_TIME = "last_login_time";//上次登陆时间

    /**
     * These fields hold key names, not values: MXM_HOST_KEY is the string "host_key" and has no
     * link to the text of MXM_HOST.
     */
    public static final String MQTT_SERVER_KEY = "mqtt_server_key";
    public static final String XMPP_HOST_KEY = "xmpp_host_key";
    public static final String XMPP_PORT_KEY = "xmpp_port_key";
    public static final String MXM_HOST_KEY = "host_key";
    public static final String MCHL_HOST_KEY = "mchl_host_key";
    public static final String LOGIN_UI_KEY = "login_ui_key";
    public static final String FROM_SYS_KEY = "from_sys_key";
    public static final String APP_KEY_KEY = "app_key_key";
    public static final String APP_KEY = "YOUR_APP_KEY";

    public static final String FUNCTION_KEY = "function_key";
    public static final String PUBLIC_FUNCTION_KEY = "public_function_key";//公众号key

}
