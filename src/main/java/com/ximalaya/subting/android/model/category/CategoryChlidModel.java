/*
 * Serializable holder where either tags or albums is expected to be set; HotAlbumMode is
 * Serializable, so the whole object serializes.
 */
package com.ximalaya.subting.android.model.category;

import com.ximalaya.subting.android.model.album.HotAlbumMode;

import java.io.Serializable;
import java.util.List;

/**
 * 子分类的内容: 有标签时为标签名列表, 否则为专辑的第一页
 */
public class CategoryChlidModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public List<String> tags;
	public HotAlbumMode albums;
}
