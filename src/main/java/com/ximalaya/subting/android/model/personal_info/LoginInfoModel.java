package com.ximalaya.subting.android.model.personal_info;

/**
 * 登录用户的信息
 */
public class LoginInfoModel {
}
