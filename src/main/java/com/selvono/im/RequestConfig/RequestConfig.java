/*
 * Relative server paths for message withdrawal and group updates; name and remark updates share
 * one path.
 */
package com.selvono.im.RequestConfig;

public class RequestConfig {
    /*消息撤回接口*/
    public static final String ACTION_WITHDRAW = "/api/msgWithdraw";
    /*修改群名称*/
    public static final String ACTION_GROUP_UPDATE_NAME = "/api/v1/chat_group/addOrUpdate";
    /*修改群备注*/
    public static final String ACTION_GROUP_UPDATE_REMARK = "/api/v1/chat_group/addOrUpdate";

}
