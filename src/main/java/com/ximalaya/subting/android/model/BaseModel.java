package com.ximalaya.subting.android.model;

/**
 * 服务器应答的基本模型, ret 为 0 表示成功
 */
public class BaseModel {
	public int ret;
}
