/*
 * Serializable page of HotAlbum entries with the total count and page size; the elements are
 * Serializable too.
 */
package com.ximalaya.subting.android.model.album;

import java.io.Serializable;
import java.util.List;

/**
 * 一页专辑
 */
public class HotAlbumMode implements Serializable {
	private static final long serialVersionUID = 1L;

	public int totalCount;
	public int pageSize;
	public List<HotAlbum> list;
}
