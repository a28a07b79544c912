/*
 * Holds a single order number; there is no behaviour.
 */
package com.ximalaya.subting.android.model.download;

/**
 * 声音在专辑中的序号
 */
public class SearchSoundOrderResponse {
	public int orderNum;
}
